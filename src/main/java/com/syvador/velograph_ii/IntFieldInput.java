package com.syvador.velograph_ii;

/** Разбор целого в полях таблиц/шаблонов: пустой ввод не приводит к {@link NumberFormatException}. */
public final class IntFieldInput {

    private IntFieldInput() {}

    /**
     * Returns defaultValue for null, blank, non-numeric or out-of-range input. Surrounding
     * whitespace is trimmed, and a leading sign is accepted.
     */
    public static int ParseOr(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(trimmed, 10);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
