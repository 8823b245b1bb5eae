/*
 * Wraps the trainer server's mobile HTTP endpoints: it fetches transducer passport data and the
 * trainer tolerance config, logs in a candidate, and checks whether a sample or a transducer
 * exists. Every request is built from the static baseUrl, so setBaseUrl must receive a non-blank
 * value first, or each call returns an error without touching the network. Each read endpoint
 * follows one pattern: a public wrapper resolves a MobileReadCredential from the Context and calls
 * a private worker. On HTTP 401 after a token was sent, the wrapper retries once through
 * withoutToken(). Each worker checks for a simulator build, its input and the base URL, then opens
 * a blocking connection with 15 s timeouts and maps the status and JSON body onto a result object.
 * authCandidate posts JSON and sends no credential headers.
 */
package com.syvador.velograph_ii;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Клиент API тренажера: паспортные данные ПЭП, конфигурация тренажера,
 * авторизация кандидата, проверка образца и ПЭП.
 * GET /api/mobile/calibration/transducer?serial={serialNumber}
 * Заголовок Authorization: Bearer {token} из MobileReadCredential.
 */
public class TrainerAPI {

    /**
     * Tag used by every Log call in this class.
     */
    private static final String TAG = "TrainerAPI";

    /**
     * These values are compared directly with HttpURLConnection.getResponseCode(). RESULT_ERROR
     * (-1) is never an HTTP status, so it marks local failures: simulator build, missing input,
     * exceptions and unexpected statuses.
     */
    public static final int RESULT_OK = 200;
    public static final int RESULT_NOT_FOUND = 404;
    public static final int RESULT_ERROR = -1;
    /** HTTP 401 — требуется авторизация мобильного приложения на сервере. */
    public static final int RESULT_UNAUTHORIZED = 401;

    /**
     * authErrorMessage returns this when the request that got 401 carried no bearer token.
     */
    private static final String MSG_AUTH_REQUIRED =
            "Нет доступа: сервер требует авторизацию. "
                    + "В главном меню нажмите «Вход» и войдите в организацию "
                    + "(или привяжите прибор по claim-коду).";

    /**
     * authErrorMessage returns this when a bearer token was sent and the server still answered
     * 401.
     */
    private static final String MSG_AUTH_REJECTED =
            "Сервер отклонил авторизацию (401): сессия истекла. "
                    + "Войдите в организацию заново, а при аттестации - повторите вход кандидата.";

    /**
     * Shared by all requests. It stays null until setBaseUrl gets a non-blank value, and it is
     * stored without a trailing slash so that appending "/api/..." gives a single slash.
     */
    private static String baseUrl = null;

