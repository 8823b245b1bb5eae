package com.syvador.velograph_ii;

/**
 * Данные ГОСТ 14771 для параметров разделки кромок
 */
public class GOST14771Data {

    /**
     * Класс для хранения параметров разделки по ГОСТ 14771
     */
    public static class WeldJointParams {
        /**
         * Entries are matched by exact String.equals on this key, so callers must pass the same
         * characters.
         */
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
     * Основные данные ГОСТ 14771 для различных типов соединений
     */
    public static final WeldJointParams[] GOST_DATA = {
            // С8

            // Строка 1 - 3-11 мм
            new WeldJointParams("С8", 3.0f, 11.0f, 50.0f, 1.0f, 2.0f),

            // Строка 2 - 12-60 мм
            new WeldJointParams("С8", 12.0f, 60.0f, 40.0f, 2.0f, 2.0f),

            // С15

            // Строка 1 - 6-20 мм
            new WeldJointParams("С15", 6.0f, 20.0f, 50.0f, 1.0f, 1.0f),

            // Строка 2 - 21-100 мм
            new WeldJointParams("С15", 21.0f, 100.0f, 40.0f, 2.0f, 2.0f),

            // С17

            // Строка 1 - 3-7 мм
            new WeldJointParams("С17", 3.0f, 7.0f, 30.0f, 1.0f, 1.0f),

            // Строка 2 - 8-10 мм
            new WeldJointParams("С17", 8.0f, 10.0f, 20.0f, 2.0f, 2.0f),

            // Строка 3 - 11-60 мм
            new WeldJointParams("С17", 11.0f, 60.0f, 20.0f, 2.0f, 2.0f),

            // С25

            // Строка 1 - 6-20 мм
            new WeldJointParams("С25", 6.0f, 20.0f, 20.0f, 1.0f, 1.0f),

            // Строка 2 - 21-120 мм
            new WeldJointParams("С25", 21.0f, 120.0f, 20.0f, 2.0f, 2.0f)
    };

    /**
     * Получает параметры разделки для заданных параметров по ГОСТ 14771
     */
    public static WeldJointParams getWeldJointParams(String jointType, float thickness) {
        android.util.Log.d("GOST14771Data", "Searching for jointType='" + jointType + "', thickness=" + thickness);
        // Rows are scanned in table order and the first match wins, so overlapping rows of one
        // type would leave the later row unreachable.
        for (WeldJointParams params : GOST_DATA) {
            android.util.Log.d("GOST14771Data", "Checking: jointType='" + params.jointType + "', range=" + params.minThickness + "-" + params.maxThickness +
                    ", bevelAngle=" + params.bevelAngle + ", rootFace=" + params.rootFace + ", rootGap=" + params.rootGap);
            // The rows are whole millimetres, so a thickness between rows, e.g. 11.5 for С8,
            // goes to the lower row. A null jointType never equals a key and gives null.
            if (params.jointType.equals(jointType) &&
                    thickness >= params.minThickness &&
                    Math.floor(thickness) <= params.maxThickness &&
                    thickness <= getMaxThickness(jointType)) {
                android.util.Log.d("GOST14771Data", "MATCH FOUND for thickness " + thickness + " in range " + params.minThickness + "-" + params.maxThickness);
                // This is the table entry itself, not a copy; writing to its public fields changes
                // every later lookup.
                return params;
            }
        }
        android.util.Log.d("GOST14771Data", "NO MATCH FOUND for jointType='" + jointType + "', thickness=" + thickness);
        return null;
    }

    /**
     * Получает список доступных типов соединений
     */
    public static String[] getAvailableJointTypes() {
        // This list is kept by hand apart from GOST_DATA, so a type added to the table is not
        // returned here until it is listed too.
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
        // An unknown type gives 3.0 rather than a sentinel, so it can't be told apart from a real
        // 3 mm minimum.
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
        // An unknown type gives 0, unlike the 3.0 fallback of getMinThickness.
        return maxThickness;
    }
}
