/*
 * Records one frozen A-scan together with its timestamp, two scale values, an optional image path,
 * the ndOk, ntdCode and ntdName fields, and the device settings. It converts the record to and
 * from JSON. withFinalizedData returns a copy in which only the image path and those three fields
 * are replaced. toJson writes every field, using JSONObject.NULL for absent ones. fromJson
 * restores the record, supplies defaults for missing scalar fields, keeps the optional fields
 * null, and hands the device part to KssDeviceSnapshot.
 */
package com.syvador.velograph_ii;

import android.util.Log;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class KssFreezeSnapshot {

    /**
     * In the code here, this is used only as fromJson's default when the stored JSON has no
     * snapshotVersion.
     */
    public static final int CURRENT_SNAPSHOT_VERSION = 1;

    public final int snapshotVersion;
    public final long tsMillis;
    public final int lenOsc;
    public final int maxPor;
    public final int[] aScanRaw; // optional
    public final String pngPath; // optional
    public final Boolean ndOk;   // nullable de facto
    public final String ntdCode; // optional
    public final String ntdName; // optional
    public final KssDeviceSnapshot device;

    public KssFreezeSnapshot(
            int snapshotVersion,
            long tsMillis,
            int lenOsc,
            int maxPor,
            int[] aScanRaw,
            String pngPath,
            Boolean ndOk,
            String ntdCode,
            String ntdName,
            KssDeviceSnapshot device
    ) {
        this.snapshotVersion = snapshotVersion;
        this.tsMillis = tsMillis;
        this.lenOsc = lenOsc;
        this.maxPor = maxPor;
        // Copies the array so that later writes to the caller's array do not change this snapshot;
        // null stays null.
        this.aScanRaw = aScanRaw != null ? Arrays.copyOf(aScanRaw, aScanRaw.length) : null;
        this.pngPath = pngPath;
        this.ndOk = ndOk;
        this.ntdCode = ntdCode;
        this.ntdName = ntdName;
        this.device = device;
    }

    /**
     * Builds a new instance rather than changing this one. The constructor copies aScanRaw again,
     * while device is shared by reference.
     */
    public KssFreezeSnapshot withFinalizedData(
            String pngPath,
            Boolean ndOk,
            String ntdCode,
            String ntdName
    ) {
        return new KssFreezeSnapshot(
                snapshotVersion,
                tsMillis,
                lenOsc,
                maxPor,
                aScanRaw,
                pngPath,
                ndOk,
                ntdCode,
                ntdName,
                device
        );
    }

    public JSONObject toJson() {
        try {
            JSONObject o = new JSONObject();

            o.put("snapshotVersion", snapshotVersion);
            o.put("tsMillis", tsMillis);
            o.put("lenOsc", lenOsc);
            o.put("maxPor", maxPor);

            if (aScanRaw != null) {
                JSONArray arr = new JSONArray();
                for (int v : aScanRaw) {
                    arr.put(v);
                }
                o.put("aScanRaw", arr);
            } else {
                o.put("aScanRaw", JSONObject.NULL);
            }

            o.put("pngPath", pngPath != null ? pngPath : JSONObject.NULL);
            // ndOk has three states: null is written as JSON null, which stays distinct from
            // false.
            o.put("ndOk", ndOk != null ? ndOk : JSONObject.NULL);
            o.put("ntdCode", ntdCode != null ? ntdCode : JSONObject.NULL);
            o.put("ntdName", ntdName != null ? ntdName : JSONObject.NULL);
            o.put("device", device != null ? device.toJson() : JSONObject.NULL);

            return o;
        } catch (Exception e) {
            throw new RuntimeException("KssFreezeSnapshot.toJson", e);
        }
    }

    public static KssFreezeSnapshot fromJson(JSONObject o) {
        if (o == null) {
            return null;
        }

        try {
            int snapshotVersion = o.optInt("snapshotVersion", CURRENT_SNAPSHOT_VERSION);
            // A missing timestamp becomes the load time, so parsing the same JSON twice can give
            // different tsMillis values.
            long tsMillis = o.optLong("tsMillis", System.currentTimeMillis());
            int lenOsc = o.optInt("lenOsc", 256);
            int maxPor = o.optInt("maxPor", 255);

            int[] aScanRaw = null;
            if (o.has("aScanRaw") && !o.isNull("aScanRaw")) {
                JSONArray arr = o.optJSONArray("aScanRaw");
                // An empty array is read back as null, so an empty aScanRaw becomes null after a
                // round trip. Array elements that are not numeric become 0.
                if (arr != null && arr.length() > 0) {
                    aScanRaw = new int[arr.length()];
                    for (int i = 0; i < arr.length(); i++) {
                        aScanRaw[i] = arr.optInt(i, 0);
                    }
                }
            }

            String pngPath = o.has("pngPath") && !o.isNull("pngPath")
                    ? o.optString("pngPath", null)
                    : null;

            Boolean ndOk = null;
            if (o.has("ndOk") && !o.isNull("ndOk")) {
                // A value that is present but cannot be read as a boolean becomes false, not null.
                ndOk = o.optBoolean("ndOk");
            }

            String ntdCode = o.has("ntdCode") && !o.isNull("ntdCode")
                    ? o.optString("ntdCode", null)
                    : null;

            String ntdName = o.has("ntdName") && !o.isNull("ntdName")
                    ? o.optString("ntdName", null)
                    : null;

            // If the device part fails to parse, KssDeviceSnapshot.fromJson returns null and this
            // snapshot is still built, with a null device.
            KssDeviceSnapshot device = o.has("device") && !o.isNull("device")
                    ? KssDeviceSnapshot.fromJson(o.optJSONObject("device"))
                    : null;

            return new KssFreezeSnapshot(
                    snapshotVersion,
                    tsMillis,
                    lenOsc,
                    maxPor,
                    aScanRaw,
                    pngPath,
                    ndOk,
                    ntdCode,
                    ntdName,
                    device
            );
        } catch (Exception e) {
            Log.e("KssFreezeSnapshot", "fromJson", e);
            return null;
        }
    }
}