    public static void setBaseUrl(String url) {
        if (url == null || url.trim().isEmpty()) {
            baseUrl = null;
            return;
        }
        baseUrl = url.trim();
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Request headers must be set before getResponseCode() sends the request, because
     * HttpURLConnection rejects header changes once connected. A null credential adds nothing and
     * logs nothing. The log line records only whether a token and a serial are present, never
     * their values.
     */
    private static void applyReadCredential(HttpURLConnection conn, MobileReadCredential credential,
                                            String logTag) {
        if (credential == null) {
            return;
        }
        if (credential.hasToken()) {
            conn.setRequestProperty("Authorization", "Bearer " + credential.getToken());
        }
        String serial = credential.getDeviceSerial();
        if (serial != null && !serial.isEmpty()) {
            conn.setRequestProperty("X-Device-Serial", serial);
        }
        Log.i(TAG, logTag
                + ": auth=" + (credential.hasToken() ? "Bearer(present)" : "none")
                + " source=" + credential.getSource()
                + " serial=" + (serial != null ? "present" : "none"));
    }

    /**
     * Distinguishes "never logged in" from "token sent but rejected" for the user-facing 401 text.
     */
    private static String authErrorMessage(MobileReadCredential credential) {
        if (credential != null && credential.hasToken()) {
            return MSG_AUTH_REJECTED;
        }
        return MSG_AUTH_REQUIRED;
    }

    /**
     * A retry makes sense only when a token was actually sent. Without one, the retry would repeat
     * the same request.
     */
    private static boolean shouldRetryWithoutCredential(MobileReadCredential credential) {
        return credential != null && credential.hasToken();
    }

    /**
     * code holds 200, 404, 401 or -1. data is filled only for a 200 whose body parses. isError
     * counts every code other than 200 and 404, so a 401 result is an error as well as
     * authRequired.
     */
    public static class FetchResult {
        public int code = RESULT_ERROR;
        public TransducerData data;
        public String errorMessage;
        /** true при HTTP 401. */
        public boolean authRequired;

        public boolean isOk() { return code == RESULT_OK; }
        public boolean isNotFound() { return code == RESULT_NOT_FOUND; }
        public boolean isError() { return code == RESULT_ERROR || (code != RESULT_OK && code != RESULT_NOT_FOUND); }
    }

    /**
     * Filled from the "transducer" JSON object. arrowMm is a boxed Float so that null can mean the
     * server sent no value.
     */
    public static class TransducerData {
        public String serialNumber;
        public float delay;
        public float angle;
        public float frequency;
        public Float arrowMm;
    }

    /**
     * Trace: the first call returns 401 with a token → the worker runs again with withoutToken().
     * If that returns 200, 404 or another error, that retry result wins. If it also returns 401,
     * the first result is returned, so its message stays the "session expired" text.
     */
    public static FetchResult fetchTransducerBySerial(Context context, String serialNumber) {
        MobileReadCredential credential = MobileReadCredential.resolve(context);
        FetchResult result = fetchTransducerBySerial(serialNumber, credential);
        if (result.authRequired && shouldRetryWithoutCredential(credential)) {
            FetchResult retry = fetchTransducerBySerial(serialNumber, credential.withoutToken());
            if (!retry.authRequired) {
                return retry;
            }
        }
        return result;
    }

    /**
     * Checks run in this order: simulator, empty serial, missing base URL. Each early exit leaves
     * code at RESULT_ERROR with a message, and conn stays null.
     */
    private static FetchResult fetchTransducerBySerial(String serialNumber,
                                                       MobileReadCredential credential) {
        FetchResult out = new FetchResult();
        HttpURLConnection conn = null;

        // Simulator builds never reach the network. The result is RESULT_ERROR with an explanatory
        // message.
        if (ConnectionSourceFactory.IsSimulatorBuild()) {
            out.errorMessage = "Симулятор: сеть отключена";
            return out;
        }

        if (serialNumber == null || serialNumber.trim().isEmpty()) {
            out.errorMessage = "Серийный номер не указан";
            return out;
        }

        String effectiveBase = baseUrl;
        if (effectiveBase == null || effectiveBase.trim().isEmpty()) {
            out.errorMessage = "API base URL не задан. Укажите trainer_api_base_url в strings.xml.";
            Log.e(TAG, out.errorMessage);
            return out;
        }

        // URLEncoder form-encodes the trimmed serial, so "AB 12/3" becomes "AB+12%2F3". The catch
        // branch only replaces spaces and is reached only if the UTF-8 charset name is rejected.
        String encoded;
        try {
            encoded = URLEncoder.encode(serialNumber.trim(), StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            encoded = serialNumber.trim().replace(" ", "%20");
        }
        // baseUrl has no trailing slash (see setBaseUrl), so the path joins cleanly.
        String url = baseUrl + "/api/mobile/calibration/transducer?serial=" + encoded;

        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            // A connect or read that exceeds 15 s throws SocketTimeoutException, which is mapped
            // to the timeout message below.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Accept", "application/json");
            // Must precede getResponseCode(), which actually sends the request.
            applyReadCredential(conn, credential, "transducer");

            int responseCode = conn.getResponseCode();
            Log.d(TAG, "fetchTransducerBySerial responseCode=" + responseCode);

            // 401 is checked before any body is read. The result carries code 401 and
            // authRequired, and the public wrapper uses authRequired to decide on a retry.
            if (responseCode == RESULT_UNAUTHORIZED) {
                out.code = RESULT_UNAUTHORIZED;
                out.authRequired = true;
                out.errorMessage = authErrorMessage(credential);
                Log.w(TAG, "transducer: 401 credentialSource=" + credential.getSource());
                return out;
            }

            // A 200 whose JSON lacks ok:true, the transducer object or one of the required numbers
            // still ends as RESULT_ERROR, because parseTransducerJson returns null.
            if (responseCode == RESULT_OK) {
                String body = readStream(conn.getInputStream());
                TransducerData data = parseTransducerJson(body);
                if (data != null) {
                    out.code = RESULT_OK;
                    out.data = data;
                    Log.i(TAG, "Expected transducer: serial=" + data.serialNumber
                            + " delay=" + data.delay
                            + " angle=" + data.angle
                            + " freq=" + data.frequency
                            + " arrowMm=" + data.arrowMm);
                    return out;
                }
                out.code = RESULT_ERROR;
                out.errorMessage = "Не удалось загрузить параметры ПЭП";
                return out;
            }

            // 404 carries no errorMessage. Callers tell "serial unknown" apart from failures
            // through isNotFound().
            if (responseCode == RESULT_NOT_FOUND) {
                out.code = RESULT_NOT_FOUND;
                return out;
            }

            // Any other status, for example 500, becomes RESULT_ERROR with the numeric status in
            // the message.
            out.code = RESULT_ERROR;
            out.errorMessage = "Ответ сервера: " + responseCode;
            return out;

        } catch (UnknownHostException e) {
            Log.w(TAG, "UnknownHostException", e);
            out.errorMessage = "Нет доступа к серверу. Проверьте сеть.";
            return out;
        } catch (SocketTimeoutException e) {
            Log.w(TAG, "SocketTimeoutException", e);
            out.errorMessage = "Таймаут соединения";
            return out;
        } catch (Exception e) {
            Log.e(TAG, "fetchTransducerBySerial error", e);
            out.errorMessage = e.getMessage() != null ? e.getMessage() : "Ошибка сети";
            return out;
        } finally {
            // Runs on every path after openConnection, including early returns and exceptions.
            // Early validation exits leave conn null, so there is nothing to disconnect.
            if (conn != null) try { conn.disconnect(); } catch (Exception ignored) {}
        }
    }

    /**
     * Shared by the sample and probe checks. ok mirrors the server's "ok" JSON flag, not HTTP
     * success. sample is filled only by the sample check. Its errorMessage is set on every failure
     * path.
     */
    public static class SampleExistsResult {
        public boolean ok;
        public boolean exists;
        public JSONObject sample;
        public String errorMessage;
        /** true если ошибка из-за 401 */
        public boolean authRequired;
    }

    /**
     * Reads the stream as UTF-8 line by line, joins the lines with "\n" and trims the result, so
     * "\r\n" endings and surrounding whitespace disappear. A null stream gives "", which matters
     * because getErrorStream() can return null when the error response has no body.
     */
    private static String readStream(InputStream in) throws Exception {
        if (in == null) return "";
        BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) sb.append(line).append("\n");
        br.close();
        return sb.toString().trim();
    }

