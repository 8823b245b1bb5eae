/*
 * Fetches the result of a KSS trainer attempt from the trainer backend: either a JSON verification
 * record, or a protocol PDF saved in the app's internal storage. Both public calls follow the same
 * path. They refuse to run in a simulator build and check the attempt id. They then resolve the
 * base URL, where a string resource, when present, overwrites the value held by TrainerAPI. Next
 * they open a GET connection and add a Bearer header built from the first token found in shared
 * preferences. Any status outside 2xx becomes an exception carrying at most 200 characters of the
 * error body, and the connection is disconnected in finally on every exit.
 */
package com.syvador.velograph_ii;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

public class KssResultApi {
    private static final String TAG = "KSS_RESULT";

    // ---------------------- Public API ----------------------

    public static JSONObject fetchVerification(Context context, String attemptId) throws Exception {
        // This check comes first, so a simulator build never resolves a URL or reads preferences.
        if (ConnectionSourceFactory.IsSimulatorBuild()) {
            throw new IllegalStateException("Симулятор: сеть отключена");
        }

        if (attemptId == null || attemptId.isEmpty()) {
            throw new IllegalArgumentException("attemptId is empty");
        }

        String baseUrl = ensureBaseUrl(context);
        String urlString = baseUrl + "/api/mobile/trainer/kss/attempts/" + attemptId + "/verification";

        HttpURLConnection c = null;
        try {
            URL url = new URL(urlString);
            c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setRequestProperty("Accept", "application/json");

            // This must run before getResponseCode, which sends the request; request headers
            // cannot be added after the connection is made.
            attachAuth(context, c);

            int code = c.getResponseCode();
            // readResponse chooses the input stream for 2xx codes and the error stream otherwise.
            String resp = readResponse(c, code);

            Log.d(TAG, "Verification HTTP=" + code + " attemptId=" + attemptId);

            if (code < 200 || code >= 300) {
                throw new RuntimeException("HTTP " + code + ": " + shortResp(resp));
            }

            return new JSONObject(resp);

        } finally {
            if (c != null) {
                try { c.disconnect(); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Скачивает PDF протокола.
     * internal=true  -> /protocol.internal.pdf
     * internal=false -> /protocol.specialist.pdf
     *
     * Возвращает локальный файл протокола в internal storage.
     */
    public static File downloadProtocolPdf(Context context, String attemptId, boolean internal) throws Exception {
        if (ConnectionSourceFactory.IsSimulatorBuild()) {
            throw new IllegalStateException("Симулятор: сеть отключена");
        }

        if (attemptId == null || attemptId.isEmpty()) {
            throw new IllegalArgumentException("attemptId is empty");
        }

        String baseUrl = ensureBaseUrl(context);
        String suffix = internal ? "internal" : "specialist";
        String urlString = baseUrl + "/api/mobile/trainer/kss/attempts/" + attemptId + "/protocol." + suffix + ".pdf";

        // Protocols are stored under filesDir/kss_protocols. This step fails only when mkdirs
        // fails and the directory is still absent.
        File outDir = new File(context.getFilesDir(), "kss_protocols");
        if (!outDir.exists() && !outDir.mkdirs()) {
            throw new RuntimeException("Cannot create protocols dir");
        }

        // The file name has the form attemptId_suffix.pdf, so each attempt keeps one internal and
        // one specialist copy. A repeat download of the same type overwrites the earlier file,
        // because append is false.
        File outFile = new File(outDir, attemptId + "_" + suffix + ".pdf");

        HttpURLConnection c = null;
        try {
            URL url = new URL(urlString);
            c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.setConnectTimeout(15000);
            c.setReadTimeout(45000);
            c.setRequestProperty("Accept", "application/pdf");

            attachAuth(context, c);

            int code = c.getResponseCode();
            Log.d(TAG, "PDF HTTP=" + code + " attemptId=" + attemptId + " type=" + suffix);

            // The body is read as text only on failure; on success the stream goes straight to the
            // file.
            if (code < 200 || code >= 300) {
                String resp = readResponse(c, code);
                throw new RuntimeException("HTTP " + code + ": " + shortResp(resp));
            }

            // try-with-resources closes both streams before the size check below, so length() sees
            // all written bytes.
            try (InputStream in = new BufferedInputStream(c.getInputStream());
                 FileOutputStream out = new FileOutputStream(outFile, false)) {

                byte[] buf = new byte[8192];
                int r;
                while ((r = in.read(buf)) > 0) {
                    out.write(buf, 0, r);
                }
                out.flush();
            }

            // A 2xx response with an empty body still counts as a failure; the zero-length file
            // stays on disk.
            if (!outFile.exists() || outFile.length() == 0) {
                throw new RuntimeException("Downloaded PDF is empty");
            }

            return outFile;

        } finally {
            if (c != null) {
                try { c.disconnect(); } catch (Exception ignored) {}
            }
        }
    }

    // ---------------------- Internal ----------------------

    private static void attachAuth(Context context, HttpURLConnection c) {
        // When no token is found, the request is sent without an Authorization header and the
        // server's status decides the outcome.
        String token = getMobileToken(context);
        if (token != null && !token.isEmpty()) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
    }

    /**
     * The resource is looked up by name at run time. A build without trainer_api_base_url keeps
     * whatever TrainerAPI already holds, and any lookup error is swallowed. The method throws when
     * neither source yields a non-empty URL.
     */
    static String ensureBaseUrl(Context context) {
        // Подхватываем baseUrl из ресурсов, если он там задан
        try {
            int resId = context.getResources()
                    .getIdentifier("trainer_api_base_url", "string", context.getPackageName());

            if (resId != 0) {
                String s = context.getString(resId);
                if (s != null && !s.trim().isEmpty()) {
                    TrainerAPI.setBaseUrl(s.trim());
                }
            }
        } catch (Exception ignored) {}

        String baseUrl = TrainerAPI.getBaseUrl();
        if (baseUrl == null || baseUrl.isEmpty()) {
            throw new RuntimeException("baseUrl not set");
        }
        return baseUrl;
    }

    /**
     * Searches six preference files in order. Within each file it first tries eight fixed keys,
     * then any entry whose lowercased key contains "token" and holds a non-empty string, and the
     * first hit wins. For example, a "token" entry found by the scan of "velograph" is returned
     * before "auth" is opened. Returns null when nothing matches or when preference access throws.
     */
    private static String getMobileToken(Context context) {
        String[] prefNames = new String[] {
                "Velograph", "velograph", "auth", "Auth", "trainer", "Trainer"
        };

        String[] keys = new String[] {
                "mobileToken", "mobile_token",
                "token", "accessToken", "access_token",
                "jwt", "bearerToken", "bearer_token"
        };

        try {
            for (String name : prefNames) {
                SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);

                for (String key : keys) {
                    String v = prefs.getString(key, null);
                    if (v != null && !v.isEmpty()) {
                        return v;
                    }
                }

                // Последний fallback: ищем по маске внутри prefs
                Map<String, ?> all = prefs.getAll();
                if (all != null) {
                    for (Map.Entry<String, ?> e : all.entrySet()) {
                        String k = e.getKey();
                        Object v = e.getValue();
                        if (k == null || v == null) continue;
                        String lk = k.toLowerCase();
                        // Non-string values under a token-like key are skipped. When several keys
                        // match, the iteration order of getAll decides which one is returned.
                        if (lk.contains("token") && v instanceof String && !((String) v).isEmpty()) {
                            return (String) v;
                        }
                    }
                }
            }
        } catch (Exception ignored) {}

        return null;
    }

    /**
     * Never throws: a missing stream or a read error yields an empty string. Lines are rejoined
     * with '\n' and the result is trimmed, so the original line endings and any outer whitespace
     * are lost.
     */
    private static String readResponse(HttpURLConnection c, int code) {
        try {
            InputStream is = (code >= 200 && code < 300) ? c.getInputStream() : c.getErrorStream();
            if (is == null) return "";

            BufferedReader in = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) sb.append(line).append('\n');
            in.close();
            return sb.toString().trim();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Keeps exception messages bounded. A 250-character body becomes its first 200 characters plus
     * "...", 203 characters in all, and null becomes an empty string.
     */
    private static String shortResp(String s) {
        if (s == null) return "";
        if (s.length() > 200) return s.substring(0, 200) + "...";
        return s;
    }
}
