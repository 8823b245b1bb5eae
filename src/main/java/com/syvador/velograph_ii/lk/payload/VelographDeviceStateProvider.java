/*
 * Maps the latest instrument parameter snapshot into the payload's probe, sweep, gate and
 * thickness states. Each snapshot-based getter fetches the snapshot from InstrumentStateRepository
 * afresh, so a build sees whatever was stored last. Each returns null or an empty list when the
 * snapshot is missing, not loaded, or lacks the parts it needs. Probe and gate data are read only
 * for takt 0 and us 0 or 1. Model and app version are constants, material and object name are
 * always null, and the serial is read through DeviceInfoProvider.
 */
package com.syvador.velograph_ii.lk.payload;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syvador.velograph_ii.DeviceInfoProvider;
import com.syvador.velograph_ii.DeviceParams;

import java.util.ArrayList;
import java.util.List;

/**
 * DeviceStateProvider implementation backed by DeviceInfoProvider (serial number)
 * and InstrumentStateRepository (instrument parameters).
 */
public final class VelographDeviceStateProvider implements DeviceStateProvider {

    /**
     * Holds the application context, so the provider does not keep an Activity alive.
     */
    private final Context context;

    public VelographDeviceStateProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    @Nullable
    @Override
    public String getDeviceModel() {
        return "Velograph II";
    }

    @Nullable
    @Override
    public String getDeviceSerial() {
        // A new DeviceInfoProvider is created on every call; any exception, or a null or empty
        // serial, yields null, so payload building continues without a serial.
        try {
            DeviceInfoProvider provider = new DeviceInfoProvider(context);
            String s = provider.getSerialNumber();
            if (s != null && !s.isEmpty()) return s;
        } catch (Exception ignored) { }
        return null;
    }

    @Nullable
    @Override
    public String getAppVersion() {
        return "1.6006";
    }

    @Nullable
    @Override
    public ProbeState getProbeState() {
        DeviceParams snap = InstrumentStateRepository.getInstance(context).getSnapshot();
        if (snap == null || !snap.par_loaded || snap.par_trk == null || snap.par_dop == null) return null;
        // & 0xff keeps the low eight bits as a non-negative int before the range check below and
        // the array indexing.
        int takt = snap.par_dop.curr_tact & 0xff;
        int us = snap.par_dop.curr_us & 0xff;
        // only takt 0 and transducers 0..1 are supported
        if (takt >= 1 || us >= 2) return null;
        DeviceParams.par_us_t ust = snap.par_trk.takts[takt].uss[us];
        String number = (snap.probe_name != null && !snap.probe_name.isEmpty()) ? snap.probe_name : null;
        // alpha is cast to int before the integer division, so 455 gives 45; a negative alpha
        // leaves the angle null.
        Integer angleDeg = (ust.alpha >= 0) ? (int) ust.alpha / 10 : null;
        Double freqMHz = null;
        // Frequency is reported only when the bit with value 4 of par_version is set and dgs_on is
        // 1; it is probe_freq divided by 10, so 25 gives 2.5.
        if ((snap.par_version & 4) != 0 && snap.par_dop.dgs.dgs_on == 1) {
            freqMHz = (double) snap.par_dop.dgs.probe_freq / 10.0;
        }
        return new ProbeState(number, angleDeg, freqMHz);
    }

    @Nullable
    @Override
    public SweepState getSweepState() {
        DeviceParams snap = InstrumentStateRepository.getInstance(context).getSnapshot();
        if (snap == null || !snap.par_loaded || snap.par_dop == null) return null;
        // & 0xFFFF treats the begin and end sample counts as unsigned 16-bit values before
        // samplesToUs converts them; 1000 samples become 100.0 µs.
        double startUs = InspectionPayloadV1Builder.samplesToUs(snap.par_dop.curr_begr & 0xFFFF);
        double endUs = InspectionPayloadV1Builder.samplesToUs(snap.par_dop.curr_endr & 0xFFFF);
        return new SweepState(startUs, endUs);
    }

    @NonNull
    @Override
    public List<GateState> getGates() {
        List<GateState> out = new ArrayList<>();
        DeviceParams snap = InstrumentStateRepository.getInstance(context).getSnapshot();
        if (snap == null || !snap.par_loaded || snap.par_trk == null || snap.par_dop == null) return out;
        int takt = snap.par_dop.curr_tact & 0xff;
        int us = snap.par_dop.curr_us & 0xff;
        // only takt 0 and transducers 0..1 are supported
        if (takt >= 1 || us >= 2) return out;
        DeviceParams.par_us_t ust = snap.par_trk.takts[takt].uss[us];
        String[] names = { "A", "B", "C", "D" };
        for (int i = 0; i < 4 && i < names.length; i++) {
            // Gates with on_strb 0 are skipped, so the list holds only enabled gates, each named A
            // to D by its slot index.
            if (ust.strb[i].on_strb == 0) continue;
            int beg = ust.strb[i].beg & 0xFFFF;
            int len = ust.strb[i].len & 0xFFFF;
            double startUs = InspectionPayloadV1Builder.samplesToUs(beg);
            // The end is begin plus length in samples, so beg 200 and len 50 give 20.0 to 25.0 µs.
            double endUs = InspectionPayloadV1Builder.samplesToUs(beg + len);
            // Scales the 0..255 por value to a percentage with integer division: 128 gives 12800 /
            // 255 = 50, and 255 gives 100.
            int thresholdPct = ((int) ust.strb[i].por & 0xFF) * 100 / 255;
            out.add(new GateState(names[i], startUs, endUs, thresholdPct));
        }
        return out;
    }

    @Nullable
    @Override
    public Float getThicknessMm() {
        DeviceParams snap = InstrumentStateRepository.getInstance(context).getSnapshot();
        // Thickness is reported only when thick.on_thick is exactly 1.
        if (snap == null || !snap.par_loaded || snap.par_dop == null || snap.par_dop.thick.on_thick != 1) return null;
        int v = snap.par_dop.thick.thick_val & 0xFFFF;
        // Raw values below 20 give null; otherwise the value is divided by 10, so 125 becomes
        // 12.5.
        if (v < 20) return null;
        return (float) v / 10f;
    }

    @Nullable
    @Override
    public String getMaterial() {
        return null;
    }

    @Nullable
    @Override
    public String getObjectName() {
        return null;
    }
}
