/*
 * Decides whether an unfinished certification attestation can be resumed and builds the Intent
 * that reopens the right screen. It draws on three stored sources: the resume flag and step in
 * AttestationActiveSessionStorage, the draft KssTrainerSession in KssDraftStorage, and its own
 * preference holding the attemptId last marked as enqueued. loadCertificationSession applies every
 * filter, and hasPendingCertification and resumeIntent both build on it. resumeIntent then picks a
 * step and lowers step 4 to the first earlier step whose input data is incomplete.
 */
package com.syvador.velograph_ii;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Проверяет наличие незавершённой аттестации и предоставляет Intent для продолжения с нужного шага.
 * <p>Если аттестация уже поставлена в очередь отправки (markEnqueued) или данные уже выгружены (uploaded/uploadInProgress),
 * продолжение не возвращает пользователя на шаг ввода.</p>
 */
public final class AttestationResumeManager {

    private static final String TAG = "AttestationResume";
    private static final String PREFS_NAME = "attestation_resume";
    /**
     * Only one enqueued attemptId is stored; marking another attempt overwrites the previous one.
     */
    private static final String KEY_ENQUEUED_ATTEMPT_ID = "enqueuedAttemptId";

    private AttestationResumeManager() {}

    /** Отметить, что аттестация с этим attemptId поставлена в очередь отправки. */
    public static void markEnqueued(Context context, String attemptId) {
        if (context == null || attemptId == null || attemptId.isEmpty()) return;
        context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_ENQUEUED_ATTEMPT_ID, attemptId)
                .apply();
        Log.i(TAG, "markEnqueued attemptId=" + attemptId);
    }

    /** Сбросить отметку о постановке в очередь. */
    public static void clearEnqueued(Context context) {
        if (context == null) return;
        context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .remove(KEY_ENQUEUED_ATTEMPT_ID)
                .apply();
        Log.i(TAG, "clearEnqueued");
    }

    /**
     * Any read failure is treated as nothing being enqueued.
     */
    private static String getEnqueuedAttemptId(Context context) {
        try {
            return context.getApplicationContext()
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .getString(KEY_ENQUEUED_ATTEMPT_ID, null);
        } catch (Exception e) {
            Log.w(TAG, "getEnqueuedAttemptId", e);
            return null;
        }
    }

    /** Есть ли аттестация, которую можно продолжить. */
    public static boolean hasPendingCertification(Context context) {
        return loadCertificationSession(context) != null;
    }

    /**
     * Возвращает черновик сессии аттестации, если её можно продолжить (canResume, mode=CERTIFICATION).
     * Если аттестация уже поставлена в очередь отправки (markEnqueued) или выгружается/выгружена (uploaded/uploadInProgress),
     * возвращает null, чтобы не вести на шаг ввода.
     */
    public static KssTrainerSession loadCertificationSession(Context context) {
        // Each check returns null as soon as it fails: no context, resume not allowed, no draft,
        // or a draft that is not in certification mode.
        if (context == null) return null;
        if (!new AttestationActiveSessionStorage(context).canResume()) return null;
        KssDraftStorage storage = new KssDraftStorage(context);
        KssTrainerSession session = storage.loadDraft();
        if (session == null) return null;
        if (!session.isCertificationMode()) return null;
        String enqueuedAttemptId = getEnqueuedAttemptId(context);
        Log.d(TAG, "loadCertificationSession step=" + session.getStep() + " attemptId=" + session.getAttemptId()
                + " uploadInProgress=" + session.isUploadInProgress() + " uploaded=" + session.isUploaded()
                + " enqueuedAttemptId=" + (enqueuedAttemptId != null ? enqueuedAttemptId : "-"));
        // A draft that is uploading or already uploaded is never resumed, whatever attemptId is
        // enqueued.
        if (session.isUploadInProgress() || session.isUploaded()) {
            return null;
        }
        // This only blocks the draft whose attemptId matches the enqueued one; a newer draft with
        // a different attemptId can still be resumed.
        if (enqueuedAttemptId != null && enqueuedAttemptId.equals(session.getAttemptId())) {
            return null;
        }
        return session;
    }

    /** 1-based step 1..4. Если данных КСС, преобразователя или образца нет — считаем lastValidStep = 1, 2 или 3. */
    private static int resolveLastValidStep(KssTrainerSession session) {
        // The first incomplete data block decides the result. The thickness check !(x > 0) rejects
        // null, zero, negative values and NaN. For example, complete KSS data with a transducer
        // serial of "  " trims to empty and returns 2.
        if (session == null) return 1;
        if (session.getKss() == null || session.getKss().kssNumber == null || session.getKss().kssNumber.trim().isEmpty()
                || session.getKss().ntd == null || session.getKss().ntd.trim().isEmpty()
                || session.getKss().kssThicknessMm == null || !(session.getKss().kssThicknessMm > 0.0)) {
            return 1;
        }
        if (session.getTransducer() == null || session.getTransducer().serialNumber == null
                || session.getTransducer().serialNumber.trim().isEmpty()) {
            return 2;
        }
        if (session.getSetupSample() == null || session.getSetupSample().sampleNumber == null
                || session.getSetupSample().sampleNumber.trim().isEmpty()
                || session.getSetupSample().reflectorType == null
                || session.getSetupSample().reflectorType.trim().isEmpty()) {
            return 3;
        }
        return 4;
    }

    /**
     * Intent для открытия нужного экрана (KssInput1/2/3 или VelographII для дефектоскопа).
     * Шаг дефектоскоп (4) разрешаем только если есть данные КСС, преобразователя и образца.
     */
    public static Intent resumeIntent(Context context) {
        KssTrainerSession session = loadCertificationSession(context);
        if (session == null) return null;
        // The step from the active-session storage wins when it is 1 to 4; any other value falls
        // back to the draft's own step.
        int step = new AttestationActiveSessionStorage(context).getStep();
        int requestedStep;
        if (step == 1) {
            requestedStep = 1;
        } else if (step == 2) {
            requestedStep = 2;
        } else if (step == 3) {
            requestedStep = 3;
        } else if (step == 4) {
            requestedStep = 4;
        } else {
            requestedStep = session.getStep();
        }
        int stepToResume = requestedStep;
        // Only step 4 is validated; steps 1 to 3 open as requested. For example, a requested step
        // 4 with an empty sample number resolves to 3 and opens KssInput3Activity.
        if (requestedStep == 4) {
            int resolved = resolveLastValidStep(session);
            if (resolved != 4) {
                stepToResume = resolved;
                Log.i(TAG, "resolveLastValidStep: requested=DEFECTOSCOPE but resolvedStep=" + resolved);
            }
        }
        Log.i(TAG, "resumeIntent step=" + stepToResume + " attemptId=" + session.getAttemptId());
        if (stepToResume == 1) {
            return new Intent(context, KssInput1Activity.class);
        }
        if (stepToResume == 2) {
            return new Intent(context, KssInput2Activity.class);
        }
        if (stepToResume == 3) {
            return new Intent(context, KssInput3Activity.class);
        }
        if (stepToResume == 4) {
            // These extras open VelographII_act in trainer mode for the KSS trainer.
            Intent i = new Intent(context, VelographII_act.class);
            i.putExtra("trainer_mode", true);
            i.putExtra("trainer_id", TrainerId.KSS.getId());
            return i;
        }
        // Reached when the draft's step is outside 1 to 4, so the flow restarts at the first input
        // screen.
        return new Intent(context, KssInput1Activity.class);
    }
}
