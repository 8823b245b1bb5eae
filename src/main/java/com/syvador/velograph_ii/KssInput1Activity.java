/*
 * Collects the sample number, thickness and NTD standard for the first of three steps, restores
 * them from the saved draft, and enables the Next button only while isStepValid passes. onNext
 * re-runs the same checks with inline errors, then checks on one background thread whether the
 * sample exists and handles the result on the UI thread. A confirmed sample goes to
 * proceedToStep2, which saves the draft at step 1, rewrites it as step 2 and starts
 * KssInput2Activity. saveDraftSilent also runs on every pause, carrying over the other fields of
 * the existing draft and merging any pending attestation auth data. The sampleCheckRunning flag is
 * shared by the check, the button state and the IME Done handler, so a second check cannot start
 * while one runs.
 */
package com.syvador.velograph_ii;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Step 1: KSS + NTD (sample number, thickness, NTD). After filling fields, validates sample via API then proceeds to KssInput2Activity.
 */
public class KssInput1Activity extends Activity {

    private static final String TAG = "KssInput1";

    /**
     * Holds the persisted KssTrainerSession. It is read when the screen is created and written on
     * every pause and before moving to step 2.
     */
    private KssDraftStorage draftStorage;
    private EditText editKssNumber;
    private EditText editKssThickness;
    private Spinner spinnerNtd;
    private Button buttonNext;
    /**
     * A single worker runs sample checks one after another off the UI thread. onDestroy shuts it
     * down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /** In attestation mode the IME Done action does not advance; the Next button must be pressed. */
    private boolean requireGreenButtonToAdvance = false;
    /** True while the sample check runs; keeps the Next button disabled. */
    private boolean sampleCheckRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kss_input1);
        draftStorage = new KssDraftStorage(this);

        editKssNumber = findViewById(R.id.edit_kss_number);
        editKssThickness = findViewById(R.id.edit_kss_thickness);
        spinnerNtd = findViewById(R.id.spinner_ntd);

        // Index 0 is a placeholder. Position p from 1 upward maps to ntdValues[p - 1], so both
        // arrays must keep the same order, with ntdValues one entry shorter.
        String[] ntdOptions = {
                "Выберите НТД",
                "РД 34.17.302-97",
                "СТО Газпром 15-2.3-005-2023",
                "РД РОСЭК 001-96",
                "СТО 00220256-005-2005",
                "СП 70.13330.2012"
        };
        // Must match the copy in saveDraftSilent. For example, a draft ntd of RD_ROSEK_001_96 is
        // ntdValues[2] and restores spinner position 3.
        String[] ntdValues = new String[]{"RD_34_17_302_97", "STO_GAZPROM_15_2_3_005_2023", "RD_ROSEK_001_96", "STO_00220256_005_2005", "SP_70_13330_2012"};
        android.widget.ArrayAdapter<String> ntdAdapter = new android.widget.ArrayAdapter<>(
                this, android.R.layout.simple_spinner_dropdown_item, ntdOptions);
        spinnerNtd.setAdapter(ntdAdapter);
        // Starting on the placeholder keeps a fresh form invalid until an NTD is picked.
        spinnerNtd.setSelection(0);

        // A missing draft leaves every field empty. A null thickness leaves that field empty, and
        // an ntd value not in ntdValues leaves the placeholder selected.
        KssTrainerSession draft = draftStorage.loadDraft();
        if (draft != null && draft.getKss() != null) {
            editKssNumber.setText(draft.getKss().kssNumber != null ? draft.getKss().kssNumber : "");
            if (draft.getKss().kssThicknessMm != null) {
                editKssThickness.setText(String.valueOf(draft.getKss().kssThicknessMm));
            }
            if (draft.getKss().ntd != null && !draft.getKss().ntd.isEmpty()) {
                for (int i = 0; i < ntdValues.length; i++) {
                    if (ntdValues[i].equals(draft.getKss().ntd)) {
                        spinnerNtd.setSelection(i + 1);
                        break;
                    }
                }
            }
        }

        com.syvador.velograph_ii.KssAttestationAuthActivity.consumeAuthData(this);
        AttestationActiveSessionStorage activeSessionStorage = new AttestationActiveSessionStorage(this);
        // Attestation mode applies when an active session can be resumed or the draft is in
        // certification mode. In that mode the Done key on thickness never advances.
        boolean attestationMode = activeSessionStorage.canResume() || (draft != null && draft.isCertificationMode());
        requireGreenButtonToAdvance = attestationMode;
        // The active session records step 1 only when it can be resumed.
        if (activeSessionStorage.canResume()) {
            activeSessionStorage.setStep(1);
        }

        setupEditorActions();

        // The number watcher is attached only when the layout contains the TextInputLayout. Each
        // edit clears the old error and recomputes the button state.
        com.google.android.material.textfield.TextInputLayout tilKss = findViewById(R.id.til_kss_number);
        if (tilKss != null) {
            // Attached after the draft text is set at the top, so restoring the draft fires no
            // watcher before buttonNext exists.
            editKssNumber.addTextChangedListener(new android.text.TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override public void afterTextChanged(android.text.Editable s) {
                    tilKss.setError(null);
                    updateNextButtonState();
                }
            });
        }
        com.google.android.material.textfield.TextInputLayout tilThickness = findViewById(R.id.til_kss_thickness);
        // Thickness edits always update the button, but the error is cleared only when its layout
        // exists.
        editKssThickness.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(android.text.Editable s) {
                if (tilThickness != null) tilThickness.setError(null);
                updateNextButtonState();
            }
        });
        android.widget.TextView textNtdError = findViewById(R.id.text_ntd_error);
        // Picking any item hides the NTD error. Picking the placeholder still leaves the step
        // invalid through isStepValid.
        spinnerNtd.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                if (textNtdError != null) textNtdError.setVisibility(View.GONE);
                updateNextButtonState();
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
                updateNextButtonState();
            }
        });

        View header = findViewById(R.id.include_form_header);
        View actions = findViewById(R.id.include_form_actions);
        TextView title = header.findViewById(R.id.form_title);
        title.setText("КСС + НТД");
        TextView stepIndicator = header.findViewById(R.id.form_step_indicator);
        stepIndicator.setVisibility(View.VISIBLE);
        stepIndicator.setText("Шаг 1 из 3");
        // Back only finishes the screen. The onPause save still stores whatever is in the fields.
        header.findViewById(R.id.button_back).setOnClickListener(v -> {
            Log.i(TAG, "button_back: pressed, finishing to previous step");
            finish();
        });
        actions.findViewById(R.id.button_secondary).setVisibility(View.GONE);
        buttonNext = actions.findViewById(R.id.button_primary);
        buttonNext.setText("Далее");
        buttonNext.setOnClickListener(v -> onNext());
        // Sets the initial state from the restored draft. A complete draft therefore opens with
        // Next already enabled.
        updateNextButtonState();
    }

    /**
     * Returns true when all required fields are filled and valid (button should be green).
     */
    private boolean isStepValid() {
        // Uses the same checks and order as onNext but shows no errors. For example, thickness "0"
        // fails the <= 0 test, "abc" throws and fails, and "12.5" passes.
        String sample = editKssNumber.getText().toString().trim();
        if (TextUtils.isEmpty(sample)) return false;
        if (!KssSampleNumberInput.isValidFormat(sample)) return false;
        String thicknessStr = editKssThickness.getText().toString().trim();
        if (thicknessStr.isEmpty()) return false;
        try {
            double thickness = Double.parseDouble(thicknessStr);
            if (thickness <= 0) return false;
        } catch (NumberFormatException e) {
            return false;
        }
        // Spinner position 0 is "Выберите НТД", so valid selection is position >= 1
        if (spinnerNtd.getSelectedItemPosition() <= 0) return false;
        return true;
    }

    /**
     * Updates the Next button enabled state and alpha (green when valid, gray when invalid).
     */
    private void updateNextButtonState() {
        // The log records only whether a sample number is present, never its value.
        boolean valid = isStepValid();
        // Log the state of the 3 fields that influence the button (sample number presence only)
        String sampleStr = editKssNumber.getText().toString().trim();
        String thicknessStr = editKssThickness.getText().toString().trim();
        int ntdPos = spinnerNtd.getSelectedItemPosition();
        Log.d(TAG, "fields: kssNumber=" + (sampleStr.isEmpty() ? "empty" : "set") + " thickness=" + (thicknessStr.isEmpty() ? "empty" : thicknessStr) + " ntdPos=" + ntdPos + " valid=" + valid);
        // Enabled needs both a valid form and no running check. Alpha depends only on validity, so
        // during a check the button stays fully opaque but cannot be pressed.
        buttonNext.setEnabled(valid && !sampleCheckRunning);
        buttonNext.setAlpha(valid ? 1.0f : 0.5f);
    }

    /**
     * Configures IME listeners: Next on sample number moves to thickness, Done on thickness triggers validation if form is valid.
     */
    private void setupEditorActions() {
        // The sample number field only moves focus on Next. Thickness is the last text field, so
        // Done there may submit.
        setImeListener(editKssNumber, false);
        setImeListener(editKssThickness, true);
    }

    /**
     * Attaches editor action listener to a field.
     * @param editText Target field
     * @param finalFieldInStep If true, Done action on this field can trigger Next when form is valid
     */
    private void setImeListener(EditText editText, boolean finalFieldInStep) {
        // Returning true consumes Next and Done. Any other action returns false and gets the
        // default editor handling.
        editText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                // If no focusable view lies below, focus stays where it is, but the action is
                // still consumed.
                View nextField = v.focusSearch(View.FOCUS_DOWN);
                if (nextField != null) {
                    nextField.requestFocus();
                }
                return true;
            }
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                v.clearFocus();
                hideKeyboard(v);
                // Done advances only outside attestation mode, on the final field, with a valid
                // form and no check running. Otherwise it just hides the keyboard.
                if (!requireGreenButtonToAdvance && finalFieldInStep && isStepValid() && !sampleCheckRunning) {
                    onNext();
                }
                return true;
            }
            return false;
        });
    }

    /**
     * Hides the soft keyboard for the given view.
     */
    private void hideKeyboard(View view) {
        android.view.inputmethod.InputMethodManager imm =
                (android.view.inputmethod.InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs whenever the screen leaves the foreground, including Back and the start of step 2,
        // so edits persist without pressing Next.
        saveDraftSilent();
    }

    private void saveDraftSilent() {
        // An empty or unparseable thickness is saved as null, and the NTD placeholder is saved as
        // an empty string.
        String kssNumber = editKssNumber.getText().toString().trim();
        Double thicknessMm = null;
        try {
            String thicknessStr = editKssThickness.getText().toString().trim();
            if (!thicknessStr.isEmpty()) thicknessMm = Double.parseDouble(thicknessStr);
        } catch (NumberFormatException ignored) {}
        String[] ntdValues = new String[]{"RD_34_17_302_97", "STO_GAZPROM_15_2_3_005_2023", "RD_ROSEK_001_96", "STO_00220256_005_2005", "SP_70_13330_2012"};
        int ntdPos = spinnerNtd.getSelectedItemPosition();
        // For example, ntdPos 2 gives ntdValues[1], "STO_GAZPROM_15_2_3_005_2023". Position 0 or
        // an out-of-range position gives "".
        String ntd = ntdPos > 0 && ntdPos <= ntdValues.length ? ntdValues[ntdPos - 1] : "";
        KssTrainerSession.KssData kss = new KssTrainerSession.KssData(kssNumber, thicknessMm, ntd);
        KssTrainerSession current = draftStorage.loadDraft();
        // Without a draft, a new random session id and the current time start the session.
        // Otherwise both are kept, so repeated saves stay on one session.
        String sessionId = current != null ? current.getSessionId() : UUID.randomUUID().toString();
        long startedAtMillis = current != null ? current.getStartedAtMillis() : System.currentTimeMillis();
        // This save always writes step 1 and carries over kss, transducer, setup sample and
        // defects. Attempt, upload and auth fields are copied from the existing draft below, and
        // the auth fields are replaced when auth data is present.
        KssTrainerSession updated = new KssTrainerSession(
                sessionId,
                startedAtMillis,
                1,
                kss,
                current != null ? current.getTransducer() : null,
                current != null ? current.getSetupSample() : null,
                current != null ? current.getDefects() : null
        );
        // With an existing draft, the long constructor keeps its attempt, upload, verification,
        // auth and launch mode fields. Without one, the seven-argument object is saved as built.
        if (current != null) {
            updated = new KssTrainerSession(
                    sessionId, startedAtMillis, 1, kss,
                    current.getTransducer(), current.getSetupSample(), current.getDefects(),
                    current.getAttemptId(),
                    current.getAttemptCreatedAtMillis(),
                    current.getDurationSec(),
                    current.isUploadInProgress(),
                    current.isUploaded(),
                    current.getLastUploadError(),
                    current.getLastVerificationJson(),
                    current.getLastVerificationUpdatedAt(),
                    current.getCandidateId(),
                    current.getAuthToken(),
                    current.getAuthFullName(),
                    current.getLaunchMode());
        }
        com.syvador.velograph_ii.AttestationActiveSessionStorage activeSessionStorage =
                new com.syvador.velograph_ii.AttestationActiveSessionStorage(this);
        // Mirrors the draft's attempt id into the active session storage only once that session
        // has started.
        if (activeSessionStorage.isStarted()) {
            activeSessionStorage.setAttemptId(updated.getAttemptId());
        }
        // Auth data is merged only when the active session has started. It replaces the candidate
        // id, token and full name and sets the launch mode to CERTIFICATION.
        com.syvador.velograph_ii.KssAttestationAuthActivity.AttestationAuthData authData =
                com.syvador.velograph_ii.KssAttestationAuthActivity.consumeAuthData(this);
        if (authData != null && activeSessionStorage.isStarted()) {
            updated = new KssTrainerSession(
                    updated.getSessionId(),
                    updated.getStartedAtMillis(),
                    updated.getStep(),
                    updated.getKss(),
                    updated.getTransducer(),
                    updated.getSetupSample(),
                    updated.getDefects(),
                    updated.getAttemptId(),
                    updated.getAttemptCreatedAtMillis(),
                    updated.getDurationSec(),
                    updated.isUploadInProgress(),
                    updated.isUploaded(),
                    updated.getLastUploadError(),
                    updated.getLastVerificationJson(),
                    updated.getLastVerificationUpdatedAt(),
                    authData.candidateId,
                    authData.token,
                    authData.fullName,
                    "CERTIFICATION");
            // Logs only whether the name and token are present, plus the candidate id, so the
            // token value stays out of the log.
            Log.i("KSS_CERT_SESSION", "merged fioPresent=" + (authData.fullName != null && !authData.fullName.isEmpty())
                    + " candidateId=" + (authData.candidateId != null ? authData.candidateId : "-")
                    + " tokenPresent=" + (authData.token != null && !authData.token.isEmpty()));
        }
        draftStorage.saveDraft(updated);
    }

    /**
     * Validates KSS + NTD form. If sample exists, proceeds to KssInput2Activity and keeps this screen on back stack.
     * Otherwise shows inline error (TextInputLayout) or Toast for 401.
     */
    private void onNext() {
        String sampleNumber;

        com.google.android.material.textfield.TextInputLayout tilKss = findViewById(R.id.til_kss_number);
        com.google.android.material.textfield.TextInputLayout tilThickness = findViewById(R.id.til_kss_thickness);
        // Clears the previous errors first, so after the early returns below only the first
        // failing field shows an error.
        if (tilKss != null) tilKss.setError(null);
        if (tilThickness != null) tilThickness.setError(null);

        sampleNumber = editKssNumber.getText().toString().trim();
        if (TextUtils.isEmpty(sampleNumber)) {
            if (tilKss != null) tilKss.setError("Введите номер КСС");
            return;
        }
        if (!KssSampleNumberInput.isValidFormat(sampleNumber)) {
            if (tilKss != null) tilKss.setError(getString(R.string.kss_sample_number_format_error));
            return;
        }
        String thicknessStr = editKssThickness.getText().toString().trim();
        if (thicknessStr.isEmpty()) {
            if (tilThickness != null) tilThickness.setError("Введите толщину, мм");
            return;
        }
        try {
            double thickness = Double.parseDouble(thicknessStr);
            if (thickness <= 0) {
                if (tilThickness != null) tilThickness.setError("Толщина должна быть больше 0");
                return;
            }
        } catch (NumberFormatException e) {
            if (tilThickness != null) tilThickness.setError("Некорректное значение");
            return;
        }

        // The NTD error uses a separate TextView because the spinner has no TextInputLayout to
        // carry it.
        if (spinnerNtd.getSelectedItemPosition() <= 0) {
            android.widget.TextView textNtdError = findViewById(R.id.text_ntd_error);
            if (textNtdError != null) {
                textNtdError.setText("Выберите НТД");
                textNtdError.setVisibility(View.VISIBLE);
            }
            return;
        }
        android.widget.TextView textNtdError = findViewById(R.id.text_ntd_error);
        if (textNtdError != null) textNtdError.setVisibility(View.GONE);

        Log.i(TAG, "button_next: pressed, validating and checking sample");
        // Setting the flag before any field watcher can run keeps updateNextButtonState from
        // re-enabling the button mid-check. The label shows the check is in progress.
        sampleCheckRunning = true;
        buttonNext.setEnabled(false);
        buttonNext.setText("Проверяем…");
        // Refreshes the API base URL from resources before each check.
        ensureBaseUrl();
        // The background task captures the application context rather than the activity for the
        // network call.
        android.content.Context appContext = getApplicationContext();
        executor.execute(() -> {
            // Runs on the executor thread. Its result carries authRequired, ok, exists and
            // errorMessage, which the UI callback reads in that priority order.
            TrainerAPI.SampleExistsResult result = TrainerAPI.checkSampleExistsForAttestation(appContext, sampleNumber);
            runOnUiThread(() -> {
                // A screen left with Back while the check ran opens no step.
                if (isFinishing() || isDestroyed()) return;
                // Clears the flag and restores the label before any branch returns, so every
                // outcome leaves the button usable. updateNextButtonState then disables it again
                // if the fields have become invalid.
                sampleCheckRunning = false;
                buttonNext.setEnabled(true);
                buttonNext.setText("Далее");
                updateNextButtonState();
                // An authorization failure is reported both inline and as a long Toast, using the
                // server message when one is given.
                if (result.authRequired) {
                    Log.w(TAG, "kss_check: 401 unauthorized");
                    if (tilKss != null) tilKss.setError("Нет доступа к серверу: требуется авторизация");
                    Toast.makeText(KssInput1Activity.this, result.errorMessage != null ? result.errorMessage : "Требуется авторизация", Toast.LENGTH_LONG).show();
                    return;
                }
                // Other failures show the server message inline, or a generic message when there
                // is none.
                if (!result.ok) {
                    Log.w(TAG, "kss_check: error ok=false msg=" + (result.errorMessage != null ? result.errorMessage : ""));
                    if (tilKss != null) tilKss.setError(result.errorMessage != null ? result.errorMessage : "Ошибка проверки образца");
                    return;
                }
                // Only a confirmed existing sample advances, and only while the fields still hold
                // the checked number and a valid step; after an edit the re-enabled button checks
                // again. A missing sample shows the number in the inline error.
                if (result.exists) {
                    if (tilKss != null) tilKss.setError(null);
                    if (!sampleNumber.equals(editKssNumber.getText().toString().trim()) || !isStepValid()) return;
                    proceedToStep2();
                } else {
                    Log.i(TAG, "kss_check: exists=false sampleNumber=" + sampleNumber + " not in DB");
                    if (tilKss != null) tilKss.setError("КСС с номером " + sampleNumber + " не найден в БД");
                }
            });
        });
    }

    /** Saves draft, then opens KssInput2Activity. Keeps KssInput1Activity on the back stack. */
    private void proceedToStep2() {
        // Saves the current fields as step 1 first, so the reload below sees the latest kss data
        // and any merged auth. If no draft can be loaded, nothing opens.
        saveDraftSilent();
        KssTrainerSession session = draftStorage.loadDraft();
        if (session == null) return;
        // Identical to the loaded session except that the step is 2, which marks where a resumed
        // draft continues.
        KssTrainerSession updated = new KssTrainerSession(
                session.getSessionId(),
                session.getStartedAtMillis(),
                2,
                session.getKss(),
                session.getTransducer(),
                session.getSetupSample(),
                session.getDefects(),
                session.getAttemptId(),
                session.getAttemptCreatedAtMillis(),
                session.getDurationSec(),
                session.isUploadInProgress(),
                session.isUploaded(),
                session.getLastUploadError(),
                session.getLastVerificationJson(),
                session.getLastVerificationUpdatedAt(),
                session.getCandidateId(),
                session.getAuthToken(),
                session.getAuthFullName(),
                session.getLaunchMode());
        draftStorage.saveDraft(updated);
        // This screen is not finished, so Back from step 2 returns here with the fields intact.
        startActivity(new Intent(this, KssInput2Activity.class));
    }

    private void ensureBaseUrl() {
        try {
            // getIdentifier returns 0 when no such string resource exists. A missing or blank
            // value leaves the TrainerAPI base URL unchanged, and any lookup exception is ignored.
            int resId = getResources().getIdentifier("trainer_api_base_url", "string", getPackageName());
            if (resId != 0) {
                String url = getString(resId);
                if (url != null && !url.trim().isEmpty()) {
                    TrainerAPI.setBaseUrl(url.trim());
                }
            }
        } catch (Exception ignored) {}
    }

    @Override
    protected void onDestroy() {
        // shutdown accepts no new tasks but lets a running check complete. Its UI callback then
        // returns at once on the destroyed screen.
        executor.shutdown();
        super.onDestroy();
    }
}
