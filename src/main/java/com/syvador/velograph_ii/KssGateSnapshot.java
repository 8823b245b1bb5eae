/*
 * Holds one gate's settings and maps them to and from a flat JSON object. KssDeviceSnapshot uses
 * it for every entry of its gates array.
 */
package com.syvador.velograph_ii;

import android.util.Log;

import org.json.JSONObject;

public class KssGateSnapshot {

    public final int index;
    public final boolean enabled;
    public final float startMm;
    public final float lengthMm;
    public final int levelPercent;

    public KssGateSnapshot(
            int index,
            boolean enabled,
            float startMm,
            float lengthMm,
            int levelPercent
    ) {
        this.index = index;
        this.enabled = enabled;
        this.startMm = startMm;
        this.lengthMm = lengthMm;
        this.levelPercent = levelPercent;
    }

    /**
     * A NaN or infinite startMm or lengthMm makes JSONObject.put throw, which is rethrown as a
     * RuntimeException.
     */
    public JSONObject toJson() {
        try {
            JSONObject o = new JSONObject();
            o.put("index", index);
            o.put("enabled", enabled);
            o.put("startMm", startMm);
            o.put("lengthMm", lengthMm);
            o.put("levelPercent", levelPercent);
            return o;
        } catch (Exception e) {
            throw new RuntimeException("KssGateSnapshot.toJson", e);
        }
    }

    public static KssGateSnapshot fromJson(JSONObject o) {
        if (o == null) {
            return null;
        }

        try {
            // Reads "index" when present and otherwise "gateIndex". "levelPercent" and "levelPor"
            // below are handled the same way.
            int index = o.optInt(o.has("index") ? "index" : "gateIndex", 0);
            boolean enabled = o.optBoolean("enabled", false);
            float startMm = (float) o.optDouble("startMm", o.optDouble("start", 0.0));
            // Without lengthMm, the length is end minus start, clamped at zero. For example, start
            // 10 and end 25 give 15, while start 10 and end 5 give 0.
            float lengthMm = (float) o.optDouble(
                    "lengthMm",
                    Math.max(0.0, o.optDouble("end", 0.0) - o.optDouble("start", 0.0))
            );
            int levelPercent = o.optInt(o.has("levelPercent") ? "levelPercent" : "levelPor", 0);

            return new KssGateSnapshot(index, enabled, startMm, lengthMm, levelPercent);
        } catch (Exception e) {
            Log.e("KssGateSnapshot", "fromJson", e);
            return null;
        }
    }
}
