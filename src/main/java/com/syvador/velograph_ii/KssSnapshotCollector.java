/*
 * Captures a frozen picture of the current device setup and echogram for the KSS trainer. collect
 * prefers the saved device parameters over the live ones and copies the echogram as unsigned
 * values. It then converts the current takt, us entry, generator, gates, VRCH curve and the chosen
 * gate's signal from raw device fields into degrees, nanoseconds, microseconds, millimetres and
 * decibels. Each snapshot is also written as indented JSON, plus a PNG copy when the snapshot
 * names one, into the app's external Documents folder. An exception during collection yields null,
 * while export failures are only logged.
 */
package com.syvador.velograph_ii;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class KssSnapshotCollector {

    private static final String TAG = "KssSnapshotCollector";

    /**
     * Returns null when the activity, the chosen parameters, or their par_trk or par_dop parts are
     * missing. A null device part from buildDeviceSnapshot does not stop collection.
     */
    public static KssFreezeSnapshot collect(VelographII_act activity) {
        if (activity == null) return null;

        try {
            // Saved parameters take precedence; the live dev_par is used only when nothing is
            // saved.
            DeviceParams effectivePar = activity.getSavedDevPar() != null
                    ? activity.getSavedDevPar()
                    : activity.dev_par;

            if (effectivePar == null || effectivePar.par_trk == null || effectivePar.par_dop == null) {
                return null;
            }

            EhogramData effectiveEho = activity.getEhogram();

            int[] ehogram = null;
            if (effectiveEho != null && effectiveEho.ehogram != null) {
                ehogram = new int[effectiveEho.ehogram.length];
                for (int i = 0; i < ehogram.length; i++) {
                    // Masking with 0xFFFF turns each element into its unsigned 16-bit value, so a
                    // stored -1 becomes 65535.
                    ehogram[i] = effectiveEho.ehogram[i] & 0xFFFF;
                }
            }

            KssDeviceSnapshot device = buildDeviceSnapshot(effectivePar, effectiveEho);

            long now = System.currentTimeMillis();

            // The constant and null arguments are the same for every snapshot built here; only the
            // timestamp, echogram and device part vary.
            KssFreezeSnapshot snapshot = new KssFreezeSnapshot(
                    1,
                    now,
                    256,
                    255,
                    ehogram,
                    null,
                    null,
                    null,
                    null,
                    device
            );

            // Export runs before the return and catches its own errors, so a failed debug write
            // never loses the snapshot.
            exportSnapshotDebugCopy(activity, snapshot);
            return snapshot;

        } catch (Exception e) {
            Log.e(TAG, "collect", e);
            return null;
        }
    }

    /**
     * Returns null when takts is missing, when the current takt index is past its end, or when
     * that takt has no generators. All indices are read as unsigned bytes, and a generator index
     * past the end falls back to generator 0.
     */
    private static KssDeviceSnapshot buildDeviceSnapshot(DeviceParams par, EhogramData eho) {
        DeviceParams.par_dop_t dop = par.par_dop;

        int tactIdx = dop.curr_tact & 0xFF;
        int usIdx = dop.curr_us & 0xFF;

        if (par.par_trk.takts == null || tactIdx >= par.par_trk.takts.length) {
            return null;
        }

        DeviceParams.par_us_t us = par.par_trk.takts[tactIdx].uss[usIdx];

        if (par.par_trk.takts[tactIdx].gens == null) {
            return null;
        }

        // alpha is stored in tenths of a degree, so 450 gives 45.0.
        float angleDeg = (us.alpha & 0xFFFF) / 10.0f;

        int genIdx = dop.curr_gen & 0xFF;
        if (genIdx >= par.par_trk.takts[tactIdx].gens.length) {
            genIdx = 0;
        }

        // len_imp counts 12.5 ns steps, rounded to whole nanoseconds. A value of 8 gives 100 ns,
        // and freqMHz is then 500 / 100 = 5.0. A zero length gives 0 MHz instead of a division by
        // zero.
        int pulseNs = (int) ((par.par_trk.takts[tactIdx].gens[genIdx].len_imp & 0xFF) * 12.5f + 0.5f);
        float freqMHz = pulseNs > 0 ? 500.0f / pulseNs : 0.0f;

        int rawTPrDevice = us.t_pr & 0xFFFF;
        // Here t_pr is scaled by 0.01, so 250 gives 2.5 µs. The raw value is logged below next to
        // the derived delay.
        float delayUs = rawTPrDevice * 0.01f;
        // x_offs is in tenths of a millimetre, so 85 gives 8.5.
        float arrowMm = (us.x_offs & 0xFFFF) * 0.1f;

        int begTicks = dop.curr_begr & 0xFFFF;
        int endTicks = dop.curr_endr & 0xFFFF;

        // The sweep window bounds go through the same tick conversion as the gates.
        float windowStartMm = ticksToMmY(par, us, begTicks);
        float windowEndMm = ticksToMmY(par, us, endTicks);

        float velocityMs = us.cc & 0xFFFF;
        float kus = us.kus & 0xFF;

        List<KssGateSnapshot> gates = new ArrayList<>();
        // At most 4 gates are taken. activeGateCount counts the enabled ones among them.
        int strbCount = us.strb != null ? us.strb.length : 0;
        int activeGateCount = 0;
        int MAX_STRB = 4;
        if (strbCount > MAX_STRB) strbCount = MAX_STRB;

        for (int i = 0; i < strbCount; i++) {
            DeviceParams.par_strb_t st = us.strb[i];
            boolean enabled = st.on_strb != 0;
            if (enabled) activeGateCount++;

            int begTickStrb = st.beg & 0xFFFF;
            // The gate end is the start plus the length in ticks. Both ends are converted
            // separately, and a negative millimetre length is clamped to 0.
            int endTickStrb = begTickStrb + (st.len & 0xFFFF);

            float startMm = ticksToMmY(par, us, begTickStrb);
            float endMm = ticksToMmY(par, us, endTickStrb);

            float lenMm = Math.max(0.0f, endMm - startMm);
            int por = st.por & 0xFF;

            gates.add(new KssGateSnapshot(i, enabled, startMm, lenMm, por));
        }

        KssDeviceSnapshot.SweepSnapshot sweep =
                new KssDeviceSnapshot.SweepSnapshot(windowStartMm, windowEndMm);

        KssDeviceSnapshot.GeneratorSnapshot generator =
                new KssDeviceSnapshot.GeneratorSnapshot(kus);

        KssDeviceSnapshot.VrchSnapshot vrch = buildVrchSnapshot(par, us);
        KssDeviceSnapshot.SignalSnapshot signal = buildSignalSnapshot(par, us, eho);

        Log.i("KSS_SNAPSHOT_DELAY",
                "angleDeg=" + angleDeg
                        + " freqMHz=" + freqMHz
                        + " arrowMm=" + arrowMm
                        + " delayUs=" + delayUs
                        + " rawSourceField=uss.t_pr"
                        + " rawTpr=" + rawTPrDevice);

        return new KssDeviceSnapshot(
                angleDeg,
                pulseNs,
                freqMHz,
                delayUs,
                arrowMm,
                sweep,
                gates,
                activeGateCount,
                velocityMs,
                generator,
                vrch,
                signal
        );
    }

    /**
     * Each tick counts as 0.5 µs. The method subtracts t_pr × 0.1, multiplies by 1e-3 and the
     * velocity cc, then scales by curr_cos_alpha and 0.1. With 200 ticks, t_pr 0, cc 3200 and a
     * cosine of 1: 100 µs, then 1e-3 × 100 × 3200 = 320, and the result is 32.0.
     */
    private static float ticksToMmY(DeviceParams par, DeviceParams.par_us_t us, int yTicks) {
        float delay_us = yTicks * 0.5f;
        float shift_us = us.t_pr * 0.1f;
        float sumDelay_us = delay_us - shift_us;
        float sumP_mm = 1e-3f * sumDelay_us * us.cc;
        return par.curr_cos_alpha * 0.1f * sumP_mm;
    }

    /**
     * An absent or disabled curve yields a snapshot that is off and has no points. Otherwise at
     * most 8 points are taken. Each time value is offset by 4 ticks before halving, so 96 gives 50
     * µs, and the gain is stored raw.
     */
    private static KssDeviceSnapshot.VrchSnapshot buildVrchSnapshot(
            DeviceParams par,
            DeviceParams.par_us_t us
    ) {
        if (us.vrch == null || us.vrch.on_vrch == 0) {
            return new KssDeviceSnapshot.VrchSnapshot(false, 0, new ArrayList<KssDeviceSnapshot.VrchPointSnapshot>());
        }

        int count = us.vrch.num_p & 0xFF;
        if (count > 8) count = 8;
        if (count < 0) count = 0;

        List<KssDeviceSnapshot.VrchPointSnapshot> points = new ArrayList<>();

        for (int i = 0; i < count; i++) {
            int t = us.vrch.time[i] & 0xFFFF;
            float delayUs = (t + 4) * 0.5f;
            float shiftUs = us.t_pr * 0.01f;
            float pMm = 1e-3f * (delayUs - shiftUs) * us.cc;
            float gainDb = us.vrch.kus[i] & 0xFFFF;

            points.add(new KssDeviceSnapshot.VrchPointSnapshot(
                    par.curr_cos_alpha * pMm,
                    gainDb
            ));
        }

        return new KssDeviceSnapshot.VrchSnapshot(true, count, points);
    }

    private static KssDeviceSnapshot.SignalSnapshot buildSignalSnapshot(
            DeviceParams par,
            DeviceParams.par_us_t us,
            EhogramData eho
    ) {
        // Prefers the gate selected in par_dop and resets an index above 3 to 0. If that gate is
        // absent or off, the first enabled gate among the first four is used. If none is enabled,
        // the index is kept, and the values below stay 0 when no echogram data exists for it.
        int strobInd = par.par_dop.curr_strob & 0xFF;

        if (strobInd < 0 || strobInd >= 4) strobInd = 0;

        if (us.strb == null || strobInd >= us.strb.length || us.strb[strobInd].on_strb == 0) {
            for (int i = 0; us.strb != null && i < Math.min(us.strb.length, 4); i++) {
                if (us.strb[i].on_strb != 0) {
                    strobInd = i;
                    break;
                }
            }
        }

        int amplIndicated = 0;
        float signalAmplDb = 0.0f;
        float signalDepthMm = 0.0f;

        try {
            if (eho != null && eho.strobData != null
                    && strobInd < eho.strobData.length
                    && us.strb != null && strobInd < us.strb.length) {

                amplIndicated = eho.strobData[strobInd].ampl & 0xFFFF;
                int por = us.strb[strobInd].por & 0xFF;

                if (por > 0 && amplIndicated > 0) {
                    // Amplitude relative to the gate threshold, in dB. An amplitude of 200 over a
                    // threshold of 100 gives 20·log10(2) ≈ 6.02, and a zero amplitude or threshold
                    // leaves 0.
                    signalAmplDb = (float) (20.0 * Math.log10((double) amplIndicated / (double) por));
                }

                int timeTicks = eho.strobData[strobInd].time & 0xFFFF;
                // Each tick counts as 0.0125 µs. 8000 ticks give 100 µs, which is halved to 50 µs
                // before 0.1 × t_pr is subtracted.
                float delayToSignal_us = (float) timeTicks * 0.0125f;
                float delaySum_us = delayToSignal_us * 0.5f - 0.1f * us.t_pr;
                float pCur_mm = 1e-3f * delaySum_us * us.cc;
                signalDepthMm = par.curr_cos_alpha * pCur_mm;
            }
        } catch (Exception ignored) {
        }

        return new KssDeviceSnapshot.SignalSnapshot(
                strobInd,
                signalAmplDb,
                signalDepthMm
        );
    }

    /**
     * Writes the JSON to Documents/kss_snapshots_debug/snapshot_tsMillis.json under external
     * files, replacing any file with the same timestamp. The PNG is copied beside it only when its
     * path is set and the file exists. The method returns silently when external storage or the
     * folder is unavailable, and other errors are only logged.
     */
    public static void exportSnapshotDebugCopy(VelographII_act activity, KssFreezeSnapshot snapshot) {
        if (activity == null || snapshot == null) return;

        try {
            File baseDir = activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
            if (baseDir == null) return;

            File outDir = new File(baseDir, "kss_snapshots_debug");
            if (!outDir.exists() && !outDir.mkdirs()) {
                return;
            }

            String fileBase = "snapshot_" + snapshot.tsMillis;
            File jsonFile = new File(outDir, fileBase + ".json");

            try (FileOutputStream fos = new FileOutputStream(jsonFile, false)) {
                byte[] data = snapshot.toJson().toString(2).getBytes(StandardCharsets.UTF_8);
                fos.write(data);
            }

            if (snapshot.pngPath != null && !snapshot.pngPath.isEmpty()) {
                File srcPng = new File(snapshot.pngPath);
                if (srcPng.exists()) {
                    File dstPng = new File(outDir, fileBase + ".png");
                    copyFile(srcPng, dstPng);
                }
            }

            Log.i(TAG, "Debug snapshot exported: " + jsonFile.getAbsolutePath());
        } catch (Exception e) {
            Log.e(TAG, "exportSnapshotDebugCopy", e);
        }
    }

    /**
     * Overwrites dst, and the copy stops at the first read that returns 0 or -1.
     */
    private static void copyFile(File src, File dst) throws Exception {
        try (FileInputStream in = new FileInputStream(src);
             FileOutputStream out = new FileOutputStream(dst, false)) {

            byte[] buf = new byte[8192];
            int r;
            while ((r = in.read(buf)) > 0) {
                out.write(buf, 0, r);
            }
        }
    }
}
