package com.syvador.velograph_ii;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the horizontal reflecting segments for the C8, C15 and C17 joint shapes. Each builder
 * returns three top and three bottom segments that meet end to end.
 */
public class EhogrammPlotter {

    /**
     * Создает граничные линии для C8
     */
    public List<ReflectiveBoundary> createC8Boundaries(
            float x1, float x2, float y1, float y2,
            float thicknessPx, float rootFacePx, float rootGapPx,
            double angleRad, float scale) {
        
        // For C8 the bevel end is x1 + rootGapPx + tan(angleRad) * (thicknessPx - rootFacePx).
        // With x1 = 100, rootGapPx = 2, thicknessPx = 20, rootFacePx = 2 and a 30 degree angle,
        // that is about 100 + 2 + 0.577 * 18 = 112.4. If rootFacePx exceeds thicknessPx the depth
        // goes negative and the bevel end falls left of x1 + rootGapPx. Angles near pi/2 push it
        // very far right, because tan grows without bound.
        List<ReflectiveBoundary> boundaries = new ArrayList<>();
        
        Log.d("RayTrace", "=== Создание границ C8 ===");
        Log.d("RayTrace", "Параметры: leftX=" + x1 + ", rightX=" + x2 + ", topY=" + y1 + ", bottomY=" + y2);
        Log.d("RayTrace", "thicknessPx=" + thicknessPx + ", rootFacePx=" + rootFacePx + ", rootGapPx=" + rootGapPx + ", scale=" + scale);
        
        // Точки разделки
        float bevelEndX = x1 + (float)(rootGapPx + Math.tan(angleRad) * (thicknessPx - rootFacePx));
        // The bottom middle segment reaches one scale past each side of the root gap. The top
        // middle segment reaches two scale past x1 and past the bevel end, so the top opening is
        // wider than the bottom.
        float p1KX = x1 - scale * 1; // P1K: левее leftX на scale
        float p2KX = x1 + rootGapPx + scale * 1; // P2K: правее leftX + rootGapPx на scale
        
        // Расширяем горизонтальные границы на scale * 1000
        float horizontalExpansion = scale * 1000;
        // The outer points lie 1000 * scale beyond their inner points: A and C to the left, B and
        // D to the right. With scale = 2 that is 2000 px each way.
        float expandedX1 = x1 - horizontalExpansion; // A и C
        float expandedBevelEndX = bevelEndX + horizontalExpansion; // B
        float expandedP2KX = p2KX + horizontalExpansion; // D
        
        // Верхняя граница A-P1O
        Log.d("RayTrace", "Создаем верхнюю границу A-P1O: (" + expandedX1 + "," + y1 + ") -> (" + (x1 - scale * 2) + "," + y1 + ")");
        // Each segment starts where the previous one on the same line ends, so the top line from A
        // to B has no gaps. The bottom line from C to D follows the same rule.
        boundaries.add(new ReflectiveBoundary(
            expandedX1, y1, x1 - scale * 2, y1, "top_A_P1O"
        ));
        
        // Верхняя граница P1O-P2O
        Log.d("RayTrace", "Создаем верхнюю границу P1O-P2O: (" + (x1 - scale * 2) + "," + y1 + ") -> (" + (bevelEndX + scale * 2) + "," + y1 + ")");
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
        
        // validateBoundaries has already seen all six segments by this point. Each call builds and
        // returns a new list.
        return boundaries;
    }
    
