/*
 * Keeps process-wide static state: an active flag and the current session. Switching the flag off
 * also drops the session, and isInControlStep reads both together.
 */
package com.syvador.velograph_ii;

import android.util.Log;

public class KssTrainerSessionManager {

    private static final String TAG = "KssSessionManager";

    private static boolean kssActive = false;
    private static KssTrainerSession currentSession = null;

    public static boolean isKssActive() {
        return kssActive;
    }

    /**
     * Turning the flag off clears currentSession; turning it on leaves any existing session in
     * place.
     */
    public static void setKssActive(boolean active) {
        Log.d(TAG, "setKssActive(" + active + ")");
        kssActive = active;
        if (!active) {
            currentSession = null;
        }
    }

    public static KssTrainerSession getCurrentSession() {
        return currentSession;
    }

    public static void setCurrentSession(KssTrainerSession session) {
        currentSession = session;
        Log.d(TAG, "setCurrentSession: " + (session != null ? "step=" + session.getStep() : "null"));
    }

    /**
     * Clears only the session; the active flag keeps its value.
     */
    public static void clearSession() {
        currentSession = null;
        Log.i("KSS_SESSION", "clearSession called");
    }

    /**
     * True only when the flag is set, a session exists and its step is STEP_DEFECTOSCOPE; the
     * debug log fires only in the active-but-other-step case, for example step 2.
     */
    public static boolean isInControlStep() {
        boolean result = kssActive && currentSession != null &&
                currentSession.getStep() == KssTrainerSession.STEP_DEFECTOSCOPE;
        if (kssActive && (currentSession == null || currentSession.getStep() != KssTrainerSession.STEP_DEFECTOSCOPE)) {
            Log.d(TAG, "isInControlStep=false: session=" + (currentSession != null ? "step=" + currentSession.getStep() : "null"));
        }
        return result;
    }
}
