/*
 * Keeps the phone's role, one of the three constants 0–2, as an int under one key in the app's
 * private preferences file; Read and Write both map out-of-range values to SINGLE.
 */
package com.syvador.velograph_ii;

import android.content.Context;

/**
 * Роль, на которую настроен этот телефон; хранится в настройках приложения.
 */
public final class SimRole {

    public static final int SINGLE = 0;

    public static final int DEFECTOSCOPE = 1;

    public static final int SAMPLE = 2;

    private static final String PREF_SIM_ROLE = "sim_role";

    private SimRole() {}

    public static int Read(Context context) {
        int role = context
                .getSharedPreferences("Velograph II", Context.MODE_PRIVATE)
                .getInt(SimRole.PREF_SIM_ROLE, SimRole.SINGLE);
        // A missing key or a stored value such as 5 or -1 reads back as SINGLE.
        return role < SimRole.SINGLE || role > SimRole.SAMPLE ? SimRole.SINGLE : role;
    }

    /** Значения вне диапазона сохраняются как {@link #SINGLE}. */
    public static void Write(Context context, int role) {
        if (role < SimRole.SINGLE || role > SimRole.SAMPLE) {
            role = SimRole.SINGLE;
        }
        context
                .getSharedPreferences("Velograph II", Context.MODE_PRIVATE)
                .edit()
                .putInt(SimRole.PREF_SIM_ROLE, role)
                .apply();
    }
}
