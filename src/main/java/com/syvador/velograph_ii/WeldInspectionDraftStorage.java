/*
 * Keeps one JSON draft file in the app's internal files directory, holding a payload wrapped with
 * an attempt id and a save time. Each save overwrites the previous draft. Every load rereads and
 * parses the whole file, and a missing, empty or unparsable file reads as no draft (null).
 * loadPayloadByAttemptId returns the payload only when the stored id matches, or for any stored
 * draft when the requested id is empty. clearDraft deletes the file.
 */
package com.syvador.velograph_ii;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Промежуточное хранение контекста УЗК шва в файле приложения для последующего восстановления.
 */
public final class WeldInspectionDraftStorage {

    private static final String TAG = "WeldDraft";
    private static final String FILE_NAME = "weld_inspection_draft.json";

    private static final String K_ATTEMPT_ID = "attemptId";
    private static final String K_PAYLOAD = "payload";
    private static final String K_SAVED_AT = "savedAtMillis";

    private final Context context;

    public WeldInspectionDraftStorage(Context context) {
        // The application context is kept so the storage object does not hold on to an Activity.
        this.context = context.getApplicationContext();
    }

    private File getFile() {
        return new File(context.getFilesDir(), FILE_NAME);
    }

    /**
     * Сохраняет снимок состояния вместе с attemptId и временем сохранения.
     */
    public void saveDraft(String attemptId, JSONObject payload) {
        // Invalid input is logged and ignored, leaving any existing draft file untouched.
        if (attemptId == null || attemptId.isEmpty() || payload == null) {
            Log.w(TAG, "saveDraft skipped: empty attemptId or payload");
            return;
        }
        try {
            JSONObject wrap = new JSONObject();
            wrap.put(K_ATTEMPT_ID, attemptId);
            // The save time is written into the wrapper, but no method here reads it back.
            wrap.put(K_SAVED_AT, System.currentTimeMillis());
            wrap.put(K_PAYLOAD, payload);
            File f = getFile();
            // FileWriter without append truncates the file, so only the latest draft survives;
            // toString(2) writes indented JSON.
            try (FileWriter w = new FileWriter(f, StandardCharsets.UTF_8)) {
                w.write(wrap.toString(2));
            }
            Log.i(TAG, "Draft saved attemptId=" + attemptId);
        } catch (Exception e) {
            // Write errors are only logged, so the caller cannot tell whether the draft was
            // stored.
            Log.e(TAG, "saveDraft error", e);
        }
    }

    /** attemptId из сохранённого черновика (может быть null). */
    public String loadAttemptId() {
        JSONObject wrap = loadWrap();
        if (wrap == null) return null;
        // A missing key gives null through the fallback, and an empty string is also reported as
        // null.
        String id = wrap.optString(K_ATTEMPT_ID, null);
        return id != null && !id.isEmpty() ? id : null;
    }

    /** Полный payload сохранённого черновика (может быть null). */
    public JSONObject loadPayload() {
        JSONObject wrap = loadWrap();
        return wrap == null ? null : wrap.optJSONObject(K_PAYLOAD);
    }

    /**
     * Возвращает payload, если attemptId совпадает с сохранённым; при пустом attemptId — payload без проверки.
     */
    public JSONObject loadPayloadByAttemptId(String attemptId) {
        JSONObject wrap = loadWrap();
        if (wrap == null) return null;
        String stored = wrap.optString(K_ATTEMPT_ID, null);
        // An empty requested id skips the check and returns whatever payload is stored.
        if (attemptId == null || attemptId.isEmpty()) {
            return wrap.optJSONObject(K_PAYLOAD);
        }
        // If the stored id is missing, equals gets null and returns false, so the result is null.
        if (attemptId.equals(stored)) {
            return wrap.optJSONObject(K_PAYLOAD);
        }
        return null;
    }

    private JSONObject loadWrap() {
        File f = getFile();
        if (!f.exists()) return null;
        // readLine drops line endings, so each line gets "\n" appended before the trimmed text is
        // parsed.
        try (BufferedReader r = new BufferedReader(new FileReader(f, StandardCharsets.UTF_8))) {
            StringBuilder content = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                content.append(line).append("\n");
            }
            String s = content.toString().trim();
            if (s.isEmpty()) return null;
            return new JSONObject(s);
        } catch (Exception e) {
            // Read or parse errors are logged and treated the same as having no draft.
            Log.e(TAG, "loadDraft error", e);
            return null;
        }
    }

    public void clearDraft() {
        File f = getFile();
        // Only a successful delete is logged; a failed delete passes silently.
        if (f.exists() && f.delete()) {
            Log.i(TAG, "clearDraft done");
        }
    }
}
