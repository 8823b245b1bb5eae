/*
 * Draws a display of 256-sample traces into an RGB_565 bitmap and hit-tests touches against what
 * it drew. SetBitmapSize and SetOscProperties, in either order, store the pixmap size and
 * EhogramProperties. RecalcPixmapDim then splits the area into a main plot, an optional
 * amplitude-scan strip and an optional weld-simulator panel, writing the size, origin and step
 * fields every draw and hit test reads. PlotEhogaram repaints one frame: background, axis labels,
 * overlays and the trace, then either B-scan columns or the amplitude strip and weld simulator. In
 * the simulator, PlotWeldJoint traces a reflected beam whose cross marks saveCurrentCrossPoint
 * stores in mm from the profile's top-left corner.
 */
package com.syvador.velograph_ii;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EhogrammPlotter {

    /**
     * Supplies one validated envelope peak per strobe index. PlotEnvelopePeakMarkers passes 0 to 3
     * as appAmpl and skips a strobe when the result is null; leaving envelope_peak_provider null
     * turns peak markers off altogether.
     */
    public interface EnvelopePeakProvider {
        VrchAutoPeakTracker.PeakSnapshot getValidatedEnvelopePeak(int appAmpl);
    }
    /**
     * Stays null until SetBitmapSize allocates it, and clear() sets it back to null. PlotEhogaram
     * returns without drawing while it is null, and SetOscProperties repaints only when it is not.
     */
    public Bitmap bitmap = null; //fist generate bitmap, when view size are ready

    // еще не совсем ясно, чем эти переменные будем инициализировать
    protected EhogramProperties OscProp = null;
    /**
     * Pixel size of the main plot: pixmap size minus two frame widths and one pixel, clamped at 0.
     * RecalcPixmapDim then subtracts the amplitude-scan and weld-simulator strips from height, and
     * almost every draw and hit-test method scales by these two values.
     */
    protected int width = 0;
    protected int height = 0;
    /**
     * B-scan pane size and origin, set by RecalcPixmapDim from the width left after the B-echo
     * strip.
     */
    protected int b_scan_height;
    protected int b_scan_width;
    protected int b_scan_x_b;
    protected int b_scan_y_b;
    /**
     * Becomes true after PlotEhogaram paints every B-scan column; while true only the newest
     * column is repainted. SetOscProperties, SetBitmapSize and any normal-mode frame set it back
     * to false, forcing a full repaint.
     */
    protected boolean b_scan_plotted;
    /**
     * Full bitmap size recorded by SetBitmapSize; the layout methods subtract frames from it.
     */
    protected int pixmap_width;
    protected int pixmap_height;


    protected int x_b; //нач. координ x в пикселях
    protected int y_b; //нач. координ y в пикселях
    /**
     * Grid cell size in pixels, width / column_number and height / row_number. The label methods
     * also divide y_sign_step by y_step to decide how many rows lie between labels.
     */
    protected float x_step;
    protected float y_step;
    protected int b_eho_height; //В-эхограмма
    protected int b_eho_width;

    protected int ampl_scan_x_b ; //нач. координ x амплитудной развёртки в пикселях
    protected int ampl_scan_y_b ; //нач. координ y амплитудной развёртки в пикселях
    /**
     * Number of B-scan columns, b_scan_width / pix_per_scan with integer division;
     * GetBScanViewLength returns it.
     */
    protected int b_scan_count;
    /**
     * Pixels per sample index, width / 255 and height / 255, so indices 0..255 run edge to edge.
     * For width 739 the step is about 2.9 and index 255 lands exactly on x_b + width.
     */
    protected float plot_x_step ; // интервал между коорд-ми в пикселях
    protected float plot_y_step ;
    /**
     * Steps of the amplitude strip: its width spread over ampl_scan_count columns and its height
     * over 256 levels.
     */
    protected float plot_ampl_scan_x_step ;
    protected float plot_ampl_scan_y_step ;
    /**
     * Same scaling for the B-echo strip, whose x axis carries amplitude and whose y axis carries
     * sample index.
     */
    protected float plot_b_eho_x_step ;
    protected float plot_b_eho_y_step ;
    /**
     * Horizontal step is b_scan_width / b_scan_count; the vertical step divides by 256, so the 256
     * bands of a column end exactly at b_scan_y_b + b_scan_height.
     */
    protected float plot_b_scan_x_step ;
    protected float plot_b_scan_y_step ;
    /**
     * Column count of the amplitude strip, ampl_scan_width / pix_per_scan; 0 until RecalcPixmapDim
     * runs with Ampl_scan_mode set.
     */
    protected int ampl_scan_count;

    // --- Константы и цвета ---
    protected final int gird_stroke_dim = 5;
    /**
     * ArrowDim is the arm length of strobe arrows in pixels; when a strobe lies wholly off the
     * plot, PlotStrob and PlotBEhoStrob add a second arrow 6 pixels inside the first.
     */
    protected final int ArrowDim = 10, ArrowIndent=2, ArrowInterval = 6;
    /**
     * Touch tolerance in pixels around strobe bars; SetOscProperties overwrites it with
     * frame_width.
     */
    public int pick_areaDim = 20;
    /**
     * VRChPtRadius is the dot radius of VRCh and ARK points; VRChPtIndent is the gap left around a
     * selected point before its cross ticks begin.
     */
    protected final int VRChPtRadius = 2;
    protected final int VRChPtIndent = 6;
    /**
     * Envelope peak marker radii: the current strobe's marker uses the larger one, the rest the
     * smaller, and label placement offsets by the same radius.
     */
    protected final int EnvelopePeakRadius = 10;
    protected final int EnvelopePeakRadiusInactive = 7;
    /**
     * Source of envelope peaks; PlotEhogaram only calls PlotEnvelopePeakMarkers when this is set
     * and envelopeDisplayMode is not 1.
     */
    public EnvelopePeakProvider envelope_peak_provider = null;
    /**
     * Per-frame scratch arrays for PlotEnvelopePeakMarkers, overwritten on each call. Four slots
     * match its min(num_strb, 4) cap on visited strobes; peak_mk_group holds each slot's
     * label-group index.
     */
    private final int[] peak_mk_strobe = new int[4];
    private final float[] peak_mk_x = new float[4];
    private final float[] peak_mk_y = new float[4];
    private final int[] peak_mk_ampl = new int[4];
    private final float[] peak_mk_label_x = new float[4];
    private final float[] peak_mk_label_y = new float[4];
    private final int[] peak_mk_group = new int[4];
    /**
     * Switches VRCh between two mappings in GetVRChPorog, PlotVRChVerticalSignature and
     * CalculateVerticalDist; the relative mapping is centred on mid-height.
     */
    public boolean vrch_relative_mode = false;
    /**
     * When set, PlotVRCh draws a dot at each visible point and IsInsideVRChPoint accepts touches;
     * when clear, that hit test returns -1.
     */
    public boolean vrch_editing = false;
    /**
     * When set, the left axis switches to PlotNegLogarithmicVerticalSignature, PlotARK marks its
     * points and IsInsideDACPoint becomes active.
     */
    public boolean dac_editing = false;
    /**
     * Share of the plot height handed to the amplitude strip; SetAmplScanPart changes it and
     * relays out.
     */
    protected float ampl_scan_part = (float)0.5;
    /**
     * Share of the height left after the amplitude strip that goes to the weld simulator. With 739
     * px and both shares at 0.5, the strips get 369 and 185 px and the main plot keeps 185.
     */
    protected float weld_simulator_part = (float)0.5;
    /**
     * Amplitude strip size in pixels, set by RecalcPixmapDim only when Ampl_scan_mode is on.
     */
    protected int ampl_scan_width = 0;
    protected int ampl_scan_height = 0;
    /**
     * Simulator panel size; updateButtonPositions returns early while either is 0 or less.
     */
    public int weld_simulator_width = 0;
    public int weld_simulator_height = 0;
    /**
     * Simulator panel origin, also the reference for every bounds test on crosses and saved
     * points.
     */
    public int weld_simulator_x_b;
    public int weld_simulator_y_b;
    /**
     * Simulator column count, panel width / pix_per_scan.
     */
    protected int weld_simulator_count;
    /**
     * probe_x is the probe centre in pixels, clamped by PlotProbe and SetProbePosition; PlotProbe
     * rewrites probe_y to the top of the joint drawing. traceBeam starts the beam from these
     * values.
     */
    protected float probe_x = 0, probe_y = 0;
    /**
     * Probe rectangle size; half the width keeps the probe clear of the panel edge and the groove
     * when probe_x is clamped.
     */
    public float probe_width = 120;
    protected float probe_height = 60;
    /**
     * Gates the PlotProbe calls in PlotEhogaram and makes IsInsideProbe return false when clear.
     */
    protected boolean probe_visible = true;
    /**
     * Share of the width for the B-echo strip in B-scan mode; the remaining 0.75 holds the B-scan
     * columns to its right.
     */
    protected final float b_scan_eho_part = (float) 0.25;
    /**
     * Unit captions drawn beside axes and values; being public, callers can replace them.
     */
    public String s_mks = "mks", s_mm = "mm", s_mm2= "mm2", s_dB = "dB";
    /**
     * Paths reused across drawing; each use begins with reset(), and curr_path_closed receives a
     * closed copy of curr_path for area fills.
     */
    protected Path curr_path = new Path();
    protected Path curr_path_closed = new Path();

    // Переменные для хранения точек пересечения и сохраненных точек
    protected List<PointF> savedPoints = new ArrayList<>(); // Сохраненные точки относительно точки 1/О с учетом масштаба
    /**
     * Cross that traceBeam drew where the signal path length ends along the main beam;
     * hasLastCross marks it valid. traceBeam clears both cross flags at its start, so they
     * describe only the latest trace.
     */
    protected float lastCrossX = 0, lastCrossY = 0;
    protected boolean hasLastCross = false;
    /**
     * Second cross, placed on the magenta extension drawn through a top or bottom middle boundary;
     * saveCurrentCrossPoint stores it beside the main cross when it lies inside the panel.
     */
    protected float additionalCrossX = 0, additionalCrossY = 0;
    protected boolean hasAdditionalCross = false;
    
    // Переменные для системы координат сварного шва
    protected float weldJointCenterX = 0; // Центр сварного шва по оси X в пикселях
    /**
     * Both centre coordinates are rewritten by PlotWeldJoint on every draw from the panel layout.
     */
    protected float weldJointCenterY = 0; // Центр сварного шва по оси Y в пикселях
    /**
     * Top-left corner (x1, y1) of the joint square as last drawn by PlotWeldJoint; saved points
     * are offsets from here divided by currentWeldScale.
     */
    protected float point1OX = 0; // Положение точки 1/О по оси X в пикселях
    protected float point1OY = 0; // Положение точки 1/О по оси Y в пикселях
    /**
     * Pixels per mm from the last PlotWeldJoint. Before the first draw it is 1.0, so a point saved
     * then holds pixel offsets, which migrateOldPoints can later divide by the real scale.
     */
    protected float currentWeldScale = 1.0f; // Текущий масштаб для расчета координат сохраненных точек
    
    // Переменные для всплывающего сообщения
    protected String popupMessage = "";
    /**
     * Time of the current popup from System.currentTimeMillis; clearPopupMessage sets it to 0 and
     * empties the text.
     */
    protected long popupStartTime = 0;
    /**
     * How long popupMessage stays visible after popupStartTime (see drawPopupMessage), in milliseconds.
     */
    protected final long popupDuration = 2000; // 2 секунды в миллисекундах

    // Константы для кнопок изменения масштаба
    protected final int PREF_BUTTON_SIZE = 63;
    /**
     * Base sizes at scale 1.0. updateButtonPositions multiplies them by a scale capped at 1,
     * floors them at small minimums and writes the results to the working fields below, so they
     * never exceed these values.
     */
    protected final int PREF_BUTTON_MARGIN = 20;
    protected final int PREF_BUTTON_GAP = 5;
    protected final int PREF_SETTINGS_W = 120;
    protected final int PREF_SETTINGS_H = 80;
    protected final int PREF_SETTINGS_PAD = 10;

    // Текущие размеры/позиции (в пикселях)
    protected int buttonSize = PREF_BUTTON_SIZE;
    protected int buttonMargin = PREF_BUTTON_MARGIN;
    protected int buttonGap = PREF_BUTTON_GAP;

    // Позиции кнопок в пиксельной системе pixmap
    protected int plusButtonX = PREF_BUTTON_MARGIN;  // Позиция плюсика по X
    protected int plusButtonY = PREF_BUTTON_MARGIN;  // Позиция плюсика по Y
    protected int minusButtonX = PREF_BUTTON_MARGIN; // Позиция минусика по X
    protected int minusButtonY = PREF_BUTTON_MARGIN; // Позиция минусика по Y

    // Размеры и позиция для настроек точности
    protected int weldSettingsW = PREF_SETTINGS_W;
    protected int weldSettingsH = PREF_SETTINGS_H;
    protected int weldSettingsX = PREF_BUTTON_MARGIN;
    protected int weldSettingsY = PREF_BUTTON_MARGIN;

    /**
     * Полоса маски подписей оси Y
     */
    volatile ScenAxisLabelMask.Band axis_y_mask;


    /**
     * Creates an empty plotter; both SetBitmapSize and SetOscProperties must have run before
     * PlotEhogaram draws anything.
     */
    public EhogrammPlotter() {

    }

    /**
     * Проверяет, была ли нажата кнопка + (увеличение масштаба)
     * UI-координаты уже нормализованы в пиксели pixmap.
     */
    public boolean isPlusButtonPressed(float x, float y) {
        // Inclusive square test, so a touch exactly on the button edge counts; the square spans
        // buttonSize pixels from the plus button's corner.
        return x >= plusButtonX && x <= plusButtonX + buttonSize && 
                 y >= plusButtonY && y <= plusButtonY + buttonSize;
    }

    /**
     * Проверяет, была ли нажата кнопка - (уменьшение масштаба)
     * UI-координаты уже нормализованы в пиксели pixmap.
     */
    public boolean isMinusButtonPressed(float x, float y) {
        // Same inclusive test for the minus button, placed below the plus button by
        // updateButtonPositions.
        return x >= minusButtonX && x <= minusButtonX + buttonSize && 
                 y >= minusButtonY && y <= minusButtonY + buttonSize;
    }

    /**
     * Сохранение точки пересечения с проверкой границ
     * Сохраняет точку относительно точки 1/О с учетом масштаба
     */
    public void saveCurrentCrossPoint() {
        // Does nothing unless the last traceBeam left a cross. Otherwise checks the cross against
        // the inclusive panel rectangle, converts it to mm, stores one or two points and sets a
        // popup.
        if (hasLastCross) {
            // Проверяем, находится ли точка пересечения в пределах сварного шва
            if (lastCrossX < weld_simulator_x_b || lastCrossX > weld_simulator_x_b + weld_simulator_width ||
                lastCrossY < weld_simulator_y_b || lastCrossY > weld_simulator_y_b + weld_simulator_height) {
                // Показываем всплывающее сообщение о неудачном сохранении
                popupMessage = "Точка за пределами области";
                // On this path only the popup is set; hasLastCross stays true, so the cross stays
                // available until the next traceBeam resets it.
                popupStartTime = System.currentTimeMillis();
                return;
            }

            // Получаем текущий масштаб
            float currentScale = getCurrentWeldScale();

            // Координаты уже в пикселях
            float pixelX = lastCrossX; // Остаются как есть
            float pixelY = lastCrossY; // Остаются как есть

            // Сохраняем точку в мм относительно точки 1/О (масштаб учитывается)
            float savedX = (pixelX - point1OX) / currentScale;
            float savedY = (pixelY - point1OY) / currentScale;
            savedPoints.add(new PointF(savedX, savedY));
            
            // Если есть второе пересечение, проверяем и его тоже
            boolean addedSecond = hasAdditionalCross;
            if (hasAdditionalCross) {
                // Same inclusive panel rectangle as for the first cross; a second cross outside it
                // is dropped with no message of its own.
                boolean additionalInBounds = additionalCrossX >= weld_simulator_x_b && 
                                           additionalCrossX <= weld_simulator_x_b + weld_simulator_width &&
                                           additionalCrossY >= weld_simulator_y_b && 
                                           additionalCrossY <= weld_simulator_y_b + weld_simulator_height;
                
                if (additionalInBounds) {
                    float additionalPixelX = additionalCrossX; // Остаются как есть
                    float additionalPixelY = additionalCrossY; // Остаются как есть
                    
                    // Сохраняем вторую точку в мм с учетом масштаба
                    float additionalSavedX = (additionalPixelX - point1OX) / currentScale;
                    float additionalSavedY = (additionalPixelY - point1OY) / currentScale;
                    savedPoints.add(new PointF(additionalSavedX, additionalSavedY));
                } else {
                    addedSecond = false;
                }
                                    
            }
            
            // Сбрасываем дополнительное пересечение
            hasAdditionalCross = false;

            // Показываем всплывающее сообщение о добавлении точек
            if (addedSecond) {
                    // On this branch both points were stored, so the count is 2.
                    popupMessage = "Добавлены "+2 + " точки";
            } else  popupMessage = "Точка добавлена";

            popupStartTime = System.currentTimeMillis();
            
            
            // Reset so another press before the next traceBeam does nothing; traceBeam sets the
            // flag again whenever the signal still falls on the beam.
            hasLastCross = false; // Сбрасываем после сохранения
        }
    }

    /**
     * Удаление последней сохраненной точки
     */
    public void removeLastSavedPoint() {
        // An empty list leaves the popup untouched.
        if (!savedPoints.isEmpty()) {
            // Points are appended in save order, so this removes the newest one.
            savedPoints.remove(savedPoints.size() - 1);
            popupMessage = "Точка удалена";
            popupStartTime = System.currentTimeMillis();
        }
    }

    /**
     * Очистка всех сохраненных точек
     */
    public void clearSavedPoints() {
        // Shows the message even when the list was already empty.
        savedPoints.clear();
        popupMessage = "Все точки очищены";
        popupStartTime = System.currentTimeMillis();
    }

    /**
     * Миграция уже сохраненных точек из старого формата в новый
     * Применяет текущий масштаб к точкам в пиксельных координатах
     */
    public void migrateOldPoints() {
        // Treats a point with |x| or |y| over 100 as a pixel offset and divides it by
        // currentWeldScale. For (400, 20) at scale 5 the result (80, 4) is kept; a result still
        // over 100 is dropped.
        if (!savedPoints.isEmpty()) {
            List<PointF> migratedPoints = new ArrayList<>();
            int migratedCount = 0;
            
            // Points within 100 on both axes are copied as they are.
            for (PointF point : savedPoints) {
                // Проверяем, нужно ли мигрировать точку (если координаты больше 100 мм, то это уже пиксельные)
                if (Math.abs(point.x) > 100 || Math.abs(point.y) > 100) {
                    // Это уже пиксельные координаты, конвертируем в мм
                    float mmX = point.x / currentWeldScale;
                    float mmY = point.y / currentWeldScale;
                    
                    // Проверяем, что точка в разумных пределах после конвертации
                    if (Math.abs(mmX) <= 100 && Math.abs(mmY) <= 100) {
                        migratedPoints.add(new PointF(mmX, mmY));
                        migratedCount++;
                    }
                } else {
                    // Это уже мм координаты, оставляем как есть
                    migratedPoints.add(point);
                }
            }
            
            // The list is replaced only when at least one point converted; if every large point
            // failed the range check, migratedCount stays 0 and they all remain.
            if (migratedCount > 0) {
                savedPoints.clear();
                savedPoints.addAll(migratedPoints);
            }
        }
    }

    /**
     * Очистка некорректных сохраненных точек (с координатами больше 100 мм)
     */
    public void cleanInvalidPoints() {
        // Keeps points within 100 on both axes of the corner and reports how many were removed;
        // with nothing removed no popup is set.
        if (!savedPoints.isEmpty()) {
            List<PointF> cleanPoints = new ArrayList<>();
            int removedCount = 0;
            
            for (PointF point : savedPoints) {
                // Проверяем, что точка в разумных пределах (не больше 100 мм от точки 1/О)
                if (Math.abs(point.x) <= 100 && Math.abs(point.y) <= 100) {
                    cleanPoints.add(point);
                } else {
                    removedCount++;
                }
            }
            
            if (removedCount > 0) {
                savedPoints.clear();
                savedPoints.addAll(cleanPoints);
                popupMessage = "Удалено " + removedCount + " некорректных точек";
                popupStartTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Сбросить всплывающее сообщение
     */
    public void clearPopupMessage() {
        // drawPopupMessage tests popupMessage.isEmpty(), so the empty string, not null, is what
        // hides the popup.
        popupMessage = "";
        popupStartTime = 0;
    }

    /**
     * Получить количество сохраненных точек
     */
    public int getSavedPointsCount() {
        return savedPoints.size();
    }

    /**
     * Получить текущий масштаб отображения для расчета координат сохраненных точек
     */
    public float getCurrentWeldScale() {
        return currentWeldScale;
    }

    /**
     * Получить текстовое описание сохраненных точек (мм и пиксели)
     */
    public String getSavedPointsInfo() {
        // Lists each point in mm and as absolute pixels from the current corner and scale;
        // numbering starts at 1, matching drawSavedPoints.
        if (savedPoints.isEmpty()) {
            return "Нет сохраненных точек";
        }
        StringBuilder info = new StringBuilder("Сохранено точек: ");
        info.append(savedPoints.size()).append("\n");
        for (int i = 0; i < savedPoints.size(); i++) {
            PointF point = savedPoints.get(i);
            // Конвертируем из мм обратно в абсолютные пиксели
            float absoluteX = point1OX + point.x * currentWeldScale;
            float absoluteY = point1OY + point.y * currentWeldScale;
            // String.format without a Locale uses the default one, so the decimal separator here
            // follows device settings.
            info.append("Точка ").append(i + 1).append(": мм(")
                    .append(String.format("%.1f", point.x)).append(", ")
                    .append(String.format("%.1f", point.y)).append(") пикс(")
                    .append(String.format("%.1f", absoluteX)).append(", ")
                    .append(String.format("%.1f", absoluteY)).append(")\n");
        }
        return info.toString();
    }

    /**
     * Получить все сохраненные точки в мм
     */
    public List<PointF> getSavedPointsMm() {
        // Возвращаем копию списка с мм координатами
        return new ArrayList<>(savedPoints);
    }

    /**
     * Получить все сохраненные точки в абсолютных координатах пикселей
     */
    public List<PointF> getSavedPointsAbsolute() {
        // A new list in the same order; positions follow the current corner and scale, so they
        // move with the drawing.
        List<PointF> absolutePoints = new ArrayList<>();
        for (PointF point : savedPoints) {
            // Конвертируем из мм обратно в абсолютные пиксели
            float absoluteX = point1OX + point.x * currentWeldScale;
            float absoluteY = point1OY + point.y * currentWeldScale;
            absolutePoints.add(new PointF(absoluteX, absoluteY));
        }
        return absolutePoints;
    }

    /**
     * Scales the simulator buttons to the panel and places them: plus above minus at the
     * bottom-left, settings box at the bottom-right. Returns early while the panel has no size,
     * leaving the previous positions.
     */
    private void updateButtonPositions() {
        if (weld_simulator_width <= 0 || weld_simulator_height <= 0) {
            return;
        }

        // Scale is the smaller of panel width / 213 and height / 171, capped at 1. For a 320 by
        // 120 panel the height ratio 0.702 wins.
        float scaleX = weld_simulator_width / (float) 213;
        float scaleY = weld_simulator_height / (float) Math.max(171, 100);

        float scale = Math.min(scaleX, scaleY);
        scale = Math.min((float) 1.0, scale);

        // Resets a scale of 0 or less to 1.
        if (scale <= 0f) {
            scale = (float) 1.0;
        }

        // Rounded and floored: at 0.702, buttonSize round(44.2) = 44, margin 14, gap round(3.5) =
        // 4; settings 84 by 56 with padding 7.
        buttonSize = Math.max(16, Math.round(PREF_BUTTON_SIZE * scale));
        buttonMargin = Math.max(2, Math.round(PREF_BUTTON_MARGIN * scale));
        buttonGap = Math.max(1, Math.round(PREF_BUTTON_GAP * scale));

        weldSettingsW = Math.max(24, Math.round(PREF_SETTINGS_W * scale));
        weldSettingsH = Math.max(16, Math.round(PREF_SETTINGS_H * scale));
        int settingsPad = Math.max(2, Math.round(PREF_SETTINGS_PAD * scale));

        // Plus and minus share one column at the left margin.
        plusButtonX = weld_simulator_x_b + buttonMargin;
        minusButtonX = weld_simulator_x_b + buttonMargin;

        // Minus sits buttonMargin above the panel bottom, plus one gap and one button height above
        // it.
        minusButtonY = weld_simulator_y_b + weld_simulator_height - buttonMargin - buttonSize;
        plusButtonY = minusButtonY - buttonGap - buttonSize;

        // On a panel too short for both, plus is pinned to the top margin and minus follows right
        // below it, which can then reach past the panel bottom.
        if (plusButtonY < weld_simulator_y_b + buttonMargin) {
            plusButtonY = weld_simulator_y_b + buttonMargin;
            minusButtonY = plusButtonY + buttonSize + buttonGap;
        }

        // Bottom-right corner inset by settingsPad.
        weldSettingsX = weld_simulator_x_b + weld_simulator_width - weldSettingsW - settingsPad;
        weldSettingsY = weld_simulator_y_b + weld_simulator_height - weldSettingsH - settingsPad;

        // Keeps the box right of the button column; the next check runs after it and pulls the box
        // back inside the right edge, so on a narrow panel the right edge wins.
        int minWeldSettingsX = plusButtonX + buttonSize + buttonGap;
        if (weldSettingsX < minWeldSettingsX) {
            weldSettingsX = minWeldSettingsX;
        }
        if (weldSettingsX + weldSettingsW > weld_simulator_x_b + weld_simulator_width) {
            weldSettingsX = weld_simulator_x_b + weld_simulator_width - weldSettingsW;
        }
        // Only the top is clamped; on a very short panel the box can still run below the bottom.
        if (weldSettingsY < weld_simulator_y_b) {
            weldSettingsY = weld_simulator_y_b;
        }
    }

    /**
     * Draws a rounded box with fill and outline and centred text; corner radius is 12% of h (at
     * least 2) and stroke width 3% of h (at least 1.5).
     */
    private void drawSimButton(Canvas canvas, int x, int y, int w, int h, String text, float textSize) {
        Paint fill = new Paint();
        fill.setAntiAlias(true);
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(0xF2FFFFFF);

        float radius = Math.max(2, h * (float)0.12);
        canvas.drawRoundRect(new RectF(x, y, x + w, y + h), radius, radius, fill);

        Paint stroke = new Paint();
        stroke.setAntiAlias(true);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(Math.max((float)1.5, h * (float)0.03));
        stroke.setColor(0xFF2196F3);
        canvas.drawRoundRect(new RectF(x, y, x + w, y + h), radius, radius, stroke);

        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(0xFF1A1A1A);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(textSize);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Vertical centring: ascent is negative, so subtracting half of ascent + descent lowers
        // the baseline. For y 0, h 63, ascent -30, descent 8 the baseline is 31.5 + 11 = 42.5.
        float textY = y + h / (float) 2.0 - (fm.ascent + fm.descent) / 2.0f;
        canvas.drawText(text, x + w / (float)2.0, textY, textPaint);
    }

    /**
     * Stores the properties and, when not null, computes a plot geometry without strips; with a
     * bitmap present it then relays out fully and repaints the background. A null argument keeps
     * all existing geometry.
     */
    public void SetOscProperties(EhogramProperties OscProp) {
        // перечитываем размеры и пересчитываем координаты
        this.OscProp = OscProp;
        if (OscProp != null) {
            // If the pixmap size is not known yet, both sizes clamp to 0. For an 800 px pixmap and
            // frame_width 30 the width is 739, so the plot runs from x 30 to 769.
            width = pixmap_width - OscProp.frame_width*2 - 1;
            height = pixmap_height - OscProp.frame_width*2 - 1;
            if (width < 0) width = 0;
            if (height < 0) height = 0;
            x_b = OscProp.frame_width;
            y_b = OscProp.frame_width;
            x_step = (float)width / (float)OscProp.column_number;
            y_step = (float)height / (float)OscProp.row_number;
            // B-echo and B-scan heights follow the full plot height here; RecalcPixmapDim
            // recomputes them after carving out strips.
            b_eho_height = b_scan_height = height;

            b_scan_y_b = y_b;
            pick_areaDim = OscProp.frame_width;
            // Forces the next B-scan frame to repaint every column.
            b_scan_plotted = false;
            // Lays out and redraws at once only if a bitmap already exists. Otherwise
            // SetBitmapSize does this later.
            if (bitmap != null) { RecalcPixmapDim(); PlotBackground(new Canvas(bitmap), true); }
        }

    }

    /**
     * Lays out all panes from pixmap size and OscProp, which must not be null. The amplitude strip
     * is cut from the bottom first, then the simulator strip from what remains, and the main plot
     * keeps the rest; the B-echo/B-scan split and all steps follow from that height.
     */
    public void RecalcPixmapDim(){
        // --- x_b, y_b - рассчитанное начало координат
        width = pixmap_width - OscProp.frame_width*2 - 1;
        height = pixmap_height - OscProp.frame_width*2 - 1;
        if (width < 0) width = 0;
        if (height < 0) height = 0;
        x_b = OscProp.frame_width;
        y_b = OscProp.frame_width;
        if (OscProp.Ampl_scan_mode){
            //этот элемент всегда снизу и с полной шириной всего холста
            ampl_scan_x_b = OscProp.frame_width;
            ampl_scan_width = width ;
            // With height 739 and share 0.5 the strip gets 369 px and the plot keeps 370.
            ampl_scan_height = (int)(height * ampl_scan_part);
            height -= ampl_scan_height;
            // Strip origin is below the shrunken plot plus one frame width: 30 + 370 + 30 = 430;
            // its 369 px then end at 799 in an 800 px pixmap.
            ampl_scan_y_b = y_b + height + OscProp.frame_width;

            // Integer division, so leftover pixels go unused; the step below spreads the width
            // over exactly ampl_scan_count columns.
            ampl_scan_count = ampl_scan_width / OscProp.pix_per_scan;
            plot_ampl_scan_x_step = (float)ampl_scan_width / (float)ampl_scan_count;
            // Division by 256 places amplitude 255 one step below the strip top.
            plot_ampl_scan_y_step = (float)ampl_scan_height / (float)256;

        }
        if (OscProp.Weld_simulator_mode){
            weld_simulator_x_b = OscProp.frame_width;
            weld_simulator_width = width;
            // Taken from the height left after the amplitude strip: 370 * 0.5 = 185, leaving 185
            // for the plot; the panel starts at 30 + 185 + 30 = 245 and ends at 430, where the
            // amplitude strip begins.
            weld_simulator_height = (int)(height * weld_simulator_part);
            height -= weld_simulator_height;
            weld_simulator_y_b = y_b + height + OscProp.frame_width;
            
            weld_simulator_count = weld_simulator_width / OscProp.pix_per_scan;

            // Buttons depend on the panel just computed; drawPointControlButtons repeats this on
            // each simulator draw.
            updateButtonPositions();
        }

        // -- теперь размеры без рамок и единиц измерения
        plot_y_step = (float)height / 255F;
        plot_x_step = (float)width / 255F;
        x_step = (float)width / (float)OscProp.column_number;
        y_step = (float)height / (float)OscProp.row_number;
        // B-эхограмма занимает четверть ширины
        float koeff = b_scan_eho_part;
        // Quarter of the width, truncated: 184 for 739 px.
        b_eho_width = (int)(width * koeff);
        b_eho_height = height;
        plot_b_eho_y_step = (float)b_eho_height / 255F;
        plot_b_eho_x_step = (float)b_eho_width / 255F;
        // B-развёртка занимает остальную ширину справа от B-эхограммы
        b_scan_width = (int)(width * (1F - koeff));
        b_scan_height = b_eho_height;
        // One pixel past the B-echo strip, leaving room for the separator PlotBackground draws at
        // b_scan_x_b - 1.
        b_scan_x_b = x_b + b_eho_width + 1; // следуем за b-эхо графиком
        b_scan_y_b = y_b;
        // сколько точек сканирования следует развернуть на полный размер отображения
        b_scan_count = b_scan_width / OscProp.pix_per_scan;
        plot_b_scan_x_step = (float)b_scan_width / b_scan_count;
        plot_b_scan_y_step = (float)b_scan_height / 256F ;
    }


    /**
     * Allocates a new RGB_565 bitmap on every call, replacing the previous one. Without properties
     * it only records the size; otherwise it relays out, marks the B-scan for full repaint and
     * paints the background.
     */
    public void SetBitmapSize(int pixmap_width, int pixmap_height){
        bitmap = Bitmap.createBitmap(pixmap_width, pixmap_height, Bitmap.Config.RGB_565);
        this.pixmap_width = pixmap_width;
        this.pixmap_height = pixmap_height;
        if (OscProp == null) return; //инициализация выполнена из вне
        RecalcPixmapDim();
        b_scan_plotted = false;
        Canvas canvas = new Canvas(bitmap);
        PlotBackground(canvas, true);
    }

    public int GetAmplScanViewLength(){
        return ampl_scan_count;
    }

    public int GetBScanViewLength(){
        return b_scan_count;
    }

    public float GetAmplScanPart(){return ampl_scan_part;}

    /**
     * Relays out at once but neither repaints nor resets b_scan_plotted; OscProp must be set
     * first.
     */
    public void SetAmplScanPart(float part){
        ampl_scan_part = part;
        RecalcPixmapDim();
    }

    /**
     * Paints the background for the current mode. Full draws every vertical grid line;
     * PlotEhogaram passes false because PlotHorizontalSignature then draws its own vertical lines
     * at label steps.
     */
    protected void PlotBackground(Canvas canvas,boolean Full)
    {
        canvas.setDensity(0); //do not hidpi saling bitmap!

        // Normal mode: solid fill, grid, then an outline for each strip that is switched on.
        if(!OscProp.B_scan_mode) {
            canvas.drawColor(OscProp.BackgroundColor.getColor());
            DrawGrid(canvas,Full);
            if (OscProp.Ampl_scan_mode) {
                // draw frame
                canvas.drawLine(ampl_scan_x_b, ampl_scan_y_b, ampl_scan_x_b + ampl_scan_width, ampl_scan_y_b, OscProp.GridColor);
                canvas.drawLine(ampl_scan_x_b, ampl_scan_y_b + ampl_scan_height, ampl_scan_x_b + ampl_scan_width, ampl_scan_y_b + ampl_scan_height, OscProp.GridColor);
                canvas.drawLine(ampl_scan_x_b, ampl_scan_y_b, ampl_scan_x_b, ampl_scan_y_b + ampl_scan_height, OscProp.GridColor);
                canvas.drawLine(ampl_scan_x_b + ampl_scan_width, ampl_scan_y_b, ampl_scan_x_b + ampl_scan_width, ampl_scan_y_b + ampl_scan_height, OscProp.GridColor);
            }
            if (OscProp.Weld_simulator_mode) {
                // draw frame
                canvas.drawLine(weld_simulator_x_b, weld_simulator_y_b, weld_simulator_x_b + weld_simulator_width, weld_simulator_y_b, OscProp.GridColor);
                canvas.drawLine(weld_simulator_x_b, weld_simulator_y_b + weld_simulator_height, weld_simulator_x_b + weld_simulator_width, weld_simulator_y_b + weld_simulator_height, OscProp.GridColor);
                canvas.drawLine(weld_simulator_x_b, weld_simulator_y_b, weld_simulator_x_b, weld_simulator_y_b + weld_simulator_height, OscProp.GridColor);
                canvas.drawLine(weld_simulator_x_b + weld_simulator_width, weld_simulator_y_b, weld_simulator_x_b + weld_simulator_width, weld_simulator_y_b + weld_simulator_height, OscProp.GridColor);
            }
        } else {
            // B-scan mode: once the B-scan is fully painted only the area left of x_b +
            // b_eho_width is cleared, so earlier columns survive and only new ones are redrawn.
            if (b_scan_plotted)
                canvas.drawRect(0, 0, x_b + b_eho_width, pixmap_height, OscProp.BackgroundColor);
            else
                canvas.drawColor(OscProp.BackgroundColor.getColor());

            // draw frame
            canvas.drawLine(x_b, y_b, x_b + width, y_b, OscProp.GridColor);
            canvas.drawLine(x_b, y_b + height, x_b + width, y_b + height, OscProp.GridColor);
            canvas.drawLine(x_b, y_b, x_b, y_b + height, OscProp.GridColor);
            canvas.drawLine(x_b + width, y_b, x_b + width, y_b + height, OscProp.GridColor);

            // Separator between the B-echo strip and the B-scan pane.
            canvas.drawLine(b_scan_x_b - 1, y_b, b_scan_x_b - 1, y_b + height, OscProp.GridColor);
        }
    }

    /**
     * Repaints one frame, returning early without bitmap or properties. Normal mode draws
     * background, axis labels, overlays (thickness, VRCh, ARK, strobes, envelope, DGS), the trace,
     * strobe time marks, amplitude strip and simulator. B-scan mode draws the vertical echo strip
     * and B-scan columns. Simulator buttons come last, over everything.
     */
    public void PlotEhogaram(DeviceParams dev, EhogramData eho_data, EhogramEnvel eho_envel,
                             DGSPlotData[] DAC_plot_data, EhogramCircleCollector eho_arr)
    {
        int i;
        float AscanXstep;

        if(bitmap == null || OscProp==null)
            return;
        Canvas canvas = new Canvas(bitmap);

        // fill background
        PlotBackground(canvas,false);

        // fill screen data
        DeviceParams.par_dop_t par_dop = dev.par_dop;
        // Parameters of the selected tact and us; every overlay below reads them.
        DeviceParams.par_us_t par_us = dev.par_trk.takts[par_dop.curr_tact].uss[par_dop.curr_us];
        // Sweep length in the units strobes use after their 0.1 factor, (curr_step_r + 1) * 12.8:
        // step 0 gives 12.8, step 3 gives 51.2.
        AscanXstep=(par_dop.curr_step_r+1)*256*0.05f;

        if(!OscProp.B_scan_mode) {
            // Bit 1 of on_strb_link links the strobes: only strobe 0's bar is drawn and its
            // threshold filters all four time marks.
            boolean both_strb=false;
            if ((par_us.on_strb_link & 2) != 0)
                both_strb=true;

            // Out vertical signature
            if (par_dop.rej_osc != 0) {
                // DAC editing takes precedence over axis_y_mode; the log scale is relative to
                // strobe 0's threshold when linked, else to the current strobe's.
                if (dac_editing)
                    PlotNegLogarithmicVerticalSignature(canvas);
                else if (par_dop.axis_y_mode == 1)
                    PlotLogarithmicVerticalSignature(canvas, both_strb?par_us.strb[0].por:par_us.strb[par_dop.curr_strob].por);
                else
                    PlotVerticalSignature(canvas, true);
            }

            // Out horisontal (mm) signature
            PlotHorizontalSignature(canvas, dev, AscanXstep);
            // Pixels per strobe unit: 739 / 12.8 ≈ 57.7.
            float PlotXStep = width/AscanXstep;


            // With rej_osc 0 no strobes, VRCh, ARK, envelope or DGS are drawn; only the thickness
            // line below.
            if (par_dop.rej_osc != 0) {

                // plot thickness, VRCh and ARK lines
                if (par_dop.thick.on_thick != 0)
                    PlotThickLine(canvas, PlotXStep, dev.curr_cos_alpha, par_dop, par_us);

                if(par_us.vrch.on_vrch != 0)
                    PlotVRCh(canvas, PlotXStep, par_dop, par_us);

                if (dev.par_dop.ark.on_ark != 0)
                    PlotARK(canvas, PlotXStep, par_us.kus, par_dop);

                // plot strobs
                if (both_strb) {
                    int strb = 0;
                    // Strobe start relative to curr_begr, times 0.1: beg 200 with curr_begr 100
                    // gives 10, drawn at x_b + 577 with the step above.
                    float beg = (par_us.strb[strb].beg - par_dop.curr_begr) * 0.1f;
                    float end = par_us.strb[strb].len * 0.1f + beg;
                    // Threshold por is a 0..255 level mapped like the trace.
                    float s_begy = y_b + height - par_us.strb[strb].por * plot_y_step;
                    PlotStrob(canvas, strb, PlotXStep, beg, end, s_begy, par_us.strb[strb].down_up, 4, true);
                } else {
                    // Drawn from last to first so strobe 0 lands on top; only the current strobe
                    // gets end ticks.
                    for (i = par_us.num_strb - 1; i >= 0; i--) {
                        float beg = (par_us.strb[i].beg - par_dop.curr_begr) * 0.1f;
                        float end = par_us.strb[i].len * 0.1f + beg;
                        float s_begy = y_b + height - par_us.strb[i].por * plot_y_step;
                        PlotStrob(canvas, i, PlotXStep, beg, end, s_begy, par_us.strb[i].down_up, 4, par_dop.curr_strob == i);
                    }
                }

                // envelopeDisplayMode 2 shows only peak markers, 1 only the curve, other values
                // both.
                if (eho_envel.enabled) {
                    if (OscProp.envelopeDisplayMode != 2) {
                        curr_path.reset();
                        // Starting and ending on the baseline lets the closed copy fill the area
                        // under the envelope.
                        curr_path.moveTo(x_b, y_b + height);
                        for (i = 0; i < 256; i++)
                            curr_path.lineTo(x_b + plot_x_step * i, y_b + height - plot_y_step * eho_envel.ehogram[i]);
                        curr_path.lineTo(x_b + width, y_b + height);
                        // The fill uses the closed copy; the open path is stroked, so no line runs
                        // back along the baseline.
                        curr_path_closed.set(curr_path);
                        curr_path_closed.close();
                        canvas.drawPath(curr_path_closed, OscProp.OscillEnvelopFillColor);
                        canvas.drawPath(curr_path, OscProp.OscillEnvelopColor);
                    }
                    if (OscProp.envelopeDisplayMode != 1 && envelope_peak_provider != null)
                        PlotEnvelopePeakMarkers(canvas, par_us, par_dop, AscanXstep, both_strb);
                }

                // DGS only when bit 2 of par_version is set; PlotDGS itself also checks dgs_on and
                // calibration.
                if((dev.par_version & 0x04) != 0) {
                    PlotDGS(canvas, dev, DAC_plot_data);
                }
            } else {
                // Without rej_osc only the thickness line is drawn as an overlay.
                if (par_dop.thick.on_thick != 0)
                    PlotThickLine(canvas, PlotXStep, dev.curr_cos_alpha, par_dop, par_us);
            }

            // out ehogram
            curr_path.reset();
            // With rej_osc set the trace begins and ends on the baseline; otherwise the path
            // starts at the first sample.
            if(dev.par_dop.rej_osc != 0) {
                curr_path.moveTo(x_b, y_b + height);
                curr_path.lineTo(x_b, y_b + height - plot_y_step * eho_data.ehogram[0]);
            } else
                curr_path.moveTo(x_b, y_b+height - plot_y_step * eho_data.ehogram[0]);
            // Sample i sits at x_b + i * plot_x_step, so sample 255 is on the right edge.
            for(i=1; i<256; i++)
                curr_path.lineTo(x_b + plot_x_step*i, y_b+height - plot_y_step*eho_data.ehogram[i]);
            if(dev.par_dop.rej_osc != 0)
                curr_path.lineTo(x_b + width, y_b + height);
            canvas.drawPath(curr_path, OscProp.OscillogramColor);
            curr_path.reset();

            // out strobs
            if (par_dop.rej_osc != 0) {// if not rejection showd, strobs signal not shown too
                // Linked strobes: all four time marks use strobe 0's parameters and colour and its
                // threshold filter.
                if (both_strb) {
                    // Otherwise one mark per strobe, last to first; with dgs_on == 1 the threshold
                    // filter is off and marks sit at the measured amplitude.
                    for (i = 0; i < 4; i++)
                        PlotStrobSignalTime(canvas, eho_data.strobData[i], par_us.strb[0], par_dop.curr_begr, AscanXstep, false, OscProp.StrobColor[0]);
                } else for (i = par_us.num_strb - 1; i >= 0; i--)
                        PlotStrobSignalTime(canvas, eho_data.strobData[i], par_us.strb[i], par_dop.curr_begr, AscanXstep, dev.par_dop.dgs.dgs_on == 1, OscProp.StrobColor[i]);
            }

            //out AmplScan
            if(OscProp.Ampl_scan_mode && eho_arr!=null)
            {
                // Linked strobes show only strobe 0's threshold and history.
                int i_begin=par_us.num_strb - 1;
                // out choosed strob dach
                if (both_strb) {
                    i_begin=0;
                }
                for(i=i_begin; i>=0; i--) {
                    // Threshold line across the strip, scaled by the strip's own 256-level step.
                    float pos = (float)ampl_scan_y_b + ampl_scan_height - par_us.strb[i].por * plot_ampl_scan_y_step;
                    canvas.drawLine(ampl_scan_x_b, pos, ampl_scan_x_b + ampl_scan_width, pos, OscProp.StrobDachColor[i]);
                }
                // out all strobs amplitudes
                for(i=i_begin; i>=0; i--) {
                    curr_path.reset();
                    // Starts at next_el and walks the rest of the ring with wrap-around, so each
                    // of circ_array.length entries is plotted once, the one at next_el on the left
                    // edge.
                    int pntrI = eho_arr.next_el;
                    curr_path.moveTo(ampl_scan_x_b, ampl_scan_y_b + ampl_scan_height - plot_ampl_scan_y_step * eho_arr.circ_array[pntrI].strobData[i].ampl);
                    for (int j = 1; j < eho_arr.circ_array.length; j++) {
                        if (++pntrI >= eho_arr.circ_array.length) pntrI = 0;
                        curr_path.lineTo(ampl_scan_x_b + plot_ampl_scan_x_step * j, ampl_scan_y_b + ampl_scan_height - plot_ampl_scan_y_step * eho_arr.circ_array[pntrI].strobData[i].ampl);
                    }
                    // A copy keeps the trace paint's stroke settings while taking the strobe
                    // colour, leaving OscProp's paint unchanged.
                    Paint paint = new Paint(OscProp.OscillogramColor);
                    paint.setColor(OscProp.StrobColor[i].getColor());
                    canvas.drawPath(curr_path, paint);
                }
                curr_path.reset();
            }
            if (OscProp.Weld_simulator_mode) {
                // Joint profile, beam, saved points and point buttons; PlotProbe then draws over
                // them.
                PlotWeldJoint(canvas, dev, eho_data);
                if (probe_visible)
                    PlotProbe(canvas);

                // Caption size 30% of the settings box height, at least 10.
                float sideText = Math.max(10f, weldSettingsH * 0.3f);
                drawSimButton(canvas, weldSettingsX, weldSettingsY, weldSettingsW, weldSettingsH, "Свойства", sideText);
            }
            // Leaving normal mode marks the B-scan stale, so the next B-scan frame repaints fully.
            b_scan_plotted=false;
        } else {
            // out strobs
            PlotBEhoTimeSignature(canvas, dev, AscanXstep);
            // B-scan layout turns the echo strip vertical: sample index runs down, amplitude runs
            // right.
            if(par_dop.rej_osc != 0) {
                // Pixels per strobe unit along the vertical axis.
                float PlotXStep = b_eho_height /AscanXstep;
                float beg = (par_us.strb[0].beg - par_dop.curr_begr) * 0.1f;
                float end = par_us.strb[0].len * 0.1f + beg;
                // The strobe threshold becomes an x position inside the B-echo strip.
                float s_begx = x_b + par_us.strb[0].por * plot_b_eho_x_step;
                PlotBEhoStrob(canvas, 0, PlotXStep, beg, end, s_begx, 4, par_dop.curr_strob == 0);
                if(par_us.vrch.on_vrch != 0) {
                }
            }

            curr_path.reset();
            // Same baseline framing as the horizontal trace, with the baseline now the strip's
            // left edge.
            if (dev.par_dop.rej_osc != 0) {
                curr_path.moveTo(x_b, y_b);
                curr_path.lineTo(x_b + plot_b_eho_x_step * eho_data.ehogram[0], y_b);
            } else
                curr_path.moveTo(x_b + plot_b_eho_x_step * eho_data.ehogram[0], y_b);
            for(i=1; i<256; i++)
                curr_path.lineTo(x_b + plot_b_eho_x_step*eho_data.ehogram[i], y_b + plot_b_eho_y_step*i);
            if(dev.par_dop.rej_osc != 0)
                curr_path.lineTo(x_b, y_b+height);
            canvas.drawPath(curr_path, OscProp.OscillogramColor);
            curr_path.reset();

            // plot B_scan
            if(eho_arr!=null) {
                Rect rect= new Rect();
                // Starting HSV colour: hue 280, full saturation and value.
                float[] hsv={280, 1, 1}; //Convert Hue [0;280]  for Red-Green HSV color
                Paint paint = new Paint();
                boolean default_ehogram = dev.par_dop.rej_osc == 0;
                // rej_osc 0 drops saturation, so PlotBscan renders greyscale from the value
                // channel.
                if(dev.par_dop.rej_osc == 0)
                    hsv[1]=0;

                // Incremental update: only the column last written into the ring is redrawn, then
                // a frame_width-wide gap is cleared to its right as a position mark.
                if(b_scan_plotted) {
                    int last_updated_el = eho_arr.next_el-1;
                    // The last written entry is one before next_el, wrapping from 0 to the last
                    // index.
                    if(last_updated_el<0) last_updated_el=eho_arr.circ_array.length-1;
                    // Columns sit at fixed x by ring index, so new data overwrites in place rather
                    // than scrolling.
                    float tmpX=b_scan_x_b+plot_b_scan_x_step*(last_updated_el+1);
                    PlotBscan(canvas, rect, default_ehogram, hsv, paint, (int)(b_scan_x_b+last_updated_el*plot_b_scan_x_step), (int)tmpX, eho_arr.circ_array[last_updated_el].ehogram, par_us.strb[0].por);
                    canvas.drawRect(tmpX, 0, tmpX+OscProp.frame_width, pixmap_height, OscProp.BackgroundColor);
                } else {
                    float tmpX=b_scan_x_b;
                    // Full repaint of every column; later frames then go incremental.
                    for(i=0; i<eho_arr.circ_array.length; i++) {
                        float nextX=tmpX+plot_b_scan_x_step;
                        PlotBscan(canvas, rect, default_ehogram, hsv, paint, (int)tmpX, (int)nextX, eho_arr.circ_array[i].ehogram, par_us.strb[0].por);
                        tmpX=nextX;
                    }
                    b_scan_plotted=true;
                }
            }
        }

        // PlotProbe returns unless the simulator is on, so this draws nothing in other modes.
        if (probe_visible)
            PlotProbe(canvas);

        if (OscProp.Weld_simulator_mode) {
            // Text size 55% of buttonSize, at least 14; these boxes cover the squares
            // drawPointControlButtons drew at the same positions.
            float btnText = Math.max(14f, buttonSize * 0.55f);
            drawSimButton(canvas, plusButtonX, plusButtonY, buttonSize, buttonSize, "+", btnText);
            drawSimButton(canvas, minusButtonX, minusButtonY, buttonSize, buttonSize, "−", btnText);
        }
    }

    /**
     * Fills one B-scan column from FromX to ToX with 256 bands, each plot_b_scan_y_step tall.
     * Greyscale mode varies brightness with the sample; otherwise hue varies with the sample
     * against threshold por.
     */
    void PlotBscan(Canvas canvas, Rect rect, boolean default_ehogram, float[] hsv8, Paint paint, int FromX, int ToX, char[] ehogram, char por) {
        float tmpY = b_scan_y_b;
        int i;
        if(default_ehogram) {
            for (i = 0; i < 256; i++) {
                // Sample 255 gives full brightness, 0 gives black.
                hsv8[2]=(float)ehogram[i]/255.0f;
                paint.setColor(android.graphics.Color.HSVToColor(hsv8));
                float nextY=tmpY + plot_b_scan_y_step;
                rect.set(FromX, (int) tmpY, ToX, (int) nextY);
                canvas.drawRect(rect, paint);
                tmpY = nextY;
            }
        } else {
            // With threshold 0 the whole column is blanked to the background.
            if(por !=0) {
                // loop for strob's rects
                for (i = 0; i < 256; i++) {
                    int tmpSignalVal = ehogram[i];
                    // Samples above the threshold get hue 0; at or below it hue falls linearly
                    // from 280, so por 100 and sample 50 give hue 140.
                    if(tmpSignalVal>por)
                        hsv8[0]=0;
                    else
                        hsv8[0]=280-(float)tmpSignalVal*280.0f/(float)por; //Convert Hue [0;280]  for Red-Green HSV color
                    paint.setColor(android.graphics.Color.HSVToColor(hsv8));
                    float nextY=tmpY + plot_b_scan_y_step;
                    rect.set(FromX, (int) tmpY, ToX, (int)nextY);
                    canvas.drawRect(rect, paint);
                    tmpY = nextY;
                }
            } else {
                // fill strob's rect by BackgroundColor
                rect.set(FromX, b_scan_y_b, ToX, b_scan_y_b+ b_scan_height);
                canvas.drawRect(rect, OscProp.BackgroundColor);
            }
        }
    }

    //out grid
    protected void DrawGrid(Canvas canvas, boolean Full)
    {
        // row_number + 1 horizontal lines so both top and bottom edges are included; 10 rows give
        // 11 lines.
        int i;

        // horizontal lines
        for(i=0; i<OscProp.row_number+1; i++)
            canvas.drawLine(x_b, y_b + i*y_step, x_b+width, y_b + i*y_step, OscProp.GridColor);
        // Full draws column_number + 1 verticals; otherwise only the two outer frame lines.
        if(Full){
            // vertical lines
            for(i=0; i<OscProp.column_number+1; i++)
                canvas.drawLine(x_b + i*x_step, y_b, x_b + i*x_step, y_b+height, OscProp.GridColor);
        } else {
            // vertical frame lines only
            canvas.drawLine(x_b, y_b, x_b, y_b+height, OscProp.GridColor);
            canvas.drawLine(x_b+width, y_b, x_b+width, y_b+height, OscProp.GridColor);
        }
    }

    // out string
    protected void OutFrameText(Canvas canvas,String text,int x,int y,int h1,int Width)
    {
        // Anchor moved left by half of Width and up by half of h1, then down by textDisplY;
        // callers pass frame_width for both.
        canvas.drawText(text, x - Width/2, y - h1/2+OscProp.textDisplY, OscProp.TextColor);
    }

    protected void OutAxisYText(Canvas canvas, String text, int x, int y, int h1, int Width) {
        // The top handed to the mask is the same y OutFrameText draws at.
        float bboxTop = y - h1/2+OscProp.textDisplY;
        if (AxisYLabelHidden(bboxTop)) return;
        OutFrameText(canvas, text, x, y, h1, Width);
    }

    /**
     * Reads the volatile field once into a local, so a concurrent replacement cannot turn it null
     * between the check and the call.
     */
    boolean AxisYLabelHidden(float top) {
        ScenAxisLabelMask.Band m = axis_y_mask;
        return m != null && m.Hides(top, OscProp.TextColor.ascent(), OscProp.TextColor.descent());
    }

    /**
     * Left-axis percent labels. n is rows per label, y_sign_step / y_step + 1 truncated:
     * y_sign_step 40 and y_step 73.9 give n 1, a label on every row.
     */
    protected void PlotVerticalSignature(Canvas canvas, boolean top_signature) {
        float y;
        int i;
        int n = (int) (OscProp.y_sign_step / y_step) + 1;
        if(n == 0) {
            n = 1;
        }

        // proc_val is the percent per label step: 10 rows with n 1 give 10%.
        int count = OscProp.row_number / n;
        float proc_val =  n * 100.0f / OscProp.row_number;

        // Starts at 0.5 so the (int) cast rounds: 0.5, 10.5, 20.5 print as 0, 10, 20.
        float rv = (float)0.5;
        y = y_b + OscProp.frame_width/2  + height;
        // Without top_signature the zero label is skipped and one fewer label is drawn.
        if(!top_signature) {
            rv += proc_val;
            y -= (n * y_step);
            count--;
        }

        for (i = 0; i <= count; i++) {
            // out axis_y text:
            String text = String.format("%d", (int) rv);
            OutAxisYText(canvas, text, x_b , (int) y, OscProp.frame_width, OscProp.frame_width);

            // next point:
            rv += proc_val;
            y -= (n * y_step);
        }

        // show % sign
        y = OscProp.frame_width/2 + OscProp.textDisplY;
        // Percent sign at the top of the axis unless the mask hides it.
        if(!AxisYLabelHidden(y))
            canvas.drawText("%", x_b, y, OscProp.TextColor);
    }

    /**
     * Left-axis labels in dB relative to the strobe threshold passed as attenuator. Returns with
     * no labels when it is 0, since the logarithm below divides by it.
     */
    void PlotLogarithmicVerticalSignature(Canvas canvas, char attenuator) {
        float y;
        int i;

        if(attenuator == 0) {
            return;
        }

        int n = (int) (OscProp.y_sign_step / y_step) + 1;
        if(n == 0) {
            n = 1;
        }

        int count = OscProp.row_number / n;
        // Levels advance by 255 * n / rows: 10 rows with n 1 give 25.5 per label.
        float proc_val =  n * 255.0f / OscProp.row_number;

        float rv = 0.0f;
        y = y_b + OscProp.frame_width/2 + height;

        // Bottom label 20 * log10(1 / attenuator), truncated toward zero: threshold 128 gives -42.
        String text = String.format("%d", (int) (20.0 * Math.log10(1.0 / attenuator)));
        OutAxisYText(canvas, text, x_b , (int) y, OscProp.frame_width, OscProp.frame_width);

        for (i = 1; i <= count; i++) {
            // next point:
            rv += proc_val;
            y -= (n * y_step);

            // Level relative to the threshold: rv 25.5 against 128 gives about -14.0, rv 255 about
            // 6.0.
            double d = 20 * Math.log10(rv/(float)attenuator);
            double a = Math.abs(d);

            // out axis_y text:
            double round;
            // Up to 9.9 in magnitude gets one decimal; values between 9.9 and 10 print as ±9.9;
            // larger ones are truncated to whole numbers.
            if(a <= 9.9) {
                round = d;
                text = String.format(Locale.US, "%.1f", round);
            }
            else if(a < 10.0) {
                if(d > 0) {
                    text = String.format("9.9");
                }
                else {
                    text = String.format("-9.9");
                }
            }
            else {
                round = (int)d;
                text = String.format("%d", (int)round);
            }

            OutAxisYText(canvas, text, x_b , (int) y, OscProp.frame_width, OscProp.frame_width);
        }

        // show db sign
        y = OscProp.frame_width/2 + OscProp.textDisplY;
        if(!AxisYLabelHidden(y))
            canvas.drawText(s_dB, x_b, y, OscProp.TextColor);
    }

    /**
     * Same layout as PlotLogarithmicVerticalSignature, but the bottom label is 20 * log10(255)
     * truncated to 48 and each higher label is 48.13 divided by the level.
     */
    void PlotNegLogarithmicVerticalSignature(Canvas canvas) {
        float y;
        int i;

        int n = (int) (OscProp.y_sign_step / y_step) + 1;
        if(n == 0) {
            n = 1;
        }

        int count = OscProp.row_number / n;
        float proc_val =  n * 255.0f / OscProp.row_number;

        float rv = 0.0f;
        y = y_b + OscProp.frame_width/2 + height;

        double max_db = 20.0 * Math.log10(255.0);
        String text = String.format("%d", (int) max_db);
        OutAxisYText(canvas, text, x_b , (int) y, OscProp.frame_width, OscProp.frame_width);

        for (i = 1; i <= count; i++) {
            // next point:
            rv += proc_val;
            y -= (n * y_step);

            // With 10 rows, rv 25.5 gives about 1.9 and rv 255 about 0.2.
            double d = max_db / rv;
            double a = Math.abs(d);

            // out axis_y text:
            double round;
            if(a <= 9.9) {
                round = d;
                text = String.format(Locale.US, "%.1f", round);
            }
            else if(a < 10.0) {
                if(d > 0) {
                    text = String.format("9.9");
                }
                else {
                    text = String.format("-9.9");
                }
            }
            else {
                round = (int)d;
                text = String.format("%d", (int)round);
            }

            OutAxisYText(canvas, text, x_b , (int) y, OscProp.frame_width, OscProp.frame_width);
        }

        // show db sign
        y = OscProp.frame_width/2 + OscProp.textDisplY;
        if(!AxisYLabelHidden(y))
            canvas.drawText(s_dB, x_b, y, OscProp.TextColor);
    }

    /**
     * Draws bottom-axis labels and vertical grid lines at label steps, in time, Y or X per
     * axis_x_mode. x_begin is the left-edge value (curr_begr * 0.1) and x_lengr the units per
     * pixel; a 1-2-5 step is chosen from units per grid cell, and labels are kept at least
     * x_sign_step pixels apart.
     */
    protected void PlotHorizontalSignature(Canvas canvas, DeviceParams par, float sampl_arr_dur) {
        float x;
        boolean grid_has_fixed = false;
        boolean scale_found = true;
        int i, num_s;
        float u_step = 1.0f;
        int u_power = 0;
        int u, su2, su = 0;

        // x_begin, mks
        float x_begin = par.par_dop.curr_begr * 0.1f;
        // length (u - value)
        float x_lengr = sampl_arr_dur / width;
        // With rej_osc 0 the span is 6.4 over the width, whatever sampl_arr_dur is.
        if (par.par_dop.rej_osc == 0) x_lengr = 6.4f / width;

        // Selected us parameters supply t_pr, cc and x_offs.
        DeviceParams.par_us_t us = par.par_trk.takts[par.par_dop.curr_tact].uss[par.par_dop.curr_us];

        switch (par.par_dop.axis_x_mode) {
            case 0: // time
                // Time mode shifts the origin by 0.02 * t_pr.
                x_begin -= 0.02f * us.t_pr;
                break;
            // Y mode scales by cc * cos * 0.5 * 0.001; a zero cosine returns before any label or
            // unit caption is drawn.
            case 1: // Y
                // angle:
                if(par.curr_cos_alpha == 0) return;

                // length:
                x_lengr = us.cc * (par.curr_cos_alpha * 0.5f * x_lengr * 0.001f);

                // x_begin, mm
                x_begin = par.curr_cos_alpha * (0.5f * x_begin - 0.01f * us.t_pr) * 0.001f * us.cc;

                // Only Y mode with on_thick == 1 uses the thickness-locked grid.
                grid_has_fixed = (par.par_dop.thick.on_thick == 1);
                break;
            // X mode uses the sine and also subtracts x_offs * 0.1 from the origin.
            case 2: // X
                // angle:
                if(par.curr_sin_alpha == 0) return;

                // length:
                x_lengr = us.cc * (par.curr_sin_alpha * 0.5f * x_lengr * 0.001f);

                // x_begin, mm
                x_begin = par.curr_sin_alpha * (0.5f * x_begin - 0.01f * us.t_pr) * 0.001f * us.cc;
                x_begin -= (0.1f * us.x_offs);
                break;
        }

        // define scale step
        double a = Math.log10(x_step * x_lengr);

        // a is log10 of units per grid cell: 739 px over 12.8 gives 0.01732 * 73.9 ≈ 1.28, log
        // 0.107. Its integer part is the power of ten and its fraction picks 1, 2 or 5 against
        // log10 2 and log10 5, here power 0 and step 1.
        if (a > 0.0) {
            u_power = (int) a;
            a -= u_power;
            if (a > 0.699) {
                su2 = 5;
            } else if (a > 0.301) {
                su2 = 2;
            } else {
                su2 = 1;
            }
            // 10 ^ u_power
            u = 1;
            // 10 to the power u_power by repeated multiplication.
            for (i = 0; i < u_power; i++)
                u *= 10;

            su = su2 * u;
            u_step = su;
        } else if (a > -1){
            // Between 0.1 and 1 unit per cell the step is 0.1, 0.2 or 0.5.
            u_power = -1;
            a ++;
            if (a > 0.699) {
                u_step = 0.5f;
            } else if (a > 0.301) {
                u_step = 0.2f;
            } else {
                u_step = 0.1f;
            }
        } else {
            // scale too small: only the unit label is drawn
            scale_found = false;
        }

        if (scale_found) {
            // define x_step_pel_u
            float x_step_pel_u = u_step / x_lengr;
            // Pixels per step, 1 / 0.01732 ≈ 57.7 in the example.
            float div_pro_step = x_step_pel_u;

            // out full scale labels
            if(grid_has_fixed)
            {
                // Thickness-locked grid: major lines every two thickness steps (thick_val * 0.1),
                // with minor lines walked left and right of each.
                float grid_x_beg = x_begin/x_lengr;
                float x_lengr_step = par.par_dop.thick.thick_val * 0.1f;
                float x_lengr_step_pel = x_lengr_step /x_lengr;
                float thick_step = 2 * x_lengr_step_pel;

                // m counts minor steps that fit within one thickness step.
                int m = (int) (x_lengr_step_pel / div_pro_step);
                // first fixed grid line: even number of thickness steps
                float thick_num = (int) (-grid_x_beg / thick_step) * 2;
                // Pixel position of the first major line.
                float f = x_b + thick_num * x_lengr_step_pel - grid_x_beg;

                // If a minor step is wider than a thickness step, num_s skips major lines so
                // labels do not crowd.
                if (div_pro_step > x_lengr_step_pel)
                    num_s = ((int)(div_pro_step / x_lengr_step_pel)) + 1;
                else
                    num_s = 1;

                float x2, fa;
                float val = thick_num * x_lengr_step;
                float rval, va;

                // The bound is width plus one thickness step, measured from 0 rather than x_b.
                for(; f < (width + x_lengr_step_pel); f += thick_step * num_s)
                {
                    // signature of 0.0:
                    if((f >= x_b) && (f <= (width + x_b)))
                    {
                        // vertical line
                        canvas.drawLine(f, y_b, f, y_b + height + 5, OscProp.GridColor);

                        // Negative values get lines but no labels; each labelled major line also
                        // gets a 0 at the top, restarting the top count.
                        if(val >= 0.0) {
                            // signature text
                            String text = String.format(Locale.US, "%.1f", val);
                            OutFrameText(canvas, text, OscProp.frame_width / 2 + (int) f,
                                    y_b + height + OscProp.frame_width,
                                    OscProp.frame_width, OscProp.frame_width);

                            text = "0";
                            OutFrameText(canvas, text, OscProp.frame_width / 2 + (int) f,
                                    y_b, OscProp.frame_width, OscProp.frame_width);
                        }
                    }

                    // Walks left from the major line, stopping at the left edge and skipping
                    // positions past the right edge.
                    va = val - u_step;
                    x2 = f - x_step_pel_u;
                    fa = x_step_pel_u;

                    for (i = 0; i < m; i++, x2 -= x_step_pel_u, fa += x_step_pel_u, va -= u_step) {
                        if (x2 <= x_b)
                            break;
                        if (x2 >= (x_b + width))
                            continue;
                        // fa accumulates pixels since the last label; a label and a long tick
                        // appear only when it reaches x_sign_step, otherwise a plain line.
                        if (fa >= OscProp.x_sign_step) {
                            if(va >= 0.0) {
                                // signature text
                                String text = String.format(Locale.US, "%.1f", va);
                                OutFrameText(canvas, text, OscProp.frame_width / 2 + (int) x2,
                                        y_b + height + OscProp.frame_width,
                                        OscProp.frame_width, OscProp.frame_width);

                                // Top label is the distance from the major line, an integer for
                                // steps of 1 or more, else one decimal.
                                if (u_power >= 0)
                                    text = Integer.toString((i + 1) * su);
                                else
                                    text = String.format(Locale.US, "%.1f", (i + 1) * u_step);
                                OutFrameText(canvas, text, OscProp.frame_width / 2 + (int) x2,
                                        y_b, OscProp.frame_width, OscProp.frame_width);
                            }

                            // vertical line
                            canvas.drawLine(x2, y_b, x2, y_b + height + 5, OscProp.GridColor);
                            fa = 0.0f;
                        } else {
                            // vertical line
                            canvas.drawLine(x2, y_b, x2, y_b + height, OscProp.GridColor);
                        }
                    }
                    // Walks right from the major line; the last minor step before the next major
                    // line gets no label.
                    for (x2 = f + x_step_pel_u, fa = x_step_pel_u, rval = val + u_step, i = 0; (i < m) && (x2 < (x_b + width)); rval += u_step, i++, x2 += x_step_pel_u, fa += x_step_pel_u) {
                        if (x2 <= x_b)
                            continue;
                        if (fa >= OscProp.x_sign_step) {
                            if(rval >= 0.0 && i < (m - 1)) {
                                // signature text
                                String text = String.format(Locale.US, "%.1f", rval);
                                OutFrameText(canvas, text, OscProp.frame_width / 2 + (int) x2,
                                        y_b + height + OscProp.frame_width,
                                        OscProp.frame_width, OscProp.frame_width);

                                if (u_power >= 0)
                                    text = Integer.toString((i + 1) * su);
                                else
                                    text = String.format(Locale.US, "%.1f", (i + 1) * u_step);
                                OutFrameText(canvas, text, OscProp.frame_width / 2 + (int) x2,
                                        y_b, OscProp.frame_width, OscProp.frame_width);
                            }

                            // vertical line
                            canvas.drawLine(x2, y_b, x2, y_b + height + 5, OscProp.GridColor);
                            fa = 0.0f;
                        } else {
                            // vertical line
                            canvas.drawLine(x2, y_b, x2, y_b + height, OscProp.GridColor);
                        }
                    }
                    // Next major value, skipping num_s pairs of thickness steps.
                    val += x_lengr_step * 2 * num_s;
                }
            }
            else
            {
                if(u_power >= 0) {
                    // smallest integer:
                    int smallest_val = (int) (x_begin / u_step) * su;
                    // First value at or after the left edge: x_begin 3.7 with step 2 gives
                    // (int)(1.85) * 2 = 2, which lies left of the edge, so the check below moves
                    // it to 4.
                    float smallest_pos = (smallest_val - x_begin) / x_lengr;

                    if (smallest_pos < 0.0f) {
                        smallest_pos += x_step_pel_u;
                        smallest_val += su;
                    }

                    // Starting at x_sign_step lets the first visible value take a label.
                    float last_drawed_level = OscProp.x_sign_step;

                    for (x = x_b + smallest_pos; x < x_b + width; x += x_step_pel_u, smallest_val += su) {
                        // out full scale labels
                        if (smallest_val >= 0) {
                            if (last_drawed_level >= OscProp.x_sign_step) {
                                // signature text
                                OutFrameText(canvas, String.format("%d", smallest_val),
                                        OscProp.frame_width / 2 + (int) x, y_b + height + OscProp.frame_width,
                                        OscProp.frame_width, OscProp.frame_width);
                                // vertical line
                                canvas.drawLine(x, y_b, x, y_b + height + 5, OscProp.GridColor);

                                last_drawed_level = 0.0f;
                            } else {
                                // vertical line
                                canvas.drawLine(x, y_b, x, y_b + height, OscProp.GridColor);
                            }
                            last_drawed_level += x_step_pel_u;
                        } else {
                            // vertical line
                            canvas.drawLine(x, y_b, x, y_b + height, OscProp.GridColor);
                        }
                    }
                }
                else
                {
                    // smallest value rounded up to the step:
                    float signature_val = (int) (x_begin / u_step + 0.99999f) * u_step;
                    // signature_val rounds up to the step: x_begin 0.33 with step 0.1 gives
                    // (int)(3.3 + 0.99999) = 4, so 0.4.
                    float last_drawed_level = OscProp.x_sign_step;

                    // out full scale labels
                    x = (signature_val - x_begin) / x_lengr + x_b;
                    for (; x < x_b + width; x += x_step_pel_u, signature_val += u_step) {
                        if (signature_val >= 0.0f) {
                            if (last_drawed_level >= OscProp.x_sign_step) {
                                // signature text
                                OutFrameText(canvas, String.format(Locale.US, "%.1f", signature_val),
                                        OscProp.frame_width / 2 + (int) x, y_b + height + OscProp.frame_width,
                                        OscProp.frame_width, OscProp.frame_width);

                                // vertical line
                                canvas.drawLine(x, y_b, x, y_b + height + 5, OscProp.GridColor);
                                last_drawed_level = 0.0f;
                            } else {
                                // vertical line
                                canvas.drawLine(x, y_b, x, y_b + height, OscProp.GridColor);
                            }
                            last_drawed_level += x_step_pel_u;
                        } else {
                            // vertical line
                            canvas.drawLine(x, y_b, x, y_b + height, OscProp.GridColor);
                        }
                    }
                }
            }
        }


        // Unit caption at the right end of the axis; Y and X modes add the axis letter above it.
        switch (par.par_dop.axis_x_mode) {
            case 0: // time
                canvas.drawText(s_mks, x_b + width + OscProp.frame_width/2,
                        y_b + height + OscProp.textDisplY, OscProp.TextColor);
                break;
            case 1: // Y
                canvas.drawText("Y", x_b + width + OscProp.frame_width/2,
                        y_b + height - 0.5f * OscProp.frame_width + OscProp.textDisplY, OscProp.TextColor);
                canvas.drawText(s_mm, x_b + width + OscProp.frame_width/2,
                        y_b + height + OscProp.textDisplY, OscProp.TextColor);
                break;
            case 2: // X
                canvas.drawText("X", x_b + width + OscProp.frame_width/2,
                        y_b + height - 0.5f * OscProp.frame_width + OscProp.textDisplY, OscProp.TextColor);
                canvas.drawText(s_mm, x_b + width + OscProp.frame_width/2,
                        y_b + height + OscProp.textDisplY, OscProp.TextColor);
                break;
        }
    }


    /**
     * Draws a strobe bar at height y from strob_left_pel to strob_right_pel in strobe units, times
     * x_scale for pixels. Ends beyond the plot are clipped 2 px inside with an arrow; a strobe
     * wholly outside gets a double arrow and no bar.
     */
    protected void PlotStrob(Canvas canvas, int row, float x_scale, float strob_left_pel, float strob_right_pel,
                             float y, byte up_down, int thickness, boolean show_dogs) {
        boolean draw = true;
        float left = strob_left_pel;
        float right = strob_right_pel;

        // left limit
        if (left < 0.0f) {
            // Left end off-plot but right end more than 2 px in: clip to 2 px; otherwise the whole
            // strobe lies to the left.
            if (right * x_scale > 2.0f) {
                left = 2.0f / x_scale;
                PlotStrobArrow(canvas, row, x_b, y + 0.5f, true);
            }
            else
            {
                PlotStrobArrow(canvas, row, x_b, y + 0.5f, true);
                PlotStrobArrow(canvas, row, x_b + 6, y + 0.5f, true);
                draw = false;
            }
        }

        // right limit
        if (right * x_scale > width) {
            // Mirror of the left case against width - 2.
            if (left * x_scale < (width - 2)) {
                right = (width - 2) / x_scale;
                PlotStrobArrow(canvas, row, x_b + width, y + 0.5f, false);
            }
            else
            {
                PlotStrobArrow(canvas, row, x_b + width, y + 0.5f, false);
                PlotStrobArrow(canvas, row, x_b + width - 6, y + 0.5f, false);
                draw = false;
            }
        }

        if (draw) {
            // Bar is thickness pixels tall from y down; ends truncated to whole pixels.
            int y_pos = (int) (y);
            int l = (int) (x_b + x_scale * left);
            int r = (int) (x_b + x_scale * right);

            // out main strob
            Rect rect = new Rect(l, y_pos, r, y_pos + thickness);
            // After the bar come vertical marker lines: down to the baseline when up_down is 0,
            // otherwise up to the plot top.
            canvas.drawRect(rect, OscProp.StrobColor[row]);
            // End ticks run from one thickness above the bar top to two below it.
            if (show_dogs) {
                canvas.drawLine(l, y_pos - thickness, l, y_pos + 2*thickness, OscProp.StrobColor[row]);
                canvas.drawLine(r, y_pos - thickness, r, y_pos + 2*thickness, OscProp.StrobColor[row]);
            }

            // out verical lines:
            // top or under :
            if (up_down == 0) {
                // bottom :
                canvas.drawLine(l, y_pos, l, y_b + height, OscProp.StrobDachColor[row]);
                canvas.drawLine(r, y_pos, r, y_b + height, OscProp.StrobDachColor[row]);
            }
            else {
                canvas.drawLine(l, y_pos, l, y_b, OscProp.StrobDachColor[row]);
                canvas.drawLine(r, y_pos, r, y_b, OscProp.StrobDachColor[row]);
            }
        }
    }

    /**
     * Arrow points right when strob is true and left otherwise, with ArrowDim-pixel arms.
     */
    protected void PlotStrobArrow (Canvas canvas, int index, float x, float y, boolean strob) {
        if (strob)
        {
            canvas.drawLine(x, y, x + ArrowDim, y - ArrowDim, OscProp.StrobColor[index]);
            canvas.drawLine(x, y, x + ArrowDim, y + ArrowDim, OscProp.StrobColor[index]);
        }
        else
        {
            canvas.drawLine(x, y, x - ArrowDim, y - ArrowDim, OscProp.StrobColor[index]);
            canvas.drawLine(x, y, x - ArrowDim, y + ArrowDim, OscProp.StrobColor[index]);
        }
    }

    /**
     * Linear map: 0 to x_b, sampl_arr_dur to x_b + width; 6.4 out of 12.8 lands mid-plot.
     */
    protected float OscTimeToX (float osc_time, float sampl_arr_dur)
    {
        return  x_b + width * osc_time / sampl_arr_dur;
    }

    /**
     * Marks where a strobe found its signal with a vertical line y_b / 2 long, starting at the
     * threshold level, or at the measured amplitude when amplFilterNone. With the filter on,
     * amplitudes below the threshold draw nothing.
     */
    protected void PlotStrobSignalTime (Canvas canvas, StrobData strob_data, DeviceParams.par_strb_t strob_params,
                                        char begr_mk, float sampl_arr_dur, boolean amplFilterNone, Paint paint)
    {
        if ( amplFilterNone == false && strob_params.por > strob_data.ampl ) return;
        // Raw time 2000 with curr_begr 100 gives 25 - 10 = 15.
        float osc_time = TimeRawToOscTime (strob_data.time, begr_mk);
        // Times before the sweep or past sampl_arr_dur draw nothing.
        if ( osc_time < 0 || osc_time > sampl_arr_dur ) return;
        float pic_x = OscTimeToX (osc_time, sampl_arr_dur );
        float por = (amplFilterNone ? strob_data.ampl : strob_params.por);
        float pic_y = y_b + height - por * plot_y_step;
        canvas.drawLine(pic_x, pic_y, pic_x, pic_y + y_b * 0.5f, paint);
    }

    /**
     * Draws a circle at each strobe's validated envelope peak and a "strobe:percent" label. Labels
     * whose x positions lie within four text sizes are grouped and stacked vertically.
     */
    protected void PlotEnvelopePeakMarkers (Canvas canvas, DeviceParams.par_us_t us_params, DeviceParams.par_dop_t dop_params,
                                            float sampl_arr_dur, boolean filterMode)
    {
        // Linked-strobe mode visits only strobe 0.
        int end_strob = (filterMode ? 1 : Math.min(us_params.num_strb, 4));
        int mk_n = 0;
        for (int strob = 0; strob < end_strob; strob++)              // for every strobe
        {
            VrchAutoPeakTracker.PeakSnapshot peak_snap = envelope_peak_provider.getValidatedEnvelopePeak(strob); // get validated envelope peak
            if (peak_snap == null) continue;                         // undefined peak
            float osc_time = TimeRawToOscTime (peak_snap.timeRaw, dop_params.curr_begr); // to local time
            if (osc_time < 0 || osc_time > sampl_arr_dur ) continue; // out of screen range
            float pic_y = y_b + height - peak_snap.maxAmplRaw * plot_y_step; // convert amplitude to pixel
            // Peaks above the plot are pinned to its top edge.
            if (pic_y < y_b) pic_y = y_b;                            // clip out of screen range parts
            peak_mk_strobe [mk_n] = strob;                           // strobe index
            peak_mk_x [mk_n]      = OscTimeToX (osc_time, sampl_arr_dur); // convert time to pixel
            peak_mk_y [mk_n]      = pic_y;                           // marker point pixel y
            peak_mk_ampl [mk_n]   = peak_snap.maxAmplRaw;            // raw amplitude
            mk_n++;
        }
        if (mk_n == 0) return;                                       // no markers were defined

        // The current strobe's marker is drawn after the others and larger, so it sits on top.
        int curr_strobe = (filterMode ? 0 : dop_params.curr_strob);  // filter mode uses curr_strob=0
        int curr_idx = -1;                                           // current strobe marker index by default
        for (int idx = 0; idx < mk_n; idx++)                         // for every marker
        {
            if (peak_mk_strobe [idx] == curr_strobe) curr_idx = idx; // find current strobe marker
            else
            {                                                        // not current
                canvas.drawCircle (peak_mk_x [idx], peak_mk_y [idx], EnvelopePeakRadiusInactive, OscProp.EnvelopePeakStrobColor [peak_mk_strobe [idx]]);   // unselected marker
            }
        }
        if (curr_idx >=0)                                            // current strobe was found
            canvas.drawCircle (peak_mk_x [curr_idx], peak_mk_y [curr_idx], EnvelopePeakRadius, OscProp.EnvelopePeakStrobColor[peak_mk_strobe [curr_idx]]); // selected marker

        // Text size doubles as a width estimate for spacing and edge margins.
        float tw = OscProp.TextColor.getTextSize();                  // text size
        float text_step = tw * 1.2f;                                 // text line step
        float text_avoid_dist = tw * 4.0f;                           // text collision threshold in pixels
        for (int idx = 0; idx < mk_n; idx++)                         // for every marker calculate label position
        {
            float sym_size = (peak_mk_strobe [idx] == curr_strobe ? EnvelopePeakRadius : EnvelopePeakRadiusInactive);   // marker symbol size
            // Label goes above the marker; if that would pass the top, it goes below instead.
            float text_y = peak_mk_y [idx] - sym_size - tw * 0.4f;   // default text position
            if (text_y < y_b + tw) text_y = peak_mk_y [idx] + sym_size + text_step;
            float text_x = peak_mk_x [idx];
            // Labels stay two text sizes from the side edges.
            if (text_x < x_b + tw * 2) text_x = x_b + tw * 2;
            else if (text_x > x_b + width - tw * 2) text_x = x_b + width - tw * 2;
            peak_mk_label_x [idx] = text_x;                          // corrected text x position
            peak_mk_label_y [idx] = text_y;                          // corrected text y position
            peak_mk_group [idx] = idx;                               // single marker group
        }
        // Repeated passes carry the smallest index along chains of close labels: x at 100, 130,
        // 160 with a 40 px threshold join 0 to 1 and 1 to 2, so all end in group 0. Each pass
        // moves the minimum at least one link, and there are mk_n passes.
        for (int iter = 0; iter < mk_n; iter++)                      // group iterations
            for (int idx1 = 1; idx1 < mk_n; idx1++)                  // current index of possible label collision
                for (int idx0 = 0; idx0 < idx1; idx0++)              // previous index of likely label collision
                {
                    if (Math.abs (peak_mk_label_x [idx1] - peak_mk_label_x [idx0]) < text_avoid_dist) // text label collision likely
                    {
                        int group = Math.min (peak_mk_group [idx0], peak_mk_group [idx1]);
                        peak_mk_group [idx0] = group;
                        peak_mk_group [idx1] = group;
                    }
                }

        // A group is processed from its smallest member, the one whose group equals its own index.
        for (int idx0 = 0; idx0 < mk_n; idx0++)                      // for every marker group
            if (peak_mk_group [idx0] == idx0)                        // group must be started with index0
            {
                float top_y = Float.MAX_VALUE;
                int group_size = 0;
                for (int idx1 = idx0; idx1 < mk_n; idx1++)           // find group size and topmost label
                {
                    if (peak_mk_group [idx1] != idx0) continue;      // not in this group
                    group_size++;
                    if (peak_mk_label_y [idx1] < top_y) top_y = peak_mk_label_y [idx1]; // top_y
                }
                // A lone label keeps its computed position.
                if (group_size == 1) continue;                       // nothing to modify
                float bot_y = y_b + height - tw * 0.2f;
                float max_height = text_step * (group_size - 1);     // max required group height
                // Stack shifted up to clear the bottom, then clamped to the top, which wins if
                // both conflict.
                if (top_y + max_height > bot_y) top_y = bot_y - max_height; // align to avoid screen bottom overflow
                if (top_y < y_b + tw) top_y = y_b + tw;              // align to eliminate screen top overflow
                int text_idx = 0;
                for (int idx1 = idx0; idx1 < mk_n; idx1++)           // for each group item
                {
                    if (peak_mk_group [idx1] != idx0) continue;      // not in this group
                    // Members stack in index order, not in their original y order.
                    peak_mk_label_y [idx1] = top_y + text_step * text_idx;
                    text_idx++;
                }
            }

        // ampl / 2.55 turns 0..255 into percent: strobe 0 with 128 prints "1:50%".
        for (int idx = 0; idx < mk_n; idx++)
            canvas.drawText(String.format(Locale.US, "%d:%.0f%%", peak_mk_strobe [idx]+1, peak_mk_ampl [idx] / 2.55f), peak_mk_label_x [idx], peak_mk_label_y [idx], OscProp.TextColor);    // output label
    }

    /**
     * Converts VRCh point i to a y pixel. Absolute: y_b + height * (1 - (kus + kus[i]) / 84), so
     * kus 20 and kus[i] 22 on a 300 px plot give mid-height. Relative: kus 20 and kus[i] 32 give
     * 0.5 * (1 - 0.5) = 0.25, so y_b + 75.
     */
    protected float GetVRChPorog (DeviceParams.par_vrch_t p_vrch, int i, char kus) {
        if (vrch_relative_mode) {                                         // KU mode
            // kus 84 returns the top early, which also avoids a zero divisor in 84 - kus. When
            // kus[i] is 0 the point sits at mid-height.
            return kus == 84 ? y_b : (y_b + height * 0.5f * (1 - (float) p_vrch.kus[i] / (84 - kus)));
        }
        else {
            return y_b + height * (1 - (float) (kus + p_vrch.kus[i]) / 84);
        }
    }

    void PlotVRChPoint (Canvas canvas, float x, float y) {
        canvas.drawCircle (x, y, VRChPtRadius, OscProp.OscillogramColor);
    }

    /**
     * Dot in strobe colour plus four ticks from VRChPtIndent out to half of VRChPtCrossDim,
     * leaving a gap round the dot.
     */
    void PlotVRChSelectedPoint (Canvas canvas, float x, float y) {
        canvas.drawCircle (x, y, VRChPtRadius, OscProp.StrobColor [0]);
        canvas.drawLine(x - VRChPtIndent, y, x - OscProp.VRChPtCrossDim / 2, y, OscProp.StrobColor[0]);
        canvas.drawLine(x, y - VRChPtIndent, x, y - OscProp.VRChPtCrossDim / 2, OscProp.StrobColor[0]);
        canvas.drawLine(x + VRChPtIndent, y, x + OscProp.VRChPtCrossDim / 2, y, OscProp.StrobColor[0]);
        canvas.drawLine(x, y + VRChPtIndent, x, y + OscProp.VRChPtCrossDim / 2, OscProp.StrobColor[0]);
    }

    /**
     * Draws one VRCh segment, flattening any part above y_b + 1 onto that line, and optionally a
     * marker at the segment's start.
     */
    void PlotVRChLine (Canvas canvas, float pic_x_0, float pic_y_0, float pic_x_1, float pic_y_1, boolean edit_mode, boolean selected) {
        if (pic_y_0 < y_b + 1) {
            if (pic_y_1 < y_b + 1) {
                canvas.drawLine(pic_x_0, y_b + 1, pic_x_1, y_b + 1, OscProp.VRChColor);
            }
            else {
                // x where the segment crosses y_b + 1: from (0, -20) to (100, 80) with that line
                // at 0, the slope is 1 and x_r is 20.
                float x_r = pic_x_0 + (y_b + 1 - pic_y_0) / ((pic_y_1 - pic_y_0) / (pic_x_1 - pic_x_0));
                canvas.drawLine(pic_x_0, y_b + 1, x_r, y_b + 1, OscProp.VRChColor);
                canvas.drawLine(x_r, y_b + 1, pic_x_1, pic_y_1, OscProp.VRChColor);
            }
            if (edit_mode == true) {
                if (selected) PlotVRChSelectedPoint (canvas, pic_x_0, y_b + 1);
                else PlotVRChPoint (canvas, pic_x_0, y_b + 1);
            }
        }
        else {                                                                // pic_y_0 >= y_b + 1
            if (pic_y_1 < y_b + 1) {
                float x_r = pic_x_0 + (y_b + 1 - pic_y_0) / ((pic_y_1 - pic_y_0) / (pic_x_1 - pic_x_0));
                canvas.drawLine(pic_x_0, pic_y_0, x_r, y_b + 1, OscProp.VRChColor);
                canvas.drawLine (x_r, y_b + 1, pic_x_1, y_b + 1, OscProp.VRChColor);
            }
            else {
                canvas.drawLine(pic_x_0, pic_y_0, pic_x_1, pic_y_1, OscProp.VRChColor);
            }
            if (edit_mode == true) {
                if (selected) PlotVRChSelectedPoint (canvas, pic_x_0, pic_y_0);
                else PlotVRChPoint (canvas, pic_x_0, pic_y_0);
            }
        }
    }

    /**
     * Draws the VRCh curve. A point's x is time + 4 - curr_begr / 10 in strobe units, times
     * pix_in_mks for pixels; y comes from GetVRChPorog. A flat lead-in at point 0's level comes
     * from the left edge, segments are clipped at both edges by linear extrapolation, and a tail
     * runs to the right edge.
     */
    void PlotVRCh (Canvas canvas, final float pix_in_mks, DeviceParams.par_dop_t p_dop, DeviceParams.par_us_t p_us) {
        DeviceParams.par_vrch_t p_vrch = p_us.vrch;
        // time 10 with curr_begr 100 gives 4, or 231 px at 57.7 px per unit.
        float x_prev = p_vrch.time [0] + 4 - (float) p_dop.curr_begr / 10;
        // Lead-in only when point 0 lies right of the left edge; clipped at the right edge.
        if (x_prev > 0) {
            if (x_prev * pix_in_mks > width) x_prev = (float) width / pix_in_mks;
            float y_prev = GetVRChPorog(p_vrch, 0, p_us.kus);
            PlotVRChLine (canvas, x_b, y_prev, x_b + x_prev * pix_in_mks, y_prev, false, false);
        }
        int idx;
        for (idx = 1; idx < p_vrch.num_p; idx++) {
            float x_prev_pix = x_prev * pix_in_mks;
            // Stops once the previous point is past the right edge.
            if (x_prev_pix < width) {
                float x_next = p_vrch.time [idx] + 4 - (float) p_dop.curr_begr / 10;
                if (x_next > 0) {
                    // Previous point left of the plot: y at the left edge is y_prev - x_prev *
                    // k_lin.
                    if (x_prev < 0) {                                                    // x_prev < 0
                        float y_prev = GetVRChPorog (p_vrch, idx - 1, p_us.kus);
                        float y_next = GetVRChPorog (p_vrch, idx, p_us.kus);
                        float k_lin = (y_next - y_prev) / (x_next - x_prev);
                        float x_next_pix = x_next * pix_in_mks;
                        if (x_next_pix >= width) {                                       // x_next >= width
                            PlotVRChLine(canvas, x_b, y_prev - x_prev * k_lin,
                                    x_b + width, y_prev - x_prev * k_lin + k_lin * width / pix_in_mks, false, false);
                        }
                        else {
                            PlotVRChLine(canvas, x_b, y_prev - x_prev * k_lin, x_b + x_next_pix, y_next, false, false);
                        }
                    }
                    else {                                                              // x_prev >= 0
                        float x_next_pix = x_next * pix_in_mks;
                        // Next point past the right edge: y at the right edge is extrapolated back
                        // from y_next.
                        if (x_next_pix >= width) {                                      // x_next >= width
                            float y_prev = GetVRChPorog (p_vrch, idx - 1, p_us.kus);
                            float y_next = GetVRChPorog (p_vrch, idx, p_us.kus);
                            float k_lin = (y_next - y_prev) / (x_next - x_prev);
                            PlotVRChLine(canvas, x_b + x_prev_pix, y_prev, x_b + width,
                                    y_next - k_lin * (x_next - (float) width / pix_in_mks), vrch_editing, p_dop.curr_pvrch == idx - 1);
                        }
                        else {                                                          // x_next < width
                            PlotVRChLine(canvas, x_b + x_prev_pix, GetVRChPorog (p_vrch, idx - 1, p_us.kus),
                                    x_b + x_next_pix, GetVRChPorog (p_vrch, idx, p_us.kus), vrch_editing, p_dop.curr_pvrch == idx - 1);
                        }
                    }
                }
                // x_prev advances even when both points are left of the plot, so the next segment
                // knows where it starts.
                x_prev = x_next;
            }
            else break;
        }
        // idx now names the point x_prev belongs to: num_p - 1 after a full loop, or the one
        // before the break.
        idx--;
        float x_corr_pix = x_prev * pix_in_mks;
        if (x_corr_pix < width) {
            if (x_prev < 0) {
                x_prev = 0;
            }
            float porog = GetVRChPorog (p_vrch, idx, p_us.kus);
            // The tail never rises above the plot top.
            if (porog < y_b) {
                porog = y_b;
            }
            // With exactly 8 points the tail drops vertically back to point 0's level and runs
            // flat from there; otherwise it stays flat at the last level.
            if (p_vrch.num_p == 8) {
                float x_limit_pix = x_b + x_prev * pix_in_mks;
                float y_limit = GetVRChPorog (p_vrch, 0, p_us.kus);
                PlotVRChLine (canvas, x_limit_pix, porog, x_limit_pix, y_limit, vrch_editing, p_dop.curr_pvrch == idx);
                PlotVRChLine (canvas, x_limit_pix, y_limit, x_b + width, y_limit, vrch_editing, false);
            }
            else {
                PlotVRChLine (canvas, x_b + x_prev * pix_in_mks, porog, x_b + width, porog, vrch_editing, p_dop.curr_pvrch == idx);
            }
        }
        // With the thickness line on, clears the top-right strip before the dB caption is drawn
        // there.
        if (p_dop.thick.on_thick != 0) {
            int thick_clean_rect_left = x_b + width - OscProp.frame_width / 2;
            Rect rect = new Rect (thick_clean_rect_left, 0, pixmap_width, OscProp.frame_width - 1);
            canvas.drawRect (rect, OscProp.BackgroundColor);
        }
        PlotVRChVerticalSignature (canvas, p_us.kus);
    }

    /**
     * Right-axis dB labels. Absolute: start at -kus and add 84 * n / rows per label, printing
     * non-negative values; kus 20 with 10 rows first prints 5 at the third label. Relative: step
     * (84 - kus) * 2 * n / rows, starting so the middle label is 0, printing only the upper half.
     */
    void PlotVRChVerticalSignature (Canvas canvas, char kus) {
        int i, k;
        int y_sign_step = (int) (OscProp.y_sign_step / y_step + 1);
        if (y_sign_step == 0) y_sign_step = 1;
        k = OscProp.row_number / y_sign_step;
        // x of the signature is fixed to x_sign
        // y changes by y_step * y_sign_step
        float x_sign = x_b + width + OscProp.frame_width;
        // Absolute step 84 * n / rows: 8.4 for 10 rows and n 1.
        float amp_step = 84.0f * y_sign_step / OscProp.row_number;
        float amp = -kus;
        float y_sign = y_b + OscProp.frame_width / 2 + height;
        if (vrch_relative_mode) {                                         // KU mode
            // kus 84 is the same case where GetVRChPorog pins the curve to the top.
            if (kus == 84) return;
            amp_step = (84 - kus) * 2 * (float) y_sign_step / OscProp.row_number;
            // kus 20 and 10 rows give a 12.8 step starting at -64, so label 5 reads 0 and label 10
            // reads 64.
            amp = -0.5f * k * amp_step;
            y_sign = y_b + OscProp.frame_width / 2 + height;
        }
        for (i = 1; i <= k; i++) {
            amp += amp_step;
            y_sign -= y_step * y_sign_step;
            if (vrch_relative_mode) {                                         // KU mode
                if (i >= k / 2 && amp >= 0)
                    OutFrameText(canvas, String.format("%d", (int)(0.5f + amp)), (int)x_sign, (int)y_sign, OscProp.frame_width, OscProp.frame_width);
            }
            else {
                if (amp >= 0)
                    OutFrameText(canvas, String.format("%d", (int)amp), (int)x_sign, (int)y_sign, OscProp.frame_width, OscProp.frame_width);
            }
        }
        // dB caption at the top right.
        canvas.drawText(s_dB, x_b + width, OscProp.frame_width / 2 + OscProp.textDisplY, OscProp.TextColor);  // KU measured in dB
    }

    /**
     * Selected ARK point gets the dot plus cross ticks, others only the dot, all in VRCh colour.
     */
    void PlotARKPoint (Canvas canvas, float x, float y, boolean selected) {
        if (selected) {
            canvas.drawCircle (x, y, VRChPtRadius, OscProp.VRChColor);
            canvas.drawLine(x - VRChPtIndent, y, x - OscProp.VRChPtCrossDim / 2, y, OscProp.VRChColor);
            canvas.drawLine(x, y - VRChPtIndent, x, y - OscProp.VRChPtCrossDim / 2, OscProp.VRChColor);
            canvas.drawLine(x + VRChPtIndent, y, x + OscProp.VRChPtCrossDim / 2, y, OscProp.VRChColor);
            canvas.drawLine(x, y + VRChPtIndent, x, y + OscProp.VRChPtCrossDim / 2, OscProp.VRChColor);
        } else {
            canvas.drawCircle (x, y, VRChPtRadius, OscProp.VRChColor);
        }
    }

    /**
     * Функции отрисовки DAC/АРК
     * ***************************************************************************************************************************
     */
    // рисование АРК
    void PlotARK(Canvas c, float step_x, int base_gain, DeviceParams.par_dop_t dop) {
        // Draws the ARK base curve and num_lev - 1 level curves. A point's height fraction is
        // ark_val * 10^(0.05 * (base_gain - ark_us)) / 255, and a level curve multiplies it by
        // 10^(0.05 * levels[i]). If no point falls in the window the curves become horizontal
        // lines.
        int i;
        int xarr[] = null;
        double yarr[] = null;
        int begin_p, end_p;
        DeviceParams.par_ark_t ark = dop.ark;
        // Clamps num_p to 2..128 in the shared parameters themselves, before any indexing.
        if (ark.num_p < 2) ark.num_p = 2;
        if (ark.num_p > 128) ark.num_p = 128;
        int beg = 0, end = ark.num_p - 1;
        while ((beg < ark.num_p) && (ark.time[beg] < dop.curr_begr)) beg++;
        if (beg == ark.num_p) {
            // Every point precedes the window: lines at the last point's level. ark_val 128,
            // base_gain 30, ark_us 24 give 128 * 10^0.3 / 255 ≈ 1.0, the plot top.
            double y = ark.ark_val[ark.num_p - 1] * Math.pow(10, 0.05 * (base_gain - ark.ark_us[ark.num_p - 1])) / 255.0;
            for (i = ark.num_lev - 2; i >= 0; i--) {
                // levels[i] of -6 gives 10^(-0.3) ≈ 0.5 of the base height.
                int py = y_b + (int) (height * (1 - Math.pow(10, 0.05 * ark.levels[i]) * y));
                c.drawLine(x_b, py, x_b + width, py, OscProp.DACColor[i + 1]);
            }
            int py = y_b + (int) (height * (1 - y));
            c.drawLine(x_b, py, x_b + width, py, OscProp.DACColor[0]);
            return;
        }
        // Window end in raw time, curr_begr + 128 * (curr_step_r + 1): 100 at step 0 gives 228.
        int windowEnd = dop.curr_begr +256 * (dop.curr_step_r + 1) / 2;
        while ((end >= 0) && (ark.time[end] > windowEnd))
            end--;
        // Every point follows the window: lines at point 0's level.
        if (end < 0) {
            double y = ark.ark_val[0] * Math.pow(10, 0.05 * (base_gain - ark.ark_us[0])) / 255.0;
            for (i = ark.num_lev - 2; i >= 0; i--) {
                int py = y_b + (int) (height * (1 - Math.pow(10, 0.05 * ark.levels[i]) * y));
                c.drawLine(x_b, py, x_b + width, py, OscProp.DACColor[i + 1]);
            }
            int py = y_b + (int) (height * (1 - y));
            c.drawLine(x_b, py, x_b + width, py, OscProp.DACColor[0]);
            return;
        }
        c.save();
        // Clip to the plot width while letting curves run past top and bottom by
        // oscillogram_width.
        c.clipRect(x_b, y_b - OscProp.oscillogram_width, x_b + width, y_b + height + OscProp.oscillogram_width);

        // Room for one point before the window, the visible points and one after.
        xarr = new int[ark.num_p + 2];
        yarr = new double[ark.num_p + 2];
        // 0.1 * step_x turns raw time differences into pixels.
        float factor = 0.1f * step_x;
        i = 0;
        /** формируем точки для отображения**/
        if (beg == 0) {
            // With no earlier point the curve starts at the left edge at point 0's level.
            xarr[i] = 0;
            yarr[i] = ark.ark_val[i] * Math.pow(10, 0.05 * (base_gain - ark.ark_us[i])) / 255.0;
        } else {
            xarr[i] = (int) (factor * (ark.time[beg - 1] - dop.curr_begr));
            yarr[i] = ark.ark_val[beg - 1] * Math.pow(10, 0.05 * (base_gain - ark.ark_us[beg - 1])) / 255.0;
        }
        i++;
        for (int bi = beg; bi <= end; bi++, i++) {
            xarr[i] = (int) (factor * (ark.time[bi] - dop.curr_begr));
            yarr[i] = ark.ark_val[bi] * Math.pow(10, 0.05 * (base_gain - ark.ark_us[bi])) / 255.0;
        }
        // With no later point the curve runs to the right edge at the last point's level.
        if (end >= ark.num_p - 1) {
            xarr[i] = width;
            yarr[i] = ark.ark_val[ark.num_p - 1] * Math.pow(10, 0.05 * (base_gain - ark.ark_us[ark.num_p - 1])) / 255.0;
        } else {
            xarr[i] = (int) (factor * (ark.time[end + 1] - dop.curr_begr));
            yarr[i] = ark.ark_val[end + 1] * Math.pow(10, 0.05 * (base_gain - ark.ark_us[end + 1])) / 255.0;
        }
        begin_p = beg;
        end_p = end;
        // end becomes the number of filled entries for the loops below.
        end = i + 1;
        Paint textPaint = new Paint(OscProp.TextColor);
        // Level curves go from the highest index down, and the base curve after them lands on top.
        for (i = ark.num_lev - 2; i >= 0; i--) {
            curr_path.reset();
            curr_path.moveTo(x_b + xarr[0], y_b + (int) (height * (1 - yarr[0] * Math.pow(10, 0.05 * ark.levels[i]))));
            for (int ki = 1; ki < end; ki++)
                curr_path.lineTo(x_b + xarr[ki], y_b + (int) (height * (1 - yarr[ki] * Math.pow(10, 0.05 * ark.levels[i]))));
            c.drawPath(curr_path, OscProp.DACColor[i + 1]);
            /** вывод площади**/
            if ((ark.ark_area_on != 0) && (ark.levels[i] < ark.ark_max_area_db)) {
                // Area text only for levels below ark_max_area_db: 0.01 * ark_area_mm2 * 10^(0.05
                // * level), placed beside the second curve point.
                textPaint.setColor(OscProp.DACColor[i + 1].getColor());
                c.drawText(String.format(Locale.US, "%.2f", (float) (0.01 * ark.ark_area_mm2 * Math.pow(10, 0.05 * ark.levels[i]))) + " " + s_mm2, x_b + xarr[1] - OscProp.frame_width, y_b + (int) (height * (1 - yarr[1] * Math.pow(10, 0.05 * ark.levels[i]))) - OscProp.textDisplY, textPaint);
            }
        }
        curr_path.reset();
        curr_path.moveTo(x_b + xarr[0], y_b + (int) (height * (1 - yarr[0])));
        for (int ki = 1; ki < end; ki++)
            curr_path.lineTo(x_b + xarr[ki], y_b + (int) (height * (1 - yarr[ki])));
        c.drawPath(curr_path, OscProp.DACColor[0]);
        if (ark.ark_area_on != 0) {
            textPaint.setColor(OscProp.DACColor[0].getColor());
            c.drawText(String.format(Locale.US, "%.2f", 0.01f * ark.ark_area_mm2) + " " + s_mm2, x_b + xarr[1] - OscProp.frame_width, y_b + (int) (height * (1 - yarr[1])) - OscProp.textDisplY, textPaint);
        }
        // Markers for points beg..end only; ark.curr_p gets the cross.
        if (dac_editing) {
            for (i = 0; i <= (end_p - begin_p); i++)
                PlotARKPoint(c, x_b + xarr[i + 1], y_b + (int) (height * (1 - yarr[i + 1])), (i + begin_p == ark.curr_p));
        }
        c.restore();
    }

    /** функция отрисовки DGS кривых **/
    void PlotDGS(Canvas c, DeviceParams par, DGSPlotData dgs_data[]) {
        int begin_p;
        float cbase = 255;
        int dgs_level;
        boolean startFL = false;
        float factor = plot_y_step;
        int j;
        DeviceParams.par_dgs_t dgs = par.par_dop.dgs;
        if ((dgs.dgs_on != 1) || (dgs.dgs_calibrated != 1)) return;
        Paint textPaint = new Paint(OscProp.TextColor);
        String disps;
        for (dgs_level = 2; dgs_level >= 0; dgs_level--) {
            begin_p = (int) dgs_data[dgs_level].begin_offset;
            // A curve starting at column 255 or later is skipped.
            if (begin_p < 255) {
                startFL = true;
                curr_path.reset();
                if (dgs_data[dgs_level].DGS[begin_p] <= cbase)
                    curr_path.moveTo(x_b + plot_x_step * begin_p, y_b + height - factor * dgs_data[dgs_level].DGS[begin_p]);
                else startFL = false;
                for (j = begin_p + 1; j < 256; j++) {
                    if (dgs_data[dgs_level].DGS[j] <= cbase) {
                        if (startFL) curr_path.lineTo(x_b + plot_x_step * j, y_b + height - factor * dgs_data[dgs_level].DGS[j]);
                        else {
                            // Re-entry starts one column back on the top edge.
                            curr_path.moveTo(x_b + plot_x_step * j - plot_x_step, y_b);
                            curr_path.lineTo(x_b + plot_x_step * j, y_b + height - factor * dgs_data[dgs_level].DGS[j]);
                        }
                        startFL = true;
                    } else if (startFL) {
                        curr_path.lineTo(x_b + plot_x_step * j, y_b);
                        c.drawPath(curr_path, OscProp.DACColor[dgs_level]);
                        curr_path.reset();
                        startFL = false;
                    }
                }
                // Flushes a run still open at column 255.
                if (startFL) {
                    c.drawPath(curr_path, OscProp.DACColor[dgs_level]);
                    curr_path.reset();
                }
                // Area curves show mm2 with one decimal, others dB with none.
                if (dgs_data[dgs_level].is_area_curve) disps = String.format("%.1f", dgs_data[dgs_level].value) + " " + s_mm2;
                else disps = String.format("%.0f", dgs_data[dgs_level].value) + " " + s_dB;
                textPaint.setColor(OscProp.StrobColor[dgs_level].getColor());
                // First label only when at least 50 columns remain and the start value fits.
                if ((dgs_data[dgs_level].begin_offset + 50 < 256) && (dgs_data[dgs_level].DGS[begin_p] < 256)) {
                    int textY = y_b + height - (int) (factor * dgs_data[dgs_level].DGS[begin_p]) - OscProp.textDisplY * 2;
                    if (textY > y_b)
                        c.drawText(disps, x_b + (int) (plot_x_step * begin_p) + OscProp.frame_width, textY, textPaint);
                }
                // Second label at column 255, three text offsets above the curve end; each label
                // is skipped if it would sit above the plot.
                int textY = y_b + height - (int) (factor * dgs_data[dgs_level].DGS[255]) - OscProp.textDisplY * 3;
                if (textY > y_b)
                    c.drawText(disps, x_b + (int) (plot_x_step * 255.0f) - OscProp.frame_width, textY, textPaint);
            }
        }
    }

    /**
     * Функции отрисовки вспомогательных зон
     * ***************************************************************************************************************************
     */
    /** отрисовка линии толщины **/
    void PlotThickLine(Canvas c, float base_step, float scale_h, DeviceParams.par_dop_t dop, DeviceParams.par_us_t us) {
        // Draws a zigzag between the plot top and one third of its height, each leg zlen long in
        // time. Returns for near-zero thickness or scale_h and clips to the plot.
        float zlen, dt;
        float thick = dop.thick.thick_val * (1.0e-3f * 100.0f);
        if ((Math.abs(thick) < 1.0e-3f) || (Math.abs(scale_h) < 1.0e-3f))
            return;
        c.save();
        c.clipRect(x_b, y_b - OscProp.oscillogram_width, x_b + width, y_b + height + OscProp.oscillogram_width);
        float beg = (float) dop.curr_begr * (1.0e-3f * 100.0f);
        float scx = base_step;
        int level = 1;
        // rej_osc 0 multiplies the pixel scale by 40.
        if (dop.rej_osc == 0) scx *= 40.0f;
        // One leg: thick_val * 0.1 * 2000 / (cc * scale_h).
        zlen = thick * 2000.0f / (us.cc * scale_h);
        // Start pixel from 0.02 * t_pr - curr_begr * 0.1.
        beg = scx * ((float) us.t_pr * 0.02f - beg);
        dt = scx * zlen;
        if (beg > 0.0f) {
            // Start past the right edge: nothing to draw.
            if (beg >= width) {
                c.restore();
                return;
            }
            curr_path.reset();
            curr_path.moveTo(x_b + beg, y_b);
            while (beg < width) {
                beg += dt;
                curr_path.lineTo(x_b + beg, y_b + level * height / 3);
                // level toggles 1, 0, 1, so the path alternates between height / 3 and the top.
                level ^= 1;
            }
            c.drawPath(curr_path, OscProp.ThickLineColor);
        } else {
            // Start left of the plot: whole leg pairs are skipped so the path still begins on the
            // top line; dt 50 and beg -130 give k 1, so beg -30.
            int k = (int) (-beg / (2 * dt));
            beg += 2 * k * dt;
            curr_path.reset();
            curr_path.moveTo(x_b + beg, y_b);
            while (beg < width) {
                beg += dt;
                curr_path.lineTo(x_b + beg, y_b + level * height / 3);
                level ^= 1;
            }
            c.drawPath(curr_path, OscProp.ThickLineColor);
        }
        c.restore();
    }

    /** вывод оцифровки бегунка **/
    protected void PlotBEhoTimeSignature(Canvas c, DeviceParams par, float scx) {
        int j, p, deg, mcd;
        float dy, dcounter, mark;
        float factor = par.par_dop.curr_begr;
        float zbeg = scx;
        double ff;
        factor = factor * 0.1f;
        // Units per pixel along the strip; rej_osc 0 fixes the span at 6.4.
        zbeg = zbeg / b_eho_height;
        if (par.par_dop.rej_osc == 0) zbeg = 6.4f / b_eho_height;
        DeviceParams.par_us_t us = par.par_trk.takts[par.par_dop.curr_tact].uss[par.par_dop.curr_us];
        switch (par.par_dop.axis_x_mode) {
            case 0:
                // Time mode shifts the origin by 0.02 * t_pr.
                factor -= (float) us.t_pr * 0.02f;
                break;
            case 1:
                if (par.curr_cos_alpha == 0.0f) return;
                // Y and X modes rescale both span and origin by cc and the angle; a zero cosine or
                // sine returns before any label is drawn.
                scx = 0.5f * par.curr_cos_alpha * zbeg * 1.0e-3f;
                zbeg = us.cc * scx;
                scx = (0.5f * factor - (float) us.t_pr * 0.01f);
                factor = us.cc * (par.curr_cos_alpha * scx * 1.0e-3f);
                break;
            case 2:
                if (par.curr_sin_alpha == 0.0f) return;
                scx = 0.5f * par.curr_sin_alpha * zbeg * 1.0e-3f;
                zbeg = us.cc * scx;
                scx = (0.5f * factor - (float) us.t_pr * 0.01f);
                factor = par.curr_sin_alpha * scx * 1.0e-3f * us.cc - us.x_offs * (1.0e-3f * 100.0f);
                break;
        }


        ff = Math.log10(y_step * zbeg);
        // Same thresholds as the horizontal axis: a fraction over log10 5 picks 5, over log10 2
        // picks 2.
        if (ff > 0.0) {
            deg = (int) ff;
            ff -= (float) deg;
            if (ff > 0.699) mcd = 5;
            else if (ff > 0.301) mcd = 2;
            else mcd = 1;
            // mcd becomes the step, for example 2 * 10 = 20 for power 1.
            for (j = 0; j < deg; j++) mcd *= 10;
            // шаг сетки в пикселях
            scx = mcd / zbeg;
            // First multiple of the step, moved one step down when it would sit above the strip.
            p = (int) (factor / mcd) * mcd;
            dy = (float) p - factor;
            dy = dy / zbeg;
            if (dy < 0) {
                p += mcd;
                dy += scx;
            }
            dy += y_b;
            // Starting at y_sign_step lets the first visible value take a label.
            dcounter = OscProp.y_sign_step;
            while (dy < y_b + b_eho_height) {
                if (p >= 0) {
                    if (dcounter >= OscProp.y_sign_step) {
                        OutFrameText(c, String.format("%d", p), x_b, (int) (OscProp.frame_width / 2 + dy), OscProp.frame_width, OscProp.frame_width);
                        c.drawLine(x_b - 5, dy, x_b + b_eho_width, dy, OscProp.GridColor);
                        dcounter = 0;
                    } else c.drawLine(x_b, dy, x_b + b_eho_width, dy, OscProp.GridColor);
                    // dcounter counts pixels since the last label.
                    dcounter += scx;
                } else c.drawLine(x_b, dy, x_b + b_eho_width, dy, OscProp.GridColor);
                p += mcd;
                dy += scx;
            }
        } else if (ff > -1) {
            ff += 1.0;
            if (ff > 0.699) mcd = 5;
            else if (ff > 0.301) mcd = 2;
            else mcd = 1;
            // шаг сетки в пикселях
            scx = mcd * 0.1f / zbeg;
            dcounter = OscProp.y_sign_step;
            // Rounds up to a multiple of mcd * 0.1: factor 0.33 with mcd 1 gives 0.4.
            mark = (float) ((int) (factor / (mcd * 0.1f) + 0.99999f)) * (mcd * 0.1f);
            dy = mark - factor;
            dy = dy / zbeg;
            dy += y_b;
            while (dy < y_b + b_eho_height) {
                if (mark >= 0.0f) {
                    if (dcounter >= OscProp.y_sign_step) {
                        OutFrameText(c, String.format(Locale.US, "%.1f", mark), x_b, (int) (OscProp.frame_width / 2 + dy), OscProp.frame_width, OscProp.frame_width);
                        c.drawLine(x_b - 5, dy, x_b + b_eho_width, dy, OscProp.GridColor);
                        dcounter = 0;
                    } else c.drawLine(x_b, dy, x_b + b_eho_width, dy, OscProp.GridColor);
                    dcounter += scx;
                } else c.drawLine(x_b, dy, x_b + b_eho_width, dy, OscProp.GridColor);

                mark += mcd * 0.1f;
                dy += scx;
            }
        }


        // Unit caption at the top-left of the strip.
        switch (par.par_dop.axis_x_mode) {
            case 0:
                c.drawText(s_mks, x_b, OscProp.frame_width / 2 + OscProp.textDisplY, OscProp.TextColor);
                break;
            case 1:
                c.drawText("Y, " + s_mm, x_b, OscProp.frame_width / 2 + OscProp.textDisplY, OscProp.TextColor);
                break;
            case 2:
                c.drawText("X, " + s_mm, x_b, OscProp.frame_width / 2 + OscProp.textDisplY, OscProp.TextColor);
                break;
        }
    }

    /**  отрисовка строб на эхограмме БЕГУНКА  **/
    protected void PlotBEhoStrob(Canvas c, int stid, float scx, float t1, float t2, float pos, int d, boolean focus /** включен ли **/) {
        int y1, y2;
        boolean flag = true;
        if (t1 < 0) {
            if (t2 * scx > 2) {
                t1 = 2.0f / scx;
                PlotBEhoStrobArrow(c, stid, pos + 0.5f, y_b, true);
            } else {
                PlotBEhoStrobArrow(c, stid, pos + 0.5f, y_b, true);
                PlotBEhoStrobArrow(c, stid, pos + 0.5f, y_b + 6, true);
                flag = false;
            }
        }
        if (t2 * scx > b_eho_height) {
            if (t1 * scx < b_eho_height - 2) {
                t2 = (b_eho_height - 2) / scx;
                PlotBEhoStrobArrow(c, stid, pos + 0.5f, y_b + b_eho_height, false);
            } else {
                PlotBEhoStrobArrow(c, stid, pos + 0.5f, y_b + b_eho_height, false);
                PlotBEhoStrobArrow(c, stid, pos + 0.5f, y_b + b_eho_height - 6, false);
                flag = false;
            }
        }
        if (flag) {
            y1 = (int) (y_b + t1 * scx);
            y2 = (int) (y_b + t2 * scx);
            c.drawRect(new Rect((int) (pos) - d, y1, (int) (pos), y2), OscProp.StrobColor[stid]);
            // The focused strobe gets horizontal end ticks from 2d left to d right of pos.
            if (focus) {
                c.drawLine((int) (pos) - d * 2, y1, (int) (pos) + d, y1, OscProp.StrobColor[stid]);
                c.drawLine((int) (pos) - d * 2, y2, (int) (pos) + d, y2, OscProp.StrobColor[stid]);
            }
        }
    }

    /** отрисовка стрелок на эхограмме **/
    protected void PlotBEhoStrobArrow(Canvas c, int stid, float x, float y, boolean up) {
        // up draws a caret with its tip at (x, y) and arms going down; otherwise arms go up.
        if (up) {
            c.drawLine(x, y, x - ArrowDim, y + ArrowDim, OscProp.StrobColor[stid]);
            c.drawLine(x, y, x + ArrowDim, y + ArrowDim, OscProp.StrobColor[stid]);
        } else {
            c.drawLine(x, y, x - ArrowDim, y - ArrowDim, OscProp.StrobColor[stid]);
            c.drawLine(x, y, x + ArrowDim, y - ArrowDim, OscProp.StrobColor[stid]);
        }
    }


    /** функции пересчета расстояния в пикселях в величины параметров **/
    /** по вертикали **/
    public int CalculateVerticalDist(DeviceParams.par_dop_t dop, DeviceParams.par_us_t us, int mode, float val) {
        // Converts a vertical drag in pixels into parameter steps for mode 2 (VRCh) or modes 1 and
        // 3 (levels); returns 0 for other modes or when the overlay is off.
        switch (mode) {
            case 2: /** ВРЧ **/
                if ((dop.rej_osc == 0) || (us.vrch.on_vrch == 0)) return 0;
                // Relative: val * 2 * (84 - kus) / height. Absolute: 50 px on a 300 px plot give
                // 50 * 84 / 300 = 14.
                if (vrch_relative_mode) return (int) ((val * 2.0f * (84 - us.kus) / (float) height));
                else return (int) ((val * 84.0f / (float) height));
            case 1:
            case 3:
                if (dop.rej_osc == 0) return 0;
                // 30 px at plot_y_step 1.2 give 25.
                return (int) (val / plot_y_step);
        }
        return 0;
    }

    /** по горизонтали **/
    public int CalculateHorisontalDist(DeviceParams.par_dop_t dop, DeviceParams.par_us_t us, int mode, float val) {
        switch (mode) {
            case 2: /** ВРЧ **/
                if ((dop.rej_osc == 0) || (us.vrch.on_vrch == 0)) return 0;
                // VRCh: val * (curr_step_r + 1) * 12.8 / width, so 100 px on 739 px at step 0 give
                // 1.
                return (int) ((val * (dop.curr_step_r + 1) * 256 * 0.05f / (float) width));
            case 1:
                if (dop.rej_osc == 0) return 0;
                // Modes 1 and 3 use ten times that factor, so the same 100 px give 17.
                return (int) ((val * (dop.curr_step_r + 1) * 256 * 0.5f / (float) width));
            case 3:
                if (dop.rej_osc == 0) return 0;
                return (int) ((val * (dop.curr_step_r + 1) * 256 * 0.5f / (float) width));
        }
        return 0;
    }

    /** проверка - находится ли ТОЧКА в таких-то границах **/
    boolean IsInsideStrob(float left, float right, float offs, float x, float y) {
        // Strobe box in pixels grown by pick_areaDim on every side; left and right are offsets
        // from x_b, offs is the bar's y.
        if ((x >= x_b + left - pick_areaDim) && (x <= x_b + right + pick_areaDim) && (y >= offs - pick_areaDim) && (y <= offs + pick_areaDim))
            return true;
        return false;
    }

    /**
     * Returns the index of the strobe bar under (x, y), or -1. Linked strobes test only strobe 0;
     * otherwise the lowest matching index wins.
     */
    public int IsInsideStrob(DeviceParams parameters, float x, float y)
    {
        if (parameters.par_dop.rej_osc == 0)
            return -1;

        // Pixels per strobe unit, the same as PlotXStep in PlotEhogaram.
        float dx = (width)/(((parameters.par_dop.curr_step_r+1)*256)*0.05f);

        // ищем тот стробинг, в котором курсор
        int res = -1;

        int tact = parameters.par_dop.curr_tact;
        int us = parameters.par_dop.curr_us;

        DeviceParams.par_strb_t []pstrb = parameters.par_trk.takts[tact].uss[us].strb;

        if ((parameters.par_trk.takts[tact].uss[us].on_strb_link & 2) != 0)
        {
            float aStart = (pstrb[0].beg - parameters.par_dop.curr_begr)*0.1f*dx;
            float aStop = aStart + (pstrb[0].len)*0.1f*dx;
            float level = y_b +  height - (pstrb[0].por)*plot_y_step;
            if (IsInsideStrob(aStart, aStop, level, x, y)) {
                return 0;
            }else{
                return -1;
            }
        }else
        {
            for(int i = 0; res < 0 && i < parameters.par_trk.takts[tact].uss[us].num_strb; i++)
            {
                float aStart = (pstrb[i].beg - parameters.par_dop.curr_begr)*0.1f*dx;
                float aStop = aStart + (pstrb[i].len)*0.1f*dx;
                float level = y_b +  height - (pstrb[i].por)*plot_y_step;
                if (IsInsideStrob(aStart, aStop, level, x, y)) {
                    res = i;
                }
            }
        }
        return res;
    }

    /**
     * Box of ±VRChPtCrossDim around point no; a point drawn pinned to the top is tested at the top
     * line. The x test is open on the left and closed on the right.
     */
    boolean IsInsideVRChPoint(
            DeviceParams parameters,
            int no,
            float dx, float x, float y)
    {
        DeviceParams.par_us_t uss = parameters.par_trk.takts[parameters.par_dop.curr_tact].uss[parameters.par_dop.curr_us];

        float x_p = x_b + (uss.vrch.time[no] + 4 - (parameters.par_dop.curr_begr / 10.0f)) * dx;
        float y_p = GetVRChPorog(uss.vrch, no, uss.kus);

        if (y_p < y_b)
        {
            if ((x > x_p - OscProp.VRChPtCrossDim) &&
                    (x <= x_p + OscProp.VRChPtCrossDim) &&
                    (y >= y_b - OscProp.VRChPtCrossDim) &&
                    (y <= y_b + OscProp.VRChPtCrossDim))
            {
                return true;
            }
        }else
        {
            if ((x > x_p - OscProp.VRChPtCrossDim) &&
                    (x <= x_p + OscProp.VRChPtCrossDim) &&
                    (y >= y_p - OscProp.VRChPtCrossDim) &&
                    (y <= y_p + OscProp.VRChPtCrossDim))
            {
                return true;
            }
        }
        return false;
    }

    // возвращает номер точки ВРЧ под курсором или -1
    public int IsInsideVRChPoint(DeviceParams parameters, float x, float y)
    {
        // Returns the VRCh point under (x, y) or -1; the search runs from the last point down, so
        // a later point wins where boxes overlap.
        DeviceParams.par_vrch_t vrch = parameters.par_trk.takts[parameters.par_dop.curr_tact].uss[parameters.par_dop.curr_us].vrch;
        if ((parameters.par_dop.rej_osc == 0) || (vrch.on_vrch == 0) || !vrch_editing) {
            return -1;
        }

        float dx = width / (((parameters.par_dop.curr_step_r + 1) * 256) * 0.05f);

        int no = vrch.num_p - 1;
        boolean f = true;
        // Ends with no at -1 when nothing matches.
        while (f && (no >= 0)) {
            if (IsInsideVRChPoint(parameters, no, dx, x, y))
            {
                f = false;
            }else
            {
                no--;
            }
        }

        return no;
    }
    /**
     * Returns the ARK point under (x, y) or -1, only while DAC editing. x becomes raw time xm and
     * points within ±radius of it are checked; click is the gain used in the height formula.
     */
    public int IsInsideDACPoint(DeviceParams parameters, int click, float x, float y)
    {
        if(!dac_editing)
            return -1;
        // Pixels per raw time unit: width * 0.1 / ((curr_step_r + 1) * 12.8).
        float dx = width*0.1f / (((parameters.par_dop.curr_step_r + 1) * 256) * 0.05f);

        DeviceParams.par_ark_t ark = parameters.par_dop.ark;

        // позиция мыши во времени
        float xm = parameters.par_dop.curr_begr + x/dx;

        float mics = 0; // время текущей точки DAC
        // VRChPtCrossDim pixels converted to time.
        float radius = OscProp.VRChPtCrossDim/dx; // радиус во времени
        int k = 0; // точка из DAC крайняя в этом радиусе
        boolean done = false;
        boolean in = false;
        // Stops at the first point not before xm - radius: in means inside the window, done means
        // already past it.
        while(k < ark.num_p && !done && !in)
        {
            mics = ark.time[k];
            if(mics < xm - radius)
                k++;
            else if(mics > xm + radius)
                done = true;
            else
                in = true;
        }
        if(k == ark.num_p || done)
            return -1;
        else
        {
            int yy; // координата точки ARK/DAC по Y
            int yy_next; // координата следующей точки ARK/DAC по Y
            float my_dist; //дистанция до себя
            float next_dist; //дистанция до следующей точки

            // Height formula as in PlotARK, with click as the gain.
            yy = y_b + (int) (height * (1 - ark.ark_val[k] * Math.pow(10, (click - ark.ark_us[k]) * 0.05) / 255));
            // First in-window point at the wrong height: later points still inside the time window
            // are tried.
            if ((y < yy - OscProp.VRChPtCrossDim) || (y > yy + OscProp.VRChPtCrossDim))
            {
                k++;
                while ((k < ark.num_p) && (ark.time[k] <= (xm + radius)))
                {
                    yy= y_b + (int) (height * (1 - ark.ark_val[k] * Math.pow(10, (click - ark.ark_us[k]) * 0.05) / 255));
                    if ((y >= yy - OscProp.VRChPtCrossDim) &&
                            (y <= yy + OscProp.VRChPtCrossDim))
                    {
                        return k;
                    } else
                        k++;
                }
                return -1;
            }else
            {
                // Height matches: if the next point is also in the time window, the closer one
                // wins, mixing squared time and squared pixel differences.
                if( ((k < ark.num_p - 1) && (ark.time[k + 1] <= (xm + radius))))
                {
                    yy_next= y_b + (int) (height * (1 - ark.ark_val[k+1] * Math.pow(10, (click - ark.ark_us[k+1]) * 0.05) / 255));
                    my_dist = (ark.time[k] - xm)*(ark.time[k] - xm) +
                            ((yy - y)*(yy - y));
                    next_dist = (ark.time[k + 1] - xm)*(ark.time[k + 1] - xm) +
                            ((yy_next - y)*(yy_next - y));
                    return (next_dist < my_dist) ? k + 1 : k;
                }
                return k;
            }
        }
    }

    /**
     * Left frame strip: at or left of x_b within the plot's vertical range.
     */
    public boolean IsInsideAxisY(float x, float y)
    {
        if (
                (x <= x_b) &&
                        (y >= y_b) &&
                        (y <= y_b + height))
            return true;
        else
            return false;
    }

    /**
     * Right frame strip one frame_width wide, where the VRCh labels sit.
     */
    public boolean IsInsideAxisYvrch(float x, float y)
    {
        if (
                (x > x_b+ width) &&
                        (x <= (x_b + width + OscProp.frame_width)) &&
                        (y >= y_b) &&
                        (y <= y_b + height))
            return true;
        else
            return false;
    }

    /**
     * Bottom frame strip one frame_width tall, where the X labels sit.
     */
    public boolean IsInsideAxisX(float x, float y)
    {
        if (
                (y >= y_b + height) &&
                        (y <= y_b + height + OscProp.frame_width) &&
                        (x >= x_b) &&
                        (x <= x_b + width))
            return true;
        else
            return false;
    }

    /**
     * Strict interior test; false in B-scan mode, without properties or before layout.
     */
    public  boolean IsInsideMainOscillogramPlot(float x,float y){
        //ненадежно при OscProp=null в плотере
        if(OscProp==null)
            return false;
        if(OscProp.B_scan_mode) // исключаем B-скан
            return  false;
        if((width<=0)||(height<=0))
            return false;
        return  (x>x_b)&&(x<x_b+width)&&(y>y_b)&&(y<y_b+height);
    }

    /**
     * Same as IsInsideMainOscillogramPlot but inclusive and grown by padding on every side.
     */
    public  boolean IsInsideMainOscillogramPlotExpanded(float x,float y,float padding){
        //ненадежно при OscProp=null в плотере
        if(OscProp==null)
            return false;
        if(OscProp.B_scan_mode) // исключаем B-скан
            return  false;
        if((width<=0)||(height<=0))
            return false;
        return  (x>=x_b-padding)&&(x<=x_b+width+padding)&&(y>=y_b-padding)&&(y<=y_b+height+padding);
    }

    public  int getMainOscillogramPlotWidth(){
        return width;
    }
    /**
     * Inclusive rectangle test on the amplitude strip; false when that strip is off.
     */
    public  boolean IsInsideAmpScan(float x,float y){
        if(OscProp==null)
            return false;
        if(!OscProp.Ampl_scan_mode) {
            return  false;
        }
        if(!((x>=ampl_scan_x_b)&&(x<=ampl_scan_x_b+ampl_scan_width)))
            return  false;
        return (y>=ampl_scan_y_b)&&(y<=ampl_scan_y_b+ampl_scan_height);
    }
    /**
     * Inclusive rectangle test on the simulator panel; false when it is off.
     */
    public boolean IsInsideWeldSimulator(float x, float y)
    {
        if(OscProp==null)
            return false;
        if(!OscProp.Weld_simulator_mode) {
            return  false;
        }
        if(!((x>=weld_simulator_x_b)&&(x<=weld_simulator_x_b+weld_simulator_width)))
            return  false;
        return (y>=weld_simulator_y_b)&&(y<=weld_simulator_y_b+weld_simulator_height);
    }
    public boolean IsInsideWeldSettingsButton(float x, float y)
    {
        if(OscProp==null)
            return false;
        if(!OscProp.Weld_simulator_mode) {
            return  false;
        }
        if(!((x>=weldSettingsX)&&(x<=weldSettingsX+weldSettingsW)))
            return  false;
        return (y>=weldSettingsY)&&(y<=weldSettingsY+weldSettingsH);
    }
    /**
     * x within pick_areaDim of loc, y from min to max below y_b, grown by pick_areaDim.
     */
    boolean IsInsideBEhoStrob(float min, float max, float loc, float x, float y)
    {
        float yi = y_b;
        return  (x >= loc - pick_areaDim) && (x <= loc + pick_areaDim) && (y >= yi + min - pick_areaDim) && (y <= yi + max + pick_areaDim);
    }

    /**
     * B-echo strobe hit test; only strobe 0 is drawn in this layout, so only it is tested.
     */
    public int IsInsideBEhoStrob(DeviceParams parameters, float x, float y)
    {
        if (parameters.par_dop.rej_osc == 0)
            return -1;

        // Pixels per strobe unit along the vertical axis.
        float dy = (float)(b_eho_height)/(((parameters.par_dop.curr_step_r+1)*256)*0.05f);
        float aStart = (parameters.par_trk.takts[parameters.par_dop.curr_tact].uss[parameters.par_dop.curr_us].strb[0].beg - parameters.par_dop.curr_begr)*0.1f*dy;
        float aStop = aStart + (parameters.par_trk.takts[parameters.par_dop.curr_tact].uss[parameters.par_dop.curr_us].strb[0].len)*0.1f*dy;
        float loc = x_b + (parameters.par_trk.takts[parameters.par_dop.curr_tact].uss[parameters.par_dop.curr_us].strb[0].por)* plot_b_eho_x_step;
        if (IsInsideBEhoStrob(aStart, aStop, loc, x, y))
            return 0;
        else
            return -1;
    }

    /**
     * Only no == 1 yields a value: the drag divided by the B-echo amplitude step, negated.
     */
    public int CalculateBEhoHorisontalDist(DeviceParams.par_dop_t par_dop, DeviceParams.par_us_t par_us, int no, float dist)
    {
        int res = 0;
        if (no != 1)
            res = 0;
        else if (par_dop.rej_osc == 0)
            return 0;
        else
        {
            return -(int)(dist / plot_b_eho_x_step);
        }
        return res;
    }
    /**
     * Only no == 1: drag * (curr_step_r + 1) * 128 / b_eho_height.
     */
    public int CalculateBEhoVerticalDist(DeviceParams.par_dop_t par_dop, DeviceParams.par_us_t par_us, int no, float dist)
    {
        int res = 0;
        if (no != 1)
            res = 0;
        else if (par_dop.rej_osc == 0)
            return 0;
        else
        {
            return  (int)(( dist) * (par_dop.curr_step_r+1 ) * 256 * 0.5f / b_eho_height);
        }
        return res;
    }

    /**
     * Draws the simulator contents: joint profile, axis and X ruler, then for the four known joint
     * types the probe distance label, reflective boundaries and traced beam, then saved points,
     * point buttons, popup and point count. It also stores the corner and scale that saved points
     * depend on.
     */
    public void PlotWeldJoint(Canvas canvas, DeviceParams par, EhogramData osc) {
        if (OscProp == null || !OscProp.Weld_simulator_mode) return;

        float S = OscProp.weld_param_s;
        float C = OscProp.weld_param_c;
        float B = OscProp.weld_param_b;
        float A = OscProp.weld_param_a;

        // Получаем доступные типы разделки для текущего стандарта
        String[] availableJointTypes;
        // Standard index 0 and 1 select their tables; any other value uses the third.
        if (OscProp.weld_standard_index == 0) {
            availableJointTypes = GOST5264Data.getAvailableJointTypes();
        } else if (OscProp.weld_standard_index == 1) {
            availableJointTypes = GOST14771Data.getAvailableJointTypes();
        } else {
            availableJointTypes = GOST16037Data.getAvailableJointTypes();
        }

        // Проверяем валидность выбранного типа разделки
        if (OscProp.weld_joint_type_index >= availableJointTypes.length) {
            // An out-of-range type index is reset to 0 in OscProp itself.
            OscProp.weld_joint_type_index = 0;
        }

        String jointType = availableJointTypes[OscProp.weld_joint_type_index];

        // Размещаем разделку в левой или правой половине области эхограммы,
        // используем weld_simulator_x_b для абсолютной позиции фрейма
        int margin = 20;
        int topMargin = 50;
        int bottomMargin = 30;  // Отступ снизу
        // 20 px side margins, 50 px above and 30 below. PlotProbe, IsInsideProbe and
        // SetProbePosition use the same 40 and 80 totals, so their geometry matches.
        int availableWidth = weld_simulator_width - 2 * margin;
        int availableHeight = weld_simulator_height - topMargin - bottomMargin;

        float scaleX = availableWidth / (2.0f * S);  // 2.0f для отображения полной ширины
        float scaleY = availableHeight / S;
        // 0.8 of the tighter fit: a 739 by 185 panel with S 10 gives 699 and 105 available, so
        // min(34.95, 10.5) * 0.8 = 8.4 px per mm.
        float scale = Math.min(scaleX, scaleY) * 0.8f;

        // Центрирование по высоте, по горизонтали - четверть ширины от начала половины области
        float centerX, centerY;
        // Mirror mode centres the joint in the left half, otherwise in the right half.
        if (OscProp.mirror_mode) {
            // В режиме зеркала сдвигаем в левую часть
             // weld_simulator_x_b - это левая граница фрейма
            centerX = weld_simulator_x_b + weld_simulator_width / 4;
        } else {
            centerX = weld_simulator_x_b + weld_simulator_width / 2 + weld_simulator_width / 4;
        }
        centerY = weld_simulator_y_b + topMargin + availableHeight / 2;

        // Сохраняем центр разделки для расчета X от центра
        weldJointCenterX = centerX;
        // Both centre coordinates are stored before drawing.
        weldJointCenterY = centerY;

        Paint linePaint = new Paint();
        linePaint.setColor(Color.BLACK);
        linePaint.setStrokeWidth(3);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);

        Paint fillPaint = new Paint();
        fillPaint.setColor(Color.LTGRAY);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);

        float S_px = S * scale;
        float C_px = C * scale;
        float B_px = B * scale;

        // Square of side S_px around the centre; (x1, y1) is its top-left corner.
        float x1 = centerX - S_px / 2;
        float x2 = centerX + S_px / 2;
        float y1 = centerY - S_px / 2;
        float y2 = centerY + S_px / 2;

        // Сохраняем координаты для конвертации в реальные значения
        point1OX = x1;
        point1OY = y1;
        // Corner and scale feed saveCurrentCrossPoint, drawSavedPoints and the info methods.
        currentWeldScale = scale;

        double alpha_rad = Math.toRadians(A);
        // Depth above the root face.
        float innerH = S_px - C_px;

        // Формируем абсолютный путь фигуры
        Path weldJoint = new Path();

        // Dispatch by joint-type string; unrecognised types draw the DrawWeldJointC8 shape. C, B
        // and A come straight from OscProp here, whereas PlotProbe and SetProbePosition replace
        // them with table values when one exists.
        if (jointType.equals("\u04218")) {
            DrawWeldJointC8(weldJoint,x1,x2,y1,y2, S_px, C_px, B_px, alpha_rad);
        } else if (jointType.equals("\u042115")) {
            DrawWeldJointC15(weldJoint,x1,x2,y1,y2, S_px, C_px, B_px, alpha_rad, scale);
        } else if (jointType.equals("\u042117")) {
            DrawWeldJointC17(weldJoint,x1,x2,y1,y2, S_px, C_px, B_px, alpha_rad, scale);
        } else if (jointType.equals("\u042125")) {
            DrawWeldJointC25(weldJoint,x1,x2,y1,y2, S_px, C_px, B_px, alpha_rad);
        } else {
            DrawWeldJointC8(weldJoint,x1,x2,y1,y2, S_px, C_px, B_px, alpha_rad); // по умолчанию
        }

        // Рисуем путь фигуры
        linePaint.setColor(Color.BLACK);
        linePaint.setStrokeWidth(3);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);
        canvas.drawPath(weldJoint, linePaint);
        
        // Подпись размера S (над верхней стороной)
        Paint textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(20);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        // Thickness caption centred on x2, 10 px above the top.
        canvas.drawText(String.format(Locale.US, "S=%.0f мм", S), centerX + S_px / 2,
                y1 - 10, textPaint);
        
        Paint probePaint = new Paint();
        probePaint.setColor(Color.RED);
        probePaint.setStyle(Paint.Style.FILL);
        probePaint.setStrokeWidth(8);
        
        Paint probeCirclePaint = new Paint();
        probeCirclePaint.setColor(Color.WHITE);
        probeCirclePaint.setStyle(Paint.Style.STROKE);
        probeCirclePaint.setStrokeWidth(2);
        
        Paint probeLetterPaint = new Paint();
        probeLetterPaint.setColor(Color.BLUE);
        probeLetterPaint.setTextSize(12);
        probeLetterPaint.setTextAlign(Paint.Align.CENTER);
        
        // Dashed orange paint for the joint axis.
        Paint mirrorAxisPaint = new Paint();
        mirrorAxisPaint.setColor(Color.rgb(255, 165, 0));
        mirrorAxisPaint.setStrokeWidth(2);
        mirrorAxisPaint.setStyle(Paint.Style.STROKE);
        mirrorAxisPaint.setAntiAlias(true);
        mirrorAxisPaint.setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));

        // Вертикальная ось разделки: посередине между левой и правой кромкой скоса
        float axisTop = y1 - 20 - scale * 2;
        float axisBottom = 20 + y2;
        float axisX = centerX;
        // Axis x is midway between x1 and each type's groove right edge.
        if (jointType.equals("\u042115")) {
            axisX = x1 + ((float)((S_px / 2 - C_px / 2) * Math.tan(alpha_rad)) + B_px) / 2;
        } else if (jointType.equals("\u04218")) {
            float grooveRight = x1 + (float)(Math.tan(alpha_rad) * innerH + B_px);
            axisX = x1 + (grooveRight - x1) / 2;
        } else if (jointType.equals("\u042117")) {
            float grooveRight = x1 + (float)(Math.tan(alpha_rad) * 2.0 * innerH + B_px);
            axisX = x1 + (grooveRight - x1) / 2;
        } else if (jointType.equals("\u042125")) {
            float grooveRight = x1 + (float)(Math.tan(alpha_rad) * 2.0 * (S_px / 2 - C_px / 2) + B_px);
            axisX = x1 + (grooveRight - x1) / 2;
        }
        canvas.drawLine(axisX, axisTop, axisX, axisBottom, mirrorAxisPaint);
        // The ruler's zero sits on this axis.
        DrawWeldJointXScale(canvas, axisX, scale, S, C, B, jointType, x1, x2, y1, y2, S_px, C_px, B_px,
                alpha_rad);
        
        // Beam setup per type; the four cases differ only in which boundary factory they call. A
        // type not listed gets no beam and no X label.
        switch (jointType) {
            case "\u04218":
                List<ReflectiveBoundary> boundaries = createC8Boundaries(x1,x2,y1,y2, S_px, C_px, B_px, alpha_rad, scale);
                Paint beamPaint = new Paint();
                beamPaint.setColor(Color.RED);
                beamPaint.setStrokeWidth(3);
                beamPaint.setStyle(Paint.Style.STROKE);
                beamPaint.setAntiAlias(true);
                float startX = probe_x;
                float startY = probe_y;
                // alpha is kept in tenths of a degree, with 45 used when par is null. The beam
                // angle is measured from horizontal, and a positive sine points down the screen.
                float alphaDeg = par != null ?
                        par.par_trk.takts[par.par_dop.curr_tact].uss[par.par_dop.curr_us].alpha / 10.0f : 45.0f;

                boolean mirror_mode1 = OscProp.mirror_mode;

                // alpha is the angle from vertical, so the angle from horizontal is 90-alpha
                float angleRad = (float)Math.toRadians(90.0f - alphaDeg);
                // Расстояние X от зонда до оси разделки (мм)
                float pathLength = Math.abs(startX - axisX) / scale;

                // Учитываем x_offs, если доступен
                if (par != null) {
                    // The X shown is the probe-to-axis distance in mm minus x_offs * 0.1.
                    float x_offs = par.par_trk.takts[par.par_dop.curr_tact].uss[par.par_dop.curr_us].x_offs * 0.1f;
                    pathLength = pathLength - x_offs;
                }

                // Если путь отрицательный, устанавливаем в 0
                if (pathLength < 0) {
                    // Floored at 0.
                    pathLength = 0;
                }

                Paint bmPaint = new Paint();
                bmPaint.setColor(Color.BLACK);
                bmPaint.setTextSize(16);
                bmPaint.setTextAlign(Paint.Align.LEFT);
                bmPaint.setAntiAlias(true);
                bmPaint.setStyle(Paint.Style.FILL);

                String xText = String.format("\u0425=%.1f \u043c\u043c", pathLength);
                // Label right of the probe top, on a translucent white box sized from the text
                // bounds.
                float textX = probe_width / 2 + startX + 10;
                float textY = startY - probe_height - 10;
                Paint bgPaint = new Paint();
                bgPaint.setColor(Color.WHITE);
                bgPaint.setStyle(Paint.Style.FILL);
                bgPaint.setAlpha(200);
                Rect textBounds = new Rect();
                bmPaint.getTextBounds(xText, 0, xText.length(), textBounds);

                canvas.drawRect(textX - 5, textY - textBounds.height() - 5,
                        textX + textBounds.width() + 5, textY + 5, bgPaint);
                canvas.drawText(xText, textX, textY, bmPaint);

                Paint linePaint3 = new Paint();
                linePaint3.setColor(Color.BLUE);
                linePaint3.setStrokeWidth(2);
                linePaint3.setStyle(Paint.Style.STROKE);
                linePaint3.setAntiAlias(true);
                linePaint3.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));

                // Dashed line at probe mid-height across to the axis.
                float bottomY3 = startY - probe_height / 2;
                float bottomX3 = axisX;
                canvas.drawLine(startX, bottomY3, bottomX3, bottomY3, linePaint3);

                // Рассчитываем время и путь для трассировки луча
                // Используем данные из EhogramData для времени
                float timeMs = 0.0f;
                // pathLength is reused for the signal path: raw time * 0.0125 - 0.02 * t_pr, then
                // * 0.5 * 0.001 * cc. Raw 4000 with t_pr 100 gives 48; with cc 3240 that is about
                // 77.8 mm. A negative time gives 0, which traceBeam treats as no cross.
                if (osc != null && par != null) {
                    DeviceParams.par_us_t uss_current = par.par_trk.takts[par.par_dop.curr_tact].uss[par.par_dop.curr_us];
                    // Получаем время стробирования из osc.strobData
                    float strobTime = osc.strobData[par.par_dop.curr_strob].time;
                    // Время = time * 0.0125 - t_pr * 0.02
                    timeMs = strobTime * 0.0125f - uss_current.t_pr * 0.02f;
                    if (timeMs >= 0) {
                        // Путь = время * cc / 2 (путь туда-обратно) с пересчетом единиц
                        pathLength = (timeMs * 0.5f * 0.001f * uss_current.cc);
                    } else {
                        pathLength = 0;
                    }
                } else {
                    pathLength = 0;
                }

                // Трассировка луча
                traceBeam(canvas, startX, startY, angleRad, boundaries, beamPaint, 10, scale,
                        pathLength);
                break;

            case "\u042115":
                // Same steps as the case above, with the C15 boundary set.
                boundaries = createC15Boundaries(x1,x2,y1,y2, S_px, C_px, B_px, alpha_rad, scale);
                beamPaint = new Paint();
                beamPaint.setColor(Color.RED);
                beamPaint.setStrokeWidth(3);
                beamPaint.setStyle(Paint.Style.STROKE);
                beamPaint.setAntiAlias(true);
                startX = probe_x;
                startY = probe_y;
                alphaDeg = par != null ?
                        par.par_trk.takts[par.par_dop.curr_tact].uss[par.par_dop.curr_us].alpha / 10.0f : 45.0f;

                mirror_mode1 = OscProp.mirror_mode;

                // alpha is the angle from vertical, so the angle from horizontal is 90-alpha
                angleRad = (float)Math.toRadians(90.0f - alphaDeg);
                // Расстояние X от зонда до оси разделки (мм)
                pathLength = Math.abs(startX - axisX) / scale;

                // Учитываем x_offs, если доступен
                if (par != null) {
                    float x_offs = par.par_trk.takts[par.par_dop.curr_tact].uss[par.par_dop.curr_us].x_offs * 0.1f;
                    pathLength = pathLength - x_offs;
                }

                // Если путь отрицательный, устанавливаем в 0
                if (pathLength < 0) {
                    pathLength = 0;
                }

                bmPaint = new Paint();
                bmPaint.setColor(Color.BLACK);
                bmPaint.setTextSize(16);
                bmPaint.setTextAlign(Paint.Align.LEFT);
                bmPaint.setAntiAlias(true);
                bmPaint.setStyle(Paint.Style.FILL);

                xText = String.format("\u0425=%.1f \u043c\u043c", pathLength);
                textX = probe_width / 2 + startX + 10;
                textY = startY - probe_height - 10;
                bgPaint = new Paint();
                bgPaint.setColor(Color.WHITE);
                bgPaint.setStyle(Paint.Style.FILL);
                bgPaint.setAlpha(200);
                textBounds = new Rect();
                bmPaint.getTextBounds(xText, 0, xText.length(), textBounds);

                canvas.drawRect(textX - 5, textY - textBounds.height() - 5,
                        textX + textBounds.width() + 5, textY + 5, bgPaint);
                canvas.drawText(xText, textX, textY, bmPaint);

                linePaint3 = new Paint();
                linePaint3.setColor(Color.BLUE);
                linePaint3.setStrokeWidth(2);
                linePaint3.setStyle(Paint.Style.STROKE);
                linePaint3.setAntiAlias(true);
                linePaint3.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));

                bottomY3 = startY - probe_height / 2;
                bottomX3 = axisX;
                canvas.drawLine(startX, bottomY3, bottomX3, bottomY3, linePaint3);

                // Рассчитываем время и путь для трассировки луча
                // Используем данные из EhogramData для времени
                timeMs = 0.0f;
                if (osc != null && par != null) {
                    DeviceParams.par_us_t uss_current = par.par_trk.takts[par.par_dop.curr_tact].uss[par.par_dop.curr_us];
                    // Получаем время стробирования из osc.strobData
                    float strobTime = osc.strobData[par.par_dop.curr_strob].time;
                    // Время = time * 0.0125 - t_pr * 0.02
                    timeMs = strobTime * 0.0125f - uss_current.t_pr * 0.02f;
                    if (timeMs >= 0) {
                        // Путь = время * cc / 2 (путь туда-обратно) с пересчетом единиц
                        pathLength = (timeMs * 0.5f * 0.001f * uss_current.cc);
                    } else {
                        pathLength = 0;
                    }
                } else {
                    pathLength = 0;
                }

                // Трассировка луча
                traceBeam(canvas, startX, startY, angleRad, boundaries, beamPaint, 10, scale,
                        pathLength);
                break;

            case "\u042117":
                // Same steps, with the C17 boundary set.
                boundaries = createC17Boundaries(x1,x2,y1,y2, S_px, C_px, B_px, alpha_rad, scale);
                beamPaint = new Paint();
                beamPaint.setColor(Color.RED);
                beamPaint.setStrokeWidth(3);
                beamPaint.setStyle(Paint.Style.STROKE);
                beamPaint.setAntiAlias(true);
                startX = probe_x;
                startY = probe_y;
                alphaDeg = par != null ?
                        par.par_trk.takts[par.par_dop.curr_tact].uss[par.par_dop.curr_us].alpha / 10.0f : 45.0f;

                mirror_mode1 = OscProp.mirror_mode;

                // alpha is the angle from vertical, so the angle from horizontal is 90-alpha
                angleRad = (float)Math.toRadians(90.0f - alphaDeg);
                // Расстояние X от зонда до оси разделки (мм)
                pathLength = Math.abs(startX - axisX) / scale;

                // Учитываем x_offs, если доступен
                if (par != null) {
                    float x_offs = par.par_trk.takts[par.par_dop.curr_tact].uss[par.par_dop.curr_us].x_offs * 0.1f;
                    pathLength = pathLength - x_offs;
                }

                // Если путь отрицательный, устанавливаем в 0
                if (pathLength < 0) {
                    pathLength = 0;
                }

                bmPaint = new Paint();
                bmPaint.setColor(Color.BLACK);
                bmPaint.setTextSize(16);
                bmPaint.setTextAlign(Paint.Align.LEFT);
                bmPaint.setAntiAlias(true);
                bmPaint.setStyle(Paint.Style.FILL);

                xText = String.format("\u0425=%.1f \u043c\u043c", pathLength);
                textX = probe_width / 2 + startX + 10;
                textY = startY - probe_height - 10;
                bgPaint = new Paint();
                bgPaint.setColor(Color.WHITE);
                bgPaint.setStyle(Paint.Style.FILL);
                bgPaint.setAlpha(200);
                textBounds = new Rect();
                bmPaint.getTextBounds(xText, 0, xText.length(), textBounds);

                canvas.drawRect(textX - 5, textY - textBounds.height() - 5,
                        textX + textBounds.width() + 5, textY + 5, bgPaint);
                canvas.drawText(xText, textX, textY, bmPaint);

                linePaint3 = new Paint();
                linePaint3.setColor(Color.BLUE);
                linePaint3.setStrokeWidth(2);
                linePaint3.setStyle(Paint.Style.STROKE);
                linePaint3.setAntiAlias(true);
                linePaint3.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));

                bottomY3 = startY - probe_height / 2;
                bottomX3 = axisX;
                canvas.drawLine(startX, bottomY3, bottomX3, bottomY3, linePaint3);

                // Рассчитываем время и путь для трассировки луча
                // Используем данные из EhogramData для времени
                timeMs = 0.0f;
                if (osc != null && par != null) {
                    DeviceParams.par_us_t uss_current = par.par_trk.takts[par.par_dop.curr_tact].uss[par.par_dop.curr_us];
                    // Получаем время стробирования из osc.strobData
                    float strobTime = osc.strobData[par.par_dop.curr_strob].time;
                    // Время = time * 0.0125 - t_pr * 0.02
                    timeMs = strobTime * 0.0125f - uss_current.t_pr * 0.02f;
                    if (timeMs >= 0) {
                        // Путь = время * cc / 2 (путь туда-обратно) с пересчетом единиц
                        pathLength = (timeMs * 0.5f * 0.001f * uss_current.cc);
                    } else {
                        pathLength = 0;
                    }
                } else {
                    pathLength = 0;
                }

                // Трассировка луча
                traceBeam(canvas, startX, startY, angleRad, boundaries, beamPaint, 10, scale,
                        pathLength);
                break;

            case "\u042125":
                // Same steps, with the C25 boundary set.
                boundaries = createC25Boundaries(x1,x2,y1,y2, S_px, C_px, B_px, alpha_rad, scale);
                beamPaint = new Paint();
                beamPaint.setColor(Color.RED);
                beamPaint.setStrokeWidth(3);
                beamPaint.setStyle(Paint.Style.STROKE);
                beamPaint.setAntiAlias(true);
                startX = probe_x;
                startY = probe_y;
                alphaDeg = par != null ?
                        par.par_trk.takts[par.par_dop.curr_tact].uss[par.par_dop.curr_us].alpha / 10.0f : 45.0f;

                mirror_mode1 = OscProp.mirror_mode;

                // alpha is the angle from vertical, so the angle from horizontal is 90-alpha
                angleRad = (float)Math.toRadians(90.0f - alphaDeg);
                // Расстояние X от зонда до оси разделки (мм)
                pathLength = Math.abs(startX - axisX) / scale;

                // Учитываем x_offs, если доступен
                if (par != null) {
                    float x_offs = par.par_trk.takts[par.par_dop.curr_tact].uss[par.par_dop.curr_us].x_offs * 0.1f;
                    pathLength = pathLength - x_offs;
                }

                // Если путь отрицательный, устанавливаем в 0
                if (pathLength < 0) {
                    pathLength = 0;
                }

                bmPaint = new Paint();
                bmPaint.setColor(Color.BLACK);
                bmPaint.setTextSize(16);
                bmPaint.setTextAlign(Paint.Align.LEFT);
                bmPaint.setAntiAlias(true);
                bmPaint.setStyle(Paint.Style.FILL);

                xText = String.format("\u0425=%.1f \u043c\u043c", pathLength);
                textX = probe_width / 2 + startX + 10;
                textY = startY - probe_height - 10;
                bgPaint = new Paint();
                bgPaint.setColor(Color.WHITE);
                bgPaint.setStyle(Paint.Style.FILL);
                bgPaint.setAlpha(200);
                textBounds = new Rect();
                bmPaint.getTextBounds(xText, 0, xText.length(), textBounds);

                canvas.drawRect(textX - 5, textY - textBounds.height() - 5,
                        textX + textBounds.width() + 5, textY + 5, bgPaint);
                canvas.drawText(xText, textX, textY, bmPaint);

                linePaint3 = new Paint();
                linePaint3.setColor(Color.BLUE);
                linePaint3.setStrokeWidth(2);
                linePaint3.setStyle(Paint.Style.STROKE);
                linePaint3.setAntiAlias(true);
                linePaint3.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));

                bottomY3 = startY - probe_height / 2;
                bottomX3 = axisX;
                canvas.drawLine(startX, bottomY3, bottomX3, bottomY3, linePaint3);

                // Рассчитываем время и путь для трассировки луча
                // Используем данные из EhogramData для времени
                timeMs = 0.0f;
                if (osc != null && par != null) {
                    DeviceParams.par_us_t uss_current = par.par_trk.takts[par.par_dop.curr_tact].uss[par.par_dop.curr_us];
                    // Получаем время стробирования из osc.strobData
                    float strobTime = osc.strobData[par.par_dop.curr_strob].time;
                    // Время = time * 0.0125 - t_pr * 0.02
                    timeMs = strobTime * 0.0125f - uss_current.t_pr * 0.02f;
                    if (timeMs >= 0) {
                        // Путь = время * cc / 2 (путь туда-обратно) с пересчетом единиц
                        pathLength = (timeMs * 0.5f * 0.001f * uss_current.cc);
                    } else {
                        pathLength = 0;
                    }
                } else {
                    pathLength = 0;
                }

                // Трассировка луча
                traceBeam(canvas, startX, startY, angleRad, boundaries, beamPaint, 10, scale,
                        pathLength);
                break;
        }
        
        // Рисуем сохраненные точки дефектов
        drawSavedPoints(canvas);
        
        // Кнопки управления точками
        drawPointControlButtons(canvas);

        // Всплывающее сообщение
        drawPopupMessage(canvas);
        
        // Статистика точек
        drawPointsStatistics(canvas);
    }
    
    /**
     * Рисует все сохраненные точки дефектов.
     * 
     * Координаты точек заданы в мм относительно точки 1 профиля шва
     * (point1OX, point1OY) и переводятся в пиксели через currentWeldScale.
     * Точки вне области эхограммы не рисуются.
     */
    private void drawSavedPoints(Canvas canvas) {
        // Points are stored in mm as saved, so a draw neither migrates nor cleans them.
        if (savedPoints.isEmpty()) return;
        
        // Points are filled circles with an outline and their number on top.
        Paint pointPaint = new Paint();
        pointPaint.setColor(Color.GREEN);
        pointPaint.setStyle(Paint.Style.FILL);
        pointPaint.setAntiAlias(true);
        
        Paint pointStrokePaint = new Paint();
        pointStrokePaint.setColor(Color.DKGRAY);
        pointStrokePaint.setStyle(Paint.Style.STROKE);
        pointStrokePaint.setStrokeWidth(2);
        pointStrokePaint.setAntiAlias(true);
        
        Paint pointTextPaint = new Paint();
        pointTextPaint.setColor(Color.BLACK);
        pointTextPaint.setTextSize(12);
        pointTextPaint.setTextAlign(Paint.Align.CENTER);
        pointTextPaint.setAntiAlias(true);
        
        final float pointRadius = 6;
        
        // Numbering follows list order, so a point skipped off-panel still uses up its number.
        for (int i = 0; i < savedPoints.size(); i++) {
            PointF metricPoint = savedPoints.get(i);
            
            // Преобразуем метрические координаты в пиксельные с учетом текущего масштаба
            float pixelX = point1OX + (metricPoint.x * currentWeldScale);
            // Same mm-to-pixel conversion as getSavedPointsAbsolute.
            float pixelY = point1OY + (metricPoint.y * currentWeldScale);
            
            // Пропускаем точки, которые вышли за границы эхограммы
            if (pixelX < weld_simulator_x_b || pixelX > weld_simulator_x_b + weld_simulator_width ||
                pixelY < weld_simulator_y_b || pixelY > weld_simulator_y_b + weld_simulator_height) {
                continue;
            }
            
            // Рисуем точку
            canvas.drawCircle(pixelX, pixelY, pointRadius, pointPaint);
            canvas.drawCircle(pixelX, pixelY, pointRadius, pointStrokePaint);
            
            // Рисуем номер точки
            String pointNumber = String.valueOf(i + 1);
            // +4 lowers the baseline so the number sits near the dot's centre.
            canvas.drawText(pointNumber, pixelX, pixelY + 4, pointTextPaint);
        }
    }

    /**
     * Recomputes button placement on each draw, so hit tests after a draw match what is shown.
     */
    private void drawPointControlButtons(Canvas canvas) {
        // Обновляем позиции кнопок на основе текущих границ
        updateButtonPositions();

        // Кисть для фона кнопок
        Paint buttonPaint = new Paint();
        buttonPaint.setColor(Color.rgb(70, 130, 180));
        buttonPaint.setStyle(Paint.Style.FILL);
        buttonPaint.setAntiAlias(true);

        // Кисть для границы кнопок
        Paint buttonStrokePaint = new Paint();
        buttonStrokePaint.setColor(Color.BLACK);
        buttonStrokePaint.setStyle(Paint.Style.STROKE);
        buttonStrokePaint.setStrokeWidth(2);
        buttonStrokePaint.setAntiAlias(true);

        // Кисть для текста на кнопках
        Paint buttonTextPaint = new Paint();
        buttonTextPaint.setColor(Color.WHITE);
        buttonTextPaint.setTextSize(24);
        buttonTextPaint.setTextAlign(Paint.Align.CENTER);
        buttonTextPaint.setAntiAlias(true);

        // Рисуем кнопку "Добавить точку" (+)
        canvas.drawRect(plusButtonX, plusButtonY, plusButtonX + buttonSize, plusButtonY + buttonSize, buttonPaint);
        canvas.drawRect(plusButtonX, plusButtonY, plusButtonX + buttonSize, plusButtonY + buttonSize, buttonStrokePaint);
        // +8 lowers the baseline to centre the 24 px glyph.
        canvas.drawText("+", plusButtonX + buttonSize / 2, plusButtonY + buttonSize / 2 + 8, buttonTextPaint);

        // Рисуем кнопку "Удалить точку" (-)
        canvas.drawRect(minusButtonX, minusButtonY, minusButtonX + buttonSize, minusButtonY + buttonSize, buttonPaint);
        canvas.drawRect(minusButtonX, minusButtonY, minusButtonX + buttonSize, minusButtonY + buttonSize, buttonStrokePaint);
        canvas.drawText("-", minusButtonX + buttonSize / 2, minusButtonY + buttonSize / 2 + 8, buttonTextPaint);
    }

    private void drawPopupMessage(Canvas canvas) {
        // popupMessage must not be null, and an empty string means no popup. The message shows
        // only for popupDuration ms after popupStartTime. This method never requests a redraw, so the popup
        // disappears on the first draw after that time.
        if (popupMessage.isEmpty() || System.currentTimeMillis() - popupStartTime > popupDuration) {
            return; // Не рисуем, если нет сообщения или прошло больше 2 секунд
        }

        // Кисть для фона сообщения
        Paint popupBgPaint = new Paint();
        popupBgPaint.setColor(Color.rgb(0, 100, 0));
        popupBgPaint.setStyle(Paint.Style.FILL);
        popupBgPaint.setAlpha(200);
        popupBgPaint.setAntiAlias(true);

        // Кисть для текста сообщения
        Paint popupTextPaint = new Paint();
        popupTextPaint.setColor(Color.WHITE);
        popupTextPaint.setTextSize(18);
        popupTextPaint.setTextAlign(Paint.Align.CENTER);
        popupTextPaint.setAntiAlias(true);

        // Centred on the simulator panel, on a box padded 10 px around the text bounds.
        float popupX = weld_simulator_x_b + weld_simulator_width / 2.0f;
        float popupY = weld_simulator_y_b + weld_simulator_height / 2.0f;

        // Измеряем размер текста для фона
        Rect textBounds = new Rect();
        popupTextPaint.getTextBounds(popupMessage, 0, popupMessage.length(), textBounds);

        // Рисуем фон сообщения
        canvas.drawRect(popupX - textBounds.width() / 2 - 10,
                popupY - textBounds.height() / 2 - 10,
                popupX + textBounds.width() / 2 + 10,
                popupY + textBounds.height() / 2 + 10,
                popupBgPaint);

        // Рисуем текст сообщения
        canvas.drawText(popupMessage, popupX, popupY + textBounds.height() / 2, popupTextPaint);
    }

    /**
     * Point count in the panel's top-right, its right edge 10 px in, on a translucent box.
     */
    private void drawPointsStatistics(Canvas canvas) {
        // Кисть для статистики
        Paint statsPaint = new Paint();
        statsPaint.setColor(Color.rgb(240, 240, 240));
        statsPaint.setStyle(Paint.Style.FILL);
        statsPaint.setAlpha(180);
        statsPaint.setAntiAlias(true);

        // Кисть для текста статистики
        Paint statsTextPaint = new Paint();
        statsTextPaint.setColor(Color.BLACK);
        statsTextPaint.setTextSize(14);
        statsTextPaint.setTextAlign(Paint.Align.LEFT);
        statsTextPaint.setAntiAlias(true);

        float statsX = weld_simulator_x_b + weld_simulator_width - 10;
        float statsY = weld_simulator_y_b + 30;

        // Counts every saved point, including those drawSavedPoints skipped as off-panel.
        String statsText = "Точек: " + savedPoints.size();

        Rect statsBounds = new Rect();
        statsTextPaint.getTextBounds(statsText, 0, statsText.length(), statsBounds);

        // Рисуем фон для статистики
        canvas.drawRect(statsX - statsBounds.width() - 5,
                statsY - statsBounds.height() - 5,
                statsX + 5,
                statsY + 5,
                statsPaint);

        canvas.drawText(statsText, statsX - statsBounds.width(), statsY, statsTextPaint);
    }

    // Рисование шкалы X
    private void DrawWeldJointXScale(Canvas canvas, float weld_joint_x_0, float a, float d, float s, float t, String t_type,
                                     float x1, float x2, float k, float p, float b, float c, float p_k, double alpha) {
        // Draws a millimetre ruler along the panel bottom with zero at the joint axis. a carries
        // pixels per mm, since PlotWeldJoint passes scale; major ticks every 10 mm are labelled,
        // minor ticks fall at 5, 15 and so on. Mirror mode counts rightward from the axis,
        // otherwise leftward.
        Paint paint_black = new Paint();
        paint_black.setColor(Color.BLACK);
        paint_black.setStrokeWidth(1);
        paint_black.setStyle(Paint.Style.STROKE);
        paint_black.setAntiAlias(true);

        Paint yText = new Paint();
        yText.setColor(Color.BLACK);
        yText.setTextSize(18);
        yText.setTextAlign(Paint.Align.CENTER);
        yText.setAntiAlias(true);

        // 50 px above the panel bottom.
        float y_pos = weld_simulator_y_b + weld_simulator_height - 50;
        float max_x;
        if (OscProp.mirror_mode) {
            // Axis 400, right end 749, scale 8.4: (749 - 400) / 8.4 ≈ 41.5, so labels 0 to 40.
            max_x = (weld_simulator_x_b + weld_simulator_width - 10 - weld_joint_x_0) / a;
            // Рисуем ось X
            canvas.drawLine(weld_simulator_x_b, y_pos, weld_simulator_x_b + weld_simulator_width - 10, y_pos, paint_black);

            // Рисуем деления и числа больших штрихов
            for (int i = 0; i <= max_x; i += 10) {
                float x_pos = weld_joint_x_0 + i * a;
                // Рисуем деление
                if (x_pos <= weld_simulator_x_b + weld_simulator_width - 10) {
                    canvas.drawLine(x_pos, y_pos - 8, x_pos, y_pos + 8, paint_black);
                    // Подписываем число
                    String label = String.valueOf(i);
                    canvas.drawText(label, x_pos, y_pos + 8 + 20, yText);
                }
            }

            // Рисуем маленькие деления (каждые 5 мм, кроме кратных 10)
            for (int i = 5; i <= max_x; i += 10) { // Начинаем с 5 и шаг 10 для 5, 15, 25...
                if (i % 10 != 0) { // Только для 5, 15, 25 и т.д.
                    float x_pos = weld_joint_x_0 + i * a;
                    if (x_pos <= weld_simulator_x_b + weld_simulator_width - 10) {
                        canvas.drawLine(x_pos, y_pos - 4, x_pos, y_pos + 4, paint_black);
                    }
                }
            }
        }
        else {
            // Axis 400, panel left 30, scale 8.4: 370 / 8.4 ≈ 44, so labels 0 to 40.
            max_x = (weld_joint_x_0 - weld_simulator_x_b) / a;
            // Рисуем ось X
            canvas.drawLine(weld_simulator_x_b, y_pos, weld_simulator_x_b + weld_simulator_width - 10, y_pos, paint_black);

            // Рисуем деления и числа больших штрихов
            for (int i = 0; i <= max_x; i += 10) {
                float x_pos = weld_joint_x_0 - i * a;
                // Рисуем деление
                if (x_pos >= weld_simulator_x_b) {
                    canvas.drawLine(x_pos, y_pos - 8, x_pos, y_pos + 8, paint_black);
                    // Подписываем число
                    String label = String.valueOf(i);
                    canvas.drawText(label, x_pos, y_pos + 8 + 20, yText);
                }
            }

            // Рисуем маленькие деления (каждые 5 мм, кроме кратных 10)
            for (int i = 5; i <= max_x; i += 10) { // Начинаем с 5 и шаг 10 для 5, 15, 25...
                if (i % 10 != 0) { // Только для 5, 15, 25 и т.д.
                    float x_pos = weld_joint_x_0 - i * a;
                    if (x_pos >= weld_simulator_x_b) {
                        canvas.drawLine(x_pos, y_pos - 4, x_pos, y_pos + 4, paint_black);
                    }
                }
            }
        }

        // Рисуем ноль центрированно
        canvas.drawLine(weld_joint_x_0, y_pos - 8, weld_joint_x_0, y_pos + 8, paint_black);
        // Zero tick and label in both modes.
        canvas.drawText("0", weld_joint_x_0, y_pos + 8 + 20, yText);

        // Подписываем ось X
        Paint axisLabelPaint = new Paint();
        axisLabelPaint.setColor(Color.BLACK);
        axisLabelPaint.setTextSize(21);
        axisLabelPaint.setTextAlign(Paint.Align.CENTER);
        axisLabelPaint.setAntiAlias(true);

        String unit = "мм";
        canvas.drawText("X, " + unit, weld_joint_x_0, y_pos + 8 + 45, axisLabelPaint);
    }

    // y - нижняя граница, k - высота притупления
    private void DrawWeldJointC8(Path path, float x_0, float y_0, float hh_y, float y, float s, float k, float b, double alpha) {

        // Builds the C8 profile into path: two plate outlines as closed polygons plus two
        // reinforcement arcs. PlotWeldJoint passes (x1, x2, y1, y2, S, C, B, alpha) in pixels, so
        // x_0 is the left edge, hh_y the top and y the bottom. a is pixels per mm, equal to
        // PlotWeldJoint's scale, and plates extend 250 mm outward.
        float a = s / OscProp.weld_param_s;
        // Right plate's top corner: tan(alpha) * (s - k) + b right of x_0.
        float x_e = x_0 + (float)(Math.tan(alpha) * (s - k) + b);

        // ЧЕРТЁЖ - граничный уступ
        path.moveTo(x_0-a*250, hh_y); // G
        path.lineTo(x_0-a*2, hh_y); // H
        path.lineTo(x_0, hh_y);   // O (первая точка)
        path.lineTo(x_0, y);   // N
        path.lineTo(x_0-a*1, y); // P
        path.lineTo(x_0-a*250, y); // P1
        path.close();

        path.moveTo(x_e + a * 250, hh_y); // S
        path.lineTo(x_e + a * 2, hh_y); // T
        path.lineTo(x_e, hh_y); // E
        // Bevel from the top corner down to the root face corner, k above the bottom.
        path.lineTo(x_0 + b, y-k); // H1
        path.lineTo(x_0 + b, y); // H
        path.lineTo(x_0 + b + a * 1, y); // M
        path.lineTo(x_0 + b + a * 250, y); // R
        path.close();

        // Дуги над верхней и под нижней гранью
        path.moveTo(x_0 - a * 2, hh_y);
        // Arc between points 2 mm outside the groove, with control point 4 mm above the top.
        path.quadTo(((x_0 - a * 2) + (x_e + a * 2))/2, hh_y - a * 4, x_e + a * 2, hh_y);

        path.moveTo(x_0 - a * 1, y);
        // Root arc between points 1 mm outside the gap, control point 3 mm below the bottom.
        path.quadTo(((x_0 - a * 1) + (x_0 + b + a * 1))/2, y + a * 3, x_0 + b + a * 1, y);
    }

    /**
     * Node dots at the C8 profile's corners, filled then outlined; corner formulas match
     * DrawWeldJointC8.
     */
    private void DrawWeldJointNodesC8(Canvas canvas, float x_0, float y_0, float hh_y, float y, float s, float k, float b, double alpha, Paint paint_black, Paint paint_black2) {

        float a = s / OscProp.weld_param_s;
        float x_e = x_0 + (float)(Math.tan(alpha) * (s - k) + b);

        canvas.drawCircle(x_0, hh_y, 6, paint_black);
        canvas.drawCircle(x_0, hh_y, 6, paint_black2);  // O

        canvas.drawCircle(x_0, y, 6, paint_black);
        canvas.drawCircle(x_0, y, 6, paint_black2);  // N

        canvas.drawCircle(x_0+b, y, 6, paint_black);
        canvas.drawCircle(x_0+b, y, 6, paint_black2); // H

        canvas.drawCircle(x_0+b, y-k, 6, paint_black);
        canvas.drawCircle(x_0+b, y-k, 6, paint_black2); // H1

        canvas.drawCircle(x_e, hh_y, 6, paint_black);
        canvas.drawCircle(x_e, hh_y, 6, paint_black2); // E

        canvas.drawCircle(x_0-a*2, hh_y, 4, paint_black);
        canvas.drawCircle(x_0-a*2, hh_y, 4, paint_black2); // H

        canvas.drawCircle(x_e+a*2, hh_y, 4, paint_black);
        canvas.drawCircle(x_e+a*2, hh_y, 4, paint_black2); // T

        canvas.drawCircle(x_0-a*1, y, 4, paint_black);
        canvas.drawCircle(x_0-a*1, y, 4, paint_black2); // P

        canvas.drawCircle(x_0+b+a*1, y, 4, paint_black);
        canvas.drawCircle(x_0+b+a*1, y, 4, paint_black2); // M

        canvas.drawCircle(x_0 + b/2, y + a*3, 4, paint_black);
        canvas.drawCircle(x_0 + b/2, y + a*3, 4, paint_black2); // K
    }

    /**
     * Node dots at the C17 profile's corners, same formulas as DrawWeldJointC17.
     */
    private void DrawWeldJointNodesC17(Canvas canvas, float x_0, float y_0, float hh_y, float y, float s, float k, float b, double alpha, Paint paint_black, Paint paint_black2) {
        float a = s / OscProp.weld_param_s;
        canvas.drawCircle(x_0, hh_y, 6, paint_black);
        canvas.drawCircle(x_0, hh_y, 6, paint_black2); // O

        float h = s - k;
        float x_e = x_0 + (float) (Math.tan(alpha) * h);
        float y_e = h + hh_y;
        canvas.drawCircle(x_e, y_e, 6, paint_black);
        canvas.drawCircle(x_e, y_e, 6, paint_black2);

        float y_s = y_e + k;
        canvas.drawCircle(x_e, y_s, 6, paint_black);
        canvas.drawCircle(x_e, y_s, 6, paint_black2);

        float x_s = x_e + b;
        canvas.drawCircle(x_s, y_s, 6, paint_black);
        canvas.drawCircle(x_s, y_s, 6, paint_black2);

        float y_i = y_s - k;
        canvas.drawCircle(x_s, y_i, 6, paint_black);
        canvas.drawCircle(x_s, y_i, 6, paint_black2);

        float x_00 = x_0 + (float) (Math.tan(alpha)*2 * h + b);
        canvas.drawCircle(x_00, hh_y, 6, paint_black);
        canvas.drawCircle(x_00, hh_y, 6, paint_black2);

        canvas.drawCircle(x_0-a*2, hh_y, 4, paint_black);
        canvas.drawCircle(x_0-a*2, hh_y, 4, paint_black2); // H

        canvas.drawCircle(x_00+a*2, hh_y, 4, paint_black);
        canvas.drawCircle(x_00+a*2, hh_y, 4, paint_black2); // T

        canvas.drawCircle(x_e-a*1, y_s, 4, paint_black);
        canvas.drawCircle(x_e-a*1, y_s, 4, paint_black2); // P

        canvas.drawCircle(x_s+a*1, y_s, 4, paint_black);
        canvas.drawCircle(x_s+a*1, y_s, 4, paint_black2); // M

        canvas.drawCircle(x_e + b/2, y_s + a*3, 4, paint_black);
        canvas.drawCircle(x_e + b/2, y_s + a*3, 4, paint_black2); // K
    }

    /**
     * Text labels beside the C8 nodes at fixed pixel offsets.
     */
    private void DrawWeldJointLabelsC8(Canvas canvas, float x_0, float y_0, float hh_y, float y, float s, float k, float b, double alpha, Paint paint_text) {
        float a = s / OscProp.weld_param_s;
        float x_e = x_0 + (float)(Math.tan(alpha) * (s - k) + b);
        // ----  Подписываем буквы
        canvas.drawText("1O", x_0, hh_y - 15, paint_text);
        canvas.drawText("1K", x_0, y+20, paint_text);
        canvas.drawText("2K", x_0+b+15, y, paint_text);
        canvas.drawText("4", x_0+b, y-k-15, paint_text);
        canvas.drawText("2O", x_e-15, hh_y, paint_text);

        canvas.drawText("P1O", x_0-a*2-20, hh_y-15, paint_text);
        canvas.drawText("P2O", x_e+a*2+5, hh_y, paint_text);

        canvas.drawText("P1K", x_0-a*1-20, y+20, paint_text);
        canvas.drawText("P2K", x_0+b+a*1+5, y, paint_text);

        canvas.drawText("PK", x_0 + b/2-10, y + a*3+15, paint_text);
    }

    /**
     * Text labels beside the C17 nodes.
     */
    private void DrawWeldJointLabelsC17(Canvas canvas, float x_0, float y_0, float hh_y, float y, float s, float k, float b, double alpha, Paint paint_text) {
        float a = s / OscProp.weld_param_s;
        // ----  Подписываем буквы
        canvas.drawText("1O", x_0, hh_y - 15, paint_text);

        float h = s - k;
        float x_e = x_0 + (float)(Math.tan(alpha) * h);
        float y_e = h + hh_y;
        canvas.drawText("2", x_e+15, y_e, paint_text);
        float y_s = y_e + k;
        canvas.drawText("1K", x_e+15, y_s, paint_text);
        canvas.drawText("2K", x_e+b+15, y_s, paint_text);
        canvas.drawText("5", x_e+b+15, y_s-k, paint_text);

        float x_00 = x_0 + (float)(Math.tan(alpha)*2 * h + b);
        canvas.drawText("2O", x_00+15, hh_y, paint_text);

        canvas.drawText("P1O", x_0-a*2-20, hh_y-15, paint_text);
        canvas.drawText("P2O", x_00+a*2+5, hh_y, paint_text);

        canvas.drawText("P1K", x_e-a*1-20, y_s, paint_text);
        canvas.drawText("P2K", x_e+b+a*1+5, y_s, paint_text);

        canvas.drawText("PK", x_e+b/2-10, y_s + a*3+15, paint_text);
    }

    /**
     * Builds the C17 profile: the left plate's bevel runs from O down to N, then the root face to
     * the bottom; the right plate mirrors it b further right. a is pixels per mm, since
     * PlotWeldJoint passes scale.
     */
    private void DrawWeldJointC17(Path path, float x_0, float y_0, float hh_y, float y, float s, float k, float b, double alpha1, float a) {
        float x_e = x_0 + (float)(Math.tan(alpha1) * (s - k));
        float y_s0 = (s - k) + hh_y;
        float x_s0 = x_e;
        float y_s1 = y_s0+k;
        float x_s1 = x_s0+b;
        float y_i1 = y_s1-k;
        // Right plate's top corner: twice the bevel run plus the gap.
        float x_00 = x_0 + (float)(Math.tan(alpha1)*2 * (s - k) + b);

        // ЧЕРТЁЖ - граничный уступ
        path.moveTo(x_0-a*250, hh_y); // G
        path.lineTo(x_0-a*2, hh_y); // H
        path.lineTo(x_0, hh_y);   // O
        path.lineTo(x_e, y_s0);   // N
        path.lineTo(x_e, y_s1); // P
        path.lineTo(x_e-a*1, y_s1); // P1
        path.lineTo(x_0-a*250, y_s1); // P2
        path.close();

        path.moveTo(x_00 + a * 250, hh_y); // S
        path.lineTo(x_00 + a * 2, hh_y); // T
        path.lineTo(x_00, hh_y); // E
        path.lineTo(x_s1, y_i1); // H1
        path.lineTo(x_s1, y_s1); // H
        path.lineTo(x_s1 + a * 1, y_s1); // M
        path.lineTo(x_s1 + a * 250, y_s1); // R
        path.close();

        // Дуги над верхней и под нижней гранью
        path.moveTo(x_0 - a * 2, hh_y);
        path.quadTo(((x_0 - a * 2) + (x_00 + a * 2))/2, hh_y - a * 4, x_00 + a * 2, hh_y);

        // The root arc uses y, the bottom edge passed in, which equals hh_y + s and so y_s1.
        path.moveTo(x_e - a * 1, y);
        path.quadTo(((x_e - a * 1) + (x_s1 + a * 1))/2, y + a * 3, x_s1 + a * 1, y);
    }

    /**
     * Thin blue lines along the bottom surface from each plate's root corner to the panel edges.
     */
    private void DrawWeldJointHorizontalLinesC17(Canvas canvas, float x_0, float y_0, float hh_y, float y, float s, float k, float b, double alpha1) {
        Paint paint_blue = new Paint();
        paint_blue.setColor(Color.BLUE);
        paint_blue.setStrokeWidth(2);
        paint_blue.setStyle(Paint.Style.STROKE);
        paint_blue.setAntiAlias(true);

        float x_e = x_0 + (float)(Math.tan(alpha1) * (s - k));
        float y_line = hh_y + (s - k) + k;

        // Левая граница объекта
        canvas.drawLine(x_e, y_line, weld_simulator_x_b + 10, y_line, paint_blue);

        // Правая граница объекта
        canvas.drawLine(x_e + b, y_line, weld_simulator_x_b + weld_simulator_width, y_line, paint_blue);
    }

    /**
     * Light grey lines along the C8 bottom edge y from each plate outward.
     */
    private void DrawWeldJointHorizontalLinesC8(Canvas canvas, float x_0, float y_0, float hh_y, float y, float s, float k, float b, double alpha1) {
        Paint paint_lightgray = new Paint();
        paint_lightgray.setColor(Color.LTGRAY);
        paint_lightgray.setStrokeWidth(2);
        paint_lightgray.setStyle(Paint.Style.STROKE);
        paint_lightgray.setAntiAlias(true);

        // Левая граница объекта
        canvas.drawLine(x_0, y, weld_simulator_x_b + 10, y, paint_lightgray);

        // Правая граница объекта
        canvas.drawLine(x_0 + b, y, weld_simulator_x_b + weld_simulator_width, y, paint_lightgray);
    }

    /**
     * Builds the C25 profile, bevelled from top and bottom to a middle root face; x_e receives x2
     * and y_0 receives y2 from PlotWeldJoint.
     */
    private void DrawWeldJointC25(Path path, float x_0, float x_e, float hh_y, float y_0, float s,
                                  float k, float b, double alpha1) {
        float a = s / OscProp.weld_param_s;
        // Depth of each bevel: half of s - k.
        float hh = s/2 - k/2;    // высота скоса до притупления

        // Bevel meets the root face tan(alpha) * hh right of x_0.
        float x_1 = x_0 + (float)(Math.tan(alpha1)*hh);
        float y_1 = hh+hh_y;
        float y_2 = y_1+k;
        float y_N = hh_y+s;
        // Right plate's outer edge: twice the bevel run plus the gap.
        float x_M = x_0 + (float)(Math.tan(alpha1) * 2*hh + b);  // координата x_M
        float x_i = b + x_1;  // координата x_i
        // y_3 works out to hh_y, the top surface.
        float y_3 = y_N - s;
        float x_6 = x_0 - a*2;
        float x_P = x_M + a*2;

        float x_P0 = x_0 - a*250;
        float x_P1 = x_M + a*250;

        // <------ Чертим всё ------->
        path.moveTo(x_P0, hh_y);
        path.lineTo(x_6, hh_y);
        path.lineTo(x_0, hh_y);
        path.lineTo(x_1, y_1);
        path.lineTo(x_1, y_2);
        path.lineTo(x_0, y_N);
        path.lineTo(x_6, y_N);
        path.lineTo(x_P0, y_N);
        path.close();

        path.moveTo(x_P1, y_3);
        path.lineTo(x_P, y_3);
        path.lineTo(x_M, y_3);
        path.lineTo(x_i, y_1);
        path.lineTo(x_i, y_2);
        path.lineTo(x_M, y_N);
        path.lineTo(x_P, y_N);
        path.lineTo(x_P1, y_N);
        path.close();

        float x_center = (x_6+x_P)/2;
        float dy = a*2*2;

        // Дуги над верхней и под нижней гранью
        path.moveTo(x_6, hh_y);
        // Top arc from 2 mm left of the groove to 2 mm right of it.
        path.quadTo(x_center, hh_y - dy, x_P, y_3);

        path.moveTo(x_6, y_0);
        path.quadTo(x_center, y_0 + dy, x_P, y_0);
    }

