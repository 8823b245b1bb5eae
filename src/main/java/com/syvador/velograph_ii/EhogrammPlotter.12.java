package com.syvador.velograph_ii;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class EhogrammPlotter {
    public List<ReflectiveBoundary> createC25Boundaries(float leftX, float rightX, float topY, float bottomY, float thicknessPx, float rootFacePx, float rootGapPx, double bevelAngle, float scale) {
        List<ReflectiveBoundary> boundaries = new ArrayList<>();
        Log.d("RayTrace", "=== Создание границ C25 ===");
        Log.d("RayTrace", "Параметры: leftX=" + leftX + ", rightX=" + rightX + ", topY=" + topY + ", bottomY=" + bottomY);
        Log.d("RayTrace", "thicknessPx=" + thicknessPx + ", rootFacePx=" + rootFacePx + ", rootGapPx=" + rootGapPx + ", scale=" + scale);
        // Horizontal extent of the groove: bevel width on both sides of the root face plus the root gap
        double bevelHeight = thicknessPx / 2.0F - rootFacePx / 2.0F;
        // bevelAngle goes to Math.tan, so it must be in radians. For example, thickness 20, root
        // face 2 and root gap 2 give a bevel height of 9. At 45° (tan = 1) the groove spans
        // 1*2*9+2 = 20 px right of leftX.
        float grooveX = (float)(Math.tan(bevelAngle) * 2.0D * bevelHeight + rootGapPx) + leftX;
        // Same value as grooveX, summed in a different order. The top line is split at point6X and
        // the bottom line at grooveX.
        float point6X = (float)(rootGapPx + Math.tan(bevelAngle) * 2.0D * bevelHeight) + leftX;
        // The bottom surface lies one thickness beyond topY, on the increasing-Y side.
        float bottomLineY = thicknessPx + topY;
        // Top breakpoints sit 2*scale outside the groove and bottom breakpoints 1*scale outside
        // it, so the middle segments cover the groove with a margin.
        float p1OX = leftX - 2.0F * scale;
        float p2OX = point6X + 2.0F * scale;
        float p1KX = leftX - 1.0F * scale;
        float p2KX = grooveX + 1.0F * scale;
        // Outer ends extend 1000*scale so the outer segments act as practically unbounded
        // surfaces.
        float aX = leftX - 1000.0F * scale;
        float bX = point6X + 1000.0F * scale;
        float dX = grooveX + 1000.0F * scale;
        Log.d("RayTrace", "Создаем верхнюю границу A-P1O: (" + aX + "," + topY + ") -> (" + p1OX + "," + topY + ")");
        // Each line is three segments sharing endpoints (A-P1O-P2O-B, C-P1K-P2K-D) with no gaps,
        // so no ray can slip between them.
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
        // Validation only logs; the list is returned unchanged.
        this.validateBoundaries(boundaries);
        return boundaries;
    }

    private void validateBoundaries(List<ReflectiveBoundary> boundaries) {
        Log.d("RayTrace", "=== ВАЛИДАЦИЯ ГРАНИЦ ===");

        for (ReflectiveBoundary boundary : boundaries) {
            float length = (float)Math.sqrt((boundary.getX2() - boundary.getX1()) * (boundary.getX2() - boundary.getX1()) + (boundary.getY2() - boundary.getY1()) * (boundary.getY2() - boundary.getY1()));
            double normalAngle = boundary.getNormalAngle();
            String direction = "";
            // Normals within 0.1 rad of +π/2 or -π/2 get a direction label; any other angle is
            // logged unlabeled.
            if (Math.abs(normalAngle - 1.5707963267948966D) < 0.1D) {
                direction = " (вверх)";
            } else if (Math.abs(normalAngle + 1.5707963267948966D) < 0.1D) {
                direction = " (вниз)";
            }

            Log.d("RayTrace", "Граница " + boundary.getName() + ": длина=" + length + ", нормаль=" + Math.toDegrees(normalAngle) + "°" + direction + ", [" + boundary.getX1() + "," + boundary.getY1() + "] -> [" + boundary.getX2() + "," + boundary.getY2() + "]");
        }

        Log.d("RayTrace", "=== КОНЕЦ ВАЛИДАЦИИ ===");
    }

    private boolean isRayInWeldBounds(float x, float y, float angle, List<ReflectiveBoundary> boundaries) {
        // With no geometry, every point counts as out of bounds.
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

    public interface EnvelopePeakProvider {
        VrchAutoPeakTracker.PeakSnapshot getValidatedEnvelopePeak(int index);
    }

    protected float TimeRawToOscTime(int rawTime, char offset) {
        // With offset 0, rawTime 800 gives 800*0.0125 = 10.0. The char is used by its numeric
        // code, so each unit of offset subtracts 0.1.
        float time = rawTime * 0.0125F;
        return time - offset * 0.1F;
    }

}
