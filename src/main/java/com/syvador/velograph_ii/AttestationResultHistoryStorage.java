/*
 * Keeps a newest-first list of attestation results, capped at MAX_ENTRIES, as one JSON array
 * string in private SharedPreferences. Every change reads the whole list through getLastResults,
 * edits it, and writes it back through save. addEntry inserts or replaces an entry by attemptId,
 * and markSent, markFailed and requeue rewrite one entry's status in place. requeue marks an entry
 * QUEUED and passes only its attemptId to KssUploadScheduler, so the payload stays in this list.
 * Entry is immutable, so a status change builds a new Entry that copies every other field.
 */
package com.syvador.velograph_ii;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Хранит последние результаты (не больше MAX_ENTRIES).
 * Для аттестации сохраняем payloadJson; переотправка ставит запрос в очередь повторной загрузки (payload в истории, не в WorkManager).
 */
public final class AttestationResultHistoryStorage {

    private static final String TAG = "AttestationHistory";
    private static final String PREFS_NAME = "attestation_result_history";
    private static final String KEY_ENTRIES = "entries";
    /**
     * addEntry drops the oldest tail entries beyond this count, so the stored array never holds
     * more than 20 entries after a successful add.
     */
    private static final int MAX_ENTRIES = 20;

    /**
     * These strings are saved in each entry's JSON; QUEUED also serves as the default when a
     * status is null or absent.
     */
    public static final String STATUS_QUEUED = "QUEUED";
    public static final String STATUS_SENT = "SENT";
    public static final String STATUS_FAILED = "FAILED";

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile AttestationResultHistoryStorage instance;

