package com.syvador.velograph_ii;

/**
 * Данные ГОСТ 5264 для параметров разделки кромок
 */
public class GOST5264Data {

    /**
     * Класс для хранения параметров разделки по ГОСТ 5264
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
     * Основные данные ГОСТ 5264 для различных типов соединений
     */
    public static final WeldJointParams[] GOST_DATA = {
            // С8

            // Строка 1 - 3-5 мм
            new WeldJointParams("С8", 3.0f, 5.0f, 45.0f, 1.0f, 2.0f),

            // Строка 2 - 6-8 мм
            new WeldJointParams("С8", 6.0f, 8.0f, 45.0f, 1.0f, 2.0f),

            // Строка 3 - 9-11 мм
            new WeldJointParams("С8", 9.0f, 11.0f, 45.0f, 1.0f, 2.0f),

            // Строка 4 - 12-14 мм
            new WeldJointParams("С8", 12.0f, 14.0f, 45.0f, 1.0f, 2.0f),

            // Строка 5 - 15-60 мм
            new WeldJointParams("С8", 15.0f, 60.0f, 45.0f, 1.0f, 2.0f),

            // С15

            // Строка 1 - 8-50 мм
            new WeldJointParams("С15", 8.0f, 50.0f, 45.0f, 2.0f, 2.0f),

            // Строка 2 - 51-100 мм
            new WeldJointParams("С15", 51.0f, 100.0f, 45.0f, 2.0f, 2.0f),

            // С17

            // Строка 1 - 3-60 мм
            new WeldJointParams("С17", 3.0f, 60.0f, 25.0f, 1.0f, 2.0f),

            // С25

            // Строка 1 - 9-40 мм
            new WeldJointParams("С25", 9.0f, 40.0f, 25.0f, 1.0f, 2.0f),

            // Строка 2 - 41-60 мм
            new WeldJointParams("С25", 41.0f, 60.0f, 25.0f, 2.0f, 2.0f)
    };

    /**
     * Получает параметры разделки для заданных параметров по ГОСТ 5264
     */
    public static WeldJointParams getWeldJointParams(String jointType, float thickness) {
        android.util.Log.d("GOST5264Data", "Searching for jointType='" + jointType + "', thickness=" + thickness);
        // Rows are scanned in table order and the first match wins, so rows of one type must not
        // overlap.
        for (WeldJointParams params : GOST_DATA) {
            android.util.Log.d("GOST5264Data", "Checking: jointType='" + params.jointType + "', range=" + params.minThickness + "-" + params.maxThickness +
                    ", bevelAngle=" + params.bevelAngle + ", rootFace=" + params.rootFace + ", rootGap=" + params.rootGap);
            // The rows are whole millimetres, so a value between rows, e.g. 5.5 for С8 or 40.5
            // for С25, goes to the lower row. All five С8 rows hold the same values,
            // so for С8 the split does not change the result.
            if (params.jointType.equals(jointType) &&
                    thickness >= params.minThickness &&
                    Math.floor(thickness) <= params.maxThickness &&
                    thickness <= getMaxThickness(jointType)) {
                android.util.Log.d("GOST5264Data", "MATCH FOUND for thickness " + thickness + " in range " + params.minThickness + "-" + params.maxThickness);
                // The shared table entry is returned, not a copy; writing to it changes later
                // lookups.
                return params;
            }
        }
        android.util.Log.d("GOST5264Data", "NO MATCH FOUND for jointType='" + jointType + "', thickness=" + thickness);
        return null;
    }

    /**
     * Получает список доступных типов соединений
     */
    public static String[] getAvailableJointTypes() {
        // Kept by hand apart from GOST_DATA and must list the same types.
        return new String[]{"С8", "С15", "С17", "С25"};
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
        // An unknown type gives 3.0, the same as the real С8 and С17 minimum.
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
}
