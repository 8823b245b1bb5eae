package com.syvador.velograph_ii.lk.payload;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * Contract for providing device state for inspection payload.
 *
 * All nullable fields must not prevent payload generation when unavailable.
 */
public interface DeviceStateProvider {

    // --- Device info ---
    @Nullable String getDeviceModel();

    @Nullable String getDeviceSerial();

    @Nullable String getAppVersion();

    // --- Task context ---
    @Nullable String getObjectName();

    @Nullable String getMaterial();

    /**
     * Thickness in millimetres; null leaves thicknessMm out of the payload context.
     */
    @Nullable Float getThicknessMm();

    // --- Setup ---
    @Nullable ProbeState getProbeState();

    @Nullable SweepState getSweepState();

    /**
     * Must return a list, possibly empty; an empty list leaves gates out of setup.
     */
    @NonNull List<GateState> getGates();

}
