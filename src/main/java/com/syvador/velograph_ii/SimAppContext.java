/*
 * Holds a process-wide application context, taken from the first non-null context passed to
 * Attach; later calls keep it, and Get returns null until then.
 */
package com.syvador.velograph_ii;

import android.content.Context;

final class SimAppContext {

    private static Context app;

    private SimAppContext() {}

    static void Attach(Context context) {
        if (app == null && context != null) app = context.getApplicationContext();
    }

    static Context Get() { return app; }
}
