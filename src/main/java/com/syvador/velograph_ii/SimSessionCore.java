/*
 * Turns the simulator session settings in Params into the inputs SignalSynth needs, and builds
 * oscilloscope frames from ray-tracer arrivals without any Android UI. BuildOscFrame checks that
 * the scheme matches the probe and applies time-varying flutter to the arrivals. It then rebuilds
 * the TVG curve and four gates from Params, and passes the sweep start and bin width derived from
 * ticks and stepR. The gate queries share the same Params and scheme check. The other helpers
 * convert ticks to microseconds, solve a KUS for a target level and decide when a weld sweep needs
 * replacing. Every member is static, and the only shared value is the constant empty arrival
 * array.
 */
package com.syvador.velograph_ii;

/** Доменные правила симулятора без Android UI. */
public final class SimSessionCore {
    public static final int KUS_MIN_DB = 0;
    public static final int KUS_MAX_DB = 84;

    /**
     * Used in place of the arrivals when the scheme does not match, so the frame is still built
     * but has no echoes and needs no new array.
     */
    private static final SimRayTracer.Arrival[] NO_ARRIVALS = new SimRayTracer.Arrival[0];

    private SimSessionCore() {}

    /**
     * A mutable settings bag filled by the caller, with fixed sizes of up to eight TVG points and
     * exactly four gates; tick fields are in 0.1 µs units, as BuildGates and SweepBegUs show.
     */
    public static final class Params {
        public double kusDb;
        public boolean vrchOn;
        public int vrchNumP;
        public final int[] vrchTimeRawUs = new int[8];
        public final int[] vrchGainDb = new int[8];

        public final boolean[] gateOn = new boolean[4];
        public final int[] gateBegTicks = new int[4];
        public final int[] gateLenTicks = new int[4];
        public final int[] gatePor = new int[4];
        public final int[] gateDownUp = new int[4];

        public int begrTicks;
        public int stepR;
        public int currGen;
        public int currUs;
    }

    /**
     * A replacement sweep from WeldSweepFix; begrTicks and endrTicks are in 0.1 µs ticks.
     */
    public static final class Sweep {
        public final int begrTicks;
        public final int stepR;
        public final int endrTicks;

        Sweep(int begrTicks, int stepR, int endrTicks) {
            this.begrTicks = begrTicks;
            this.stepR = stepR;
            this.endrTicks = endrTicks;
        }
    }

    /**
     * The peak time measured from the sweep start and the full sweep length, both in µs.
     */
    public static final class PeakPos {
        public final float sweepTimeUs;
        public final float fullOscLenUs;

        PeakPos(float sweepTimeUs, float fullOscLenUs) {
            this.sweepTimeUs = sweepTimeUs;
            this.fullOscLenUs = fullOscLenUs;
        }

        public boolean Visible() {
            // The range check includes both ends; a NaN time makes both comparisons false, so it
            // counts as visible.
            return !(sweepTimeUs < 0f || sweepTimeUs > fullOscLenUs);
        }
    }

    // --- TVG ---
    public static SignalSynth.Tvg BuildTvg(Params p) {
        if (!p.vrchOn) return null;
        // vrchNumP is clamped to 0..8, so a negative count gives null and a count above 8 uses
        // only eight points.
        int n = Math.min(Math.max(p.vrchNumP, 0), 8);
        if (n < 1) return null;
        double[] tus = new double[n];
        double[] gdb = new double[n];
        for (int i = 0; i < n; i++) {
            // Each raw time is shifted by 4.0 µs, so raw 10 becomes 14.0; the last Tvg argument is
            // true only when all eight points are used.
            tus[i] = p.vrchTimeRawUs[i] + 4.0;
            gdb[i] = p.vrchGainDb[i];
        }
        return new SignalSynth.Tvg(true, tus, gdb, n == 8);
    }