/********************************************************

  Private section

*********************************************************/

// Методы отрисовки элементов сварного соединения, тип C25
private void DrawWeldJointNodesC25(Canvas canvas, float originX, float originY, float jointTopY, float jointBottomY,
                                  float actualHeight, float actualRootGap, float actualLineX, double angleRad,
                                  Paint fillPaint, Paint strokePaint) {
    // Node dots at the C25 corners computed as in DrawWeldJointC25; barWidth is pixels per mm.
    float barWidth = actualHeight / OscProp.weld_param_s;
    
    // Рисуем круги в узловых точках изображения шва
    // 1O - Левый верхний
    canvas.drawCircle(originX, jointTopY, 6, fillPaint);
    canvas.drawCircle(originX, jointTopY, 6, strokePaint);
    
    // 2 - Средний верхний
    float middleY = actualHeight / 2 - actualRootGap / 2;
    float midTopX = originX + (float)(Math.tan(angleRad) * middleY);
    float midTopY = jointTopY + middleY;
    canvas.drawCircle(midTopX, midTopY, 6, fillPaint);
    canvas.drawCircle(midTopX, midTopY, 6, strokePaint);
    
    // 3 - Средний нижний (смещен вниз на actualRootGap)
    canvas.drawCircle(midTopX, midTopY + actualRootGap, 6, fillPaint);
    canvas.drawCircle(midTopX, midTopY + actualRootGap, 6, strokePaint);
    
    // 1K - Левый нижний
    float bottomY = jointTopY + actualHeight;
    canvas.drawCircle(originX, bottomY, 6, fillPaint);
    canvas.drawCircle(originX, bottomY, 6, strokePaint);
    
    // 2K - Правый нижний
    float bottomRightX = (float)(Math.tan(angleRad) * 2 * middleY + actualLineX) + originX;
    canvas.drawCircle(bottomRightX, bottomY, 6, fillPaint);
    canvas.drawCircle(bottomRightX, bottomY, 6, strokePaint);
    
    // 4 - Средний нижний правый
    canvas.drawCircle(midTopX + actualLineX, midTopY + actualRootGap, 6, fillPaint);
    canvas.drawCircle(midTopX + actualLineX, midTopY + actualRootGap, 6, strokePaint);
    
    // 5 - Средний верхний правый
    canvas.drawCircle(midTopX + actualLineX, midTopY, 6, fillPaint);
    canvas.drawCircle(midTopX + actualLineX, midTopY, 6, strokePaint);
    
    // 2O - Правый верхний
    float topRightY = bottomY - actualHeight;
    canvas.drawCircle(bottomRightX, topRightY, 6, fillPaint);
    canvas.drawCircle(bottomRightX, topRightY, 6, strokePaint);
    
    // Соединительные круги
    canvas.drawCircle(originX - 2 * barWidth, jointTopY, 4, fillPaint);
    canvas.drawCircle(originX - 2 * barWidth, jointTopY, 4, strokePaint);
    
    canvas.drawCircle(bottomRightX + 2 * barWidth, topRightY, 4, fillPaint);
    canvas.drawCircle(bottomRightX + 2 * barWidth, topRightY, 4, strokePaint);
    
    canvas.drawCircle(originX - 2 * barWidth, bottomY, 4, fillPaint);
    canvas.drawCircle(originX - 2 * barWidth, bottomY, 4, strokePaint);
    
    canvas.drawCircle(bottomRightX + 2 * barWidth, bottomY, 4, fillPaint);
    canvas.drawCircle(bottomRightX + 2 * barWidth, bottomY, 4, strokePaint);
}

