/*
 * Holds the simulator scene's saved settings with their defaults and converts them to and from a
 * JSON string through org.json. FromJson and FromLegacy both start from a fresh default instance
 * and overwrite only what their input supplies. Both then call Normalize, so non-finite numbers
 * and out-of-range enumerations fall back to defaults. ToJson writes every field and swaps
 * non-finite doubles for defaults, because org.json refuses NaN and infinities. The private key
 * constants serve both directions, so if a key string changes, stored JSON under the old key loads
 * as the default.
 */
package com.syvador.velograph_ii;

import org.json.JSONException;
import org.json.JSONObject;

public final class SimState {
    /**
     * ToJson always writes this constant; FromJson reads the stored value into schemaVersion, but
     * nothing in this class branches on it.
     */
    public static final int SCHEMA_VERSION = 1;

    private static final String K_SCHEMA = "schemaVersion";
    private static final String K_SAMPLE = "sample";
    private static final String K_PROBE_ANGLE = "probeAngleDeg";
    private static final String K_PROBE_DUAL = "probeDual";
    private static final String K_FREQ = "freqMhz";
    private static final String K_X_SO2 = "xSo2";
    private static final String K_X_SO3 = "xSo3";
    private static final String K_X_WELD = "xWeld";
    private static final String K_X_ZARUBKA = "xZarubka";
    private static final String K_X_BCO = "xBco";
    private static final String K_ALONG_Z = "alongZ";
    private static final String K_WELD_T = "weldThicknessMm";
    private static final String K_DIR_RIGHT = "dirRight";
    private static final String K_SO2_FLIP = "so2Flip";
    private static final String K_RAY_ON = "rayOn";
    private static final String K_VIEW_MODE = "viewMode";
    private static final String K_SO2_DIR_RIGHT = "so2DirRight";
    private static final String K_ZARUBKA_FLIP = "zarubkaFlip";
    private static final String K_BCO_T = "bcoThicknessMm";
    private static final String K_SHOW_NEAR_FIELD = "showNearField";
    private static final String K_Z_NOTCH = "zNotch";
    private static final String K_BCO_DIR = "bcoDir";
    private static final String K_X_V2 = "xV2";
    private static final String K_V2_DIR = "v2Dir";
    private static final String K_V2_FLIP = "v2Flip";
    private static final String K_X_V2_SMALL = "xV2Small";

    public int schemaVersion = SCHEMA_VERSION;
    public int sample = 0;
    /**
     * The default angle comes from the first probe entry; Normalize falls back to it together with
     * probeDual = false.
     */
    public double probeAngleDeg = SimSceneConstants.PROBES[0].angleDeg;
    public boolean probeDual = false;
    /**
     * Only 2.5 and 5.0 survive Normalize; any other value is reset to this one.
     */
    public double freqMhz = 2.5;
    public double xSo2 = 50.0;
    public double xSo3 = 0f;
    /**
     * Half of (weld centre + 1.0 − keep-out half) for a 16.0 mm weld and 0.0, which matches the
     * weldThicknessMm default; it is not recomputed when weldThicknessMm changes.
     */
    public double xWeld = (SimSceneConstants.WeldCenterXMm(16.0)
            + 1.0
            - SimSceneConstants.WeldProbeKeepOutHalfMm(16.0, 0.0)) * 0.5;
    public double xZarubka = 60.0;
    public double xBco = 53.0;
    public double xV2 = 0f;
    /**
     * The default is half of the V2 small face length.
     */
    public double xV2Small = SimSceneConstants.V2SmallFaceLengthMm() * 0.5;
    public double alongZ = 100.0;
    public double zNotch = 25.0;
    public double weldThicknessMm = 16;
    public boolean dirRight = true;
    public boolean so2Flip = false;
    public boolean rayOn = true;
    public boolean showNearField = false;
    public int viewMode = 0;
    public boolean so2DirRight = false;
    public boolean zarubkaFlip = false;
    public boolean bcoDir = false;
    public boolean v2Dir = true;
    public boolean v2Flip = false;
    public double bcoThicknessMm = 20;

