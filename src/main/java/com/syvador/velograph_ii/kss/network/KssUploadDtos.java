/*
 * Builds the JSON body for uploading inspection attempts as a tree: a request holds a device id
 * and attempts, each attempt holds defects, and each defect may hold a base64 snapshot file. One
 * toJson call on the request walks the whole tree, since each level calls toJson on its children.
 * All fields are public and are filled by the caller before serialization. Nulls are handled per
 * field: most optional objects become an explicit JSON null, while a few keys get defaults or are
 * left out.
 */
package com.syvador.velograph_ii.kss.network;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Запрос загрузки попыток в ЛК. */
public class KssUploadDtos {

    /** Файл снимка (по умолчанию PNG) в base64. */
    public static class KssUploadSnapshotFile {
        /**
         * The MIME type defaults to PNG, so a caller sending another image type must overwrite it.
         */
        public String mime = "image/png";
        public String base64;

        public JSONObject toJson() throws Exception {
            JSONObject o = new JSONObject();
            o.put("mime", mime);
            // A missing base64 is sent as an empty string rather than null, so the key is always
            // present.
            o.put("base64", base64 != null ? base64 : "");
            return o;
        }
    }

    /**
     * Numeric measurements are copied into the JSON as they are, with no unit conversion or
     * rounding here.
     */
    public static class KssUploadDefect {
        public int index;
        public double deltaDb;
        public double coordZmm;
        public double lengthLmm;
        public double depthYmm;
        public boolean ndOk;
        public String ntdCode;
        public String gost55724Label;
        public JSONObject snapshotJson;
        public KssUploadSnapshotFile snapshot;

        public JSONObject toJson() throws Exception {
            JSONObject o = new JSONObject();
            o.put("index", index);
            o.put("deltaDb", deltaDb);
            o.put("coordZmm", coordZmm);
            o.put("lengthLmm", lengthLmm);
            o.put("depthYmm", depthYmm);
            o.put("ndOk", ndOk);
            // Null strings are written as JSON null so the key stays in the object; org.json
            // removes a key when it is put with a plain null value.
            o.put("ntdCode", ntdCode != null ? ntdCode : JSONObject.NULL);
            o.put("gost55724Label", gost55724Label != null ? gost55724Label : JSONObject.NULL);
            o.put("snapshotJson", snapshotJson != null ? snapshotJson : JSONObject.NULL);
            o.put("snapshot", (snapshot != null) ? snapshot.toJson() : JSONObject.NULL);
            return o;
        }
    }

    public static class KssUploadAttempt {
        public String id;
        public String createdAtIso;
        public int durationSec;
        public JSONObject kss;
        public JSONObject probe;
        public JSONObject sample;
        public JSONObject device;
        public String conclusion;
        public JSONObject payload;
        public List<KssUploadDefect> defects = new ArrayList<>();

        public JSONObject toJson() throws Exception {
            JSONObject o = new JSONObject();
            // id, createdAt and conclusion are put without a null check, so a null value leaves
            // that key out instead of sending JSON null.
            o.put("id", id);
            // The field createdAtIso is sent under the key "createdAt".
            o.put("createdAt", createdAtIso);
            o.put("durationSec", durationSec);
            o.put("kss", kss != null ? kss : JSONObject.NULL);
            o.put("probe", probe != null ? probe : JSONObject.NULL);
            o.put("sample", sample != null ? sample : JSONObject.NULL);
            o.put("device", device != null ? device : JSONObject.NULL);
            o.put("conclusion", conclusion);
            // Unlike the other JSON fields, a null payload is sent as an empty object rather than
            // JSON null.
            o.put("payload", payload != null ? payload : new JSONObject());
            JSONArray arr = new JSONArray();
            // The defects list must not be null; an empty list yields "defects": [].
            for (KssUploadDefect d : defects) {
                arr.put(d.toJson());
            }
            o.put("defects", arr);
            return o;
        }
    }

    public static class KssUploadRequest {
        public String deviceId;
        public List<KssUploadAttempt> attempts = new ArrayList<>();

        public JSONObject toJson() throws Exception {
            JSONObject o = new JSONObject();
            o.put("deviceId", deviceId != null ? deviceId : JSONObject.NULL);
            JSONArray arr = new JSONArray();
            // The attempts list must not be null; each attempt's toJson may throw, and that aborts
            // the whole request body.
            for (KssUploadAttempt a : attempts) {
                arr.put(a.toJson());
            }
            o.put("attempts", arr);
            return o;
        }
    }
}
