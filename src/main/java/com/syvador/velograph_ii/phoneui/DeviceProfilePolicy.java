package com.syvador.velograph_ii.phoneui;

/**
 * Pure rules for classifying a screen as PHONE or TABLET from pixel size and density; every path
 * returns UNKNOWN rather than guessing on invalid input.
 */
public final class DeviceProfilePolicy {

    /** 태블릿으로 보는 최소 smallest width(dp). */
    public static final int TABLET_MIN_SMALLEST_DP = 600;

    /** 비율 일치 허용 오차(%). */
    public static final int ASPECT_TOLERANCE_PERCENT = 1;

    static final int MIN_DENSITY_DPI = 72;
    static final int MAX_DENSITY_DPI = 1280;

    /**
     * Upper bound for either edge. Aspect checks multiply two edges and then 100, which can exceed
     * int, so that math is done in long.
     */
    static final int MAX_PX = 32768;

    public enum Profile { PHONE, TABLET, UNKNOWN }

    /** 화면 측정값: 크기(px)와 밀도. */
    public static final class Metrics {
        public final String source;
        public final int widthPx;
        public final int heightPx;
        public final int densityDpi;

        public Metrics(String source, int widthPx, int heightPx, int densityDpi) {
            this.source = source;
            this.widthPx = widthPx;
            this.heightPx = heightPx;
            this.densityDpi = densityDpi;
        }

        public boolean isValid() {
            return DeviceProfilePolicy.isValid(widthPx, heightPx, densityDpi);
        }

        public Profile classify() {
            return DeviceProfilePolicy.classify(widthPx, heightPx, densityDpi);
        }

        public double smallestDp() {
            return DeviceProfilePolicy.smallestDp(widthPx, heightPx, densityDpi);
        }
    }

    /** 밀도 없는 물리적 화면 크기(px). */
    public static final class Size {
        public final String source;
        public final int widthPx;
        public final int heightPx;

        public Size(String source, int widthPx, int heightPx) {
            this.source = source;
            this.widthPx = widthPx;
            this.heightPx = heightPx;
        }

        public boolean isValid() {
            return isValidPx(widthPx, heightPx);
        }
    }

    private DeviceProfilePolicy() {
    }

    /** 휴대전화/태블릿 분류를 위한 한 번의 읽기 값. */
    public static final class Reading {
        /** 화면 측정값. 읽지 못했으면 null. */
        public final Metrics display;
        /** 물리 모드 크기 (비율 확인용). */
        public final Size physical;
        /** Configuration의 densityDpi. */
        public final int uiDensityDpi;
        /** Configuration의 fontScale. 읽지 못했으면 NaN. */
        public final float fontScale;
        /** 진단용 메모. */
        public final String note;
        /** false이면 프로파일은 항상 UNKNOWN입니다. */
        public final boolean displayConfirmed;
        private final Profile profile;

        public Reading(Metrics display, Size physical, int uiDensityDpi, float fontScale, String note) {
            this(display, physical, uiDensityDpi, fontScale, note, true);
        }

        public Reading(Metrics display, Size physical, int uiDensityDpi, float fontScale,
                       String note, boolean displayConfirmed) {
            this.display = display;
            this.physical = physical;
            this.uiDensityDpi = uiDensityDpi;
            this.fontScale = fontScale;
            this.note = note;
            this.displayConfirmed = displayConfirmed;
            // The profile is fixed at construction from final fields, so profile() always matches
            // the other fields; an unconfirmed display forces UNKNOWN even when the sizes would
            // classify.
            this.profile = displayConfirmed
                    ? classify(display, physical, uiDensityDpi)
                    : Profile.UNKNOWN;
        }

        /** 측정값 없이 메모만 담은 읽기 값. */
        public static Reading unavailable(String note) {
            // With no display, profile() is UNKNOWN; the zero density and NaN font scale only mark
            // that nothing was read.
            return new Reading(null, null, 0, Float.NaN, note);
        }

        /** 생성 시 classify(display, physical, uiDensityDpi)로 정해진 프로파일. */
        public Profile profile() {
            return profile;
        }