    /**
     * Returns null unless the root has ok:true, a "transducer" key, and non-null delay, angle and
     * frequency. org.json's isNull is also true for missing keys, so absent fields are rejected
     * too. Example: {"ok":true,"transducer":{"delay":7.2,"angle":65,"frequency":2.5}} →
     * serialNumber "", delay 7.2, angle 65, frequency 2.5, arrowMm null.
     */
    private static TransducerData parseTransducerJson(String json) {
        if (json == null || json.isEmpty()) return null;
        try {
            JSONObject root = new JSONObject(json);
            if (!root.optBoolean("ok", false)) {
                Log.w(TAG, "parseTransducerJson: ok != true");
                return null;
            }
            if (!root.has("transducer")) {
                Log.w(TAG, "parseTransducerJson: transducer missing");
                return null;
            }
            JSONObject t = root.getJSONObject("transducer");
            if (t.isNull("delay") || t.isNull("angle") || t.isNull("frequency")) {
                Log.w(TAG, "parseTransducerJson: delay/angle/frequency missing");
                return null;
            }
            TransducerData d = new TransducerData();
            d.serialNumber = t.optString("serialNumber", "");
            d.delay = (float) t.optDouble("delay", 0);
            d.angle = (float) t.optDouble("angle", 0);
            d.frequency = (float) t.optDouble("frequency", 0);
            // arrowMm is null when the key is missing or JSON null. optDouble without a fallback
            // returns NaN if the value is not numeric.
            d.arrowMm = (t.has("arrowMm") && !t.isNull("arrowMm")) ? (float) t.optDouble("arrowMm") : null;
            return d;
        } catch (Exception e) {
            Log.e(TAG, "parseTransducerJson", e);
            return null;
        }
    }

