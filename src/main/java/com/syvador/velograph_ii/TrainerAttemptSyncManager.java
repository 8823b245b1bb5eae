package com.syvador.velograph_ii;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends the trainer attempts not yet synced to the trainer API, one POST per attempt, and marks
 * the accepted ones as synced. Blocking: run it off the main thread.
 */
public class TrainerAttemptSyncManager {

    private static final String TAG = "TrainerSync";
    /** Trainer attempts sit beside the KSS ones (/api/mobile/trainer/kss/attempts). */
    private static final String ENDPOINT_PATH = "/api/mobile/trainer/attempts";

    private final Context context;

    public TrainerAttemptSyncManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Never throws. Does nothing in the simulator build. An attempt counts as synced on a 2xx
     * reply; a network failure stops the run, and the rest stay pending for the next sync.
     */
    public void syncPendingAttempts() {
        if (ConnectionSourceFactory.IsSimulatorBuild()) {
            Log.i(TAG, "Симулятор: сеть отключена, синхронизация пропущена");
            return;
        }
        try {
            TrainerAttemptStorage storage = new TrainerAttemptStorage(context);
            List<TrainerAttempt> pending = storage.loadPendingAttempts();
            if (pending.isEmpty()) {
                return;
            }
            String baseUrl = KssResultApi.ensureBaseUrl(context);
            MobileReadCredential credential = MobileReadCredential.resolve(context);
            List<String> synced = new ArrayList<>();
            for (TrainerAttempt attempt : pending) {
                try {
                    if (send(baseUrl + ENDPOINT_PATH, attempt, credential)) {
                        synced.add(attempt.id);
                    }
                } catch (IOException e) {
                    Log.w(TAG, "Нет связи, синхронизация прервана", e);
                    break;
                } catch (Exception e) {
                    // E.g. toJson failing on a NaN field: this attempt is skipped.
                    Log.e(TAG, "Попытка id=" + attempt.id + " не отправлена", e);
                }
            }
            storage.markSynced(synced);
            Log.i(TAG, "Синхронизировано " + synced.size() + " из " + pending.size());
        } catch (Exception e) {
            Log.e(TAG, "syncPendingAttempts", e);
        }
    }

    /** POSTs one attempt's JSON with the mobile credential's headers; true on a 2xx reply. */
    private boolean send(String url, TrainerAttempt attempt, MobileReadCredential credential)
            throws IOException {
        byte[] body = attempt.toJson().toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            if (credential.hasToken()) {
                conn.setRequestProperty("Authorization", "Bearer " + credential.getToken());
            }
            String serial = credential.getDeviceSerial();
            if (serial != null && !serial.isEmpty()) {
                conn.setRequestProperty("X-Device-Serial", serial);
            }
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body);
            }
            int code = conn.getResponseCode();
            Log.d(TAG, "POST attempt id=" + attempt.id + " HTTP=" + code);
            return code >= 200 && code < 300;
        } finally {
            if (conn != null) try { conn.disconnect(); } catch (Exception ignored) {}
        }
    }
}
