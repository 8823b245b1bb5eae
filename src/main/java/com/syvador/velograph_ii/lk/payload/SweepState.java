package com.syvador.velograph_ii.lk.payload;

import androidx.annotation.Nullable;

/**
 * Sweep state for payload (from par_dop.curr_begr/curr_endr and sampling frequency).
 */
public final class SweepState {
    @Nullable public final Double startUs;
    @Nullable public final Double endUs;

    /**
     * Both bounds are in microseconds; null bounds are omitted, and an empty sweep is dropped.
     */
    public SweepState(@Nullable Double startUs, @Nullable Double endUs) {
        this.startUs = startUs;
        this.endUs = endUs;
    }
}