/**
 * Labels beside the C25 nodes.
 */
private void DrawWeldJointLabelsC25(Canvas canvas, float originX, float originY, float jointTopY, float jointBottomY,
                                   float actualHeight, float actualRootGap, float actualLineX, double angleRad,
                                   Paint textPaint) {
    float barWidth = actualHeight / OscProp.weld_param_s;
    
    // Подписи точек
    // 1O - Левый верхний
    float topLabelY = jointTopY - 15;
    canvas.drawText("1O", originX, topLabelY, textPaint);
    
    // 2 - Средний верхний
    float middleY = actualHeight / 2 - actualRootGap / 2;
    float midTopX = originX + (float)(Math.tan(angleRad) * middleY);
    float midTopY = jointTopY + middleY;
    canvas.drawText("2", midTopX + 15, midTopY, textPaint);
    
    // 3 - Средний нижний (смещен вниз на actualRootGap)
    canvas.drawText("3", midTopX + 15, midTopY + actualRootGap, textPaint);
    
    // 1K - Левый нижний
    float bottomY = jointTopY + actualHeight;
    float bottomLabelY = bottomY + 20;
    canvas.drawText("1K", originX, bottomLabelY, textPaint);
    
    // 2K - Правый нижний
    float bottomRightX = (float)(Math.tan(angleRad) * 2 * middleY + actualLineX) + originX;
    canvas.drawText("2K", bottomRightX + 15, bottomY, textPaint);
    
    // 4 - Средний нижний правый
    canvas.drawText("4", midTopX + actualLineX + 15, midTopY + actualRootGap, textPaint);
    
    // 5 - Средний верхний правый
    canvas.drawText("5", midTopX + actualLineX + 15, midTopY, textPaint);
    
    // 2O - Правый верхний
    float topRightY = bottomY - actualHeight;
    canvas.drawText("2O", bottomRightX + 15, topRightY, textPaint);
    
    // Подписи соединительных кругов
    canvas.drawText("P1O", originX - 2 * barWidth - 20, topLabelY, textPaint);
    canvas.drawText("P2O", bottomRightX + 2 * barWidth + 5, topRightY, textPaint);
    canvas.drawText("P1K", originX - 2 * barWidth - 20, bottomLabelY, textPaint);
    canvas.drawText("P2K", bottomRightX + 2 * barWidth + 5, bottomY, textPaint);
}

