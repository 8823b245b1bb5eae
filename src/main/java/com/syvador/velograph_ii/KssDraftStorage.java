/*
 * Keeps at most one KssTrainerSession draft, as a JSON file in the app's private files directory.
 * saveDraft writes it, loadDraft reads it back, and clearDraft deletes it. saveDraft and loadDraft
 * catch any exception and log it; loadDraft then returns null, so callers see a broken or missing
 * file the same way.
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

public class KssDraftStorage {

    private static final String TAG = "KssDraftStorage";
    private static final String FILE_NAME = "kss_trainer_draft.json";
    private final Context context;

    public KssDraftStorage(Context context) {
        // getApplicationContext gives the application-wide context, so this object keeps no
        // reference to the activity or service passed in.
        this.context = context.getApplicationContext();
    }

    private File getFile() {
        return new File(context.getFilesDir(), FILE_NAME);
    }

    public void saveDraft(KssTrainerSession session) {
        if (session == null) return;
        // An uploaded session deletes the draft instead of writing it, so a later loadDraft will
        // not return it.
        if (session.isUploaded()) {
            clearDraft();
            Log.i(TAG, "saveDraft: session already uploaded, draft cleared");
            return;
        }

        try {
            File file = getFile();
            // Replaces the whole file each time; toString(2) indents the JSON by two spaces.
            try (FileWriter fw = new FileWriter(file, StandardCharsets.UTF_8)) {
                fw.write(session.toJson().toString(2));
            }
            Log.i(TAG, "Draft saved step=" + session.getStep());
        } catch (Exception e) {
            Log.e(TAG, "saveDraft error", e);
        }
    }

    public KssTrainerSession loadDraft() {
        File file = getFile();
        if (!file.exists()) return null;

        try (BufferedReader br = new BufferedReader(
                new FileReader(file, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line endings and each line is re-joined with "\n". After trim, a file
            // holding only whitespace counts as having no draft.
            while ((line = br.readLine()) != null) {
                sb.append(line).append("\n");
            }

            String text = sb.toString().trim();
            if (text.isEmpty()) return null;

            JSONObject obj = new JSONObject(text);
            return KssTrainerSession.fromJson(obj);
        } catch (Exception e) {
            Log.e(TAG, "loadDraft error", e);
            return null;
        }
    }

    public KssTrainerSession loadDraftByAttemptId(String attemptId) {
        KssTrainerSession d = loadDraft();
        if (d == null) return null;
        // A null or empty id matches any stored draft. Any other id must equal the draft's attempt
        // id, or the result is null.
        if (attemptId == null || attemptId.isEmpty()) return d;
        if (!attemptId.equals(d.getAttemptId())) return null;
        return d;
    }

    public void clearDraft() {
        File file = getFile();
        // Logs only when a file existed and File.delete reported success.
        if (file.exists() && file.delete()) {
            Log.i("KSS_SESSION", "clearDraft called");
        }
    }
}
