/*
 * Queues a one-shot WorkManager job that runs WeldUploadWorker for one draft id, which is passed
 * as input data. The job waits for a connected network and retries with exponential backoff.
 * Simulator builds and a missing context or id return silently, and the caller is not told whether
 * anything was queued.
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

/**
 * Постановка доставки отчёта по контролю шва на сервер в WorkManager.
 *
 * Каждый запрос — уникальная работа (имя «weld_upload_<attemptId>») с ограничением по
 * сети: запускается только при наличии сети, повтор с бэкоффом.
 */
public final class WeldUploadScheduler {

    private static final String TAG = "WELD_UPLOAD";
    /**
     * The worker must read its input under this same key to find the draft.
     */
    public static final String KEY_ATTEMPT_ID = "weldAttemptId";

    private WeldUploadScheduler() {
    }

    public static void enqueue(Context context, String attemptId) {
        if (ConnectionSourceFactory.IsSimulatorBuild()) {
            return;
        }
        if (context == null || attemptId == null || attemptId.isEmpty()) {
            return;
        }
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        Data data = new Data.Builder()
                .putString(KEY_ATTEMPT_ID, attemptId)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(WeldUploadWorker.class)
                .setInputData(data)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build();
        Log.d(TAG, "Enqueue weld upload attemptId=" + attemptId + " workId=" + request.getId());
        // The application context keeps the work from holding an Activity. Under KEEP, a repeat
        // call with the same attemptId is ignored while earlier work under that name remains.
        WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniqueWork("weld_upload_" + attemptId, ExistingWorkPolicy.KEEP, request);
    }
}