/**
 * Blue lines along the bottom surface; startY works out to jointTopY + actualHeight.
 */
private void DrawWeldJointHorizontalLinesC25(Canvas canvas, float originX, float originY, float jointTopY, float jointBottomY,
                                            float actualHeight, float actualRootGap, float actualLineX, double angleRad) {
    Paint blueThin = new Paint();
    blueThin.setColor(Color.BLUE);
    blueThin.setStrokeWidth(2);
    blueThin.setStyle(Paint.Style.STROKE);
    blueThin.setAntiAlias(true);
    
    float middleY = actualHeight - actualRootGap;
    float startX = originX + (float)(Math.tan(angleRad) * middleY);
    float startY = jointTopY + middleY + actualRootGap;
    float endY = startY;
    float rightX = startX + actualLineX;
    
    Math.tan(angleRad);
    
    canvas.drawLine(startX, startY, weld_simulator_x_b + 10, startY, blueThin);
    canvas.drawLine(rightX, endY, weld_simulator_x_b + weld_simulator_width, endY, blueThin);
}

// Методы отрисовки элементов сварного соединения, тип C15
private void DrawWeldJointC15(Path jointPath, float originX, float originY, float jointTopY, float jointBottomY,
                             float actualHeight, float actualRootGap, float actualLineX, double angleRad, float scale) {
    // Builds the C15 profile: a flat left plate and a right plate bevelled from top and bottom to
    // a root face. PlotWeldJoint passes S as actualHeight, C as actualRootGap and B as
    // actualLineX, so middleY is each bevel's depth and the root face is C tall.
    float middleY = actualHeight / 2 - actualRootGap / 2;
    
    // Правая фигура - кромка на нижней линии
    float rightFigureX = actualLineX + (float)(Math.tan(angleRad) * middleY) + originX;
    float rightFigureY = jointTopY + actualHeight;
    
    // Вершина скоса правой фигуры
    float intersectionX = rightFigureX - (float)(Math.tan(angleRad) * middleY);
    // intersectionX equals originX + actualLineX, the root face's x.
    float rootBottomY = rightFigureY - middleY;
    float intersectionY = rootBottomY - actualRootGap;
    
    // Верхняя граница правой фигуры
    float rightTopY = rightFigureY - actualHeight;
    
    // Позиции для дуг
    float arcOffset = scale * 2;
    // Arcs start 2 mm outside the groove; plates extend 250 mm.
    float leftArcLeft = originX - arcOffset;
    float rightArcRight = rightFigureX + arcOffset;
    
    // Внешние края фигур
    float outerOffset = 250 * scale;
    float leftOuterLeft = originX - outerOffset;
    float rightOuterRight = outerOffset + rightFigureX;
    
    // Рисуем левую фигуру
    jointPath.moveTo(leftOuterLeft, jointTopY);
    jointPath.lineTo(leftArcLeft, jointTopY);
    jointPath.lineTo(originX, jointTopY);
    jointPath.lineTo(originX, rightFigureY);
    jointPath.lineTo(leftArcLeft, rightFigureY);
    jointPath.lineTo(leftOuterLeft, rightFigureY);
    jointPath.close();
    
    // Рисуем правую фигуру
    jointPath.moveTo(rightOuterRight, rightTopY);
    jointPath.lineTo(rightArcRight, rightTopY);
    jointPath.lineTo(rightFigureX, rightTopY);
    jointPath.lineTo(intersectionX, intersectionY);
    jointPath.lineTo(intersectionX, rootBottomY);
    jointPath.lineTo(rightFigureX, rightFigureY);
    jointPath.lineTo(rightArcRight, rightFigureY);
    jointPath.lineTo(rightOuterRight, rightFigureY);
    jointPath.close();
    
    // Дуги усиления шва сверху и снизу
    float arcMidX = (leftArcLeft + rightArcRight) / 2;
    float arcHeight = arcOffset * 2;
    jointPath.moveTo(leftArcLeft, jointTopY);
    // Top arc ends at rightTopY, which equals jointTopY.
    jointPath.quadTo(arcMidX, jointTopY - arcHeight, rightArcRight, rightTopY);
    
    jointPath.moveTo(leftArcLeft, jointBottomY);
    jointPath.quadTo(arcMidX, jointBottomY + arcHeight, rightArcRight, jointBottomY);
}

