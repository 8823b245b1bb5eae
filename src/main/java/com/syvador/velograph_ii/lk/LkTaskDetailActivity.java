/*
 * Shows one inspection task fetched from the remote task service and lets the user prepare and
 * submit its inspection result. onCreate binds views and click handlers, then loadDetail issues an
 * asynchronous GET whose success path runs bindTask, which stores the task in currentTask and
 * currentProjectId and fills the title, metadata, requirement and results views. Those two fields
 * feed the later actions: the JSON editor helpers, the device-built payload preview, sendResults
 * with its POST and reload, and goToControl, which hands a context object to the inspection
 * screen. Every request needs taskId, so onCreate closes the activity when the id is missing.
 */
package com.syvador.velograph_ii.lk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.syvador.velograph_ii.DeviceInfoProvider;
import com.syvador.velograph_ii.R;
import com.syvador.velograph_ii.TrainerId;
import com.syvador.velograph_ii.VelographII_act;
import com.syvador.velograph_ii.lk.api.ApiResponse;
import com.syvador.velograph_ii.lk.api.LkRequirements;
import com.syvador.velograph_ii.lk.api.LkRequirementsDisplay;
import com.syvador.velograph_ii.lk.api.LkTaskDetail;
import com.syvador.velograph_ii.lk.api.PepReq;
import com.syvador.velograph_ii.lk.api.PostResultsRequest;
import com.syvador.velograph_ii.lk.api.ReflectorReq;
import com.syvador.velograph_ii.lk.api.SampleReq;
import com.syvador.velograph_ii.lk.payload.DeviceStateProvider;
import com.syvador.velograph_ii.lk.payload.InspectionPayloadV1Builder;
import com.syvador.velograph_ii.lk.payload.VelographDeviceStateProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Задача в ЛК: детальная карточка (текст), GET детали, скопировать JSON результатов,
 * POST результатов с payload JSON. Подготовка к schema velograph.inspection.v1.
 */
public class LkTaskDetailActivity extends Activity {

    /**
     * Log tag shared by the GET, the POST and the payload-state debug output.
     */
    private static final String TAG = "LkTaskDetail";

    /**
     * Intent extra carrying the task id; it is required by onCreate and optional in onNewIntent.
     */
    public static final String EXTRA_TASK_ID = "task_id";
    /**
     * Boolean extra read only in onNewIntent; when true, a "results sent" toast is shown before
     * the task is reloaded.
     */
    public static final String EXTRA_RESULT_SENT = "result_sent";
    /**
     * Schema marker written by the minimal template and required by sendResults before it posts
     * anything.
     */
    public static final String INSPECTION_SCHEMA_V1 = "velograph.inspection.v1";

    /**
     * Shared pretty-printing Gson used for the results view, the JSON editor and the payload
     * preview dialog.
     */
    private static final Gson PRETTY_GSON = LkConfig.getPrettyGson();

    /**
     * Id of the displayed task; set from the launching intent and replaced only by a non-empty id
     * from a later intent.
     */
    private String taskId;
    /**
     * Project id copied from the last bound task, or null when the task has no project or project
     * id; the template, the payload builder and goToControl read it.
     */
    private String currentProjectId;
    /**
     * Last task delivered by a successful GET; null until the first load completes, which
     * buildTaskControlContext handles.
     */
    private LkTaskDetail currentTask;

