package com.syvador.velograph_ii;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import java.util.List;
import java.util.Locale;

/**
 * Draws the weld-joint cross-section, the probe's beam trace and the saved defect points inside
 * the weld simulator frame. The frame fields are in pixels. PlotWeldJoint refreshes
 * weldJointCenterX/Y, point1OX/Y and currentWeldScale on every call, and drawSavedPoints reads
 * them to convert millimetres to pixels, so those values are only current after a draw.
 */
public class EhogrammPlotter {
    protected EhogramProperties OscProp = null;
    public int weld_simulator_x_b;     // Координаты и размеры области эхограммы
    public int weld_simulator_y_b;
    public int weld_simulator_width;   // ширина области
    public int weld_simulator_height;  // высота области
    protected float probe_x;           // положение зонда (px)
    protected float probe_y;
    public float probe_width;     // ширина прямоугольника (px)
    protected float probe_height;
    protected List<PointF> savedPoints;  // Сохраненные точки дефектов
    protected float weldJointCenterX;    // Центр разделки (px)
    protected float weldJointCenterY;
    protected float point1OX;            // Точка 1 профиля шва (px)
    protected float point1OY;
    protected float currentWeldScale;    // Текущий масштаб для отображения точек

    /**
     * Draws one frame. Geometry is built first, because the scale, the joint corner and the axis
     * it produces feed the beam trace, the X label and the saved points drawn at the end. The
     * result depends on OscProp, the probe fields and, when present, the current tact, transducer
     * and strobe in par and osc.
     */
    public void PlotWeldJoint(Canvas canvas, DeviceParams par, EhogramData osc) {
        // With no properties or the simulator mode off, nothing is drawn, and the stored centre,
        // corner and scale keep their previous values.
        if (OscProp == null || !OscProp.Weld_simulator_mode) return;

        float S = OscProp.weld_param_s;
        float C = OscProp.weld_param_c;
        float B = OscProp.weld_param_b;
        float A = OscProp.weld_param_a;

        // Получаем доступные типы разделки для текущего стандарта
        String[] availableJointTypes;
        // Index 0 and 1 pick the first two tables, and any other value falls through to the third.
        if (OscProp.weld_standard_index == 0) {
            availableJointTypes = GOST5264Data.getAvailableJointTypes();
        } else if (OscProp.weld_standard_index == 1) {
            availableJointTypes = GOST14771Data.getAvailableJointTypes();
        } else {
            availableJointTypes = GOST16037Data.getAvailableJointTypes();
        }

        // Проверяем валидность выбранного типа разделки
        if (OscProp.weld_joint_type_index >= availableJointTypes.length) {
            // The list length differs per standard, so an index kept from another standard can
            // overrun. It is reset in OscProp itself, so the change persists after this call.
            OscProp.weld_joint_type_index = 0;
        }

        String jointType = availableJointTypes[OscProp.weld_joint_type_index];

        // Размещаем разделку в левой или правой половине области эхограммы,
        // используем weld_simulator_x_b для абсолютной позиции фрейма
        int margin = 20;
        int topMargin = 50;
        int bottomMargin = 30;  // Отступ снизу
        int availableWidth = weld_simulator_width - 2 * margin;
        int availableHeight = weld_simulator_height - topMargin - bottomMargin;

        // The scale is px per mm and assumes S > 0. Example: frame 600x400 and S=20 give
        // availableWidth 560 and availableHeight 320. scaleX = 560/40 = 14 and scaleY = 320/20 =
        // 16, so scale = 14*0.8 = 11.2, leaving a 20 % border.
        float scaleX = availableWidth / (2.0f * S);  // 2.0f для отображения полной ширины
        float scaleY = availableHeight / S;
        float scale = Math.min(scaleX, scaleY) * 0.8f;

        // Центрирование по высоте, по горизонтали - четверть ширины от начала половины области
        float centerX, centerY;
        // Integer division applies here. With width 600 the centre sits at x_b+150 in mirror mode
        // and at x_b+450 otherwise, i.e. in the middle of the left or right half.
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

        // The plate is drawn as an S_px square around the centre. With scale 11.2 and S=20 its
        // side is 224 px.
        float x1 = centerX - S_px / 2;
        float x2 = centerX + S_px / 2;
        float y1 = centerY - S_px / 2;
        float y2 = centerY + S_px / 2;

        // Сохраняем координаты для конвертации в реальные значения
        point1OX = x1;
        point1OY = y1;
        currentWeldScale = scale;

        double alpha_rad = Math.toRadians(A);
        // This is the groove depth in px: thickness minus the root face C.
        float innerH = S_px - C_px;

        // Формируем абсолютный путь фигуры
        Path weldJoint = new Path();

        // The joint type string selects the outline builder. Unrecognised types are drawn with the
        // DrawWeldJointC8 outline.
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
        // The label is centred on the right plate edge (x2), 10 px above the top edge.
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
        // The axis is placed halfway between x1 and the right groove edge, whose width depends on
        // the joint type. Example for the DrawWeldJointC8 type: alpha 45°, innerH 100 px and B_px
        // 20 give a width of 120, so the axis sits 60 px right of x1. Any other type keeps the
        // axis at centerX.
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
        DrawWeldJointXScale(canvas, axisX, scale, S, C, B, jointType, x1, x2, y1, y2, S_px, C_px, B_px,
                alpha_rad);
        
        // The four cases differ only in the boundary builder they call, so keep them in step when
        // changing one. A type outside these cases gets no X label, no distance line and no beam
        // trace.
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
                // alpha is stored in tenths of a degree, so 650 means 65°. The default is 45°
                // without parameters. The lookup assumes curr_tact and curr_us are valid indexes.
                float alphaDeg = par != null ?
                        par.par_trk.takts[par.par_dop.curr_tact].uss[par.par_dop.curr_us].alpha / 10.0f : 45.0f;

                boolean mirror_mode1 = OscProp.mirror_mode;

                // alpha is the angle from vertical, so the angle from horizontal is 90-alpha
                float angleRad = (float)Math.toRadians(90.0f - alphaDeg);
                // Расстояние X от зонда до оси разделки (мм)
                float pathLength = Math.abs(startX - axisX) / scale;

                // Учитываем x_offs, если доступен
                if (par != null) {
                    // x_offs is stored in tenths, so a raw value of 35 subtracts 3.5 mm. In the
                    // example above X becomes 6.5.
                    float x_offs = par.par_trk.takts[par.par_dop.curr_tact].uss[par.par_dop.curr_us].x_offs * 0.1f;
                    pathLength = pathLength - x_offs;
                }

                // Если путь отрицательный, устанавливаем в 0
                if (pathLength < 0) {
                    pathLength = 0;
                }

                Paint bmPaint = new Paint();
                bmPaint.setColor(Color.BLACK);
                bmPaint.setTextSize(16);
                bmPaint.setTextAlign(Paint.Align.LEFT);
                bmPaint.setAntiAlias(true);
                bmPaint.setStyle(Paint.Style.FILL);

                // The label must be formatted here, before pathLength is reused below for the
                // sound path; moving this later would print the beam length instead of X.
                String xText = String.format("\u0425=%.1f \u043c\u043c", pathLength);
                // The label sits 10 px right of the probe's half-width and 10 px above its top.
                // The white box under it pads the text bounds by 5 px, with alpha 200 so it is
                // mostly opaque.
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

                // The dashed line runs at the probe's mid-height from the probe to the axis,
                // showing the span that X measures.
                float bottomY3 = startY - probe_height / 2;
                float bottomX3 = axisX;
                canvas.drawLine(startX, bottomY3, bottomX3, bottomY3, linePaint3);

                // Рассчитываем время и путь для трассировки луча
                // Используем данные из EhogramData для времени
                float timeMs = 0.0f;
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
                        // A negative time, or missing osc or par, leaves a zero path length for
                        // the trace.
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
        // An empty list returns before migration and cleanup, so those steps only run when points
        // exist.
        if (savedPoints.isEmpty()) return;
        
        // Выполняем миграцию старых точек если нужно
        migrateOldPoints();
        
        // Очищаем невалидные точки
        cleanInvalidPoints();
        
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
        
        // Points are numbered by list position, so a point keeps its number even when earlier
        // points are skipped as off-frame.
        for (int i = 0; i < savedPoints.size(); i++) {
            PointF metricPoint = savedPoints.get(i);
            
            // Преобразуем метрические координаты в пиксельные с учетом текущего масштаба
            float pixelX = point1OX + (metricPoint.x * currentWeldScale);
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
            // Shifting the baseline 4 px down places the 12 px number roughly at the circle's
            // centre.
            canvas.drawText(pointNumber, pixelX, pixelY + 4, pointTextPaint);
        }
    }
}