/**
 * Node dots at the C15 corners, same formulas as DrawWeldJointC15.
 */
private void DrawWeldJointNodesC15(Canvas canvas, float originX, float originY, float jointTopY, float jointBottomY,
                                  float actualHeight, float actualRootGap, float actualLineX, double angleRad,
                                  Paint fillPaint, Paint strokePaint) {
    float barWidth = actualHeight / OscProp.weld_param_s;
    
    // Рисуем круги в узловых точках изображения шва
    // 1O - Левый верхний
    canvas.drawCircle(originX, jointTopY, 6, fillPaint);
    canvas.drawCircle(originX, jointTopY, 6, strokePaint);
    
    // 1K - Левый нижний
    float bottomY = jointTopY + actualHeight;
    canvas.drawCircle(originX, bottomY, 6, fillPaint);
    canvas.drawCircle(originX, bottomY, 6, strokePaint);
    
    // 2K - Правый нижний
    float middleY = actualHeight / 2 - actualRootGap / 2;
    float middleTopX = actualLineX + (float)(Math.tan(angleRad) * middleY) + originX;
    float middleTopY = bottomY;
    canvas.drawCircle(middleTopX, middleTopY, 6, fillPaint);
    canvas.drawCircle(middleTopX, middleTopY, 6, strokePaint);
    
    // 4 - Средний внизу, слева
    float middleBottomX = middleTopX - (float)(middleY * Math.tan(angleRad));
    float middleBottomY = bottomY - middleY;
    canvas.drawCircle(middleBottomX, middleBottomY, 6, fillPaint);
    canvas.drawCircle(middleBottomX, middleBottomY, 6, strokePaint);
    
    // 5 - Средний вверху, слева
    float middleTopLeftX = middleBottomX;
    float middleTopLeftY = middleBottomY - actualRootGap;
    canvas.drawCircle(middleTopLeftX, middleTopLeftY, 6, fillPaint);
    canvas.drawCircle(middleTopLeftX, middleTopLeftY, 6, strokePaint);
    
    // 2O - Правый верхний
    float bottomRightX = middleTopX;
    float bottomRightY = middleTopY - actualHeight;
    canvas.drawCircle(bottomRightX, bottomRightY, 6, fillPaint);
    canvas.drawCircle(bottomRightX, bottomRightY, 6, strokePaint);
    
    // Соединительные круги
    canvas.drawCircle(originX - 2 * barWidth, jointTopY, 4, fillPaint);
    canvas.drawCircle(originX - 2 * barWidth, jointTopY, 4, strokePaint);
    
    canvas.drawCircle(bottomRightX + 2 * barWidth, bottomRightY, 4, fillPaint);
    canvas.drawCircle(bottomRightX + 2 * barWidth, bottomRightY, 4, strokePaint);
    
    canvas.drawCircle(originX - 2 * barWidth, bottomY, 4, fillPaint);
    canvas.drawCircle(originX - 2 * barWidth, bottomY, 4, strokePaint);
    
    canvas.drawCircle(bottomRightX + 2 * barWidth, bottomY, 4, fillPaint);
    canvas.drawCircle(bottomRightX + 2 * barWidth, bottomY, 4, strokePaint);
}