    public String ToJson() {
        // A fresh instance supplies the fallback values for SafeLength.
        SimState defaults = new SimState();
        JSONObject o = new JSONObject();
        try {
            // Writes the constant rather than the schemaVersion field, so a value loaded from
            // older JSON is replaced on save.
            o.put(K_SCHEMA, SCHEMA_VERSION);
            o.put(K_SAMPLE, sample);
            // SafeLength is needed here because JSONObject.put with a NaN or infinite double
            // throws, and without it one bad field would send the whole save to the catch branch.
            o.put(K_PROBE_ANGLE, SafeLength(probeAngleDeg, defaults.probeAngleDeg));
            o.put(K_PROBE_DUAL, probeDual);
            o.put(K_FREQ, SafeLength(freqMhz, defaults.freqMhz));
            o.put(K_X_SO2, SafeLength(xSo2, defaults.xSo2));
            o.put(K_X_SO3, SafeLength(xSo3, defaults.xSo3));
            o.put(K_X_WELD, SafeLength(xWeld, defaults.xWeld));
            o.put(K_X_ZARUBKA, SafeLength(xZarubka, defaults.xZarubka));
            o.put(K_X_BCO, SafeLength(xBco, defaults.xBco));
            o.put(K_ALONG_Z, SafeLength(alongZ, defaults.alongZ));
            o.put(K_WELD_T, SafeLength(weldThicknessMm, defaults.weldThicknessMm));
            o.put(K_DIR_RIGHT, dirRight);
            o.put(K_SO2_FLIP, so2Flip);
            o.put(K_RAY_ON, rayOn);
            o.put(K_VIEW_MODE, viewMode);
            o.put(K_SO2_DIR_RIGHT, so2DirRight);
            o.put(K_ZARUBKA_FLIP, zarubkaFlip);
            o.put(K_BCO_T, SafeLength(bcoThicknessMm, defaults.bcoThicknessMm));
            o.put(K_SHOW_NEAR_FIELD, showNearField);
            o.put(K_Z_NOTCH, SafeLength(zNotch, defaults.zNotch));
            o.put(K_BCO_DIR, bcoDir);
            o.put(K_X_V2, SafeLength(xV2, defaults.xV2));
            o.put(K_V2_DIR, v2Dir);
            o.put(K_V2_FLIP, v2Flip);
            o.put(K_X_V2_SMALL, SafeLength(xV2Small, defaults.xV2Small));
        } catch (JSONException ignored) {
            // On failure the result is "{}", which FromJson reads back as a state with every field
            // at its default.
            return new JSONObject().toString();
        }
        return o.toString();
    }

    public static SimState FromJson(String raw) {
        SimState s = new SimState();
        // A null or unparsable string yields all defaults, and no exception leaves this method.
        if (raw == null) return s;
        JSONObject o;
        try {
            o = new JSONObject(raw);
        } catch (JSONException ignored) {
            return s;
        }
        // Each opt call falls back to the field's current default when the key is missing or
        // cannot be converted.
        s.schemaVersion = o.optInt(K_SCHEMA, SCHEMA_VERSION);
        s.sample = o.optInt(K_SAMPLE, s.sample);
        s.probeAngleDeg = o.optDouble(K_PROBE_ANGLE, s.probeAngleDeg);
        s.probeDual = o.optBoolean(K_PROBE_DUAL, s.probeDual);
        s.freqMhz = o.optDouble(K_FREQ, s.freqMhz);
        s.xSo2 = o.optDouble(K_X_SO2, s.xSo2);
        s.xSo3 = o.optDouble(K_X_SO3, s.xSo3);
        s.xWeld = o.optDouble(K_X_WELD, s.xWeld);
        s.xZarubka = o.optDouble(K_X_ZARUBKA, s.xZarubka);
        s.xBco = o.optDouble(K_X_BCO, s.xBco);
        s.alongZ = o.optDouble(K_ALONG_Z, s.alongZ);
        s.weldThicknessMm = o.optDouble(K_WELD_T, s.weldThicknessMm);
        s.dirRight = o.optBoolean(K_DIR_RIGHT, s.dirRight);
        s.so2Flip = o.optBoolean(K_SO2_FLIP, s.so2Flip);
        s.rayOn = o.optBoolean(K_RAY_ON, s.rayOn);
        s.viewMode = o.optInt(K_VIEW_MODE, s.viewMode);
        s.so2DirRight = o.optBoolean(K_SO2_DIR_RIGHT, s.so2DirRight);
        s.zarubkaFlip = o.optBoolean(K_ZARUBKA_FLIP, s.zarubkaFlip);
        s.bcoThicknessMm = o.optDouble(K_BCO_T, s.bcoThicknessMm);
        s.showNearField = o.optBoolean(K_SHOW_NEAR_FIELD, s.showNearField);
        s.zNotch = o.optDouble(K_Z_NOTCH, s.zNotch);
        s.bcoDir = o.optBoolean(K_BCO_DIR, s.bcoDir);
        s.xV2 = o.optDouble(K_X_V2, s.xV2);
        s.v2Dir = o.optBoolean(K_V2_DIR, s.v2Dir);
        s.v2Flip = o.optBoolean(K_V2_FLIP, s.v2Flip);
        s.xV2Small = o.optDouble(K_X_V2_SMALL, s.xV2Small);
        // The values read above are not checked, for example a sample of 9 or a frequency of 3.0,
        // so Normalize must run last.
        s.Normalize();
        return s;
    }

