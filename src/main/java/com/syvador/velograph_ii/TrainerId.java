/*
 * Lists the trainers with a numeric id, a display title and an enabled flag, and maps each one to
 * the string id used by the server API. Only CALIBR_SO2_SO3 and KSS are enabled. fromId and
 * fromApiId look constants up by a linear scan and return null when nothing matches.
 */
package com.syvador.velograph_ii;

public enum TrainerId {
    CALIBR_SO2_SO3(1, "Калибровка ПЭП на СО-2, СО-3", true),
    CALIBR_V2(2, "Калибровка ПЭП на V2", false),
    CONTROL_ZONE(3, "Настройка зоны контроля", false),
    REJECTION_LEVEL(4, "Настройка браковочного уровня", false),
    TVG_SETUP(5, "Настройка ВРЧ", false),
    WELD_CONTROL(6, "Контроль сварного соединения", false),
    KSS(7, "Контроль сварного соединения (КСС)", true);

    private final int id;
    private final String title;
    private final boolean enabled;

    TrainerId(int id, String title, boolean enabled) {
        this.id = id;
        this.title = title;
        this.enabled = enabled;
    }

    /**
     * The numeric id is what screens pass in intents, for example 1 under "trainer_id" for
     * CALIBR_SO2_SO3.
     */
    public int getId() {
        return id;
    }

    /**
     * Every constant has its own case. The server string does not always match the constant name:
     * CALIBR_V2 maps to "V2" and CALIBR_SO2_SO3 maps to "SO2_SO3".
     */
    public String getApiId() {
        switch (this) {
            case CALIBR_V2: return "V2";
            case CONTROL_ZONE: return "CONTROL_ZONE";
            case REJECTION_LEVEL: return "REJECTION_LEVEL";
            case TVG_SETUP: return "TVG_SETUP";
            case WELD_CONTROL: return "WELD_CONTROL";
            case KSS: return "KSS";
            case CALIBR_SO2_SO3: return "SO2_SO3";
            default: return "SO2_SO3";
        }
    }

    public String getTitle() {
        return title;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public static TrainerId fromId(int id) {
        for (TrainerId trainer : values()) {
            if (trainer.id == id) {
                return trainer;
            }
        }
        return null;
    }

    /**
     * Compares against getApiId, so "SO2_SO3" returns CALIBR_SO2_SO3. Null input returns null
     * without scanning.
     */
    public static TrainerId fromApiId(String apiId) {
        if (apiId == null) return null;
        for (TrainerId trainer : values()) {
            if (apiId.equals(trainer.getApiId())) {
                return trainer;
            }
        }
        return null;
    }
}
