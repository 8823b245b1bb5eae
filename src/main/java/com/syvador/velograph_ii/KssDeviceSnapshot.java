/*
 * Holds the instrument settings at one moment and converts them to and from JSON with org.json.
 * toJson writes every field, nests each sub-snapshot through its own toJson, and writes
 * JSONObject.NULL for any absent one. fromJson reads the same layout but also accepts alternate
 * flat key names and fills in defaults, so sweep, generator and vrch are never null in its result,
 * while signal may stay null. Each gate entry is passed to KssGateSnapshot in both directions.
 */
package com.syvador.velograph_ii;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class KssDeviceSnapshot {

    public final float angleDeg;
    public final int pulseNs;
    public final float freqMHz;
    public final float delayUs;
    public final float arrowMm;
    public final SweepSnapshot sweep;
    public final List<KssGateSnapshot> gates;
    /**
     * Stored as given and never derived from gates.size(). fromJson also reads it on its own, so
     * the two values are not checked against each other.
     */
    public final int activeGateCount;
    public final float velocityMs;
    public final GeneratorSnapshot generator;
    public final VrchSnapshot vrch;
    public final SignalSnapshot signal; // optional: nullable de-facto

    public KssDeviceSnapshot(
            float angleDeg,
            int pulseNs,
            float freqMHz,
            float delayUs,
            float arrowMm,
            SweepSnapshot sweep,
            List<KssGateSnapshot> gates,
            int activeGateCount,
            float velocityMs,
            GeneratorSnapshot generator,
            VrchSnapshot vrch,
            SignalSnapshot signal
    ) {
        this.angleDeg = angleDeg;
        this.pulseNs = pulseNs;
        this.freqMHz = freqMHz;
        this.delayUs = delayUs;
        this.arrowMm = arrowMm;
        this.sweep = sweep;
        // Null becomes an empty list, so toJson and callers can iterate without a null check. The
        // copy keeps later changes to the caller's list out of this snapshot.
        this.gates = gates != null ? new ArrayList<>(gates) : new ArrayList<>();
        this.activeGateCount = activeGateCount;
        this.velocityMs = velocityMs;
        this.generator = generator;
        this.vrch = vrch;
        this.signal = signal;
    }

    /**
     * The float fields are widened to double by put, so 0.1f is written as 0.10000000149011612. A
     * NaN or infinite value makes Android's JSONObject.put throw, and that is rethrown here as a
     * RuntimeException.
     */
    public JSONObject toJson() {
        try {
            JSONObject o = new JSONObject();

            o.put("angleDeg", angleDeg);
            o.put("pulseNs", pulseNs);
            o.put("freqMHz", freqMHz);
            o.put("delayUs", delayUs);
            o.put("arrowMm", arrowMm);
            o.put("sweep", sweep != null ? sweep.toJson() : JSONObject.NULL);

            JSONArray gatesArr = new JSONArray();
            for (KssGateSnapshot gate : gates) {
                gatesArr.put(gate.toJson());
            }
            o.put("gates", gatesArr);

            o.put("activeGateCount", activeGateCount);
            o.put("velocityMs", velocityMs);
            o.put("generator", generator != null ? generator.toJson() : JSONObject.NULL);
            o.put("vrch", vrch != null ? vrch.toJson() : JSONObject.NULL);
            o.put("signal", signal != null ? signal.toJson() : JSONObject.NULL);

            return o;
        } catch (Exception e) {
            throw new RuntimeException("KssDeviceSnapshot.toJson", e);
        }
    }

    /**
     * Returns null for null input, or when any step throws, in which case the error is logged.
     */
    public static KssDeviceSnapshot fromJson(JSONObject o) {
        if (o == null) {
            return null;
        }

        try {
            // Each scalar tries its primary key, then an alternate key, then 0. For example,
            // {"angle": 45} gives angleDeg 45. The fallback expression is always evaluated but is
            // used only when the primary key is missing or not numeric.
            float angleDeg = (float) o.optDouble("angleDeg", o.optDouble("angle", 0.0));
            int pulseNs = o.optInt("pulseNs", o.optInt("impulseDurationNs", 0));
            float freqMHz = (float) o.optDouble("freqMHz", o.optDouble("freqMHzCalculated", 0.0));
            float delayUs = (float) o.optDouble("delayUs", o.optDouble("delay", 0.0));
            float arrowMm = (float) o.optDouble("arrowMm", o.optDouble("arrow", 0.0));

            // If "sweep" exists but is not an object, optJSONObject returns null and the flat-key
            // branch below runs instead.
            SweepSnapshot sweep = (o.has("sweep") && !o.isNull("sweep"))
                    ? SweepSnapshot.fromJson(o.optJSONObject("sweep"))
                    : null;
            // Builds the sweep from the flat sweepStartMm and sweepEndMm keys, each defaulting to
            // 0, so sweep is never null past this point.
            if (sweep == null) {
                float startMm = (float) o.optDouble("sweepStartMm", 0.0);
                float endMm = (float) o.optDouble("sweepEndMm", 0.0);
                sweep = new SweepSnapshot(startMm, endMm);
            }

            List<KssGateSnapshot> gates = new ArrayList<>();
            if (o.has("gates")) {
                JSONArray arr = o.optJSONArray("gates");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        // Entries that are not objects, or that fail to parse, give null and are
                        // skipped, so the list can be shorter than the array.
                        KssGateSnapshot gate = KssGateSnapshot.fromJson(arr.optJSONObject(i));
                        if (gate != null) {
                            gates.add(gate);
                        }
                    }
                }
            }

            int activeGateCount = o.optInt("activeGateCount", 0);
            float velocityMs = (float) o.optDouble("velocityMs", o.optDouble("velocity", 0.0));

            GeneratorSnapshot generator = (o.has("generator") && !o.isNull("generator"))
                    ? GeneratorSnapshot.fromJson(o.optJSONObject("generator"))
                    : null;
            // Falls back to a flat "gain" key, so missing gain data reads as 0 dB rather than
            // null.
            if (generator == null) {
                float gainDb = (float) o.optDouble("gain", 0.0);
                generator = new GeneratorSnapshot(gainDb);
            }

            VrchSnapshot vrch = (o.has("vrch") && !o.isNull("vrch"))
                    ? VrchSnapshot.fromJson(o.optJSONObject("vrch"))
                    : null;
            // The default VRCH is disabled, with zero points and an empty list.
            if (vrch == null) {
                vrch = new VrchSnapshot(false, 0, new ArrayList<>());
            }

            // Unlike sweep, generator and vrch, signal has no fallback and stays null when absent
            // or not an object.
            SignalSnapshot signal = (o.has("signal") && !o.isNull("signal"))
                    ? SignalSnapshot.fromJson(o.optJSONObject("signal"))
                    : null;

            return new KssDeviceSnapshot(
                    angleDeg,
                    pulseNs,
                    freqMHz,
                    delayUs,
                    arrowMm,
                    sweep,
                    gates,
                    activeGateCount,
                    velocityMs,
                    generator,
                    vrch,
                    signal
            );
        } catch (Exception e) {
            // Any failure yields null for the whole device snapshot, not a partly filled one.
            Log.e("KssDeviceSnapshot", "fromJson", e);
            return null;
        }
    }

    /**
     * Both directions use the same startMm and endMm keys. fromJson returns null only for null
     * input; missing keys read as 0.
     */
    public static class SweepSnapshot {
        public final float startMm;
        public final float endMm;

        public SweepSnapshot(float startMm, float endMm) {
            this.startMm = startMm;
            this.endMm = endMm;
        }

        /**
         * Package-private, and its checked exception is caught by the enclosing toJson and
         * rethrown as a RuntimeException.
         */
        JSONObject toJson() throws Exception {
            return new JSONObject()
                    .put("startMm", startMm)
                    .put("endMm", endMm);
        }

        static SweepSnapshot fromJson(JSONObject o) {
            if (o == null) {
                return null;
            }

            return new SweepSnapshot(
                    (float) o.optDouble("startMm", 0.0),
                    (float) o.optDouble("endMm", 0.0)
            );
        }
    }

    public static class GeneratorSnapshot {
        public final float gainDb;

        public GeneratorSnapshot(float gainDb) {
            this.gainDb = gainDb;
        }

        JSONObject toJson() throws Exception {
            return new JSONObject()
                    .put("gainDb", gainDb);
        }

        static GeneratorSnapshot fromJson(JSONObject o) {
            if (o == null) {
                return null;
            }

            return new GeneratorSnapshot((float) o.optDouble("gainDb", 0.0));
        }
    }

    /**
     * numPoints is stored as given and is not compared with points.size() on either construction
     * or parsing.
     */
    public static class VrchSnapshot {
        public final boolean enabled;
        public final int numPoints;
        public final List<VrchPointSnapshot> points;

        public VrchSnapshot(
                boolean enabled,
                int numPoints,
                List<VrchPointSnapshot> points
        ) {
            this.enabled = enabled;
            this.numPoints = numPoints;
            // Null becomes an empty list, and the copy keeps later changes to the caller's list
            // out of this snapshot.
            this.points = points != null ? new ArrayList<>(points) : new ArrayList<>();
        }

        JSONObject toJson() throws Exception {
            JSONArray arr = new JSONArray();
            for (VrchPointSnapshot point : points) {
                arr.put(point.toJson());
            }

            return new JSONObject()
                    .put("enabled", enabled)
                    .put("numPoints", numPoints)
                    .put("points", arr);
        }

        static VrchSnapshot fromJson(JSONObject o) {
            if (o == null) {
                return null;
            }

            boolean enabled = o.optBoolean("enabled", false);
            int numPoints = o.optInt("numPoints", 0);
            List<VrchPointSnapshot> points = new ArrayList<>();

            JSONArray arr = o.optJSONArray("points");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    // Array entries that are not objects are dropped, so points can hold fewer
                    // items than the array.
                    VrchPointSnapshot point = VrchPointSnapshot.fromJson(arr.optJSONObject(i));
                    if (point != null) {
                        points.add(point);
                    }
                }
            }

            return new VrchSnapshot(enabled, numPoints, points);
        }
    }

    public static class VrchPointSnapshot {
        public final float depthMm;
        public final float gainDb;

        public VrchPointSnapshot(float depthMm, float gainDb) {
            this.depthMm = depthMm;
            this.gainDb = gainDb;
        }

        JSONObject toJson() throws Exception {
            return new JSONObject()
                    .put("depthMm", depthMm)
                    .put("gainDb", gainDb);
        }

        static VrchPointSnapshot fromJson(JSONObject o) {
            if (o == null) {
                return null;
            }

            return new VrchPointSnapshot(
                    (float) o.optDouble("depthMm", 0.0),
                    (float) o.optDouble("gainDb", 0.0)
            );
        }
    }

    /**
     * A missing gateIndex reads as 0, which looks the same as a real index of 0.
     */
    public static class SignalSnapshot {
        public final int gateIndex;
        public final float amplitudeToGateDb;
        public final float depthYmm;

        public SignalSnapshot(int gateIndex, float amplitudeToGateDb, float depthYmm) {
            this.gateIndex = gateIndex;
            this.amplitudeToGateDb = amplitudeToGateDb;
            this.depthYmm = depthYmm;
        }

        JSONObject toJson() throws Exception {
            return new JSONObject()
                    .put("gateIndex", gateIndex)
                    .put("amplitudeToGateDb", amplitudeToGateDb)
                    .put("depthYmm", depthYmm);
        }

        static SignalSnapshot fromJson(JSONObject o) {
            if (o == null) {
                return null;
            }

            return new SignalSnapshot(
                    o.optInt("gateIndex", 0),
                    (float) o.optDouble("amplitudeToGateDb", 0.0),
                    (float) o.optDouble("depthYmm", 0.0)
            );
        }
    }
}
