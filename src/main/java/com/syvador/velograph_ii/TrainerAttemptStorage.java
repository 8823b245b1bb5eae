/*
 * Keeps the trainer attempt history as one JSON array in a file in the app's internal files
 * directory, newest first, because saveAttempt puts each new attempt at the front. Every public
 * operation reads the whole file, changes the list in memory and, when needed, writes the whole
 * array back through saveAll; nothing is cached between calls. loadAll is lenient: a read or
 * top-level parse error gives an empty list, and bad entries are dropped. saveAttempt uses
 * loadAllStrict instead, so a damaged file is left as it is rather than overwritten by a list
 * holding only the new attempt. The sync flag is changed by rebuilding each attempt through
 * copyWithSynced.
 */
package com.syvador.velograph_ii;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Локальное хранилище результатов тренажёрных занятий (JSON-файл trainer_attempts.json).
 */
public class TrainerAttemptStorage {

    private static final String TAG = "TrainerAttemptStorage";
    private static final String FILE_NAME = "trainer_attempts.json";

    /**
     * Holds the application context, so a storage created from an activity does not keep that
     * activity alive.
     */
    private final Context context;

    public TrainerAttemptStorage(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The file does not exist until the first saveAll; readers treat a missing file as an empty
     * history.
     */
    private File getFile() {
        return new File(context.getFilesDir(), FILE_NAME);
    }

    /**
     * Like loadAll, but a read or parse error of the file or of any entry throws instead of
     * yielding an empty or shortened list.
     */
    private List<TrainerAttempt> loadAllStrict() throws Exception {
        List<TrainerAttempt> list = new ArrayList<>();
        File file = getFile();
        if (!file.exists()) return list;
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new FileReader(file, StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) sb.append(line).append("\n");
        }
        String json = sb.toString().trim();
        // A blank file counts as an empty history, not as an error.
        if (json.isEmpty()) return list;
        JSONArray arr = new JSONArray(json);
        for (int i = 0; i < arr.length(); i++) {
            TrainerAttempt a = fromJson(arr.getJSONObject(i));
            // fromJson catches its own errors and returns null, so a null here becomes an
            // exception. getJSONObject also throws for an entry that is not an object.
            if (a == null) throw new Exception("Unreadable attempt at index " + i);
            list.add(a);
        }
        return list;
    }

    /**
     * Prepends the attempt, so index 0 is always the newest. Ids are not checked, so saving the
     * same attempt twice stores two entries.
     */
    public void saveAttempt(TrainerAttempt attempt) {
        // On a read or parse error the file is left as it is, and this attempt is not stored.
        List<TrainerAttempt> list;
        try {
            list = loadAllStrict();
        } catch (Exception e) {
            Log.e(TAG, "saveAttempt: history unreadable, file left unchanged", e);
            return;
        }
        list.add(0, attempt);
        // saveAll logs write failures and returns normally, so the caller is not told that the
        // attempt was lost.
        saveAll(list);
        Log.i("TrainerHistory", "Saved attempt id=" + attempt.id + " createdAt=" + attempt.createdAt);
    }

