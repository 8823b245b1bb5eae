/*
 * Builds the JSON packet for a weld inspection and reads its weld block back. build fills the root
 * with the schema tag, a UTC timestamp and the fixed CONTROL mode. It then adds a device block,
 * the weld block from buildGeometry, a passed verdict from computePassed and the session's defect
 * JSON. parseGeometry turns a weld block back into a fresh EhogramProperties, and verifyRoundTrip
 * chains buildGeometry and parseGeometry and compares every weld field. Integer codes are mapped
 * to and from names by three encoder/decoder pairs; all methods are static and share no state.
 */
package com.syvador.velograph_ii;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Сборщик JSON-пакета отправки контроля шва.
 * Формат — velograph.inspection.v1.
 *
 * Класс не использует Android-API: вся привязка к EhogramProperties и
 * WeldDefectSession живёт здесь, постановка в очередь — в WeldInspectionUploader.
 */
public final class WeldInspectionPayloadBuilder {

    /** Версия схемы полезной нагрузки. */
    public static final String SCHEMA = "velograph.inspection.v1";
    public static final String MODE_CONTROL = "CONTROL";
    public static final String MODE_TRAINING = "TRAINING";

    public static final String DEFAULT_DEVICE_MODEL = "Velograph II";

    public static final String OBJECT_PLATE = "PLATE";
    public static final String OBJECT_PIPE = "PIPE";

    public static final String DATUM_END_NEAR = "NEAR";
    public static final String DATUM_END_FAR = "FAR";

    public static final String DATUM_DIR_CW = "CW";
    public static final String DATUM_DIR_CCW = "CCW";

    private WeldInspectionPayloadBuilder() {
    }

    /**
     * Сборка пакета. {@code session} — набор отметок за запись, {@code props} — состояние
     * EhogramProperties на момент отправки (источник weld_*), {@code deviceModel} —
     * модель прибора (при пустом значении берётся модель по умолчанию).
     */
    public static JSONObject build(WeldDefectSession session,
                                   EhogramProperties props,
                                   String deviceModel,
                                   String deviceSerial,
                                   String appVersion) {
        // Any exception from the JSON calls, such as Android's put rejecting a NaN or infinite
        // double, or a null props, is rethrown as an unchecked RuntimeException whose message
        // names the method.
        try {
            JSONObject root = new JSONObject();
            root.put("schema", SCHEMA);
            root.put("createdAt", isoNowUtc());
            root.put("mode", MODE_CONTROL);

            JSONObject device = new JSONObject();
            // A null, empty or whitespace-only model falls back to DEFAULT_DEVICE_MODEL; for
            // example "  X1 " is written as "X1", and "   " as "Velograph II".
            String model = (deviceModel != null && !deviceModel.trim().isEmpty())
                    ? deviceModel.trim() : DEFAULT_DEVICE_MODEL;
            device.put("model", model);
            // A blank serial is left out of the device block rather than written as an empty
            // string, so readers must treat the key as optional.
            if (deviceSerial != null && !deviceSerial.trim().isEmpty()) {
                device.put("serial", deviceSerial.trim());
            }
            // Unlike model and serial, appVersion is neither trimmed nor tested for blanks: only
            // null and "" leave it out.
            if (appVersion != null && !appVersion.isEmpty()) {
                device.put("appVersion", appVersion);
            }
            root.put("device", device);

            root.put("weld", buildGeometry(props));

            // A null session gives passed true and, below, an empty defects array.
            boolean passed = computePassed(session);
            JSONObject result = new JSONObject();
            result.put("passed", passed);
            root.put("result", result);

            JSONObject findings = new JSONObject();
            JSONArray defects = new JSONArray();
            if (session != null) {
                for (WeldDefect d : session.getDefects()) {
                    // Null entries are skipped, so the array can be shorter than the session's
                    // defect list.
                    if (d != null) defects.put(d.toJson());
                }
            }
            findings.put("defects", defects);
            root.put("findings", findings);

            return root;
        } catch (Exception e) {
            throw new RuntimeException("WeldInspectionPayloadBuilder.build", e);
        }
    }

