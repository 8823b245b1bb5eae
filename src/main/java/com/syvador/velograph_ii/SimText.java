package com.syvador.velograph_ii;

import java.util.Locale;

/**
 * Text formatting for the simulator lessons with a fixed '.' decimal separator, whatever the
 * system locale, so numbers match the instrument's panel and can be parsed back.
 */
final class SimText {

    private SimText() {
    }

    /** String.format with Locale.US. */
    static String Format(String fmt, Object... args) {
        return String.format(Locale.US, fmt, args);
    }

    /**
     * A value as the instrument shows it: the float formatted with fmt (e.g. "%.1f") and a '.'
     * decimal separator, so Double.parseDouble reads it back as the shown, rounded number.
     */
    static String Device(String fmt, float v) {
        return String.format(Locale.US, fmt, v);
    }
}