    /**
     * A missing file or any read or top-level JSON error gives a fresh empty list, which callers
     * can change freely.
     */
    public List<TrainerAttempt> loadAll() {
        File file = getFile();
        if (!file.exists()) return new ArrayList<>();
        try {
            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new FileReader(file, StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line).append("\n");
                }
            }
            return parseList(sb.toString().trim());
        } catch (Exception e) {
            Log.e(TAG, "loadAll error", e);
            return new ArrayList<>();
        }
    }

    /**
     * Загрузка ещё не синхронизированных попыток.
     */
    public List<TrainerAttempt> loadPendingAttempts() {
        List<TrainerAttempt> all = loadAll();
        List<TrainerAttempt> pending = new ArrayList<>();
        for (TrainerAttempt a : all) {
            if (!a.synced) pending.add(a);
        }
        return pending;
    }

    /**
     * Пометить попытки как синхронизированные по списку id.
     */
    public void markSynced(List<String> ids) {
        // A null or empty id list causes no file read or write.
        if (ids == null || ids.isEmpty()) return;
        List<TrainerAttempt> all = loadAll();
        Set<String> idSet = new HashSet<>(ids);
        boolean changed = false;
        for (int i = 0; i < all.size(); i++) {
            TrainerAttempt a = all.get(i);
            // Ids not in the history are ignored, and attempts that are already synced are
            // skipped, so the file is rewritten only when at least one flag changes.
            if (idSet.contains(a.id) && !a.synced) {
                changed = true;
                all.set(i, copyWithSynced(a, true));
            }
        }
        if (changed) saveAll(all);
    }

    /**
     * Passes every field through unchanged except synced, in the same argument order that fromJson
     * uses for the TrainerAttempt constructor.
     */
    private TrainerAttempt copyWithSynced(TrainerAttempt a, boolean synced) {
        return new TrainerAttempt(
                a.id, a.trainerId, a.createdAt, a.durationSec, a.result,
                a.serialNumber, a.nominalAngleDeg, a.frequencyMHz,
                a.sampleSO2Number, a.sampleSO3Number,
                a.expectedDelayUs, a.expectedAngleDeg, a.expectedFrequencyMHz, a.expectedArrowMm,
                a.actualDelayUs, a.actualAngleDeg, a.actualSoundSpeed, a.actualArrowMm,
                a.delayDelta, a.angleDelta, a.soundSpeedDelta, a.arrowDelta,
                a.tolerancesAnglePlusMinus, a.tolerancesDelayPlusMinus,
                a.tolerancesSoundTarget, a.tolerancesSoundPlusMinus, a.tolerancesArrowPlusMinus,
                synced);
    }

    /**
     * Загрузка попыток по конкретному trainerId.
     */
    public List<TrainerAttempt> loadByTrainerId(String trainerId) {
        List<TrainerAttempt> all = loadAll();
        // A null or empty trainerId returns the whole history unfiltered.
        if (trainerId == null || trainerId.isEmpty()) return all;
        List<TrainerAttempt> filtered = new ArrayList<>();
        for (TrainerAttempt a : all) {
            if (trainerId.equals(a.trainerId)) filtered.add(a);
        }
        return filtered;
    }

    /**
     * Пометить все попытки как НЕ синхронизированные (synced=false).
     */
    public void markAllUnsynced() {
        List<TrainerAttempt> all = loadAll();
        // An empty history needs no write.
        if (all.isEmpty()) return;
        List<TrainerAttempt> updated = new ArrayList<>();
        for (TrainerAttempt a : all) {
            updated.add(copyWithSynced(a, false));
        }
        saveAll(updated);
        Log.i(TAG, "markAllUnsynced: " + updated.size() + " attempts");
    }

    public void clearAll() {
        // Writes an empty array "[]" instead of deleting the file; later loads return an empty
        // list either way.
        saveAll(new ArrayList<>());
        Log.i(TAG, "History cleared");
    }

    private void saveAll(List<TrainerAttempt> list) {
        try {
            JSONArray arr = new JSONArray();
            for (TrainerAttempt a : list) arr.put(toJson(a));
            File file = getFile();
            try (FileWriter fw = new FileWriter(file, StandardCharsets.UTF_8)) {
                // FileWriter replaces any earlier content, and toString(2) writes the array
                // indented by two spaces.
                fw.write(arr.toString(2));
            }
        } catch (Exception e) {
            Log.e(TAG, "saveAll error", e);
        }
    }

    /**
     * An entry that fromJson cannot read is skipped and the loop goes on. An exception from the
     * array itself or from getJSONObject ends the loop, and the entries collected so far are still
     * returned.
     */
    private List<TrainerAttempt> parseList(String json) {
        List<TrainerAttempt> list = new ArrayList<>();
        if (json == null || json.isEmpty()) return list;
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                TrainerAttempt a = fromJson(o);
                if (a != null) {
                    list.add(a);
                    // Only the first two entries, the newest ones, are logged, to compare the
                    // parsed sync flag with the raw JSON value.
                    if (i < 2) {
                        boolean syncedJson = o.optBoolean("synced", false);
                        Log.i(TAG, "fromJson attempt[" + i + "] id=" + a.id + " synced=" + a.synced + " (json synced=" + syncedJson + ")");
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "parseList error", e);
        }
        return list;
    }

    /**
     * Null SO numbers are stored as "" and fromJson maps "" back to null. Null arrow values are
     * stored as JSON null. The shortened "tol..." keys must match the keys that fromJson reads.
     */
    private JSONObject toJson(TrainerAttempt a) throws Exception {
        JSONObject o = new JSONObject();
        o.put("id", a.id);
        o.put("trainerId", a.trainerId);
        o.put("createdAt", a.createdAt);
        o.put("durationSec", a.durationSec);
        o.put("result", a.result);
        o.put("serialNumber", a.serialNumber);
        o.put("nominalAngleDeg", a.nominalAngleDeg);
        o.put("frequencyMHz", a.frequencyMHz);
        o.put("sampleSO2Number", a.sampleSO2Number != null ? a.sampleSO2Number : "");
        o.put("sampleSO3Number", a.sampleSO3Number != null ? a.sampleSO3Number : "");
        o.put("expectedDelayUs", a.expectedDelayUs);
        o.put("expectedAngleDeg", a.expectedAngleDeg);
        o.put("expectedFrequencyMHz", a.expectedFrequencyMHz);
        o.put("expectedArrowMm", a.expectedArrowMm != null ? a.expectedArrowMm : JSONObject.NULL);
        o.put("actualDelayUs", a.actualDelayUs);
        o.put("actualAngleDeg", a.actualAngleDeg);
        o.put("actualSoundSpeed", a.actualSoundSpeed);
        o.put("actualArrowMm", a.actualArrowMm);
        o.put("delayDelta", a.delayDelta);
        o.put("angleDelta", a.angleDelta);
        o.put("soundSpeedDelta", a.soundSpeedDelta);
        o.put("arrowDelta", a.arrowDelta != null ? a.arrowDelta : JSONObject.NULL);
        o.put("tolAnglePlusMinus", a.tolerancesAnglePlusMinus);
        o.put("tolDelayPlusMinus", a.tolerancesDelayPlusMinus);
        o.put("tolSoundTarget", a.tolerancesSoundTarget);
        o.put("tolSoundPlusMinus", a.tolerancesSoundPlusMinus);
        o.put("tolArrowPlusMinus", a.tolerancesArrowPlusMinus);
        o.put("synced", a.synced);
        return o;
    }

    /**
     * Every key has a fallback, so missing keys never fail. A missing id gets a new random UUID on
     * each load, so such an entry's id changes between loads until it is saved again. A missing
     * createdAt becomes the current time, and missing tolerances become 1.0°, 0.5 µs, 3250±50 m/s
     * and 1.0 mm.
     */
    private TrainerAttempt fromJson(JSONObject o) {
        try {
            String id = o.optString("id", UUID.randomUUID().toString());
            String trainerId = o.optString("trainerId", "SO2_SO3");
            long createdAt = o.optLong("createdAt", System.currentTimeMillis());
            int durationSec = o.optInt("durationSec", 0);
            boolean result = o.optBoolean("result", false);
            String serialNumber = o.optString("serialNumber", "");
            float nominalAngle = (float) o.optDouble("nominalAngleDeg", 0);
            float frequencyMHz = (float) o.optDouble("frequencyMHz", 0);
            String sampleSO2 = o.optString("sampleSO2Number", "");
            String sampleSO3 = o.optString("sampleSO3Number", "");
            float expDelay = (float) o.optDouble("expectedDelayUs", 0);
            float expAngle = (float) o.optDouble("expectedAngleDeg", 0);
            float expFreq = (float) o.optDouble("expectedFrequencyMHz", 0);
            // isNull is true both for an absent key and for JSON null, and either gives null.
            // optDouble without a fallback gives NaN for a value that is not a number.
            Float expArrow = o.isNull("expectedArrowMm") ? null : (float) o.optDouble("expectedArrowMm");
            float actDelay = (float) o.optDouble("actualDelayUs", 0);
            float actAngle = (float) o.optDouble("actualAngleDeg", 0);
            float actSpeed = (float) o.optDouble("actualSoundSpeed", 0);
            float actArrow = (float) o.optDouble("actualArrowMm", 0);
            float dDelay = (float) o.optDouble("delayDelta", 0);
            float dAngle = (float) o.optDouble("angleDelta", 0);
            float dSpeed = (float) o.optDouble("soundSpeedDelta", 0);
            Float dArrow = o.isNull("arrowDelta") ? null : (float) o.optDouble("arrowDelta");
            float tAngle = (float) o.optDouble("tolAnglePlusMinus", 1.0);
            float tDelay = (float) o.optDouble("tolDelayPlusMinus", 0.5);
            float tSoundTarget = (float) o.optDouble("tolSoundTarget", 3250.0);
            float tSoundPlus = (float) o.optDouble("tolSoundPlusMinus", 50.0);
            float tArrow = (float) o.optDouble("tolArrowPlusMinus", 1.0);
            boolean synced = o.optBoolean("synced", false);

            // Empty SO strings become null again, which undoes toJson's mapping of null to "".
            return new TrainerAttempt(id, trainerId, createdAt, durationSec, result, serialNumber,
                    nominalAngle, frequencyMHz,
                    sampleSO2.isEmpty() ? null : sampleSO2, sampleSO3.isEmpty() ? null : sampleSO3,
                    expDelay, expAngle, expFreq, expArrow,
                    actDelay, actAngle, actSpeed, actArrow,
                    dDelay, dAngle, dSpeed, dArrow,
                    tAngle, tDelay, tSoundTarget, tSoundPlus, tArrow, synced);
        } catch (Exception e) {
            // Returning null lets parseList skip this entry, while loadAllStrict turns it into an
            // exception.
            Log.e(TAG, "fromJson error", e);
            return null;
        }
    }
}