    /**
     * code is set to 200 only when HTTP 200 comes with "ok":true. It is 401 for rejected name or
     * PIN, and otherwise stays RESULT_ERROR. token and candidateId are set only in the success
     * case.
     */
    public static class AuthCandidateResult {
        public int code = RESULT_ERROR;
        public String token;
        public String candidateId;
        public String errorMessage;
        public boolean isOk() { return code == RESULT_OK; }
    }

    /** Результат запроса конфигурации тренажера. */
    public static class ConfigFetchResult {
        /** Код результата: RESULT_OK, RESULT_UNAUTHORIZED, RESULT_ERROR и т.п. */
        public int code = RESULT_ERROR;
        /**
         * Set only when code is RESULT_OK.
         */
        public TrainerConfig config;
        public String errorMessage;
        public boolean authRequired;

        public boolean isOk() { return code == RESULT_OK; }
        /**
         * Any non-200 code, including 401 and 404, counts as an error here.
         */
        public boolean isError() { return code != RESULT_OK; }
    }

    /** Конфигурация тренажера: допуски (pm) по метрикам и целевая скорость звука. */
    public static class TrainerConfig {
        public float angleTolerance;
        public float delayTolerance;
        /**
         * Target sound speed, taken from tolerances.soundSpeed.target. soundSpeedTolerance is the
         * ± band around it.
         */
        public float soundSpeedCenter;
        public float soundSpeedTolerance;
        /**
         * Falls back to 1.0 when the server omits the arrowMm tolerance or its plusMinus value.
         */
        public float arrowTolerance;
    }

    /**
     * GET /api/mobile/trainer/config?trainerId=
     * При 401 в результате authRequired=true; с Bearer выполняется повтор без токена.
     */
    public static ConfigFetchResult fetchTrainerConfig(Context context, String trainerId) {
        MobileReadCredential credential = MobileReadCredential.resolve(context);
        ConfigFetchResult result = fetchTrainerConfig(trainerId, credential);
        if (result.authRequired && shouldRetryWithoutCredential(credential)) {
            ConfigFetchResult retry = fetchTrainerConfig(trainerId, credential.withoutToken());
            // Same rule as the transducer fetch: the retry result replaces the first only when the
            // retry did not also return 401.
            if (!retry.authRequired) {
                return retry;
            }
        }
        return result;
    }

    /**
     * Unlike the transducer fetch, there is no 404 branch here. A 404 falls through to the generic
     * "server response" error.
     */
    private static ConfigFetchResult fetchTrainerConfig(String trainerId,
                                                      MobileReadCredential credential) {
        ConfigFetchResult out = new ConfigFetchResult();
        HttpURLConnection conn = null;

        if (ConnectionSourceFactory.IsSimulatorBuild()) {
            out.errorMessage = "Симулятор: сеть отключена";
            return out;
        }

        if (trainerId == null || trainerId.trim().isEmpty()) {
            out.errorMessage = "trainerId не указан";
            return out;
        }

        String effectiveBase = baseUrl;
        if (effectiveBase == null || effectiveBase.trim().isEmpty()) {
            out.errorMessage = "API base URL не задан";
            Log.e(TAG, out.errorMessage);
            return out;
        }

        String encoded;
        try {
            encoded = URLEncoder.encode(trainerId.trim(), StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            encoded = trainerId.trim().replace(" ", "%20");
        }
        String url = baseUrl + "/api/mobile/trainer/config?trainerId=" + encoded;
        // Logs the full URL, including the encoded trainerId.
        Log.i(TAG, "GET config url=" + url + " trainerId=" + trainerId);

        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Accept", "application/json");
            applyReadCredential(conn, credential, "trainer_config");

            int responseCode = conn.getResponseCode();
            // The body is read only for 200. Other statuses leave it "", so the log line shows
            // "(no body)".
            String body = responseCode == RESULT_OK ? readStream(conn.getInputStream()) : "";
            // Bodies longer than 200 characters are cut to their first 200 plus "...", which keeps
            // the log short.
            Log.i(TAG, "HTTP=" + responseCode + " body=" + (body.length() > 200 ? body.substring(0, 200) + "..." : body.isEmpty() ? "(no body)" : body));

            if (responseCode == RESULT_UNAUTHORIZED) {
                out.code = RESULT_UNAUTHORIZED;
                out.authRequired = true;
                out.errorMessage = authErrorMessage(credential);
                Log.w(TAG, "trainer_config: 401 credentialSource=" + credential.getSource());
                return out;
            }

            // A 200 whose body fails parseTrainerConfigJson becomes RESULT_ERROR with a
            // parse-error message.
            if (responseCode == RESULT_OK) {
                TrainerConfig config = parseTrainerConfigJson(body);
                if (config != null) {
                    out.code = RESULT_OK;
                    out.config = config;
                    Log.i(TAG, "Parsed: anglePm=" + config.angleTolerance + " delayPm=" + config.delayTolerance
                            + " vTarget=" + config.soundSpeedCenter + " vPm=" + config.soundSpeedTolerance
                            + " arrowPm=" + config.arrowTolerance);
                } else {
                    out.code = RESULT_ERROR;
                    out.errorMessage = "Ошибка разбора конфига";
                }
                return out;
            }

            // Reached for every status except 200 and 401, including 404.
            out.code = RESULT_ERROR;
            out.errorMessage = "Ответ сервера: " + responseCode;
            return out;

        } catch (UnknownHostException e) {
            Log.w(TAG, "fetchTrainerConfig UnknownHostException", e);
            out.errorMessage = "Нет доступа к серверу";
            return out;
        } catch (SocketTimeoutException e) {
            Log.w(TAG, "fetchTrainerConfig SocketTimeoutException", e);
            out.errorMessage = "Таймаут соединения";
            return out;
        } catch (Exception e) {
            Log.e(TAG, "fetchTrainerConfig error", e);
            out.errorMessage = e.getMessage() != null ? e.getMessage() : "Ошибка сети";
            return out;
        } finally {
            if (conn != null) try { conn.disconnect(); } catch (Exception ignored) {}
        }
    }

