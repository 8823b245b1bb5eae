/*
 * Keeps, for each of up to four strobes, the highest-amplitude reading seen since the last reset,
 * fed one echogram frame at a time through updateFromEhogram. Each frame is read against the
 * current tact and transducer settings in DeviceParams. An enabled strobe with nonzero amplitude
 * and time replaces its stored snapshot only when its raw amplitude is strictly higher. Callers
 * read results through hasPeak or getPeakForStrobe, and reset empties every slot.
 */
package com.syvador.velograph_ii;

import android.util.Log;

import java.util.Locale;

public class VrchAutoPeakTracker {

    private static final String TAG = "VRCH_AUTO_PEAK";
    /**
     * Indexed by strobe number. A null slot means no peak since the last reset, and the fixed
     * length of 4 also caps usedStrobes.
     */
    private final PeakSnapshot[] peakByStrobe = new PeakSnapshot[4];

    public void reset(String reason) {
        for (int i = 0; i < peakByStrobe.length; i++) {
            peakByStrobe[i] = null;
        }
        Log.i(TAG, "reset: reason=" + reason);
    }

    /**
     * An out-of-range index gives false rather than an exception.
     */
    public boolean hasPeak(int strobeIdx) {
        return strobeIdx >= 0 && strobeIdx < peakByStrobe.length
                && peakByStrobe[strobeIdx] != null
                && peakByStrobe[strobeIdx].valid;
    }

    /**
     * Returns null both for an out-of-range index and for a slot with no peak yet.
     */
    public PeakSnapshot getPeakForStrobe(int strobeIdx) {
        if (strobeIdx < 0 || strobeIdx >= peakByStrobe.length) return null;
        return peakByStrobe[strobeIdx];
    }

    public void updateFromEhogram(
            EhogramData cur_ehogram,
            DeviceParams pDevParams,
            long frameCounter,
            long frameTimestampMs
    ) {
        // Any missing input leaves the stored peaks untouched rather than clearing them.
        if (cur_ehogram == null ||
                cur_ehogram.strobData == null ||
                pDevParams == null ||
                pDevParams.par_trk == null ||
                pDevParams.par_dop == null) {
            return;
        }

        // Both indices are masked to 0..255; only the tact index is bounds-checked against takts
        // before use.
        int ind_tekgr = pDevParams.par_dop.curr_tact & 0xFF;
        int ind_tek_us = pDevParams.par_dop.curr_us & 0xFF;
        if (pDevParams.par_trk.takts == null ||
                ind_tekgr >= pDevParams.par_trk.takts.length) {
            return;
        }

        DeviceParams.par_us_t pUs = pDevParams.par_trk.takts[ind_tekgr].uss[ind_tek_us];
        if (pUs == null || pUs.strb == null) return;

        // Takes the smallest of the configured strobes, the echogram strobes and 4, so indexing
        // pUs.strb, strobData and peakByStrobe stays in range.
        int usedStrobes = Math.min(
                Math.min(pUs.strb.length, cur_ehogram.strobData.length),
                4);

        for (int strobeIdx = 0; strobeIdx < usedStrobes; strobeIdx++) {
            if (pUs.strb[strobeIdx].on_strb == 0) continue;

            // Raw values are masked to 0..65535; a zero amplitude or zero time is skipped below.
            int ampRaw = cur_ehogram.strobData[strobeIdx].ampl & 0xFFFF;
            int timeRaw = cur_ehogram.strobData[strobeIdx].time & 0xFFFF;
            if (ampRaw <= 0 || timeRaw <= 0) continue;

            PeakSnapshot previous = peakByStrobe[strobeIdx];
            // The comparison is strict, so on equal amplitude the earlier frame's snapshot is
            // kept.
            if (previous != null && ampRaw <= previous.maxAmplRaw) continue;

            // Worked numbers: ampRaw 255 gives 100%, 128 gives about 50.2%; timeRaw 800 × 0.0125
            // gives 10 µs.
            float amplitudePercent = ampRaw * 100.0f / 255.0f;
            float peakTimeUs = timeRaw * 0.0125f;
            // Half the time minus t_pr × 0.01, scaled by 0.001 × cc and by curr_cos_alpha. With
            // timeRaw 8000 (100 µs), t_pr 0, cc 5900 and cos 1, this gives 0.5 × 100 × 0.001 ×
            // 5900 = 295.
            float depthMm = pDevParams.curr_cos_alpha *
                    (0.5f * peakTimeUs - pUs.t_pr * 0.01f) * 0.001f * pUs.cc;

            // Records time and amplitude of every enabled strobe from this same frame; disabled
            // strobes and slots past usedStrobes stay 0.
            int[] companionTimeRaw = new int[4];
            int[] companionAmplRaw = new int[4];
            for (int otherIdx = 0; otherIdx < usedStrobes; otherIdx++) {
                if (pUs.strb[otherIdx].on_strb == 0) continue;
                companionTimeRaw[otherIdx] = cur_ehogram.strobData[otherIdx].time & 0xFFFF;
                companionAmplRaw[otherIdx] = cur_ehogram.strobData[otherIdx].ampl & 0xFFFF;
            }

            peakByStrobe[strobeIdx] = new PeakSnapshot(
                    ampRaw,
                    amplitudePercent,
                    timeRaw,
                    peakTimeUs,
                    depthMm,
                    frameCounter,
                    frameTimestampMs,
                    true,
                    companionTimeRaw,
                    companionAmplRaw
            );

            Log.i(TAG, "peak update: strobe=" + strobeIdx +
                    " amplRaw=" + ampRaw +
                    " amplPct=" + String.format(Locale.US, "%.4f", amplitudePercent) +
                    " timeRaw=" + timeRaw +
                    " timeUs=" + String.format(Locale.US, "%.4f", peakTimeUs) +
                    " depthMm=" + String.format(Locale.US, "%.4f", depthMm) +
                    " frameCounter=" + frameCounter +
                    " frameTsMs=" + frameTimestampMs);
        }
    }

    /**
     * One stored maximum plus the companion readings of the frame it came from. This class always
     * creates it with valid set to true.
     */
    public static class PeakSnapshot {
        public final int maxAmplRaw;
        public final float maxAmplPct;
        public final int timeRaw;
        public final float timeUs;
        public final float depthMm;
        public final long frameCounter;
        public final long frameTimestampMs;
        public final boolean valid;
        public final int[] companionTimeRaw;
        public final int[] companionAmplRaw;

        PeakSnapshot(
                int maxAmplRaw,
                float maxAmplPct,
                int timeRaw,
                float timeUs,
                float depthMm,
                long frameCounter,
                long frameTimestampMs,
                boolean valid,
                int[] companionTimeRaw,
                int[] companionAmplRaw
        ) {
            this.maxAmplRaw = maxAmplRaw;
            this.maxAmplPct = maxAmplPct;
            this.timeRaw = timeRaw;
            this.timeUs = timeUs;
            this.depthMm = depthMm;
            this.frameCounter = frameCounter;
            this.frameTimestampMs = frameTimestampMs;
            this.valid = valid;
            this.companionTimeRaw = normalizeCompanion(companionTimeRaw);
            this.companionAmplRaw = normalizeCompanion(companionAmplRaw);
        }

        /**
         * A length-4 array is kept as the same reference. Any other array is copied into a new
         * length-4 array, padded with zeros or truncated, and null gives four zeros.
         */
        private static int[] normalizeCompanion(int[] values) {
            if (values != null && values.length == 4) return values;
            int[] result = new int[4];
            if (values != null) {
                System.arraycopy(values, 0, result, 0, Math.min(values.length, result.length));
            }
            return result;
        }
    }
}
