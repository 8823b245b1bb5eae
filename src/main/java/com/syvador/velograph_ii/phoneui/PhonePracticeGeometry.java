/*
 * Splits a total width in pixels between a work pane and an ascan pane at density d; the ascan
 * pane gets whatever the work pane leaves.
 */
package com.syvador.velograph_ii.phoneui;

public final class PhonePracticeGeometry {
    public static final int MIN_ASCAN_DP = 280;
    public static final int MAX_WORK_DP = 280;
    public static final int MIN_WORK_DP = 248;

    private PhonePracticeGeometry() {
    }

    public static int WorkWidthPx(final int totalW, final float d) {
        // Example: totalW 1080, d 3 gives 360 dp, so 192 dp is clamped to 248 dp, 744 px; 840 plus
        // 744 exceeds 1080, so the width is 45 percent, 486 px, leaving 594.
        if (totalW <= 0 || d <= 0.0F) {
            return 0;
        }
        final float wDp = Math.max((float) MIN_WORK_DP,
                Math.min((float) MAX_WORK_DP,
                        120.0F + (totalW / d) * 0.20F));
        final int w = Math.round(wDp * d);
        final int aMin = Math.round(MIN_ASCAN_DP * d);
        final boolean room = totalW >= aMin + Math.round(MIN_WORK_DP * d);
        if (room) {
            return Math.min(w, totalW - aMin);
        }
        return Math.max(1,
                Math.min(totalW - 1, Math.round(totalW * 0.45F)));
    }

    public static int AscanWidthPx(final int totalW, final float d) {
        final int w = WorkWidthPx(totalW, d);
        return w <= 0 ? 0 : totalW - w;
    }

    public static int BitmapSidePx(final int n) {
        return Math.max(0, n);
    }
}
