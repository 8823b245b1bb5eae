package com.syvador.velograph_ii;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class EhogrammPlotter {

    public interface EnvelopePeakProvider {
        VrchAutoPeakTracker.PeakSnapshot getValidatedEnvelopePeak(int appAmpl);
    }
    public Bitmap bitmap = null; //fist generate bitmap, when view size are ready

    // еще не совсем ясно, чем эти переменные будем инициализировать
    protected EhogramProperties OscProp = null;
    protected int width = 0;
    protected int height = 0;
    protected int b_scan_height;
    protected int b_scan_width;
    protected int b_scan_x_b;
    protected int b_scan_y_b;
    protected boolean b_scan_plotted;
    protected int pixmap_width;
    protected int pixmap_height;


    protected int x_b; //нач. координ x в пикселях
    protected int y_b; //нач. координ y в пикселях
    protected float x_step;
    protected float y_step;
    protected int b_eho_height; //В-эхограмма
    protected int b_eho_width;

    protected int ampl_scan_x_b ; //нач. координ x амплитудной развёртки в пикселях
    protected int ampl_scan_y_b ; //нач. координ y амплитудной развёртки в пикселях
    protected int b_scan_count;
    protected float plot_x_step ; // интервал между коорд-ми в пикселях
    protected float plot_y_step ;
    protected float plot_ampl_scan_x_step ;
    protected float plot_ampl_scan_y_step ;
    protected float plot_b_eho_x_step ;
    protected float plot_b_eho_y_step ;
    protected float plot_b_scan_x_step ;
    protected float plot_b_scan_y_step ;
    protected int ampl_scan_count;

    // --- Константы и цвета ---
    protected final int gird_stroke_dim = 5;
    protected final int ArrowDim = 10, ArrowIndent=2, ArrowInterval = 6;
    public int pick_areaDim = 20;
    protected final int VRChPtRadius = 2;
    protected final int VRChPtIndent = 6;
    protected final int EnvelopePeakRadius = 10;
    protected final int EnvelopePeakRadiusInactive = 7;
    public EnvelopePeakProvider envelope_peak_provider = null;
    private final int[] peak_mk_strobe = new int[4];
    private final float[] peak_mk_x = new float[4];
    private final float[] peak_mk_y = new float[4];
    private final int[] peak_mk_ampl = new int[4];
    private final float[] peak_mk_label_x = new float[4];
    private final float[] peak_mk_label_y = new float[4];
    private final int[] peak_mk_group = new int[4];
    public boolean vrch_relative_mode = false;
    public boolean vrch_editing = false;
    public boolean dac_editing = false;
    protected float ampl_scan_part = (float)0.5;
    protected float weld_simulator_part = (float)0.5;
    protected int ampl_scan_width = 0;
    protected int ampl_scan_height = 0;
    public int weld_simulator_width = 0;
    public int weld_simulator_height = 0;
    public int weld_simulator_x_b;
    public int weld_simulator_y_b;
    protected int weld_simulator_count;
    protected float probe_x = 0, probe_y = 0;
    public float probe_width = 120;
    protected float probe_height = 60;
    protected boolean probe_visible = true;
    protected final float b_scan_eho_part = (float) 0.25;
    public String s_mks = "mks", s_mm = "mm", s_mm2= "mm2", s_dB = "dB";
    protected Path curr_path = new Path();
    protected Path curr_path_closed = new Path();

    // Переменные для хранения точек пересечения и сохраненных точек
    protected List<PointF> savedPoints = new ArrayList<>(); // Сохраненные точки относительно точки 1/О с учетом масштаба
    /**
     * This is the last intersection in pixmap pixels. It is only valid while hasLastCross is true.
     */
    protected float lastCrossX = 0, lastCrossY = 0;
    protected boolean hasLastCross = false;
    protected float additionalCrossX = 0, additionalCrossY = 0;
    protected boolean hasAdditionalCross = false;
    
    // Переменные для системы координат сварного шва
    protected float weldJointCenterX = 0; // Центр сварного шва по оси X в пикселях
    protected float weldJointCenterY = 0; // Центр сварного шва по оси Y в пикселях
    protected float point1OX = 0; // Положение точки 1/О по оси X в пикселях
    protected float point1OY = 0; // Положение точки 1/О по оси Y в пикселях
    protected float currentWeldScale = 1.0f; // Текущий масштаб для расчета координат сохраненных точек
    
    // Переменные для всплывающего сообщения
    protected String popupMessage = "";
    protected long popupStartTime = 0;
    /**
     * How long popupMessage is meant to stay visible after popupStartTime, in milliseconds.
     */
    protected final long popupDuration = 2000; // 2 секунды в миллисекундах

    // Константы для кнопок изменения масштаба
    protected final int PREF_BUTTON_SIZE = 63;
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


    public EhogrammPlotter() {

    }

    /**
     * Проверяет, была ли нажата кнопка + (увеличение масштаба)
     * UI-координаты уже нормализованы в пиксели pixmap.
     */
    public boolean isPlusButtonPressed(float x, float y) {
        // The edges count as inside. The coordinates must be pixmap pixels, the same space as the
        // button positions set in updateButtonPositions.
        return x >= plusButtonX && x <= plusButtonX + buttonSize && 
                 y >= plusButtonY && y <= plusButtonY + buttonSize;
    }

    /**
     * Проверяет, была ли нажата кнопка - (уменьшение масштаба)
     * UI-координаты уже нормализованы в пиксели pixmap.
     */
    public boolean isMinusButtonPressed(float x, float y) {
        return x >= minusButtonX && x <= minusButtonX + buttonSize && 
                 y >= minusButtonY && y <= minusButtonY + buttonSize;
    }

    /**
     * Сохранение точки пересечения с проверкой границ
     * Сохраняет точку относительно точки 1/О с учетом масштаба
     */
    public void saveCurrentCrossPoint() {
        // Only acts when a crossing is pending. An out-of-area first point returns early, leaving
        // both the first and the second crossing pending and saving nothing.
        if (hasLastCross) {
            // Проверяем, находится ли точка пересечения в пределах сварного шва
            if (lastCrossX < weld_simulator_x_b || lastCrossX > weld_simulator_x_b + weld_simulator_width ||
                lastCrossY < weld_simulator_y_b || lastCrossY > weld_simulator_y_b + weld_simulator_height) {
                // Показываем всплывающее сообщение о неудачном сохранении
                popupMessage = "Точка за пределами области";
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
                    popupMessage = "Добавлены "+2 + " точки";
            } else  popupMessage = "Точка добавлена";

            popupStartTime = System.currentTimeMillis();
            
            
            hasLastCross = false; // Сбрасываем после сохранения
        }
    }

    /**
     * Удаление последней сохраненной точки
     */
    public void removeLastSavedPoint() {
        // On an empty list this does nothing, and no message is shown.
        if (!savedPoints.isEmpty()) {
            savedPoints.remove(savedPoints.size() - 1);
            popupMessage = "Точка удалена";
            popupStartTime = System.currentTimeMillis();
        }
    }

    /**
     * Очистка всех сохраненных точек
     */
    public void clearSavedPoints() {
        savedPoints.clear();
        popupMessage = "Все точки очищены";
        popupStartTime = System.currentTimeMillis();
    }

    /**
     * Миграция уже сохраненных точек из старого формата в новый
     * Применяет текущий масштаб к точкам в пиксельных координатах
     */
    public void migrateOldPoints() {
        if (!savedPoints.isEmpty()) {
            List<PointF> migratedPoints = new ArrayList<>();
            int migratedCount = 0;
            
            // Values above 100 in either axis are treated as pixels and divided by the current
            // scale. If they still exceed 100 after that, the point is dropped.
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
            
            // The list is replaced only when at least one point was converted. If nothing
            // converted, points that would have been dropped stay in the list.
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
        List<PointF> absolutePoints = new ArrayList<>();
        for (PointF point : savedPoints) {
            // Конвертируем из мм обратно в абсолютные пиксели
            float absoluteX = point1OX + point.x * currentWeldScale;
            float absoluteY = point1OY + point.y * currentWeldScale;
            absolutePoints.add(new PointF(absoluteX, absoluteY));
        }
        return absolutePoints;
    }

    private void updateButtonPositions() {
        if (weld_simulator_width <= 0 || weld_simulator_height <= 0) {
            return;
        }

        // The scale fits a 213 by 171 reference layout and is never above 1, so controls only
        // shrink. A 213 by 85 area gives about 0.497, and the button size becomes round(63*0.497)
        // = 31.
        float scaleX = weld_simulator_width / (float) 213;
        // Math.max(171, 100) is always 171.
        float scaleY = weld_simulator_height / (float) Math.max(171, 100);

        float scale = Math.min(scaleX, scaleY);
        scale = Math.min((float) 1.0, scale);

        // A non-positive scale falls back to 1. Earlier, a non-positive size returns before any
        // position changes.
        if (scale <= 0f) {
            scale = (float) 1.0;
        }

        // The lower bounds keep the controls usable when the area is very small.
        buttonSize = Math.max(16, Math.round(PREF_BUTTON_SIZE * scale));
        buttonMargin = Math.max(2, Math.round(PREF_BUTTON_MARGIN * scale));
        buttonGap = Math.max(1, Math.round(PREF_BUTTON_GAP * scale));

        weldSettingsW = Math.max(24, Math.round(PREF_SETTINGS_W * scale));
        weldSettingsH = Math.max(16, Math.round(PREF_SETTINGS_H * scale));
        int settingsPad = Math.max(2, Math.round(PREF_SETTINGS_PAD * scale));

        plusButtonX = weld_simulator_x_b + buttonMargin;
        minusButtonX = weld_simulator_x_b + buttonMargin;

        // The minus button sits at the bottom-left, and the plus button sits above it.
        minusButtonY = weld_simulator_y_b + weld_simulator_height - buttonMargin - buttonSize;
        plusButtonY = minusButtonY - buttonGap - buttonSize;

        // If the plus button would rise above the top margin, it is pinned there and the minus
        // button is pushed below it. In a short area the minus button can then pass the bottom
        // edge.
        if (plusButtonY < weld_simulator_y_b + buttonMargin) {
            plusButtonY = weld_simulator_y_b + buttonMargin;
            minusButtonY = plusButtonY + buttonSize + buttonGap;
        }

        weldSettingsX = weld_simulator_x_b + weld_simulator_width - weldSettingsW - settingsPad;
        weldSettingsY = weld_simulator_y_b + weld_simulator_height - weldSettingsH - settingsPad;

        // The settings box is first pushed right of the buttons. The right-edge clamp runs
        // afterwards, so the right edge wins over the button clearance.
        int minWeldSettingsX = plusButtonX + buttonSize + buttonGap;
        if (weldSettingsX < minWeldSettingsX) {
            weldSettingsX = minWeldSettingsX;
        }
        if (weldSettingsX + weldSettingsW > weld_simulator_x_b + weld_simulator_width) {
            weldSettingsX = weld_simulator_x_b + weld_simulator_width - weldSettingsW;
        }
        if (weldSettingsY < weld_simulator_y_b) {
            weldSettingsY = weld_simulator_y_b;
        }
    }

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
        // Ascent is negative, so subtracting half of ascent plus descent centres the glyphs
        // vertically on the box middle.
        float textY = y + h / (float) 2.0 - (fm.ascent + fm.descent) / (float) 2.0f;
        canvas.drawText(text, x + w / (float)2.0, textY, textPaint);
    }

    public void SetOscProperties(EhogramProperties OscProp) {
        // перечитываем размеры и пересчитываем координаты
        this.OscProp = OscProp;
        if (OscProp != null) {
            // The frame is removed from both sides, plus one more pixel, and the result is floored
            // at 0. The pixmap size comes from SetBitmapSize, so it is 0 if no bitmap was sized
            // yet.
            width = pixmap_width - OscProp.frame_width*2 - 1;
            height = pixmap_height - OscProp.frame_width*2 - 1;
            if (width < 0) width = 0;
            if (height < 0) height = 0;
            x_b = OscProp.frame_width;
            y_b = OscProp.frame_width;
            // This is float division, so a zero column or row count gives Infinity instead of
            // throwing.
            x_step = (float)width / (float)OscProp.column_number;
            y_step = (float)height / (float)OscProp.row_number;
            b_eho_height = b_scan_height = height;

            b_scan_y_b = y_b;
            pick_areaDim = OscProp.frame_width;
            b_scan_plotted = false;
            // Redraws at once only if a bitmap already exists. Otherwise SetBitmapSize draws
            // later.
            if (bitmap != null) PlotBackground(new Canvas(bitmap), true);
        }

    }

    /**
     * OscProp must be set before this is called. SetBitmapSize checks that, but SetAmplScanPart
     * does not.
     */
    public void RecalcPixmapDim(){
        // --- x_b, y_b - рассчитанное начало координат
        width = pixmap_width - OscProp.frame_width*2 - 1;
        height = pixmap_height - OscProp.frame_width*2 - 1;
        if (width < 0) width = 0;
        if (height < 0) height = 0;
        x_b = OscProp.frame_width;
        y_b = OscProp.frame_width;
        // The amplitude strip is cut from the bottom first, and the weld simulator is then cut
        // from what remains. For example, height 400 with both parts at 0.5 gives amplitude 200,
        // simulator 100 and main area 100.
        if (OscProp.Ampl_scan_mode){
            //этот элемент всегда снизу и с полной шириной всего холста
            ampl_scan_x_b = OscProp.frame_width;
            ampl_scan_width = width ;
            ampl_scan_height = (int)(height * ampl_scan_part);
            height -= ampl_scan_height;
            ampl_scan_y_b = y_b + height + OscProp.frame_width;

            // This is integer division. If pix_per_scan is wider than the strip, the count is 0
            // and the x step becomes Infinity. A pix_per_scan of 0 throws ArithmeticException.
            ampl_scan_count = ampl_scan_width / OscProp.pix_per_scan;
            plot_ampl_scan_x_step = (float)ampl_scan_width / (float)ampl_scan_count;
            plot_ampl_scan_y_step = (float)ampl_scan_height / (float)256;

        }
        if (OscProp.Weld_simulator_mode){
            weld_simulator_x_b = OscProp.frame_width;
            weld_simulator_width = width;
            weld_simulator_height = (int)(height * weld_simulator_part);
            height -= weld_simulator_height;
            weld_simulator_y_b = y_b + height + OscProp.frame_width;
            
            weld_simulator_count = weld_simulator_width / OscProp.pix_per_scan;

            // The buttons depend on the simulator rectangle just computed, so they are
            // repositioned only in this mode.
            updateButtonPositions();
        }

        // -- теперь размеры без рамок и единиц измерения
        plot_y_step = (float)height / 255F;
        plot_x_step = (float)width / 255F;
        x_step = (float)width / (float)OscProp.column_number;
        y_step = (float)height / (float)OscProp.row_number;
        // B-эхограмма занимает четверть ширины
        float koeff = b_scan_eho_part;
        b_eho_width = (int)(width * koeff);
        b_eho_height = height;
        plot_b_eho_y_step = (float)b_eho_height / 255F;
        plot_b_eho_x_step = (float)b_eho_width / 255F;
        // B-развёртка занимает остальную ширину справа от B-эхограммы
        b_scan_width = (int)(width * (1F - koeff));
        b_scan_height = b_eho_height;
        b_scan_x_b = x_b + b_eho_width + 1; // следуем за b-эхо графиком
        b_scan_y_b = y_b;
        // сколько точек сканирования следует развернуть на полный размер отображения
        b_scan_count = b_scan_width / OscProp.pix_per_scan;
        plot_b_scan_x_step = (float)b_scan_width / b_scan_count;
        plot_b_scan_y_step = (float)b_scan_height / 256F ;
    }


    public void SetBitmapSize(int pixmap_width, int pixmap_height){
        // The bitmap is replaced on every call. RGB_565 has no alpha channel.
        bitmap = Bitmap.createBitmap(pixmap_width, pixmap_height, Bitmap.Config.RGB_565);
        this.pixmap_width = pixmap_width;
        this.pixmap_height = pixmap_height;
        // Without properties, only the bitmap and its size are stored. Layout and drawing happen
        // later in SetOscProperties.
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

    public void SetAmplScanPart(float part){
        ampl_scan_part = part;
        // The layout is recomputed at once, but nothing is redrawn here.
        RecalcPixmapDim();
    }

}
