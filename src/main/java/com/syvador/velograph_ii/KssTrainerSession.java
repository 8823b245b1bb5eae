/*
 * Holds one trainer or certification session: the current step, three optional groups of entered
 * data, a list of defects, and attempt, upload, verification-cache and login fields. All fields
 * are final; changes are made by the three with-methods, which build a copy through the full
 * constructor. The object is saved through toJson and read back through fromJson. Every
 * constructor ends in the 19-argument one, which fills in ids, times and the launch mode, so those
 * defaults hold however an instance is built.
 */
package com.syvador.velograph_ii;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class KssTrainerSession {
    public static final int maxDefects = 10;
    /** Шаг "Управление" */
    public static final int STEP_DEFECTOSCOPE = 4;
    /**
     * Step numbers run from 1 to 4; fromJson falls back to STEP_INPUT1 when step is missing, and
     * KssTrainerSessionManager treats STEP_DEFECTOSCOPE as the control step.
     */
    public static final int STEP_INPUT3 = 3;
    public static final int STEP_INPUT2 = 2;
    public static final int STEP_INPUT1 = 1;
    /**
     * Values for setupSample.reflectorType; fromJson uses REFLECTOR_NOTCH when the key is missing.
     */
    public static final String REFLECTOR_SDH = "SDH";
    public static final String REFLECTOR_FSD = "FSD";
    public static final String REFLECTOR_NOTCH = "NOTCH";
    /**
     * Values for kss.ntd; fromJson uses NTD_RD when the key is missing.
     */
    public static final String NTD_RD       = "RD_34_17_302_97";
    public static final String NTD_STO      = "STO_GAZPROM_15_2_3_005_2023";
    public static final String NTD_RD_ROSEK = "RD_ROSEK_001_96";
    public static final String NTD_STO_00220256 = "STO_00220256_005_2005";
    public static final String NTD_SP_70    = "SP_70_13330_2012";

    /**
     * Not normalized: may be null or empty, unlike attemptId.
     */
    private final String sessionId;
    private final long startedAtMillis;
    private final int step;
    private final KssData kss;
    private final KssTransducerData transducer;
    private final KssSetupSampleData setupSample;
    private final List<KssDefect> defects;
    /**
     * Never null or empty after construction: falls back to sessionId, or to a random UUID when
     * sessionId is also null or empty.
     */
    private final String attemptId;
    private final long attemptCreatedAtMillis;
    /**
     * Kept at 0 or above; the constructor clamps negatives.
     */
    private final int durationSec;
    private final boolean uploadInProgress;
    private final boolean uploaded;
    private final String lastUploadError;
    /**
     * Raw JSON text kept as a string; toJson stores it as a string value, not as a nested object.
     */
    private final String lastVerificationJson;
    private final long lastVerificationUpdatedAt;
    private final String candidateId;
    private final String authToken;
    private final String authFullName;
    private final String launchMode;

    /** Режимы запуска сессии. */
    public static final String LAUNCH_MODE_TRAINER = "TRAINER";
    public static final String LAUNCH_MODE_CERTIFICATION = "CERTIFICATION";

    /**
     * Starts a fresh session: attemptId takes sessionId or a random UUID, attempt time equals
     * startedAtMillis, upload and verification fields are empty, there is no login data, and the
     * mode is TRAINER.
     */
    public KssTrainerSession(String sessionId, long startedAtMillis, int step, KssData kss, KssTransducerData transducer, KssSetupSampleData setupSample, List<KssDefect> defects) {
        this(sessionId, startedAtMillis, step, kss, transducer, setupSample, defects,
                sessionId != null && !sessionId.isEmpty() ? sessionId : UUID.randomUUID().toString(),
                startedAtMillis, 0, false, false, null, null, 0L,
                null, null, null, LAUNCH_MODE_TRAINER);
    }

    /**
     * Keeps attempt, upload and verification state but sets no login data, and the mode is
     * TRAINER.
     */
    public KssTrainerSession(String sessionId, long startedAtMillis, int step, KssData kss, KssTransducerData transducer, KssSetupSampleData setupSample, List<KssDefect> defects,
                             String attemptId, long attemptCreatedAtMillis, int durationSec,
                             boolean uploadInProgress, boolean uploaded, String lastUploadError,
                             String lastVerificationJson, long lastVerificationUpdatedAt) {
        this(sessionId, startedAtMillis, step, kss, transducer, setupSample, defects,
                attemptId, attemptCreatedAtMillis, durationSec, uploadInProgress, uploaded,
                lastUploadError, lastVerificationJson, lastVerificationUpdatedAt,
                null, null, null, LAUNCH_MODE_TRAINER);
    }

    /**
     * The other constructors, all with-methods and fromJson end here, so the rules below apply to
     * every instance.
     */
    public KssTrainerSession(String sessionId, long startedAtMillis, int step, KssData kss, KssTransducerData transducer, KssSetupSampleData setupSample, List<KssDefect> defects,
                             String attemptId, long attemptCreatedAtMillis, int durationSec,
                             boolean uploadInProgress, boolean uploaded, String lastUploadError,
                             String lastVerificationJson, long lastVerificationUpdatedAt,
                             String candidateId, String authToken, String authFullName,
                             String launchMode) {
        this.sessionId = sessionId;
        this.startedAtMillis = startedAtMillis;
        this.step = step;
        this.kss = kss;
        this.transducer = transducer;
        this.setupSample = setupSample;
        // Shallow copy, so later changes to the caller's list do not reach this session; null
        // becomes an empty list, so defects is never null.
        this.defects = defects != null ? new ArrayList<>(defects) : new ArrayList<>();
        String effectiveAttemptId = attemptId;
        // Example: attemptId "" with sessionId "s1" gives "s1"; if both are empty, a new random
        // UUID is used, so two such builds get different ids.
        if (effectiveAttemptId == null || effectiveAttemptId.isEmpty()) {
            effectiveAttemptId = sessionId != null && !sessionId.isEmpty() ? sessionId : UUID.randomUUID().toString();
        }
        this.attemptId = effectiveAttemptId;
        // A value of 0 or below counts as unset and is replaced by startedAtMillis; for example 0
        // with a start of 1000 gives 1000.
        this.attemptCreatedAtMillis = attemptCreatedAtMillis > 0 ? attemptCreatedAtMillis : startedAtMillis;
        this.durationSec = Math.max(durationSec, 0);
        this.uploadInProgress = uploadInProgress;
        this.uploaded = uploaded;
        this.lastUploadError = lastUploadError;
        this.lastVerificationJson = lastVerificationJson;
        // Negative times become 0, the same value fromJson uses when the key is missing.
        this.lastVerificationUpdatedAt = Math.max(lastVerificationUpdatedAt, 0);
        this.candidateId = candidateId;
        this.authToken = authToken;
        this.authFullName = authFullName;
        // A null or empty mode becomes TRAINER, so isCertificationMode is true only for the exact
        // string CERTIFICATION.
        this.launchMode = (launchMode != null && !launchMode.isEmpty())
                ? launchMode : LAUNCH_MODE_TRAINER;
    }

    public String getSessionId() { return sessionId; }
    public long getStartedAtMillis() { return startedAtMillis; }
    public int getStep() { return step; }
    public KssData getKss() { return kss; }
    public KssTransducerData getTransducer() { return transducer; }
    public KssSetupSampleData getSetupSample() { return setupSample; }
    /**
     * Returns the internal list itself, so a caller that modifies it changes this session.
     */
    public List<KssDefect> getDefects() { return defects; }
    public String getAttemptId() { return attemptId; }
    public long getAttemptCreatedAtMillis() { return attemptCreatedAtMillis; }
    public int getDurationSec() { return durationSec; }
    public boolean isUploadInProgress() { return uploadInProgress; }
    public boolean isUploaded() { return uploaded; }
    public String getLastUploadError() { return lastUploadError; }
    public String getLastVerificationJson() { return lastVerificationJson; }
    public long getLastVerificationUpdatedAt() { return lastVerificationUpdatedAt; }
    public String getCandidateId() { return candidateId; }
    public String getAuthToken() { return authToken; }
    public String getAuthFullName() { return authFullName; }
    public String getLaunchMode() { return launchMode; }
    public boolean isCertificationMode() { return LAUNCH_MODE_CERTIFICATION.equals(launchMode); }

    /**
     * Copy with new upload flags and error text; every other field is carried over, and the
     * constructor copies the defects list again.
     */
    public KssTrainerSession withUploadState(boolean uploadInProgress, boolean uploaded, String lastUploadError) {
        return new KssTrainerSession(sessionId, startedAtMillis, step, kss, transducer, setupSample, defects,
                attemptId, attemptCreatedAtMillis, durationSec, uploadInProgress, uploaded, lastUploadError,
                lastVerificationJson, lastVerificationUpdatedAt, candidateId, authToken, authFullName, launchMode);
    }

    /** Копия сессии с заданным временем теста. */
    public KssTrainerSession withDurationSec(int durationSec) {
        // A negative value is stored as 0 by the constructor.
        return new KssTrainerSession(sessionId, startedAtMillis, step, kss, transducer, setupSample, defects,
                attemptId, attemptCreatedAtMillis, durationSec, uploadInProgress, uploaded, lastUploadError,
                lastVerificationJson, lastVerificationUpdatedAt, candidateId, authToken, authFullName, launchMode);
    }

    /**
     * Copy with a new cached verification JSON and its update time; a negative time is stored as
     * 0.
     */
    public KssTrainerSession withVerificationCache(String lastVerificationJson, long lastVerificationUpdatedAt) {
        return new KssTrainerSession(sessionId, startedAtMillis, step, kss, transducer, setupSample, defects,
                attemptId, attemptCreatedAtMillis, durationSec, uploadInProgress, uploaded, lastUploadError,
                lastVerificationJson, lastVerificationUpdatedAt, candidateId, authToken, authFullName, launchMode);
    }

    /**
     * Writes every field under its own key. Any exception is rethrown as a RuntimeException, so
     * callers never get null or a partial object back.
     */
    public JSONObject toJson() {
        try {
            JSONObject o = new JSONObject();
            o.put("sessionId", sessionId);
            o.put("startedAtMillis", startedAtMillis);
            o.put("step", step);
            o.put("attemptId", attemptId);
            o.put("attemptCreatedAtMillis", attemptCreatedAtMillis);
            o.put("durationSec", durationSec);
            o.put("uploadInProgress", uploadInProgress);
            o.put("uploaded", uploaded);
            // Writing JSONObject.NULL keeps the key present; fromJson checks has and isNull and
            // turns it back into Java null.
            o.put("lastUploadError", lastUploadError != null ? lastUploadError : JSONObject.NULL);
            o.put("lastVerificationJson", lastVerificationJson != null ? lastVerificationJson : JSONObject.NULL);
            o.put("lastVerificationUpdatedAt", lastVerificationUpdatedAt);
            o.put("candidateId", candidateId != null ? candidateId : JSONObject.NULL);
            o.put("authToken", authToken != null ? authToken : JSONObject.NULL);
            o.put("authFullName", authFullName != null ? authFullName : JSONObject.NULL);
            o.put("launchMode", launchMode != null ? launchMode : LAUNCH_MODE_TRAINER);
            // A null group is left out entirely, and fromJson then leaves it null. Inside a group,
            // null strings are written as "" and come back as "", not null; null numbers are
            // written as JSONObject.NULL and come back as null.
            if (kss != null) {
                JSONObject kssO = new JSONObject();
                kssO.put("kssNumber", kss.kssNumber != null ? kss.kssNumber : "");
                kssO.put("kssThicknessMm", kss.kssThicknessMm != null ? kss.kssThicknessMm : JSONObject.NULL);
                kssO.put("ntd", kss.ntd != null ? kss.ntd : "");
                o.put("kss", kssO);
            }
            if (transducer != null) {
                JSONObject tO = new JSONObject();
                tO.put("serialNumber", transducer.serialNumber != null ? transducer.serialNumber : "");
                tO.put("nominalAngleDeg", transducer.nominalAngleDeg != null ? transducer.nominalAngleDeg : JSONObject.NULL);
                tO.put("frequencyMHz", transducer.frequencyMHz != null ? transducer.frequencyMHz : JSONObject.NULL);
                o.put("transducer", tO);
            }
            if (setupSample != null) {
                JSONObject sO = new JSONObject();
                sO.put("sampleNumber", setupSample.sampleNumber != null ? setupSample.sampleNumber : "");
                sO.put("sampleThicknessMm", setupSample.sampleThicknessMm != null ? setupSample.sampleThicknessMm : JSONObject.NULL);
                sO.put("reflectorType", setupSample.reflectorType != null ? setupSample.reflectorType : "");
                sO.put("reflectorSizeText", setupSample.reflectorSizeText != null ? setupSample.reflectorSizeText : "");
                sO.put("holeDiameterMm", setupSample.holeDiameterMm != null ? setupSample.holeDiameterMm : JSONObject.NULL);
                sO.put("notchWidthMm", setupSample.notchWidthMm != null ? setupSample.notchWidthMm : JSONObject.NULL);
                sO.put("notchHeightMm", setupSample.notchHeightMm != null ? setupSample.notchHeightMm : JSONObject.NULL);
                o.put("setupSample", sO);
            }
            JSONArray defectsArr = new JSONArray();
            // Each defect serializes itself through KssDefect.toJson, and list order is kept.
            for (KssDefect d : defects) defectsArr.put(d.toJson());
            o.put("defects", defectsArr);
            return o;
        } catch (Exception e) {
            throw new RuntimeException("KssTrainerSession.toJson", e);
        }
    }

    /**
     * Returns null for null input, or after logging any exception. Missing keys get defaults
     * instead of failing: a new UUID for sessionId, the current time for startedAtMillis,
     * STEP_INPUT1 for step, and the sessionId just read for attemptId.
     */
    public static KssTrainerSession fromJson(JSONObject json) {
        if (json == null) return null;
        try {
            // The random fallback is made on each call, so a record without sessionId gets a
            // different id every time it is loaded.
            String sessionId = json.optString("sessionId", UUID.randomUUID().toString());
            long startedAtMillis = json.optLong("startedAtMillis", System.currentTimeMillis());
            int step = json.optInt("step", STEP_INPUT1);
            String attemptId = json.optString("attemptId", sessionId);
            long attemptCreatedAtMillis = json.optLong("attemptCreatedAtMillis", startedAtMillis);
            int durationSec = json.optInt("durationSec", 0);
            boolean uploadInProgress = json.optBoolean("uploadInProgress", false);
            boolean uploaded = json.optBoolean("uploaded", false);
            // The has and isNull check comes first so that an absent key and a JSON null both give
            // Java null.
            String lastUploadError = json.has("lastUploadError") && !json.isNull("lastUploadError")
                    ? json.optString("lastUploadError", null) : null;
            String lastVerificationJson = json.has("lastVerificationJson") && !json.isNull("lastVerificationJson")
                    ? json.optString("lastVerificationJson", null) : null;
            long lastVerificationUpdatedAt = json.optLong("lastVerificationUpdatedAt", 0);
            String candidateId = json.has("candidateId") && !json.isNull("candidateId")
                    ? json.optString("candidateId", null) : null;
            String authToken = json.has("authToken") && !json.isNull("authToken")
                    ? json.optString("authToken", null) : null;
            String authFullName = json.has("authFullName") && !json.isNull("authFullName")
                    ? json.optString("authFullName", null) : null;
            // An empty string here becomes TRAINER in the constructor.
            String launchMode = json.optString("launchMode", LAUNCH_MODE_TRAINER);

            KssData kss = null;
            // optJSONObject returns null when the value is not an object, so a kss value of the
            // wrong type is skipped and the group stays null.
            if (json.has("kss")) {
                JSONObject kssO = json.optJSONObject("kss");
                if (kssO != null) {
                    String kssNumber = kssO.optString("kssNumber", "");
                    // Stays null when the key is absent or JSON null; optDouble alone would give
                    // NaN for a missing key.
                    Double thickness = kssO.has("kssThicknessMm") && !kssO.isNull("kssThicknessMm")
                            ? kssO.optDouble("kssThicknessMm") : null;
                    // A missing key gives NTD_RD, but toJson writes "" for a null ntd, so a saved
                    // null ntd loads as "", not NTD_RD.
                    String ntd = kssO.optString("ntd", NTD_RD);
                    kss = new KssData(kssNumber, thickness, ntd);
                }
            }
            KssTransducerData transducer = null;
            if (json.has("transducer")) {
                JSONObject tO = json.optJSONObject("transducer");
                if (tO != null) {
                    String serialNumber = tO.optString("serialNumber", "");
                    Double nominalAngleDeg = tO.has("nominalAngleDeg") && !tO.isNull("nominalAngleDeg")
                            ? tO.optDouble("nominalAngleDeg") : null;
                    Double frequencyMHz = tO.has("frequencyMHz") && !tO.isNull("frequencyMHz")
                            ? tO.optDouble("frequencyMHz") : null;
                    transducer = new KssTransducerData(serialNumber, nominalAngleDeg, frequencyMHz);
                }
            }
            KssSetupSampleData setupSample = null;
            if (json.has("setupSample")) {
                JSONObject sO = json.optJSONObject("setupSample");
                if (sO != null) {
                    String sampleNumber = sO.optString("sampleNumber", "");
                    Double sampleThicknessMm = sO.has("sampleThicknessMm") && !sO.isNull("sampleThicknessMm")
                            ? sO.optDouble("sampleThicknessMm") : null;
                    // A missing key gives NOTCH; a null type was written as "" by toJson and loads
                    // as "".
                    String reflectorType = sO.optString("reflectorType", REFLECTOR_NOTCH);
                    String reflectorSizeText = sO.optString("reflectorSizeText", "");
                    Double holeDiameterMm = sO.has("holeDiameterMm") && !sO.isNull("holeDiameterMm")
                            ? sO.optDouble("holeDiameterMm") : null;
                    Double notchWidthMm = sO.has("notchWidthMm") && !sO.isNull("notchWidthMm")
                            ? sO.optDouble("notchWidthMm") : null;
                    Double notchHeightMm = sO.has("notchHeightMm") && !sO.isNull("notchHeightMm")
                            ? sO.optDouble("notchHeightMm") : null;
                    setupSample = new KssSetupSampleData(sampleNumber, sampleThicknessMm, reflectorType, reflectorSizeText,
                            holeDiameterMm, notchWidthMm, notchHeightMm);
                }
            }
            List<KssDefect> defects = new ArrayList<>();
            if (json.has("defects")) {
                JSONArray arr = json.optJSONArray("defects");
                if (arr != null) {
                    // Entries that are not objects give a null dO, and any defect for which
                    // KssDefect.fromJson returns null is dropped, so the list can load shorter
                    // than it was saved.
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject dO = arr.optJSONObject(i);
                        KssDefect d = KssDefect.fromJson(dO);
                        if (d != null) defects.add(d);
                    }
                }
            }
            // Goes through the full constructor, so its rules apply to loaded data as well; for
            // example a saved durationSec of -5 loads as 0.
            return new KssTrainerSession(sessionId, startedAtMillis, step, kss, transducer, setupSample, defects,
                    attemptId, attemptCreatedAtMillis, durationSec, uploadInProgress, uploaded, lastUploadError,
                    lastVerificationJson, lastVerificationUpdatedAt, candidateId, authToken, authFullName, launchMode);
        } catch (Exception e) {
            Log.e("KssTrainerSession", "fromJson", e);
            return null;
        }
    }

    /**
     * Holds the kss group: number, thickness in millimetres and an ntd code; any field may be
     * null.
     */
    public static class KssData {
        public final String kssNumber;
        public final Double kssThicknessMm;
        public final String ntd;

        public KssData(String kssNumber, Double kssThicknessMm, String ntd) {
            this.kssNumber = kssNumber;
            this.kssThicknessMm = kssThicknessMm;
            this.ntd = ntd;
        }
    }

    /**
     * Holds the transducer group; angle and frequency are nullable Doubles, so an empty entry
     * stays distinct from 0.
     */
    public static class KssTransducerData {
        public final String serialNumber;
        public final Double nominalAngleDeg;
        public final Double frequencyMHz;

        public KssTransducerData(String serialNumber, Double nominalAngleDeg, Double frequencyMHz) {
            this.serialNumber = serialNumber;
            this.nominalAngleDeg = nominalAngleDeg;
            this.frequencyMHz = frequencyMHz;
        }
    }

    /**
     * Holds the setup sample group; only reflectorSizeText is normalized (null becomes ""), and
     * every other field may be null.
     */
    public static class KssSetupSampleData {
        public final String sampleNumber;
        public final Double sampleThicknessMm;
        public final String reflectorType;
        public final String reflectorSizeText;
        public final Double holeDiameterMm;
        public final Double notchWidthMm;
        public final Double notchHeightMm;

        /**
         * The short form leaves the hole diameter and notch dimensions null.
         */
        public KssSetupSampleData(String sampleNumber, Double sampleThicknessMm, String reflectorType, String reflectorSizeText) {
            this(sampleNumber, sampleThicknessMm, reflectorType, reflectorSizeText, null, null, null);
        }

        public KssSetupSampleData(String sampleNumber, Double sampleThicknessMm, String reflectorType, String reflectorSizeText,
                                 Double holeDiameterMm, Double notchWidthMm, Double notchHeightMm) {
            this.sampleNumber = sampleNumber;
            this.sampleThicknessMm = sampleThicknessMm;
            this.reflectorType = reflectorType;
            this.reflectorSizeText = reflectorSizeText != null ? reflectorSizeText : "";
            this.holeDiameterMm = holeDiameterMm;
            this.notchWidthMm = notchWidthMm;
            this.notchHeightMm = notchHeightMm;
        }
    }
}
