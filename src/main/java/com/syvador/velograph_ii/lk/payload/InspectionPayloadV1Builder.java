/*
 * Assembles the inspection JSON payload as a Gson JsonObject. build reads every device and setup
 * value from a DeviceStateProvider. It always emits schema, createdAt, task, device, findings with
 * an empty defects array, and result; context and setup appear only when they get at least one
 * property. Both buildWithFindings overloads start from build, merge extra context keys over the
 * provider's ones, and then replace the defects array through appendDefects. samplesToUs is the
 * shared sample-to-microsecond conversion that VelographDeviceStateProvider uses for sweep and
 * gate times.
 */
package com.syvador.velograph_ii.lk.payload;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.syvador.velograph_ii.KssDefect;
import com.syvador.velograph_ii.lk.TaskControlContext;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Builds velograph.inspection.v1 JSON payload from DeviceStateProvider and optional KSS findings.
 */
public final class InspectionPayloadV1Builder {

    public static final String SCHEMA = "velograph.inspection.v1";
    /**
     * Sample rate assumed by samplesToUs; at 10,000,000 Hz one sample equals 0.1 microseconds.
     */
    private static final double SAMPLING_FREQ_HZ = 10_000_000;

    /**
     * The null/empty checks and the written values come from separate getter calls, so some
     * provider getters are read more than once per build.
     */
    public JsonObject build(String taskId, String projectId, boolean passed, String comment, DeviceStateProvider provider) {
        JsonObject root = new JsonObject();
        root.addProperty("schema", SCHEMA);
        root.addProperty("createdAt", isoNowUtc());

        // task
        JsonObject task = new JsonObject();
        // A null taskId becomes an empty string, so the task object always carries the key.
        task.addProperty("taskId", taskId != null ? taskId : "");
        root.add("task", task);

        // device
        JsonObject device = new JsonObject();
        // Gson stores a null model as JSON null, so the model key is present even without a value.
        device.addProperty("model", provider.getDeviceModel());
        device.addProperty("appVersion", provider.getAppVersion() != null ? provider.getAppVersion() : "");
        // serial is omitted rather than written empty when the provider has none.
        if (provider.getDeviceSerial() != null && !provider.getDeviceSerial().isEmpty()) {
            device.addProperty("serial", provider.getDeviceSerial());
        }
        root.add("device", device);

        // context (projectId, objectName, thicknessMm, material if available)
        JsonObject context = new JsonObject();
        // Context keys are added only for present, non-empty values; thicknessMm comes from the
        // provider as a Float.
        if (projectId != null && !projectId.isEmpty()) {
            context.addProperty("projectId", projectId);
        }
        if (provider.getObjectName() != null && !provider.getObjectName().isEmpty()) {
            context.addProperty("objectName", provider.getObjectName());
        }
        if (provider.getThicknessMm() != null) {
            context.addProperty("thicknessMm", provider.getThicknessMm());
        }
        if (provider.getMaterial() != null && !provider.getMaterial().isEmpty()) {
            context.addProperty("material", provider.getMaterial());
        }
        // Leaving out an empty context means a payload with no project, object, thickness or
        // material has no context key at all; the buildWithFindings overloads may add it back.
        if (context.size() > 0) {
            root.add("context", context);
        }

        // setup
        JsonObject setup = new JsonObject();
        ProbeState probe = provider.getProbeState();
        if (probe != null) {
            JsonObject probeObj = new JsonObject();
            if (probe.number != null) probeObj.addProperty("number", probe.number);
            if (probe.angleDeg != null) probeObj.addProperty("angleDeg", probe.angleDeg);
            if (probe.freqMHz != null) probeObj.addProperty("freqMHz", probe.freqMHz);
            // A probe with all three fields null yields no probe key rather than an empty object.
            if (probeObj.size() > 0) setup.add("probe", probeObj);
        }
        SweepState sweep = provider.getSweepState();
        if (sweep != null) {
            JsonObject sweepObj = new JsonObject();
            if (sweep.startUs != null) sweepObj.addProperty("startUs", sweep.startUs);
            if (sweep.endUs != null) sweepObj.addProperty("endUs", sweep.endUs);
            if (sweepObj.size() > 0) setup.add("sweep", sweepObj);
        }
        // Every gate in the list becomes one array element in list order, holding only its
        // non-null fields; a null or empty list adds no gates key.
        List<GateState> gates = provider.getGates();
        if (gates != null && !gates.isEmpty()) {
            JsonArray gatesArr = new JsonArray();
            for (GateState g : gates) {
                JsonObject gObj = new JsonObject();
                if (g.name != null) gObj.addProperty("name", g.name);
                if (g.startUs != null) gObj.addProperty("startUs", g.startUs);
                if (g.endUs != null) gObj.addProperty("endUs", g.endUs);
                if (g.thresholdPct != null) gObj.addProperty("thresholdPct", g.thresholdPct);
                gatesArr.add(gObj);
            }
            setup.add("gates", gatesArr);
        }
        // setup is attached only if probe, sweep or gates added something to it.
        if (setup.size() > 0) {
            root.add("setup", setup);
        }

        // findings (empty defects list for base build)
        JsonObject findings = new JsonObject();
        // The base build always writes findings.defects as an empty array; appendDefects replaces
        // it when defects are supplied.
        findings.add("defects", new JsonArray());
        root.add("findings", findings);

        // result
        JsonObject result = new JsonObject();
        result.addProperty("passed", passed);
        // A null comment is written as an empty string, while passed is always written.
        result.addProperty("comment", comment != null ? comment : "");
        root.add("result", result);

        return root;
    }

