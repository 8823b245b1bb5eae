/*
 * Immutable probe description whose three fields are all optional; InspectionPayloadV1Builder
 * writes only the non-null ones and drops the probe object entirely when none is set.
 */
package com.syvador.velograph_ii.lk.payload;

import androidx.annotation.Nullable;

/**
 * Probe state for payload (from par_dop / par_trk).
 */
public final class ProbeState {
    @Nullable public final String number;
    @Nullable public final Integer angleDeg;
    @Nullable public final Double freqMHz;

    public ProbeState(@Nullable String number, @Nullable Integer angleDeg, @Nullable Double freqMHz) {
        this.number = number;
        this.angleDeg = angleDeg;
        this.freqMHz = freqMHz;
    }
}
