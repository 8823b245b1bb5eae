package com.syvador.velograph_ii;

import java.util.Random;

/**
 * Генератор случайных дефектов сварки (по seed + вид).
 */
public final class SimWeldDefects {

    public static final int CASE_ROOT_LOP     = 0;
    public static final int CASE_SIDEWALL_LOF = 1;
    public static final int CASE_PORE         = 2;
    public static final int CASE_SLAG         = 3;
    public static final int CASE_COUNT        = 4;

    /** Доли толщины: нижняя граница глубины дефекта и ширина диапазона. */
    private static final double LOF_DEPTH_MIN_FRAC    = 5.0 / 16.0;
    private static final double LOF_DEPTH_SPAN_FRAC   = 6.0 / 16.0;   // [5/16, 11/16]
    private static final double PORE_DEPTH_MIN_FRAC   = 4.0 / 16.0;
    private static final double PORE_DEPTH_SPAN_FRAC  = 8.0 / 16.0;   // [4/16, 12/16]
    private static final double SLAG_DEPTH_MIN_FRAC   = 5.0 / 16.0;
    private static final double SLAG_DEPTH_SPAN_FRAC  = 6.0 / 16.0;

    /** Разброс включений скопления вокруг общего центра по X и по глубине, мм
     *  (масштабируется {@link #ThinScale}). */
    private static final double SLAG_X_JITTER_MM   = 2.5;
    private static final double SLAG_DEPTH_JITTER_MM = 1.5;

    /** Отступ положения дефекта вдоль шва, мм. */
    private static final double ALONG_MARGIN_MM  = 30.0;

    private SimWeldDefects() {}

    private static double ClampDepth(double depth, double thicknessMm) {
        double pad = SimSceneConstants.WeldDefectGapMm(thicknessMm);
        // When pad exceeds half the thickness, the result is always thickness - pad. For example,
        // t = 10 and pad = 6 give 4 for any depth.
        return Math.min(Math.max(depth, pad), thicknessMm - pad);
    }

    private static double ThinScale(double thicknessMm) {
        // Example: 8 mm gives 0.5, and 16 mm or more gives 1.0.
        return Math.min(thicknessMm / 16.0, 1.0);
    }

    public static SimSceneConstants.Reflector[] Generate(long seed, int caseIdx, double thicknessMm) {
        // A given seed, case and thickness always yield the same reflectors. Reordering any rng
        // draw changes every generated scene.
        Random rng = new Random(seed);
        double xNominal = SimSceneConstants.WeldCenterXMm(thicknessMm);
        // Положение дефекта вдоль шва: [30, 170) мм.
        double along = ALONG_MARGIN_MM + rng.nextDouble() * 140.0;
        // The double modulo maps negative indices into 0..3, for example -1 to CASE_SLAG, so
        // default is never reached.
        switch (((caseIdx % CASE_COUNT) + CASE_COUNT) % CASE_COUNT) {
            case CASE_ROOT_LOP:    return GenRootLop(seed, rng, xNominal, thicknessMm, along);
            case CASE_SIDEWALL_LOF: return GenSidewallLof(rng, xNominal, thicknessMm, along);
            case CASE_PORE:        return GenPore(rng, xNominal, thicknessMm, along);
            case CASE_SLAG:        return GenSlag(rng, xNominal, thicknessMm, along);
            default: throw new IllegalArgumentException("unknown caseIdx=" + caseIdx);
        }
    }

    /** Минимальная глубина, на которой дефект обнаружим: не меньше заявленной
     *  и не меньше {@code volMinMm} + {@link #FIND_DEPTH_MARGIN_MM} + {@code scaleMm}.
     *  При {@code volMinMm <= 0} остаётся заявленная. */
    private static final double FIND_DEPTH_MARGIN_MM = 1.0;

    private static double FindableDepthMinMm(double declaredMin, double volMinMm, double scaleMm) {
        if (volMinMm <= 0.0) return declaredMin;
        // Example: declared 5, volMin 3, scale 1.5 gives max(5, 5.5) = 5.5.
        return Math.max(declaredMin, volMinMm + FIND_DEPTH_MARGIN_MM + scaleMm);
    }

    // --- Непровар корня --------------------
    private static SimSceneConstants.Reflector[] GenRootLop(long seed, Random rng, double xSeam,
            double t, double along) {
        // Слишком тонкая плита — вместо непровара корня генерируем непровар стенки.
        if (t < SimSceneConstants.WeldRootLopMinThicknessMm() + 1.0) {
            // A fresh Random from the same seed makes this identical to asking for
            // CASE_SIDEWALL_LOF directly. That case never recurses.
            return Generate(seed, CASE_SIDEWALL_LOF, t);
        }
        // The root reflector sits within ±1 mm of the seam, at full thickness depth.
        double xRoot = xSeam + (rng.nextDouble() * 2 - 1) * 1.0;
        return new SimSceneConstants.Reflector[] {
            new SimSceneConstants.Reflector(
                3, xRoot, t,
                Math.min(2.5, t * 0.5), along, 25.0)
        };
    }

