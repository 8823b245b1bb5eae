package com.syvador.velograph_ii;

/**
 * Данные ГОСТ 16037 для параметров разделки кромок
 */
public class GOST16037Data {

    /**
     * Класс для хранения параметров разделки по ГОСТ 16037
     */
    public static class WeldJointParams {
        public String jointType;        // Тип соединения
        public float minThickness;      // Минимальная толщина, мм
        public float maxThickness;      // Максимальная толщина, мм
        public float bevelAngle;        // Угол скоса кромки, градусы
        public float rootFace;          // Притупление, мм
        public float rootGap;           // Зазор, мм

        public WeldJointParams(String jointType, float minThickness, float maxThickness,
                               float bevelAngle, float rootFace, float rootGap) {
            this.jointType = jointType;
            this.minThickness = minThickness;
            this.maxThickness = maxThickness;
            this.bevelAngle = bevelAngle;
            this.rootFace = rootFace;
            this.rootGap = rootGap;
        }
    }

    /**
     * Основные данные ГОСТ 16037 для различных типов соединений
     */
    public static final WeldJointParams[] GOST_DATA = {
            // С8

            // Строка 1 - 3-8 мм
            new WeldJointParams("С8", 3.0f, 8.0f, 50.0f, 0.5f, 1.0f),

            // Строка 2 - 9-20 мм
            new WeldJointParams("С8", 9.0f, 20.0f, 50.0f, 1.5f, 2.0f),

            // С17

            // Строка 1 - 3-4 мм
            new WeldJointParams("С17", 3.0f, 4.0f, 30.0f, 0.5f, 1.0f),

            // Строка 2 - 5-7 мм
            new WeldJointParams("С17", 5.0f, 7.0f, 30.0f, 1.0f, 1.5f),

            // Строка 3 - 8-14 мм
            new WeldJointParams("С17", 8.0f, 14.0f, 30.0f, 1.0f, 2.0f),

            // Строка 4 - 15-50 мм
            new WeldJointParams("С17", 15.0f, 50.0f, 30.0f, 1.5f, 2.0f)
    };

    /**
     * Получает параметры разделки для заданных параметров по ГОСТ 16037
     */
    public static WeldJointParams getWeldJointParams(String jointType, float thickness) {
        android.util.Log.d("GOST16037Data", "Searching for jointType='" + jointType + "', thickness=" + thickness);
        // Rows are scanned in table order and the first match wins, so overlapping rows of one
        // type would leave the later row unreachable.
        for (WeldJointParams params : GOST_DATA) {
            android.util.Log.d("GOST16037Data", "Checking: jointType='" + params.jointType + "', range=" + params.minThickness + "-" + params.maxThickness +
                    ", bevelAngle=" + params.bevelAngle + ", rootFace=" + params.rootFace + ", rootGap=" + params.rootGap);
            // The rows are whole millimetres, so thicknesses between rows, e.g. 8.5 for С8 or 4.5
            // for С17, go to the lower row. A null jointType gives null.
            if (params.jointType.equals(jointType) &&
                    thickness >= params.minThickness &&
                    Math.floor(thickness) <= params.maxThickness &&
                    thickness <= getMaxThickness(jointType)) {
                android.util.Log.d("GOST16037Data", "MATCH FOUND for thickness " + thickness + " in range " + params.minThickness + "-" + params.maxThickness);
                // The shared table entry is returned, not a copy; changing its fields alters later
                // lookups.
                return params;
            }
        }
        android.util.Log.d("GOST16037Data", "NO MATCH FOUND for jointType='" + jointType + "', thickness=" + thickness);
        return null;
    }

    /**
     * Получает список доступных типов соединений
     */
    public static String[] getAvailableJointTypes() {
        // Kept by hand apart from GOST_DATA; a new table type isn't returned here until listed.
        return new String[]{"С8", "С17"};
    }

    /**
     * Получает минимальную толщину для типа соединения
     */
    public static float getMinThickness(String jointType) {
        float minThickness = Float.MAX_VALUE;
        for (WeldJointParams params : GOST_DATA) {
            if (params.jointType.equals(jointType) && params.minThickness < minThickness) {
                minThickness = params.minThickness;
            }
        }
        // Both listed types start at 3 mm, so the 3.0 fallback for an unknown type looks exactly
        // like a valid answer.
        return minThickness == Float.MAX_VALUE ? 3.0f : minThickness;
    }

    /**
     * Получает максимальную толщину для типа соединения
     */
    public static float getMaxThickness(String jointType) {
        float maxThickness = 0;
        for (WeldJointParams params : GOST_DATA) {
            if (params.jointType.equals(jointType) && params.maxThickness > maxThickness) {
                maxThickness = params.maxThickness;
            }
        }
        // An unknown type gives 0, unlike the 3.0 fallback for the minimum.
        return maxThickness;
    }

    /**
     * Получает диапазон толщин для типа соединения
     */
    public static float[] getThicknessRange(String jointType) {
        // Spans all rows of the type including the gaps between them, e.g. С17 gives {3, 50}.
        float minThickness = Float.MAX_VALUE;
        float maxThickness = 0;
        for (WeldJointParams params : GOST_DATA) {
            if (params.jointType.equals(jointType)) {
                if (params.minThickness < minThickness) {
                    minThickness = params.minThickness;
                }
                if (params.maxThickness > maxThickness) {
                    maxThickness = params.maxThickness;
                }
            }
        }
        // An unknown type gives {0, 0}, not the 3.0 that getMinThickness returns. A new array is
        // built on every call.
        return minThickness == Float.MAX_VALUE ? new float[]{0, 0} : new float[]{minThickness, maxThickness};
    }
}