/**
 * Labels beside the C15 nodes.
 */
private void DrawWeldJointLabelsC15(Canvas canvas, float originX, float originY, float jointTopY, float jointBottomY,
                                   float actualHeight, float actualRootGap, float actualLineX, double angleRad,
                                   Paint textPaint) {
    float barWidth = actualHeight / OscProp.weld_param_s;
    
    // Подписи точек
    // 1O - Левый верхний
    float topLabelY = jointTopY - 15;
    canvas.drawText("1O", originX, topLabelY, textPaint);
    
    // 1K - Левый нижний
    float bottomY = jointTopY + actualHeight;
    float bottomLabelY = bottomY + 20;
    canvas.drawText("1K", originX, bottomLabelY, textPaint);
    
    // 2K - Правый нижний
    float middleY = actualHeight / 2 - actualRootGap / 2;
    float bottomRightX = actualLineX + (float)(Math.tan(angleRad) * middleY) + originX;
    canvas.drawText("2K", bottomRightX + 15, bottomY, textPaint);
    
    // 4 - Средний слева
    float middleBottomX = bottomRightX - (float)(middleY * Math.tan(angleRad));
    float middleBottomY = bottomY - middleY;
    canvas.drawText("4", middleBottomX + 15, middleBottomY, textPaint);
    canvas.drawText("5", middleBottomX + 15, middleBottomY - actualRootGap, textPaint);
    
    // 2O - Правый верхний
    float topRightY = bottomY - actualHeight;
    canvas.drawText("2O", bottomRightX + 15, topRightY, textPaint);
    
    // Подписи соединительных кругов
    canvas.drawText("P1O", originX - 2 * barWidth - 20, topLabelY, textPaint);
    canvas.drawText("P2O", bottomRightX + 2 * barWidth + 5, topRightY, textPaint);
    canvas.drawText("P1K", originX - 2 * barWidth - 20, bottomLabelY, textPaint);
    canvas.drawText("P2K", bottomRightX + 2 * barWidth + 5, bottomY, textPaint);
}

/**
 * Blue lines along the bottom surface from each plate outward.
 */
