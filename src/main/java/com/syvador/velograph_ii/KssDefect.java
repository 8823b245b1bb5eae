/*
 * Immutable record of one flaw found in a trainer session: its measured values, verdict, optional
 * label and optional snapshot, with JSON round-tripping. createNew assigns a random UUID and
 * stamps both times with one clock read. withUpdated returns a copy that keeps the id, creation
 * time and snapshot. toJson nests the snapshot only when present, and fromJson reads the same keys
 * back leniently, filling defaults for missing ones and returning null instead of throwing.
 */
package com.syvador.velograph_ii;

import android.util.Log;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Несплошность. Все размеры — в мм.
 */
public class KssDefect {

    /**
     * Random UUID string from createNew; withUpdated keeps it, and fromJson generates a fresh UUID
     * when the id key is missing.
     */
    public final String id;
    public final double deltaDb;
    public final double coordZmm;  // mm
    public final double lengthLmm; // mm
    public final double depthYmm;  // mm
    /**
     * Verdict for the flaw; true is listed as acceptable, and fromJson defaults it to true when
     * the key is absent.
     */
    public final boolean ndOk;
    /** Метка ГОСТ Р 55724. null — не задана. */
    public final String gost55724Label;
    public final long createdAtMillis;
    /** Время последнего изменения. */
    public final long updatedAtMillis;
    /** Снимок в момент замера. JSON без поля → null. */
    public final KssFreezeSnapshot snapshot;

    public KssDefect(String id, double deltaDb, double coordZmm, double lengthLmm, double depthYmm, boolean ndOk,
                     String gost55724Label, long createdAtMillis, long updatedAtMillis, KssFreezeSnapshot snapshot) {
        this.id = id;
        this.deltaDb = deltaDb;
        this.coordZmm = coordZmm;
        this.lengthLmm = lengthLmm;
        this.depthYmm = depthYmm;
        this.ndOk = ndOk;
        // Null and empty labels both collapse to null, so a stored label is either absent or
        // non-empty; a whitespace-only label is kept as given here.
        this.gost55724Label = (gost55724Label == null || gost55724Label.isEmpty()) ? null : gost55724Label;
        this.createdAtMillis = createdAtMillis;
        this.updatedAtMillis = updatedAtMillis;
        this.snapshot = snapshot;
    }

    public static KssDefect createNew(double deltaDb, double coordZmm, double lengthLmm, double depthYmm, boolean ndOk) {
        return createNew(deltaDb, coordZmm, lengthLmm, depthYmm, ndOk, null, null);
    }

    public static KssDefect createNew(double deltaDb, double coordZmm, double lengthLmm, double depthYmm, boolean ndOk, KssFreezeSnapshot snapshot) {
        return createNew(deltaDb, coordZmm, lengthLmm, depthYmm, ndOk, null, snapshot);
    }

    public static KssDefect createNew(double deltaDb, double coordZmm, double lengthLmm, double depthYmm, boolean ndOk, String gost55724Label, KssFreezeSnapshot snapshot) {
        long now = System.currentTimeMillis();
        return new KssDefect(UUID.randomUUID().toString(), deltaDb, coordZmm, lengthLmm, depthYmm, ndOk, gost55724Label, now, now, snapshot);
    }

    /** Обновить параметры из диалога редактирования, id/createdAt сохраняются, snapshot и метка ГОСТ сохраняются. */
    public KssDefect withUpdated(double deltaDb, double coordZmm, double lengthLmm, double depthYmm, boolean ndOk) {
        return withUpdated(deltaDb, coordZmm, lengthLmm, depthYmm, ndOk, this.gost55724Label);
    }

    /** Обновить параметры и метку ГОСТ Р 55724 из диалога редактирования. */
    public KssDefect withUpdated(double deltaDb, double coordZmm, double lengthLmm, double depthYmm, boolean ndOk, String gost55724Label) {
        long now = System.currentTimeMillis();
        // Returns a new instance rather than mutating, so callers must store the result (the edit
        // dialog replaces the list entry); the label comes from the argument, so passing null
        // clears it.
        return new KssDefect(id, deltaDb, coordZmm, lengthLmm, depthYmm, ndOk, gost55724Label, createdAtMillis, now, snapshot);
    }

    public JSONObject toJson() {
        try {
            JSONObject o = new JSONObject();
            o.put("id", id);
            o.put("deltaDb", deltaDb);
            o.put("coordZmm", coordZmm);
            o.put("lengthLmm", lengthLmm);
            o.put("depthYmm", depthYmm);
            o.put("ndOk", ndOk);
            // A null label is written as an empty string, which fromJson and the constructor turn
            // back into null.
            o.put("gost55724Label", gost55724Label != null ? gost55724Label : "");
            o.put("createdAtMillis", createdAtMillis);
            o.put("updatedAtMillis", updatedAtMillis);
            if (snapshot != null) {
                o.put("snapshot", snapshot.toJson());
            }
            return o;
        } catch (Exception e) {
            throw new RuntimeException("KssDefect.toJson", e);
        }
    }

    /** При ошибке парсинга возвращает null, чтобы не упасть. */
    public static KssDefect fromJson(JSONObject o) {
        if (o == null) return null;
        try {
            String id = o.optString("id", UUID.randomUUID().toString());
            // Numbers are read as strings and parsed by parseDouble, so a stored "12,5" becomes
            // 12.5 and a missing or unparseable value becomes 0.0.
            double deltaDb = parseDouble(o.optString("deltaDb", "0"));
            double coordZmm = parseDouble(o.optString("coordZmm", "0"));
            double lengthLmm = parseDouble(o.optString("lengthLmm", "0"));
            double depthYmm = parseDouble(o.optString("depthYmm", "0"));
            boolean ndOk = o.optBoolean("ndOk", true);
            String gost55724Label = o.optString("gost55724Label", "");
            // Blank labels become null and other labels are trimmed, e.g. "  x " becomes "x".
            if (gost55724Label != null && gost55724Label.trim().isEmpty()) gost55724Label = null;
            else if (gost55724Label != null) gost55724Label = gost55724Label.trim();
            // A missing creation time falls back to the current time, and a missing update time
            // falls back to the creation time, so a record lacking both gets the same instant in
            // both.
            long createdAt = o.optLong("createdAtMillis", System.currentTimeMillis());
            long updatedAt = o.optLong("updatedAtMillis", createdAt);
            KssFreezeSnapshot snap = null;
            if (o.has("snapshot") && !o.isNull("snapshot")) {
                snap = KssFreezeSnapshot.fromJson(o.optJSONObject("snapshot"));
            }
            return new KssDefect(id, deltaDb, coordZmm, lengthLmm, depthYmm, ndOk, gost55724Label, createdAt, updatedAt, snap);
        } catch (Exception e) {
            // Any failure while reading is logged and yields null, so callers must expect null for
            // a malformed entry as well as for a null argument.
            Log.e("KssDefect", "fromJson", e);
            return null;
        }
    }

    private static double parseDouble(String s) {
        // Null or blank input gives 0.0; otherwise a comma decimal separator is accepted, so "
        // 3,75 " parses as 3.75, and any other unparseable text also gives 0.0.
        if (s == null || s.trim().isEmpty()) return 0.0;
        try {
            return Double.parseDouble(s.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }
}
