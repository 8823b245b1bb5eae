/*
 * Schedules background upload of an attempt with WorkManager. Both methods give KssUploadWorker
 * only the attempt id, plus a resend flag for resends. Both require a connected network and retry
 * with exponential backoff starting at 30 seconds. Simulator builds, a null context and a null or
 * empty id schedule nothing. Normal uploads and resends use separate unique work names, so one of
 * each can be pending for the same attempt.
 */
package com.syvador.velograph_ii;

import android.content.Context;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public class KssUploadScheduler {

    /**
     * Keys of the worker's input Data.
     */
    public static final String KEY_ATTEMPT_ID  = "attemptId";
    public static final String KEY_PAYLOAD_JSON = "payloadJson";
    public static final String KEY_IS_RESEND   = "isResend";
    private static final String TAG = "KSS_UPLOAD";

    public static void enqueue(Context context, String attemptId) {
        if (ConnectionSourceFactory.IsSimulatorBuild() || context == null || attemptId == null || attemptId.isEmpty()) {
            return;
        }
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        Data inputData = new Data.Builder()
                .putString(KEY_ATTEMPT_ID, attemptId)
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(KssUploadWorker.class)
                .setInputData(inputData)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build();

        Log.d(TAG, "Enqueue upload attemptId=" + attemptId + " workId=" + request.getId());

        // Unique name kss_upload_<attemptId> with KEEP: while an earlier upload for the same
        // attempt is still unfinished, this request is dropped, so repeated calls do not stack
        // uploads.
        WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniqueWork(
                        "kss_upload_" + attemptId,
                        ExistingWorkPolicy.KEEP,
                        request
                );
    }

    /** Повторная отправка попытки; заменяет уже запланированную переотправку. */
    public static void enqueueResend(Context context, String attemptId) {
        if (ConnectionSourceFactory.IsSimulatorBuild() || context == null || attemptId == null || attemptId.isEmpty()) {
            return;
        }
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        // The worker tells a resend from a normal upload only by KEY_IS_RESEND being true.
        Data inputData = new Data.Builder()
                .putString(KEY_ATTEMPT_ID, attemptId)
                .putBoolean(KEY_IS_RESEND, true)
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(KssUploadWorker.class)
                .setInputData(inputData)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build();

        Log.i(TAG, "Enqueue resend attemptId=" + attemptId + " workId=" + request.getId());

        // REPLACE cancels any unfinished resend for this attempt and enqueues the new one; work
        // under the kss_upload_ name is not affected.
        WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniqueWork(
                        "kss_upload_resend_" + attemptId,
                        ExistingWorkPolicy.REPLACE,
                        request
                );
    }
}