private void DrawWeldJointHorizontalLinesC15(Canvas canvas, float originX, float originY, float jointTopY, float jointBottomY,
                                            float actualHeight, float actualRootGap, float actualLineX, double angleRad) {
    Paint blueThin = new Paint();
    blueThin.setColor(Color.BLUE);
    blueThin.setStrokeWidth(2);
    blueThin.setStyle(Paint.Style.STROKE);
    blueThin.setAntiAlias(true);
    
    float startY = jointTopY + actualHeight;
    float middleY = actualHeight / 2 - actualRootGap / 2;
    float startX = originX;
    float endX = actualLineX + (float)(Math.tan(angleRad) * middleY) + originX;
    
    Math.tan(angleRad);
    
    canvas.drawLine(startX, startY, weld_simulator_x_b + 10, startY, blueThin);
    canvas.drawLine(endX, startY, weld_simulator_x_b + weld_simulator_width, startY, blueThin);
}


/********************************************************

  Public section

*********************************************************/

void clear ///
     ( // void
     )
 {
  // Drops bitmap and properties; PlotEhogaram then returns at once, and SetBitmapSize plus
  // SetOscProperties are needed before drawing again.
  bitmap = null;
  OscProp = null;
 }

/********************************************************

                       WELD_SIMULATOR

 *********************************************************/

public float GetWeldSimulatorPart()
 {
  return (weld_simulator_part);
 }

public void SetWeldSimulatorPart
     ( // in
      float p
     )
 {
  // Relays out without repainting; OscProp must be set.
  weld_simulator_part = p;
  RecalcPixmapDim ();
 } // end of SetWeldSimulatorPart ()

/********************************************************

 WELD_SIMULATOR Probe Cursor Methods
 
 *********************************************************/

protected void PlotProbe(Canvas canvasBmp) {
    // Отрисовка курсора только в WELD_SIMULATOR режиме
    if (OscProp == null || !OscProp.Weld_simulator_mode) {
        return;
    }
    
    // Определяем цвета для курсора
    Paint paint = new Paint();
    // Draws the probe as a translucent box resting on the joint's top surface with a red arrow
    // pointing down, after clamping probe_x to its allowed band. It also writes probe_y, which
    // traceBeam uses as the beam start.
    paint.setColor(Color.BLUE);
    paint.setStyle(Paint.Style.FILL);
    paint.setAlpha(128); // Полупрозрачный
    
    // Цвет границы курсора
    Paint borderPen = new Paint();
    borderPen.setColor(Color.BLUE);
    borderPen.setStyle(Paint.Style.STROKE);
    borderPen.setStrokeWidth(2);
    
    // Получаем параметры сварки
    float weld_param_s = OscProp.weld_param_s;
    
    // Получаем доступные типы соединений для текущего стандарта
    String[] availableJointTypes;
    // Same table choice and index reset as PlotWeldJoint.
    if (OscProp.weld_standard_index == 0) { // GOST 5264
        availableJointTypes = GOST5264Data.getAvailableJointTypes();
    } else if (OscProp.weld_standard_index == 1) { // GOST 14771
        availableJointTypes = GOST14771Data.getAvailableJointTypes();
    } else { // GOST 16037
        availableJointTypes = GOST16037Data.getAvailableJointTypes();
    }
    
    // Проверяем, что weld_joint_type_index в пределах массива
    if (OscProp.weld_joint_type_index >= availableJointTypes.length) {
        OscProp.weld_joint_type_index = 0; // Устанавливаем первый доступный тип
    }
    
    // Получаем текущий тип соединения
    String currentJointType = availableJointTypes[OscProp.weld_joint_type_index];
    float weld_param_c = OscProp.weld_param_c;
    float weld_param_b = OscProp.weld_param_b;
    float weld_param_a = OscProp.weld_param_a;
    
    // Получаем параметры соединения из базы данных ГОСТ
    if (OscProp.weld_standard_index == 0) { // GOST 5264
        // Table values replace C, B and A when found; otherwise OscProp's values stay.
        GOST5264Data.WeldJointParams params = GOST5264Data.getWeldJointParams(currentJointType, weld_param_s);
        if (params != null) {
            weld_param_c = params.rootFace;
            weld_param_b = params.rootGap;
            weld_param_a = params.bevelAngle;
        }
    } else if (OscProp.weld_standard_index == 1) { // GOST 14771
        GOST14771Data.WeldJointParams params = GOST14771Data.getWeldJointParams(currentJointType, weld_param_s);
        if (params != null) {
            weld_param_c = params.rootFace;
            weld_param_b = params.rootGap;
            weld_param_a = params.bevelAngle;
        }
    } else { // GOST 16037
        GOST16037Data.WeldJointParams params = GOST16037Data.getWeldJointParams(currentJointType, weld_param_s);
        if (params != null) {
            weld_param_c = params.rootFace;
            weld_param_b = params.rootGap;
            weld_param_a = params.bevelAngle;
        }
    }
    
    // Координаты для изображения шва
    float startX;
    float startY;
    float height;
    
    // Определяем размеры и позицию изображения шва
    int availableWidth = weld_simulator_width - 40;
    // Same margins as PlotWeldJoint, so scale and origin here match its x1 and y1.
    int availableHeight = weld_simulator_height - 80;
    
    // Рассчитываем масштабирование для лучшего использования пространства
    float scaleX = availableWidth / (weld_param_s * 2);
    float scaleY = availableHeight / weld_param_s;
    float scale = Math.min(scaleX, scaleY) * 0.8f;
    
    startY = weld_simulator_y_b + 50 + availableHeight / 2;
    height = weld_param_s * scale;
    
    // Стартовая позиция для центрирования всей фигуры
    if (OscProp.mirror_mode) {
        // В зеркальном режиме начинаем с левой части
        startX = weld_simulator_x_b + weld_simulator_width / 4;
    } else {
        // В обычном режиме начинаем с центра
        startX = weld_simulator_x_b + weld_simulator_width / 2 + weld_simulator_width / 4;
    }
    
    // Масштабируем параметры соединения
    float actualHeight = height;
    float actualRootFace = weld_param_c * scale;
    float actualRootGap = weld_param_b * scale;
    float actualLineX = weld_param_s * scale; // Используем толщину листов для расстояния между линиями
    
    // Позиция изображения шва (начало координат)
    float originX = startX - actualLineX / 2;
    // originX and originY are the corner of the S-sized square centred on the same point
    // PlotWeldJoint uses.
    float originY = startY - actualHeight / 2;
    
    // Угол скоса
    double angleRad = Math.toRadians(weld_param_a);
    
    // Нижняя грань курсора лежит на верхнем контуре изображения шва
    float probeBottomY = originY;
    float probeTopY = probeBottomY - probe_height;
    // The probe's bottom edge is the joint's top surface.
    probe_y = probeBottomY;
    
    // Отладочная информация для позиции курсора
    Log.d("ProbePosition", "Probe X: " + probe_x + ", Probe Y: " + probe_y);
    Log.d("ProbePosition", "ProbeBottomY: " + probeBottomY + ", ProbeTopY: " + probeTopY);
    
    // Рассчитываем границы ограничения позиции курсора
    float leftBoundary = 0;
    float rightBoundary = 0;
    
    // Mirror mode allows the probe between the groove's right edge and the panel's right edge;
    // otherwise between the panel's left edge and the joint's left edge, each narrowed by half the
    // probe width.
    if (OscProp.mirror_mode) {
        // В зеркальном режиме ограничиваем позицию курсора в соответствии с типом соединения по ГОСТ
        // Рассчитываем позицию линии разделения в зависимости от типа соединения
        float dividerX = 0;
        
        if (currentJointType.equals("\u04218")) {
            // Divider is each type's groove right edge, the same edge PlotWeldJoint halves for its
            // axis.
            dividerX = (float)(Math.tan(angleRad) * (actualLineX - actualRootFace) + actualRootGap) + originX;
        } else if (currentJointType.equals("\u042115")) {
            dividerX = originX + (actualRootGap + (float)(Math.tan(angleRad) * ((actualLineX / 2) - (actualRootFace / 2))));
        } else if (currentJointType.equals("\u042117")) {
            dividerX = (float)(Math.tan(angleRad) * 2 * (actualLineX - actualRootFace) + actualRootGap) + originX;
        } else if (currentJointType.equals("\u042125")) {
            dividerX = (float)(Math.tan(angleRad) * 2 * ((actualLineX / 2) - (actualRootFace / 2)) + actualRootGap) + originX;
        }
        
        // Курсор справа от линии разделения, до правого края канвы
        leftBoundary = dividerX + probe_width / 2;
        rightBoundary = weld_simulator_x_b + weld_simulator_width - probe_width / 2;
    } else {
        // В обычном режиме курсор от левого края канвы до начала изображения шва
        leftBoundary = weld_simulator_x_b + probe_width / 2;
        rightBoundary = originX - probe_width / 2;
    }
    
    // If the band is inverted, the second clamp runs last and probe_x ends at rightBoundary.
    if (probe_x < leftBoundary) {
        probe_x = leftBoundary;
    }
    if (probe_x > rightBoundary) {
        probe_x = rightBoundary;
    }
    
    // Создаем прямоугольник курсора
    RectF probeRect = new RectF(probe_x - probe_width / 2, probeTopY, probe_x + probe_width / 2, probeBottomY);
    
    // Рисуем заполнение курсора
    canvasBmp.drawRect(probeRect, paint);
    
    // Рисуем границу курсора
    canvasBmp.drawRect(probeRect, borderPen);
    
    // Рисуем стрелку вниз от нижней грани курсора
    Paint arrowPen = new Paint();
    arrowPen.setColor(Color.RED);
    arrowPen.setStyle(Paint.Style.STROKE);
    arrowPen.setStrokeWidth(3);
    
    float arrowSize = 40; // Длина стрелки
    float arrowStartX = probe_x;
    float arrowStartY = probeBottomY;
    float arrowEndX = probe_x;
    // Arrow 40 px long with 12 px tip arms.
    float arrowEndY = arrowSize + probeBottomY;
    
    // Основная линия стрелки
    canvasBmp.drawLine(arrowStartX, arrowStartY, arrowEndX, arrowEndY, arrowPen);
    
    // Наконечник стрелки
    float arrowTipSize = 12;
    canvasBmp.drawLine(arrowEndX, arrowEndY, arrowEndX - arrowTipSize, arrowEndY - arrowTipSize, arrowPen);
    canvasBmp.drawLine(arrowEndX, arrowEndY, arrowEndX + arrowTipSize, arrowEndY - arrowTipSize, arrowPen);
}

/**
 * Rectangle test against the probe as PlotProbe places it; the top surface is recomputed from the
 * panel layout. Needs OscProp when probe_visible is set.
 */
public boolean IsInsideProbe(float x, float y)
{
    if (!probe_visible || !OscProp.Weld_simulator_mode) {
        return false;
    }
    
    // Определяем размеры и позицию изображения шва (как в PlotProbe)
    int startX;
    int startY;
    int availableWidth = weld_simulator_width - 40;
    int availableHeight = weld_simulator_height - 80;
    
    // startY here is an int, computed from the same 50 px top margin.
    startY = weld_simulator_y_b + 50 + availableHeight / 2;
    
    if (OscProp.mirror_mode) {
        // В зеркальном режиме начинаем с левой части
        startX = weld_simulator_x_b + weld_simulator_width / 4;
    } else {
        // В обычном режиме начинаем с центра
        startX = weld_simulator_x_b + weld_simulator_width / 2 + weld_simulator_width / 4;
    }
    
    // Масштабируем параметры соединения (применяем масштаб)
    float scaleX = availableWidth / (OscProp.weld_param_s * 2);
    float scaleY = availableHeight / OscProp.weld_param_s;
    float scale = Math.min(scaleX, scaleY) * 0.8f;
    
    float actualHeight = OscProp.weld_param_s * scale;
    
    // Нижняя граница курсора - верхний контур изображения шва
    float bottomY = startY - actualHeight / 2;
    
    // Верхняя граница курсора
    float topY = bottomY - probe_height;
    
    // Проверяем, находится ли точка в пределах курсора (как в PlotProbe)
    return x >= probe_x - probe_width / 2 && x <= probe_x + probe_width / 2 &&
           y >= topY && y <= bottomY;
}

/**
 * Clamps a requested x into the band PlotProbe enforces and stores it; returns with no change
 * outside simulator mode. The next draw clamps again with the layout at that time.
 */
public void SetProbePosition(float x) {
    if (!OscProp.Weld_simulator_mode) {
        return;
    }
    
    // Определяем размеры и позицию изображения шва (как в PlotProbe)
    int startX;
    int availableWidth = weld_simulator_width - 40;
    int availableHeight = weld_simulator_height - 80;
    
    // Определяем startX в зависимости от mirror_mode
    if (OscProp.mirror_mode) {
        // В зеркальном режиме начинаем с левой части
        startX = weld_simulator_x_b + weld_simulator_width / 4;
    } else {
        // В обычном режиме начинаем с центра
        startX = weld_simulator_x_b + weld_simulator_width / 2 + weld_simulator_width / 4;
    }
    
    // Рассчитываем масштабирование для лучшего использования пространства
    float scaleX = availableWidth / (OscProp.weld_param_s * 2);
    float scaleY = availableHeight / OscProp.weld_param_s;
    float scale = Math.min(scaleX, scaleY) * 0.8f;
    
    // Масштабируем параметры соединения
    float actualLineX = OscProp.weld_param_s * scale; // Расстояние между линиями = толщина листов
    
    // Позиция изображения шва (начало координат) - используем actualLineX
    float originX = startX - actualLineX / 2;
    
    // Определяем параметры сварки в зависимости от выбранного стандарта
    float weld_param_c, weld_param_b, weld_param_a;
    String currentJointType;
    
    // Получаем доступные типы соединений для текущего стандарта
    String[] availableJointTypes;
    if (OscProp.weld_standard_index == 0) { // GOST 5264
        availableJointTypes = GOST5264Data.getAvailableJointTypes();
    } else if (OscProp.weld_standard_index == 1) { // GOST 14771
        availableJointTypes = GOST14771Data.getAvailableJointTypes();
    } else { // GOST 16037
        availableJointTypes = GOST16037Data.getAvailableJointTypes();
    }
    
    // Проверяем, что weld_joint_type_index в пределах массива
    if (OscProp.weld_joint_type_index >= availableJointTypes.length) {
        OscProp.weld_joint_type_index = 0; // Устанавливаем первый доступный тип
    }
    
    // Получаем текущий тип соединения
    currentJointType = availableJointTypes[OscProp.weld_joint_type_index];
    
    // Defaults from OscProp, replaced below by table values when present.
    weld_param_c = OscProp.weld_param_c;
    weld_param_b = OscProp.weld_param_b;
    weld_param_a = OscProp.weld_param_a;
    
    // Получаем параметры соединения из базы данных ГОСТ
    if (OscProp.weld_standard_index == 0) { // GOST 5264
        GOST5264Data.WeldJointParams params = GOST5264Data.getWeldJointParams(currentJointType, OscProp.weld_param_s);
        if (params != null) {
            weld_param_c = params.rootFace;
            weld_param_b = params.rootGap;
            weld_param_a = params.bevelAngle;
        }
    } else if (OscProp.weld_standard_index == 1) { // GOST 14771
        GOST14771Data.WeldJointParams params = GOST14771Data.getWeldJointParams(currentJointType, OscProp.weld_param_s);
        if (params != null) {
            weld_param_c = params.rootFace;
            weld_param_b = params.rootGap;
            weld_param_a = params.bevelAngle;
        }
    } else { // GOST 16037
        GOST16037Data.WeldJointParams params = GOST16037Data.getWeldJointParams(currentJointType, OscProp.weld_param_s);
        if (params != null) {
            weld_param_c = params.rootFace;
            weld_param_b = params.rootGap;
            weld_param_a = params.bevelAngle;
        }
    }
    
    // Масштабируем параметры соединения
    float actualRootFace = weld_param_c * scale;
    float actualRootGap = weld_param_b * scale;
    
    // Угол скоса
    double angleRad = Math.toRadians(weld_param_a);
    
    // В зеркальном режиме рассчитываем линию разделения в зависимости от типа соединения
    float lineX = 0;
    
    // Divider per type, the same formulas as PlotProbe.
    if (OscProp.mirror_mode) {
        if (currentJointType.equals("\u04218")) {
            lineX = (float)(Math.tan(angleRad) * (actualLineX - actualRootFace) + actualRootGap) + originX;
        } else if (currentJointType.equals("\u042115")) {
            lineX = originX + (actualRootGap + (float)(Math.tan(angleRad) * ((actualLineX / 2) - (actualRootFace / 2))));
        } else if (currentJointType.equals("\u042117")) {
            lineX = (float)(Math.tan(angleRad) * 2 * (actualLineX - actualRootFace) + actualRootGap) + originX;
        } else if (currentJointType.equals("\u042125")) {
            lineX = (float)(Math.tan(angleRad) * 2 * ((actualLineX / 2) - (actualRootFace / 2)) + actualRootGap) + originX;
        }
    }
    
    // Рассчитываем границы ограничения позиции курсора
    float leftBoundary = 0;
    float rightBoundary = 0;
    
    if (OscProp.mirror_mode) {
        // В зеркальном режиме курсор справа от линии разделения, до правого края канвы
        leftBoundary = lineX + probe_width / 2;
        rightBoundary = weld_simulator_x_b + weld_simulator_width - probe_width / 2;
    } else {
        // В обычном режиме курсор от левого края канвы до начала изображения шва
        leftBoundary = weld_simulator_x_b + probe_width / 2;
        rightBoundary = originX - probe_width / 2;
    }
    
    if (x < leftBoundary) {
        x = leftBoundary;
    }
    if (x > rightBoundary) {
        x = rightBoundary;
    }
    
    // Only x is stored; probe_y is set by PlotProbe.
    probe_x = x;
}

