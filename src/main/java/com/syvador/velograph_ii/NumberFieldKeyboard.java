package com.syvador.velograph_ii;

/**
 * Logic of the numeric fields that open the soft keyboard by finger touch: the "is the soft
 * keyboard visible" conversion and the overflow guards of the field ranges.
 */
public final class NumberFieldKeyboard {

    private NumberFieldKeyboard() {}

    /** Whether the soft keyboard is visible, from the IME insets of the system window. */
    public static boolean ImeShown(Boolean imeInsetVisible, boolean openedByTouch) {
        // Without an inset value fall back to the given flag.
        return imeInsetVisible != null ? imeInsetVisible : openedByTouch;
    }

    /**
     * Whether the field content parses and fits the receiver (see {@link Receiver}), if one
     * is given.
     */
    public static boolean IsCommittableNumber(String text, boolean integerValue, Receiver receiver) {
        // Receivers only ever see text that parses, trimmed. Any RuntimeException they throw means
        // "not committable".
        if (!Parses(text, integerValue)) {
            return false;
        }
        if (receiver == null) {
            return true;
        }
        try {
            return receiver.Fits(text.trim());
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static boolean IsCommittableNumber(String text, boolean integerValue) {
        return IsCommittableNumber(text, integerValue, null);
    }

    private static boolean Parses(String text, boolean integerValue) {
        if (text == null) {
            return false;
        }
        final String trimmed = text.trim();
        if (trimmed.isEmpty()) {
            return false;
        }
        try {
            if (integerValue) {
                // Rejects decimals and values outside the int range, e.g. "2147483648".
                Integer.parseInt(trimmed);
            } else {
                // parseFloat accepts "NaN" and "Infinity", and "1e40" overflows to infinity; all
                // three are rejected here.
                final float parsed = Float.parseFloat(trimmed);
                return !Float.isNaN(parsed) && !Float.isInfinite(parsed);
            }
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Whether a field value fits the range used by its consumer.
     */
    public interface Receiver {
        boolean Fits(String content);
    }

    /**
     * Whether the value converted for the given axisXMode fits an unsigned 16-bit char.
     */
    public static boolean EndrFits(String content, int rejOsc, int axisXMode, float cosAlpha,
            float sinAlpha, int tPr, int cc, int xOffs) {
        // Only rejOsc 1 is range-checked; every other rejOsc passes.
        if (rejOsc != 1) {
            return true;
        }
        final float value = Float.parseFloat(content);
        switch (axisXMode) {
            case 0:
                // Example: value 12.5 with tPr 3 gives 125 + 0.6 = 125.6, which truncates to 125
                // and fits.
                return FitsChar(value * 10.0f + tPr * 0.2f);
            case 1:
                if (cosAlpha == 0) {
                    return true; // avoid dividing by zero
                }
                return FitsChar(value / (cosAlpha * 0.05f * 0.001f * cc) + tPr * 0.2f);
            case 2:
                if (sinAlpha == 0) {
                    return true; // avoid dividing by zero
                }
                return FitsChar((value + xOffs * 0.1f) / (sinAlpha * 0.05f * 0.001f * cc)
                        + tPr * 0.2f);
            default:
                return true;
        }
    }

    /** Whether the value truncated to int lies in 0..65535. */
    public static boolean FitsChar(float value) {
        // The cast truncates toward zero, so -0.9 and 65535.9 both pass. NaN casts to 0 and
        // passes.
        return (int) value >= 0 && (int) value <= 0xFFFF;
    }

    /**
     * Whether the whole field is selected on touch up.
     */
    public static boolean ShouldSelectAllOnTouchUp(boolean focusBeforeTouch, boolean moved) {
        // A touch WITHOUT movement is a tap.
        return focusBeforeTouch && !moved;
    }

    /**
     * Whether an attenuation value and its derived step fit the 0..255 byte range.
     */
    public static boolean ArkValFits(String content, int units, int maxStep) {
        // Throws on unparsable text. The step is clamped to [-units, maxStep]. Example: "3.5",
        // units 20, maxStep 40 gives step 3, units value 23, and 10^(-0.5/20)*255 ≈ 240.7, so 240.
        final double outValue = Double.parseDouble(content);
        final int stepValue = (int) outValue;
        final int min = -units;
        int step = stepValue <= maxStep ? stepValue : maxStep;
        if (step < min) {
            step = min;
        }
        final int setValueUnits = step + units;
        final int outVal = (int) ((Math.pow(10.0, -((outValue - step) / 20.0)) * 255.0));
        return setValueUnits >= 0 && setValueUnits <= 255 && outVal >= 0 && outVal <= 255;
    }

    /**
     * Whether a floating value in field units is representable as an int number of tenths.
     */
    public static boolean RoundTenthsFitsInt(String content) {
        // A comma is accepted as the decimal point here. NaN and infinities pass unchecked.
        // 214748364.8 rounds to 2147483648 tenths and fails.
        final double value = Double.parseDouble(content.trim().replace(',', '.'));
        if (!Double.isFinite(value)) {
            return true;
        }
        final long roundTenths = Math.round(value * 10);
        return roundTenths >= Integer.MIN_VALUE && roundTenths <= Integer.MAX_VALUE;
    }
}
