/*
 * Holds one immutable training-attempt record and turns it into a nested JSON object. The
 * constructor only copies its arguments, so callers supply deltas and tolerances already computed.
 * toJson groups the fields into input, expected, actual, deltas and tolerancesSnapshot objects. It
 * writes createdAt as a UTC timestamp string through one shared formatter. getTrainerTitle maps
 * trainerId through TrainerId and falls back to the raw id.
 */
package com.syvador.velograph_ii;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Запись о результате одной учебной тренировки.
 */
public class TrainerAttempt {

    public final String id;
    public final String trainerId;          // TrainerId.apiId
    /**
     * Milliseconds since the epoch, formatted only in toJson.
     */
    public final long createdAt;            // epoch millis
    public final int durationSec;
    public final boolean result;            // passed

    // input
    public final String serialNumber;
    public final float nominalAngleDeg;
    public final float frequencyMHz;
    public final String sampleSO2Number;
    public final String sampleSO3Number;

    // expected
    public final float expectedDelayUs;
    public final float expectedAngleDeg;
    public final float expectedFrequencyMHz;
    public final Float expectedArrowMm;     // nullable

    // actual
    public final float actualDelayUs;
    public final float actualAngleDeg;
    public final float actualSoundSpeed;
    /**
     * Unlike expectedArrowMm this is a primitive, so an actual arrow value is always present.
     */
    public final float actualArrowMm;

    // deltas
    public final float delayDelta;
    public final float angleDelta;
    public final float soundSpeedDelta;
    public final Float arrowDelta;          // nullable

    // tolerances snapshot
    public final float tolerancesAnglePlusMinus;
    public final float tolerancesDelayPlusMinus;
    public final float tolerancesSoundTarget;
    public final float tolerancesSoundPlusMinus;
    public final float tolerancesArrowPlusMinus;

    /**
     * Stored only; toJson does not write it.
     */
    public final boolean synced;

    /**
     * No argument is checked; null strings and the two nullable Floats are accepted as given.
     */
    public TrainerAttempt(
            String id,
            String trainerId,
            long createdAt,
            int durationSec,
            boolean result,
            String serialNumber,
            float nominalAngleDeg,
            float frequencyMHz,
            String sampleSO2Number,
            String sampleSO3Number,
            float expectedDelayUs,
            float expectedAngleDeg,
            float expectedFrequencyMHz,
            Float expectedArrowMm,
            float actualDelayUs,
            float actualAngleDeg,
            float actualSoundSpeed,
            float actualArrowMm,
            float delayDelta,
            float angleDelta,
            float soundSpeedDelta,
            Float arrowDelta,
            float tolerancesAnglePlusMinus,
            float tolerancesDelayPlusMinus,
            float tolerancesSoundTarget,
            float tolerancesSoundPlusMinus,
            float tolerancesArrowPlusMinus,
            boolean synced) {
        this.id = id;
        this.trainerId = trainerId;
        this.createdAt = createdAt;
        this.durationSec = durationSec;
        this.result = result;
        this.serialNumber = serialNumber;
        this.nominalAngleDeg = nominalAngleDeg;
        this.frequencyMHz = frequencyMHz;
        this.sampleSO2Number = sampleSO2Number;
        this.sampleSO3Number = sampleSO3Number;
        this.expectedDelayUs = expectedDelayUs;
        this.expectedAngleDeg = expectedAngleDeg;
        this.expectedFrequencyMHz = expectedFrequencyMHz;
        this.expectedArrowMm = expectedArrowMm;
        this.actualDelayUs = actualDelayUs;
        this.actualAngleDeg = actualAngleDeg;
        this.actualSoundSpeed = actualSoundSpeed;
        this.actualArrowMm = actualArrowMm;
        this.delayDelta = delayDelta;
        this.angleDelta = angleDelta;
        this.soundSpeedDelta = soundSpeedDelta;
        this.arrowDelta = arrowDelta;
        this.tolerancesAnglePlusMinus = tolerancesAnglePlusMinus;
        this.tolerancesDelayPlusMinus = tolerancesDelayPlusMinus;
        this.tolerancesSoundTarget = tolerancesSoundTarget;
        this.tolerancesSoundPlusMinus = tolerancesSoundPlusMinus;
        this.tolerancesArrowPlusMinus = tolerancesArrowPlusMinus;
        this.synced = synced;
    }