    /**
     * Создает граничные линии для C15
     */
    public List<ReflectiveBoundary> createC15Boundaries(
            float x1, float x2, float y1, float y2,
            float thicknessPx, float rootFacePx, float rootGapPx,
            double angleRad, float scale) {
        
        // For C15, halfDepth = thicknessPx / 2 - rootFacePx / 2, so thicknessPx = 20 and
        // rootFacePx = 2 give 9. The top middle segment still runs out to point 6, at x1 +
        // rootGapPx + tan(angleRad) * 2 * halfDepth. That is the same position as the C8 bevel
        // end.
        List<ReflectiveBoundary> boundaries = new ArrayList<>();
        
        Log.d("RayTrace", "=== Создание границ C15 ===");
        Log.d("RayTrace", "Параметры: leftX=" + x1 + ", rightX=" + x2 + ", topY=" + y1 + ", bottomY=" + y2);
        Log.d("RayTrace", "thicknessPx=" + thicknessPx + ", rootFacePx=" + rootFacePx + ", rootGapPx=" + rootGapPx + ", scale=" + scale);
        
        // Точки разделки
        float halfDepth = thicknessPx / 2 - rootFacePx / 2;
        // topBevelX is only half the bevel depth out. With x1 = 100, rootGapPx = 2 and a 30 degree
        // angle, it is about 100 + 2 + 0.577 * 9 = 107.2. The bottom middle segment ends one scale
        // past it.
        float topBevelX = (float)(Math.tan(angleRad) * halfDepth) + rootGapPx + x1;
        float bottomBevelX = x1 + rootGapPx + (float)(Math.tan(angleRad) * (thicknessPx - rootFacePx) / 2);
        float point6X = (float)(Math.tan(angleRad) * 2 * halfDepth + rootGapPx) + x1; // Точка 6
        float p1KX = x1 - scale * 1; // P1K: левее leftX на scale
        float p2KX = topBevelX + scale * 1; // P2K: правее topBevelX на scale
        
        // Расширяем горизонтальные границы на scale * 1000
        float horizontalExpansion = scale * 1000;
        float expandedX1 = x1 - horizontalExpansion; // A и C
        float expandedBevelEndX = point6X + horizontalExpansion; // B
        // D lies 1000 * scale right of topBevelX, not of point 6. So the bottom line ends short of
        // B by tan(angleRad) * halfDepth.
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
        
        // For C17 the bottom line is placed at y1 + h + rootFacePx, which equals y1 + thicknessPx.
        // It is derived from y1 rather than from y2.
        List<ReflectiveBoundary> boundaries = new ArrayList<>();
        
        Log.d("RayTrace", "=== Создание границ C17 ===");
        Log.d("RayTrace", "Параметры: leftX=" + x1 + ", rightX=" + x2 + ", topY=" + y1 + ", bottomY=" + y2);
        Log.d("RayTrace", "thicknessPx=" + thicknessPx + ", rootFacePx=" + rootFacePx + ", rootGapPx=" + rootGapPx + ", scale=" + scale);
        
        // Точки разделки
        float h = thicknessPx - rootFacePx;
        // h is the full bevel depth. With h = 18 and a 30 degree angle, topBevelX is about x1 +
        // 10.4 and point 6 is about x1 + rootGapPx + 20.8.
        float topBevelX = x1 + (float)(Math.tan(angleRad) * h);
        float bottomLineY = y1 + h + rootFacePx;
        // The bottom middle segment runs from one scale left of topBevelX to one scale right of
        // topBevelX + rootGapPx. It is therefore shifted right of x1 by the bevel width, unlike C8
        // and C15, where it starts left of x1.
        float bottomBevelX = topBevelX + rootGapPx;
        float point6X = (float)(Math.tan(angleRad) * 2 * h + rootGapPx) + x1; // Точка 6
        float p1KX = topBevelX - scale * 1; // P1K: левее topBevelX на scale
        float p2KX = bottomBevelX + scale * 1; // P2K: правее bottomBevelX на scale
        
        // Расширяем горизонтальные границы на scale * 1000
        float horizontalExpansion = scale * 1000;
        float expandedX1 = x1 - horizontalExpansion; // A
        float expandedBevelEndX = point6X + horizontalExpansion; // B
        // C extends left from topBevelX, not from x1. The bottom line therefore starts
        // tan(angleRad) * h to the right of A.
        float expandedTopBevelX = topBevelX - horizontalExpansion; // C
        // D extends from bottomBevelX. The bottom line therefore ends short of B by tan(angleRad)
        // * h.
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
        
}
