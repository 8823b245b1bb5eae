package com.syvador.velograph_ii;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import java.util.List;

/**
 * Draws a traced beam with its reflections and records where the signal-time marker landed. The
 * cross fields describe only the latest traceBeam call.
 */
public class EhogrammPlotter {

    protected EhogramProperties OscProp = null;

    /**
     * The probe position is only logged in this file. It plays no part in the tracing.
     */
    protected float probe_x, probe_y;
    /**
     * Holds the marker on a main segment. It is valid only while hasLastCross is true.
     */
    protected float lastCrossX, lastCrossY;
    protected boolean hasLastCross = false;
    /**
     * Holds the marker on a magenta extension past a bottom or top boundary. It is valid only
     * while hasAdditionalCross is true.
     */
    protected float additionalCrossX, additionalCrossY;
    protected boolean hasAdditionalCross = false;

    /**
     * Вспомогательный метод для трассировки одного тестового луча
     */
    public void traceBeam(Canvas canvas, float startX, float startY, float startAngle, List<ReflectiveBoundary> boundaries, Paint paint, int maxBounces, float pixelsPerMm, float signalTime) {
        android.util.Log.d("RayTrace", "🔄 СБРОС ФЛАГОВ: hasLastCross = false, hasAdditionalCross = false");
        // Both flags are cleared first so a marker from an earlier call cannot survive a trace
        // where the signal distance is never reached.
        hasLastCross = false;
        hasAdditionalCross = false;

        float currentX = startX, currentY = startY;
        float currentAngle = startAngle;

        // В режиме отзеркаливания инвертируем начальный угол
        float dx = (float) Math.cos(currentAngle);
        float dy = (float) Math.sin(currentAngle);

        // OscProp is dereferenced here, so it must be set before tracing. Mirroring flips only the
        // horizontal component, so atan2(dy, -dx) equals 180° minus the angle. For example, 30°
        // becomes 150° and -45° becomes -135°.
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

        // This is the path length in pixels along main segments only. Extensions are never added
        // to it.
        float totalDistance = 0; // Накопленное расстояние для контроля времени сигнала

        // The loop runs at most maxBounces times, and zero or fewer draws nothing. It also stops
        // early at the first bounce with no hit.
        for (int bounce = 0; bounce < maxBounces; bounce++) {
            android.util.Log.d("RayTrace", "=== Отскок " + bounce + " ===");
            android.util.Log.d("RayTrace", "Текущая позиция: (" + currentX + "," + currentY + ") под углом " + Math.toDegrees(currentAngle) + "°");
            float dx_trace = (float) Math.cos(currentAngle);
            float dy_trace = (float) Math.sin(currentAngle);
            android.util.Log.d("RayTrace", "current dx=" + dx_trace + " current dy=" + dy_trace);

            android.util.Log.d("RayTrace", String.format("Bounce %d: (%.1f,%.1f) -> (%.1f,%.1f), angle=%.2f°",
                    bounce, currentX, currentY, currentX + 100 * dx_trace, currentY + 100 * dy_trace, Math.toDegrees(currentAngle)));
            // The nearest hit is copied out here because hitPoint is overwritten by every boundary
            // test.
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
                if (boundary.intersect(currentX, currentY, currentAngle, hitPoint, t1)) {
                    float dist = (hitPoint.x - currentX) * (hitPoint.x - currentX) + (hitPoint.y - currentY) * (hitPoint.y - currentY);
                    android.util.Log.d("RayTrace", "✓ Hit boundary " + boundary.getName() + " at [" + hitPoint.x + "," + hitPoint.y + "] (расстояние: " + Math.sqrt(dist) + ", t1=" + t1[0] + ")");
                    // This skips hits at the ray origin, i.e. the boundary just reflected from.
                    // The start point sits only 0.01 px off that boundary, so without this check
                    // it would be hit again immediately.
                    if (t1[0] < 1e-3f) {
                        android.util.Log.d("RayTrace", "  → Игнорируем самопересечение (t1=" + t1[0] + " < 1e-3)");
                        continue;
                    }
                    // dist is a squared distance, so 0.25 means hits closer than 0.5 px are
                    // dropped. The strict < means that on equal distances the boundary earlier in
                    // the list wins.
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
            if (closestBoundary != null) {
                android.util.Log.d("RayTrace", "Рисуем сегмент: (" + startXLocal + "," + startYLocal + ") -> (" + closestIntersection.x + "," + closestIntersection.y + ")");
                // The main segment uses the caller's paint, not beamPaint.
                canvas.drawLine(startXLocal, startYLocal, closestIntersection.x, closestIntersection.y, paint);
                // Рисуем точку пересечения (номер индекса отрезка)
                float segLen = (float) Math.sqrt((closestIntersection.x - startXLocal) * (closestIntersection.x - startXLocal) + (closestIntersection.y - startYLocal) * (closestIntersection.y - startYLocal));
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
                // Fill first, then outline, so the orange ring stays on top of the white dot.
                canvas.drawCircle(closestIntersection.x, closestIntersection.y, 5f, beamPaint);
                // Проверка попадания сигнала на этот сегмент
                if (signalTime > 0) {
                    // signalTime is in mm, so multiplying by pixelsPerMm gives the path length in
                    // pixels. For example, 25 mm × 4 = 100 px. With a first segment of 60 px and a
                    // second of 80 px, the cross falls on the second at progress (100−60)/80 =
                    // 0.5.
                    float signalDistance = signalTime * pixelsPerMm;
                    // Both bounds are inclusive. A distance exactly at a bounce point matches both
                    // adjoining segments, and the later one overwrites lastCross.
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
                        android.util.Log.d("RayTrace", "Нарисован крестик в позиции (" + crossX + "," + crossY + ") для времени сигнала " + signalTime + " мм");
                        android.util.Log.d("RayTrace", "Накопленное расстояние: " + totalDistance + " + " + (signalDistance - totalDistance) + " = " + signalDistance + " пикселей");
                        lastCrossX = crossX;
                        lastCrossY = crossY;
                        hasLastCross = true;
                        android.util.Log.d("RayTrace", "🔵 УСТАНОВЛЕН hasLastCross = true в позиции (" + crossX + ", " + crossY + ")");
                    }
                }
                // This is added only after the check, so the range tested above covers exactly
                // this segment.
                totalDistance += segLen;
                android.util.Log.d("RayTrace", "Bounce " + bounce + ": (" + startXLocal + "," + startYLocal + ") -> (" + closestIntersection.x + "," + closestIntersection.y + ")");

                // ДОПОЛНИТЕЛЬНАЯ ПРОВЕРКА: Если луч попал на нижний участок, продолжаем его
                if (closestBoundary.getName().contains("bottom_P1K_P2K")) {
                    android.util.Log.d("RayTrace", "=== ЛУЧ ПОПАЛ НА УЧАСТОК P1K-1K-2K-P2K ===");

                    // Рисуем дополнительный отрезок сквозь нижнюю границу
                    Paint extensionPaint = new Paint();
                    extensionPaint.setColor(Color.MAGENTA); // Фиолетовый цвет для дополнительного луча
                    extensionPaint.setStrokeWidth(2f);
                    extensionPaint.setStyle(Paint.Style.STROKE);
                    extensionPaint.setAntiAlias(true);

                    // Продолжаем луч в прежнем направлении сквозь нижнюю границу
                    float beamLength = 30f + pixelsPerMm * 2.0f; // Удлиняем луч для лучшей видимости
                    float finalX = closestIntersection.x + beamLength * (float) Math.cos(currentAngle);
                    float finalY = closestIntersection.y + beamLength * (float) Math.sin(currentAngle);

                    canvas.drawLine(closestIntersection.x, closestIntersection.y, finalX, finalY, extensionPaint);

                    // Проверяем, пересекает ли дополнительный луч сигнал
                    if (signalTime > 0) {
                        float signalDistance = signalTime * pixelsPerMm;
                        // The direction is a unit vector, so this equals beamLength up to float
                        // rounding.
                        float extensionLength = (float) Math.sqrt((finalX - closestIntersection.x) * (finalX - closestIntersection.x) + (finalY - closestIntersection.y) * (finalY - closestIntersection.y));

                        // totalDistance already ends at this hit point, so the extension starts
                        // the range where the main path left off. The next reflected segment
                        // starts at the same totalDistance, so hasLastCross and hasAdditionalCross
                        // can both end up set for one signalTime.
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

                            android.util.Log.d("RayTrace", "Нарисован крестик на дополнительном луче в позиции (" + crossX + "," + crossY + ") для времени сигнала " + signalTime + " мм");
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
                    if (signalTime > 0) {
                        float signalDistance = signalTime * pixelsPerMm;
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

                            android.util.Log.d("RayTrace", "Нарисован крестик на дополнительном луче в позиции (" + crossX + "," + crossY + ") для времени сигнала " + signalTime + " мм");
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
                android.util.Log.d("RayTrace", "Скалярная формула (для сравнения): " + Math.toDegrees(expectedReflectedAngle) + "°");

                // Определяем направление нормали
                String boundaryDirection = "";
                // A tolerance of 0.1 rad (about 5.7°) decides the label. The result is used only
                // for logging.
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
                android.util.Log.d("RayTrace", "❌ Отскок " + bounce + ": НЕТ ПЕРЕСЕЧЕНИЙ, трассировка завершена");
                android.util.Log.d("RayTrace", "Луч ушел за пределы видимой области или не попал ни в одну границу");
                // With no boundary ahead, the ray has left every shape, so the remaining bounces
                // are skipped. Markers not set by now stay false.
                break;
            }
        }
    }
}