    /**
     * Lazily creates one shared instance bound to the application context. The public constructor
     * can still create other instances, and all of them read and write the same preferences file.
     */
    public static AttestationResultHistoryStorage getInstance(Context context) {
        if (instance == null) {
            synchronized (AttestationResultHistoryStorage.class) {
                if (instance == null) {
                    instance = new AttestationResultHistoryStorage(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private final SharedPreferences prefs;

    public AttestationResultHistoryStorage(Context context) {
        prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Добавить результат (в начало списка, обрезать до MAX_ENTRIES). Дедуп по attemptId. */
    public void addEntry(Entry entry) {
        // attemptId is the deduplication and lookup key, so entries without one are ignored.
        if (entry == null || entry.attemptId == null || entry.attemptId.isEmpty()) return;
        try {
            List<Entry> list = getLastResults();
            // Removing any entry with the same attemptId keeps ids unique, and the new entry moves
            // to the front. For example, adding B to [A, B, C] gives [B, A, C].
            list.removeIf(e -> e.attemptId.equals(entry.attemptId));
            list.add(0, entry);
            // Trims from the tail, which holds the oldest entries. With 20 stored, adding a new id
            // makes 21, and the last one is removed.
            while (list.size() > MAX_ENTRIES) {
                list.remove(list.size() - 1);
            }
            save(list);
            // The log shows at most the first 40 characters of the summary, or "-" when it is
            // empty.
            String summaryShort = entry.summary != null && !entry.summary.isEmpty()
                    ? entry.summary.substring(0, Math.min(40, entry.summary.length())) : "-";
            Log.i(TAG, "addEntry attemptId=" + entry.attemptId + " summary=" + summaryShort + " count=" + list.size() + " payloadLen=" + (entry.payloadJson != null ? entry.payloadJson.length() : 0));
        } catch (Exception e) {
            Log.e(TAG, "addEntry", e);
        }
    }

    /** Найти результат по attemptId или null. */
    public Entry getEntryByAttemptId(String attemptId) {
        if (attemptId == null || attemptId.isEmpty()) return null;
        for (Entry e : getLastResults()) {
            if (attemptId.equals(e.attemptId)) return e;
        }
        return null;
    }

    /** Последние результаты (новые первыми). */
    public List<Entry> getLastResults() {
        // Parses a fresh mutable list on every call, so callers may edit it freely. A missing key
        // reads as "[]" and gives an empty list. On a parse error, the entries parsed before the
        // failure are returned.
        List<Entry> list = new ArrayList<>();
        try {
            String json = prefs.getString(KEY_ENTRIES, "[]");
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                // optJSONObject yields null for elements that are not objects, and fromJson
                // returns null for those, so they are skipped.
                Entry e = Entry.fromJson(arr.optJSONObject(i));
                if (e != null) list.add(e);
            }
            StringBuilder ids = new StringBuilder();
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) ids.append(',');
                ids.append(list.get(i).attemptId);
            }
            Log.d(TAG, "getLastResults count=" + list.size() + " attemptIds=[" + ids + "]");
        } catch (Exception e) {
            Log.e(TAG, "getLastResults", e);
        }
        return list;
    }

    /**
     * Passes a null error so the entry keeps its existing lastError.
     */
    public void markSent(String attemptId) {
        if (attemptId == null || attemptId.isEmpty()) return;
        Log.i(TAG, "markSent attemptId=" + attemptId);
        updateStatus(attemptId, STATUS_SENT, null);
    }

    public void markFailed(String attemptId, String lastError) {
        if (attemptId == null || attemptId.isEmpty()) return;
        Log.w(TAG, "markFailed attemptId=" + attemptId + " error=" + (lastError != null ? lastError : "-"));
        updateStatus(attemptId, STATUS_FAILED, lastError);
    }

    /**
     * Replaces the first entry with a matching attemptId by a copy that has the new status,
     * keeping its position. If nothing matches, nothing is saved. A null lastError keeps the old
     * one, while an empty string clears it; requeue relies on the empty string.
     */
    private void updateStatus(String attemptId, String status, String lastError) {
        try {
            List<Entry> list = getLastResults();
            for (int i = 0; i < list.size(); i++) {
                Entry e = list.get(i);
                if (e.attemptId.equals(attemptId)) {
                    list.set(i, new Entry(
                            e.attemptId,
                            e.createdAtMillis,
                            e.candidateId,
                            e.candidateFullName,
                            e.summary,
                            e.payloadJson,
                            status,
                            lastError != null ? lastError : e.lastError
                    ));
                    save(list);
                    return;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "updateStatus", e);
        }
    }

    private void save(List<Entry> list) throws Exception {
        JSONArray arr = new JSONArray();
        for (Entry e : list) {
            arr.put(e.toJson());
        }
        // apply updates the in-memory preferences at once and writes to disk later, so the next
        // getLastResults already sees this list.
        prefs.edit().putString(KEY_ENTRIES, arr.toString()).apply();
    }

    /**
     * Переотправить: ставит повторную загрузку по attemptId в очередь (payload остаётся в истории).
     * @return null при успехе, иначе текст ошибки.
     */
    public String requeue(Context context, Entry entry) {
        // A resend needs the stored payload, because only the attemptId goes into the queue.
        if (entry == null || entry.payloadJson == null || entry.payloadJson.isEmpty()) {
            Log.w(TAG, "requeue skipped: no payload attemptId=" + (entry != null ? entry.attemptId : "null"));
            return "Нет сохранённых данных для отправки";
        }
        // The token is only checked for presence; it is not passed to the scheduler.
        String token = getTokenForResend(context);
        if (token == null || token.isEmpty()) {
            Log.w(TAG, "requeue failed: no token attemptId=" + entry.attemptId);
            return context.getResources().getString(R.string.attestation_resend_no_auth);
        }
        Log.i(TAG, "requeue enqueueing attemptId=" + entry.attemptId + " (payload in history, not in WorkManager)");
        // The status is set to QUEUED and the previous error is cleared before enqueueing.
        updateStatus(entry.attemptId, STATUS_QUEUED, "");
        KssUploadScheduler.enqueueResend(context, entry.attemptId);
        // null means success; any other return value is a message for the user.
        return null;
    }

    /**
     * Looks in the KssAttestationAuth preferences under "token", then "accessToken", and finally
     * falls back to KssUploadWorker.getMobileTokenStatic. Any exception yields null, which requeue
     * treats as missing authorization.
     */
    private static String getTokenForResend(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(
                    "KssAttestationAuth", Context.MODE_PRIVATE);
            String token = prefs.getString("token", null);
            if (token != null && !token.isEmpty()) return token;
            token = prefs.getString("accessToken", null);
            if (token != null && !token.isEmpty()) return token;
            return KssUploadWorker.getMobileTokenStatic(context);
        } catch (Exception e) {
            Log.e(TAG, "getTokenForResend", e);
            return null;
        }
    }

    /**
     * Immutable record of one result. The constructor turns null string fields into "" and a null
     * status into QUEUED, but stores attemptId as given.
     */
    public static class Entry {
        public final String attemptId;
        public final long createdAtMillis;
        public final String candidateId;
        public final String candidateFullName;
        public final String summary;
        public final String payloadJson;
        public final String status;
        public final String lastError;

        public Entry(String attemptId, long createdAtMillis, String candidateId, String candidateFullName,
                     String summary, String payloadJson, String status, String lastError) {
            this.attemptId = attemptId;
            this.createdAtMillis = createdAtMillis;
            this.candidateId = candidateId != null ? candidateId : "";
            this.candidateFullName = candidateFullName != null ? candidateFullName : "";
            this.summary = summary != null ? summary : "";
            this.payloadJson = payloadJson != null ? payloadJson : "";
            this.status = status != null ? status : STATUS_QUEUED;
            this.lastError = lastError != null ? lastError : "";
        }

        /**
         * These keys must match the ones read in fromJson, or fields would come back as their
         * defaults.
         */
        JSONObject toJson() throws Exception {
            JSONObject o = new JSONObject();
            o.put("attemptId", attemptId);
            o.put("createdAtMillis", createdAtMillis);
            o.put("candidateId", candidateId);
            o.put("candidateFullName", candidateFullName);
            o.put("summary", summary);
            o.put("payloadJson", payloadJson);
            o.put("status", status);
            o.put("lastError", lastError);
            return o;
        }

        /**
         * Missing fields fall back to defaults, so a stored object without attemptId loads with an
         * empty id rather than being dropped.
         */
        static Entry fromJson(JSONObject o) {
            if (o == null) return null;
            return new Entry(
                    o.optString("attemptId", ""),
                    o.optLong("createdAtMillis", 0),
                    o.optString("candidateId", ""),
                    o.optString("candidateFullName", ""),
                    o.optString("summary", ""),
                    o.optString("payloadJson", ""),
                    o.optString("status", STATUS_QUEUED),
                    o.optString("lastError", "")
            );
        }
    }
}
