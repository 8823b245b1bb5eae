/*
 * Builds a 273-byte simulated screen frame from ray-traced arrivals. Each arrival is a
 * Gaussian-enveloped tone burst with its own phase, and the arrivals are summed as complex phasors
 * together with a decaying main-bang term and seeded noise. The result is scaled by base gain and
 * time-varying gain into screen units 0..255. BuildFrame precomputes each arrival's cos/sin once,
 * scans up to four gates for their peak level and tick time, fills 256 bins, and appends a state
 * byte. Other helpers read gate values back from a frame, test a gate threshold, and measure the
 * raw envelope peak near arrivals.
 */
package com.syvador.velograph_ii;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class SignalSynth {

    /**
     * Piecewise-linear gain curve in dB over time; on is forced false unless both arrays exist,
     * timeUs has at least one point and gainDb is at least as long as timeUs.
     */
    public static final class Tvg {
        public final boolean on;
        public final double[] timeUs;
        public final double[] gainDb;
        
        /**
         * When true, times past the last point get gainDb[0] instead of the last gain.
         */
        public final boolean tailToFirst;

        public Tvg(boolean on, double[] timeUs, double[] gainDb) {
            this(on, timeUs, gainDb, false);
        }

        public Tvg(boolean on, double[] timeUs, double[] gainDb, boolean tailToFirst) {
            this.on = on && timeUs != null && gainDb != null
                    && timeUs.length >= 1 && gainDb.length >= timeUs.length;
            this.timeUs = timeUs;
            this.gainDb = gainDb;
            this.tailToFirst = tailToFirst;
        }
    }

    /**
     * Time window [begUs, endUs] plus a threshold por and a direction flag downUp; BuildFrame
     * ignores a gate that is off or whose end is not after its start.
     */
    public static final class Gate {
        public final boolean on;
        public final double begUs;
        public final double endUs;
        public final int por;
        public final int downUp;

        public Gate(boolean on, double begUs, double endUs) {
            this(on, begUs, endUs, 0, 0);
        }

        public Gate(boolean on, double begUs, double endUs, int por, int downUp) {
            this.on = on;
            this.begUs = begUs;
            this.endUs = endUs;
            this.por = por;
            this.downUp = downUp;
        }
    }

    /**
     * downUp 0 triggers when the screen byte is above por, and any other downUp value triggers
     * when it is below; for example, por 100 and byte 120 trigger only in mode 0, and a byte equal
     * to por triggers in neither mode.
     */
    public static boolean GateTriggered(
            Gate gate, int screenByte) {
        if (gate == null || !gate.on) return false;
        final boolean downMode = gate.downUp == 0;
        if (downMode) return screenByte > gate.por;
        return screenByte < gate.por;
    }

    /**
     * Matching tolerance in burst sigmas used by HasArrivalOfKindNear.
     */
    public static final double PEAK_MATCH_HALF_SIGMAS = 2.0;

    /**
     * Together with the 0.25-sigma step this scans ±2 sigma around each arrival, 17 points.
     */
    private static final int PEAK_SCAN_HALF_STEPS = 8;

    private static final double PEAK_SCAN_STEP_SIGMAS = 0.25;

    /**
     * Each screen bin is the maximum over this many subsamples spaced binFreqUs / 4 apart.
     */
    static final int BIN_SUBSAMPLES = 4;

    /**
     * Unit of the 16-bit gate time code, so the largest code 65535 maps to about 819.19 µs.
     */
    private static final double STROB_TICK_US = 0.0125;

    // Предел числа вычисляемых подвыборок в окне строба; при большем окне точки берутся с шагом.
    private static final int GATE_SCAN_MAX_POINTS = 4096;

    /**
     * Returns the largest arrival envelope (no noise, no gain) sampled on the 17-point grid around
     * each arrival inside [startUs, endUs], or 0 for no arrivals or an empty window; the main-bang
     * term is included, so windows near time 0 can peak on it.
     */
    public static double PeakArrivalEnvelope(
            SimRayTracer.Arrival[] arrivals, double startUs, double endUs, double burstMhz, boolean dualElement) {
        if (arrivals == null || arrivals.length == 0 || endUs <= startUs) return 0.0;
        final double omega = 2.0 * Math.PI * burstMhz;
        final double sigmaUs = SimSceneConstants.BurstSigmaUs(burstMhz);
        // Must match the decay used by BuildFrame so this peak agrees with the synthesized frame.
        final double mainBangDecayUs = dualElement ? 0.7 : 2.72;
        final int nA = arrivals.length;
        final double[] c = new double[nA];
        final double[] s = new double[nA];
        for (int i = 0; i < nA; i++) {
            // Phase is fixed per arrival, so the magnitude of the summed phasors makes overlapping
            // arrivals interfere according to their relative phase.
            double ph = -omega * arrivals[i].timeRawUs + arrivals[i].phaseRad;
            c[i] = Math.cos(ph);
            s[i] = Math.sin(ph);
        }
        final double step = sigmaUs * PEAK_SCAN_STEP_SIGMAS;
        final double padUs = step * PEAK_SCAN_HALF_STEPS;
        double peak = 0.0;
        for (int i = 0; i < nA; i++) {
            double centerUs = arrivals[i].timeRawUs;
            // Skips arrivals whose whole ±2-sigma scan range lies outside the window.
            if (centerUs + padUs < startUs || centerUs - padUs > endUs) continue;
            for (int k = -PEAK_SCAN_HALF_STEPS; k <= PEAK_SCAN_HALF_STEPS; k++) {
                double tUs = centerUs + k * step;
                if (tUs < startUs || tUs > endUs) continue;
                double env = ArrivalEnvelopeAt(arrivals, c, s, tUs, sigmaUs, mainBangDecayUs);
                if (env > peak) peak = env;
            }
        }
        return peak;
    }

    public static boolean HasArrivalOfKindNear(
            SimRayTracer.Arrival[] arrivals, int hitKind, double atUs, double burstMhz) {
        if (arrivals == null || Double.isNaN(atUs)) return false;
        // Tolerance is two burst sigmas plus one tick, so a gate time quantized to ticks still
        // matches its arrival.
        final double tolUs = PEAK_MATCH_HALF_SIGMAS * SimSceneConstants.BurstSigmaUs(burstMhz)
                + STROB_TICK_US;
        for (SimRayTracer.Arrival a : arrivals) {
            if (a.hitKind != hitKind) continue;
            if (Math.abs(a.timeRawUs - atUs) <= tolUs) return true;
        }
        return false;
    }

    /**
     * Each gate occupies 4 bytes: little-endian amplitude, then little-endian tick code; for
     * example, tick bytes 0x40 0x1F give 8000 ticks, which is 100 µs. An out-of-range gate or a
     * short frame gives NaN.
     */
    public static double FrameGateTimeUs(byte[] frame, int gate) {
        if (frame == null || gate < 0 || gate >= 4) return Double.NaN;
        final int o = gate * 4;
        if (frame.length < o + 4) return Double.NaN;
        final int code = (frame[o + 2] & 0xff) | ((frame[o + 3] & 0xff) << 8);
        return code * STROB_TICK_US;
    }

    /**
     * Reads the little-endian amplitude of the gate record and returns 0 for a bad gate index or a
     * too-short frame.
     */
    public static int FrameGateAmpl(byte[] frame, int gate) {
        if (frame == null || gate < 0 || gate >= 4) return 0;
        final int o = gate * 4;
        if (frame.length < o + 2) return 0;
        return (frame[o] & 0xff) | ((frame[o + 1] & 0xff) << 8);
    }

    public static byte[] BuildFrame(
            SimRayTracer.Arrival[] arrivals,
            double gkDb, Tvg tvg, Gate[] gates,
            double begBinUs, double binFreqUs, long plateId, byte stateByte) {
        // Defaults: burstMhz 2.5, then dualElement false.
        return BuildFrame(arrivals, gkDb, tvg, gates, begBinUs, binFreqUs, plateId, stateByte,
                2.5);
    }

    public static byte[] BuildFrame(
            SimRayTracer.Arrival[] arrivals,
            double gkDb, Tvg tvg, Gate[] gates,
            double begBinUs, double binFreqUs, long plateId, byte stateByte,
            double burstMhz) {
        return BuildFrame(arrivals, gkDb, tvg, gates, begBinUs, binFreqUs, plateId, stateByte,
                burstMhz, false);
    }

    public static byte[] BuildFrame(
            SimRayTracer.Arrival[] arrivals,
            double gkDb, Tvg tvg, Gate[] gates,
            double begBinUs, double binFreqUs, long plateId, byte stateByte,
            double burstMhz, boolean dualElement) {
        final double omega = 2.0 * Math.PI * burstMhz;
        final double sigmaUs = SimSceneConstants.BurstSigmaUs(burstMhz);

        final double mainBangDecayUs = dualElement ? 0.7 : 2.72;
        final int nA = arrivals == null ? 0 : arrivals.length;
        final double[] c = new double[nA];
        final double[] s = new double[nA];
        for (int i = 0; i < nA; i++) {
            double ph = -omega * arrivals[i].timeRawUs + arrivals[i].phaseRad;
            c[i] = Math.cos(ph);
            s[i] = Math.sin(ph);
        }

        // Layout: 16 bytes of gate records (4 × 4), 256 screen bins at offsets 16..271, and the
        // state byte at 272.
        byte[] frame = new byte[273];

        // binFreqUs is clamped to at least 1e-6 so the step stays positive; for example, binFreqUs
        // 0.1 gives subDtUs 0.025.
        final double subDtUs = Math.max(binFreqUs, 1e-6) / BIN_SUBSAMPLES;

        ByteBuffer bb = ByteBuffer.wrap(frame);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        for (int g = 0; g < 4; g++) {
            Gate gate = (gates != null && g < gates.length) ? gates[g] : null;
            // A missing, disabled or empty gate is written as zero amplitude and zero tick.
            if (gate == null || !gate.on || gate.endUs <= gate.begUs) {
                bb.putChar((char) 0);
                bb.putChar((char) 0);
                continue;
            }

            // lo and hi are inclusive subsample indices on the same grid as the bins; the 1e-9
            // slack keeps edges that lie exactly on a grid point. With begBinUs 0, subDtUs 0.025
            // and a gate of 1.0..1.1 µs, lo is 40 and hi is 44.
            final long lo = (long) Math.ceil((gate.begUs - begBinUs) / subDtUs - 1e-9);
            final long hi = (long) Math.floor((gate.endUs - begBinUs) / subDtUs + 1e-9);
            int bestAmpl = 0;
            double bestTimeUs = gate.begUs;
            if (hi < lo) {
                // Окно уже шага подвыборки: огибающая считается прямо в точке gate.begUs.
                bestAmpl = ScreenLevelAt(arrivals, c, s, gkDb, tvg, plateId, gate.begUs, sigmaUs,
                        mainBangDecayUs);
                bestTimeUs = gate.begUs;
            } else {
                final long span = hi - lo;
                // This stride equals ceil((span + 1) / 4096); for example, span 10000 gives stride
                // 3 and about 3334 evaluated points.
                final long subStep = (span + 1 > GATE_SCAN_MAX_POINTS)
                        ? (span + GATE_SCAN_MAX_POINTS) / GATE_SCAN_MAX_POINTS
                        : 1;
                for (long k = lo; k <= hi; k += subStep) {
                    double tUs = begBinUs + k * subDtUs;
                    int u = ScreenLevelAt(arrivals, c, s, gkDb, tvg, plateId, tUs, sigmaUs,
                            mainBangDecayUs);
                    // Strict comparison keeps the earliest time among equal maxima; every level is
                    // at least 8, so the first point always replaces the initial zero.
                    if (u > bestAmpl) {
                        bestAmpl = u;
                        bestTimeUs = tUs;
                    }
                }
            }
            bb.putChar((char) bestAmpl);
            // Tick is clamped to the 16-bit range before it is written as a char.
            int tick = (int) Math.round(bestTimeUs / STROB_TICK_US);
            if (tick < 0) tick = 0;
            if (tick > 65535) tick = 65535;
            bb.putChar((char) tick);
        }

        // Taking the maximum of four subsamples keeps echo peaks that fall between bin starts.
        for (int x = 0; x < 256; x++) {
            int u = 0;
            int baseK = x * BIN_SUBSAMPLES;
            for (int q = 0; q < BIN_SUBSAMPLES; q++) {
                double tUs = begBinUs + (baseK + q) * subDtUs;
                int v = ScreenLevelAt(arrivals, c, s, gkDb, tvg, plateId, tUs, sigmaUs, mainBangDecayUs);
                if (v > u) u = v;
            }
            frame[16 + x] = (byte) u;
        }
        // The state byte is copied unchanged into the last position.
        frame[16 + 256] = stateByte;
        return frame;
    }

    /**
     * For example, envelope 0.01 with gkDb 20 and no TVG gives gain 1, so round(1.1) + 8 = 9
     * units.
     */
    private static int ScreenLevelAt(
            SimRayTracer.Arrival[] arrivals, double[] c, double[] s,
            double gkDb, Tvg tvg, long plateId, double tUs,
            double sigmaUs, double mainBangDecayUs) {
        double env = PhysEnvelopeAt(arrivals, c, s, tUs, plateId, sigmaUs, mainBangDecayUs);
        // Уровень экрана: огибающая × усиление (ГК + ВРЧ − 20 дБ) × 110 плюс пол 8 ед., в пределах 0..255.
        final double gain = Math.pow(10.0, (gkDb + TvgDb(tvg, tUs) - 20.0) / 20.0);
        final long units = Math.round(env * gain * 110.0) + 8L;
        return units < 0 ? 0 : (units > 255 ? 255 : (int) units);
    }

    /**
     * Noise is added after the phasor magnitude, so it raises the level but does not interfere
     * with arrivals.
     */
    private static double PhysEnvelopeAt(
            SimRayTracer.Arrival[] arrivals, double[] c, double[] s, double tUs,
            long plateId, double sigmaUs, double mainBangDecayUs) {
        return ArrivalEnvelopeAt(arrivals, c, s, tUs, sigmaUs, mainBangDecayUs)
                + GrassEnvAt(tUs, plateId);
    }

    /**
     * The main bang is a real-only term 180·exp(-(t/τ)^4) for t ≥ 0 (at t = τ it is about 66.2).
     * Each arrival adds amplRel times a Gaussian of width sigma along its fixed phase, and the
     * magnitude of the sum is returned.
     */
    private static double ArrivalEnvelopeAt(
            SimRayTracer.Arrival[] arrivals, double[] c, double[] s, double tUs,
            double sigmaUs, double mainBangDecayUs) {
        double re = 0, im = 0;
        if (tUs >= 0) {
            double u = tUs / mainBangDecayUs;
            double u2 = u * u;
            double mainBang = 180.0 * Math.exp(-u2 * u2);
            re += mainBang;
        }
        if (arrivals != null) {
            final double clipUs = sigmaUs * BURST_CUTOFF_SIGMAS;
            for (int i = 0; i < arrivals.length; i++) {
                double dt = tUs - arrivals[i].timeRawUs;
                // Beyond ±4 sigma the Gaussian is below exp(-8), about 3.4e-4 of the amplitude, so
                // those terms are dropped.
                if (dt < -clipUs || dt > clipUs) continue;
                double env = arrivals[i].amplRel
                        * Math.exp(-(dt * dt) / (2.0 * sigmaUs * sigmaUs));
                re += c[i] * env;
                im += env * s[i];
            }
        }
        return Math.hypot(re, im);
    }

    private static final double BURST_CUTOFF_SIGMAS = 4.0;

    /**
     * Value noise: one hashed level per 0.2 µs knot, seeded by plateId and linearly interpolated,
     * then mapped into 0.0013..0.0052. The same plateId and time always give the same value, so
     * frames repeat; the noise is zero before time 0.
     */
    static double GrassEnvAt(double tUs, long plateId) {
        if (tUs < 0) return 0.0;
        double u = tUs / 0.2;
        long i0 = (long) Math.floor(u);
        double frac = u - i0;
        double v0 = Hash01(i0, plateId);
        double v1 = Hash01(i0 + 1, plateId);
        double v = v0 + (v1 - v0) * frac;
        return (0.25 + 0.75 * v) * 0.0052;
    }

    /**
     * Before the first point it returns gainDb[0], and between points it interpolates linearly;
     * for example, times {0, 10} with gains {0, 20} give 10 dB at 5 µs. Segments whose time does
     * not increase are skipped, and entries of gainDb beyond timeUs.length are ignored.
     */
    static double TvgDb(Tvg tvg, double tUs) {
        if (tvg == null || !tvg.on) return 0.0;
        int n = tvg.timeUs.length;
        if (tUs <= tvg.timeUs[0]) return tvg.gainDb[0];
        for (int i = 1; i < n; i++) {
            double t0 = tvg.timeUs[i - 1];
            double t1 = tvg.timeUs[i];
            if (t1 <= t0) continue;
            if (tUs <= t1) {
                double frac = (tUs - t0) / (t1 - t0);
                return tvg.gainDb[i - 1]
                        + frac * (tvg.gainDb[i] - tvg.gainDb[i - 1]);
            }
        }
        return tvg.tailToFirst ? tvg.gainDb[0] : tvg.gainDb[n - 1];
    }

    /**
     * Mixes the knot index and plateId with multiply and xor-shift steps, then scales the top 53
     * bits into a double in [0, 1).
     */
    private static double Hash01(long i, long plateId) {
        long x = i * 0x9E3779B97F4A7C15L + plateId * 0xC2B2AE3D27D4EB4FL;
        x = (x ^ (x >>> 30)) * 0xBF58476D1CE4E5B9L;
        x = (x ^ (x >>> 27)) * 0x94D049BB133111EBL;
        x = x ^ (x >>> 31);

        return ((x >>> 11) * (1.0 / (1L << 53)));
    }

    public static boolean SchemeMatchesProbe(boolean dualElement, int gen, int us) {
        // True when a dual-element probe has different generator and receiver channels, or a
        // single-element probe the same channel for both.
        return dualElement == (gen != us);
    }

    private SignalSynth() {}
}
