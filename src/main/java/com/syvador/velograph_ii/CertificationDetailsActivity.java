/*
 * Collects a sample, a standard and a probe type, frequency and angle for two entries, ВК 1 and ВК
 * 2, and shows the certificate id and name passed in the starting intent. It opens VelographII_act
 * once every text field is filled. onCreate runs its four setup steps in a fixed order, since the
 * spinner, listener and info steps use views that initViews looks up. Spinner choices are not part
 * of the completeness check.
 */
package com.syvador.velograph_ii;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class CertificationDetailsActivity extends Activity {

    /**
     * Fields ending in 1 belong to ВК 1 and those ending in 2 to ВК 2, as grouped in initViews.
     */
    private EditText editTextProbeType1, editTextProbeFreq1, editTextProbeAngle1;
    private EditText editTextProbeType2, editTextProbeFreq2, editTextProbeAngle2;
    private EditText editTextSample1, editTextSample2;
    private Spinner spinnerStandards1, spinnerStandards2;
    private Button buttonClose, buttonNext;
    private TextView textViewId, textViewName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certification_details);

        initViews();
        setupSpinners();
        setupListeners();
        displayUserInfo();
    }

    /**
     * Every id must exist in the layout, because the other methods use these fields without null
     * checks, unlike CertificationActivity.
     */
    private void initViews() {
        textViewId = findViewById(R.id.text_view_id);
        textViewName = findViewById(R.id.text_view_name);

        // ВК 1
        editTextSample1 = findViewById(R.id.edit_text_sample1);
        spinnerStandards1 = findViewById(R.id.spinner_standards1);
        editTextProbeType1 = findViewById(R.id.edit_text_probe_type1);
        editTextProbeFreq1 = findViewById(R.id.edit_text_probe_freq1);
        editTextProbeAngle1 = findViewById(R.id.edit_text_probe_angle1);

        // ВК 2
        editTextSample2 = findViewById(R.id.edit_text_sample2);
        spinnerStandards2 = findViewById(R.id.spinner_standards2);
        editTextProbeType2 = findViewById(R.id.edit_text_probe_type2);
        editTextProbeFreq2 = findViewById(R.id.edit_text_probe_freq2);
        editTextProbeAngle2 = findViewById(R.id.edit_text_probe_angle2);

        // Кнопки
        buttonClose = findViewById(R.id.button_close);
        buttonNext = findViewById(R.id.button_next);
    }

    /**
     * One adapter with three standards from string resources serves both spinners, so both show
     * the same list and each starts on its first entry.
     */
    private void setupSpinners() {
        // Стандарты (общие для обоих ВК)
        String[] standards = {
                getString(R.string.cert_standard_ngdo),
                getString(R.string.cert_standard_ko),
                getString(R.string.cert_standard_sk)
        };
        ArrayAdapter<String> standardsAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, standards);
        standardsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerStandards1.setAdapter(standardsAdapter);
        spinnerStandards2.setAdapter(standardsAdapter);
    }

    private void setupListeners() {
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                proceedToDefectoscope();
            }
        });
    }

    private void displayUserInfo() {
        Intent intent = getIntent();
        // getStringExtra returns null for a missing extra, and the string concatenation below then
        // shows the word "null" after the label.
        String certId = intent.getStringExtra("cert_id");
        String certName = intent.getStringExtra("cert_name");

        textViewId.setText(getString(R.string.cert_id_label) + " " + certId);
        textViewName.setText(getString(R.string.cert_fio_label) + " " + certName);
    }

    /**
     * Each field is trimmed, so text made only of spaces counts as empty; the && chain stops at
     * the first empty field.
     */
    private void proceedToDefectoscope() {
        // Проверка заполнения полей
        boolean isFilled = !editTextSample1.getText().toString().trim().isEmpty() &&
                !editTextSample2.getText().toString().trim().isEmpty() &&
                !editTextProbeType1.getText().toString().trim().isEmpty() &&
                !editTextProbeFreq1.getText().toString().trim().isEmpty() &&
                !editTextProbeAngle1.getText().toString().trim().isEmpty() &&
                !editTextProbeType2.getText().toString().trim().isEmpty() &&
                !editTextProbeFreq2.getText().toString().trim().isEmpty() &&
                !editTextProbeAngle2.getText().toString().trim().isEmpty();

        if (isFilled) {
            // Переход к дефектоскопу
            Intent intent = new Intent(CertificationDetailsActivity.this, VelographII_act.class);
            // Calling finish() after startActivity removes this screen from the back stack, so
            // Back from VelographII_act does not return here.
            startActivity(intent);
            finish();
        } else {
            // Показать сообщение о заполнении всех полей
            Toast.makeText(this,
                    "Пожалуйста, заполните все поля",
                    Toast.LENGTH_SHORT).show();
        }
    }
}
