package com.syvador.velograph_ii;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import java.util.List;

/**
 * Draws weld joint cross-sections (C8, C17, C25) with their nodes and labels, an X scale in mm,
 * point control buttons, the point count and a short-lived popup. All coordinates are canvas
 * pixels inside the weld_simulator_* rectangle.
 */
public class EhogrammPlotter {
    protected EhogramProperties OscProp = null;  // указатель на параметры осциллограммы

    public int weld_simulator_x_b, weld_simulator_y_b, weld_simulator_width, weld_simulator_height;
    protected List<PointF> savedPoints;

    // Переменные для кнопок управления точками
    protected int buttonSize;
    protected int plusButtonX, plusButtonY, minusButtonX, minusButtonY;
    protected String popupMessage;
    protected long popupStartTime;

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
        // Putting the baseline at the centre + 8 roughly centres the 24 px glyph vertically.
        // buttonSize / 2 uses integer division.
        canvas.drawText("+", plusButtonX + buttonSize / 2, plusButtonY + buttonSize / 2 + 8, buttonTextPaint);

        // Рисуем кнопку "Удалить точку" (-)
        canvas.drawRect(minusButtonX, minusButtonY, minusButtonX + buttonSize, minusButtonY + buttonSize, buttonPaint);
        canvas.drawRect(minusButtonX, minusButtonY, minusButtonX + buttonSize, minusButtonY + buttonSize, buttonStrokePaint);
        canvas.drawText("-", minusButtonX + buttonSize / 2, minusButtonY + buttonSize / 2 + 8, buttonTextPaint);
    }

    private void drawPopupMessage(Canvas canvas) {
        // popupMessage must not be null, and an empty string means no popup. The message shows
        // only for 2000 ms after popupStartTime. This method never requests a redraw, so the popup
        // disappears on the first draw after that time.
        if (popupMessage.isEmpty() || System.currentTimeMillis() - popupStartTime > 2000) {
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

        // The stats are right-aligned. Drawn with LEFT alignment from one text width before
        // statsX, the text ends 10 px inside the right edge, and the background extends 5 px
        // beyond it.
        float statsX = weld_simulator_x_b + weld_simulator_width - 10;
        float statsY = weld_simulator_y_b + 30;

        // savedPoints must be non-null here. An empty list shows 0.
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

        float y_pos = weld_simulator_y_b + weld_simulator_height - 50;
        float max_x;
        if (OscProp.mirror_mode) {
            // max_x is in mm: the pixel distance from zero to the right limit divided by a, the
            // pixels per mm. With the limit 500 px right of weld_joint_x_0 and a=5, major ticks
            // run 0, 10 … 100. a is expected to be positive.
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
            // Without mirror mode the scale grows leftward from weld_joint_x_0, but the labels
            // stay positive.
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

        // s is the thickness in pixels, so a is the pixel size of one unit of weld_param_s.
        // weld_param_s must be non-zero, or every offset below becomes infinite or NaN.
        float a = s / OscProp.weld_param_s;
        // alpha is in radians. The right plate's top edge starts after the bevel run plus the gap:
        // with s=100, k=20, b=10 and alpha=π/4, x_e = x_0 + 90.
        float x_e = x_0 + (float)(Math.tan(alpha) * (s - k) + b);

        // ЧЕРТЁЖ - граничный уступ
        path.moveTo(x_0-a*250, hh_y); // G
        path.lineTo(x_0-a*2, hh_y); // H
        path.lineTo(x_0, hh_y);   // O (первая точка)
        path.lineTo(x_0, y);   // N
        path.lineTo(x_0-a*1, y); // P
        path.lineTo(x_0-a*250, y); // P1
        // Each plate is a closed outline that extends a*250 away from the joint.
        path.close();

        path.moveTo(x_e + a * 250, hh_y); // S
        path.lineTo(x_e + a * 2, hh_y); // T
        path.lineTo(x_e, hh_y); // E
        path.lineTo(x_0 + b, y-k); // H1
        path.lineTo(x_0 + b, y); // H
        path.lineTo(x_0 + b + a * 1, y); // M
        path.lineTo(x_0 + b + a * 250, y); // R
        path.close();

        // Дуги над верхней и под нижней гранью
        path.moveTo(x_0 - a * 2, hh_y);
        // A quadratic curve with both ends on hh_y and its control point a*4 above peaks halfway
        // to it, so the top bulge rises a*2 above the face, centred between H and T.
        path.quadTo(((x_0 - a * 2) + (x_e + a * 2))/2, hh_y - a * 4, x_e + a * 2, hh_y);

        path.moveTo(x_0 - a * 1, y);
        // Same rule below: a control point a*3 under y gives a bulge of a*1.5, centred at x_0 +
        // b/2.
        path.quadTo(((x_0 - a * 1) + (x_0 + b + a * 1))/2, y + a * 3, x_0 + b + a * 1, y);
    }

    private void DrawWeldJointNodesC8(Canvas canvas, float x_0, float y_0, float hh_y, float y, float s, float k, float b, double alpha, Paint paint_black, Paint paint_black2) {

        float a = s / OscProp.weld_param_s;
        float x_e = x_0 + (float)(Math.tan(alpha) * (s - k) + b);

        // Each node is drawn twice, once with each paint, and the second paint lands on top. Main
        // nodes use radius 6 and auxiliary points use radius 4.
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

        // K marks the control point of the bottom arc, not a point on the curve, which only
        // reaches y + a*1.5.
        canvas.drawCircle(x_0 + b/2, y + a*3, 4, paint_black);
        canvas.drawCircle(x_0 + b/2, y + a*3, 4, paint_black2); // K
    }

    private void DrawWeldJointNodesC17(Canvas canvas, float x_0, float y_0, float hh_y, float y, float s, float k, float b, double alpha, Paint paint_black, Paint paint_black2) {
        float a = s / OscProp.weld_param_s;
        canvas.drawCircle(x_0, hh_y, 6, paint_black);
        canvas.drawCircle(x_0, hh_y, 6, paint_black2); // O

        float h = s - k;
        // Canvas y grows downward, so the bevel runs from O at hh_y down by h = s - k while moving
        // tan(alpha)*h to the right.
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

        // The right top corner mirrors the left bevel, so the opening is 2*tan(alpha)*h + b. With
        // s=100, k=20, b=10 and alpha=π/4: x_e = x_0+80, x_s = x_0+90, x_00 = x_0+170.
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
     * Here the pixel scale a comes from the caller and is not recomputed from
     * OscProp.weld_param_s.
     */
    private void DrawWeldJointC17(Path path, float x_0, float y_0, float hh_y, float y, float s, float k, float b, double alpha1, float a) {
        float x_e = x_0 + (float)(Math.tan(alpha1) * (s - k));
        float y_s0 = (s - k) + hh_y;
        float x_s0 = x_e;
        float y_s1 = y_s0+k;
        float x_s1 = x_s0+b;
        float y_i1 = y_s1-k;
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

        path.moveTo(x_e - a * 1, y);
        path.quadTo(((x_e - a * 1) + (x_s1 + a * 1))/2, y + a * 3, x_s1 + a * 1, y);
    }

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

    private void DrawWeldJointC25(Path path, float x_0, float x_e, float hh_y, float y_0, float s,
                                  float k, float b, double alpha1) {
        float a = s / OscProp.weld_param_s;
        // Double-sided bevel with the root face of height k in the middle. With s=100, k=20:
        // hh=40, the root face spans hh_y+40 to hh_y+60, and the bottom is at hh_y+100.
        float hh = s/2 - k/2;    // высота скоса до притупления

        float x_1 = x_0 + (float)(Math.tan(alpha1)*hh);
        float y_1 = hh+hh_y;
        float y_2 = y_1+k;
        float y_N = hh_y+s;
        // Both bevels are cut at alpha, so the right top edge is offset by two bevel runs plus the
        // gap b.
        float x_M = x_0 + (float)(Math.tan(alpha1) * 2*hh + b);  // координата x_M
        float x_i = b + x_1;  // координата x_i
        // y_N - s equals hh_y, so the right plate's top is level with the left one.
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
        // The lower bevel returns to x_0 at the bottom, mirroring the upper one about the root
        // face.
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
        // A control point 4a above the top gives a bulge of 2a, the same as in C8 and C17.
        float dy = a*2*2;

        // Дуги над верхней и под нижней гранью
        path.moveTo(x_6, hh_y);
        path.quadTo(x_center, hh_y - dy, x_P, y_3);

        path.moveTo(x_6, y_0);
        path.quadTo(x_center, y_0 + dy, x_P, y_0);
    }
}
