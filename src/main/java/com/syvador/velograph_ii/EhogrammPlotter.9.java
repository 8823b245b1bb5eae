package com.syvador.velograph_ii;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;

public class EhogrammPlotter
{

public Bitmap bitmap = null;

protected EhogramProperties OscProp = null;

public int weld_simulator_x_b;
public int weld_simulator_y_b;

protected float weld_simulator_part;
public int weld_simulator_width;
public int weld_simulator_height;

// Переменные для отображения курсора в режиме WELD_SIMULATOR
protected float probe_x;                // X-координата курсора
protected float probe_y;                // Y-координата курсора (нижняя грань)
public float probe_width;              // Ширина курсора
protected float probe_height;           // Высота курсора
protected boolean probe_visible;        // Флаг видимости курсора



/********************************************************

  Private section

*********************************************************/

// Методы отрисовки элементов сварного соединения, тип C25
private void DrawWeldJointNodesC25(Canvas canvas, float originX, float originY, float jointTopY, float jointBottomY,
                                  float actualHeight, float actualRootGap, float actualLineX, double angleRad,
                                  Paint fillPaint, Paint strokePaint) {
    // When actualHeight is weld_param_s * scale, as PlotProbe computes it, this equals scale. The
    // connector circles then sit 2 * scale outside the joint.
    float barWidth = actualHeight / OscProp.weld_param_s;
    
    // Рисуем круги в узловых точках изображения шва
    // 1O - Левый верхний
    canvas.drawCircle(originX, jointTopY, 6, fillPaint);
    // Fill first, then outline, so the stroke stays on top of the filled circle.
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

private void DrawWeldJointLabelsC25(Canvas canvas, float originX, float originY, float jointTopY, float jointBottomY,
                                   float actualHeight, float actualRootGap, float actualLineX, double angleRad,
                                   Paint textPaint) {
    // This must use the same formula as DrawWeldJointNodesC25, so the labels stay next to their
    // circles.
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

private void DrawWeldJointHorizontalLinesC25(Canvas canvas, float originX, float originY, float jointTopY, float jointBottomY,
                                            float actualHeight, float actualRootGap, float actualLineX, double angleRad) {
    Paint blueThin = new Paint();
    blueThin.setColor(Color.BLUE);
    blueThin.setStrokeWidth(2);
    blueThin.setStyle(Paint.Style.STROKE);
    blueThin.setAntiAlias(true);
    
    // Unlike the other methods, this uses the full height minus the gap. startY then lands on the
    // bottom face (jointTopY + actualHeight).
    float middleY = actualHeight - actualRootGap;
    float startX = originX + (float)(Math.tan(angleRad) * middleY);
    float startY = jointTopY + middleY + actualRootGap;
    float endY = startY;
    float rightX = startX + actualLineX;
    
    Math.tan(angleRad);
    
    // The first line runs from the joint leftward to 10 px inside the area's left edge. The second
    // runs from rightX to the area's right edge.
    canvas.drawLine(startX, startY, weld_simulator_x_b + 10, startY, blueThin);
    canvas.drawLine(rightX, endY, weld_simulator_x_b + weld_simulator_width, endY, blueThin);
}

// Методы отрисовки элементов сварного соединения, тип C15
private void DrawWeldJointC15(Path jointPath, float originX, float originY, float jointTopY, float jointBottomY,
                             float actualHeight, float actualRootGap, float actualLineX, double angleRad, float scale) {
    float middleY = actualHeight / 2 - actualRootGap / 2;
    
    // Правая фигура - кромка на нижней линии
    float rightFigureX = actualLineX + (float)(Math.tan(angleRad) * middleY) + originX;
    float rightFigureY = jointTopY + actualHeight;
    
    // Вершина скоса правой фигуры
    float intersectionX = rightFigureX - (float)(Math.tan(angleRad) * middleY);
    float rootBottomY = rightFigureY - middleY;
    float intersectionY = rootBottomY - actualRootGap;
    
    // Верхняя граница правой фигуры
    float rightTopY = rightFigureY - actualHeight;
    
    // Позиции для дуг
    float arcOffset = scale * 2;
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
    // Both curves are open subpaths. They only render as arcs if the path is stroked.
    jointPath.quadTo(arcMidX, jointTopY - arcHeight, rightArcRight, rightTopY);
    
    // The lower arc uses jointBottomY. It only meets the plate corners when jointBottomY equals
    // jointTopY + actualHeight.
    jointPath.moveTo(leftArcLeft, jointBottomY);
    jointPath.quadTo(arcMidX, jointBottomY + arcHeight, rightArcRight, jointBottomY);
}

private void DrawWeldJointNodesC15(Canvas canvas, float originX, float originY, float jointTopY, float jointBottomY,
                                  float actualHeight, float actualRootGap, float actualLineX, double angleRad,
                                  Paint fillPaint, Paint strokePaint) {
    // The same scale reading applies as in DrawWeldJointNodesC25.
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

private void DrawWeldJointLabelsC15(Canvas canvas, float originX, float originY, float jointTopY, float jointBottomY,
                                   float actualHeight, float actualRootGap, float actualLineX, double angleRad,
                                   Paint textPaint) {
    // This must use the same formulas as DrawWeldJointNodesC15, so the labels stay next to their
    // circles.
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

private void DrawWeldJointHorizontalLinesC15(Canvas canvas, float originX, float originY, float jointTopY, float jointBottomY,
                                            float actualHeight, float actualRootGap, float actualLineX, double angleRad) {
    Paint blueThin = new Paint();
    blueThin.setColor(Color.BLUE);
    blueThin.setStrokeWidth(2);
    blueThin.setStyle(Paint.Style.STROKE);
    blueThin.setAntiAlias(true);
    
    // Both lines run along the bottom face. The first goes leftward from originX to 10 px inside
    // the area's left edge. The second goes from the right plate's corner to the area's right
    // edge.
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
  // Drops both references. PlotProbe then returns early, but IsInsideProbe and SetProbePosition
  // read OscProp without a null check, so OscProp must be set again before they are called.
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

/**
 * Stores the share first and then calls RecalcPixmapDim, so the recalculation sees the new value.
 */
public void SetWeldSimulatorPart
     ( // in
      float p
     )
 {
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
    paint.setColor(Color.BLUE);
    paint.setStyle(Paint.Style.FILL);
    // This must follow setColor, because setColor replaces the alpha too and Color.BLUE is opaque.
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
    // Any index other than 0 or 1 falls through to GOST 16037 here and in the parameter lookup
    // below.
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
        GOST5264Data.WeldJointParams params = GOST5264Data.getWeldJointParams(currentJointType, weld_param_s);
        // If the table has no entry for this thickness, the values already in OscProp are used as
        // they are.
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
    int availableHeight = weld_simulator_height - 80;
    
    // Рассчитываем масштабирование для лучшего использования пространства
    float scaleX = availableWidth / (weld_param_s * 2);
    float scaleY = availableHeight / weld_param_s;
    float scale = Math.min(scaleX, scaleY) * 0.8f;
    
    // availableHeight / 2 is integer division. With the example above, startY = y_b + 310, height
    // = 384, and originY = y_b + 118.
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
    float originY = startY - actualHeight / 2;
    
    // Угол скоса
    double angleRad = Math.toRadians(weld_param_a);
    
    // Нижняя грань курсора лежит на верхнем контуре изображения шва
    float probeBottomY = originY;
    float probeTopY = probeBottomY - probe_height;
    // probe_y always tracks the bottom edge, which is the top contour of the joint (originY). It
    // is recomputed on every draw.
    probe_y = probeBottomY;
    
    // Отладочная информация для позиции курсора
    Log.d("ProbePosition", "Probe X: " + probe_x + ", Probe Y: " + probe_y);
    Log.d("ProbePosition", "ProbeBottomY: " + probeBottomY + ", ProbeTopY: " + probeTopY);
    
    // Рассчитываем границы ограничения позиции курсора
    float leftBoundary = 0;
    float rightBoundary = 0;
    
    if (OscProp.mirror_mode) {
        // В зеркальном режиме ограничиваем позицию курсора в соответствии с типом соединения по ГОСТ
        // Рассчитываем позицию линии разделения в зависимости от типа соединения
        float dividerX = 0;
        
        // Each joint-type string has its own divider formula. These four branches must match the
        // ones in SetProbePosition. For any other type, dividerX stays 0 in absolute bitmap
        // coordinates, so the left bound becomes probe_width / 2 rather than an offset from
        // weld_simulator_x_b.
        if (currentJointType.equals("\u04218")) {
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
    
    // The left bound is applied first and the right bound second. When the range is empty (left >
    // right), probe_x ends at rightBoundary.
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
    
    // The arrow runs 40 px downward from the bottom edge. The two tip strokes go back up 12 px to
    // each side, forming a V that points down.
    float arrowSize = 40; // Длина стрелки
    float arrowStartX = probe_x;
    float arrowStartY = probeBottomY;
    float arrowEndX = probe_x;
    float arrowEndY = arrowSize + probeBottomY;
    
    // Основная линия стрелки
    canvasBmp.drawLine(arrowStartX, arrowStartY, arrowEndX, arrowEndY, arrowPen);
    
    // Наконечник стрелки
    float arrowTipSize = 12;
    canvasBmp.drawLine(arrowEndX, arrowEndY, arrowEndX - arrowTipSize, arrowEndY - arrowTipSize, arrowPen);
    canvasBmp.drawLine(arrowEndX, arrowEndY, arrowEndX + arrowTipSize, arrowEndY - arrowTipSize, arrowPen);
}

/**
 * Hit test against the rectangle last drawn by PlotProbe. It repeats PlotProbe's vertical geometry
 * instead of reading probe_y, so changes to the offsets 40, 80 and 50 or to the 0.8 factor must be
 * made in all three methods. It does not clamp probe_x.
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
    
    startY = weld_simulator_y_b + 50 + availableHeight / 2;
    
    // This branch has no effect on the result, because only the vertical position is used below.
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
 * Clamps x to the same range PlotProbe uses and stores it. The joint lookup, scale and divider
 * formulas are duplicated from PlotProbe and must stay identical, otherwise the stored position
 * gets clamped again differently when drawn.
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
    
    // If the joint type matched none of the four strings, lineX is 0 here, just as dividerX is in
    // PlotProbe.
    if (OscProp.mirror_mode) {
        // В зеркальном режиме курсор справа от линии разделения, до правого края канвы
        leftBoundary = lineX + probe_width / 2;
        rightBoundary = weld_simulator_x_b + weld_simulator_width - probe_width / 2;
    } else {
        // В обычном режиме курсор от левого края канвы до начала изображения шва
        leftBoundary = weld_simulator_x_b + probe_width / 2;
        rightBoundary = originX - probe_width / 2;
    }
    
    // As in PlotProbe, the right bound wins when the range is empty.
    if (x < leftBoundary) {
        x = leftBoundary;
    }
    if (x > rightBoundary) {
        x = rightBoundary;
    }
    
    probe_x = x;
}

public float GetProbePosition()
{
    return probe_x;
}

}