    // --- строб (тики в мкс) ---
    public static SignalSynth.Gate[] BuildGates(Params p) {
        SignalSynth.Gate[] g = new SignalSynth.Gate[4];
        for (int i = 0; i < 4; i++) {
            // Ticks become µs at 0.1 each, so begin 100 and length 50 make a gate from 10.0 to
            // 15.0 µs.
            g[i] = new SignalSynth.Gate(p.gateOn[i],
                    p.gateBegTicks[i] * 0.1,
                    (p.gateBegTicks[i] + p.gateLenTicks[i]) * 0.1,
                    p.gatePor[i], p.gateDownUp[i]);
        }
        return g;
    }

    public static byte[] BuildOscFrame(
            SimRayTracer.Arrival[] arrivals,
            Params p,
            long nowNs,
            long phaseRawEpoch,
            double freqMhz,
            boolean dualElement,
            byte batteryLevel) {
        boolean schemeOk = SignalSynth.SchemeMatchesProbe(dualElement, p.currGen, p.currUs);
        SimRayTracer.Arrival[] visible = schemeOk ? ApplySlagFlutter(arrivals, nowNs, phaseRawEpoch) : NO_ARRIVALS;
        // TVG and gates are rebuilt from p on every call, so a change to Params shows up in the
        // next frame.
        return SignalSynth.BuildFrame(
                visible, p.kusDb, BuildTvg(p), BuildGates(p), SweepBegUs(p.begrTicks),
                BinWidthUs(p.stepR), GrassEpoch(phaseRawEpoch), batteryLevel, freqMhz, dualElement);
    }

    public static byte[] BuildPreTvgFrame(
            SimRayTracer.Arrival[] arrivals,
            double kusDb,
            int begrTicks,
            int stepR,
            long phaseRawEpoch,
            double freqMhz,
            boolean dualElement) {
        // Builds the frame without TVG or gates and with battery level 0, skips the scheme check
        // and flutter, and passes the arrivals unchanged.
        return SignalSynth.BuildFrame(
                arrivals, kusDb, null, null, SweepBegUs(begrTicks),
                BinWidthUs(stepR), GrassEpoch(phaseRawEpoch), (byte) 0, freqMhz, dualElement);
    }

    /** Эпоха зерна шума: сырая фаза, делённая на 4. */
    public static long GrassEpoch(long phaseRawEpoch) {
        // Integer division truncates toward zero, so raw phases 0..3 share epoch 0, 7 gives 1 and
        // -1 gives 0.
        return phaseRawEpoch / 4L;
    }

    public static SimRayTracer.Arrival[] ApplySlagFlutter(
            SimRayTracer.Arrival[] in, long nowNs, long phaseRawEpoch) {
        boolean flutter = false;
        // When no arrival has a positive flutterKey, the input array itself is returned rather
        // than a copy.
        for (SimRayTracer.Arrival a : in) if (a.flutterKey > 0) { flutter = true; break; }
        if (!flutter) return in;
        long epoch = GrassEpoch(phaseRawEpoch);
        // Arrivals without flutter are carried over as the same objects; only the fluttered ones
        // are replaced through WithAmplitude.
        SimRayTracer.Arrival[] out = new SimRayTracer.Arrival[in.length];
        for (int i = 0; i < in.length; i++) {
            SimRayTracer.Arrival a = in[i];
            if (a.flutterKey > 0) {
                // The factor depends on both the time nowNs and the noise epoch.
                a = a.WithAmplitude(a.amplRel * SimWeldDefects.FlutterFactor(nowNs, epoch, a.flutterKey));
            }
            out[i] = a;
        }
        return out;
    }

    /** Пиковая огибающая эхо-сигналов внутри строба. */
    public static double GatePeakEnvelope(SimRayTracer.Arrival[] arrivals, Params p, int gate, double freqMhz,
            boolean dualElement) {
        // Returns 0 for null arrivals, a gate index outside 0..3, a scheme mismatch or a gate that
        // is off.
        if (arrivals == null || gate < 0 || gate >= 4 || !SignalSynth.SchemeMatchesProbe(dualElement, p.currGen, p.currUs)) return 0;
        SignalSynth.Gate g = BuildGates(p)[gate];
        if (!g.on) return 0;
        // Флаттер берётся по верхней границе, а не по одному случайному значению.
        SimRayTracer.Arrival[] worst = WorstCaseFlutter(arrivals);
        return SignalSynth.PeakArrivalEnvelope(worst, g.begUs, g.endUs, freqMhz, dualElement);
    }

