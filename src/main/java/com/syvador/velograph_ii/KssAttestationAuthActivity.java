/*
 * Sign-in screen for a certification candidate. It checks a full name and a 4-digit PIN, then
 * sends them on a background thread to TrainerAPI.authCandidate. On success it stores the token,
 * candidate id and name in private preferences, starts a fresh session and opens the first input
 * screen. The static helpers let other screens read and clear that stored sign-in; consumeAuthData
 * only reads, so clearAuthPrefs has to be called separately. Results reach the views through
 * runOnUiThread, and the single-thread executor is shut down in onDestroy.
 */
package com.syvador.velograph_ii;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Экран авторизации кандидата для аттестации.
 * Отправляет ФИО + PIN через TrainerAPI, сохраняет результат в SharedPreferences.
 * После успеха переход на KssInput1Activity.
 */
public class KssAttestationAuthActivity extends Activity {

    private static final String TAG = "KssAttestationAuth";
    /** Тег диагностики авторизации аттестации. */
    private static final String TAG_DIAG = "KSS_CERT_AUTH";
    private static final String PREFS_NAME = "KssAttestationAuth";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_CANDIDATE_ID = "candidateId";
    private static final String KEY_FULL_NAME = "fullName";

    /** Сохранить данные после успешного auth_candidate. */
    public static void saveAuthSuccess(Activity activity, String candidateId, String token, String fullName) {
        // apply() writes to disk in the background, but reads through the same preferences in this
        // process see the new values at once.
        activity.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .edit()
                .putString(KEY_CANDIDATE_ID, candidateId)
                .putString(KEY_TOKEN, token)
                .putString(KEY_FULL_NAME, fullName)
                .apply();
        // Logs only whether the name and token are present, not their contents.
        Log.i("KSS_CERT_SESSION", "saved fioPresent=" + (fullName != null && !fullName.isEmpty())
                + " candidateId=" + (candidateId != null ? candidateId : "-") + " tokenPresent=" + (token != null && !token.isEmpty()));
    }

    /** Данные аттестации после успешной авторизации. */
    public static class AttestationAuthData {
        public String token;
        public String candidateId;
        public String fullName;
    }

    /**
     * Читает сохранённые данные авторизации и возвращает их. Не очищает SharedPreferences.
     * Очистка выполняется через clearAuthPrefs.
     *
     * @return AttestationAuthData с token, candidateId, fullName или null, если авторизации не было
     */
    public static AttestationAuthData consumeAuthData(Context context) {
        // Preferences are reached through the application context, whatever kind of context the
        // caller passes.
        context = context.getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        AttestationAuthData out = new AttestationAuthData();
        out.candidateId = prefs.getString(KEY_CANDIDATE_ID, null);
        out.token = prefs.getString(KEY_TOKEN, null);
        out.fullName = prefs.getString(KEY_FULL_NAME, null);
        // Returns null only when all three keys are missing; a partial entry still returns an
        // object with some null fields.
        if (out.token == null && out.candidateId == null && out.fullName == null) {
            return null;
        }
        Log.d(TAG, "Read auth data candidateId=" + out.candidateId + " tokenPresent=" + (out.token != null && !out.token.isEmpty()));
        return out;
    }

    /**
     * Сбрасывает сохранённые token/candidateId/fullName.
     */
    public static void clearAuthPrefs(Context context) {
        context.getApplicationContext().getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .edit()
                .remove(KEY_TOKEN)
                .remove(KEY_CANDIDATE_ID)
                .remove(KEY_FULL_NAME)
                .apply();
        Log.i("KSS_CERT_SESSION", "clearAuthPrefs called (upload success)");
    }

