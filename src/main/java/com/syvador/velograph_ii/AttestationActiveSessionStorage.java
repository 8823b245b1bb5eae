/*
 * Persists the progress of one attestation attempt in private shared preferences, so it can be
 * resumed after the app restarts. Four flags (started, completed, upload enqueued, cancelled), the
 * current step, the attempt id and a PIN hash are kept together, and every writer also stamps
 * updatedAt. The expected order is markStarted, then setStep as the steps advance, then
 * markEnqueued and markCompleted; cancel or clear end an attempt early. canResume combines the
 * flags so that only an attempt that was started and then neither finished, queued nor cancelled
 * is offered for resumption.
 */
package com.syvador.velograph_ii;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

public final class AttestationActiveSessionStorage {

    private static final String TAG = "CERT_RESUME";
    private static final String PREFS_NAME = "attestation_active_session";

    /**
     * Steps are stored as these ints; getStep falls back to STEP_AUTH when nothing is saved.
     */
    public static final int STEP_AUTH = 0;
    public static final int STEP_INPUT1 = 1;
    public static final int STEP_INPUT2 = 2;
    public static final int STEP_INPUT3 = 3;
    public static final int STEP_CONTROL = 4;

    private static final String KEY_STARTED = "started";
    private static final String KEY_COMPLETED = "completed";
    private static final String KEY_UPLOAD_ENQUEUED = "uploadEnqueued";
    private static final String KEY_CANCELLED = "cancelled";
    private static final String KEY_STEP = "step";
    private static final String KEY_ATTEMPT_ID = "attemptId";
    private static final String KEY_PIN_HASH = "pinHash";
    private static final String KEY_UPDATED_AT = "updatedAt";

    private final SharedPreferences prefs;

