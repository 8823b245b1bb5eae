/*
 * Uploads one KSS trainer attempt to the server's bulk-attempts endpoint as a WorkManager job, and
 * maps the outcome to success, failure or retry. doWork picks one of three paths by input data:
 * resend a JSON payload passed in the input, resend a payload stored in attestation history, or
 * build a fresh payload from the saved draft. The fresh path validates the defect PNGs, records a
 * QUEUED history entry in certification mode, then POSTs the payload. On success it clears the
 * draft and session state; on errors it saves the error into the draft through saveUploadState.
 * The resend paths only update history and never return retry.
 */
package com.syvador.velograph_ii;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.syvador.velograph_ii.kss.network.KssUploadDtos;
import com.syvador.velograph_ii.lk.LkTokenStorage;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Выгрузка попытки КСС на сервер через WorkManager.
 * При сетевых ошибках и ответах 5xx возвращает Result.retry().
 * При 200 и ok=true очищает черновик, возвращает success.
 */
public class KssUploadWorker extends Worker {

    /**
     * Main log tag; the session-clearing lines use "KSS_SESSION" and the probe summary uses
     * "KSS_PROBE_PAYLOAD" so they can be filtered separately.
     */
    private static final String TAG = "KSS_UPLOAD";

    /**
     * WorkManager creates this instance; the params carry the input data (attemptId, payloadJson,
     * isResend) that doWork reads.
     */
    public KssUploadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Checks in a fixed order: attemptId, then a payload in the input, then the isResend flag,
     * then the draft. The first matching case decides the path, so a non-empty payloadJson wins
     * even when isResend is also set.
     */
    @NonNull
    @Override
    public Result doWork() {
        // The attemptId keys both the draft and the history entry, so without it nothing can be
        // found and the job fails at once instead of retrying.
        String attemptId = getInputData().getString("attemptId");
        if (attemptId == null || attemptId.isEmpty()) {
            return Result.failure();
        }

        // КРИТИЧНО: попытка переотправки — payload может прийти в InputData
        String inputPayloadJson = getInputData().getString("payloadJson");
        // An empty string counts as absent here, so the flow falls through to the isResend check.
        if (inputPayloadJson != null && !inputPayloadJson.isEmpty()) {
            Log.i(TAG, "Resend path (payload in input): attemptId=" + attemptId + " payloadLen=" + inputPayloadJson.length());
            return doResendUpload(attemptId, inputPayloadJson);
        }
        // A resend with no payload in the input must find a stored payload in history. A missing
        // entry or an empty payloadJson gives failure, and the flow never falls through to the
        // draft path.
        if (getInputData().getBoolean("isResend", false)) {
            AttestationResultHistoryStorage histStorage = AttestationResultHistoryStorage.getInstance(getApplicationContext());
            AttestationResultHistoryStorage.Entry histEntry = histStorage.getEntryByAttemptId(attemptId);
            if (histEntry != null && histEntry.payloadJson != null && !histEntry.payloadJson.isEmpty()) {
                Log.i(TAG, "Resend path (payload from history): attemptId=" + attemptId + " payloadLen=" + histEntry.payloadJson.length());
                return doResendUpload(attemptId, histEntry.payloadJson);
            }
            Log.w(TAG, "Resend requested but no payload in history for attemptId=" + attemptId);
            return Result.failure();
        }

        // The draft is loaded by attemptId; the later clearDraft and saveDraft calls work on the
        // same storage instance.
        KssDraftStorage storage = new KssDraftStorage(getApplicationContext());
        KssTrainerSession session = storage.loadDraftByAttemptId(attemptId);
        // No draft means nothing to build a payload from; failure stops WorkManager from repeating
        // a job that cannot succeed.
        if (session == null) {
            Log.w(TAG, "No draft for attemptId=" + attemptId);
            return Result.failure();
        }

        // A draft already marked uploaded is only cleaned up, with no network call. The clean-up
        // steps match the success branch below: draft, certification resume flag, active
        // attestation session, in-memory session, then attestation auth prefs.
        if (session.isUploaded()) {
            Log.i(TAG, "Already uploaded attemptId=" + attemptId + ", clearing draft");
            Log.i("KSS_SESSION", "clearSession reason=ALREADY_UPLOADED");
            storage.clearDraft();
            boolean cert = session.isCertificationMode();
            if (cert) {
                AttestationResumeManager.clearEnqueued(getApplicationContext());
            }
            if (cert) new AttestationActiveSessionStorage(getApplicationContext()).clear();
            KssTrainerSessionManager.clearSession();
            if (cert) KssAttestationAuthActivity.clearAuthPrefs(getApplicationContext());
            return Result.success();
        }

        // Отдельно ловим IllegalStateException (validation, не retry — помечаем sent=false, lastError)
        try {
            // These token checks only log; the Authorization header is chosen separately when the
            // connection is built.
            boolean certMode = session.isCertificationMode();
            String tokenFromSession = session.getAuthToken();
            String candIdFromSession = session.getCandidateId();
            boolean tokenPresentInSession = (tokenFromSession != null && !tokenFromSession.isEmpty());
            if (certMode) {
                Log.i(TAG, "CERT_KSS isAttestationMode=true authFullNamePresent="
                        + (session.getAuthFullName() != null && !session.getAuthFullName().isEmpty())
                        + " tokenInSession=" + tokenPresentInSession
                        + " candidateId=" + (candIdFromSession != null ? candIdFromSession : "-"));
                if (!tokenPresentInSession) {
                    // Reads the attestation prefs only to log whether a fallback token exists and
                    // how long it is; the value itself is not logged.
                    String tokenFromPrefs = getKssAttestationAuth(getApplicationContext());
                    Log.i(TAG, "CERT_KSS fallback from prefs: tokenPresent=" + (tokenFromPrefs != null && !tokenFromPrefs.isEmpty())
                            + " tokenLen=" + (tokenFromPrefs != null ? tokenFromPrefs.length() : 0));
                }
            }
            // Counts defects that carry a gost55724Label, for the log line only; the payload is
            // not affected.
            int defectsCount = session.getDefects().size();
            int hasGostLabelCount = 0;
            for (KssDefect d : session.getDefects()) {
                if (d.gost55724Label != null && !d.gost55724Label.isEmpty()) hasGostLabelCount++;
            }
            Log.d(TAG, "Uploading KSS attempt: source=" + session.getLaunchMode() + " defects=" + defectsCount + " hasGostLabel=" + hasGostLabelCount);
            if (!session.getDefects().isEmpty()) {
                KssDefect firstDefect = session.getDefects().get(0);
                Log.d(TAG, "firstDefect gost55724Label=" + (firstDefect.gost55724Label != null && !firstDefect.gost55724Label.isEmpty() ? "present" : "empty"));
            }

            // Can throw IllegalStateException when a defect's PNG is missing, unreadable or over 2
            // MB; the outer catch turns that into failure.
            JSONObject payload = buildRequestBody(getApplicationContext(), session);
            // The payload is serialized once; the same string goes to history and its UTF-8 bytes
            // are the request body, so a later resend sends the same content.
            String payloadJsonStr = payload.toString();
            byte[] payloadBytes = payloadJsonStr.getBytes(StandardCharsets.UTF_8);
            Log.d(TAG, "Payload prepared attemptId=" + attemptId + " bytes=" + payloadBytes.length);

            // In certification mode the entry is written as QUEUED before the network call, so a
            // failed upload still leaves a payload that the isResend path can send again.
            if (certMode) {
                String summary = buildSummaryFromSession(session);
                AttestationResultHistoryStorage histStorage = AttestationResultHistoryStorage.getInstance(getApplicationContext());
                histStorage.addEntry(new AttestationResultHistoryStorage.Entry(
                        attemptId,
                        session.getAttemptCreatedAtMillis(),
                        session.getCandidateId(),
                        session.getAuthFullName(),
                        summary,
                        payloadJsonStr,
                        "QUEUED",
                        null
                ));
            }

        // Diagnostic block only: it logs which verification fields ended up in attempts[0].device,
        // and any exception is logged and ignored so the upload goes on.
        try {
            JSONArray attemptsArr = payload.optJSONArray("attempts");
            if (attemptsArr != null && attemptsArr.length() > 0) {
                JSONObject firstAttempt = attemptsArr.getJSONObject(0);
                JSONObject deviceObj = firstAttempt != null ? firstAttempt.optJSONObject("device") : null;
                if (deviceObj != null) {
                    Log.i(TAG, "Отправка на сервер: в attempts[0].device есть serialNumber=" + deviceObj.has("serialNumber")
                            + " verificationDocument=" + deviceObj.has("verificationDocument")
                            + " verificationValidUntil=" + deviceObj.has("verificationValidUntil")
                            + " verificationInfo=" + deviceObj.has("verificationInfo"));
                } else {
                    Log.w(TAG, "Отправка на сервер: attempts[0].device отсутствует");
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Проверка device в payload", e);
        }

        // Базовый URL берём из TrainerAPI (с инициализацией из ресурса).
        String baseUrl = ensureBaseUrl(getApplicationContext());
        // A missing base URL is a configuration problem, so the job fails instead of retrying; the
        // reason is saved into the draft.
        if (baseUrl == null || baseUrl.isEmpty()) {
            saveUploadState(storage, session.withUploadState(false, false, "baseUrl not set"));
            return Result.failure();
        }
        // Same endpoint as doResendUpload, so both paths hit one server route.
        String url = baseUrl + "/api/mobile/trainer/kss/attempts/bulk";

        Log.d(TAG, "POST " + url + " attemptId=" + attemptId);

        HttpURLConnection conn = null;
        try {
            // Timeouts are in milliseconds: 15 s to connect and 30 s to read. Exceeding either
            // raises SocketTimeoutException, which is handled below as retry.
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");

            // Authorization: в аттестации — токен сессии, затем сохранённый токен аттестации, затем mobileToken.
            // Для обычной выгрузки — токен ЛК и заголовок X-Device-Serial (если серийный номер известен).
            String authHeaderValue = null;
            boolean tokenPresent = false;
            String serialToSend = null;
            // In certification mode the token is taken from the session first, then the
            // attestation prefs, then the broad token search in getMobileTokenStatic. The first
            // non-empty value is used.
            if (certMode) {
                authHeaderValue = session.getAuthToken();
                if (authHeaderValue == null || authHeaderValue.isEmpty())
                    authHeaderValue = getKssAttestationAuth(getApplicationContext());
                if (authHeaderValue == null || authHeaderValue.isEmpty()) {
                    authHeaderValue = getMobileToken(getApplicationContext());
                }
            } else {
                // Normal uploads use the personal-account access token. X-Device-Serial is set
                // only when a non-empty serial is resolved.
                authHeaderValue = getLkUserToken(getApplicationContext());
                serialToSend = resolveDeviceSerial(getApplicationContext());
                if (serialToSend != null && !serialToSend.isEmpty()) {
                    conn.setRequestProperty("X-Device-Serial", serialToSend);
                }
            }
            // With no token the request is still sent, just without an Authorization header, and
            // the server's reply decides the result.
            tokenPresent = (authHeaderValue != null && !authHeaderValue.isEmpty());
            if (tokenPresent) {
                conn.setRequestProperty("Authorization", "Bearer " + authHeaderValue);
            }

            Log.i(TAG, "authHeader=" + (tokenPresent ? "Bearer(present)" : "none")
                    + " tokenPresent=" + tokenPresent
                    + " candidateId=" + (session.getCandidateId() != null ? session.getCandidateId() : "-")
                    + " isAttestationMode=" + session.isCertificationMode());

            // setDoOutput must be set before getOutputStream so the body can be written. The
            // try-with-resources closes the stream before the response is read.
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(payloadBytes);
            }

            // getResponseCode completes the exchange; connection errors thrown here reach the
            // catch blocks below.
            int code = conn.getResponseCode();
            String resp = readResponse(conn, code);
            Log.d(TAG, "HTTP=" + code + " attemptId=" + attemptId + " resp=" + shortResp(resp));

            // A 200 status alone is not success: the body must parse as JSON with "ok" true. A
            // body such as {"ok":false}, or text that is not JSON, ends in the failure branch.
            if (code == 200) {
                JSONObject json = safeJson(resp);
                if (json != null && json.optBoolean("ok", false)) {
                    Log.i(TAG, "Upload success attemptId=" + attemptId + ", clearing draft");
                    Log.i("KSS_SESSION", "clearSession reason=UPLOAD_SUCCESS");
                    // History is marked sent before the local clean-up, so the entry reflects the
                    // server result even if a later clean-up step throws.
                    if (certMode) {
                        AttestationResultHistoryStorage histStorage = AttestationResultHistoryStorage.getInstance(getApplicationContext());
                        histStorage.markSent(attemptId);
                    }
                    storage.clearDraft();
                    if (certMode) {
                        AttestationResumeManager.clearEnqueued(getApplicationContext());
                    }
                    if (certMode) new AttestationActiveSessionStorage(getApplicationContext()).clear();
                    KssTrainerSessionManager.clearSession();
                    if (certMode) KssAttestationAuthActivity.clearAuthPrefs(getApplicationContext());
                    return Result.success();
                }
                // The server answered but rejected the attempt, so repeating it is not expected to
                // help: failure, and the first flag of withUploadState is false.
                if (certMode) {
                    AttestationResultHistoryStorage histStorage = AttestationResultHistoryStorage.getInstance(getApplicationContext());
                    histStorage.markFailed(attemptId, "Server ok=false");
                }
                saveUploadState(storage, session.withUploadState(false, false, "Server ok=false"));
                return Result.failure();
            }
            // Any status of 500 or above is treated as temporary; for example 503 records "Server
            // 503", saves the draft with the first flag true, and asks WorkManager to retry.
            if (code >= 500) {
                Log.w(TAG, "Server 5xx retry attemptId=" + attemptId + " code=" + code);
                if (certMode) {
                    AttestationResultHistoryStorage histStorage = AttestationResultHistoryStorage.getInstance(getApplicationContext());
                    histStorage.markFailed(attemptId, "Server " + code);
                }
                saveUploadState(storage, session.withUploadState(true, false, "Server " + code));
                return Result.retry();
            }
            // Every other status (for example 400, 401, 404, or a 2xx other than 200) fails
            // without retry, with the status and up to 200 characters of the body as the message.
            if (certMode) {
                String errMsg = "HTTP " + code + ": " + shortResp(resp);
                AttestationResultHistoryStorage histStorage = AttestationResultHistoryStorage.getInstance(getApplicationContext());
                histStorage.markFailed(attemptId, errMsg);
            }
            String errMsg = "HTTP " + code + ": " + shortResp(resp);
            saveUploadState(storage, session.withUploadState(false, false, errMsg));
            return Result.failure();
        } catch (SocketTimeoutException e) {
            Log.w(TAG, "Timeout retry attemptId=" + attemptId);
            if (certMode) {
                AttestationResultHistoryStorage histStorage = AttestationResultHistoryStorage.getInstance(getApplicationContext());
                histStorage.markFailed(attemptId, "timeout");
            }
            saveUploadState(storage, session.withUploadState(true, false, "timeout"));
            return Result.retry();
        } catch (UnknownHostException e) {
            Log.w(TAG, "No network retry attemptId=" + attemptId);
            if (certMode) {
                AttestationResultHistoryStorage histStorage = AttestationResultHistoryStorage.getInstance(getApplicationContext());
                histStorage.markFailed(attemptId, "no network");
            }
            saveUploadState(storage, session.withUploadState(true, false, "no network"));
            return Result.retry();
        } finally {
            // Runs on every exit from the HTTP block, including returns and exceptions. An error
            // from disconnect is ignored so it cannot replace the result.
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception ignored) {}
            }
        }
        } catch (IllegalStateException e) {
            Log.e(TAG, "validation error", e);
            if (session != null && session.isCertificationMode()) {
                AttestationResultHistoryStorage histStorage = AttestationResultHistoryStorage.getInstance(getApplicationContext());
                histStorage.markFailed(attemptId, e.getMessage());
            }
            saveUploadState(storage, session.withUploadState(false, false, e.getMessage()));
            return Result.failure();
        } catch (Exception e) {
            Log.e(TAG, "doWork error", e);
            if (session != null && session.isCertificationMode()) {
                AttestationResultHistoryStorage histStorage = AttestationResultHistoryStorage.getInstance(getApplicationContext());
                histStorage.markFailed(attemptId, e.getMessage());
            }
            saveUploadState(storage, session.withUploadState(true, false, e.getMessage()));
            return Result.retry();
        }
    }

    /**
     * Повторная отправка сохранённого payload без пересборки.
     * Результат (отправлено или ошибка) фиксируется в history.
     */
    private Result doResendUpload(String attemptId, String payloadJson) {
        // Sends a stored payload as it is and records the result only in attestation history; the
        // draft and session are not touched. Every non-success outcome, including timeouts and
        // 5xx, returns failure, so WorkManager does not retry this path.
        Context context = getApplicationContext();
        String baseUrl = ensureBaseUrl(context);
        if (baseUrl == null || baseUrl.isEmpty()) {
            AttestationResultHistoryStorage.getInstance(context).markFailed(attemptId, "baseUrl not set");
            return Result.failure();
        }
        // Token order here is the attestation prefs, then the broad search in
        // getMobileTokenStatic. There is no session token to try because no draft is loaded.
        String authToken = getKssAttestationAuth(context);
        if (authToken == null || authToken.isEmpty()) {
            authToken = getMobileTokenStatic(context);
        }
        // Unlike doWork, a resend without a token is not attempted: it is marked failed with "No
        // auth token".
        if (authToken == null || authToken.isEmpty()) {
            AttestationResultHistoryStorage.getInstance(context).markFailed(attemptId, "No auth token");
            return Result.failure();
        }
        String url = baseUrl + "/api/mobile/trainer/kss/attempts/bulk";
        Log.i(TAG, "Resend POST " + url + " attemptId=" + attemptId + " bodyLen=" + (payloadJson != null ? payloadJson.length() : 0));
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Authorization", "Bearer " + authToken);
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(payloadJson.getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            String resp = readResponse(conn, code);
            Log.i(TAG, "Resend HTTP=" + code + " attemptId=" + attemptId + " resp=" + shortResp(resp));
            // Same success rule as doWork: status 200 and a JSON body with "ok" true; anything
            // else is marked failed in history.
            if (code == 200) {
                JSONObject json = safeJson(resp);
                if (json != null && json.optBoolean("ok", false)) {
                    Log.i(TAG, "Resend success attemptId=" + attemptId);
                    AttestationResultHistoryStorage storage = AttestationResultHistoryStorage.getInstance(context);
                    storage.markSent(attemptId);
                    return Result.success();
                }
                Log.w(TAG, "Resend server ok=false attemptId=" + attemptId);
                AttestationResultHistoryStorage storage = AttestationResultHistoryStorage.getInstance(context);
                storage.markFailed(attemptId, "Server ok=false");
                return Result.failure();
            }
            // Any status other than 200, including 5xx, is recorded as "HTTP <code>: <body up to
            // 200 chars>" and returns failure.
            Log.w(TAG, "Resend HTTP error attemptId=" + attemptId + " code=" + code);
            AttestationResultHistoryStorage storage = AttestationResultHistoryStorage.getInstance(context);
            storage.markFailed(attemptId, "HTTP " + code + ": " + shortResp(resp));
            return Result.failure();
        } catch (Exception e) {
            Log.e(TAG, "Resend doWork error attemptId=" + attemptId, e);
            AttestationResultHistoryStorage storage = AttestationResultHistoryStorage.getInstance(context);
            storage.markFailed(attemptId, e.getMessage());
            return Result.failure();
        } finally {
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception ignored) {}
            }
        }
    }

    /** Краткое описание результата для списка истории. */
    private static String buildSummaryFromSession(@NonNull KssTrainerSession session) {
        // Joins the KSS number, NTD and transducer serial with " / ", then appends OK or NG from
        // the defects' ndOk flags. For example, number "12", NTD "A" and serial "S1" with all
        // defects ok give "КСС 12 / A / S1 OK". With no defects the verdict is "OK", so the string
        // is non-empty unless the defect loop throws.
        StringBuilder sb = new StringBuilder();
        if (session.getKss() != null) {
            if (session.getKss().kssNumber != null && !session.getKss().kssNumber.isEmpty()) {
                sb.append("КСС ").append(session.getKss().kssNumber);
            }
            if (session.getKss().ntd != null && !session.getKss().ntd.isEmpty()) {
                if (sb.length() > 0) sb.append(" / ");
                sb.append(session.getKss().ntd);
            }
        }
        if (session.getTransducer() != null && session.getTransducer().serialNumber != null
                && !session.getTransducer().serialNumber.isEmpty()) {
            if (sb.length() > 0) sb.append(" / ");
            sb.append(session.getTransducer().serialNumber);
        }
        // The loop is guarded so a failure while reading the defects leaves the summary without a
        // verdict instead of aborting the history entry.
        try {
            boolean allOk = true;
            for (KssDefect d : session.getDefects()) {
                if (!d.ndOk) { allOk = false; break; }
            }
            if (sb.length() > 0) sb.append(" ");
            sb.append(allOk ? "OK" : "NG");
        } catch (Exception ignored) {}
        return sb.length() > 0 ? sb.toString() : (session.getAttemptId() != null ? session.getAttemptId() : "");
    }

    /**
     * Persists the updated session and makes it the current in-memory session, so the UI and later
     * runs see the same upload state and error text.
     */
    private void saveUploadState(@NonNull KssDraftStorage storage, @NonNull KssTrainerSession session) {
        storage.saveDraft(session);
        KssTrainerSessionManager.setCurrentSession(session);
    }

    /**
     * Maps the session into upload DTOs: one attempt with kss, probe, sample, device, defects with
     * base64 PNGs, conclusion, and a small payload summary. The result is the JSON of a request
     * holding exactly that one attempt. Throws IllegalStateException when a defect image fails
     * validation.
     */
    private JSONObject buildRequestBody(Context context, KssTrainerSession session) throws Exception {
        KssUploadDtos.KssUploadRequest request = new KssUploadDtos.KssUploadRequest();
        // The deviceId comes from ANDROID_ID, or "android-unknown" when it cannot be read.
        request.deviceId = getDeviceId(context);

        KssUploadDtos.KssUploadAttempt attempt = new KssUploadDtos.KssUploadAttempt();
        attempt.id = session.getAttemptId();
        long createdAtMillis = session.getAttemptCreatedAtMillis();
        // Instant.toString gives ISO-8601 in UTC; for example 0 millis becomes
        // "1970-01-01T00:00:00Z".
        attempt.createdAtIso = Instant.ofEpochMilli(createdAtMillis).toString();
        attempt.durationSec = session.getDurationSec();

        // Stays an empty object when the session has no KSS data. A missing thickness is written
        // as JSON null so the key is still present.
        JSONObject kss = new JSONObject();
        if (session.getKss() != null) {
            kss.put("number", session.getKss().kssNumber);
            kss.put("thicknessMm", session.getKss().kssThicknessMm != null ? session.getKss().kssThicknessMm : JSONObject.NULL);
            kss.put("ntdCode", session.getKss().ntd);
        }
        attempt.kss = kss;

        // ──────────────────────────────────────────────────────────────────────
        // Техн. параметры ПЭП из снимка последней точки.
        // Если снимков нет — номинальные значения из session.transducer.
        // ──────────────────────────────────────────────────────────────────────
        JSONObject probe = new JSONObject();
        // The serial comes only from the transducer; the snapshot branch below adds the measured
        // parameters.
        if (session.getTransducer() != null) {
            probe.put("serial", session.getTransducer().serialNumber);
        }

        // Берём снимок последней записанной точки (defects[last].snapshot.device)
        KssDeviceSnapshot lastDevice = pickProbeSnapshot(session);

        // The snapshot values are widened to double for JSONObject. Angle and delay are each
        // written under two keys, so the same value is sent twice.
        if (lastDevice != null) {
            probe.put("angleDeg",       (double) lastDevice.angleDeg);
            probe.put("probeAngleDeg",  (double) lastDevice.angleDeg);
            probe.put("freqMHz",        (double) lastDevice.freqMHz);
            probe.put("prismDelayUs",   (double) lastDevice.delayUs);   // задержка в призме (мкс)
            probe.put("delayUs",        (double) lastDevice.delayUs);   // alias для совместимости
            probe.put("arrowMm",        (double) lastDevice.arrowMm);
        } else if (session.getTransducer() != null) {
            // Нет снимков → номинальные значения преобразователя
            if (session.getTransducer().nominalAngleDeg != null) {
                // Only the nominal angle and frequency are available from the transducer. Delay
                // and arrow keys are left out in this branch.
                probe.put("angleDeg",      session.getTransducer().nominalAngleDeg);
                probe.put("probeAngleDeg", session.getTransducer().nominalAngleDeg);
            }
            if (session.getTransducer().frequencyMHz != null) {
                probe.put("freqMHz", session.getTransducer().frequencyMHz);
            }
        }

        // Logs the serial, angle, frequency, delay and arrow that were actually put into the probe
        // object, and where they came from.
        logProbePayload(lastDevice, probe);

        // Stays empty without setup-sample data. Missing numeric fields become JSON null, while a
        // missing reflector size becomes an empty string.
        JSONObject sample = new JSONObject();
        if (session.getSetupSample() != null) {
            KssTrainerSession.KssSetupSampleData ss = session.getSetupSample();
            sample.put("number", ss.sampleNumber);
            sample.put("thicknessMm", ss.sampleThicknessMm != null ? ss.sampleThicknessMm : JSONObject.NULL);
            sample.put("reflectorType", ss.reflectorType);
            sample.put("reflectorSize", ss.reflectorSizeText != null ? ss.reflectorSizeText : "");
            sample.put("holeDiameterMm", ss.holeDiameterMm != null ? ss.holeDiameterMm : JSONObject.NULL);
            sample.put("notchWidthMm", ss.notchWidthMm != null ? ss.notchWidthMm : JSONObject.NULL);
            sample.put("notchHeightMm", ss.notchHeightMm != null ? ss.notchHeightMm : JSONObject.NULL);
        }
        attempt.sample = sample;

        JSONObject payload = new JSONObject();
        JSONArray defectsArray = new JSONArray();

        // КРИТИЧНО: conclusion по дефектам (если все ndOk в норме -> OK, иначе NG)
        boolean allOk = true;

        // Defect indices start at 1, and the error messages below use the same numbers.
        int index = 1;
        for (KssDefect defect : session.getDefects()) {
            // One defect with ndOk false is enough to make the whole attempt's conclusion NG.
            if (!defect.ndOk) {
                allOk = false;
            }
            KssUploadDtos.KssUploadDefect def = new KssUploadDtos.KssUploadDefect();
            def.index = index++;
            def.deltaDb = defect.deltaDb;
            def.coordZmm = defect.coordZmm;
            def.lengthLmm = defect.lengthLmm;
            def.depthYmm = defect.depthYmm;
            def.ndOk = defect.ndOk;
            // The NTD code and snapshot JSON come from the defect snapshot; without a snapshot
            // they are null and an empty object.
            def.ntdCode = defect.snapshot != null ? defect.snapshot.ntdCode : null;
            def.gost55724Label = defect.gost55724Label; // КРИТИЧНО: отправляем gost55724Label на сервер
            def.snapshotJson = defect.snapshot != null ? defect.snapshot.toJson() : new JSONObject();

            // Детальное логирование слепка прибора
            logDeviceSnapshot(defect);

            // Checks run in this order: path present, file size known, size within the limit, file
            // readable as base64. The size check comes before reading, so an oversized file is
            // never loaded into memory. Any failure aborts the whole payload.
            if (defect.snapshot == null || defect.snapshot.pngPath == null || defect.snapshot.pngPath.isEmpty()) {
                throw new IllegalStateException("Defect " + def.index + " has no pngPath");
            }
            // A negative size from the encoder means the file could not be found or measured.
            long pngBytes = KssSnapshotEncoder.getPngSizeBytes(defect.snapshot.pngPath);
            if (pngBytes < 0) {
                throw new IllegalStateException("PNG missing: " + defect.snapshot.pngPath);
            }
            // The limit is 2 × 1024 × 1024 = 2097152 bytes; a 2097153-byte PNG is rejected and
            // only its file name is included in the message.
            long maxBytes = 2L * 1024L * 1024L; // 2MB
            if (pngBytes > maxBytes) {
                throw new IllegalStateException("PNG too large (>2MB): " + new File(defect.snapshot.pngPath).getName());
            }

            // Логируем ndOk, ntd и gost55724Label для каждого дефекта
            Log.d(TAG, "Defect#" + def.index + " ndOk=" + def.ndOk
                    + " ntd=" + (def.ntdCode != null ? def.ntdCode : "-")
                    + " gost55724=" + (def.gost55724Label != null ? def.gost55724Label : "-")
                    + " png=" + defect.snapshot.pngPath
                    + " pngBytes=" + pngBytes);

            // A null result means the file could not be read, even though its size was checked
            // just before.
            String base64 = KssSnapshotEncoder.readPngToBase64(defect.snapshot.pngPath);
            if (base64 == null) {
                throw new IllegalStateException("Failed to read PNG: " + defect.snapshot.pngPath);
            }
            KssUploadDtos.KssUploadSnapshotFile file = new KssUploadDtos.KssUploadSnapshotFile();
            file.mime = "image/png";
            file.base64 = base64;
            def.snapshot = file;

            // The full defect, including the base64 image, goes into attempt.defects; the separate
            // payload.defects list below carries only index and ndOk.
            attempt.defects.add(def);

            // Минимальный payload по дефектам
            JSONObject defectPayload = new JSONObject();
            defectPayload.put("index", def.index);
            defectPayload.put("ndOk", def.ndOk);
            defectsArray.put(defectPayload);
        }

        attempt.probe = probe;
        // Блок данных поверки прибора
        attempt.device = buildDevicePayload(context);
        if (attempt.device != null) {
            String sn = attempt.device.optString("serialNumber", null);
            String validUntil = attempt.device.optString("verificationValidUntil", null);
            // The document counts as present only when the key exists, is not JSON null and is not
            // an empty string.
            boolean docPresent = attempt.device.has("verificationDocument") && !attempt.device.isNull("verificationDocument")
                    && !"".equals(attempt.device.optString("verificationDocument", ""));
            Log.i(TAG, "В payload на сервер уходят данные прибора: номер прибора(serialNumber)=" + (sn != null ? sn : "—")
                    + " сведения о поверке: Действительно до(verificationValidUntil)=" + (validUntil != null ? validUntil : "—")
                    + " документ поверки присутствует(docPresent)=" + docPresent
                    + " verificationInfo=" + (attempt.device.has("verificationInfo") ? "да" : "нет"));
        }

        // КРИТИЧНО: conclusion вычисляется по всем дефектам. OK только если allOk == true.
        attempt.conclusion = allOk ? "OK" : "NG";

        Log.d(TAG, "Attempt mapped id=" + attempt.id
                + " conclusion=" + attempt.conclusion
                + " durationSec=" + attempt.durationSec
                + " createdAtIso=" + attempt.createdAtIso);

        // payload поле (summary + defects metadata без PNG)
        payload.put("defectsCount", session.getDefects().size());
        payload.put("conclusion", attempt.conclusion);  // Добавляем для сервера
        payload.put("defects", defectsArray);
        attempt.payload = payload;

        request.attempts.add(attempt);
        // The request holds a single attempt; doWork's diagnostic check reads this same structure
        // through attempts[0].
        return request.toJson();
    }

    /** Базовый URL: ресурс trainer_api_base_url (если задан) записывается в TrainerAPI, затем возвращается TrainerAPI.getBaseUrl(). */
    private String ensureBaseUrl(Context ctx) {
        // Looks up a string resource by name; resId 0 means it is absent. A non-blank value is
        // trimmed and written into TrainerAPI. Otherwise, or if lookup throws, TrainerAPI keeps
        // its current base URL, which is what gets returned.
        try {
            int resId = ctx.getResources().getIdentifier(
                    "trainer_api_base_url", "string", ctx.getPackageName());
            if (resId != 0) {
                String fromRes = ctx.getString(resId);
                if (fromRes != null && !fromRes.trim().isEmpty()) {
                    TrainerAPI.setBaseUrl(fromRes.trim());
                }
            }
        } catch (Exception ignored) {}

        return TrainerAPI.getBaseUrl();
    }

    /**
     * Снимок для блока probe в payload upload.
     * Берём снимок последней записанной точки (defects[last].snapshot.device).
     */
    private KssDeviceSnapshot pickProbeSnapshot(KssTrainerSession session) {
        // Walks the defects in order, skipping those without a device snapshot. It returns the
        // last defect's snapshot when that one has it, and otherwise the earliest one found. For
        // example, with three defects where only the first two have snapshots, the first defect's
        // snapshot is used, not the second's.
        if (session == null || session.getDefects() == null || session.getDefects().isEmpty()) return null;
        KssDeviceSnapshot firstAvailable = null;
        for (int i = 0; i < session.getDefects().size(); i++) {
            KssDefect d = session.getDefects().get(i);
            if (d == null || d.snapshot == null || d.snapshot.device == null) continue;
            if (firstAvailable == null) firstAvailable = d.snapshot.device;
            // Снимок последнего дефекта — актуальный
            if (i == session.getDefects().size() - 1) return d.snapshot.device;
        }
        // Если последний дефект не имел снимка, но был хоть один — вернём первый доступный
        return firstAvailable;
    }

    /** Структурированный лог того, что ушло в payload.probe. */
    private void logProbePayload(KssDeviceSnapshot snap, JSONObject probe) {
        // The source label depends only on whether a snapshot was found; it says
        // session.transducer even when the transducer was missing and the probe holds no
        // measurements. Absent or JSON-null keys are shown as "null".
        if (probe == null) return;
        String serial = probe.optString("serial", "");
        String angle  = probe.has("angleDeg") && !probe.isNull("angleDeg") ? String.valueOf(probe.optDouble("angleDeg")) : "null";
        String freq   = probe.has("freqMHz") && !probe.isNull("freqMHz") ? String.valueOf(probe.optDouble("freqMHz")) : "null";
        String delay  = probe.has("prismDelayUs") && !probe.isNull("prismDelayUs") ? String.valueOf(probe.optDouble("prismDelayUs")) : "null";
        String arrow  = probe.has("arrowMm") && !probe.isNull("arrowMm") ? String.valueOf(probe.optDouble("arrowMm")) : "null";
        String src    = (snap != null) ? "snapshot.device" : "session.transducer";
        Log.i("KSS_PROBE_PAYLOAD", "serial=" + serial
                + " angleDeg=" + angle
                + " freqMHz=" + freq
                + " prismDelayUs=" + delay
                + " arrowMm=" + arrow
                + " source=" + src);
    }

    /** Токен аттестации из prefs KssAttestationAuth: сначала token, затем accessToken. */
    private String getKssAttestationAuth(Context context) {
        // Reads the attestation prefs file; "token" wins over "accessToken", and empty strings
        // count as missing. Errors are logged and give null.
        try {
            SharedPreferences prefs = context.getSharedPreferences("KssAttestationAuth", Context.MODE_PRIVATE);
            String token = prefs.getString("token", null);
            if (token != null && !token.isEmpty()) {
                return token;
            }
            String accessToken = prefs.getString("accessToken", null);
            if (accessToken != null && !accessToken.isEmpty()) {
                return accessToken;
            }
            return null;
        } catch (Exception e) {
            Log.e(TAG, "getKssAttestationAuth error", e);
            return null;
        }
    }

    /**
     * Ищет токен в нескольких SharedPreferences: сначала по известным ключам,
     * затем по любому ключу, содержащему "token".
     */
    public static String getMobileTokenStatic(Context context) {
        // Первым проверяется KssAttestationAuth
        String[] prefNames = {"KssAttestationAuth", "Velograph", "velograph", "auth", "Auth", "trainer", "Trainer"};
        // Searches the preference files in the listed order. In each file it tries the listed keys
        // in order, then any key whose lower-cased name contains "token" with a non-empty String
        // value, in the order the map returns them. The first hit is returned, so an earlier file
        // always wins over a later one.
        String[] keys = {"mobileToken", "mobile_token", "token", "accessToken", "access_token", "jwt", "bearerToken", "bearer_token"};
        try {
            for (String pref : prefNames) {
                SharedPreferences sp = context.getSharedPreferences(pref, Context.MODE_PRIVATE);
                for (String key : keys) {
                    String v = sp.getString(key, null);
                    if (v != null && !v.isEmpty()) return v;
                }
                // Fallback: ищем любой ключ, содержащий "token" с непустым значением
                Map<String, ?> all = sp.getAll();
                if (all != null) {
                    for (Map.Entry<String, ?> e : all.entrySet()) {
                        String k = e.getKey();
                        Object v = e.getValue();
                        // Non-String values, such as booleans or numbers stored under token-like
                        // keys, are skipped.
                        if (k != null && v instanceof String && !((String) v).isEmpty() && k.toLowerCase().contains("token")) {
                            return (String) v;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getMobileTokenStatic", e);
        }
        return null;
    }

    /**
     * Instance wrapper around the static search, used by the certification-mode fallback in
     * doWork.
     */
    private String getMobileToken(Context context) {
        return getMobileTokenStatic(context);
    }

    /** Токен пользователя ЛК для обычной выгрузки (X-Device-Serial + Bearer). */
    private static String getLkUserToken(Context context) {
        // Errors from LkTokenStorage are logged and mapped to null, so the upload goes on without
        // an Authorization header.
        try {
            return new LkTokenStorage(context).getAccessToken();
        } catch (Exception e) {
            Log.e(TAG, "getLkUserToken error", e);
            return null;
        }
    }

    /** Серийный номер устройства для заголовка X-Device-Serial (обычная выгрузка). */
    private static String resolveDeviceSerial(Context context) {
        try {
            // Any error or empty serial leads to null, and the X-Device-Serial header is then left
            // out.
            String sn = new DeviceInfoProvider(context).getSerialNumber();
            if (sn != null && !sn.isEmpty()) return sn;
        } catch (Exception ignored) {}
        return null;
    }

    private String getDeviceId(Context context) {
        try {
            // ANDROID_ID identifies the install on the device; both a null result and an exception
            // fall back to "android-unknown".
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return androidId != null ? androidId : "android-unknown";
        } catch (Exception e) {
            return "android-unknown";
        }
    }

    /** Блок device для payload: данные поверки прибора. Использует DeviceInfoProvider. */
    private JSONObject buildDevicePayload(Context context) {
        // The serial is always written, using "—" when unknown. A missing document or expiry date
        // is written as JSON null, and verificationInfo is left out when empty. If a put throws,
        // the error is logged and the object built so far is returned.
        DeviceInfoProvider provider = new DeviceInfoProvider(context);
        String serialNumber = provider.getSerialNumber();
        String doc = provider.getVerificationDocument();
        String validUntil = provider.getVerificationValidUntilIso();
        String verificationInfo = provider.getVerificationInfo();
        Log.d(TAG, "DeviceInfoProvider: serial=" + (serialNumber != null ? serialNumber : "null")
                + " verificationDocument=" + (doc != null && !doc.isEmpty() ? "present" : "empty")
                + " verificationValidUntil(ISO)=" + (validUntil != null ? validUntil : "null")
                + " verificationInfo=" + (verificationInfo != null && !verificationInfo.isEmpty() ? "present" : "empty"));
        JSONObject device = new JSONObject();
        try {
            device.put("serialNumber", serialNumber != null && !serialNumber.isEmpty() ? serialNumber : "—");
            device.put("verificationDocument", (doc != null && !doc.isEmpty()) ? doc : JSONObject.NULL);
            device.put("verificationValidUntil", (validUntil != null && !validUntil.isEmpty()) ? validUntil : JSONObject.NULL);
            if (verificationInfo != null && !verificationInfo.isEmpty()) device.put("verificationInfo", verificationInfo);
        } catch (Exception e) {
            Log.e(TAG, "buildDevicePayload", e);
        }
        return device;
    }

    /**
     * For 2xx statuses the body comes from getInputStream, otherwise from getErrorStream, which
     * can be null and then gives "". Lines are joined with '\n' and the result is trimmed. Any
     * read error yields "" so callers can still log and compare.
     */
    private String readResponse(HttpURLConnection conn, int code) {
        try {
            InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
            if (is == null) return "";
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            reader.close();
            return sb.toString().trim();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns null for an empty string, non-JSON text or a top-level array; callers treat null the
     * same as "ok" false.
     */
    private JSONObject safeJson(String resp) {
        try {
            return new JSONObject(resp);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Caps log and error text at 200 characters plus "..."; a 250-character body becomes a
     * 203-character string.
     */
    private String shortResp(String resp) {
        if (resp == null) return "";
        return resp.length() > 200 ? resp.substring(0, 200) + "..." : resp;
    }

    /** Детальное логирование слепка прибора, сохранённого с дефектом. */
    private void logDeviceSnapshot(KssDefect defect) {
        // Logs only defects whose snapshot has device data. Missing sweep, vrch or signal
        // sub-objects are shown as fixed placeholder text instead of being skipped.
        if (defect == null || defect.snapshot == null || defect.snapshot.device == null) {
            return;
        }

        KssDeviceSnapshot device = defect.snapshot.device;

        String sweepRange = "-/-";
        if (device.sweep != null) {
            sweepRange = String.format(Locale.US, "%.1f/%.1f",
                    device.sweep.startMm, device.sweep.endMm);
        }

        String vrch = "false/0";
        if (device.vrch != null) {
            vrch = device.vrch.enabled + "/" + device.vrch.numPoints;
        }

        String signal = "0.00/0.00";
        if (device.signal != null) {
            signal = String.format(Locale.US, "%.2f/%.2f",
                    device.signal.amplitudeToGateDb, device.signal.depthYmm);
        }

        Log.d(TAG, "device.angleDeg=" + device.angleDeg +
                " pulseNs=" + device.pulseNs +
                " freqMHz=" + device.freqMHz +
                " delayUs=" + device.delayUs +
                " arrowMm=" + device.arrowMm +
                " sweep.startMm/endMm=" + sweepRange +
                " gates=" + device.gates.size() +
                " activeGateCount=" + device.activeGateCount +
                " vrch.enabled/numPoints=" + vrch +
                " signal.amplitudeToGateDb/depthYmm=" + signal);
    }
}
