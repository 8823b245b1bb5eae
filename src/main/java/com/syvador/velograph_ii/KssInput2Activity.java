/*
 * Collects the probe data for step 2 of a three-step KSS form: a serial number, a nominal angle
 * and a frequency. The fields are filled from the stored KssTrainerSession draft. onPause writes
 * them back into the draft with the step set to 2. Next sends the serial to TrainerAPI.probeExists
 * on a single background thread, and the shared probeCheckRunning flag keeps the button disabled
 * until the result returns. Only when the probe exists and the serial has not changed during the
 * check does the draft get step 3 and KssInput3Activity open.
 */
package com.syvador.velograph_ii;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class KssInput2Activity extends Activity {

    private static final String TAG = "KssInput2";
    private EditText editSerialNumber;
    private EditText editNominalAngle;
    private EditText editFrequency;
    private Button buttonNext;

    /**
     * One worker thread, so server checks run one at a time and off the UI thread. onDestroy shuts
     * it down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private KssDraftStorage draftStorage;
    /**
     * Set once in onCreate. When true, Done on the keyboard never advances, and only the Next
     * button can start the check.
     */
    private boolean requireGreenButtonToAdvance = false;
    /** True while the probe check runs; keeps the Next button disabled. */
    private boolean probeCheckRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kss_input2);

        draftStorage = new KssDraftStorage(this);

        editSerialNumber = findViewById(R.id.edit_serial_number);
        editNominalAngle = findViewById(R.id.edit_nominal_angle);
        editFrequency = findViewById(R.id.edit_frequency);

        // Restrict serial number input to numbers only
        editSerialNumber.setFilters(new InputFilter[] { new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                boolean onlyDigits = true;
                for (int i = start; i < end; i++) {
                    if (!Character.isDigit(source.charAt(i))) {
                        onlyDigits = false;
                        break;
                    }
                }
                if (onlyDigits)
                    return null;
                StringBuilder sb = new StringBuilder();
                for (int i = start; i < end; i++) {
                    if (Character.isDigit(source.charAt(i))) {
                        sb.append(source.charAt(i));
                    }
                }
                return sb.toString();
            }
        } });

        // Загружаем существующие данные, если они есть
        KssTrainerSession session = draftStorage.loadDraft();
        // The text watchers are added further down, so this prefill does not trigger
        // updateNextButtonState. The call at the end of onCreate sets the first button state
        // instead. The angle and frequency fields stay empty when their stored values are null.
        if (session != null && session.getTransducer() != null) {
            KssTrainerSession.KssTransducerData transducer = session.getTransducer();
            editSerialNumber.setText(transducer.serialNumber != null ? transducer.serialNumber : "");
            if (transducer.nominalAngleDeg != null) {
                editNominalAngle.setText(String.valueOf(transducer.nominalAngleDeg));
            }
            if (transducer.frequencyMHz != null) {
                editFrequency.setText(String.valueOf(transducer.frequencyMHz));
            }
        }

        // При возобновляемой аттестации или в режиме сертификации переход только по зеленой кнопке
        AttestationActiveSessionStorage activeStorage = new AttestationActiveSessionStorage(this);
        // A resumable attestation or a certification-mode session both switch off advancing with
        // Done on the keyboard.
        requireGreenButtonToAdvance = activeStorage.canResume() || (session != null && session.isCertificationMode());
        
        // Пишем флаг, что пользователь находится на Шаге 2
        if (activeStorage.canResume()) {
            // The step is recorded in the active attestation only when there is one to resume.
            activeStorage.setStep(2);
        }

        setupEditorActions();

        View includeHeader = findViewById(R.id.include_form_header);
        View includeActions = findViewById(R.id.include_form_actions);

        TextView headerTitle = includeHeader.findViewById(R.id.form_title);
        headerTitle.setText("ПЭП");
        TextView stepIndicator = includeHeader.findViewById(R.id.form_step_indicator);
        stepIndicator.setVisibility(View.VISIBLE);
        stepIndicator.setText("Шаг 2 из 3");

        // Both back controls only finish the screen. The entered values are still written to the
        // draft, because onPause saves them.
        includeHeader.findViewById(R.id.button_back).setOnClickListener(v -> {
            Log.i(TAG, "button_back: pressed, finishing to previous step");
            finish();
        });

        Button buttonBack = includeActions.findViewById(R.id.button_secondary);
        buttonBack.setText("Назад");
        buttonBack.setVisibility(View.VISIBLE);
        buttonBack.setOnClickListener(v -> {
            Log.i(TAG, "button_back: pressed, finishing to previous step");
            finish();
        });

        buttonNext = includeActions.findViewById(R.id.button_primary);
        buttonNext.setText("Далее");
        buttonNext.setOnClickListener(v -> onNext());

        // Setup Error clearing
        TextInputLayout tilSerial = findViewById(R.id.til_serial);
        // Only the serial field clears the serial error. All three fields recompute the button
        // state.
        TextWatcher globalWatcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                if (tilSerial != null) {
                    tilSerial.setError(null);
                }
                updateNextButtonState();
            }
        };
        editSerialNumber.addTextChangedListener(globalWatcher);
        editNominalAngle.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { updateNextButtonState(); }
        });
        editFrequency.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { updateNextButtonState(); }
        });

        updateNextButtonState();
    }

    private boolean isStepValid() {
        // Only the serial is required. An empty angle or frequency still counts as valid and is
        // saved as null.
        return !TextUtils.isEmpty(editSerialNumber.getText().toString().trim());
    }

    private void updateNextButtonState() {
        boolean valid = isStepValid();
        String serialNumber = editSerialNumber.getText().toString().trim();
        Log.d(TAG, "fields: serialNumber=" + (serialNumber.isEmpty() ? "empty" : "set") + " valid=" + valid);
        // Enabled needs both a valid serial and no running check. Alpha reflects validity only, so
        // during a check the button is disabled but stays fully opaque.
        buttonNext.setEnabled(valid && !probeCheckRunning);
        buttonNext.setAlpha(valid ? 1.0f : 0.5f);
    }

    private void setupEditorActions() {
        setImeListener(editSerialNumber, false);
        setImeListener(editNominalAngle, false);
        setImeListener(editFrequency, true); // Done on the last field advances to the next step
    }

    private void setImeListener(EditText field, boolean isLastField) {
        field.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                // Moves focus to the next field below. If there is none, focus stays put, but the
                // action is still consumed.
                View nextField = v.focusSearch(View.FOCUS_DOWN);
                if (nextField != null) {
                    nextField.requestFocus();
                }
                return true;
            } else if (actionId == EditorInfo.IME_ACTION_DONE) {
                v.clearFocus();
                hideKeyboard(v);

                // Done advances only from the frequency field. It uses the same checks as the Next
                // button, so it cannot start a second check while one is running.
                if (!requireGreenButtonToAdvance && isLastField && isStepValid() && !probeCheckRunning) {
                    onNext();
                }
                return true;
            }
            // Other IME actions are left to the default handling.
            return false;
        });
    }

    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveDraftSilent();
    }

    private void saveDraftSilent() {
        String serialNumber = editSerialNumber.getText().toString().trim();
        Double nominalAngle = null;
        Double frequency = null;

        // An empty or unparseable angle is stored as null rather than failing the save. For
        // example, "4,5" throws NumberFormatException, so the stored angle is null.
        try {
            String val = editNominalAngle.getText().toString().trim();
            if (!val.isEmpty())
                nominalAngle = Double.parseDouble(val);
        } catch (NumberFormatException ignored) {
        }

        try {
            String val = editFrequency.getText().toString().trim();
            if (!val.isEmpty())
                frequency = Double.parseDouble(val);
        } catch (NumberFormatException ignored) {
        }

        KssTrainerSession.KssTransducerData transducer = new KssTrainerSession.KssTransducerData(
                serialNumber,
                nominalAngle,
                frequency);

        // With no stored draft, nothing is saved and the entered values are lost when the screen
        // closes.
        KssTrainerSession currentSession = draftStorage.loadDraft();
        if (currentSession == null)
            return;

        // Сохраняем текущий активный шаг как 2
        KssTrainerSession newSession = new KssTrainerSession(
                currentSession.getSessionId(),
                currentSession.getStartedAtMillis(),
                2,
                currentSession.getKss(),
                transducer,
                currentSession.getSetupSample(),
                currentSession.getDefects(),
                currentSession.getAttemptId(),
                currentSession.getAttemptCreatedAtMillis(),
                currentSession.getDurationSec(),
                currentSession.isUploadInProgress(),
                currentSession.isUploaded(),
                currentSession.getLastUploadError(),
                currentSession.getLastVerificationJson(),
                currentSession.getLastVerificationUpdatedAt(),
                currentSession.getCandidateId(),
                currentSession.getAuthToken(),
                currentSession.getAuthFullName(),
                currentSession.getLaunchMode());
        draftStorage.saveDraft(newSession);
    }

    private void onNext() {
        // Clear previous errors
        TextInputLayout tilSerial = findViewById(R.id.til_serial);
        if (tilSerial != null) {
            tilSerial.setError(null);
        }
        
        String probeNumberStr = editSerialNumber.getText().toString().trim();
        
        if (TextUtils.isEmpty(probeNumberStr)) {
            if (tilSerial != null) {
                tilSerial.setError("Введите серийный номер ПЭП");
            }
            return;
        }

        Log.i(TAG, "button_next: pressed, validating and checking probe");
        // Set before the background task starts, so any text edit during the check runs
        // updateNextButtonState and keeps the button disabled.
        probeCheckRunning = true;
        buttonNext.setEnabled(false);
        buttonNext.setText("Проверяем…");

        // Refreshes the API base URL from resources before the request is sent.
        ensureBaseUrl();
        // The background task gets the application context rather than the activity, so the
        // request does not depend on this screen.
        final Context appCtx = getApplicationContext();
        executor.execute(() -> {
            TrainerAPI.SampleExistsResult result = TrainerAPI.probeExists(appCtx, probeNumberStr);
            runOnUiThread(() -> {
                // A screen left with Back while the check ran opens no step.
                if (isFinishing() || isDestroyed()) return;
                probeCheckRunning = false;
                // The button is re-enabled and its label restored, then the state is recomputed at
                // once. That disables the button again if the serial was cleared during the check.
                buttonNext.setEnabled(true);
                buttonNext.setText("Далее");
                updateNextButtonState();
                // Checked first, so an authorization failure shows both the field error and a long
                // toast, whatever ok and exists say.
                if (result.authRequired) {
                    Log.w(TAG, "pep_check: 401 unauthorized");
                    if (tilSerial != null) {
                        tilSerial.setError("Нет доступа к серверу: требуется авторизация");
                    }
                    Toast.makeText(this, result.errorMessage != null ? result.errorMessage : "Требуется авторизация", Toast.LENGTH_LONG).show();
                    return;
                }
                // Any other failure shows the server message, or a fallback text, under the serial
                // field. The screen stays on step 2.
                if (!result.ok) {
                    Log.w(TAG, "pep_check: error ok=false msg=" + (result.errorMessage != null ? result.errorMessage : ""));
                    if (tilSerial != null) {
                        tilSerial.setError(result.errorMessage != null ? result.errorMessage : "Ошибка проверки ПЭП");
                    }
                    return;
                }
                // A successful check that does not find the serial keeps the user here, with the
                // serial named in the error.
                if (!result.exists) {
                    Log.i(TAG, "pep_check: exists=false probeNumber=" + probeNumberStr + " not in DB");
                    if (tilSerial != null) {
                        tilSerial.setError("ПЭП с номером " + probeNumberStr + " не найден в БД");
                    }
                    return;
                }
                if (tilSerial != null) {
                    tilSerial.setError(null);
                }
                // A serial edited while the check ran is not checked yet; the re-enabled button
                // checks it.
                if (!probeNumberStr.equals(editSerialNumber.getText().toString().trim()))
                    return;
                proceedToStep3();
            });
        });
    }

    private void proceedToStep3() {
        // First writes the current fields with step 2. It then reloads that draft and writes it
        // again with step 3, so the transducer data moved forward is the one just saved.
        saveDraftSilent();

        KssTrainerSession updatedSession = draftStorage.loadDraft();
        // Without a draft, the step is not advanced and the next screen is not opened.
        if (updatedSession == null)
            return;

        KssTrainerSession newSession = new KssTrainerSession(
                updatedSession.getSessionId(),
                updatedSession.getStartedAtMillis(),
                3, // explicitly set step 3
                updatedSession.getKss(),
                updatedSession.getTransducer(),
                updatedSession.getSetupSample(),
                updatedSession.getDefects(),
                updatedSession.getAttemptId(),
                updatedSession.getAttemptCreatedAtMillis(),
                updatedSession.getDurationSec(),
                updatedSession.isUploadInProgress(),
                updatedSession.isUploaded(),
                updatedSession.getLastUploadError(),
                updatedSession.getLastVerificationJson(),
                updatedSession.getLastVerificationUpdatedAt(),
                updatedSession.getCandidateId(),
                updatedSession.getAuthToken(),
                updatedSession.getAuthFullName(),
                updatedSession.getLaunchMode());
        draftStorage.saveDraft(newSession);

        // This activity is not finished here, so going back from step 3 returns to this screen
        // with its fields intact.
        Intent nextIntent = new Intent(this, KssInput3Activity.class);
        startActivity(nextIntent);
    }

    private void ensureBaseUrl() {
        try {
            // getIdentifier returns 0 when no string resource with this name exists. In that case,
            // or with a blank value or any exception, TrainerAPI keeps its current base URL.
            int id = getResources().getIdentifier("trainer_api_base_url", "string", getPackageName());
            if (id != 0) {
                String url = getString(id);
                if (url != null && !url.trim().isEmpty()) {
                    TrainerAPI.setBaseUrl(url.trim());
                }
            }
        } catch (Exception ignored) {}
    }

    @Override
    protected void onDestroy() {
        // shutdown stops new tasks but lets a check that is already running finish. Its UI
        // callback may still be posted, and returns at once on the destroyed screen.
        executor.shutdown();
        super.onDestroy();
    }
}