    public String getTrainerTitle() {
        TrainerId t = TrainerId.fromApiId(trainerId);
        // An id unknown to TrainerId is shown as it stands rather than failing.
        return t != null ? t.getTitle() : trainerId;
    }

    /**
     * One formatter is shared by all instances; SimpleDateFormat is not thread-safe, hence the
     * synchronized block in toJson.
     */
    private static final SimpleDateFormat ISO_DATE =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    static {
        // The pattern writes a literal Z, which is only correct because the zone is forced to UTC
        // here.
        ISO_DATE.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /** Сериализация в JSON. */
    public JSONObject toJson() {
        // JSONObject.put throws the checked JSONException, for example on a NaN or infinite
        // double, and it is rethrown unchecked.
        try {
            JSONObject o = new JSONObject();
            // id and trainerId go in as given; a null one would drop the key, unlike the input
            // strings below.
            o.put("id", id);
            o.put("trainerId", trainerId);
            String createdAtText;
            synchronized (ISO_DATE) {
                // For example createdAt 1500 gives seconds 01 and milliseconds 500 in the text.
                createdAtText = ISO_DATE.format(new Date(createdAt));
            }
            o.put("createdAt", createdAtText);
            o.put("durationSec", durationSec);
            o.put("result", result);

            JSONObject input = new JSONObject();
            // Null strings are written as empty strings so these keys are always present.
            input.put("serialNumber", serialNumber != null ? serialNumber : "");
            // The float is widened to double, so values without an exact binary form gain digits:
            // 0.1f is written as 0.10000000149011612.
            input.put("nominalAngleDeg", (double) nominalAngleDeg);
            input.put("frequencyMHz", (double) frequencyMHz);
            input.put("sampleSO2Number", sampleSO2Number != null ? sampleSO2Number : "");
            input.put("sampleSO3Number", sampleSO3Number != null ? sampleSO3Number : "");
            o.put("input", input);

            JSONObject expected = new JSONObject();
            expected.put("delayUs", (double) expectedDelayUs);
            expected.put("angleDeg", (double) expectedAngleDeg);
            expected.put("frequencyMHz", (double) expectedFrequencyMHz);
            // A null arrow is written as JSONObject.NULL, because putting a plain null would
            // remove the key; the cast gives both branches the type Object.
            expected.put("arrowMm", expectedArrowMm != null ? (Object) expectedArrowMm : JSONObject.NULL);
            o.put("expected", expected);

            JSONObject actual = new JSONObject();
            actual.put("delayUs", (double) actualDelayUs);
            actual.put("angleDeg", (double) actualAngleDeg);
            actual.put("soundSpeed", (double) actualSoundSpeed);
            actual.put("arrowMm", (double) actualArrowMm);
            o.put("actual", actual);

            JSONObject deltas = new JSONObject();
            deltas.put("delayDelta", (double) delayDelta);
            deltas.put("angleDelta", (double) angleDelta);
            deltas.put("soundSpeedDelta", (double) soundSpeedDelta);
            // Same null handling as expected.arrowMm.
            deltas.put("arrowDelta", arrowDelta != null ? (Object) arrowDelta : JSONObject.NULL);
            o.put("deltas", deltas);

            // Tolerances are copied from the fields as they were stored, not recomputed.
            JSONObject tol = new JSONObject();
            tol.put("soundTarget", (double) tolerancesSoundTarget);
            tol.put("soundPlusMinus", (double) tolerancesSoundPlusMinus);
            tol.put("anglePlusMinus", (double) tolerancesAnglePlusMinus);
            tol.put("delayPlusMinus", (double) tolerancesDelayPlusMinus);
            tol.put("arrowPlusMinus", (double) tolerancesArrowPlusMinus);
            o.put("tolerancesSnapshot", tol);

            return o;
        } catch (Exception e) {
            // Wrapping keeps toJson free of a throws clause, and the message names the failing
            // method.
            throw new RuntimeException("TrainerAttempt.toJson", e);
        }
    }
}