    /**
     * Build payload with defects from KSS, optionally overriding objectName and thicknessMm in the context.
     */
    public JsonObject buildWithFindings(String taskId, String projectId, boolean passed, String comment,
            DeviceStateProvider provider, List<KssDefect> defects, String objectName, Double thicknessMm) {
        // Overrides touch only the context; task, device, setup and result stay as build produced
        // them.
        JsonObject root = build(taskId, projectId, passed, comment, provider);
        if (objectName != null || thicknessMm != null) {
            // Reuses the existing context object, so provider keys that are not overridden are
            // kept; addProperty replaces an existing key of the same name.
            JsonObject context = root.has("context") ? root.getAsJsonObject("context") : new JsonObject();
            // An empty objectName is ignored, which leaves the provider's objectName in place.
            if (objectName != null && !objectName.isEmpty()) {
                context.addProperty("objectName", objectName);
            }
            if (thicknessMm != null) {
                context.addProperty("thicknessMm", thicknessMm);
            }
            root.add("context", context);
        }
        // A null or empty defects list keeps the empty array from build.
        appendDefects(root, defects);
        return root;
    }

    /**
     * Build payload with context from TaskControlContext and defects from KSS.
     * Adds jointType, thicknessMinMm, thicknessMaxMm, ntdId when available.
     * If context is null, returns build(taskId="", projectId="") without defects.
     */
    public JsonObject buildWithFindings(TaskControlContext ctx, boolean passed, String comment,
            DeviceStateProvider provider, List<KssDefect> defects) {
        // With no context, the defects argument is ignored and task.taskId comes out as an empty
        // string.
        if (ctx == null) {
            return build("", "", passed, comment, provider);
        }
        // ctx values are written after the provider's, so for objectName a non-empty ctx value
        // wins over the provider's.
        JsonObject root = build(ctx.taskId, ctx.projectId, passed, comment, provider);
        JsonObject context = root.has("context") ? root.getAsJsonObject("context") : new JsonObject();
        if (ctx.projectId != null && !ctx.projectId.isEmpty()) {
            context.addProperty("projectId", ctx.projectId);
        }
        if (ctx.objectName != null && !ctx.objectName.isEmpty()) {
            context.addProperty("objectName", ctx.objectName);
        }
        if (ctx.jointType != null && !ctx.jointType.isEmpty()) {
            context.addProperty("jointType", ctx.jointType);
        }
        if (ctx.thicknessMinMm != null) {
            context.addProperty("thicknessMinMm", ctx.thicknessMinMm);
        }
        if (ctx.thicknessMaxMm != null) {
            context.addProperty("thicknessMaxMm", ctx.thicknessMaxMm);
        }
        if (ctx.ntdId != null && !ctx.ntdId.isEmpty()) {
            context.addProperty("ntdId", ctx.ntdId);
        }
        // A non-null value from ctx.getThicknessMm replaces any thicknessMm the provider supplied;
        // if it is null, the provider's value stays where present.
        Double thicknessMm = ctx.getThicknessMm();
        if (thicknessMm != null) {
            context.addProperty("thicknessMm", thicknessMm);
        }
        // Unlike build, this overload always attaches context, even when it ends up empty.
        root.add("context", context);
        appendDefects(root, defects);
        return root;
    }

    /**
     * Writes one object per defect in list order, copying the numeric and flag fields as they are
     * and turning a null gost55724Label into an empty string; it relies on build having created
     * the findings object.
     */
    private void appendDefects(JsonObject root, List<KssDefect> defects) {
        if (defects == null || defects.isEmpty()) {
            return;
        }
        JsonArray defectsArr = new JsonArray();
        for (KssDefect d : defects) {
            JsonObject obj = new JsonObject();
            obj.addProperty("deltaDb", d.deltaDb);
            obj.addProperty("coordZmm", d.coordZmm);
            obj.addProperty("lengthLmm", d.lengthLmm);
            obj.addProperty("depthYmm", d.depthYmm);
            obj.addProperty("ndOk", d.ndOk);
            obj.addProperty("gost55724Label", d.gost55724Label != null ? d.gost55724Label : "");
            defectsArr.add(obj);
        }
        // add replaces the empty defects array that build placed under findings.
        root.getAsJsonObject("findings").add("defects", defectsArr);
    }

    /**
     * Creates a fresh SimpleDateFormat on every call because that class is not thread-safe;
     * Locale.US keeps ASCII digits, and the literal Z matches the UTC zone set below, giving
     * millisecond-precision timestamps.
     */
    private static String isoNowUtc() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(new Date());
    }

    /**
     * Computes samples * 1,000,000 / SAMPLING_FREQ_HZ in double arithmetic, so 100 samples gives
     * 100 * 1,000,000 / 10,000,000 = 10.0 µs and large counts cannot overflow int.
     */
    public static double samplesToUs(int samples) {
        return samples * 1_000_000.0 / SAMPLING_FREQ_HZ;
    }
}