    /**
     * Needs ok:true and tolerances.angleDeg, delayUs and soundSpeed objects holding numeric
     * plusMinus values, and target for soundSpeed. A missing one makes getJSONObject or getDouble
     * throw, and the catch returns null. Example: angleDeg ±2, delayUs ±0.5, soundSpeed target
     * 3260 ±30, no arrowMm → tolerances 2, 0.5, 3260, 30 and arrow 1.0.
     */
    private static TrainerConfig parseTrainerConfigJson(String json) {
        if (json == null || json.isEmpty()) return null;

        try {
            JSONObject root = new JSONObject(json);
            if (!root.optBoolean("ok", false)) {
                Log.w(TAG, "parseTrainerConfigJson: ok != true");
                return null;
            }

            if (!root.has("tolerances")) {
                Log.w(TAG, "parseTrainerConfigJson: tolerances missing");
                return null;
            }

            JSONObject tol = root.getJSONObject("tolerances");
            JSONObject angleDeg = tol.getJSONObject("angleDeg");
            JSONObject delayUs = tol.getJSONObject("delayUs");
            JSONObject soundSpeed = tol.getJSONObject("soundSpeed");

            TrainerConfig config = new TrainerConfig();
            config.angleTolerance = (float) angleDeg.getDouble("plusMinus");
            config.delayTolerance = (float) delayUs.getDouble("plusMinus");
            config.soundSpeedCenter = (float) soundSpeed.getDouble("target");
            config.soundSpeedTolerance = (float) soundSpeed.getDouble("plusMinus");
            if (tol.has("arrowMm") && !tol.isNull("arrowMm")) {
                JSONObject arrowMm = tol.getJSONObject("arrowMm");
                // An arrowMm object without plusMinus also yields the 1.0 default.
                config.arrowTolerance = (float) arrowMm.optDouble("plusMinus", 1.0);
            } else {
                config.arrowTolerance = 1.0f;
            }
            return config;
        } catch (Exception e) {
            Log.e(TAG, "parseTrainerConfigJson", e);
            return null;
        }
    }

