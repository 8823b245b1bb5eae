/*
 * Value object for one weld defect: its type, outline points, measured amplitudes and dimensions,
 * a flag, an optional snapshot path and timestamps. The constructor normalizes input so that id,
 * type and points are never null, and an empty snapshot path becomes null. toJson and fromJson
 * share the same keys, and fromJson fills defaults for absent keys. createNew stamps both
 * timestamps with the current time.
 */
package com.syvador.velograph_ii;

import android.graphics.PointF;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Один дефект сварного соединения.
 * <p>
 * {@code id} – идентификатор дефекта; если он не задан, генерируется случайный UUID.
 * <p>
 * {@code snapshotPngPath} может быть {@code null}; пустая строка тоже сохраняется как {@code null}.
 */
public class WeldDefect {

    /**
     * Тип дефекта сварного соединения.
     * В JSON экспортируется код, для UI используется подпись на русском.
     */
    public enum DefectType {
        PORE("PORE", "Пора"),
        CRACK("CRACK", "Трещина"),
        LACK_OF_FUSION("LACK_OF_FUSION", "Непровар"),
        SLAG_INCLUSION("SLAG_INCLUSION", "Шлаковое включение"),
        UNDERCUT("UNDERCUT", "Подрез"),
        OTHER("OTHER", "Прочее");

        public final String code;
        public final String label;

        DefectType(String code, String label) {
            this.code = code;
            this.label = label;
        }

        /**
         * Matching is exact and case-sensitive; null or unknown codes give OTHER, so "pore" maps
         * to OTHER.
         */
        public static DefectType fromCode(String code) {
            if (code != null) {
                for (DefectType t : values()) {
                    if (t.code.equals(code)) return t;
                }
            }
            return OTHER;
        }
    }

    /** Точка обводки дефекта, мм. */
    public static class DefectPoint {
        public final float xMm;
        public final float yMm;

        public DefectPoint(float xMm, float yMm) {
            this.xMm = xMm;
            this.yMm = yMm;
        }
    }

    /**
     * Never null or empty after construction.
     */
    public final String id;
    public final DefectType type;
    /**
     * A private copy of the caller's list, so later changes to that list do not reach this defect;
     * the copy itself is still a mutable ArrayList.
     */
    public final List<DefectPoint> points;

    /** Амплитуда дефекта, дБ. */
    public final double amplitudeDb;
    /** Превышение амплитуды над базовым уровнем, дБ. */
    public final double deltaDb;
    public final double depthYmm;
    /** Длина дефекта вдоль шва, мм. */
    public final double lengthLmm;
    /** Координата начала дефекта вдоль шва, мм. */
    public final double startAlongWeldMm;
    /** Высота, мм. Может быть {@code null}. */
    public final Float heightMm;
    /**
     * fromJson sets this to true when the key is absent.
     */
    public final boolean ndOk;
    public final String snapshotPngPath;
    public final long createdAtMillis;
    public final long updatedAtMillis;

    public WeldDefect(
            String id,
            DefectType type,
            List<DefectPoint> points,
            double amplitudeDb,
            double deltaDb,
            double depthYmm,
            double lengthLmm,
            double startAlongWeldMm,
            Float heightMm,
            boolean ndOk,
            String snapshotPngPath,
            long createdAtMillis,
            long updatedAtMillis) {
        // Also catches an empty "id" coming from JSON, since optString returns it as "" and it is
        // replaced here with a random UUID.
        this.id = (id == null || id.isEmpty()) ? UUID.randomUUID().toString() : id;
        this.type = type != null ? type : DefectType.OTHER;
        // Copying also means a list built by pointsFromPointF or fromJson is not shared.
        this.points = points != null
                ? new ArrayList<>(points)
                : new ArrayList<>();
        this.amplitudeDb = amplitudeDb;
        this.deltaDb = deltaDb;
        this.depthYmm = depthYmm;
        this.lengthLmm = lengthLmm;
        this.startAlongWeldMm = startAlongWeldMm;
        this.heightMm = heightMm;
        this.ndOk = ndOk;
        // Storing null instead of "" makes toJson write JSON null, which fromJson reads back as
        // null.
        this.snapshotPngPath = (snapshotPngPath == null || snapshotPngPath.isEmpty())
                ? null
                : snapshotPngPath;
        this.createdAtMillis = createdAtMillis;
        this.updatedAtMillis = updatedAtMillis;
    }