    private EditText fullNameEditText;
    private EditText pinEditText;
    private TextView textError;
    private Button buttonStart;
    /**
     * One worker thread, so auth requests run one at a time and in the order submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kss_attestation_auth);

        fullNameEditText = findViewById(R.id.fullNameEditText);
        pinEditText = findViewById(R.id.pinEditText);
        textError = findViewById(R.id.text_error);
        buttonStart = findViewById(R.id.button_start);

        // Caps the field at four characters; the digits-only rule is checked separately in
        // isFormValid.
        pinEditText.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(4)
        });

        // Done в PIN → скрыть клавиатуру
        pinEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE) {
                hideKeyboard(v);
                return true;
            }
            return false;
        });

        TextWatcher formWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Re-evaluates the button after every edit to either field.
                updateStartButtonState();
            }
        };
        fullNameEditText.addTextChangedListener(formWatcher);
        pinEditText.addTextChangedListener(formWatcher);

        View headerInclude = findViewById(R.id.include_form_header);
        ((TextView) headerInclude.findViewById(R.id.form_title)).setText(getString(R.string.kss_attestation_auth_title));
        View backButton = headerInclude.findViewById(R.id.button_back);
        backButton.setOnClickListener(v -> {
            Log.i(TAG, "button_back: pressed, finishing");
            finish();
        });

        buttonStart.setOnClickListener(v -> onStartClicked());

        View linkResend = findViewById(R.id.link_resend_results);
        if (linkResend != null) {
            linkResend.setOnClickListener(v -> {
                Intent intent = new Intent(this, AttestationResendActivity.class);
                startActivity(intent);
            });
        }

        updateStartButtonState();
    }

    private boolean isFormValid() {
        String fullName = fullNameEditText.getText().toString().trim();
        String pin = pinEditText.getText().toString().trim();
        // Both values are trimmed first; for example, "abcd" (4 characters) fails the name rule,
        // and "12a4" fails the four-digit rule.
        return fullName.length() >= 5 && pin.length() == 4 && pin.matches("\\d{4}");
    }

    private void updateStartButtonState() {
        boolean valid = isFormValid();
        String fullName = fullNameEditText.getText().toString().trim();
        String pin = pinEditText.getText().toString().trim();
        Log.d(TAG, "fields: fullNameLen=" + fullName.length() + " pinLen=" + pin.length() + " valid=" + valid);
        buttonStart.setEnabled(valid);
        // The disabled state is also shown by dimming the button to half opacity.
        buttonStart.setAlpha(valid ? 1f : 0.5f);
    }

    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void onStartClicked() {
        String fullName = fullNameEditText.getText().toString().trim();
        String pin = pinEditText.getText().toString().trim();

        Log.i(TAG, "button_start: pressed, fullNameLen=" + fullName.length() + " pinLen=" + pin.length());

        textError.setVisibility(View.GONE);

        // The same rules as isFormValid are checked again here, so a failed check shows the inline
        // message and a toast instead of doing nothing.
        if (fullName.length() < 5) {
            textError.setText(R.string.kss_attestation_err_fio);
            textError.setVisibility(View.VISIBLE);
            Toast.makeText(this, R.string.kss_attestation_err_fio, Toast.LENGTH_SHORT).show();
            return;
        }
        if (pin.length() != 4 || !pin.matches("\\d{4}")) {
            textError.setText(R.string.kss_attestation_err_pin);
            textError.setVisibility(View.VISIBLE);
            Toast.makeText(this, R.string.kss_attestation_err_pin, Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabled while the request is in flight so that repeated taps do not send duplicate
        // requests; it is re-enabled when the response arrives, whatever the outcome.
        buttonStart.setEnabled(false);
        Log.i(TAG_DIAG, "authRequestStart fullNameLen=" + fullName.length() + " pinLen=" + pin.length());

        // URL берётся из ресурса trainer_api_base_url, если он задан
        ensureBaseUrl();

        executor.execute(() -> {
            // The network call runs on the executor thread, off the UI thread.
            TrainerAPI.AuthCandidateResult result = TrainerAPI.authCandidate(fullName, pin);

            // Handling the result touches views, so it is posted back to the UI thread.
            runOnUiThread(() -> {
                buttonStart.setEnabled(true);
                Log.i(TAG_DIAG, "authResponseOk=" + result.isOk() + " httpCode=" + result.code
                        + " candidateId=" + (result.candidateId != null ? result.candidateId : "-") + " tokenPresent=" + (result.token != null && !result.token.isEmpty()) + " tokenLen=" + (result.token != null ? result.token.length() : 0));
                if (result.isOk()) {
                    // On success, the following are set up in order: the stored sign-in, a new
                    // active session holding the PIN at step 0, an emptied draft and the active
                    // flag. The first input screen then opens; this screen is not finished, so
                    // Back returns here.
                    saveAuthSuccess(this, result.candidateId, result.token, fullName);
                    com.syvador.velograph_ii.AttestationActiveSessionStorage session = new com.syvador.velograph_ii.AttestationActiveSessionStorage(this);
                    session.markStarted(null);
                    session.setPinFromPlain(pin);
                    session.setStep(0);
                    new com.syvador.velograph_ii.KssDraftStorage(this).clearDraft();
                    com.syvador.velograph_ii.KssTrainerSessionManager.setKssActive(true);
                    Intent intent = new Intent(this, KssInput1Activity.class);
                    startActivity(intent);
                    return;
                } else {
                    // The server's message is preferred, and a generic string is used when none
                    // came back.
                    String msg = result.errorMessage != null
                            ? result.errorMessage
                            : getString(R.string.kss_attestation_err_auth);
                    textError.setText(msg);
                    textError.setVisibility(View.VISIBLE);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    private void ensureBaseUrl() {
        // Any failure during the lookup is swallowed, so sign-in goes ahead with the base URL
        // TrainerAPI already has.
        try {
            // Looks the string resource up by name at runtime; 0 means no such resource exists,
            // and a blank value is also ignored.
            int resId = getResources().getIdentifier("trainer_api_base_url", "string", getPackageName());
            if (resId != 0) {
                String url = getString(resId);
                if (url != null && !url.trim().isEmpty()) {
                    TrainerAPI.setBaseUrl(url.trim());
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the executor from taking new work; a request that is already running is not
        // interrupted.
        executor.shutdown();
        super.onDestroy();
    }
}