    /**
     * Блок weld. Считывает поля weld_* из {@code props} и кладёт их в JSON.
     */
    public static JSONObject buildGeometry(EhogramProperties props) {
        try {
            JSONObject weld = new JSONObject();
            // props is dereferenced without a check, so a null props ends in the RuntimeException
            // from the catch below.
            weld.put("objectType", objectTypeToString(props.weld_object_type));
            // Float fields are widened to double for JSON, and parseGeometry narrows them back
            // with a cast; every float is exact as a double, so the same float value comes back.
            weld.put("outerDiameterMm", (double) props.weld_pipe_outer_diameter);
            weld.put("lengthMm", (double) props.weld_length);

            JSONObject datum = new JSONObject();
            // 12-часовое положение всегда TOP.
            datum.put("twelveOClock", "TOP");
            datum.put("referenceEnd", datumEndToString(props.weld_datum_reference_end));
            datum.put("direction", datumDirToString(props.weld_datum_direction));
            weld.put("datum", datum);

            // A null id or side is written as "", so both keys are always present; after parsing,
            // null and "" look the same, which is why verifyRoundTrip compares them with eq.
            weld.put("weldId", props.weld_id != null ? props.weld_id : "");
            weld.put("side", props.weld_side != null ? props.weld_side : "");
            weld.put("standardIndex", props.weld_standard_index);
            weld.put("jointTypeIndex", props.weld_joint_type_index);

            JSONObject params = new JSONObject();
            params.put("s", (double) props.weld_param_s);
            params.put("c", (double) props.weld_param_c);
            params.put("b", (double) props.weld_param_b);
            params.put("a", (double) props.weld_param_a);
            weld.put("params", params);
            return weld;
        } catch (Exception e) {
            throw new RuntimeException("WeldInspectionPayloadBuilder.buildGeometry", e);
        }
    }

    /**
     * Обратное преобразование блока weld в EhogramProperties. Отсутствующие индексы и
     * параметры шва остаются значениями по умолчанию EhogramProperties.
     */
    public static EhogramProperties parseGeometry(JSONObject weld) {
        // The new object supplies the fallback for every field that the JSON lacks; a null weld
        // returns these values unchanged.
        EhogramProperties p = new EhogramProperties();
        if (weld == null) return p;

        // A missing or unrecognised objectType decodes to 0, the PLATE code. Missing diameter and
        // length become 0.0, not the EhogramProperties values.
        p.weld_object_type = stringToObjectType(weld.optString("objectType", OBJECT_PLATE));
        p.weld_pipe_outer_diameter = (float) weld.optDouble("outerDiameterMm", 0.0);
        p.weld_length = (float) weld.optDouble("lengthMm", 0.0);

        JSONObject datum = weld.optJSONObject("datum");
        // Without a datum block the reference end and direction keep their EhogramProperties
        // values; with one, a missing key decodes to 0, meaning NEAR or CW.
        if (datum != null) {
            p.weld_datum_reference_end = stringToDatumEnd(datum.optString("referenceEnd", DATUM_END_NEAR));
            p.weld_datum_direction = stringToDatumDir(datum.optString("direction", DATUM_DIR_CW));
        }

        p.weld_id = weld.optString("weldId", "");
        p.weld_side = weld.optString("side", "");
        // The fallback is p's own current value, so a missing index keeps what the constructor
        // set.
        p.weld_standard_index = weld.optInt("standardIndex", p.weld_standard_index);
        p.weld_joint_type_index = weld.optInt("jointTypeIndex", p.weld_joint_type_index);

        JSONObject params = weld.optJSONObject("params");
        if (params != null) {
            // Each param falls back to p's current value, so a partial params block changes only
            // the keys it holds.
            p.weld_param_s = (float) params.optDouble("s", p.weld_param_s);
            p.weld_param_c = (float) params.optDouble("c", p.weld_param_c);
            p.weld_param_b = (float) params.optDouble("b", p.weld_param_b);
            p.weld_param_a = (float) params.optDouble("a", p.weld_param_a);
        }
        return p;
    }