    /**
     * POST /api/mobile/auth — идентификация по ФИО + PIN для аттестации.
     */
    public static AuthCandidateResult authCandidate(String fullName, String pin) {
        // No credential is resolved and no Authorization header is sent, so there is no retry
        // path. The 401 handled below means rejected name or PIN, not a missing app login.
        AuthCandidateResult out = new AuthCandidateResult();
        HttpURLConnection conn = null;

        // Here the base URL is checked before the inputs, unlike the GET methods, so a missing URL
        // is reported even when name or PIN are empty.
        if (ConnectionSourceFactory.IsSimulatorBuild()) {
            out.errorMessage = "Симулятор: сеть отключена";
            return out;
        }

        String effectiveBase = baseUrl;
        if (effectiveBase == null || effectiveBase.trim().isEmpty()) {
            out.errorMessage = "API base URL не задан";
            Log.e(TAG, out.errorMessage);
            return out;
        }

        if (fullName == null || fullName.trim().isEmpty()) {
            out.errorMessage = "ФИО не указано";
            return out;
        }
        // PIN must be exactly four ASCII digits: "0123" passes, while "12a4", "123" and null are
        // rejected before any request is made.
        if (pin == null || pin.length() != 4 || !pin.matches("\\d{4}")) {
            out.errorMessage = "PIN должен быть 4 цифры";
            return out;
        }

        String url = baseUrl + "/api/mobile/auth";
        Log.i(TAG, "POST auth url=" + url);

        try {
            // Trims the name and collapses every run of whitespace into one space, so "  Aa
            // Bb\tCc " becomes "Aa Bb Cc". "fullName" is sent only trimmed, with its inner spacing
            // intact.
            String fullNameNormalized = fullName.trim().replaceAll("\\s+", " ").trim();
            JSONObject body = new JSONObject();
            body.put("fullName", fullName.trim());
            body.put("fullNameNormalized", fullNameNormalized);
            body.put("pin", pin);

            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            // setDoOutput must be set before getOutputStream(). try-with-resources closes the
            // stream, which completes the body before getResponseCode() is read.
            conn.setDoOutput(true);

            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }

            int responseCode = conn.getResponseCode();
            String responseBody;
            // Non-200 bodies come from the error stream, which may be null. readStream turns null
            // into "".
            if (responseCode == RESULT_OK) {
                responseBody = readStream(conn.getInputStream());
            } else {
                responseBody = readStream(conn.getErrorStream());
            }

            Log.i(TAG, "auth responseCode=" + responseCode + " bodyLen=" + responseBody.length());

            // An empty or non-JSON 200 body makes new JSONObject throw, and the generic catch
            // handles it. A 200 with "ok":false leaves code at RESULT_ERROR and uses the server's
            // "message" or a default text.
            if (responseCode == RESULT_OK) {
                JSONObject json = new JSONObject(responseBody);
                if (json.optBoolean("ok", false)) {
                    out.code = RESULT_OK;
                    out.candidateId = json.optString("candidateId", null);
                    out.token = json.optString("token", null);
                    // Servers that name the field "accessToken" instead of "token" are also
                    // accepted.
                    if (out.token == null) {
                        out.token = json.optString("accessToken", null);
                    }
                    Log.i(TAG, "auth ok candidateIdPresent=" + (out.candidateId != null)
                            + " tokenLen=" + (out.token != null ? out.token.length() : 0));
                } else {
                    out.errorMessage = json.optString("message", "Ошибка авторизации");
                }
                return out;
            }

            // The default "wrong name or PIN" text is replaced by the server's non-empty "message"
            // when the error body is JSON. An unparsable body keeps the default.
            if (responseCode == RESULT_UNAUTHORIZED) {
                out.code = RESULT_UNAUTHORIZED;
                out.errorMessage = "Неверные ФИО или PIN";
                if (responseBody != null && !responseBody.isEmpty()) {
                    try {
                        JSONObject errJson = new JSONObject(responseBody);
                        String serverMessage = errJson.optString("message", null);
                        if (serverMessage != null && !serverMessage.isEmpty()) {
                            out.errorMessage = serverMessage;
                        }
                    } catch (Exception ignored) {
                    }
                }
                Log.w(TAG, "auth 401 Unauthorized: " + out.errorMessage);
                return out;
            }

            // Any other status leaves code at RESULT_ERROR, with the status number in the message.
            out.errorMessage = "Ответ сервера: " + responseCode;
            return out;

        } catch (UnknownHostException e) {
            Log.w(TAG, "authCandidate UnknownHostException", e);
            out.errorMessage = "Нет доступа к серверу";
            return out;
        } catch (SocketTimeoutException e) {
            Log.w(TAG, "authCandidate SocketTimeoutException", e);
            out.errorMessage = "Таймаут соединения";
            return out;
        } catch (Exception e) {
            Log.e(TAG, "authCandidate error", e);
            out.errorMessage = e.getMessage() != null ? e.getMessage() : "Ошибка сети";
            return out;
        } finally {
            if (conn != null) try { conn.disconnect(); } catch (Exception ignored) {}
        }
    }

    /** GET /api/mobile/calibration/sample/exists?sampleNumber=... — проверка наличия образца по номеру. */
    public static SampleExistsResult checkSampleExistsForAttestation(Context context,
                                                                String sampleNumber) {
        // Same single retry without a token as the other read endpoints. A second 401 returns the
        // first result.
        MobileReadCredential credential = MobileReadCredential.resolve(context);
        SampleExistsResult result = checkSampleExistsForAttestation(sampleNumber, credential);
        if (result.authRequired && shouldRetryWithoutCredential(credential)) {
            SampleExistsResult retry = checkSampleExistsForAttestation(sampleNumber, credential.withoutToken());
            if (!retry.authRequired) {
                return retry;
            }
        }
        return result;
    }

    /**
     * The result starts as ok=false, exists=false and no sample. Every early exit or error keeps
     * these values and only sets errorMessage.
     */
    private static SampleExistsResult checkSampleExistsForAttestation(String sampleNumber,
                                                                      MobileReadCredential credential) {
        SampleExistsResult out = new SampleExistsResult();
        out.ok = false;
        out.exists = false;
        out.sample = null;
        HttpURLConnection conn = null;

        if (ConnectionSourceFactory.IsSimulatorBuild()) {
            out.errorMessage = "Симулятор: сеть отключена";
            return out;
        }

        if (sampleNumber == null || sampleNumber.trim().isEmpty()) {
            out.errorMessage = "Номер образца не указан";
            return out;
        }

        String effectiveBase = baseUrl;
        if (effectiveBase == null || effectiveBase.trim().isEmpty()) {
            out.errorMessage = "API base URL не задан";
            Log.e(TAG, out.errorMessage);
            return out;
        }

        String encoded;
        try {
            encoded = URLEncoder.encode(sampleNumber.trim(), StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            encoded = sampleNumber.trim().replace(" ", "%20");
        }

        String url = baseUrl + "/api/mobile/calibration/sample/exists?sampleNumber=" + encoded;
        Log.i(TAG, "kss_check: request url=" + url + " sampleNumber=" + sampleNumber.trim());

        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Accept", "application/json");
            applyReadCredential(conn, credential, "kss_check");

            // The body is read from the input stream for 200 and from the error stream otherwise,
            // in both cases before the status branches below.
            int responseCode = conn.getResponseCode();
            String body = responseCode == RESULT_OK
                    ? readStream(conn.getInputStream())
                    : readStream(conn.getErrorStream());

            // SampleExistsResult has no code field, so a 401 is signalled only through
            // authRequired and the message.
            if (responseCode == RESULT_UNAUTHORIZED) {
                out.authRequired = true;
                out.errorMessage = authErrorMessage(credential);
                Log.w(TAG, "kss_check: 401 credentialSource=" + credential.getSource());
                return out;
            }

            // A 200 with an empty body does not count as success. It falls through to the error
            // message with status 200.
            if (responseCode == RESULT_OK && body != null && !body.isEmpty()) {
                JSONObject json = new JSONObject(body);
                // Both flags come from the JSON and default to false. {"ok":true,"exists":false}
                // yields ok true, exists false and no errorMessage, which means the server
                // answered and no such sample was found.
                out.ok = json.optBoolean("ok", false);
                out.exists = json.optBoolean("exists", false);
                // optJSONObject returns null if "sample" is present but not an object, so sample
                // can stay null even when exists is true.
                if (json.has("sample") && !json.isNull("sample")) {
                    out.sample = json.optJSONObject("sample");
                }
                Log.i(TAG, "kss_check: response ok=" + out.ok
                        + " exists=" + out.exists
                        + " httpCode=" + responseCode);
                return out;
            }

            // Covers 404, 500 and every other non-200 status, each reported with its number.
            out.errorMessage = "Ошибка проверки образца: " + responseCode;
            Log.w(TAG, "kss_check: response httpCode=" + responseCode
                    + " (non-200)");
            return out;

        } catch (UnknownHostException e) {
            Log.w(TAG, "kss_check: UnknownHostException", e);
            out.errorMessage = "Ошибка проверки образца: нет доступа к серверу";
            return out;
        } catch (SocketTimeoutException e) {
            Log.w(TAG, "kss_check: SocketTimeoutException", e);
            out.errorMessage = "Ошибка проверки образца: таймаут";
            return out;
        } catch (Exception e) {
            Log.e(TAG, "kss_check: error", e);
            String msg = e.getMessage() != null ? e.getMessage() : "ошибка сети";
            out.errorMessage = "Ошибка проверки образца: " + msg;
            return out;
        } finally {
            if (conn != null) try { conn.disconnect(); } catch (Exception ignored) {}
        }
    }

    /** GET /api/mobile/calibration/probe/exists?serialNumber=... — проверка наличия ПЭП. */
    public static SampleExistsResult probeExists(Context context, String serialNumber) {
        MobileReadCredential credential = MobileReadCredential.resolve(context);
        SampleExistsResult result = probeExists(serialNumber, credential);
        if (result.authRequired && shouldRetryWithoutCredential(credential)) {
            SampleExistsResult retry = probeExists(serialNumber, credential.withoutToken());
            if (!retry.authRequired) {
                return retry;
            }
        }
        return result;
    }

    /**
     * Mirrors the sample check for a transducer serial number, but never fills the sample field.
     */
    private static SampleExistsResult probeExists(String serialNumber,
                                                  MobileReadCredential credential) {
        SampleExistsResult out = new SampleExistsResult();
        out.ok = false;
        out.exists = false;
        out.sample = null;
        HttpURLConnection conn = null;

        if (ConnectionSourceFactory.IsSimulatorBuild()) {
            out.errorMessage = "Симулятор: сеть отключена";
            return out;
        }

        if (serialNumber == null || serialNumber.trim().isEmpty()) {
            out.errorMessage = "Номер ПЭП не указан";
            return out;
        }

        String effectiveBase = baseUrl;
        if (effectiveBase == null || effectiveBase.trim().isEmpty()) {
            out.errorMessage = "API base URL не задан";
            Log.e(TAG, out.errorMessage);
            return out;
        }

        String encoded;
        try {
            encoded = URLEncoder.encode(serialNumber.trim(), StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            encoded = serialNumber.trim().replace(" ", "%20");
        }

        String url = baseUrl + "/api/mobile/calibration/probe/exists?serialNumber=" + encoded;
        // Unlike the sample check, only the URL is logged, not the raw serial.
        Log.i(TAG, "pep_check: request url=" + url);

        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Accept", "application/json");
            applyReadCredential(conn, credential, "pep_check");

            int responseCode = conn.getResponseCode();
            String body = responseCode == RESULT_OK
                    ? readStream(conn.getInputStream())
                    : readStream(conn.getErrorStream());

            if (responseCode == RESULT_UNAUTHORIZED) {
                out.authRequired = true;
                out.errorMessage = authErrorMessage(credential);
                Log.w(TAG, "pep_check: 401 credentialSource=" + credential.getSource());
                return out;
            }

            // As in the sample check, only a non-empty 200 body counts as an answer. ok and exists
            // default to false when absent.
            if (responseCode == RESULT_OK && body != null && !body.isEmpty()) {
                JSONObject json = new JSONObject(body);
                out.ok = json.optBoolean("ok", false);
                out.exists = json.optBoolean("exists", false);
                Log.i(TAG, "pep_check: response httpCode=" + responseCode + " exists=" + out.exists);
                return out;
            }

            // Non-200 statuses and empty 200 bodies end here, with the status number in the
            // message.
            out.errorMessage = "Ошибка проверки ПЭП: " + responseCode;
            Log.w(TAG, "pep_check: response httpCode=" + responseCode + " (non-200)");
            return out;

        } catch (UnknownHostException e) {
            Log.w(TAG, "pep_check: UnknownHostException", e);
            out.errorMessage = "Ошибка проверки ПЭП: нет доступа к серверу";
            return out;
        } catch (SocketTimeoutException e) {
            Log.w(TAG, "pep_check: SocketTimeoutException", e);
            out.errorMessage = "Ошибка проверки ПЭП: таймаут";
            return out;
        } catch (Exception e) {
            Log.e(TAG, "pep_check: error", e);
            // Falls back to a generic network text when the exception carries no message.
            String msg = e.getMessage() != null ? e.getMessage() : "ошибка сети";
            out.errorMessage = "Ошибка проверки ПЭП: " + msg;
            return out;
        } finally {
            if (conn != null) try { conn.disconnect(); } catch (Exception ignored) {}
        }
    }
}