    // Углы ПЭП по индексу из старого формата состояния.
    static final double[] LEGACY_PROBE_ANGLES = {0.0, 45.0, 60.0, 65.0, 70.0};

    public static SimState FromLegacy(
            int sample, int probeAngleIndex, double xSo2, double xSo3, double xWeld, double xZarubka,
            double xBco, double alongZ, double weldThicknessMm, boolean dirRight, boolean so2Flip,
            boolean rayOn, int viewMode) {
        SimState s = new SimState();
        s.sample = sample;
        // An index outside the table keeps the default angle, and probeDual stays false in every
        // case.
        if (probeAngleIndex >= 0 && probeAngleIndex < LEGACY_PROBE_ANGLES.length) {
            s.probeAngleDeg = LEGACY_PROBE_ANGLES[probeAngleIndex];
        }
        s.xSo2 = xSo2;
        s.xSo3 = xSo3;
        s.xWeld = xWeld;
        s.xZarubka = xZarubka;
        s.xBco = xBco;
        s.alongZ = alongZ;
        s.weldThicknessMm = weldThicknessMm;
        s.dirRight = dirRight;
        s.so2Flip = so2Flip;
        s.rayOn = rayOn;
        s.viewMode = viewMode;
        // Fields the legacy format lacks, such as probeDual, freqMhz, zNotch and the BCO and V2
        // settings, keep their defaults.
        s.Normalize();
        return s;
    }

    private void Normalize() {
        SimState defaults = new SimState();
        // NaN и бесконечности заменяются значениями по умолчанию; недопустимые перечисления тоже.
        probeAngleDeg = SafeLength(probeAngleDeg, defaults.probeAngleDeg);
        xSo2 = SafeLength(xSo2, defaults.xSo2);
        xSo3 = SafeLength(xSo3, defaults.xSo3);
        xWeld = SafeLength(xWeld, defaults.xWeld);
        xZarubka = SafeLength(xZarubka, defaults.xZarubka);
        xBco = SafeLength(xBco, defaults.xBco);
        xV2 = SafeLength(xV2, defaults.xV2);
        xV2Small = SafeLength(xV2Small, defaults.xV2Small);
        alongZ = SafeLength(alongZ, defaults.alongZ);
        zNotch = SafeLength(zNotch, defaults.zNotch);
        weldThicknessMm = SafeLength(weldThicknessMm, defaults.weldThicknessMm);
        bcoThicknessMm = SafeLength(bcoThicknessMm, defaults.bcoThicknessMm);
        // Accepts only the samples 0 through 5; any other value is reset to the default sample.
        if (sample != 0
                && sample != 1
                && sample != 2
                && sample != 3
                && sample != 4
                && sample != 5) {
            sample = defaults.sample;
        }
        // This runs after SafeLength, so the angle is finite here; if no probe matches the angle
        // together with the dual flag, both are reset at once so the pair stays consistent.
        if (SimSceneConstants.ProbeIndexFor(probeAngleDeg, probeDual) < 0) {
            probeAngleDeg = defaults.probeAngleDeg;
            probeDual = defaults.probeDual;
        }
        // Uses exact equality, so 5.000001 falls back to 2.5.
        if (freqMhz != 2.5 && freqMhz != 5.0) {
            freqMhz = defaults.freqMhz;
        }
        // viewMode must lie in 0..2.
        if (viewMode < 0 || viewMode > 2) {
            viewMode = defaults.viewMode;
        }
    }

    private static double SafeLength(double value, double fallback) {
        // Any finite value passes, including zero and negatives; only NaN and ±infinity are
        // replaced.
        return Double.isFinite(value) ? value : fallback;
    }
}
