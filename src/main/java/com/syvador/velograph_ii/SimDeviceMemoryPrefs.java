/*
 * Keeps the device memory record as one string in a private SharedPreferences file and loads
 * lesson results through the application context.
 */
package com.syvador.velograph_ii;

import android.content.Context;
import android.content.SharedPreferences;

public final class SimDeviceMemoryPrefs implements SimDeviceMemory.Storage {

    private static final String PREFS_FILE = "sim_device_memory";
    private static final String KEY_RECORD = "sim_device_memory_record";

    private final Context appContext;
    private final SharedPreferences prefs;

    public SimDeviceMemoryPrefs(Context context) {
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    @Override
    public String Read() {
        return prefs.getString(KEY_RECORD, null);
    }

    @Override
    public void Write(String record) {
        // apply() writes asynchronously, so a disk failure is not reported back to Save.
        prefs.edit().putString(KEY_RECORD, record).apply();
    }

    @Override
    public SimLessonProgress.ProbeSetup LessonResults() {
        return SimLessonProgress.LoadProbeSetup(appContext);
    }
}
