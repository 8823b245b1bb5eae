/*
 * Holds an ordered list of weld defects capped at maxDefects, together with a random id and a
 * creation time. The dialogs share one lazily created static current instance. Index-based
 * accessors ignore out-of-range indices, returning null or doing nothing instead of throwing.
 * toJson writes the id, the time and each defect's JSON. fromJson rebuilds the defects into a
 * newly constructed session.
 */
package com.syvador.velograph_ii;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Контейнер дефектов сварки текущей сессии: методы add/removeAt/get/set и JSON-сериализация.
 */
public class WeldDefectSession {

    /** Максимальное число дефектов на сессию. */
    public static final int maxDefects = 50;

    /**
     * Insertion order is kept, and the list dialog's row numbers follow it.
     */
    private final List<WeldDefect> defects = new ArrayList<>();
    private final String sessionId;
    private final long startedAtMillis;

    /**
     * Shared instance: clearCurrent drops it, and the next getCurrent creates an empty session
     * with a new id and start time.
     */
    private static WeldDefectSession currentSession;

    public static WeldDefectSession getCurrent() {
        if (currentSession == null) {
            currentSession = new WeldDefectSession();
        }
        return currentSession;
    }

    public static void clearCurrent() {
        currentSession = null;
    }

    /**
     * The id is a random UUID string and the start time is wall-clock milliseconds at
     * construction.
     */
    public WeldDefectSession() {
        this.sessionId = UUID.randomUUID().toString();
        this.startedAtMillis = System.currentTimeMillis();
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getStartedAtMillis() {
        return startedAtMillis;
    }

    /**
     * Returns the backing list itself, so callers see later adds and removals.
     */
    public List<WeldDefect> getDefects() {
        return defects;
    }

    public int size() {
        return defects.size();
    }

    public WeldDefect get(int index) {
        if (index < 0 || index >= defects.size()) return null;
        return defects.get(index);
    }

    /**
     * Refuses null and any defect beyond the cap: with 50 stored, the 51st returns false.
     */
    public boolean add(WeldDefect defect) {
        if (defect == null) return false;
        if (defects.size() >= maxDefects) return false;
        defects.add(defect);
        return true;
    }

    /**
     * Returns the removed defect, or null for a bad index; later defects shift down by one.
     */
    public WeldDefect removeAt(int index) {
        if (index < 0 || index >= defects.size()) return null;
        return defects.remove(index);
    }

    /**
     * A null defect or a bad index is ignored silently, with no result to signal it.
     */
    public void set(int index, WeldDefect defect) {
        if (defect == null) return;
        if (index < 0 || index >= defects.size()) return;
        defects.set(index, defect);
    }

    public void clear() {
        defects.clear();
    }

    /**
     * Any JSON error is rethrown unchecked, so callers need no try block but can still fail at
     * runtime.
     */
    public JSONObject toJson() {
        try {
            JSONObject o = new JSONObject();
            o.put("sessionId", sessionId);
            o.put("startedAtMillis", startedAtMillis);
            JSONArray arr = new JSONArray();
            for (WeldDefect d : defects) {
                arr.put(d.toJson());
            }
            o.put("defects", arr);
            return o;
        } catch (Exception e) {
            throw new RuntimeException("WeldDefectSession.toJson", e);
        }
    }

    /**
     * Null input yields null. The sessionId and startedAtMillis in the JSON are not read, so the
     * result carries its own new values; entries for which WeldDefect.fromJson returns null are
     * skipped.
     */
    public static WeldDefectSession fromJson(JSONObject o) {
        if (o == null) return null;
        try {
            WeldDefectSession s = new WeldDefectSession();
            JSONArray arr = o.optJSONArray("defects");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    WeldDefect d = WeldDefect.fromJson(arr.optJSONObject(i));
                    if (d != null) s.defects.add(d);
                }
            }
            return s;
        } catch (Exception e) {
            // Any failure is logged and reported as null, the same result as null input.
            Log.e("WeldDefectSession", "fromJson", e);
            return null;
        }
    }
}
