/*
 * Sends one saved weld-inspection draft to the server as a background WorkManager job and turns
 * the outcome into success, failure or retry. doWork finds the payload using the attempt id from
 * input data. It then requires a device token and a base URL, takes the serial from the payload or
 * the hardware, and canonicalizes and signs the body before the POST. Private helpers resolve the
 * serial, copy a resource-configured base URL into TrainerAPI's static setting, read the response
 * body and parse it without throwing.
 */
package com.syvador.velograph_ii;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * WeldUploadWorker — фоновая отправка черновика сварочной проверки.
 *
 * POST {baseUrl}/api/mobile/device/weld/inspections.
 * 401/403/4xx → failure, 5xx/сеть → retry; черновик чистится только после ответа ok=true.
 *
 * Подпись: тело канонизируется и подписывается, заголовок X-Payload-Signature.
 * Если канонизация или подпись не удались — шлём без подписи; черновик не теряем.
 */
public class WeldUploadWorker extends Worker {

    private static final String TAG = "WELD_UPLOAD";
    /**
     * Appended directly after the base URL with no slash added or removed, so a base URL "X" gives
     * "X/api/mobile/device/weld/inspections".
     */
    public static final String ENDPOINT_PATH = "/api/mobile/device/weld/inspections";

    public WeldUploadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();

        // 1) attemptId передаём как inputData; по нему достаём payload из черновика.
        String attemptId = getInputData().getString("weldAttemptId");
        // A missing id cannot be fixed by running the job again with the same input data, so this
        // returns failure rather than retry.
        if (attemptId == null || attemptId.isEmpty()) {
            Log.w(TAG, "doWork: пустой attemptId");
            return Result.failure();
        }

        WeldInspectionDraftStorage draftStorage = new WeldInspectionDraftStorage(context);
        JSONObject payload = draftStorage.loadPayloadByAttemptId(attemptId);
        if (payload == null) {
            Log.w(TAG, "Нет черновика для attemptId=" + attemptId);
            return Result.failure();
        }

        // 2) Токен зарегистрированного прибора.
        String token = new DeviceTokenStorage(context).getToken();
        // Failure, not retry: WorkManager will not rerun this job, even after the device is
        // registered later.
        if (token == null || token.isEmpty()) {
            Log.w(TAG, "Нет токена прибора - отправка пропущена (зарегистрируйте прибор в организации). attemptId=" + attemptId);
            return Result.failure();
        }

        // 3) Серийник: device.serial из payload, иначе аппаратный.
        String serial = resolveSerial(context, payload);

        // 4) baseUrl: из strings.xml @string/trainer_api_base_url, если задан, иначе текущий из TrainerAPI.
        String baseUrl = ensureBaseUrl(context);
        if (baseUrl == null || baseUrl.isEmpty()) {
            Log.w(TAG, "baseUrl не задан - отправка невозможна. attemptId=" + attemptId);
            return Result.failure();
        }

        String url = baseUrl + ENDPOINT_PATH;

        // 5) Тело запроса = канонический payload; не вышло — payload как есть, без подписи.
        String bodyString;
        // Ties signing to canonicalization, so a body produced by plain toString is always sent
        // unsigned.
        boolean signatureReady;
        try {
            bodyString = PayloadCanonicalizer.canonicalize(payload);
            signatureReady = true;
        } catch (Exception e) {
            Log.w(TAG, "Канонизация payload не удалась: " + e.getClass().getSimpleName() + " - шлём как есть, без подписи. attemptId=" + attemptId);
            bodyString = payload.toString();
            signatureReady = false;
        }
        // These exact bytes are both signed and written to the connection, so the signature header
        // covers the body byte for byte.
        byte[] bodyBytes = bodyString.getBytes(StandardCharsets.UTF_8);

        // 6) Подписываем тело ключом прибора. Не вышло — шлём без подписи.
        String signature = null;
        if (signatureReady) {
            try {
                signature = DeviceSigningKey.signToBase64(bodyBytes);
            } catch (Exception e) {
                Log.w(TAG, "Подпись payload не удалась: " + e.getClass().getSimpleName() + " - шлём без подписи. attemptId=" + attemptId);
                signature = null;
            }
        }

        // 7) HTTP-вызов.
        Log.d(TAG, "POST " + url + " attemptId=" + attemptId + " bytes=" + bodyBytes.length
                + " tokenPresent=" + true
                + " serialPresent=" + (serial != null && !serial.isEmpty())
                + " signed=" + (signature != null && !signature.isEmpty()));