    /** Заключение по дефектоскопии: шов годен, если ни одна отметка не «забракована». */
    public static boolean computePassed(WeldDefectSession session) {
        // No session means no rejected mark, so the weld counts as passed.
        if (session == null) return true;
        for (WeldDefect d : session.getDefects()) {
            // A single mark with ndOk false fails the whole weld; an empty defect list passes.
            if (d != null && !d.ndOk) return false;
        }
        return true;
    }

    /**
     * Самопроверка «туда-обратно»: пакет, собранный из {@code props}, парсится обратно
     * в те же поля weld_*. Возвращает true, если эхо сошлось.
     */
    public static boolean verifyRoundTrip(EhogramProperties props) {
        if (props == null) return false;
        // Only the weld block is built here, so the device, result and findings blocks are not
        // part of this check.
        JSONObject packet = buildGeometry(props);
        EhogramProperties back = parseGeometry(packet);
        // The check fails for any code other than 0 or 1: object type 2 encodes as PLATE and
        // decodes as 0. Float.compare counts NaN equal to itself but tells -0.0f from 0.0f.
        return back.weld_object_type == props.weld_object_type
                && Float.compare(back.weld_pipe_outer_diameter, props.weld_pipe_outer_diameter) == 0
                && Float.compare(back.weld_length, props.weld_length) == 0
                && back.weld_datum_reference_end == props.weld_datum_reference_end
                && back.weld_datum_direction == props.weld_datum_direction
                && eq(back.weld_id, props.weld_id)
                && eq(back.weld_side, props.weld_side)
                && back.weld_standard_index == props.weld_standard_index
                && back.weld_joint_type_index == props.weld_joint_type_index
                && Float.compare(back.weld_param_s, props.weld_param_s) == 0
                && Float.compare(back.weld_param_c, props.weld_param_c) == 0
                && Float.compare(back.weld_param_b, props.weld_param_b) == 0
                && Float.compare(back.weld_param_a, props.weld_param_a) == 0;
    }

    // ---- кодировщики/декодировщики ----

    public static String objectTypeToString(int code) {
        // Any code but 1, including 0, -1 or 2, encodes as PLATE.
        return code == 1 ? OBJECT_PIPE : OBJECT_PLATE;
    }

    public static int stringToObjectType(String s) {
        // The match is exact and case-sensitive; null or "pipe" gives 0. Calling equals on the
        // constant makes a null argument return false instead of throwing.
        return OBJECT_PIPE.equals(s) ? 1 : 0;
    }

    public static String datumEndToString(int code) {
        // Any code but 1 encodes as NEAR; the decoder below returns 1 only for the exact string
        // FAR.
        return code == 1 ? DATUM_END_FAR : DATUM_END_NEAR;
    }

    public static int stringToDatumEnd(String s) {
        return DATUM_END_FAR.equals(s) ? 1 : 0;
    }

    public static String datumDirToString(int code) {
        // Any code but 1 encodes as CW; the decoder below returns 1 only for the exact string CCW.
        return code == 1 ? DATUM_DIR_CCW : DATUM_DIR_CW;
    }

    public static int stringToDatumDir(String s) {
        return DATUM_DIR_CCW.equals(s) ? 1 : 0;
    }

    private static boolean eq(String a, String b) {
        // Null is treated as "" on both sides, matching how buildGeometry writes null strings.
        return (a == null ? "" : a).equals(b == null ? "" : b);
    }

    private static String isoNowUtc() {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps the digits ASCII, and the literal Z is correct only because the next
        // line sets UTC. Output has millisecond precision.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt.format(new Date());
    }
}