public float GetProbePosition()
{
    return probe_x;
}

    /**
     * Вспомогательный метод для трассировки одного тестового луча
     */
    public void traceBeam(Canvas canvas, float startX, float startY, float startAngle, List<ReflectiveBoundary> boundaries, Paint paint, int maxBounces, float pixelsPerMm, float signalPathMm) {
        // Traces a ray from (startX, startY) at startAngle through up to maxBounces reflections,
        // drawing each segment, its bounce number and hit point. Where the accumulated path
        // reaches signalPathMm * pixelsPerMm it draws a cross and records it; hits on the two
        // named middle segments also draw a straight extension that may hold a second cross.
        android.util.Log.d("RayTrace", "🔄 СБРОС ФЛАГОВ: hasLastCross = false, hasAdditionalCross = false");
        // Cleared first, so saveCurrentCrossPoint only sees crosses from this trace.
        hasLastCross = false;
        hasAdditionalCross = false;

        float currentX = startX, currentY = startY;
        float currentAngle = startAngle;

        // В режиме отзеркаливания инвертируем начальный угол
        float dx = (float) Math.cos(currentAngle);
        float dy = (float) Math.sin(currentAngle);

        // Mirror mode flips the horizontal direction: 30° becomes 150°.
        if (OscProp.mirror_mode) {
            dx = -dx;
            currentAngle = (float) Math.atan2(dy, dx);
            android.util.Log.d("RayTrace", "Mirror mode: inverting dx from " + (-dx) + " to " + dx + ", new angle: " + Math.toDegrees(currentAngle) + "°");
        }

        android.util.Log.d("RayTrace", "traceBeam called");
        android.util.Log.d("RayTrace", "Start tracing beam at (" + startX + ", " + startY + "), angle = " + Math.toDegrees(currentAngle) + "°");
        android.util.Log.d("RayTrace", "dx=" + dx + " dy=" + dy);
        android.util.Log.d("RayTrace", "Начало трассировки: (" + startX + "," + startY + ") под углом " + Math.toDegrees(currentAngle) + "°");
        android.util.Log.d("RayTrace", "Количество границ: " + boundaries.size());
        android.util.Log.d("RayTrace", "Позиция преобразователя: (" + probe_x + "," + probe_y + ")");


        for (ReflectiveBoundary boundary : boundaries) {
            android.util.Log.d("RayTrace", "Boundary: " + boundary.getName() + " [" + boundary.getX1() + "," + boundary.getY1() + "]→[" + boundary.getX2() + "," + boundary.getY2() + "]");
        }

        // Paint для лучей (традиционный оранжевый цвет)
        Paint beamPaint = new Paint();
        // Orange paint outlines hit points; segments use the caller's paint.
        beamPaint.setColor(Color.rgb(255, 140, 0)); // Оранжевый
        beamPaint.setStyle(Paint.Style.STROKE);
        beamPaint.setStrokeWidth(2f);
        beamPaint.setAntiAlias(true);

        // Paint для точек пересечения (белый круг с оранжевой обводкой)
        Paint intersectionPaint = new Paint();
        intersectionPaint.setColor(Color.WHITE);
        intersectionPaint.setStyle(Paint.Style.FILL);
        intersectionPaint.setAntiAlias(true);

        // Paint для номеров отскоков
        Paint bounceTextPaint = new Paint();
        bounceTextPaint.setColor(Color.rgb(255, 140, 0)); // Оранжевый текст
        bounceTextPaint.setTextSize(20f);
        bounceTextPaint.setTextAlign(Paint.Align.CENTER);
        bounceTextPaint.setFakeBoldText(true);
        bounceTextPaint.setAntiAlias(true);

        // Path length in pixels up to the current segment's start.
        float totalDistance = 0; // Накопленное расстояние для контроля времени сигнала

        for (int bounce = 0; bounce < maxBounces; bounce++) {
            android.util.Log.d("RayTrace", "=== Отскок " + bounce + " ===");
            android.util.Log.d("RayTrace", "Текущая позиция: (" + currentX + "," + currentY + ") под углом " + Math.toDegrees(currentAngle) + "°");
            // Unit direction of the current segment.
            float dx_trace = (float) Math.cos(currentAngle);
            float dy_trace = (float) Math.sin(currentAngle);
            android.util.Log.d("RayTrace", "current dx=" + dx_trace + " current dy=" + dy_trace);

            android.util.Log.d("RayTrace", String.format("Bounce %d: (%.1f,%.1f) -> (%.1f,%.1f), angle=%.2f°",
                    bounce, currentX, currentY, currentX + 100 * dx_trace, currentY + 100 * dy_trace, Math.toDegrees(currentAngle)));
            PointF closestIntersection = new PointF();
            PointF hitPoint = new PointF();
            float minDist = Float.MAX_VALUE;
            ReflectiveBoundary closestBoundary = null;
            // Ищем ближайшее пересечение с помощью метода intersect
            android.util.Log.d("RayTrace", "Проверяем пересечения с " + boundaries.size() + " границами...");
            for (ReflectiveBoundary boundary : boundaries) {
                android.util.Log.d("RayTrace", "Проверяем границу: " + boundary.getName());
                android.util.Log.d("RayTrace", "Граница " + boundary.getName() + ": (" + boundary.getX1() + "," + boundary.getY1() + ") -> (" + boundary.getX2() + "," + boundary.getY2() + ")");
                float[] t1 = new float[1];
                // intersect fills hitPoint and the ray parameter t1.
                if (boundary.intersect(currentX, currentY, currentAngle, hitPoint, t1)) {
                    float dist = (hitPoint.x - currentX) * (hitPoint.x - currentX) + (hitPoint.y - currentY) * (hitPoint.y - currentY);
                    android.util.Log.d("RayTrace", "✓ Hit boundary " + boundary.getName() + " at [" + hitPoint.x + "," + hitPoint.y + "] (расстояние: " + Math.sqrt(dist) + ", t1=" + t1[0] + ")");
                    // Hits at t1 below 1e-3 are the point just left.
                    if (t1[0] < 1e-3f) {
                        android.util.Log.d("RayTrace", "  → Игнорируем самопересечение (t1=" + t1[0] + " < 1e-3)");
                        continue;
                    }
                    // Squared distance, so 0.25 means half a pixel; hits that close are ignored.
                    if (dist > 0.25f && dist < minDist) {
                        android.util.Log.d("RayTrace", "  → Это ближайшее пересечение!");
                        minDist = dist;
                        closestBoundary = boundary;
                        closestIntersection.set(hitPoint);
                    } else if (dist <= 0.25f) {
                        android.util.Log.d("RayTrace", "  → Игнорируем пересечение в той же точке (расстояние: " + Math.sqrt(dist) + ")");
                    }
                } else {
                    android.util.Log.d("RayTrace", "✗ Нет пересечения с " + boundary.getName());
                }
            }
            float startXLocal = currentX, startYLocal = currentY;
            // No hit ends the trace below.
            if (closestBoundary != null) {
                android.util.Log.d("RayTrace", "Рисуем сегмент: (" + startXLocal + "," + startYLocal + ") -> (" + closestIntersection.x + "," + closestIntersection.y + ")");
                canvas.drawLine(startXLocal, startYLocal, closestIntersection.x, closestIntersection.y, paint);
                // Рисуем точку пересечения (номер индекса отрезка)
                float segLen = (float) Math.sqrt((closestIntersection.x - startXLocal) * (closestIntersection.x - startXLocal) + (closestIntersection.y - startYLocal) * (closestIntersection.y - startYLocal));
                // Label at the segment midpoint, shifted 14 px along the unit normal (-dy, dx);
                // Math.max(1, segLen) keeps a zero-length segment from dividing by zero.
                float centerX = (closestIntersection.x + startXLocal) / 2f;
                float centerY = (closestIntersection.y + startYLocal) / 2f;
                // Сдвигаем подпись на 14 px в сторону нормали к отрезку
                float nx = -(closestIntersection.y - startYLocal) / Math.max(1f, segLen);
                float ny = (closestIntersection.x - startXLocal) / Math.max(1f, segLen);
                float offset = 14f;
                float txtX = centerX + nx * offset;
                float txtY = centerY + ny * offset;
                // Рисуем номер рядом с центром отрезка
                canvas.drawText(String.valueOf(bounce + 1), txtX, txtY + 6f, bounceTextPaint);
                // Рисуем точку пересечения
                canvas.drawCircle(closestIntersection.x, closestIntersection.y, 5f, intersectionPaint);
                canvas.drawCircle(closestIntersection.x, closestIntersection.y, 5f, beamPaint);
                // Проверка попадания сигнала на этот сегмент
                if (signalPathMm > 0) {
                    // signalPathMm is in mm, so multiplying by pixelsPerMm gives the path length in
                    // pixels. For example, 25 mm × 4 = 100 px. With a first segment of 60 px and a
                    // second of 80 px, the cross falls on the second at progress (100−60)/80 =
                    // 0.5.
                    float signalDistance = signalPathMm * pixelsPerMm;
                    // Inclusive range, so a distance exactly at a joint matches both neighbouring
                    // segments and the later one overwrites lastCross.
                    if (signalDistance >= totalDistance && signalDistance <= totalDistance + segLen) {
                        float segmentProgress = (signalDistance - totalDistance) / segLen;
                        float crossX = startXLocal + segmentProgress * (closestIntersection.x - startXLocal);
                        float crossY = startYLocal + segmentProgress * (closestIntersection.y - startYLocal);
                        Paint crossPaint = new Paint();
                        crossPaint.setColor(Color.rgb(0, 0, 139)); // Тёмно-синий
                        crossPaint.setStrokeWidth(3f);
                        crossPaint.setStyle(Paint.Style.STROKE);
                        crossPaint.setAntiAlias(true);
                        float crossSize = 8f;
                        canvas.drawLine(crossX - crossSize, crossY - crossSize, crossX + crossSize, crossY + crossSize, crossPaint);
                        canvas.drawLine(crossX - crossSize, crossY + crossSize, crossX + crossSize, crossY - crossSize, crossPaint);
                        canvas.drawCircle(crossX, crossY, crossSize + 2, crossPaint);
                        android.util.Log.d("RayTrace", "Нарисован крестик в позиции (" + crossX + "," + crossY + ") для времени сигнала " + signalPathMm + " мм");
                        android.util.Log.d("RayTrace", "Накопленное расстояние: " + totalDistance + " + " + (signalDistance - totalDistance) + " = " + signalDistance + " пикселей");
                        lastCrossX = crossX;
                        lastCrossY = crossY;
                        hasLastCross = true;
                        android.util.Log.d("RayTrace", "🔵 УСТАНОВЛЕН hasLastCross = true в позиции (" + crossX + ", " + crossY + ")");
                    }
                }
                // Added after the check, so the next segment's range starts where this one ended.
                totalDistance += segLen;
                android.util.Log.d("RayTrace", "Bounce " + bounce + ": (" + startXLocal + "," + startYLocal + ") -> (" + closestIntersection.x + "," + closestIntersection.y + ")");

                // ДОПОЛНИТЕЛЬНАЯ ПРОВЕРКА: Если луч попал на нижний участок, продолжаем его
                if (closestBoundary.getName().contains("bottom_P1K_P2K")) {
                    // Names come from the create*Boundaries factories. The extension is drawn
                    // only; the reflected path still continues from the same hit.
                    android.util.Log.d("RayTrace", "=== ЛУЧ ПОПАЛ НА УЧАСТОК P1K-1K-2K-P2K ===");

                    // Рисуем дополнительный отрезок сквозь нижнюю границу
                    Paint extensionPaint = new Paint();
                    extensionPaint.setColor(Color.MAGENTA); // Фиолетовый цвет для дополнительного луча
                    extensionPaint.setStrokeWidth(2f);
                    extensionPaint.setStyle(Paint.Style.STROKE);
                    extensionPaint.setAntiAlias(true);

                    // Продолжаем луч в прежнем направлении сквозь нижнюю границу
                    float beamLength = 30f + pixelsPerMm * 2.0f; // Удлиняем луч для лучшей видимости
                    // Extension length 30 px plus 2 mm, along the incoming direction.
                    float finalX = closestIntersection.x + beamLength * (float) Math.cos(currentAngle);
                    float finalY = closestIntersection.y + beamLength * (float) Math.sin(currentAngle);

                    canvas.drawLine(closestIntersection.x, closestIntersection.y, finalX, finalY, extensionPaint);

                    // Проверяем, пересекает ли дополнительный луч сигнал
                    if (signalPathMm > 0) {
                        float signalDistance = signalPathMm * pixelsPerMm;
                        float extensionLength = (float) Math.sqrt((finalX - closestIntersection.x) * (finalX - closestIntersection.x) + (finalY - closestIntersection.y) * (finalY - closestIntersection.y));

                        // totalDistance already ends at this hit point, so the extension starts
                        // the range where the main path left off. The next reflected segment
                        // starts at the same totalDistance, so hasLastCross and hasAdditionalCross
                        // can both end up set for one signalPathMm.
                        if (signalDistance >= totalDistance && signalDistance <= totalDistance + extensionLength) {
                            // Progress along the extension, as on a main segment.
                            float segmentProgress = (signalDistance - totalDistance) / extensionLength;
                            float crossX = closestIntersection.x + segmentProgress * (finalX - closestIntersection.x);
                            float crossY = closestIntersection.y + segmentProgress * (finalY - closestIntersection.y);

                            Paint crossPaint = new Paint();
                            crossPaint.setColor(Color.rgb(0, 0, 139)); // Тёмно-синий
                            crossPaint.setStrokeWidth(3f);
                            crossPaint.setStyle(Paint.Style.STROKE);
                            crossPaint.setAntiAlias(true);

                            float crossSize = 8f;
                            canvas.drawLine(crossX - crossSize, crossY - crossSize, crossX + crossSize, crossY + crossSize, crossPaint);
                            canvas.drawLine(crossX - crossSize, crossY + crossSize, crossX + crossSize, crossY - crossSize, crossPaint);
                            canvas.drawCircle(crossX, crossY, crossSize + 2, crossPaint);

                            android.util.Log.d("RayTrace", "Нарисован крестик на дополнительном луче в позиции (" + crossX + "," + crossY + ") для времени сигнала " + signalPathMm + " мм");
                            android.util.Log.d("RayTrace", "Накопленное расстояние: " + totalDistance + " + " + (signalDistance - totalDistance) + " = " + signalDistance + " пикселей");

                            // Сохраняем позицию крестика для дополнительного луча
                            additionalCrossX = crossX;
                            additionalCrossY = crossY;
                            hasAdditionalCross = true;
                            android.util.Log.d("RayTrace", "🟣 УСТАНОВЛЕН hasAdditionalCross = true (нижняя граница) в позиции (" + crossX + ", " + crossY + ")");
                        }
                    }

                    android.util.Log.d("RayTrace", "Нарисован дополнительный луч от (" + closestIntersection.x + "," + closestIntersection.y + ") сквозь нижнюю границу до (" + finalX + "," + finalY + ")");
                }
                // Дополнительная проверка для верхней границы P1O-P2O
                if (closestBoundary.getName().contains("top_P1O_P2O")) {
                    // A separate test, so each hit is checked against both names; each factory
                    // gives each name to one segment.
                    android.util.Log.d("RayTrace", "=== ЛУЧ ПОПАЛ НА УЧАСТОК P1O-P2O ===");

                    // Рисуем дополнительный отрезок сквозь верхнюю границу
                    Paint extensionPaint = new Paint();
                    extensionPaint.setColor(Color.MAGENTA); // Фиолетовый цвет для дополнительного луча
                    extensionPaint.setStrokeWidth(2f);
                    extensionPaint.setStyle(Paint.Style.STROKE);
                    extensionPaint.setAntiAlias(true);

                    // Продолжаем луч в прежнем направлении сквозь верхнюю границу
                    float beamLength = 30f + pixelsPerMm * 2.0f; // Удлиняем луч для лучшей видимости
                    float finalX = closestIntersection.x + beamLength * (float) Math.cos(currentAngle);
                    float finalY = closestIntersection.y + beamLength * (float) Math.sin(currentAngle);

                    canvas.drawLine(closestIntersection.x, closestIntersection.y, finalX, finalY, extensionPaint);

                    // Проверяем, пересекает ли дополнительный луч сигнал
                    if (signalPathMm > 0) {
                        float signalDistance = signalPathMm * pixelsPerMm;
                        float extensionLength = (float) Math.sqrt((finalX - closestIntersection.x) * (finalX - closestIntersection.x) + (finalY - closestIntersection.y) * (finalY - closestIntersection.y));

                        if (signalDistance >= totalDistance && signalDistance <= totalDistance + extensionLength) {
                            float segmentProgress = (signalDistance - totalDistance) / extensionLength;
                            float crossX = closestIntersection.x + segmentProgress * (finalX - closestIntersection.x);
                            float crossY = closestIntersection.y + segmentProgress * (finalY - closestIntersection.y);

                            Paint crossPaint = new Paint();
                            crossPaint.setColor(Color.rgb(0, 0, 139)); // Тёмно-синий
                            crossPaint.setStrokeWidth(3f);
                            crossPaint.setStyle(Paint.Style.STROKE);
                            crossPaint.setAntiAlias(true);

                            float crossSize = 8f;
                            canvas.drawLine(crossX - crossSize, crossY - crossSize, crossX + crossSize, crossY + crossSize, crossPaint);
                            canvas.drawLine(crossX - crossSize, crossY + crossSize, crossX + crossSize, crossY - crossSize, crossPaint);
                            canvas.drawCircle(crossX, crossY, crossSize + 2, crossPaint);

                            android.util.Log.d("RayTrace", "Нарисован крестик на дополнительном луче в позиции (" + crossX + "," + crossY + ") для времени сигнала " + signalPathMm + " мм");
                            android.util.Log.d("RayTrace", "Накопленное расстояние: " + totalDistance + " + " + (signalDistance - totalDistance) + " = " + signalDistance + " пикселей");

                            // Сохраняем позицию крестика для дополнительного луча
                            additionalCrossX = crossX;
                            additionalCrossY = crossY;
                            hasAdditionalCross = true;
                            android.util.Log.d("RayTrace", "🟣 УСТАНОВЛЕН hasAdditionalCross = true (верхняя граница) в позиции (" + crossX + ", " + crossY + ")");
                        }
                    }

                    android.util.Log.d("RayTrace", "Нарисован дополнительный луч от (" + closestIntersection.x + "," + closestIntersection.y + ") сквозь верхнюю границу до (" + finalX + "," + finalY + ")");
                }
                // Расчет отражения по нормали границы
                float angle = currentAngle; // угол падающего луча
                // Reflection with vectors, r = v - 2(v·n)n through Vector.reflect, then back to an
                // angle normalised into [-π, π].
                float normalAngle = closestBoundary.getNormalAngle();
                Vector incomingVector = new Vector(angle);
                Vector normalVector = new Vector(normalAngle);
                Vector reflectVector = incomingVector.reflect(normalVector);
                currentAngle = reflectVector.getAngle();

                // Нормализуем угол к диапазону [-π, π]
                while (currentAngle > Math.PI) currentAngle -= 2 * Math.PI;
                while (currentAngle < -Math.PI) currentAngle += 2 * Math.PI;

                // Детальное логирование для отладки
                android.util.Log.d("RayTrace", "Нормаль границы " + closestBoundary.getName() + ": " + Math.toDegrees(normalAngle) + "°");
                android.util.Log.d("RayTrace", "Направление нормали: " + (Math.abs(normalAngle - Math.PI / 2) < 0.1 ?
                        "вверх" : Math.abs(normalAngle + Math.PI / 2) < 0.1 ? "вниз" :
                        normalAngle > 0 ? "вправо-вверх" : "влево-вниз"));

                android.util.Log.d("RayTrace", "=== ДЕТАЛЬНЫЙ РАСЧЕТ ОТРАЖЕНИЯ ===");
                android.util.Log.d("RayTrace", "Входящий угол: " + Math.toDegrees(angle) + "°");
                android.util.Log.d("RayTrace", "Нормаль: " + Math.toDegrees(normalAngle) + "°");
                android.util.Log.d("RayTrace", "Используем векторную формулу отражения: r = v - 2(v·n)n");
                android.util.Log.d("RayTrace", "Входящий вектор: (" + incomingVector.getX() + ", " + incomingVector.getY() + ")");
                android.util.Log.d("RayTrace", "Нормаль: (" + normalVector.getX() + ", " + normalVector.getY() + ")");
                android.util.Log.d("RayTrace", "Отраженный вектор: (" + reflectVector.getX() + ", " + reflectVector.getY() + ")");
                android.util.Log.d("RayTrace", "Отраженный угол: " + Math.toDegrees(currentAngle) + "°");

                // Проверяем правильность формулы отражения
                float expectedReflectedAngle = 2 * normalAngle - angle;
                // The scalar result is only logged.
                android.util.Log.d("RayTrace", "Скалярная формула (для сравнения): " + Math.toDegrees(expectedReflectedAngle) + "°");

                // Определяем направление нормали
                String boundaryDirection = "";
                if (Math.abs(normalAngle - Math.PI / 2) < 0.1) { // normalAngle ≈ Math.PI/2 (нормаль вверх)
                    boundaryDirection = "вверх (+90°)";
                } else if (Math.abs(normalAngle + Math.PI / 2) < 0.1) { // normalAngle ≈ -Math.PI/2 (нормаль вниз)
                    boundaryDirection = "вниз (-90°)";
                } else if (normalAngle > 0) {
                    boundaryDirection = "вправо-вверх";
                } else {
                    boundaryDirection = "влево-вниз";
                }
                android.util.Log.d("RayTrace", "Направление нормали: " + boundaryDirection);

                // Рассчитываем новое направление луча после отражения
                float newDx = (float) Math.cos(currentAngle);
                float newDy = (float) Math.sin(currentAngle);

                android.util.Log.d("RayTrace", "Reflecting at point (" + closestIntersection.x + ", " + closestIntersection.y + "), new angle = " + Math.toDegrees(currentAngle) + "°");
                android.util.Log.d("RayTrace", "Reflecting: incoming=" + Math.toDegrees(angle) + "°, normal=" + Math.toDegrees(normalAngle) + "°, reflected=" + Math.toDegrees(currentAngle) + "°");
                android.util.Log.d("RayTrace", "new dx=" + newDx + " new dy=" + newDy);

                // ДОПОЛНИТЕЛЬНОЕ ЛОГИРОВАНИЕ ДЛЯ ПРОВЕРКИ ОТРАЖЕНИЯ
                android.util.Log.d("RayTrace", "Reflecting from " + closestBoundary.getName() + ", incoming=" + String.format("%.2f", Math.toDegrees(angle)) + "°, normal=" + String.format("%.2f", Math.toDegrees(normalAngle)) + "°, reflected=" + String.format("%.2f", Math.toDegrees(currentAngle)) + "° (vector method)");

                // Сдвигаем точку отражения в сторону нового направления луча на 0.01 пикселя
                float reflectOffset = 0.01f;
                // The new start is 0.01 px along the reflected direction, so the next search does
                // not hit the same boundary at t 0.
                float reflectedX = closestIntersection.x + newDx * reflectOffset;
                float reflectedY = closestIntersection.y + newDy * reflectOffset;
                currentX = reflectedX;
                currentY = reflectedY;

                android.util.Log.d("RayTrace", "Сдвиг после отражения: (" + closestIntersection.x + "," + closestIntersection.y + ") -> (" + reflectedX + "," + reflectedY + ")");

                // Определяем направление отраженного луча для логирования
                String rayDirection = "";
                if (newDx > 0) rayDirection += "вправо";
                else rayDirection += "влево";
                rayDirection += ", ";
                if (newDy > 0) rayDirection += "вверх";
                else rayDirection += "вниз";

                android.util.Log.d("RayTrace", "Луч после отражения идет: " + rayDirection + " (dx=" + newDx + ", dy=" + newDy + ")");

                // ПРОВЕРКА ПРАВИЛЬНОСТИ ОТРАЖЕНИЯ ОТ НИЖНЕЙ ГРАНИЦЫ
                if (closestBoundary.getName().contains("bottom")) {
                    android.util.Log.d("RayTrace", "=== ПРОВЕРКА ОТРАЖЕНИЯ ОТ НИЖНЕЙ ГРАНИЦЫ ===");
                    android.util.Log.d("RayTrace", "Ожидаемо: луч должен отразиться вверх и вправо");
                    android.util.Log.d("RayTrace", "Фактически: dx=" + newDx + " (вправо=" + (newDx > 0) + "), dy=" + newDy + " (вверх=" + (newDy > 0) + ")");

                    if (newDx > 0 && newDy > 0) {
                        android.util.Log.d("RayTrace", "✓ Отражение от нижней границы работает правильно!");
                    } else {
                        android.util.Log.d("RayTrace", "✗ Отражение от нижней границы работает неправильно!");
                    }
                }

                // Показываем тестовую точку вдоль нового направления
                float testDist = 100f;
                float testX = reflectedX + newDx * testDist;
                float testY = reflectedY + newDy * testDist;
                android.util.Log.d("RayTrace", "Тестовая точка через " + testDist + "px: (" + testX + "," + testY + ")");
            } else {
                // No boundary ahead: the trace ends before maxBounces.
                android.util.Log.d("RayTrace", "❌ Отскок " + bounce + ": НЕТ ПЕРЕСЕЧЕНИЙ, трассировка завершена");
                android.util.Log.d("RayTrace", "Луч ушел за пределы видимой области или не попал ни в одну границу");
                break;
            }
        }
    }

    /**
     * Создает граничные линии для C8
     */
    public List<ReflectiveBoundary> createC8Boundaries(
            float x1, float x2, float y1, float y2,
            float thicknessPx, float rootFacePx, float rootGapPx,
            double angleRad, float scale) {
        
        // Six horizontal boundaries for C8, three on the top surface y1 and three on the bottom
        // y2. The top splits 2 mm outside the groove, the bottom 1 mm outside the root gap, and
        // each outer segment reaches 1000 mm. No bevel faces are included, so the beam reflects
        // between the two surfaces only.
        List<ReflectiveBoundary> boundaries = new ArrayList<>();
        
        Log.d("RayTrace", "=== Создание границ C8 ===");
        Log.d("RayTrace", "Параметры: leftX=" + x1 + ", rightX=" + x2 + ", topY=" + y1 + ", bottomY=" + y2);
        Log.d("RayTrace", "thicknessPx=" + thicknessPx + ", rootFacePx=" + rootFacePx + ", rootGapPx=" + rootGapPx + ", scale=" + scale);
        
        // Точки разделки
        float bevelEndX = x1 + (float)(rootGapPx + Math.tan(angleRad) * (thicknessPx - rootFacePx));
        // Bottom split points: 1 mm left of x1 and 1 mm right of x1 + gap.
        float p1KX = x1 - scale * 1; // P1K: левее leftX на scale
        float p2KX = x1 + rootGapPx + scale * 1; // P2K: правее leftX + rootGapPx на scale
        
        // Расширяем горизонтальные границы на scale * 1000
        float horizontalExpansion = scale * 1000;
        float expandedX1 = x1 - horizontalExpansion; // A и C
        float expandedBevelEndX = bevelEndX + horizontalExpansion; // B
        float expandedP2KX = p2KX + horizontalExpansion; // D
        
        // Верхняя граница A-P1O
        Log.d("RayTrace", "Создаем верхнюю границу A-P1O: (" + expandedX1 + "," + y1 + ") -> (" + (x1 - scale * 2) + "," + y1 + ")");
        // Top-left segment ends 2 mm left of x1.
        boundaries.add(new ReflectiveBoundary(
            expandedX1, y1, x1 - scale * 2, y1, "top_A_P1O"
        ));
        
        // Верхняя граница P1O-P2O
        Log.d("RayTrace", "Создаем верхнюю границу P1O-P2O: (" + (x1 - scale * 2) + "," + y1 + ") -> (" + (bevelEndX + scale * 2) + "," + y1 + ")");
        // Top middle segment; its name triggers the extension in traceBeam.
        boundaries.add(new ReflectiveBoundary(
            x1 - scale * 2, y1, bevelEndX + scale * 2, y1, "top_P1O_P2O"
        ));
        
        // Верхняя граница P2O-B
        Log.d("RayTrace", "Создаем верхнюю границу P2O-B: (" + (bevelEndX + scale * 2) + "," + y1 + ") -> (" + expandedBevelEndX + "," + y1 + ")");
        boundaries.add(new ReflectiveBoundary(
            bevelEndX + scale * 2, y1, expandedBevelEndX, y1, "top_P2O_B"
        ));
        
        // Нижняя граница C-P1K
        Log.d("RayTrace", "Создаем нижнюю границу C-P1K: (" + expandedX1 + "," + y2 + ") -> (" + p1KX + "," + y2 + ")");
        boundaries.add(new ReflectiveBoundary(
            expandedX1, y2, p1KX, y2, "bottom_C_P1K"
        ));
        
        // Нижняя граница P1K-P2K
        Log.d("RayTrace", "Создаем нижнюю границу P1K-P2K: (" + p1KX + "," + y2 + ") -> (" + p2KX + "," + y2 + ")");
        // Bottom middle segment; its name also triggers the extension.
        boundaries.add(new ReflectiveBoundary(
            p1KX, y2, p2KX, y2, "bottom_P1K_P2K"
        ));
        
        // Нижняя граница P2K-D
        Log.d("RayTrace", "Создаем нижнюю границу P2K-D: (" + p2KX + "," + y2 + ") -> (" + expandedP2KX + "," + y2 + ")");
        boundaries.add(new ReflectiveBoundary(
            p2KX, y2, expandedP2KX, y2, "bottom_P2K_D"
        ));
        
        Log.d("RayTrace", "Top boundaries: A(" + expandedX1 + "," + y1 + ") -> P1O(" + (x1 - scale * 2) + "," + y1 + ") -> P2O(" + (bevelEndX + scale * 2) + "," + y1 + ") -> B(" + expandedBevelEndX + "," + y1 + ")");
        Log.d("RayTrace", "Bottom boundaries: C(" + expandedX1 + "," + y2 + ") -> P1K(" + p1KX + "," + y2 + ") -> P2K(" + p2KX + "," + y2 + ") -> D(" + expandedP2KX + "," + y2 + ")");
        Log.d("RayTrace", "Геометрия: leftX=" + x1 + ", bevelEndX=" + bevelEndX + ", p2KX=" + p2KX);
        Log.d("RayTrace", "Расстояния: A-P1O=" + ((x1 - scale * 2) - expandedX1) + ", P1O-P2O=" + ((bevelEndX + scale * 2) - (x1 - scale * 2)) + ", P2O-B=" + (expandedBevelEndX - (bevelEndX + scale * 2)));
        Log.d("RayTrace", "Расстояния: C-P1K=" + (p1KX - expandedX1) + ", P1K-P2K=" + (p2KX - p1KX) + ", P2K-D=" + (expandedP2KX - p2KX));
        Log.d("RayTrace", "=== Создано " + boundaries.size() + " границ ===");
        
        // Дополнительная проверка геометрии
        validateBoundaries(boundaries);
        
        return boundaries;
    }
    
    /**
     * Создает граничные линии для C15
     */
    public List<ReflectiveBoundary> createC15Boundaries(
            float x1, float x2, float y1, float y2,
            float thicknessPx, float rootFacePx, float rootGapPx,
            double angleRad, float scale) {
        
        // C15 uses the same six segments: the bottom middle spans from 1 mm left of x1 to 1 mm
        // right of topBevelX, and the top middle reaches 2 mm past point6X.
        List<ReflectiveBoundary> boundaries = new ArrayList<>();
        
        Log.d("RayTrace", "=== Создание границ C15 ===");
        Log.d("RayTrace", "Параметры: leftX=" + x1 + ", rightX=" + x2 + ", topY=" + y1 + ", bottomY=" + y2);
        Log.d("RayTrace", "thicknessPx=" + thicknessPx + ", rootFacePx=" + rootFacePx + ", rootGapPx=" + rootGapPx + ", scale=" + scale);
        
        // Точки разделки
        float halfDepth = thicknessPx / 2 - rootFacePx / 2;
        // topBevelX and bottomBevelX are the same value written two ways, since halfDepth is
        // (thickness - rootFace) / 2.
        float topBevelX = (float)(Math.tan(angleRad) * halfDepth) + rootGapPx + x1;
        float bottomBevelX = x1 + rootGapPx + (float)(Math.tan(angleRad) * (thicknessPx - rootFacePx) / 2);
        // point6X is the right plate's top corner, twice the bevel run plus the gap.
        float point6X = (float)(Math.tan(angleRad) * 2 * halfDepth + rootGapPx) + x1; // Точка 6
        float p1KX = x1 - scale * 1; // P1K: левее leftX на scale
        float p2KX = topBevelX + scale * 1; // P2K: правее topBevelX на scale
        
        // Расширяем горизонтальные границы на scale * 1000
        float horizontalExpansion = scale * 1000;
        float expandedX1 = x1 - horizontalExpansion; // A и C
        float expandedBevelEndX = point6X + horizontalExpansion; // B
        float expandedTopBevelX = topBevelX + horizontalExpansion; // D
        
        // Верхняя граница A-P1O
        Log.d("RayTrace", "Создаем верхнюю границу A-P1O: (" + expandedX1 + "," + y1 + ") -> (" + (x1 - scale * 2) + "," + y1 + ")");
        boundaries.add(new ReflectiveBoundary(
            expandedX1, y1, x1 - scale * 2, y1, "top_A_P1O"
        ));
        
        // Верхняя граница P1O-P2O
        Log.d("RayTrace", "Создаем верхнюю границу P1O-P2O: (" + (x1 - scale * 2) + "," + y1 + ") -> (" + (point6X + scale * 2) + "," + y1 + ")");
        boundaries.add(new ReflectiveBoundary(
            x1 - scale * 2, y1, point6X + scale * 2, y1, "top_P1O_P2O"
        ));
        
        // Верхняя граница P2O-B
        Log.d("RayTrace", "Создаем верхнюю границу P2O-B: (" + (point6X + scale * 2) + "," + y1 + ") -> (" + expandedBevelEndX + "," + y1 + ")");
        boundaries.add(new ReflectiveBoundary(
            point6X + scale * 2, y1, expandedBevelEndX, y1, "top_P2O_B"
        ));
        
        // Нижняя граница C-P1K
        Log.d("RayTrace", "Создаем нижнюю границу C-P1K: (" + expandedX1 + "," + y2 + ") -> (" + p1KX + "," + y2 + ")");
        boundaries.add(new ReflectiveBoundary(
            expandedX1, y2, p1KX, y2, "bottom_C_P1K"
        ));
        
        // Нижняя граница P1K-P2K
        Log.d("RayTrace", "Создаем нижнюю границу P1K-P2K: (" + p1KX + "," + y2 + ") -> (" + p2KX + "," + y2 + ")");
        boundaries.add(new ReflectiveBoundary(
            p1KX, y2, p2KX, y2, "bottom_P1K_P2K"
        ));
        
        // Нижняя граница P2K-D
        Log.d("RayTrace", "Создаем нижнюю границу P2K-D: (" + p2KX + "," + y2 + ") -> (" + expandedTopBevelX + "," + y2 + ")");
        boundaries.add(new ReflectiveBoundary(
            p2KX, y2, expandedTopBevelX, y2, "bottom_P2K_D"
        ));
        
        Log.d("RayTrace", "Top boundaries: A(" + expandedX1 + "," + y1 + ") -> P1O(" + (x1 - scale * 2) + "," + y1 + ") -> P2O(" + (point6X + scale * 2) + "," + y1 + ") -> B(" + expandedBevelEndX + "," + y1 + ")");
        Log.d("RayTrace", "Bottom boundaries: C(" + expandedX1 + "," + y2 + ") -> P1K(" + p1KX + "," + y2 + ") -> P2K(" + p2KX + "," + y2 + ") -> D(" + expandedTopBevelX + "," + y2 + ")");
        Log.d("RayTrace", "Геометрия: leftX=" + x1 + ", point6X=" + point6X + ", p2KX=" + p2KX);
        Log.d("RayTrace", "Расстояния: A-P1O=" + ((x1 - scale * 2) - expandedX1) + ", P1O-P2O=" + ((point6X + scale * 2) - (x1 - scale * 2)) + ", P2O-B=" + (expandedBevelEndX - (point6X + scale * 2)));
        Log.d("RayTrace", "Расстояния: C-P1K=" + (p1KX - expandedX1) + ", P1K-P2K=" + (p2KX - p1KX) + ", P2K-D=" + (expandedTopBevelX - p2KX));
        Log.d("RayTrace", "=== Создано " + boundaries.size() + " границ ===");
        
        // Дополнительная проверка геометрии
        validateBoundaries(boundaries);
        
        return boundaries;
    }
    
    /**
     * Создает граничные линии для C17
     */
    public List<ReflectiveBoundary> createC17Boundaries(
            float x1, float x2, float y1, float y2,
            float thicknessPx, float rootFacePx, float rootGapPx,
            double angleRad, float scale) {
        
        // C17: the bottom line sits at y1 + thickness, and its left outer segment starts 1000 mm
        // left of topBevelX rather than of x1.
        List<ReflectiveBoundary> boundaries = new ArrayList<>();
        
        Log.d("RayTrace", "=== Создание границ C17 ===");
        Log.d("RayTrace", "Параметры: leftX=" + x1 + ", rightX=" + x2 + ", topY=" + y1 + ", bottomY=" + y2);
        Log.d("RayTrace", "thicknessPx=" + thicknessPx + ", rootFacePx=" + rootFacePx + ", rootGapPx=" + rootGapPx + ", scale=" + scale);
        
        // Точки разделки
        float h = thicknessPx - rootFacePx;
        // topBevelX is where the bevel meets the root face.
        float topBevelX = x1 + (float)(Math.tan(angleRad) * h);
        float bottomLineY = y1 + h + rootFacePx;
        // bottomBevelX is one gap further right.
        float bottomBevelX = topBevelX + rootGapPx;
        float point6X = (float)(Math.tan(angleRad) * 2 * h + rootGapPx) + x1; // Точка 6
        float p1KX = topBevelX - scale * 1; // P1K: левее topBevelX на scale
        float p2KX = bottomBevelX + scale * 1; // P2K: правее bottomBevelX на scale
        
        // Расширяем горизонтальные границы на scale * 1000
        float horizontalExpansion = scale * 1000;
        float expandedX1 = x1 - horizontalExpansion; // A
        float expandedBevelEndX = point6X + horizontalExpansion; // B
        float expandedTopBevelX = topBevelX - horizontalExpansion; // C
        float expandedBottomBevelX = bottomBevelX + horizontalExpansion; // D
        
        // Верхняя граница A-P1O
        float leftP1OX = x1 - scale * 2; // P1O: левее leftX на 2 * scale
        Log.d("RayTrace", "Создаем верхнюю границу A-P1O: (" + expandedX1 + "," + y1 + ") -> (" + leftP1OX + "," + y1 + ")");
        boundaries.add(new ReflectiveBoundary(
            expandedX1, y1, leftP1OX, y1, "top_A_P1O"
        ));
        
        // Верхняя граница P1O-P2O
        float rightP2OX = point6X + scale * 2; // P2O: правее точки 6 на 2 * scale
        Log.d("RayTrace", "Создаем верхнюю границу P1O-P2O: (" + leftP1OX + "," + y1 + ") -> (" + rightP2OX + "," + y1 + ")");
        boundaries.add(new ReflectiveBoundary(
            leftP1OX, y1, rightP2OX, y1, "top_P1O_P2O"
        ));
        
        // Верхняя граница P2O-B
        Log.d("RayTrace", "Создаем верхнюю границу P2O-B: (" + rightP2OX + "," + y1 + ") -> (" + expandedBevelEndX + "," + y1 + ")");
        boundaries.add(new ReflectiveBoundary(
            rightP2OX, y1, expandedBevelEndX, y1, "top_P2O_B"
        ));
        
        // Нижняя граница C-P1K
        Log.d("RayTrace", "Создаем нижнюю границу C-P1K: (" + expandedTopBevelX + "," + bottomLineY + ") -> (" + p1KX + "," + bottomLineY + ")");
        boundaries.add(new ReflectiveBoundary(
            expandedTopBevelX, bottomLineY, p1KX, bottomLineY, "bottom_C_P1K"
        ));
        
        // Нижняя граница P1K-P2K
        Log.d("RayTrace", "Создаем нижнюю границу P1K-P2K: (" + p1KX + "," + bottomLineY + ") -> (" + p2KX + "," + bottomLineY + ")");
        boundaries.add(new ReflectiveBoundary(
            p1KX, bottomLineY, p2KX, bottomLineY, "bottom_P1K_P2K"
        ));
        
        // Нижняя граница P2K-D
        Log.d("RayTrace", "Создаем нижнюю границу P2K-D: (" + p2KX + "," + bottomLineY + ") -> (" + expandedBottomBevelX + "," + bottomLineY + ")");
        boundaries.add(new ReflectiveBoundary(
            p2KX, bottomLineY, expandedBottomBevelX, bottomLineY, "bottom_P2K_D"
        ));
        
        Log.d("RayTrace", "Top boundaries: A(" + expandedX1 + "," + y1 + ") -> P1O(" + leftP1OX + "," + y1 + ") -> P2O(" + rightP2OX + "," + y1 + ") -> B(" + expandedBevelEndX + "," + y1 + ")");
        Log.d("RayTrace", "Bottom boundaries: C(" + expandedTopBevelX + "," + bottomLineY + ") -> P1K(" + p1KX + "," + bottomLineY + ") -> P2K(" + p2KX + "," + bottomLineY + ") -> D(" + expandedBottomBevelX + "," + bottomLineY + ")");
        Log.d("RayTrace", "Геометрия: leftX=" + x1 + ", point6X=" + point6X + ", p2KX=" + p2KX);
        Log.d("RayTrace", "Расстояния: A-P1O=" + (leftP1OX - expandedX1) + ", P1O-P2O=" + (rightP2OX - leftP1OX) + ", P2O-B=" + (expandedBevelEndX - rightP2OX));
        Log.d("RayTrace", "Расстояния: C-P1K=" + (p1KX - expandedTopBevelX) + ", P1K-P2K=" + (p2KX - p1KX) + ", P2K-D=" + (expandedBottomBevelX - p2KX));
        Log.d("RayTrace", "=== Создано " + boundaries.size() + " границ ===");
        
        // Дополнительная проверка геометрии
        validateBoundaries(boundaries);
        
        return boundaries;
    }

    public List<ReflectiveBoundary> createC25Boundaries(float leftX, float rightX, float topY, float bottomY, float thicknessPx, float rootFacePx, float rootGapPx, double bevelAngle, float scale) {
        // C25: grooveX and point6X are equal, so the top and bottom middle segments span the same
        // groove, with 2 mm and 1 mm added at each end.
        List<ReflectiveBoundary> boundaries = new ArrayList<>();
        Log.d("RayTrace", "=== Создание границ C25 ===");
        Log.d("RayTrace", "Параметры: leftX=" + leftX + ", rightX=" + rightX + ", topY=" + topY + ", bottomY=" + bottomY);
        Log.d("RayTrace", "thicknessPx=" + thicknessPx + ", rootFacePx=" + rootFacePx + ", rootGapPx=" + rootGapPx + ", scale=" + scale);
        // Horizontal extent of the groove: bevel width on both sides of the root face plus the root gap
        double bevelHeight = thicknessPx / 2.0F - rootFacePx / 2.0F;
        float grooveX = (float)(Math.tan(bevelAngle) * 2.0D * bevelHeight + rootGapPx) + leftX;
        float point6X = (float)(rootGapPx + Math.tan(bevelAngle) * 2.0D * bevelHeight) + leftX;
        // Bottom surface, one thickness below the top.
        float bottomLineY = thicknessPx + topY;
        float p1OX = leftX - 2.0F * scale;
        float p2OX = point6X + 2.0F * scale;
        float p1KX = leftX - 1.0F * scale;
        float p2KX = grooveX + 1.0F * scale;
        float aX = leftX - 1000.0F * scale;
        float bX = point6X + 1000.0F * scale;
        float dX = grooveX + 1000.0F * scale;
        Log.d("RayTrace", "Создаем верхнюю границу A-P1O: (" + aX + "," + topY + ") -> (" + p1OX + "," + topY + ")");
        boundaries.add(new ReflectiveBoundary(aX, topY, p1OX, topY, "top_A_P1O"));
        Log.d("RayTrace", "Создаем верхнюю границу P1O-P2O: (" + p1OX + "," + topY + ") -> (" + p2OX + "," + topY + ")");
        boundaries.add(new ReflectiveBoundary(p1OX, topY, p2OX, topY, "top_P1O_P2O"));
        Log.d("RayTrace", "Создаем верхнюю границу P2O-B: (" + p2OX + "," + topY + ") -> (" + bX + "," + topY + ")");
        boundaries.add(new ReflectiveBoundary(p2OX, topY, bX, topY, "top_P2O_B"));
        Log.d("RayTrace", "Создаем нижнюю границу C-P1K: (" + aX + "," + bottomLineY + ") -> (" + p1KX + "," + bottomLineY + ")");
        boundaries.add(new ReflectiveBoundary(aX, bottomLineY, p1KX, bottomLineY, "bottom_C_P1K"));
        Log.d("RayTrace", "Создаем нижнюю границу P1K-P2K: (" + p1KX + "," + bottomLineY + ") -> (" + p2KX + "," + bottomLineY + ")");
        boundaries.add(new ReflectiveBoundary(p1KX, bottomLineY, p2KX, bottomLineY, "bottom_P1K_P2K"));
        Log.d("RayTrace", "Создаем нижнюю границу P2K-D: (" + p2KX + "," + bottomLineY + ") -> (" + dX + "," + bottomLineY + ")");
        boundaries.add(new ReflectiveBoundary(p2KX, bottomLineY, dX, bottomLineY, "bottom_P2K_D"));
        Log.d("RayTrace", "Top boundaries: A(" + aX + "," + topY + ") -> P1O(" + p1OX + "," + topY + ") -> P2O(" + p2OX + "," + topY + ") -> B(" + bX + "," + topY + ")");
        Log.d("RayTrace", "Bottom boundaries: C(" + aX + "," + bottomLineY + ") -> P1K(" + p1KX + "," + bottomLineY + ") -> P2K(" + p2KX + "," + bottomLineY + ") -> D(" + dX + "," + bottomLineY + ")");
        Log.d("RayTrace", "Геометрия: leftX=" + leftX + ", point6X=" + point6X + ", p2KX=" + p2KX);
        Log.d("RayTrace", "Расстояния: A-P1O=" + (p1OX - aX) + ", P1O-P2O=" + (p2OX - p1OX) + ", P2O-B=" + (bX - p2OX));
        Log.d("RayTrace", "Расстояния: C-P1K=" + (p1KX - aX) + ", P1K-P2K=" + (p2KX - p1KX) + ", P2K-D=" + (dX - p2KX));
        Log.d("RayTrace", "=== Создано " + boundaries.size() + " границ ===");
        this.validateBoundaries(boundaries);
        return boundaries;
    }

    /**
     * Logs each boundary's length and normal; the list is not changed.
     */
    private void validateBoundaries(List<ReflectiveBoundary> boundaries) {
        Log.d("RayTrace", "=== ВАЛИДАЦИЯ ГРАНИЦ ===");

        for (ReflectiveBoundary boundary : boundaries) {
            float length = (float)Math.sqrt((boundary.getX2() - boundary.getX1()) * (boundary.getX2() - boundary.getX1()) + (boundary.getY2() - boundary.getY1()) * (boundary.getY2() - boundary.getY1()));
            double normalAngle = boundary.getNormalAngle();
            String direction = "";
            // Normals within 0.1 rad of ±π/2 are tagged up or down.
            if (Math.abs(normalAngle - 1.5707963267948966D) < 0.1D) {
                direction = " (вверх)";
            } else if (Math.abs(normalAngle + 1.5707963267948966D) < 0.1D) {
                direction = " (вниз)";
            }

            Log.d("RayTrace", "Граница " + boundary.getName() + ": длина=" + length + ", нормаль=" + Math.toDegrees(normalAngle) + "°" + direction + ", [" + boundary.getX1() + "," + boundary.getY1() + "] -> [" + boundary.getX2() + "," + boundary.getY2() + "]");
        }

        Log.d("RayTrace", "=== КОНЕЦ ВАЛИДАЦИИ ===");
    }

    /**
     * True when (x, y) lies in the bounding box of all boundary end points grown by 10% on each
     * axis; angle does not enter the test, and an empty list gives false.
     */
    private boolean isRayInWeldBounds(float x, float y, float angle, List<ReflectiveBoundary> boundaries) {
        if (boundaries.isEmpty()) {
            return false;
        } else {
            float minX = Float.MAX_VALUE;
            float maxX = -Float.MAX_VALUE;
            float minY = Float.MAX_VALUE;
            float maxY = -Float.MAX_VALUE;

            for (ReflectiveBoundary boundary : boundaries) {
                minX = Math.min(minX, Math.min(boundary.getX1(), boundary.getX2()));
                maxX = Math.max(maxX, Math.max(boundary.getX1(), boundary.getX2()));
                minY = Math.min(minY, Math.min(boundary.getY1(), boundary.getY2()));
                maxY = Math.max(maxY, Math.max(boundary.getY1(), boundary.getY2()));
            }

            // Allow a 10% margin around the geometry's bounding box
            float marginX = (maxX - minX) * 0.1F;
            float marginY = (maxY - minY) * 0.1F;
            minX -= marginX;
            maxX += marginX;
            minY -= marginY;
            maxY += marginY;
            if (!(x < minX) && !(x > maxX) && !(y < minY) && !(y > maxY)) {
                return true;
            } else {
                Log.d("RayTrace", "Луч вне границ геометрии: (" + x + "," + y + ") вне [" + minX + "," + maxX + "]x[" + minY + "," + maxY + "]");
                return false;
            }
        }
    }

    /**
     * Raw ticks times 0.0125 minus offset times 0.1: 2000 and 100 give 15.
     */
    protected float TimeRawToOscTime(int rawTime, char offset) {
        float time = rawTime * 0.0125F;
        return time - offset * 0.1F;
    }

}