        // Declared outside the try so that the finally block can disconnect on every path,
        // including exceptions.
        HttpURLConnection connection = null;
        try {
            URL u = new URL(url);
            connection = (HttpURLConnection) u.openConnection();
            connection.setRequestMethod("POST");
            // 15 s to connect and 30 s to read; exceeding either throws SocketTimeoutException,
            // which is caught below and retried.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            // Optional headers are left out entirely when the value is null or empty.
            if (serial != null && !serial.isEmpty()) {
                connection.setRequestProperty("X-Device-Serial", serial);
            }
            if (signature != null && !signature.isEmpty()) {
                connection.setRequestProperty("X-Payload-Signature", signature);
            }
            // Must be set before getOutputStream so that the request carries a body.
            connection.setDoOutput(true);

            // try-with-resources closes the stream before getResponseCode is read.
            try (OutputStream os = connection.getOutputStream()) {
                os.write(bodyBytes);
            }

            int code = connection.getResponseCode();
            String resp = readResponse(connection, code);
            Log.d(TAG, "HTTP=" + code + " attemptId=" + attemptId + " resp=" + shortResp(resp));

            // 8) Решение.
            if (code == 200) {
                // Успех только при ok=true в ответе.
                JSONObject respJson = safeJson(resp);
                // A 200 whose body is not JSON, or has no ok field, gives null or false here and
                // falls to failure with the draft kept.
                if (respJson != null && respJson.optBoolean("ok", false)) {
                    Log.i(TAG, "Отправка успешна attemptId=" + attemptId + ", чистим черновик");
                    draftStorage.clearDraft();
                    return Result.success();
                }
                // 200 без ok=true: черновик не чистим, failure.
                Log.w(TAG, "Сервер вернул ok=false attemptId=" + attemptId);
                return Result.failure();
            } else if (code == 401 || code == 403) {
                Log.w(TAG, "Авторизация отклонена code=" + code + " attemptId=" + attemptId);
                // A rejected token or device is treated as permanent, so there is no retry.
                return Result.failure();
            } else if (code >= 500) {
                // 5xx — повтор.
                Log.w(TAG, "Сервер 5xx, retry attemptId=" + attemptId + " code=" + code);
                // Result.retry lets WorkManager reschedule the job according to its backoff
                // policy.
                return Result.retry();
            } else {
                // Прочие коды — failure.
                Log.w(TAG, "HTTP " + code + " attemptId=" + attemptId + " - failure");
                // Covers every code not handled above, including 2xx codes other than 200: a 201
                // or 204 ends here as failure, as do 3xx, 400 and 404.
                return Result.failure();
            }
        } catch (SocketTimeoutException e) {
            Log.w(TAG, "Таймаут, retry attemptId=" + attemptId);
            return Result.retry();
        } catch (UnknownHostException e) {
            Log.w(TAG, "Нет сети, retry attemptId=" + attemptId);
            return Result.retry();
        } catch (Exception e) {
            Log.e(TAG, "Ошибка отправки attemptId=" + attemptId, e);
            // Any other error, such as an IOException mid-write or a malformed URL, is retried
            // instead of failed.
            return Result.retry();
        } finally {
            if (connection != null) {
                // Errors from disconnect are swallowed so that they cannot replace the Result
                // already chosen.
                try { connection.disconnect(); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * device.serial in the payload wins; an empty value counts as absent. Returns null when
     * neither source gives a non-empty value, and that drops the X-Device-Serial header.
     */
    private String resolveSerial(Context context, JSONObject payload) {
        String serial = null;
        JSONObject device = payload.optJSONObject("device");
        // The null fallback makes a missing key come back as null instead of an empty string.
        if (device != null) serial = device.optString("serial", null);
        if (serial == null || serial.isEmpty()) {
            serial = null;
            try {
                DeviceInfoProvider dip = new DeviceInfoProvider(context);
                String sn = dip.getSerialNumber();
                if (sn != null && !sn.isEmpty()) serial = sn;
            } catch (Exception ignored) {}
        }
        return serial;
    }

    /**
     * The string resource is looked up by name at run time, and resId 0 means it does not exist. A
     * non-blank value is trimmed and written into TrainerAPI's static base URL, so later
     * getBaseUrl callers see it too; a lookup error is ignored.
     */
    private String ensureBaseUrl(Context context) {
        try {
            int resId = context.getResources().getIdentifier("trainer_api_base_url", "string", context.getPackageName());
            if (resId != 0) {
                String fromStrings = context.getString(resId);
                if (fromStrings != null && !fromStrings.trim().isEmpty()) {
                    TrainerAPI.setBaseUrl(fromStrings.trim());
                }
            }
        } catch (Exception ignored) {}
        // Returns whatever TrainerAPI holds when the resource is absent or blank, which may be
        // null or empty.
        return TrainerAPI.getBaseUrl();
    }

    /**
     * Reads the input stream for 2xx and the error stream otherwise; a null error stream or any
     * read error yields "". Lines are rejoined with '\n' and the result is trimmed.
     */
    private String readResponse(HttpURLConnection connection, int code) {
        try {
            InputStream in = (code >= 200 && code < 300)
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            if (in == null) return "";
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line).append('\n');
            reader.close();
            return sb.toString().trim();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns null instead of throwing for bodies that are not JSON objects, so the caller only
     * has to null-check.
     */
    private JSONObject safeJson(String s) {
        try {
            return new JSONObject(s);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Limits logged bodies to their first 200 characters plus "...", so a 250-character response
     * is logged as 203 characters.
     */
    private String shortResp(String s) {
        if (s == null) return "";
        return s.length() > 200 ? s.substring(0, 200) + "..." : s;
    }
}