        /** 두 크기가 모두 유효하고 비율이 일치할 때만 true. */
        public boolean aspectAgrees() {
            return display != null && physical != null
                    && display.isValid() && physical.isValid()
                    && DeviceProfilePolicy.aspectAgrees(display.widthPx, display.heightPx,
                    physical.widthPx, physical.heightPx);
        }

        /** 표시 밀도가 UI 밀도와 같을 때만 true. */
        public boolean densityAgrees() {
            // False when display is null, even if uiDensityDpi is 0.
            return display != null && display.densityDpi == uiDensityDpi;
        }
    }

    static boolean isValidPx(int widthPx, int heightPx) {
        return widthPx > 0 && heightPx > 0
                && widthPx <= MAX_PX && heightPx <= MAX_PX;
    }

    public static boolean isValid(int widthPx, int heightPx, int densityDpi) {
        return isValidPx(widthPx, heightPx)
                && densityDpi >= MIN_DENSITY_DPI && densityDpi <= MAX_DENSITY_DPI;
    }

    /** 두 크기의 긴 변/짧은 변 비율이 1% 이내로 같으면 true. */
    public static boolean aspectAgrees(int aWidthPx, int aHeightPx, int bWidthPx, int bHeightPx) {
        if (!isValidPx(aWidthPx, aHeightPx) || !isValidPx(bWidthPx, bHeightPx)) {
            return false;
        }
        long aLong = Math.max(aWidthPx, aHeightPx);
        long aShort = Math.min(aWidthPx, aHeightPx);
        long bLong = Math.max(bWidthPx, bHeightPx);
        long bShort = Math.min(bWidthPx, bHeightPx);
        // Cross-multiplying avoids division. The tolerance is measured against b's ratio. For
        // example, 1080x2400 against 1080x2412 gives |2592000 - 2604960| * 100 = 1296000 <=
        // 2604960, so they agree (about 0.5%).
        return Math.abs(aLong * bShort - bLong * aShort) * 100L <= bLong * aShort;
    }

    /** 짧은 변의 dp 값. 유효하지 않으면 NaN. */
    public static double smallestDp(int widthPx, int heightPx, int densityDpi) {
        if (!isValid(widthPx, heightPx, densityDpi)) {
            return Double.NaN;
        }
        // For example, a 1080 px short edge at 420 dpi gives 1080 * 160 / 420 ≈ 411.4 dp.
        return Math.min(widthPx, heightPx) * 160.0 / densityDpi;
    }

    public static Profile classify(int widthPx, int heightPx, int densityDpi) {
        if (!isValid(widthPx, heightPx, densityDpi)) {
            return Profile.UNKNOWN;
        }
        // smallestDp() >= TABLET_MIN_SMALLEST_DP with no floating-point rounding at the boundary.
        long shortEdgeTimes160 = (long) Math.min(widthPx, heightPx) * 160L;
        long tabletThreshold = (long) densityDpi * TABLET_MIN_SMALLEST_DP;
        // A smallest width of exactly 600 dp counts as TABLET. For example, 1200 px at 320 dpi
        // gives 192000 on both sides.
        return shortEdgeTimes160 < tabletThreshold ? Profile.PHONE : Profile.TABLET;
    }

    /**
     * 두 크기가 유효하고, 표시 밀도가 UI 밀도와 같고, 비율이 일치할 때만 분류합니다.
     * 그 밖에는 UNKNOWN.
     */
    public static Profile classify(Metrics display, Size physical, int uiDensityDpi) {
        if (display == null || physical == null) {
            return Profile.UNKNOWN;
        }
        if (!display.isValid() || !physical.isValid()) {
            return Profile.UNKNOWN;
        }
        // dp is computed from display.densityDpi, so a mismatch with the UI density would classify
        // in units the UI does not use.
        if (display.densityDpi != uiDensityDpi) {
            return Profile.UNKNOWN;
        }
        if (!aspectAgrees(display.widthPx, display.heightPx,
                physical.widthPx, physical.heightPx)) {
            return Profile.UNKNOWN;
        }
        return display.classify();
    }
}