    private TextView textTitle;
    private TextView textMeta;
    private TextView textResults;
    private EditText editPayloadJson;
    private Button buttonSend;
    private Button buttonCopyJson;
    private Button buttonFillTemplateV1;
    private Button buttonFillDevice;
    private Button buttonBuildPayload;
    private Button buttonToggleManualJson;
    private View panelManualJson;
    private Button buttonGoToControl;
    private TextView textRequirementsEmpty;
    private TextView labelRequirementsPeps;
    private TextView textRequirementsPeps;
    private TextView labelRequirementsSamples;
    private TextView textRequirementsSamples;
    private TextView labelRequirementsReflectors;
    private TextView textRequirementsReflectors;
    private Switch switchPass;
    /**
     * Pass/fail switch and comment field supply the result section of the device-built payload.
     */
    private EditText editComment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lk_task_detail);
        // Without a non-empty task id no request can be built, so the screen closes immediately
        // and skips all view setup.
        taskId = getIntent().getStringExtra(EXTRA_TASK_ID);
        if (taskId == null || taskId.isEmpty()) {
            finish();
            return;
        }

        // The shared form header is optional; its title and back button are wired only when the
        // layout includes them.
        View header = findViewById(R.id.include_form_header);
        if (header != null) {
            TextView title = header.findViewById(R.id.form_title);
            if (title != null) {
                title.setText(R.string.lk_task_detail_title);
            }
            View btnBack = header.findViewById(R.id.button_back);
            if (btnBack != null) {
                btnBack.setOnClickListener(v -> finish());
            }
        }

        textTitle = findViewById(R.id.text_detail_title);
        textMeta = findViewById(R.id.text_detail_meta);
        textResults = findViewById(R.id.text_detail_results);
        editPayloadJson = findViewById(R.id.edit_payload_json);
        buttonSend = findViewById(R.id.button_send_results);
        buttonCopyJson = findViewById(R.id.button_copy_json);
        buttonFillTemplateV1 = findViewById(R.id.button_fill_template_v1);
        buttonFillDevice = findViewById(R.id.button_fill_device);
        buttonBuildPayload = findViewById(R.id.button_build_payload);
        buttonToggleManualJson = findViewById(R.id.button_toggle_manual_json);
        panelManualJson = findViewById(R.id.panel_manual_json);
        buttonGoToControl = findViewById(R.id.button_go_to_control);
        textRequirementsEmpty = findViewById(R.id.text_requirements_empty);
        labelRequirementsPeps = findViewById(R.id.label_requirements_peps);
        textRequirementsPeps = findViewById(R.id.text_requirements_peps);
        labelRequirementsSamples = findViewById(R.id.label_requirements_samples);
        textRequirementsSamples = findViewById(R.id.text_requirements_samples);
        labelRequirementsReflectors = findViewById(R.id.label_requirements_reflectors);
        textRequirementsReflectors = findViewById(R.id.text_requirements_reflectors);
        switchPass = findViewById(R.id.switch_pass);
        editComment = findViewById(R.id.edit_comment);
        // Each listener is attached only when its view exists, so a layout that omits a control
        // leaves that action unavailable instead of crashing.
        if (buttonGoToControl != null) {
            buttonGoToControl.setOnClickListener(v -> goToControl());
        }

        if (buttonSend != null) {
            buttonSend.setOnClickListener(v -> sendResults());
        }
        if (buttonCopyJson != null) {
            buttonCopyJson.setOnClickListener(v -> copyResultsJson());
        }
        if (buttonFillTemplateV1 != null) {
            buttonFillTemplateV1.setOnClickListener(v -> fillTemplateV1());
        }
        if (buttonFillDevice != null) {
            buttonFillDevice.setOnClickListener(v -> fillDeviceFields());
        }
        if (buttonBuildPayload != null) {
            buttonBuildPayload.setOnClickListener(v -> showBuildPayloadDialog());
        }
        if (buttonToggleManualJson != null) {
            buttonToggleManualJson.setOnClickListener(v -> {
                if (panelManualJson != null) {
                    // Toggles the manual JSON panel between visible and gone; it never uses the
                    // invisible state.
                    panelManualJson.setVisibility(panelManualJson.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
            });
        }

        // The first fetch starts only after every view reference is assigned, because bindTask
        // writes into them.
        loadDetail();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent consistent with the newest launch.
        setIntent(intent);
        if (intent != null) {
            String id = intent.getStringExtra(EXTRA_TASK_ID);
            // A new intent without a usable id keeps showing the current task instead of clearing
            // it.
            if (id != null && !id.isEmpty()) {
                taskId = id;
            }
            if (intent.getBooleanExtra(EXTRA_RESULT_SENT, false)) {
                Toast.makeText(this, "Результаты отправлены", Toast.LENGTH_SHORT).show();
            }
        }
        // The task is always fetched again, so the view reflects results posted from another
        // screen.
        loadDetail();
    }

    private void loadDetail() {
        // Asynchronous GET; the callback decides between an error toast and bindTask.
        LkClient.getInstance(this).getApi().getTaskDetail(taskId).enqueue(new Callback<ApiResponse<LkTaskDetail>>() {
            @Override
            public void onResponse(Call<ApiResponse<LkTaskDetail>> call, Response<ApiResponse<LkTaskDetail>> response) {
                // All view and toast work runs through runOnUiThread, whichever thread delivers
                // the callback.
                runOnUiThread(() -> {
                    int code = response.code();
                    ApiResponse<LkTaskDetail> body = response.body();
                    Log.d(TAG, "GET detail code=" + code + ", bodyNull=" + (body == null));
                    // Non-2xx status codes stop here with the numeric code in the toast, before
                    // the body is examined.
                    if (!response.isSuccessful()) {
                        Toast.makeText(LkTaskDetailActivity.this,
                                "Ошибка загрузки: " + code,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (body == null) {
                        Log.w(TAG, "GET detail: empty body (raw response in logcat via HttpLoggingInterceptor)");
                        Toast.makeText(LkTaskDetailActivity.this, getString(R.string.lk_empty_response), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Only a body flagged ok with non-null data is bound; an ok flag with null
                    // data falls through to the error toast below.
                    if (body.ok && body.data != null) {
                        bindTask(body.data);
                        return;
                    }
                    // Prefers the server's error text and falls back to a generic no-data message
                    // when it is null or empty.
                    String msg = body.error != null && !body.error.isEmpty() ? body.error : getString(R.string.lk_no_task_data);
                    Toast.makeText(LkTaskDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onFailure(Call<ApiResponse<LkTaskDetail>> call, Throwable t) {
                Log.e(TAG, "GET detail failed", t);
                // Network or conversion failures show the throwable's message; the current view
                // content is left unchanged.
                runOnUiThread(() -> Toast.makeText(LkTaskDetailActivity.this,
                        "Ошибка: " + t.getMessage(),
                        Toast.LENGTH_SHORT).show());
            }
        });
    }

    private void bindTask(LkTaskDetail task) {
        currentTask = task;
        // Stays null unless both the project object and its id are present.
        currentProjectId = (task.project != null && task.project.id != null) ? task.project.id : null;

        if (textTitle != null) {
            textTitle.setText(task.title != null ? task.title : "—");
        }

        // Metadata is built line by line and missing fields are skipped, so a task with only a
        // status yields a single "Статус" line.
        StringBuilder meta = new StringBuilder();
        if (task.status != null) {
            meta.append("Статус: ").append(task.status).append("\n");
        }
        if (task.priority != null) {
            meta.append("Приоритет: ").append(task.priority).append("\n");
        }
        if (task.dueDate != null) {
            meta.append("Срок: ").append(task.dueDate).append("\n");
        }
        // The project line has no trailing newline, so the later NTD, thickness and object lines
        // start with their own newline.
        if (task.project != null) {
            meta.append("Проект: ").append(task.project.title != null ? task.project.title : "-");
        }
        // A full NTD object takes precedence over the bare ntdId. With code, title and year all
        // set, the line reads code, space, title, then the year in parentheses.
        if (task.ntd != null) {
            meta.append("\nНТД: ");
            if (task.ntd.code != null && !task.ntd.code.isEmpty()) {
                meta.append(task.ntd.code);
            }
            if (task.ntd.title != null && !task.ntd.title.isEmpty()) {
                meta.append(" ").append(task.ntd.title);
            }
            if (task.ntd.year != null) {
                meta.append(" (").append(task.ntd.year).append(")");
            }
        } else if (task.ntdId != null && !task.ntdId.isEmpty()) {
            meta.append("\nНТД: ").append(task.ntdId);
        }
        // A min/max range wins over the single thickness value. Min 8 and max 20 give "8…20 мм";
        // only max 20 gives "20 мм"; only min 8 gives "8… мм".
        if (task.thicknessMinMm != null || task.thicknessMaxMm != null) {
            meta.append("\nТолщина: ");
            if (task.thicknessMinMm != null) meta.append(task.thicknessMinMm).append("…");
            if (task.thicknessMaxMm != null) meta.append(task.thicknessMaxMm);
            meta.append(" мм");
        } else if (task.thicknessMm != null) {
            meta.append("\nТолщина: ").append(task.thicknessMm).append(" мм");
        }
        if (task.objectName != null && !task.objectName.isEmpty()) {
            meta.append("\nОбъект: ").append(task.objectName);
        }
        if (textMeta != null) {
            textMeta.setText(meta.toString());
        }

        bindRequirements(task.requirementsDisplay, task.requirements);

        if (textResults != null) {
            // The results view is always made visible, showing either the pretty-printed payload
            // or a placeholder when the task carries no payload.
            if (task.payloadJson != null) {
                textResults.setText(PRETTY_GSON.toJson(task.payloadJson));
                textResults.setVisibility(View.VISIBLE);
            } else {
                textResults.setText("Нет данных");
                textResults.setVisibility(View.VISIBLE);
            }
        }

        // The editor is overwritten only when a payload exists, so text typed earlier survives a
        // reload of a task without results.
        if (editPayloadJson != null && task.payloadJson != null) {
            editPayloadJson.setText(PRETTY_GSON.toJson(task.payloadJson));
        }
        if (editPayloadJson != null) {
            // Clears any validation error that an earlier edit left on the editor.
            editPayloadJson.setError(null);
        }
    }

    private void bindRequirements(LkRequirementsDisplay display, LkRequirements requirements) {
        // Готовые строки display имеют приоритет; requirements используются, только если display пуст целиком.
        boolean hasDisplay = display != null
                && ((display.peps != null && !display.peps.isEmpty())
                || (display.samples != null && !display.samples.isEmpty())
                || (display.reflectors != null && !display.reflectors.isEmpty()));
        // Typed requirements are considered only when no display list has content; one non-empty
        // display list is enough to ignore them entirely.
        boolean hasRequirements = !hasDisplay && requirements != null
                && ((requirements.peps != null && !requirements.peps.isEmpty())
                || (requirements.samples != null && !requirements.samples.isEmpty())
                || (requirements.reflectors != null && !requirements.reflectors.isEmpty()));

        // The empty-state text and all three label/value pairs are toggled together, so when only
        // one list has content the other two still appear, each showing a dash.
        boolean hasAny = hasDisplay || hasRequirements;
        if (textRequirementsEmpty != null) {
            textRequirementsEmpty.setVisibility(hasAny ? View.GONE : View.VISIBLE);
        }

        if (labelRequirementsPeps != null) labelRequirementsPeps.setVisibility(hasAny ? View.VISIBLE : View.GONE);
        if (textRequirementsPeps != null) {
            textRequirementsPeps.setVisibility(hasAny ? View.VISIBLE : View.GONE);
            // With display strings present, each category is rendered from the display lists, even
            // when a list is empty and typed data exists for it.
            textRequirementsPeps.setText(hasDisplay
                    ? formatDisplayList(display != null ? display.peps : null)
                    : formatPeps(requirements != null ? requirements.peps : null));
        }
        if (labelRequirementsSamples != null) labelRequirementsSamples.setVisibility(hasAny ? View.VISIBLE : View.GONE);
        if (textRequirementsSamples != null) {
            textRequirementsSamples.setVisibility(hasAny ? View.VISIBLE : View.GONE);
            textRequirementsSamples.setText(hasDisplay
                    ? formatDisplayList(display != null ? display.samples : null)
                    : formatSamples(requirements != null ? requirements.samples : null));
        }
        if (labelRequirementsReflectors != null) labelRequirementsReflectors.setVisibility(hasAny ? View.VISIBLE : View.GONE);
        if (textRequirementsReflectors != null) {
            textRequirementsReflectors.setVisibility(hasAny ? View.VISIBLE : View.GONE);
            textRequirementsReflectors.setText(hasDisplay
                    ? formatDisplayList(display != null ? display.reflectors : null)
                    : formatReflectors(requirements != null ? requirements.reflectors : null));
        }
    }

    /**
     * Renders one display string per line; a null or empty list gives a single dash, and each null
     * or empty entry becomes a dash on its own line.
     */
    private static String formatDisplayList(List<String> list) {
        if (list == null || list.isEmpty()) return "—";
        List<String> lines = new ArrayList<>();
        for (String s : list) {
            lines.add(s != null && !s.isEmpty() ? s : "—");
        }
        return String.join("\n", lines);
    }

    /**
     * One line per probe requirement: angle, frequency and arrow joined by commas, then the
     * comment after an em dash. An entry with only a comment shows the comment alone, and an entry
     * with no fields shows a dash.
     */
    private static String formatPeps(List<PepReq> list) {
        if (list == null || list.isEmpty()) return "—";
        List<String> lines = new ArrayList<>();
        for (PepReq p : list) {
            StringBuilder s = new StringBuilder();
            if (p.angleDeg != null) s.append("угол ").append(p.angleDeg).append("°");
            if (p.freqMHz != null) {
                if (s.length() > 0) s.append(", ");
                s.append(p.freqMHz).append(" МГц");
            }
            if (p.arrowMm != null) {
                if (s.length() > 0) s.append(", ");
                s.append("стрела ").append(p.arrowMm).append(" мм");
            }
            if (p.comment != null && !p.comment.isEmpty()) {
                if (s.length() > 0) s.append(" — ");
                s.append(p.comment);
            }
            lines.add(s.length() > 0 ? s.toString() : "—");
        }
        return String.join("\n", lines);
    }

    /**
     * One line per sample: sample type, reflector type and reflector size in millimetres, joined
     * by commas in that order. Type A plus reflector B with no size gives "A, B".
     */
    private static String formatSamples(List<SampleReq> list) {
        if (list == null || list.isEmpty()) return "—";
        List<String> lines = new ArrayList<>();
        for (SampleReq s : list) {
            StringBuilder r = new StringBuilder();
            if (s.sampleType != null && !s.sampleType.isEmpty()) r.append(s.sampleType);
            if (s.reflectorType != null && !s.reflectorType.isEmpty()) {
                if (r.length() > 0) r.append(", ");
                r.append(s.reflectorType);
            }
            if (s.reflectorSizeMm != null) {
                if (r.length() > 0) r.append(", ");
                r.append(s.reflectorSizeMm).append(" мм");
            }
            lines.add(r.length() > 0 ? r.toString() : "—");
        }
        return String.join("\n", lines);
    }

    /**
     * One line per reflector: type, then size in millimetres, separated by a comma when both are
     * present.
     */
    private static String formatReflectors(List<ReflectorReq> list) {
        if (list == null || list.isEmpty()) return "—";
        List<String> lines = new ArrayList<>();
        for (ReflectorReq r : list) {
            StringBuilder s = new StringBuilder();
            if (r.reflectorType != null && !r.reflectorType.isEmpty()) s.append(r.reflectorType);
            if (r.reflectorSizeMm != null) {
                if (s.length() > 0) s.append(", ");
                s.append(r.reflectorSizeMm).append(" мм");
            }
            lines.add(s.length() > 0 ? s.toString() : "—");
        }
        return String.join("\n", lines);
    }

    /**
     * Replaces whatever is in the editor with a fresh minimal template; nothing is merged or kept.
     */
    private void fillTemplateV1() {
        String minimal = buildInspectionPayloadV1Minimal();
        if (editPayloadJson != null) {
            editPayloadJson.setText(minimal);
        }
    }

    /**
     * Минимальный inspection.v1 (без device state).
     */
    private String buildInspectionPayloadV1Minimal() {
        // The template always sets passed to true with an empty comment and empty serial. taskId
        // becomes an empty string when it is null, and projectId is left out when it is null or
        // empty.
        JsonObject root = new JsonObject();
        root.addProperty("schema", INSPECTION_SCHEMA_V1);

        JsonObject task = new JsonObject();
        task.addProperty("taskId", taskId != null ? taskId : "");
        root.add("task", task);

        if (currentProjectId != null && !currentProjectId.isEmpty()) {
            root.addProperty("projectId", currentProjectId);
        }

        JsonObject result = new JsonObject();
        result.addProperty("passed", true);
        result.addProperty("comment", "");
        root.add("result", result);

        JsonObject device = new JsonObject();
        device.addProperty("model", "Velograph II");
        device.addProperty("appVersion", "1.6006");
        device.addProperty("serial", "");
        root.add("device", device);

        // The zone is set to UTC because the trailing Z is a literal in the pattern; without it,
        // local time would be labelled as UTC.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        root.addProperty("createdAt", iso.format(new Date()));

        return PRETTY_GSON.toJson(root);
    }

    private void fillDeviceFields() {
        // Works on the current editor text, so fields the user already typed are kept and only the
        // device block and createdAt change. An empty editor is treated as an empty object.
        String raw = editPayloadJson != null ? editPayloadJson.getText().toString().trim() : "";
        if (raw.isEmpty()) {
            raw = "{}";
        }
        JsonElement parsed;
        try {
            parsed = JsonParser.parseString(raw);
        } catch (JsonSyntaxException e) {
            Toast.makeText(this, getString(R.string.lk_invalid_json), Toast.LENGTH_SHORT).show();
            return;
        }
        // Valid JSON that is not an object, such as an array, is rejected with the same
        // invalid-JSON toast as a syntax error.
        if (!parsed.isJsonObject()) {
            Toast.makeText(this, getString(R.string.lk_invalid_json), Toast.LENGTH_SHORT).show();
            return;
        }
        JsonObject root = parsed.getAsJsonObject();

        // An existing device object is reused so its other keys survive; a missing device key, or
        // one that is not an object, gets a new object.
        JsonObject device = root.has("device") && root.get("device").isJsonObject()
                ? root.getAsJsonObject("device")
                : new JsonObject();
        device.addProperty("model", "Velograph II");
        device.addProperty("appVersion", "1.6006");
        String serial = "";
        // Any exception from the device info lookup is swallowed, so the serial stays empty
        // instead of aborting the fill.
        try {
            DeviceInfoProvider infoProvider = new DeviceInfoProvider(this);
            String s = infoProvider.getSerialNumber();
            if (s != null && !s.isEmpty()) {
                serial = s;
            }
        } catch (Exception ignored) {
        }
        device.addProperty("serial", serial);
        root.add("device", device);

        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        // createdAt is overwritten with the current UTC time on every fill.
        root.addProperty("createdAt", iso.format(new Date()));

        if (editPayloadJson != null) {
            editPayloadJson.setText(PRETTY_GSON.toJson(root));
        }
        // An empty serial does not block the edit; it only triggers a longer hint toast after the
        // JSON is written.
        if (serial.isEmpty()) {
            Toast.makeText(this, getString(R.string.lk_device_serial_hint), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Собирает payload inspection.v1 из реального состояния Velograph II (VelographDeviceStateProvider).
     * Результат — passed/comment из полей формы (switch_pass, edit_comment); задание и проект из текущей карточки.
     */
    private JsonObject buildPayloadFromDevice() {
        // A missing switch counts as not passed, and a missing comment field gives an empty
        // comment.
        boolean passed = switchPass != null && switchPass.isChecked();
        String comment = editComment != null ? editComment.getText().toString().trim() : "";
        if (comment == null) {
            comment = "";
        }
        // A new state provider is created on every call, so each payload reflects the device state
        // at the moment of the click.
        VelographDeviceStateProvider stateProvider = new VelographDeviceStateProvider(this);
        InspectionPayloadV1Builder builder = new InspectionPayloadV1Builder();
        return builder.build(
                taskId,
                currentProjectId,
                passed,
                comment,
                stateProvider
        );
    }

    /**
     * Preview only: the built payload is shown in a dialog and is neither written to the editor
     * nor sent.
     */
    private void showBuildPayloadDialog() {
        JsonObject payload = buildPayloadFromDevice();
        String pretty = PRETTY_GSON.toJson(payload);
        new AlertDialog.Builder(this)
                .setTitle(R.string.lk_build_payload)
                .setMessage(pretty)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        logDeviceStateForDebug();
    }

    /**
     * Логирует текущее состояние источников payload.
     */
    private void logDeviceStateForDebug() {
        // Reads each provider getter more than once; the gate count is logged as 0 when the gate
        // list is null.
        DeviceStateProvider p = new VelographDeviceStateProvider(this);
        Log.d(TAG, "payload state: serial=" + (p.getDeviceSerial() != null ? p.getDeviceSerial() : "null")
                + " probe=" + (p.getProbeState() != null
                        ? "angle=" + p.getProbeState().angleDeg + " freq=" + p.getProbeState().freqMHz : "null")
                + " sweep=" + (p.getSweepState() != null
                        ? p.getSweepState().startUs + ".." + p.getSweepState().endUs : "null")
                + " gates=" + (p.getGates() != null ? p.getGates().size() : 0));
    }

    private void sendResults() {
        // The POST body is rebuilt from the switch, comment and device state; the manual JSON
        // editor is not read here.
        JsonObject payload = buildPayloadFromDevice();
        String schema = payload.has("schema") ? payload.get("schema").getAsString() : null;
        // A payload whose schema is missing or differs from inspection.v1 is refused before any
        // request, with a long warning toast.
        if (!INSPECTION_SCHEMA_V1.equals(schema)) {
            Toast.makeText(this, getString(R.string.lk_schema_warning), Toast.LENGTH_LONG).show();
            return;
        }
        // Also refuses a payload without a result object holding passed, this time with a short
        // toast.
        if (!payload.has("result") || !payload.getAsJsonObject("result").has("passed")) {
            Toast.makeText(this, getString(R.string.lk_schema_warning), Toast.LENGTH_SHORT).show();
            return;
        }
        logDeviceStateForDebug();
        // The button is disabled for the duration of the request and re-enabled in both callbacks,
        // which prevents duplicate submissions while one is pending.
        buttonSend.setEnabled(false);
        PostResultsRequest body = new PostResultsRequest(payload);
        LkClient.getInstance(this).getApi().postTaskResults(taskId, body).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                int code = response.code();
                Log.d(TAG, "POST results code=" + code + ", bodyNull=" + (response.body() == null));
                runOnUiThread(() -> {
                    buttonSend.setEnabled(true);
                    if (response.isSuccessful()) {
                        Toast.makeText(LkTaskDetailActivity.this, "Результаты отправлены", Toast.LENGTH_SHORT).show();
                        // A successful POST triggers a fresh GET so the results view and editor
                        // show what the server stored.
                        loadDetail();
                    } else {
                        Toast.makeText(LkTaskDetailActivity.this,
                                "Ошибка: " + code,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.e(TAG, "POST results failed", t);
                runOnUiThread(() -> {
                    buttonSend.setEnabled(true);
                    Toast.makeText(LkTaskDetailActivity.this,
                            "Ошибка: " + t.getMessage(),
                            Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    private void goToControl() {
        // Stores the task context in the shared session manager before launching, so the control
        // screen can read it when it starts.
        if (taskId == null || taskId.isEmpty()) return;
        TaskControlContext context = buildTaskControlContext();
        TaskInspectionSessionManager.setTaskControlContext(context);

        Intent intent = new Intent(this, VelographII_act.class);
        // Launches the inspection screen in trainer mode with a fixed trainer id, plus the task
        // and project ids; the project id is sent as an empty string when unknown.
        intent.putExtra("trainer_mode", true);
        intent.putExtra("trainer_id", TrainerId.KSS.getId());
        intent.putExtra("lk_task_mode", true);
        intent.putExtra("lk_task_id", taskId);
        intent.putExtra("lk_project_id", currentProjectId != null ? currentProjectId : "");
        startActivity(intent);
    }

    private TaskControlContext buildTaskControlContext() {
        // The id from the NTD object wins over the bare ntdId; empty strings on both sides leave
        // it null.
        String ntdId = null;
        if (currentTask != null) {
            if (currentTask.ntd != null && currentTask.ntd.id != null && !currentTask.ntd.id.isEmpty()) {
                ntdId = currentTask.ntd.id;
            } else if (currentTask.ntdId != null && !currentTask.ntdId.isEmpty()) {
                ntdId = currentTask.ntdId;
            }
        }
        // Safe to call before the first load: every task-derived argument becomes null, while the
        // project id becomes an empty string.
        return new TaskControlContext(
                taskId,
                currentProjectId != null ? currentProjectId : "",
                ntdId,
                currentTask != null ? currentTask.thicknessMinMm : null,
                currentTask != null ? currentTask.thicknessMaxMm : null,
                currentTask != null ? currentTask.objectName : null,
                currentTask != null ? currentTask.jointType : null,
                currentTask != null ? currentTask.title : null,
                currentTask != null ? currentTask.requirementsDisplay : null
        );
    }

    private void copyResultsJson() {
        // Copies the text shown in the results view, not the editor content.
        CharSequence text = textResults != null ? textResults.getText() : null;
        // After bindTask the view holds either pretty JSON or the no-data placeholder, so this
        // check does not reject a loaded task without results.
        if (text == null || text.length() == 0) {
            Toast.makeText(this, R.string.lk_no_results_to_copy, Toast.LENGTH_SHORT).show();
            return;
        }
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // When no clipboard service is available, nothing is copied and no toast is shown.
        if (cm != null) {
            ClipData clip = ClipData.newPlainText("lk_task_result_json", text);
            cm.setPrimaryClip(clip);
            Toast.makeText(this, R.string.lk_copied, Toast.LENGTH_SHORT).show();
        }
    }
}
