package com.syvador.velograph_ii;

/**
 * One text size for the readouts of the phone lesson screen (SimPhonePractice): the largest step
 * up to 14 sp at which the readouts fit the A-scan's width side by side. Widths are measured on
 * templates with every digit replaced by the widest one, so a value that changes its digits does
 * not change the size.
 */
final class SimPhoneReadoutsFit {

    /** Largest size, and the size steps tried downwards from it. */
    static final float MAX_SP = 14f;
    static final float MIN_SP = 9f;
    static final float STEP_SP = 0.5f;

    /** Digit the templates use: the widest of the digits in the usual fonts. */
    private static final char WIDE_DIGIT = '0';

    private SimPhoneReadoutsFit() {}

    /** Measures text at sp, in pixels. */
    interface TextWidth {
        float Px(String text, float sp);
    }

    /** The value with each digit replaced by the widest digit; null gives "". */
    static String WorstTemplate(CharSequence value) {
        if (value == null) return "";
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            out.append(Character.isDigit(ch) ? WIDE_DIGIT : ch);
        }
        return out.toString();
    }

    /** True when value still has the given template, so its width at a size is unchanged. */
    static boolean SameTemplate(CharSequence value, String template) {
        return template != null && template.equals(WorstTemplate(value));
    }

    /**
     * The largest size from MAX_SP down in STEP_SP steps at which the templates of all values
     * plus fixedPx fit availPx; MIN_SP when none does. The result is always one of the steps, so
     * callers may compare sizes with ==.
     */
    static float ReadoutsSp(CharSequence[] values, int availPx, int fixedPx, TextWidth width) {
        String[] templates = new String[values == null ? 0 : values.length];
        for (int i = 0; i < templates.length; i++) templates[i] = WorstTemplate(values[i]);
        int steps = Math.round((MAX_SP - MIN_SP) / STEP_SP);
        for (int k = 0; k <= steps; k++) {
            float sp = MAX_SP - k * STEP_SP;
            float need = fixedPx;
            for (String t : templates) need += width.Px(t, sp);
            if (need <= availPx) return sp;
        }
        return MIN_SP;
    }

    /**
     * The readout groups fitted into one row: sub_top_tab (time, thickness) and sub_top_tab2 (Y,
     * X). Other groups (depth, DAC level) keep their own place when the readouts wrap.
     */
    static boolean FitGroup(int groupViewId) {
        return groupViewId == R.id.sub_top_tab || groupViewId == R.id.sub_top_tab2;
    }
}
