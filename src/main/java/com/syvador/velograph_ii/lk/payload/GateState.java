/*
 * Immutable gate description for the payload: a required name plus optional start and end times in
 * microseconds and a threshold percentage; InspectionPayloadV1Builder writes only the non-null
 * values.
 */
package com.syvador.velograph_ii.lk.payload;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Gate state for payload (A/B, …).
 */
public final class GateState {
    @NonNull public final String name;
    @Nullable public final Double startUs;
    @Nullable public final Double endUs;
    @Nullable public final Integer thresholdPct;

    public GateState(@NonNull String name, @Nullable Double startUs, @Nullable Double endUs, @Nullable Integer thresholdPct) {
        this.name = name;
        this.startUs = startUs;
        this.endUs = endUs;
        this.thresholdPct = thresholdPct;
    }
}
