package com.syvador.velograph_ii;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Binds the device to an organization: sends the join code and the factory serial to the trainer
 * API and gets back the device token. Blocks for up to the connect plus read timeout, so call it
 * off the main thread.
 */
public final class ProvisionClient {

    private static final String TAG = "DEVICE_PROVISION";
    /** Device endpoints live under /api/mobile/device, like the weld inspection upload. */
    private static final String ENDPOINT_PATH = "/api/mobile/device/provision";

    /** Outcome of a provision request. */
    public enum Code {
        SUCCESS,
        /** 401/403: the code is wrong or expired. */
        UNAUTHORIZED,
        /** 429: too many attempts. */
        RATE_LIMITED,
        /** No connection, a timeout, or a simulator build. */
        NETWORK_ERROR,
        /** Anything else: other statuses, a reply without a token, no base URL. */
        FAILED
    }

    /** Code plus the device token, which is set only for SUCCESS. */
    public static final class Result {
        public final Code code;
        public final String token;

        Result(Code code, String token) {
            this.code = code;
            this.token = token;
        }
    }

    private ProvisionClient() {
    }

    /**
     * POSTs {"joinCode", "serial"} as JSON. HTTP 200 with a token in the reply gives SUCCESS; 401
     * and 403 UNAUTHORIZED; 429 RATE_LIMITED; an IOException NETWORK_ERROR; everything else
     * FAILED. In the simulator build it returns NETWORK_ERROR without any network call.
     */
    public static Result provision(Context context, String joinCode, String serial) {
        if (ConnectionSourceFactory.IsSimulatorBuild()) {
            Log.i(TAG, "Симулятор: сеть отключена");
            return new Result(Code.NETWORK_ERROR, null);
        }
        if (joinCode == null || joinCode.isEmpty() || serial == null || serial.isEmpty()) {
            Log.w(TAG, "provision: нет кода или серийного номера");
            return new Result(Code.FAILED, null);
        }

        HttpURLConnection conn = null;
        try {
            // Throws when no base URL is set: that ends in FAILED below.
            String baseUrl = KssResultApi.ensureBaseUrl(context);
            JSONObject body = new JSONObject();
            body.put("joinCode", joinCode);
            body.put("serial", serial);

            conn = (HttpURLConnection) new URL(baseUrl + ENDPOINT_PATH).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("X-Device-Serial", serial);
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }

            int code = conn.getResponseCode();
            Log.i(TAG, "provision HTTP=" + code);
            if (code == 200) {
                JSONObject json = new JSONObject(readBody(conn.getInputStream()));
                // The token is read from "token", else from "accessToken".
                String token = json.optString("token", "");
                if (token.isEmpty()) {
                    token = json.optString("accessToken", "");
                }
                return token.isEmpty()
                        ? new Result(Code.FAILED, null)
                        : new Result(Code.SUCCESS, token);
            }
            if (code == 401 || code == 403) {
                return new Result(Code.UNAUTHORIZED, null);
            }
            if (code == 429) {
                return new Result(Code.RATE_LIMITED, null);
            }
            return new Result(Code.FAILED, null);
        } catch (IOException e) {
            Log.w(TAG, "provision: сеть", e);
            return new Result(Code.NETWORK_ERROR, null);
        } catch (Exception e) {
            Log.e(TAG, "provision error", e);
            return new Result(Code.FAILED, null);
        } finally {
            if (conn != null) try { conn.disconnect(); } catch (Exception ignored) {}
        }
    }

    private static String readBody(InputStream in) throws IOException {
        if (in == null) return "";
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) sb.append(line).append('\n');
        }
        return sb.toString();
    }
}