    /**
     * Always gets a fresh random id and no snapshot, with createdAt and updatedAt equal.
     */
    public static WeldDefect createNew(DefectType type,
                                       List<DefectPoint> points,
                                       double amplitudeDb,
                                       double deltaDb,
                                       double depthYmm,
                                       double lengthLmm,
                                       double startAlongWeldMm,
                                       Float heightMm,
                                       boolean ndOk) {
        long now = System.currentTimeMillis();
        return new WeldDefect(
                UUID.randomUUID().toString(),
                type,
                points,
                amplitudeDb,
                deltaDb,
                depthYmm,
                lengthLmm,
                startAlongWeldMm,
                heightMm,
                ndOk,
                null,
                now,
                now);
    }

    /**
     * A null list gives an empty list and null entries are skipped; coordinates are copied
     * unchanged, with no scaling.
     */
    public static List<DefectPoint> pointsFromPointF(List<PointF> pointFs) {
        List<DefectPoint> result = new ArrayList<>();
        if (pointFs == null) return result;
        for (PointF pf : pointFs) {
            if (pf == null) continue;
            result.add(new DefectPoint(pf.x, pf.y));
        }
        return result;
    }

    /**
     * The checked JSON exception is rethrown as a RuntimeException. Float coordinates are widened
     * to double, so 0.1f is written as 0.10000000149011612.
     */
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("type", type.code);

            JSONArray pointsArray = new JSONArray();
            for (DefectPoint p : points) {
                JSONObject point = new JSONObject();
                point.put("xMm", (double) p.xMm);
                point.put("yMm", (double) p.yMm);
                pointsArray.put(point);
            }
            json.put("points", pointsArray);

            json.put("amplitudeDb", amplitudeDb);
            json.put("deltaDb", deltaDb);
            json.put("depthYmm", depthYmm);
            json.put("lengthLmm", lengthLmm);
            json.put("startAlongWeldMm", startAlongWeldMm);
            // JSONObject.NULL keeps the key present, so fromJson's has/isNull check turns it back
            // into a null height.
            json.put("heightMm", heightMm != null ? (double) heightMm : JSONObject.NULL);
            json.put("ndOk", ndOk);
            json.put("snapshotPngPath", snapshotPngPath != null ? snapshotPngPath : JSONObject.NULL);
            json.put("createdAtMillis", createdAtMillis);
            json.put("updatedAtMillis", updatedAtMillis);
            return json;
        } catch (Exception e) {
            throw new RuntimeException("WeldDefect.toJson", e);
        }
    }

    /**
     * Returns null for null input or for any exception, which is logged rather than rethrown.
     */
    public static WeldDefect fromJson(JSONObject json) {
        if (json == null) return null;
        try {
            String id = json.optString("id", UUID.randomUUID().toString());
            DefectType type = DefectType.fromCode(json.optString("type", DefectType.OTHER.code));

            List<DefectPoint> points = new ArrayList<>();
            JSONArray pointsArray = json.optJSONArray("points");
            if (pointsArray != null) {
                for (int i = 0; i < pointsArray.length(); i++) {
                    // Entries that are not objects are skipped, and missing coordinates default to
                    // 0.
                    JSONObject p = pointsArray.optJSONObject(i);
                    if (p == null) continue;
                    points.add(new DefectPoint(
                            (float) p.optDouble("xMm", 0d),
                            (float) p.optDouble("yMm", 0d)));
                }
            }

            double amplitudeDb = json.optDouble("amplitudeDb", 0d);
            double deltaDb = json.optDouble("deltaDb", 0d);
            double depthYmm = json.optDouble("depthYmm", 0d);
            double lengthLmm = json.optDouble("lengthLmm", 0d);
            double startAlongWeldMm = json.optDouble("startAlongWeldMm", 0d);
            // Both an absent key and an explicit JSON null give null; a present non-numeric value
            // gives NaN from optDouble.
            Float heightMm = json.has("heightMm") && !json.isNull("heightMm")
                    ? (float) json.optDouble("heightMm")
                    : null;
            boolean ndOk = json.optBoolean("ndOk", true);
            String snapshotPngPath = json.has("snapshotPngPath") && !json.isNull("snapshotPngPath")
                    ? json.optString("snapshotPngPath", null)
                    : null;
            // A missing creation time becomes the current time, and a missing update time copies
            // the creation time.
            long createdAtMillis = json.optLong("createdAtMillis", System.currentTimeMillis());
            long updatedAtMillis = json.optLong("updatedAtMillis", createdAtMillis);

            return new WeldDefect(
                    id,
                    type,
                    points,
                    amplitudeDb,
                    deltaDb,
                    depthYmm,
                    lengthLmm,
                    startAlongWeldMm,
                    heightMm,
                    ndOk,
                    snapshotPngPath,
                    createdAtMillis,
                    updatedAtMillis);
        } catch (Exception e) {
            Log.e("WeldDefect", "fromJson", e);
            return null;
        }
    }
}
