/*
 * Collects the third step of the KSS scenario (the setup sample's number, optional thickness,
 * reflector type, and either a hole diameter or a notch width and height) and then opens
 * VelographII_act in trainer mode. onCreate restores saved values from KssDraftStorage. It wires
 * every field to updateNextButtonState, so the primary button is enabled only while isStepValid
 * holds. It also moves the attestation step counter in AttestationActiveSessionStorage. The
 * primary button, or Done on the last visible field outside attestation, runs onNext, which
 * repeats the checks with error messages; proceedToDefectoscope then saves the draft at step 4 and
 * starts the next screen.
 */
package com.syvador.velograph_ii;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Locale;

/**
 * Окно 3 сценария КСС-курса (настроечный образец).
 * Отображает: номер образца (обязательно), толщину (информационно),
 * тип отражателя, диаметр отверстия / размеры зарубки.
 * При нажатии «Далее» сохраняет черновик и переходит на ВелоГраф.
 */
public class KssInput3Activity extends Activity {

    /**
     * Used for the info logs; updateNextButtonState logs under the same literal text.
     */
    private static final String TAG = "KssInput3";

    private KssDraftStorage draftStorage;
    private EditText editSampleNumber;
    private EditText editSampleThickness;
    private RadioGroup radioReflectorType;
    private LinearLayout layoutReflectorDiameter;
    private LinearLayout layoutReflectorNotch;
    private EditText editReflectorDiameter;
    private EditText editReflectorNotchWidth;
    private EditText editReflectorNotchHeight;
    private Button buttonNext;
    /**
     * Set once in onCreate. When true, Done on the last field only hides the keyboard, and the
     * user must press the primary button to advance.
     */
    private boolean requireGreenButtonToAdvance = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kss_input3);
        // Must exist before the draft restore below, and before saveDraftSilent or
        // proceedToDefectoscope can run.
        draftStorage = new KssDraftStorage(this);

        editSampleNumber = findViewById(R.id.edit_sample_number);
        editSampleThickness = findViewById(R.id.edit_sample_thickness);
        radioReflectorType = findViewById(R.id.radio_reflector_type);
        layoutReflectorDiameter = findViewById(R.id.layout_reflector_diameter);
        layoutReflectorNotch = findViewById(R.id.layout_reflector_notch);
        editReflectorDiameter = findViewById(R.id.edit_reflector_diameter);
        editReflectorNotchWidth = findViewById(R.id.edit_reflector_notch_width);
        editReflectorNotchHeight = findViewById(R.id.edit_reflector_notch_height);

        // Registered before the draft is restored, so the check() calls below also fire it. It
        // first clears the inactive mode's fields, and the restore fills the saved sizes
        // afterwards, so those values survive. It can also run while buttonNext is still null,
        // which is why updateNextButtonState tolerates a missing button.
        radioReflectorType.setOnCheckedChangeListener((group, checkedId) -> {
            updateReflectorFieldsVisibility();
            // Очищаем поля диаметра/зарубки при переключении, чтобы не переносить значение в другой режим.
            if (checkedId == R.id.radio_reflector_notch) {
                editReflectorDiameter.setText("");
            } else {
                editReflectorNotchWidth.setText("");
                editReflectorNotchHeight.setText("");
            }
            updateNextButtonState();
        });

        // Загружаем существующий draft (если пользователь возвращается назад — там уже данные)
        KssTrainerSession draft = draftStorage.loadDraft();
        // Stored codes map back to radio buttons: FSD selects the ПДО button, SDH selects the БЦО
        // button, and any other value, including null, selects the notch button.
        if (draft != null && draft.getSetupSample() != null) {
            KssTrainerSession.KssSetupSampleData s = draft.getSetupSample();
            editSampleNumber.setText(s.sampleNumber != null ? s.sampleNumber : "");
            if (s.sampleThicknessMm != null) {
                // Restored numbers are shown with two decimals, so a saved thickness of 12.5
                // appears as "12.50".
                editSampleThickness.setText(formatDecimal(s.sampleThicknessMm));
            }
            if ("FSD".equals(s.reflectorType)) {
                radioReflectorType.check(R.id.radio_reflector_pdo);
            } else if ("SDH".equals(s.reflectorType)) {
                radioReflectorType.check(R.id.radio_reflector_bco);
            } else {
                radioReflectorType.check(R.id.radio_reflector_notch);
            }
            if (s.holeDiameterMm != null) {
                editReflectorDiameter.setText(formatDecimal(s.holeDiameterMm));
            }
            if (s.notchWidthMm != null) {
                editReflectorNotchWidth.setText(formatDecimal(s.notchWidthMm));
            }
            if (s.notchHeightMm != null) {
                editReflectorNotchHeight.setText(formatDecimal(s.notchHeightMm));
            }
        } else {
            // With no saved sample, notch mode is the default, which matches the fallback in
            // getReflectorTypeCode.
            radioReflectorType.check(R.id.radio_reflector_notch);
        }

        AttestationActiveSessionStorage storage = new AttestationActiveSessionStorage(this);
        // В аттестации переход только по кнопке «Далее»:
        // если есть активная сессия аттестации
        // или КСС-сессия идёт в режиме сертификации.
        requireGreenButtonToAdvance = storage.canResume()
                || (draft != null && draft.isCertificationMode());
        // The attestation step is set to 3 only when a session can be resumed;
        // proceedToDefectoscope later moves it to 4.
        if (storage.canResume()) {
            storage.setStep(3);
        }
        // Called explicitly so the visible size group matches the checked button whether or not
        // the change listener ran during the restore.
        updateReflectorFieldsVisibility();

        setupEditorActions();
        // Shared watcher for the sample number: it clears any error onNext placed on the number
        // layout and then re-evaluates the button.
        TextWatcher tw = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // onNext puts every message, including reflector-size messages, on this layout,
                // but only edits to the sample number clear it before the next press.
                TextInputLayout til = findViewById(R.id.til_sample_number);
                if (til != null) til.setError(null);
                updateNextButtonState();
            }
        };
        editSampleNumber.addTextChangedListener(tw);
        // Thickness never takes part in isStepValid; this watcher only refreshes the button state
        // and its log line.
        editSampleThickness.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { updateNextButtonState(); }
        });
        editReflectorDiameter.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { updateNextButtonState(); }
        });
        editReflectorNotchWidth.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { updateNextButtonState(); }
        });
        editReflectorNotchHeight.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { updateNextButtonState(); }
        });

        View headerInclude = findViewById(R.id.include_form_header);
        View actionsInclude = findViewById(R.id.include_form_actions);

        // Header and action views live inside include layouts, so they are looked up under the
        // include roots rather than the activity.
        TextView formTitle = headerInclude.findViewById(R.id.form_title);
        formTitle.setText("Настроечный образец");

        TextView formStepIndicator = headerInclude.findViewById(R.id.form_step_indicator);
        formStepIndicator.setVisibility(View.VISIBLE);
        formStepIndicator.setText("Шаг 3 из 3");

        // Both the header back arrow and the secondary button just finish, returning to the
        // previous step without writing the current fields to the draft.
        View btnBack = headerInclude.findViewById(R.id.button_back);
        btnBack.setOnClickListener(v -> {
            Log.i(TAG, "button_back: pressed, finishing to previous step");
            finish();
        });

        ((Button) actionsInclude.findViewById(R.id.button_secondary)).setText("Назад");
        actionsInclude.findViewById(R.id.button_secondary).setVisibility(View.VISIBLE);
        actionsInclude.findViewById(R.id.button_secondary).setOnClickListener(v -> {
            Log.i(TAG, "button_back: pressed, finishing to previous step");
            finish();
        });

        // buttonNext is assigned last, so the call below is the first one that actually sets its
        // enabled state.
        buttonNext = actionsInclude.findViewById(R.id.button_primary);
        buttonNext.setText("Далее");
        buttonNext.setOnClickListener(v -> onNext());
        updateNextButtonState();
    }

    /**
     * Same checks as onNext, but without messages. The number must be non-empty and in
     * KssSampleNumberInput format; then for NOTCH both width and height must parse, otherwise the
     * diameter must. Values are only parsed, so "3,5" counts as valid, and so do zero and negative
     * numbers.
     */
    private boolean isStepValid() {
        String sampleNumber = editSampleNumber.getText().toString().trim();
        if (TextUtils.isEmpty(sampleNumber)) return false;
        if (!KssSampleNumberInput.isValidFormat(sampleNumber)) return false;
        String reflectorType = getReflectorTypeCode();
        if ("NOTCH".equals(reflectorType)) {
            String w = editReflectorNotchWidth.getText().toString().trim();
            String h = editReflectorNotchHeight.getText().toString().trim();
            if (w.isEmpty() || h.isEmpty()) return false;
            try {
                parseDecimal(w);
                parseDecimal(h);
            } catch (NumberFormatException e) {
                return false;
            }
            return true;
        }
        String diam = editReflectorDiameter.getText().toString().trim();
        if (diam.isEmpty()) return false;
        try {
            parseDecimal(diam);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * Also reached from the radio listener and from the watchers. The null checks let early calls
     * made before buttonNext exists simply log.
     */
    private void updateNextButtonState() {
        boolean valid = isStepValid();
        String sample = (editSampleNumber != null ? editSampleNumber.getText().toString().trim() : "");
        String reflType = getReflectorTypeCode();
        Log.d("KssInput3", "fields: sampleNumber=" + (sample.isEmpty() ? "empty" : sample) + " reflectorType=" + reflType + " valid=" + valid);
        if (buttonNext != null) {
            buttonNext.setEnabled(valid);
            // Half alpha dims the disabled button as a visual cue.
            buttonNext.setAlpha(valid ? 1.0f : 0.5f);
        }
    }

    /**
     * Only the diameter field and the notch height can trigger onNext via Done, because they are
     * the final inputs of the two modes.
     */
    private void setupEditorActions() {
        setImeListener(editSampleNumber, false);
        setImeListener(editSampleThickness, false);
        setImeListener(editReflectorDiameter, true); // последнее поле для ПДО/БЦО
        setImeListener(editReflectorNotchWidth, false);
        setImeListener(editReflectorNotchHeight, true); // последнее поле для NOTCH
    }

    private void setImeListener(EditText editText, boolean isLastField) {
        // Returning true consumes NEXT and DONE; any other action returns false so the default
        // handling still applies.
        editText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                // Moves focus to the next focusable view below; if there is none, focus stays
                // where it is.
                View next = v.focusSearch(View.FOCUS_DOWN);
                if (next != null) next.requestFocus();
                return true;
            }
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                v.clearFocus();
                hideKeyboard(v);
                // Вне аттестации Done на последнем поле сразу переходит дальше.
                if (!requireGreenButtonToAdvance && isLastField && isStepValid()) {
                    onNext();
                }
                return true;
            }
            return false;
        });
    }

    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 requests a plain hide with no conditions.
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Locale.US forces a dot separator, e.g. 2.5 becomes "2.50", which parseDecimal reads back
     * unchanged.
     */
    private static String formatDecimal(double v) {
        return String.format(Locale.US, "%.2f", v);
    }

    private void updateReflectorFieldsVisibility() {
        // The hidden group is set to GONE, so it takes no space in the layout.
        boolean notch = radioReflectorType.getCheckedRadioButtonId() == R.id.radio_reflector_notch;
        layoutReflectorNotch.setVisibility(notch ? View.VISIBLE : View.GONE);
        layoutReflectorDiameter.setVisibility(notch ? View.GONE : View.VISIBLE);
    }

    /**
     * An unchecked group (id -1) also falls through to NOTCH.
     */
    private String getReflectorTypeCode() {
        int id = radioReflectorType.getCheckedRadioButtonId();
        if (id == R.id.radio_reflector_pdo) return "FSD";
        if (id == R.id.radio_reflector_bco) return "SDH";
        return "NOTCH";
    }

    /**
     * Accepts a comma as the decimal separator, so "1,25" becomes 1.25. A null value yields 0, and
     * unparsable text throws NumberFormatException, which every caller catches.
     */
    private static double parseDecimal(String value) {
        if (value == null) return 0d;
        return Double.parseDouble(value.trim().replace(',', '.'));
    }

    /**
     * Builds the display label for the stored sample. For example, FSD with 2.0 gives "ПДО Ø2.00
     * мм", and NOTCH with 1 and 2 gives "Зарубка 1.00×2.00 мм". A missing size, or a type that
     * doesn't match it, gives an empty string.
     */
    private String buildReflectorSizeText(
            String reflectorType,
            Double diameterMm,
            Double notchWidthMm,
            Double notchHeightMm
    ) {
        if ("NOTCH".equals(reflectorType) && notchWidthMm != null && notchHeightMm != null) {
            return String.format(Locale.US, "Зарубка %s×%s мм", formatDecimal(notchWidthMm), formatDecimal(notchHeightMm));
        }
        if (("FSD".equals(reflectorType) || "SDH".equals(reflectorType)) && diameterMm != null) {
            String label = "FSD".equals(reflectorType) ? "ПДО" : "БЦО";
            return String.format(Locale.US, "%s Ø%s мм", label, formatDecimal(diameterMm));
        }
        return "";
    }

    /**
     * Writes the fields to the draft without reporting problems: empty or unparsable numbers
     * become null instead of failing. Only the active mode's sizes are read, so the other mode's
     * sizes are stored as null.
     */
    private void saveDraftSilent() {
        String numberStr = editSampleNumber.getText().toString().trim();
        Double thicknessMm = null;
        try {
            String t = editSampleThickness.getText().toString().trim().replace(',', '.');
            if (!t.isEmpty()) thicknessMm = Double.parseDouble(t);
        } catch (NumberFormatException ignored) { }
        String reflectorType = getReflectorTypeCode();
        Double holeDiameterMm = null;
        Double notchWidthMm = null;
        Double notchHeightMm = null;
        if ("NOTCH".equals(reflectorType)) {
            // Width and height share one try block. If the width fails to parse, the height is
            // never read and stays null; a valid width survives a bad height.
            try {
                String w = editReflectorNotchWidth.getText().toString().trim().replace(',', '.');
                String h = editReflectorNotchHeight.getText().toString().trim().replace(',', '.');
                if (!w.isEmpty()) notchWidthMm = Double.parseDouble(w);
                if (!h.isEmpty()) notchHeightMm = Double.parseDouble(h);
            } catch (NumberFormatException ignored) { }
        } else {
            try {
                String d = editReflectorDiameter.getText().toString().trim().replace(',', '.');
                if (!d.isEmpty()) holeDiameterMm = Double.parseDouble(d);
            } catch (NumberFormatException ignored) { }
        }
        String reflectorSize = buildReflectorSizeText(reflectorType, holeDiameterMm, notchWidthMm, notchHeightMm);
        KssTrainerSession.KssSetupSampleData setup = new KssTrainerSession.KssSetupSampleData(
                numberStr, thicknessMm, reflectorType, reflectorSize, holeDiameterMm, notchWidthMm, notchHeightMm
        );
        // The draft is loaded after the setup data is built, so every other field can be copied
        // over. With no draft, nothing is saved.
        KssTrainerSession draft = draftStorage.loadDraft();
        if (draft == null) return;
        // Only the step (3) and the setup sample change; every other constructor argument is
        // copied from the loaded draft in order.
        KssTrainerSession updated = new KssTrainerSession(
                draft.getSessionId(), draft.getStartedAtMillis(), 3,
                draft.getKss(), draft.getTransducer(), setup,
                draft.getDefects(), draft.getAttemptId(),
                draft.getAttemptCreatedAtMillis(), draft.getDurationSec(),
                draft.isUploadInProgress(), draft.isUploaded(),
                draft.getLastUploadError(), draft.getLastVerificationJson(),
                draft.getLastVerificationUpdatedAt(), draft.getCandidateId(),
                draft.getAuthToken(), draft.getAuthFullName(), draft.getLaunchMode()
        );
        draftStorage.saveDraft(updated);
    }

    /**
     * Clears the old error, then checks in order. The first failing check sets one message on the
     * sample-number layout and returns, so only one problem is shown at a time.
     */
    private void onNext() {
        TextInputLayout til = findViewById(R.id.til_sample_number);
        if (til != null) til.setError(null);
        String sampleNumberStr = editSampleNumber.getText().toString().trim();
        if (TextUtils.isEmpty(sampleNumberStr)) {
            if (til != null) til.setError("Введите номер образца");
            return;
        }
        if (!KssSampleNumberInput.isValidFormat(sampleNumberStr)) {
            if (til != null) til.setError(getString(R.string.kss_sample_number_format_error));
            return;
        }
        if ("NOTCH".equals(getReflectorTypeCode())) {
            String w = editReflectorNotchWidth.getText().toString().trim();
            String h = editReflectorNotchHeight.getText().toString().trim();
            if (w.isEmpty() || h.isEmpty()) {
                if (til != null) til.setError("Введите ширину и высоту зарубки, мм");
                return;
            }
            try {
                parseDecimal(w);
                parseDecimal(h);
            } catch (NumberFormatException e) {
                if (til != null) til.setError("Проверьте числовые поля зарубки");
                return;
            }
        } else {
            String d = editReflectorDiameter.getText().toString().trim();
            if (d.isEmpty()) {
                if (til != null) til.setError("Введите диаметр, мм");
                return;
            }
            try {
                parseDecimal(d);
            } catch (NumberFormatException e) {
                if (til != null) til.setError("Проверьте поле диаметра");
                return;
            }
        }
        Log.i(TAG, "KssInput3: validated locally, proceeding");
        // Reached only when the same conditions as isStepValid hold.
        proceedToDefectoscope();
    }

    private void proceedToDefectoscope() {
        // Saving first stores the setup sample. Reloading then makes getSetupSample return it, so
        // the copy below keeps it while the step becomes 4.
        saveDraftSilent();
        KssTrainerSession draft = draftStorage.loadDraft();
        // With no stored draft, the method returns before navigating, and the user stays on this
        // screen.
        if (draft == null) return;
        KssTrainerSession updated = new KssTrainerSession(
                draft.getSessionId(), draft.getStartedAtMillis(), 4,
                draft.getKss(), draft.getTransducer(), draft.getSetupSample(),
                draft.getDefects(), draft.getAttemptId(),
                draft.getAttemptCreatedAtMillis(), draft.getDurationSec(),
                draft.isUploadInProgress(), draft.isUploaded(),
                draft.getLastUploadError(), draft.getLastVerificationJson(),
                draft.getLastVerificationUpdatedAt(), draft.getCandidateId(),
                draft.getAuthToken(), draft.getAuthFullName(), draft.getLaunchMode()
        );
        draftStorage.saveDraft(updated);
        AttestationActiveSessionStorage storage = new AttestationActiveSessionStorage(this);
        // Keeps the attestation step in line with the draft's step, as onCreate does for step 3.
        if (storage.canResume()) storage.setStep(4);
        Intent intent = new Intent(KssInput3Activity.this, VelographII_act.class);
        intent.putExtra("trainer_mode", true);
        intent.putExtra("trainer_id", TrainerId.KSS.getId());
        startActivity(intent);
        // Finishing removes this screen from the back stack, so leaving the next screen does not
        // return here.
        finish();
    }
}
