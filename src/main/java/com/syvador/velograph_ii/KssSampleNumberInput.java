package com.syvador.velograph_ii;

import java.util.regex.Pattern;

/**
 * Валидация номера образца для КСС.
 * <p>
 * Правило: непустая (после trim) строка, в которой есть хотя бы одна цифра (0–9) и каждый символ
 * из допустимого набора {@code 0-9}, {@code -}.
 */
public final class KssSampleNumberInput {

    /**
     * The lookahead requires at least one digit, so "-" and "---" fail while "12-3" and "-5" pass.
     */
    private static final Pattern VALID = Pattern.compile("^(?=.*[0-9])[0-9-]+$");

    private KssSampleNumberInput() {
    }

    /**
     * @return {@code true}, если формат номера образца допустим для КСС.
     */
    public static boolean isValidFormat(String raw) {
        if (raw == null) {
            return false;
        }
        // Only surrounding whitespace is ignored: " 12 " is valid, "1 2" is not.
        String value = raw.trim();
        if (value.isEmpty()) {
            return false;
        }
        return VALID.matcher(value).matches();
    }
}
