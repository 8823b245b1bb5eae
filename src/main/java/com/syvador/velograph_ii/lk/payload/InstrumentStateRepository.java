package com.syvador.velograph_ii.lk.payload;

import android.content.Context;

import com.syvador.velograph_ii.DeviceParams;

/**
 * Thread-safe holder for the latest DeviceParams snapshot.
 * Read by VelographDeviceStateProvider.
 */
public final class InstrumentStateRepository {

    /**
     * volatile is required so the double-checked locking in getInstance publishes a fully built
     * instance.
     */
    private static volatile InstrumentStateRepository instance;
    private static final Object LOCK = new Object();

    private volatile DeviceParams snapshot;

    /**
     * Only the first call's context is used, and the constructor keeps nothing from it.
     */
    public static InstrumentStateRepository getInstance(Context context) {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new InstrumentStateRepository(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private InstrumentStateRepository(Context context) {
        // context is not retained
    }

    /** Replaces the current snapshot. */
    public void updateFrom(DeviceParams params) {
        // Stores the reference as given, without a lock; readers see it on their next read.
        this.snapshot = params;
    }

    /** @return latest snapshot or null. */
    public DeviceParams getSnapshot() {
        return snapshot;
    }
}
