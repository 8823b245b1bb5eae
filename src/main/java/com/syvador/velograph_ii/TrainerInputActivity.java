/*
 * Collects the probe serial number, nominal angle, frequency and optional SO-2/SO-3 sample
 * numbers, and validates them into a new TrainerSession. It then fetches the trainer config and
 * the probe data by serial on a worker thread. On success it copies the expected probe values into
 * the session, publishes it through TrainerSessionManager, opens VelographII_act in trainer mode
 * and closes itself. On failure it shows a toast and stays on the form. validateInput must succeed
 * before loadDataFromAPI, because the request reads session.serialNumber.
 */
package com.syvador.velograph_ii;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;

public class TrainerInputActivity extends Activity {
    
    private EditText editSerialNumber;
    private EditText editNominalAngle;
    private EditText editFrequency;
    private EditText editSampleSO2;
    private EditText editSampleSO3;
    /**
     * Made once per screen. It is filled in two stages: the form values in validateInput, then the
     * server values in onPostExecute.
     */
    private TrainerSession session;
    /** The running request and its dialog; both are ended in onDestroy if the screen closes first. */
    private ProgressDialog progress;
    private AsyncTask<String, Void, LoadDataResult> loadTask;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trainer_input);
        
        session = new TrainerSession();
        
        // Инициализация View
        editSerialNumber = (EditText) findViewById(R.id.edit_serial_number);
        editNominalAngle = (EditText) findViewById(R.id.edit_nominal_angle);
        editFrequency = (EditText) findViewById(R.id.edit_frequency);
        editSampleSO2 = (EditText) findViewById(R.id.edit_sample_so2);
        editSampleSO3 = (EditText) findViewById(R.id.edit_sample_so3);

        // The header and the action bar are included layouts, so their buttons and title are
        // looked up inside them rather than on the whole screen.
        View header = findViewById(R.id.include_form_header);
        View actions = findViewById(R.id.include_form_actions);
        TextView formTitle = (TextView) header.findViewById(R.id.form_title);
        formTitle.setText("Ввод параметров");
        header.findViewById(R.id.button_back).setOnClickListener(v -> finish());
        actions.findViewById(R.id.button_secondary).setVisibility(View.GONE);
        Button primary = (Button) actions.findViewById(R.id.button_primary);
        primary.setText("Начать");
        // Invalid input stops here with a message, and no request is sent.
        primary.setOnClickListener(v -> {
            if (validateInput()) {
                loadDataFromAPI();
            }
        });

        setupBackButton();
    }
    
    /**
     * Checks the fields in order and stops at the first failure, moving focus to that field. An
     * empty serial shows its error on the text input layout; the other errors are toasts.
     * Float.parseFloat ignores the locale, so "45,5" is rejected while "45.5" passes. "0" is
     * rejected by the greater-than-zero check.
     */
    private boolean validateInput() {
        String serialNumber = editSerialNumber.getText().toString().trim();
        String nominalAngleStr = editNominalAngle.getText().toString().trim();
        String frequencyStr = editFrequency.getText().toString().trim();
        String sampleSO2 = editSampleSO2.getText().toString().trim();
        String sampleSO3 = editSampleSO3.getText().toString().trim();

        TextInputLayout tilSerial = (TextInputLayout) findViewById(R.id.til_serial_number);
        // Clears the previous serial error first, so a corrected value does not keep the old
        // message. The layout may be missing, hence the null checks.
        if (tilSerial != null) tilSerial.setError(null);

        if (TextUtils.isEmpty(serialNumber)) {
            if (tilSerial != null) tilSerial.setError("Введите серийный номер ПЭП");
            editSerialNumber.requestFocus();
            return false;
        }
        
        if (TextUtils.isEmpty(nominalAngleStr)) {
            Toast.makeText(this, "Введите номинальный угол", Toast.LENGTH_SHORT).show();
            editNominalAngle.requestFocus();
            return false;
        }
        
        float nominalAngle;
        try {
            nominalAngle = Float.parseFloat(nominalAngleStr);
            if (nominalAngle <= 0) {
                Toast.makeText(this, "Угол должен быть больше 0", Toast.LENGTH_SHORT).show();
                editNominalAngle.requestFocus();
                return false;
            }
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Некорректное значение угла", Toast.LENGTH_SHORT).show();
            editNominalAngle.requestFocus();
            return false;
        }
        
        if (TextUtils.isEmpty(frequencyStr)) {
            Toast.makeText(this, "Введите частоту", Toast.LENGTH_SHORT).show();
            editFrequency.requestFocus();
            return false;
        }
        
        float frequency;
        try {
            frequency = Float.parseFloat(frequencyStr);
            if (frequency <= 0) {
                Toast.makeText(this, "Частота должна быть больше 0", Toast.LENGTH_SHORT).show();
                editFrequency.requestFocus();
                return false;
            }
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Некорректное значение частоты", Toast.LENGTH_SHORT).show();
            editFrequency.requestFocus();
            return false;
        }
        
        // The session is written only after every check passes. The sample numbers are optional,
        // and an empty one is stored as null.
        session.serialNumber = serialNumber;
        session.nominalAngleDeg = nominalAngle;
        session.frequencyMHz = frequency;
        session.sampleSO2Number = sampleSO2.isEmpty() ? null : sampleSO2;
        session.sampleSO3Number = sampleSO3.isEmpty() ? null : sampleSO3;
        
        return true;
    }
    
    /**
     * Carries both responses from the worker thread to onPostExecute in one object.
     */
    private static class LoadDataResult {
        final TrainerAPI.ConfigFetchResult configResult;
        final TrainerAPI.FetchResult transducerResult;
        LoadDataResult(TrainerAPI.ConfigFetchResult configResult, TrainerAPI.FetchResult transducerResult) {
            this.configResult = configResult;
            this.transducerResult = transducerResult;
        }
    }

    private void loadDataFromAPI() {
        try {
            // The base URL can be overridden by a string resource found by name. getIdentifier
            // returns 0 when the resource is absent, and a blank value is skipped as well, so
            // TrainerAPI keeps its current URL. Any exception during the lookup is ignored.
            int resId = getResources().getIdentifier("trainer_api_base_url", "string", getPackageName());
            if (resId != 0) {
                String url = getString(resId);
                if (url != null && !url.trim().isEmpty()) TrainerAPI.setBaseUrl(url.trim());
            }
        } catch (Exception ignored) {}
        // Not cancelable, so the form cannot be resubmitted while the requests run. It is
        // dismissed in onPostExecute, or in onDestroy when the screen closes first.
        progress = new ProgressDialog(this);
        progress.setMessage("Загрузка данных...");
        progress.setCancelable(false);
        progress.show();

        // This screen always sets up the SO-2/SO-3 calibration trainer, so the config request and
        // the session use its API id.
        final String trainerApiId = TrainerId.CALIBR_SO2_SO3.getApiId();
        final Context appContext = getApplicationContext();
        loadTask = new AsyncTask<String, Void, LoadDataResult>() {
            @Override
            protected LoadDataResult doInBackground(String... params) {
                // The two requests run one after the other on the same worker thread. The serial
                // number arrives as params[0], passed in by execute.
                TrainerAPI.ConfigFetchResult configResult = TrainerAPI.fetchTrainerConfig(appContext, trainerApiId);
                TrainerAPI.FetchResult transducerResult = TrainerAPI.fetchTransducerBySerial(appContext, params[0]);
                return new LoadDataResult(configResult, transducerResult);
            }
            
            @Override
            protected void onPostExecute(LoadDataResult result) {
                progress.dismiss();
                TrainerAPI.FetchResult transducerResult = result.transducerResult;
                // A null config result does not count as needing auth. If either request needs
                // auth, control goes to the else branch below.
                boolean authRequired = (result.configResult != null && result.configResult.authRequired);
                if (!transducerResult.authRequired && !authRequired) {
                    // The config is optional. When it fails or is absent, session.config stays
                    // unset and the probe check still decides the outcome.
                    if (result.configResult != null && result.configResult.isOk() && result.configResult.config != null) {
                        session.config = result.configResult.config;
                    }
                    // Checked in order: not found, then any error or non-ok result, then success
                    // with data.
                    if (transducerResult.isNotFound()) {
                        Toast.makeText(TrainerInputActivity.this,
                                "Преобразователь с указанным серийным номером не найден",
                                Toast.LENGTH_LONG).show();
                    } else if (transducerResult.isError() || !transducerResult.isOk()) {
                        String msg = "Не удалось загрузить данные преобразователя";
                        if (transducerResult.errorMessage != null) msg = transducerResult.errorMessage;
                        Toast.makeText(TrainerInputActivity.this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        TrainerAPI.TransducerData data = transducerResult.data;
                        // An ok response with no data still leaves the user on the form.
                        if (data == null) {
                            Toast.makeText(TrainerInputActivity.this, "Не удалось загрузить параметры ПЭП", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The server's delay, angle, frequency and arrow are the expected values
                        // the trainer later compares the user's settings against.
                        session.expectedDelay = data.delay;
                        session.expectedAngle = data.angle;
                        session.expectedFrequency = data.frequency;
                        session.expectedArrow = data.arrowMm;
                        session.trainerIdApi = trainerApiId;
                        // The session clock starts here, just before the trainer screen opens, not
                        // when the form was filled.
                        session.startTimeMillis = System.currentTimeMillis();

                        // The session is handed over through TrainerSessionManager rather than the
                        // intent, which carries only the trainer-mode flag and the numeric id.
                        // finish removes the form from the back stack.
                        TrainerSessionManager.setCurrentSession(session);
                        Intent intent = new Intent(TrainerInputActivity.this, VelographII_act.class);
                        intent.putExtra("trainer_mode", true);
                        intent.putExtra("trainer_id", TrainerId.CALIBR_SO2_SO3.getId());
                        startActivity(intent);
                        finish();
                    }
                } else {
                    // The message comes from the probe response first, then from the config
                    // response, and otherwise falls back to this default.
                    String msg = "Требуется авторизация";
                    if (transducerResult.errorMessage != null) {
                        msg = transducerResult.errorMessage;
                    } else if (result.configResult != null && result.configResult.errorMessage != null) {
                        msg = result.configResult.errorMessage;
                    }
                    Toast.makeText(TrainerInputActivity.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }.execute(session.serialNumber);
    }
    
    private void setupBackButton() {
    }

    @Override
    protected void onDestroy() {
        // A cancelled task skips onPostExecute, so no toast or trainer start comes from the
        // closed screen. A rotation closes it too: the user presses "Начать" again.
        if (loadTask != null) loadTask.cancel(false);
        if (progress != null) progress.dismiss();
        super.onDestroy();
    }
    
}