    public AttestationActiveSessionStorage(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean isStarted() {
        return prefs.getBoolean(KEY_STARTED, false);
    }

    public boolean isCompleted() {
        return prefs.getBoolean(KEY_COMPLETED, false);
    }

    public boolean isUploadEnqueued() {
        return prefs.getBoolean(KEY_UPLOAD_ENQUEUED, false);
    }

    public boolean isCancelled() {
        return prefs.getBoolean(KEY_CANCELLED, false);
    }

    public int getStep() {
        return prefs.getInt(KEY_STEP, STEP_AUTH);
    }

    public String getAttemptId() {
        return prefs.getString(KEY_ATTEMPT_ID, null);
    }

    private String getPinHash() {
        return prefs.getString(KEY_PIN_HASH, null);
    }

    public void markStarted(String attemptId) {
        // Resets every flag and the step, so state left over from an earlier attempt cannot make
        // the new one look completed or cancelled. apply updates the in-memory values at once and
        // writes to disk in the background, so the getters see the change immediately.
        prefs.edit()
                .putBoolean(KEY_STARTED, true)
                .putBoolean(KEY_COMPLETED, false)
                .putBoolean(KEY_UPLOAD_ENQUEUED, false)
                .putBoolean(KEY_CANCELLED, false)
                .putInt(KEY_STEP, STEP_AUTH)
                .putString(KEY_ATTEMPT_ID, attemptId)
                .putLong(KEY_UPDATED_AT, System.currentTimeMillis())
                .apply();
        Log.i(TAG, "started=true step=AUTH attemptId=" + (attemptId == null ? "-" : attemptId));
    }

    public void setAttemptId(String attemptId) {
        // A null or empty id is ignored, which keeps the id stored by markStarted.
        if (attemptId == null || attemptId.isEmpty()) {
            return;
        }
        prefs.edit()
                .putString(KEY_ATTEMPT_ID, attemptId)
                .putLong(KEY_UPDATED_AT, System.currentTimeMillis())
                .apply();
        Log.i(TAG, "attemptId updated=" + attemptId);
    }

    public void setPinFromPlain(String plainPin) {
        // Only the hash is stored, and the log records just the PIN's length.
        String hash = hashPin(plainPin);
        prefs.edit()
                .putString(KEY_PIN_HASH, hash)
                .putLong(KEY_UPDATED_AT, System.currentTimeMillis())
                .apply();
        Log.i(TAG, "pinHash stored (len=" + (plainPin != null ? plainPin.length() : 0) + ")");
    }

    public boolean validatePin(String plainPin) {
        String stored = getPinHash();
        // With no stored hash every PIN is rejected, both before setPinFromPlain has run and after
        // clear.
        if (stored == null || stored.isEmpty()) {
            return false;
        }
        return stored.equals(hashPin(plainPin));
    }

    public void setStep(int step) {
        prefs.edit()
                .putInt(KEY_STEP, step)
                .putLong(KEY_UPDATED_AT, System.currentTimeMillis())
                .apply();
        Log.i(TAG, "entered step=" + stepToString(step));
    }

    public void markEnqueued(String attemptId) {
        // Queuing the upload also forces started to true and completed to false. Cancelled and the
        // step are left as they are, but uploadEnqueued alone is enough to make canResume refuse.
        prefs.edit()
                .putBoolean(KEY_STARTED, true)
                .putBoolean(KEY_UPLOAD_ENQUEUED, true)
                .putBoolean(KEY_COMPLETED, false)
                .putString(KEY_ATTEMPT_ID, attemptId)
                .putLong(KEY_UPDATED_AT, System.currentTimeMillis())
                .apply();
        Log.i(TAG, "uploadEnqueued=true attemptId=" + (attemptId == null ? "-" : attemptId));
    }

    public void markCompleted() {
        prefs.edit()
                .putBoolean(KEY_COMPLETED, true)
                .putBoolean(KEY_UPLOAD_ENQUEUED, false)
                .putLong(KEY_UPDATED_AT, System.currentTimeMillis())
                .apply();
        Log.i(TAG, "completed=true");
    }

    public void cancel() {
        // Step, attempt id and PIN hash stay stored; only the flags change, which is enough for
        // canResume to refuse.
        prefs.edit()
                .putBoolean(KEY_CANCELLED, true)
                .putBoolean(KEY_STARTED, false)
                .putBoolean(KEY_UPLOAD_ENQUEUED, false)
                .putBoolean(KEY_COMPLETED, false)
                .putLong(KEY_UPDATED_AT, System.currentTimeMillis())
                .apply();
        Log.i(TAG, "cancelled=true");
    }

    public void clear() {
        // Removes every key, so all getters fall back to their defaults: not started, step AUTH,
        // no attempt id and no PIN.
        prefs.edit().clear().apply();
        Log.i(TAG, "clear active state");
    }

    public boolean canResume() {
        // For example, started true with every other flag false allows resumption, while started
        // true with completed true returns false.
        boolean allow = isStarted()
                && !isCompleted()
                && !isUploadEnqueued()
                && !isCancelled();

        Log.i(TAG,
                "resumeCheck started=" + isStarted()
                        + " completed=" + isCompleted()
                        + " uploadEnqueued=" + isUploadEnqueued()
                        + " cancelled=" + isCancelled()
                        + " step=" + stepToString(getStep())
                        + " -> " + (allow ? "ALLOW" : "SKIP"));
        return allow;
    }

    public static String stepToString(int step) {
        switch (step) {
            case STEP_AUTH:
                return "AUTH(0)";
            case STEP_INPUT1:
                return "INPUT1(1)";
            case STEP_INPUT2:
                return "INPUT2(2)";
            case STEP_INPUT3:
                return "INPUT3(3)";
            case STEP_CONTROL:
                return "CONTROL(4)";
            default:
                // Values outside 0 to 4 are still printed, for example 7 becomes "UNKNOWN(7)".
                return "UNKNOWN(" + step + ")";
        }
    }

    private static String hashPin(String pin) {
        try {
            // A null PIN is hashed as if it were an empty string.
            String value = pin == null ? "" : pin;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            // SHA-256 gives 32 bytes, each written as two lowercase hex digits, so the result has
            // 64 characters.
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                sb.append(String.format(Locale.US, "%02x", b));
            }
            return sb.toString();
        } catch (Exception ignore) {
            return "err";
        }
    }
}