    // --- Несплавление по стенке разделки (сторона выбирается случайно) ---
    private static SimSceneConstants.Reflector[] GenSidewallLof(Random rng, double xSeam,
            double t, double along) {
        double side = rng.nextBoolean() ? 1.0 : -1.0;
        double loMin = FindableDepthMinMm(t * LOF_DEPTH_MIN_FRAC, SimSceneConstants.WeldLofMinDepthMm(t), 0);
        // loMax is never below loMin, so the draw range is never negative. For t = 16 and a small
        // findable minimum, depth falls in [5, 11) before clamping.
        double loMax = Math.max(t * (LOF_DEPTH_MIN_FRAC + LOF_DEPTH_SPAN_FRAC), loMin);
        double depth = ClampDepth(loMin + rng.nextDouble() * (loMax - loMin), t);
        // The reflector lies on the groove wall at the chosen depth, on the randomly chosen side.
        double xEdge = xSeam + side * SimSceneConstants.WeldGrooveHalfWidthMm(depth, t);
        double a  = Math.min(4.0, t * 0.5);
        return new SimSceneConstants.Reflector[] {
            new SimSceneConstants.Reflector(
                4, xEdge, depth,
                a, along, 20.0,
                side * 30.0, 1.0, 0)
        };
    }

    // --- Пора ------------------------------
    private static SimSceneConstants.Reflector[] GenPore(Random rng, double xSeam,
            double t, double along) {
        double loMin = FindableDepthMinMm(t * PORE_DEPTH_MIN_FRAC, SimSceneConstants.WeldVolumetricMinDepthMm(t), 0);
        double loMax = Math.max(t * (PORE_DEPTH_MIN_FRAC + PORE_DEPTH_SPAN_FRAC), loMin);
        double depth = ClampDepth(loMin + rng.nextDouble() * (loMax - loMin), t);
        double extent = SimSceneConstants.WeldGrooveHalfWidthMm(depth, t) - 1.5;
        // The 0.5 mm floor keeps some lateral spread when the groove is narrower than the 1.5 mm
        // inset.
        double dx = (rng.nextDouble() * 2 - 1) * Math.max(extent, 0.5);
        return new SimSceneConstants.Reflector[] {
            new SimSceneConstants.Reflector(
                2,
                xSeam + dx, depth,
                Math.min(2.0, t * 0.5), along, 3.0)
        };
    }

    // --- Скопление шлаковых включений вокруг общего центра -------------------------
    private static SimSceneConstants.Reflector[] GenSlag(Random rng, double xSeam,
            double t, double along) {
        int count = 2 + (int)(rng.nextDouble() * 3.0);   // 2..4 включения
        double scale = ThinScale(t);
        double loMin = FindableDepthMinMm(t * SLAG_DEPTH_MIN_FRAC, SimSceneConstants.WeldVolumetricMinDepthMm(t),
                scale * SLAG_DEPTH_JITTER_MM);
        double loMax = Math.max(t * (SLAG_DEPTH_MIN_FRAC + SLAG_DEPTH_SPAN_FRAC), loMin);
        double centerDepth = ClampDepth(loMin + rng.nextDouble() * (loMax - loMin), t);
        // Общий центр скопления внутри разделки.
        double extent = SimSceneConstants.WeldGrooveHalfWidthMm(centerDepth, t) - SLAG_X_JITTER_MM;
        double centerX = xSeam + (rng.nextDouble() * 2 - 1) * Math.max(extent, 0.5);
        SimSceneConstants.Reflector[] arr = new SimSceneConstants.Reflector[count];
        for (int i = 0; i < count; i++) {
            // Собственное смещение каждого включения от общего центра.
            double sx = (rng.nextDouble() * 2 - 1) * SLAG_X_JITTER_MM * scale;
            double dz = (rng.nextDouble() * 2 - 1) * SLAG_DEPTH_JITTER_MM * scale;
            // Per-inclusion strength lies in [0.4, 1.0).
            double amplFactor = 0.4 + rng.nextDouble() * 0.6;
            // colonyId = i+1, чтобы 0 остался «одиночным» дефектом.
            arr[i] = new SimSceneConstants.Reflector(
                5,
                centerX + sx, ClampDepth(centerDepth + dz, t),
                Math.min(1.5, t * 0.35), along, 12.0,
                0.0, amplFactor, i + 1);
        }
        return arr;
    }

    /**
     * Множитель ряби амплитуды в диапазоне [0.65..1.35], детерминированный
     * по времени, seed канала и ключу ряби.
     * @param channelSeed seed канала.
     * @param flutterKey ключ ряби включения; при {@code <= 0} возвращается {@code 1.0} (без ряби).
     */
    public static double FlutterFactor(long nowNs, long channelSeed, int flutterKey) {
        if (flutterKey <= 0) return 1.0;
        // Псевдослучайное значение: дробная часть sin(t)·43758.5453.
        final double nowScale   = 0.0001237;
        double t = (double) nowNs * nowScale + (double) channelSeed * 1.61803 + flutterKey * 2.39996;
        double raw = Math.sin(t) * 43758.5453;
        // floor, unlike a cast, also gives [0, 1) for negative raw.
        double x   = raw - Math.floor(raw);   // [0..1)
        // The result lies in [0.65, 1.35). x = 0 gives 0.65, and x near 1 approaches 1.35.
        return 1.0 + ((x * 2.0 - 1.0) * 0.35);
    }
}