    private static SimRayTracer.Arrival[] WorstCaseFlutter(SimRayTracer.Arrival[] in) {
        boolean any = false;
        for (SimRayTracer.Arrival a : in) if (a.flutterKey > 0) { any = true; break; }
        if (!any) return in;
        SimRayTracer.Arrival[] out = new SimRayTracer.Arrival[in.length];
        for (int i = 0; i < in.length; i++) {
            SimRayTracer.Arrival a = in[i];
            // The fixed factor 1.35 turns amplRel 0.5 into 0.675; when no arrival flutters, the
            // input array is returned as is.
            if (a.flutterKey > 0) a = a.WithAmplitude(a.amplRel * 1.35);
            out[i] = a;
        }
        return out;
    }

    /** КУС, при котором сигнал с относительной амплитудой relAmp достигает уровня targetPct. */
    public static double KusForTargetLevel(double relAmp, double targetPct) {
        // Worked example: relAmp 0.5 and targetPct 63 give body 55, and 55/(0.5*110) = 1, so the
        // log is 0 and the result is 20 dB; the result is NaN when relAmp ≤ 0 or targetPct ≤ 8.
        double body = targetPct - 8.0;
        if (relAmp <= 0 || body <= 0) return Double.NaN;
        double db = 20.0 * Math.log10(body / (relAmp * 110.0));
        return 20.0 + db;
    }

    public static boolean GateShowsDefect(byte[] frame, SimRayTracer.Arrival[] arrivals, Params p, int gate,
            double freqMhz, boolean dualElement) {
        // A bad gate index or a scheme mismatch returns false before the frame is read.
        if (gate < 0 || gate >= 4 || !SignalSynth.SchemeMatchesProbe(dualElement, p.currGen, p.currUs)) return false;
        // A defect needs both a triggered gate in the frame and an arrival of kind 4 near the
        // frame's gate time: within two burst sigmas at freqMhz plus one tick.
        if (!SignalSynth.GateTriggered(BuildGates(p)[gate], SignalSynth.FrameGateAmpl(frame, gate))) return false;
        return SignalSynth.HasArrivalOfKindNear(arrivals, 4, SignalSynth.FrameGateTimeUs(frame, gate),
                freqMhz);
    }

    // --- окно развёртки для сварного шва: если худшее эхо не помещается в развёртку,
    //     возвращается исправленная развёртка по толщине шва, иначе null ---
    public static Sweep WeldSweepFix(int sample, double weldThickMm, int begrTicks, int stepR) {
        // Only sample 2 gets a correction.
        if (sample != 2) return null;
        double worstUs = SimSceneConstants.WeldWorstEchoUs(weldThickMm);
        // Compares the sweep end (start plus 256 bins) with the worst echo; for example begr 0 and
        // stepR 3 reach 51.2 µs, and an echo at or below that returns null.
        boolean covered = SweepBegUs(begrTicks) + (stepR + 1) * 256 * 0.05 >= worstUs;
        if (covered) return null;
        int fixStepR = SimSceneConstants.WeldStepRForThickness(weldThickMm);
        // The end is in 0.1 µs ticks. For example, fixStepR 3 gives 512 ticks, which is 51.2 µs
        // and matches 256 bins.
        return new Sweep(0, fixStepR, (fixStepR + 1) * 128);
    }

    public static PeakPos PeakPosition(double deltaPathUs, int begrTicks, int stepR) {
        // Computed in float: a path of 30 µs with begr 100 gives 20.0 µs, and stepR 3 gives a
        // length over 255 bins of 51.0 µs.
        float peakSweepUs = (float) deltaPathUs - begrTicks * 0.1F;
        float fullOscLen = (stepR + 1) * 255 * 0.05F;
        return new PeakPos(peakSweepUs, fullOscLen);
    }

    public static double BinWidthUs(int stepR) {
        // stepR 0 gives 0.05 µs per bin and stepR 3 gives 0.2 µs.
        return (stepR + 1) * 0.05;
    }

    public static double SweepBegUs(int begrTicks) {
        return begrTicks * 0.1;
    }
}
