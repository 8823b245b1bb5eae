/*
 * Lets the user edit weld-joint settings and hands them back to the caller. It reads thickness S,
 * root face C, gap B, bevel angle A, a standard index, a joint-type index, mirror mode and
 * object/datum choices from the launching Intent, and returns them under the same extra keys with
 * RESULT_OK, or returns RESULT_CANCELED. For standard indices 0, 1 and 2, the joint-type list, the
 * allowed thickness range and the C, B, A values come from GOST5264Data, GOST14771Data and
 * GOST16037Data; any other index uses a resource list, limits 3 to 50 and editable C, B, A.
 * Changes flow downward: a new standard rebuilds the joint list, the joint type sets the thickness
 * range, and thickness plus joint type pick C, B, A. These steps pass data through the spinner
 * selections, the min/max fields and the S text. Holding + or − steps S by 1 through a Handler
 * that reposts itself every 100 ms.
 */
package com.syvador.velograph_ii;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.Locale;

/**
 * Holds the screen's view references, the current thickness range and the press-and-hold state.
 * All of it is touched only from UI callbacks and Handler posts.
 */
public class WeldSimulatorSettingsActivity extends Activity {
    
    public static final int REQUEST_CODE = 90;
    /**
     * onCreate reads the initial values under these keys, and Apply writes the result under the
     * same keys. S, C, B, A, pipe diameter and weld length travel as floats; standard, joint type,
     * object type and the two datum indices as ints; mirror mode as a boolean.
     */
    public static final String EXTRA_PARAM_S = "param_s";
    public static final String EXTRA_PARAM_C = "param_c";
    public static final String EXTRA_PARAM_B = "param_b";
    public static final String EXTRA_PARAM_A = "param_a";
    public static final String EXTRA_STANDARD = "standard";
    public static final String EXTRA_JOINT_TYPE = "joint_type";
    public static final String EXTRA_MIRROR_MODE = "mirror_mode";
    public static final String EXTRA_OBJECT_TYPE = "object_type";
    public static final String EXTRA_PIPE_DIAMETER = "pipe_diameter";
    public static final String EXTRA_WELD_LENGTH = "weld_length";
    public static final String EXTRA_DATUM_END = "datum_end";
    public static final String EXTRA_DATUM_DIRECTION = "datum_direction";
    
    // Временные пределы для параметра S (толщина) - по умолчанию
    private static final float DEFAULT_MIN_PARAM_S = 3.0f;
    /**
     * Fallback range, used when the joint spinner has no selection or when the standard index is
     * outside 0..2.
     */
    private static final float DEFAULT_MAX_PARAM_S = 50.0f;
    
    // Шаги изменения параметров
    private static final float STEP_PARAM_S = 1.0f;  // шаг для толщины (целые числа)
    private static final float STEP_PARAM_C = 0.1f;
    private static final float STEP_PARAM_B = 0.1f;
    private static final float STEP_PARAM_A = 1.0f;  // градусы
    
    private EditText editTextParamS;
    private EditText editTextParamC;
    private EditText editTextParamB;
    private EditText editTextParamA;
    private Spinner spinnerStandard;
    private Spinner spinnerJointType;
    private Spinner spinnerObjectType;
    private Spinner spinnerDatumEnd;
    private Spinner spinnerDatumDirection;
    private Button buttonApply;
    private Button buttonCancel;
    private Button buttonPlus;
    private Button buttonMinus;
    private CheckBox checkBoxMirrorMode;
    private EditText editTextPipeDiameter;
    private EditText editTextWeldLength;
    
    /**
     * updateJointTypeList refills this adapter. For standards 0..2, a position in it equals an
     * index into that data class's getAvailableJointTypes array, which is how the other two update
     * methods find the joint key.
     */
    private ArrayAdapter<CharSequence> jointTypeAdapter;
    
    // Текущие пределы толщины (обновляются при выборе стандарта/типа соединения)
    private float currentMinThickness = DEFAULT_MIN_PARAM_S;
    /**
     * Only updateThicknessLimits writes these two fields. changeThickness clamps to them,
     * validateInput rejects S outside them, and the clamp in updateThicknessLimits pulls the S
     * text back inside them.
     */
    private float currentMaxThickness = DEFAULT_MAX_PARAM_S;
    
    // Флаг для отслеживания первого клика
    private boolean isFirstClick = true;
    
    // Handler для непрерывного изменения значений
    private Handler repeatHandler = new Handler();
    /**
     * Only the matching flag lets a posted repeat step run. A step already queued when the button
     * is released therefore does nothing, even if it was not removed in time.
     */
    private boolean isPlusPressed = false;
    private boolean isMinusPressed = false;
    /**
     * Each repeat step is posted this many milliseconds after the previous one, so a held button
     * moves S about ten steps per second after the first immediate step.
     */
    private static final int REPEAT_DELAY = 100; // задержка между изменениями в мс
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("WeldSimulatorSettings", "onCreate started");
        
        setContentView(R.layout.activity_weld_simulator_settings);
        Log.d("WeldSimulatorSettings", "Layout set successfully");
        
        // Every lookup needs the layout set just above. If an id is missing, findViewById returns
        // null, and the first call on that field throws.
        editTextParamS = findViewById(R.id.editText_param_s);
        editTextParamC = findViewById(R.id.editText_param_c);
        editTextParamB = findViewById(R.id.editText_param_b);
        editTextParamA = findViewById(R.id.editText_param_a);
        spinnerStandard = findViewById(R.id.spinner_weld_standard);
        spinnerJointType = findViewById(R.id.spinner_weld_joint_type);
        buttonApply = findViewById(R.id.button_apply);
        buttonCancel = findViewById(R.id.button_cancel);
        buttonPlus = findViewById(R.id.button_plus);
        buttonMinus = findViewById(R.id.button_minus);
        checkBoxMirrorMode = findViewById(R.id.checkBox_mirror_mode);
        spinnerObjectType = findViewById(R.id.spinner_weld_object_type);
        editTextPipeDiameter = findViewById(R.id.editText_pipe_diameter);
        editTextWeldLength = findViewById(R.id.editText_weld_length);
        spinnerDatumEnd = findViewById(R.id.spinner_datum_end);
        spinnerDatumDirection = findViewById(R.id.spinner_datum_direction);

        // Настройка адаптеров для спиннеров объекта и базы
        ArrayAdapter<CharSequence> objAdapter = ArrayAdapter.createFromResource(this,
                R.array.weld_object_types_list, android.R.layout.simple_spinner_item);
        // The object and datum spinners show fixed resource lists. Their selected positions are
        // stored and returned as plain ints, with no other meaning attached here.
        objAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerObjectType.setAdapter(objAdapter);

        ArrayAdapter<CharSequence> datumEndAdapter = ArrayAdapter.createFromResource(this,
                R.array.weld_datum_end_list, android.R.layout.simple_spinner_item);
        datumEndAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerDatumEnd.setAdapter(datumEndAdapter);

        ArrayAdapter<CharSequence> datumDirAdapter = ArrayAdapter.createFromResource(this,
                R.array.weld_datum_direction_list, android.R.layout.simple_spinner_item);
        datumDirAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerDatumDirection.setAdapter(datumDirAdapter);

        // Цвет текста по умолчанию
        editTextPipeDiameter.setTextColor(android.graphics.Color.BLACK);
        editTextWeldLength.setTextColor(android.graphics.Color.BLACK);
        
        // Открытие клавиатуры при нажатии на поле параметра
        editTextParamS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("WeldSimulatorSettings", "EditText S clicked - opening keyboard");
                // Временно включаем фокус для открытия клавиатуры
                editTextParamS.setFocusableInTouchMode(true);
                // requestFocus can succeed only because focusable-in-touch-mode was switched on
                // just before it. The selection then puts the cursor after the last character.
                editTextParamS.requestFocus();
                // Курсор в конец текста
                editTextParamS.setSelection(editTextParamS.getText().length());
            }
        });
        // C, B and A follow the same tap-to-focus pattern. While updateGOSTParameters keeps them
        // disabled for standards 0..2, a disabled view gets no clicks, so these listeners do not
        // fire.
        editTextParamC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("WeldSimulatorSettings", "EditText C clicked - opening keyboard");
                editTextParamC.setFocusableInTouchMode(true);
                editTextParamC.requestFocus();
                editTextParamC.setSelection(editTextParamC.getText().length());
            }
        });
        editTextParamB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("WeldSimulatorSettings", "EditText B clicked - opening keyboard");
                editTextParamB.setFocusableInTouchMode(true);
                editTextParamB.requestFocus();
                editTextParamB.setSelection(editTextParamB.getText().length());
            }
        });
        editTextParamA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("WeldSimulatorSettings", "EditText A clicked - opening keyboard");
                editTextParamA.setFocusableInTouchMode(true);
                editTextParamA.requestFocus();
                editTextParamA.setSelection(editTextParamA.getText().length());
            }
        });
        
        // Отключаем фокус у полей параметров до нажатия на них
        editTextParamS.setFocusableInTouchMode(false);
        // With this and the focus-loss listeners below, a parameter field can take touch focus
        // only between a tap on it and the moment it loses focus again.
        editTextParamC.setFocusableInTouchMode(false);
        editTextParamB.setFocusableInTouchMode(false);
        editTextParamA.setFocusableInTouchMode(false);
        
        // Цвет текста по умолчанию для всех параметров (все активны)
        editTextParamS.setTextColor(android.graphics.Color.BLACK);
        editTextParamC.setTextColor(android.graphics.Color.BLACK);
        editTextParamB.setTextColor(android.graphics.Color.BLACK);
        editTextParamA.setTextColor(android.graphics.Color.BLACK);
        
        // Добавляем обработчики для блокировки полей после ввода
        editTextParamS.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only S recomputes C, B and A on losing focus, because the table lookup is keyed
                // by thickness. Typed S is not clamped here: an out-of-range value is reported by
                // validateInput when Apply is pressed.
                if (!hasFocus) {
                    // Отключаем фокус после ввода
                    editTextParamS.setFocusableInTouchMode(false);
                    // Обновляем параметры ГОСТ при изменении толщины
                    updateGOSTParameters();
                }
            }
        });
        
        editTextParamC.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // C, B and A only drop back to non-focusable. Their typed values are kept as
                    // they are and checked later by validateInput.
                    editTextParamC.setFocusableInTouchMode(false);
                }
            }
        });
        
        editTextParamB.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    editTextParamB.setFocusableInTouchMode(false);
                }
            }
        });
        
        editTextParamA.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    editTextParamA.setFocusableInTouchMode(false);
                }
            }
        });
        
        // Настройка кнопок увеличения/уменьшения толщины (только для S)
        // Кнопка +
        buttonPlus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.d("WeldSimulatorSettings", "Button + pressed - starting repeat");
                        // The flag is set before startRepeat posts its first step, so that step
                        // sees the button as held.
                        isPlusPressed = true;
                        buttonPlus.setBackgroundColor(android.graphics.Color.parseColor("#A1A1A1"));
                        // One step is applied at once, so a short tap still changes S by exactly
                        // one.
                        changeThickness(true); // Первое изменение сразу
                        startRepeat(true);
                        // Returning true claims the whole gesture, so the button does not also
                        // report an ordinary click. Actions other than down, up and cancel fall
                        // through and return false.
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        Log.d("WeldSimulatorSettings", "Button + released - stopping repeat");
                        isPlusPressed = false;
                        buttonPlus.setBackgroundColor(android.graphics.Color.parseColor("#FFFFFF"));
                        // stopRepeat clears every pending post on the shared handler, so the loop
                        // ends even if the flag check has not run yet.
                        stopRepeat();
                        return true;
                }
                return false;
            }
        });
        
        // Кнопка -
        buttonMinus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.d("WeldSimulatorSettings", "Button - pressed - starting repeat");
                        // Mirror of the + button, with increase set to false so each step
                        // subtracts 1.
                        isMinusPressed = true;
                        buttonMinus.setBackgroundColor(android.graphics.Color.parseColor("#A1A1A1"));
                        changeThickness(false); // Первое изменение сразу
                        startRepeat(false);
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        Log.d("WeldSimulatorSettings", "Button - released - stopping repeat");
                        isMinusPressed = false;
                        buttonMinus.setBackgroundColor(android.graphics.Color.parseColor("#FFFFFF"));
                        stopRepeat();
                        return true;
                }
                return false;
            }
        });
        
        // Данные для Spinner стандартов
        ArrayAdapter<CharSequence> standardAdapter = ArrayAdapter.createFromResource(this,
                R.array.weld_standards_list, android.R.layout.simple_spinner_item);
        standardAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The position in this list is the standard index used everywhere else: 0, 1 and 2 select
        // data classes, and any other position falls back to the resource list.
        spinnerStandard.setAdapter(standardAdapter);
        
        // Адаптер для Spinner типов соединений (будет обновляться при выборе стандарта)
        jointTypeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        // The adapter starts empty so that clear and add can rebuild it. An adapter from
        // createFromResource wraps a fixed-size list that rejects both calls.
        jointTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerJointType.setAdapter(jointTypeAdapter);
        
        // Загружаем текущие значения из Intent
        Intent currentIntent = getIntent();
        int standard = 2; // Default to GOST 16037-80
        int jointType = 0;
        if (currentIntent != null) {
            // Missing extras fall back to S 5, C 0.5, B 1, A 30, standard 2 and joint type 0.
            float currentS = currentIntent.getFloatExtra(EXTRA_PARAM_S, 5.0f);
            float currentC = currentIntent.getFloatExtra(EXTRA_PARAM_C, 0.5f);
            float currentB = currentIntent.getFloatExtra(EXTRA_PARAM_B, 1.0f);
            float currentA = currentIntent.getFloatExtra(EXTRA_PARAM_A, 30.0f);
            standard = currentIntent.getIntExtra(EXTRA_STANDARD, 2);
            jointType = currentIntent.getIntExtra(EXTRA_JOINT_TYPE, 0);
            boolean mirrorMode = currentIntent.getBooleanExtra(EXTRA_MIRROR_MODE, false);
            
            // Устанавливаем начальные значения
            editTextParamS.setText(String.format(Locale.US, "%.0f", currentS));
            // S and A are shown as whole numbers, C and B with one decimal: 5.5 shows as "6", and
            // 0.55 as "0.6". Locale.US keeps '.' as the separator so that Float.parseFloat can
            // read the text back.
            editTextParamC.setText(String.format(Locale.US, "%.1f", currentC));
            editTextParamB.setText(String.format(Locale.US, "%.1f", currentB));
            editTextParamA.setText(String.format(Locale.US, "%.0f", currentA));
            checkBoxMirrorMode.setChecked(mirrorMode);

            // Параметры объекта из Intent (если переданы)
            int objectType = currentIntent.getIntExtra(EXTRA_OBJECT_TYPE, 0);
            // A pipe diameter or weld length of 0 means "not given", and the matching field is
            // left empty below.
            float pipeDiam = currentIntent.getFloatExtra(EXTRA_PIPE_DIAMETER, 0f);
            float weldLen = currentIntent.getFloatExtra(EXTRA_WELD_LENGTH, 0f);
            int datumEnd = currentIntent.getIntExtra(EXTRA_DATUM_END, 0);
            int datumDir = currentIntent.getIntExtra(EXTRA_DATUM_DIRECTION, 0);

            // Устанавливаем спиннеры и поля
            if (objectType >= 0 && objectType < spinnerObjectType.getCount()) {
                // Each spinner index is applied only if it fits the resource list. An out-of-range
                // value leaves that spinner on its first item.
                spinnerObjectType.setSelection(objectType);
            }
            if (datumEnd >= 0 && datumEnd < spinnerDatumEnd.getCount()) {
                spinnerDatumEnd.setSelection(datumEnd);
            }
            if (datumDir >= 0 && datumDir < spinnerDatumDirection.getCount()) {
                spinnerDatumDirection.setSelection(datumDir);
            }
            // A positive value shows with one decimal, for example 108 becomes "108.0". Zero or
            // negative clears the field.
            editTextPipeDiameter.setText(pipeDiam > 0f ? String.format(Locale.US, "%.1f", pipeDiam) : "");
            editTextWeldLength.setText(weldLen > 0f ? String.format(Locale.US, "%.1f", weldLen) : "");
        }
        
        // Устанавливаем выбранный стандарт
        spinnerStandard.setSelection(standard);
        
        // Обновляем список типов соединений для текущего стандарта
        String savedThicknessText = editTextParamS.getText().toString();
        // updateJointTypeList clamps S to the range of whatever joint is selected at that moment,
        // which may not be the requested joint. The text is therefore saved first and restored
        // further down.
        updateJointTypeList(standard);
        
        // Устанавливаем выбранный тип соединения
        if (jointType >= 0 && jointType < jointTypeAdapter.getCount()) {
            // The requested joint index is checked against the list just built for this standard.
            // If it does not fit, the selection made inside updateJointTypeList stays.
            spinnerJointType.setSelection(jointType);
        }
        editTextParamS.setText(savedThicknessText);
        // Re-clamps the restored text against the requested joint. For example, if saved S "20"
        // was cut to "10" by the first joint's max of 10, restoring "20" and clamping to a max of
        // 40 keeps "20".
        updateThicknessLimits();
        
        // Обновляем параметры ГОСТ для текущего типа соединения
        updateGOSTParameters();
        
        // Обработчик выбора стандарта
        spinnerStandard.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            // Picking a standard rebuilds the joint list. That rebuild in turn recalculates the
            // thickness range and C, B, A.
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // Обновляем список типов соединений
                updateJointTypeList(position);
            }
            
            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
                // Ничего не делаем
            }
        });
        
        // Обработчик выбора типа соединения
        spinnerJointType.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            // The range is applied first, so S is clamped before it is used to look up C, B, A for
            // the new joint.
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // Обновляем временные пределы толщины при изменении типа соединения
                updateThicknessLimits();
                // Обновляем параметры ГОСТ при изменении типа соединения
                updateGOSTParameters();
            }
            
            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
                // Ничего не делаем
            }
        });
        
        // Обновляем параметры ГОСТ при инициализации
        updateGOSTParameters();
        
        // Обработчик кнопки "Применить"
        buttonApply.setOnClickListener(new View.OnClickListener() {
            // Apply first refreshes C, B, A from the current S, then validates, then checks the
            // pipe diameter, and only then returns the result.
            @Override
            public void onClick(View v) {
                Log.d("WeldSimulatorSettings", "Apply button clicked");
                // S may still have focus, in which case its focus-loss hook has not run yet.
                // Recomputing here makes C, B, A match the S being returned.
                updateGOSTParameters();
                if (validateInput()) {
                    // These parses cannot throw: validateInput has just parsed the same four texts
                    // successfully.
                    float s = Float.parseFloat(editTextParamS.getText().toString());
                    float c = Float.parseFloat(editTextParamC.getText().toString());
                    float b = Float.parseFloat(editTextParamB.getText().toString());
                    float a = Float.parseFloat(editTextParamA.getText().toString());
                    int standard = spinnerStandard.getSelectedItemPosition();
                    int jointType = spinnerJointType.getSelectedItemPosition();
                    boolean mirrorMode = checkBoxMirrorMode.isChecked();
                    int objectType = spinnerObjectType.getSelectedItemPosition();
                    // Diameter and length are parsed leniently: a comma is accepted, and empty or
                    // bad text becomes 0 instead of blocking Apply.
                    float pipeDiameter = parseFloatOrZero(editTextPipeDiameter.getText().toString());
                    float weldLength = parseFloatOrZero(editTextWeldLength.getText().toString());
                    int datumEnd = spinnerDatumEnd.getSelectedItemPosition();
                    int datumDir = spinnerDatumDirection.getSelectedItemPosition();

                    // Валидация для трубы
                    if (objectType == 1) { // Труба
                        // Object type 1 requires a diameter above 0. Weld length is never checked
                        // and may be returned as 0.
                        if (pipeDiameter <= 0f) {
                            Toast.makeText(WeldSimulatorSettingsActivity.this, 
                                "Для трубы укажите наружный диаметр > 0", Toast.LENGTH_SHORT).show();
                            editTextPipeDiameter.requestFocus();
                            return;
                        }
                    }
                    
                    Log.d("WeldSimulatorSettings", "Sending result: s=" + s + ", c=" + c + 
                          ", b=" + b + ", a=" + a + ", standard=" + standard + 
                          ", joint_type=" + jointType + ", mirror=" + mirrorMode);
                    
                    // Every key is written, including values the user did not change, so the
                    // caller gets a complete set.
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_PARAM_S, s);
                    intent.putExtra(EXTRA_PARAM_C, c);
                    intent.putExtra(EXTRA_PARAM_B, b);
                    intent.putExtra(EXTRA_PARAM_A, a);
                    intent.putExtra(EXTRA_STANDARD, standard);
                    intent.putExtra(EXTRA_JOINT_TYPE, jointType);
                    intent.putExtra(EXTRA_MIRROR_MODE, mirrorMode);
                    // Параметры объекта
                    intent.putExtra(EXTRA_OBJECT_TYPE, objectType);
                    intent.putExtra(EXTRA_PIPE_DIAMETER, pipeDiameter);
                    intent.putExtra(EXTRA_WELD_LENGTH, weldLength);
                    intent.putExtra(EXTRA_DATUM_END, datumEnd);
                    intent.putExtra(EXTRA_DATUM_DIRECTION, datumDir);
                    // The result must be set before finish, or the caller would not receive it.
                    setResult(RESULT_OK, intent);
                    Log.d("WeldSimulatorSettings", "Result set, finishing activity");
                    finish();
                } else {
                    Log.d("WeldSimulatorSettings", "Validation failed");
                }
            }
        });
        
        // Обработчик кнопки "Отмена"
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel returns no data Intent, so the caller's values stay as they were.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
    
    /**
     * Обновляет список типов соединений в зависимости от выбранного стандарта
     */
    private void updateJointTypeList(int standard) {
        // Очищаем текущий список
        jointTypeAdapter.clear();
        
        // Добавляем типы соединений в зависимости от стандарта
        if (standard == 2) {
            // ГОСТ 16037-80 - используем ключи из GOST16037Data
            for (String jointTypeKey : GOST16037Data.getAvailableJointTypes()) {
                // Keys are added in array order, which keeps spinner positions aligned with
                // getAvailableJointTypes indices. Standard 2 reads GOST16037Data, 0 reads
                // GOST5264Data and 1 reads GOST14771Data.
                jointTypeAdapter.add(jointTypeKey);
            }
        } else if (standard == 0) {
            // ГОСТ 5264-80 - используем ключи из GOST5264Data
            for (String jointTypeKey : GOST5264Data.getAvailableJointTypes()) {
                jointTypeAdapter.add(jointTypeKey);
            }
        } else if (standard == 1) {
            // ГОСТ 14771-76 - используем ключи из GOST14771Data
            for (String jointTypeKey : GOST14771Data.getAvailableJointTypes()) {
                jointTypeAdapter.add(jointTypeKey);
            }
        } else {
            // Для других стандартов - список из ресурсов
            String[] jointTypes = getResources().getStringArray(R.array.weld_joint_types_gost_5264_14771);
            for (String type : jointTypes) {
                jointTypeAdapter.add(type);
            }
        }
        
        jointTypeAdapter.notifyDataSetChanged();
        
        // Сохраняем текущий выбор, если он допустим, иначе выбираем первый элемент
        int currentPosition = spinnerJointType.getSelectedItemPosition();
        // The old index is kept if the new list is long enough; otherwise the first item is used.
        // Because only the index is kept, the same index may name a different joint in the new
        // standard. Example: index 4 against a new list of 3 items becomes 0.
        if (currentPosition >= 0 && currentPosition < jointTypeAdapter.getCount()) {
            spinnerJointType.setSelection(currentPosition);
        } else {
            spinnerJointType.setSelection(0);
        }
        
        // Обновляем пределы толщины для выбранного типа соединения
        updateThicknessLimits();
        // Обновляем параметры ГОСТ
        updateGOSTParameters();
    }
    
    /**
     * Обновляет пределы толщины в зависимости от выбранного типа соединения
     */
    private void updateThicknessLimits() {
        // Picks the thickness range for the selected joint, then forces the S text inside it.
        int standard = spinnerStandard.getSelectedItemPosition();
        int jointTypePosition = spinnerJointType.getSelectedItemPosition();
        
        // A negative position means the joint spinner has nothing selected, for example while its
        // list is empty.
        if (jointTypePosition < 0) {
            // Используем значения по умолчанию
            currentMinThickness = DEFAULT_MIN_PARAM_S;
            currentMaxThickness = DEFAULT_MAX_PARAM_S;
            return;
        }
        
        // The key stays null for standards outside 0..2 and for out-of-range positions. It is used
        // only in the log below.
        String jointTypeKey = null;
        
        if (standard == 2) {
            // ГОСТ 16037-80 - получаем пределы толщины для выбранного типа соединения
            String[] jointTypes = GOST16037Data.getAvailableJointTypes();
            // If the position is past the end of the array, the range keeps the values it had
            // before this call.
            if (jointTypePosition < jointTypes.length) {
                jointTypeKey = jointTypes[jointTypePosition];
                currentMinThickness = GOST16037Data.getMinThickness(jointTypeKey);
                currentMaxThickness = GOST16037Data.getMaxThickness(jointTypeKey);
            }
        } else if (standard == 0) {
            // ГОСТ 5264-80 - получаем пределы толщины для выбранного типа соединения
            String[] jointTypes = GOST5264Data.getAvailableJointTypes();
            if (jointTypePosition < jointTypes.length) {
                jointTypeKey = jointTypes[jointTypePosition];
                currentMinThickness = GOST5264Data.getMinThickness(jointTypeKey);
                currentMaxThickness = GOST5264Data.getMaxThickness(jointTypeKey);
            }
        } else if (standard == 1) {
            // ГОСТ 14771-76 - получаем пределы толщины для выбранного типа соединения
            String[] jointTypes = GOST14771Data.getAvailableJointTypes();
            if (jointTypePosition < jointTypes.length) {
                jointTypeKey = jointTypes[jointTypePosition];
                currentMinThickness = GOST14771Data.getMinThickness(jointTypeKey);
                currentMaxThickness = GOST14771Data.getMaxThickness(jointTypeKey);
            }
        } else {
            // Для других стандартов используем значения по умолчанию
            currentMinThickness = DEFAULT_MIN_PARAM_S;
            currentMaxThickness = DEFAULT_MAX_PARAM_S;
        }
        
        Log.d("WeldSimulatorSettings", 
            "Updated thickness limits for jointType='" + jointTypeKey + "': min=" + currentMinThickness + ", max=" + currentMaxThickness);
        
        // Проверяем текущее значение толщины и корректируем при необходимости
        try {
            // Example: with a range of 4..12, S "15" becomes "12", S "2" becomes "4", and empty or
            // non-numeric text becomes "4". A fractional min such as 2.5 is written as "3".
            float currentValue = Float.parseFloat(editTextParamS.getText().toString());
            if (currentValue < currentMinThickness) {
                editTextParamS.setText(String.format(Locale.US, "%.0f", currentMinThickness));
            } else if (currentValue > currentMaxThickness) {
                editTextParamS.setText(String.format(Locale.US, "%.0f", currentMaxThickness));
            }
        } catch (NumberFormatException e) {
            // Поле не содержит числа - ставим минимальное значение
            editTextParamS.setText(String.format(Locale.US, "%.0f", currentMinThickness));
        }
    }
    
    /**
     * Обновляет параметры ГОСТ при изменении толщины или типа соединения
     */
    private void updateGOSTParameters() {
        // For standards 0..2, fills C, B, A from the table row for the selected joint and the
        // current S, and locks the fields. Otherwise it unlocks them.
        int standard = spinnerStandard.getSelectedItemPosition();
        int jointTypePosition = spinnerJointType.getSelectedItemPosition();
        
        Log.d("WeldSimulatorSettings", 
              "updateGOSTParameters: standardIndex=" + standard + ", jointTypeIndex=" + jointTypePosition);
        
        if (standard == 2) {
            // ГОСТ 16037-80 - автоматически заполняем параметры из программных данных
            String[] jointTypes = GOST16037Data.getAvailableJointTypes();
            Log.d("WeldSimulatorSettings", "GOST 16037-80: jointTypes.length=" + jointTypes.length);
            // If the position is past the end of the list, C, B and A are left exactly as they
            // were.
            if (jointTypePosition < jointTypes.length) {
                String jointTypeKey = jointTypes[jointTypePosition];
                Log.d("WeldSimulatorSettings", "GOST 16037-80: selected jointType=" + jointTypeKey);
                try {
                    // Empty S text, or text with a comma, throws here and takes the clearing
                    // branch below.
                    float thickness = Float.parseFloat(editTextParamS.getText().toString());
                    Log.d("WeldSimulatorSettings", "GOST 16037-80: thickness=" + thickness + ", jointType='" + jointTypeKey + "'");
                    // The lookup uses the joint key and the thickness; null means no row matches
                    // that thickness.
                    GOST16037Data.WeldJointParams params = GOST16037Data.getWeldJointParams(jointTypeKey, thickness);
                    Log.d("WeldSimulatorSettings", "GOST 16037-80: params=" + (params != null ? "found" : "null"));
                    if (params != null) {
                        // Заполняем поля параметров согласно таблицам ГОСТ
                        editTextParamC.setText(String.format(Locale.US, "%.1f", params.rootFace));
                        // C and B keep one decimal and A is rounded to whole degrees: a root face
                        // of 1.5 shows "1.5", and an angle of 25 shows "25".
                        editTextParamB.setText(String.format(Locale.US, "%.1f", params.rootGap));
                        editTextParamA.setText(String.format(Locale.US, "%.0f", params.bevelAngle));
                        
                        // Делаем поля C, B, A неактивными для стандарта ГОСТ
                        editTextParamC.setEnabled(false);
                        // Locked fields still go through validateInput. After either blank branch,
                        // Apply fails with the "enter correct numbers" toast until S or the joint
                        // type yields a table row.
                        editTextParamB.setEnabled(false);
                        editTextParamA.setEnabled(false);
                        editTextParamC.setTextColor(Color.GRAY);
                        editTextParamB.setTextColor(Color.GRAY);
                        editTextParamA.setTextColor(Color.GRAY);
                    } else {
                        // Нет данных ГОСТ для этого типа соединения - поля пустые и заблокированы
                        editTextParamC.setText("");
                        // Without a row, the fields are emptied rather than left with values from
                        // a different thickness.
                        editTextParamB.setText("");
                        editTextParamA.setText("");
                        
                        // Блокируем поля
                        editTextParamC.setEnabled(false);
                        editTextParamB.setEnabled(false);
                        editTextParamA.setEnabled(false);
                        editTextParamC.setTextColor(Color.GRAY);
                        editTextParamB.setTextColor(Color.GRAY);
                        editTextParamA.setTextColor(Color.GRAY);
                    }
                } catch (NumberFormatException e) {
                    // Поле толщины пустое - очищаем параметры
                    editTextParamC.setText("");
                    // An unreadable S is treated like a missing row: C, B and A are cleared and
                    // locked.
                    editTextParamB.setText("");
                    editTextParamA.setText("");
                    
                    // Блокируем поля
                    editTextParamC.setEnabled(false);
                    editTextParamB.setEnabled(false);
                    editTextParamA.setEnabled(false);
                    editTextParamC.setTextColor(Color.GRAY);
                    editTextParamB.setTextColor(Color.GRAY);
                    editTextParamA.setTextColor(Color.GRAY);
                }
            }
        } else if (standard == 0) {
            // ГОСТ 5264-80 - автоматически заполняем параметры из программных данных
            String[] jointTypes = GOST5264Data.getAvailableJointTypes();
            // Same steps as standard 2, using GOST5264Data.
            if (jointTypePosition < jointTypes.length) {
                String jointTypeKey = jointTypes[jointTypePosition];
                try {
                    float thickness = Float.parseFloat(editTextParamS.getText().toString());
                    Log.d("WeldSimulatorSettings", "GOST 5264-80: thickness=" + thickness + ", jointType='" + jointTypeKey + "'");
                    GOST5264Data.WeldJointParams params = GOST5264Data.getWeldJointParams(jointTypeKey, thickness);
                    if (params != null) {
                        // Заполняем поля параметров согласно таблицам ГОСТ 5264-80
                        editTextParamC.setText(String.format(Locale.US, "%.1f", params.rootFace));
                        editTextParamB.setText(String.format(Locale.US, "%.1f", params.rootGap));
                        editTextParamA.setText(String.format(Locale.US, "%.0f", params.bevelAngle));
                        
                        // Делаем поля C, B, A неактивными для стандарта ГОСТ
                        editTextParamC.setEnabled(false);
                        editTextParamB.setEnabled(false);
                        editTextParamA.setEnabled(false);
                        editTextParamC.setTextColor(Color.GRAY);
                        editTextParamB.setTextColor(Color.GRAY);
                        editTextParamA.setTextColor(Color.GRAY);
                    } else {
                        // Нет данных ГОСТ для этого типа соединения - поля пустые и заблокированы
                        editTextParamC.setText("");
                        editTextParamB.setText("");
                        editTextParamA.setText("");
                        
                        // Блокируем поля
                        editTextParamC.setEnabled(false);
                        editTextParamB.setEnabled(false);
                        editTextParamA.setEnabled(false);
                        editTextParamC.setTextColor(Color.GRAY);
                        editTextParamB.setTextColor(Color.GRAY);
                        editTextParamA.setTextColor(Color.GRAY);
                    }
                } catch (NumberFormatException e) {
                    // Поле толщины пустое - очищаем параметры
                    editTextParamC.setText("");
                    editTextParamB.setText("");
                    editTextParamA.setText("");
                    
                    // Блокируем поля
                    editTextParamC.setEnabled(false);
                    editTextParamB.setEnabled(false);
                    editTextParamA.setEnabled(false);
                    editTextParamC.setTextColor(Color.GRAY);
                    editTextParamB.setTextColor(Color.GRAY);
                    editTextParamA.setTextColor(Color.GRAY);
                }
            }
        } else if (standard == 1) {
            // ГОСТ 14771-76 - автоматически заполняем параметры из программных данных
            String[] jointTypes = GOST14771Data.getAvailableJointTypes();
            // Same steps as standard 2, using GOST14771Data.
            if (jointTypePosition < jointTypes.length) {
                String jointTypeKey = jointTypes[jointTypePosition];
                try {
                    float thickness = Float.parseFloat(editTextParamS.getText().toString());
                    Log.d("WeldSimulatorSettings", "GOST 14771-76: thickness=" + thickness + ", jointType='" + jointTypeKey + "'");
                    GOST14771Data.WeldJointParams params = GOST14771Data.getWeldJointParams(jointTypeKey, thickness);
                    if (params != null) {
                        // Заполняем поля параметров согласно таблицам ГОСТ 14771-76
                        editTextParamC.setText(String.format(Locale.US, "%.1f", params.rootFace));
                        editTextParamB.setText(String.format(Locale.US, "%.1f", params.rootGap));
                        editTextParamA.setText(String.format(Locale.US, "%.0f", params.bevelAngle));
                        
                        // Делаем поля C, B, A неактивными для стандарта ГОСТ
                        editTextParamC.setEnabled(false);
                        editTextParamB.setEnabled(false);
                        editTextParamA.setEnabled(false);
                        editTextParamC.setTextColor(Color.GRAY);
                        editTextParamB.setTextColor(Color.GRAY);
                        editTextParamA.setTextColor(Color.GRAY);
                    } else {
                        // Нет данных ГОСТ для этого типа соединения - поля пустые и заблокированы
                        editTextParamC.setText("");
                        editTextParamB.setText("");
                        editTextParamA.setText("");
                        
                        // Блокируем поля
                        editTextParamC.setEnabled(false);
                        editTextParamB.setEnabled(false);
                        editTextParamA.setEnabled(false);
                        editTextParamC.setTextColor(Color.GRAY);
                        editTextParamB.setTextColor(Color.GRAY);
                        editTextParamA.setTextColor(Color.GRAY);
                    }
                } catch (NumberFormatException e) {
                    // Поле толщины пустое - очищаем параметры
                    editTextParamC.setText("");
                    editTextParamB.setText("");
                    editTextParamA.setText("");
                    
                    // Блокируем поля
                    editTextParamC.setEnabled(false);
                    editTextParamB.setEnabled(false);
                    editTextParamA.setEnabled(false);
                    editTextParamC.setTextColor(Color.GRAY);
                    editTextParamB.setTextColor(Color.GRAY);
                    editTextParamA.setTextColor(Color.GRAY);
                }
            }
        } else {
            // Для других стандартов оставляем поля активными
            editTextParamC.setEnabled(true);
            // Text is kept as it is, so it may still hold values filled in earlier from a table,
            // or be blank.
            editTextParamB.setEnabled(true);
            editTextParamA.setEnabled(true);
            editTextParamC.setTextColor(Color.BLACK);
            editTextParamB.setTextColor(Color.BLACK);
            editTextParamA.setTextColor(Color.BLACK);
        }
    }

    // Хелпер для парсинга чисел с запятой или пустой строкой
    private float parseFloatOrZero(String value) {
        // Examples: null or "  " gives 0, "12,5" gives 12.5, and "abc" gives 0.
        if (value == null) return 0f;
        value = value.trim().replace(',', '.');
        if (value.isEmpty()) return 0f;
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return 0f;
        }
    }
    
    /**
     * Parses strictly with Float.parseFloat, so a comma in any of the four fields fails. The S
     * range check is inclusive at both ends.
     */
    private boolean validateInput() {
        try {
            float s = Float.parseFloat(editTextParamS.getText().toString());
            
            // Проверяем, что значение находится в пределах текущего типа соединения
            if (s < currentMinThickness || s > currentMaxThickness) {
                // The limits print as floats, for example "3.0 и 50.0".
                Toast.makeText(this, 
                    "Толщина должна быть между " + currentMinThickness + " и " + currentMaxThickness + " мм", 
                    Toast.LENGTH_SHORT).show();
                return false;
            }
            
            // Параметры C, B, A тоже должны быть числами
            Float.parseFloat(editTextParamC.getText().toString());
            // These three parses only check that C, B, A are numbers. Empty text throws and shows
            // the generic toast.
            Float.parseFloat(editTextParamB.getText().toString());
            Float.parseFloat(editTextParamA.getText().toString());
            
            return true;
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Пожалуйста, введите корректные числа", Toast.LENGTH_SHORT).show();
            return false;
        }
    }
    
    /**
     * Изменяет значение толщины (параметр S) на заданный шаг
     */
    private void changeThickness(boolean increase) {
        try {
            String currentText = editTextParamS.getText().toString().trim();
            Log.d("WeldSimulatorSettings", "Current thickness text: '" + currentText + "'");
            
            float currentThickness;
            // Empty text counts as the minimum, so with min 3 the first + gives "4". A − step
            // lands back on 3 after clamping.
            if (currentText.isEmpty()) {
                currentThickness = currentMinThickness;
                Log.d("WeldSimulatorSettings", "Empty text, setting to min: " + currentThickness);
            } else {
                currentThickness = Float.parseFloat(currentText);
                Log.d("WeldSimulatorSettings", "Parsed thickness value: " + currentThickness);
            }
            
            // Изменяем значение
            float newThickness;
            if (increase) {
                newThickness = currentThickness + STEP_PARAM_S;
            } else {
                newThickness = currentThickness - STEP_PARAM_S;
            }
            
            // Example: "4.6" plus 1 gives 5.6, which rounds to 6. With a max of 5 it is then
            // clamped to 5.
            Log.d("WeldSimulatorSettings", "After " + (increase ? "increase" : "decrease") + ": " + currentThickness + " -> " + newThickness);
            
            // Округляем до целого числа
            newThickness = Math.round(newThickness);
            Log.d("WeldSimulatorSettings", "After rounding: " + newThickness);
            
            // Ограничиваем значение в пределах текущего типа соединения
            if (newThickness < currentMinThickness) {
                // Clamping happens after rounding, so a non-integer limit can be stored, for
                // example 2.5. It is then written out by "%.0f" as "3".
                newThickness = currentMinThickness;
            }
            if (newThickness > currentMaxThickness) {
                newThickness = currentMaxThickness;
            }
            Log.d("WeldSimulatorSettings", "Final thickness value: " + newThickness);
                
            // Устанавливаем новое значение без запятой
            String newText = String.format(Locale.US, "%.0f", newThickness);
            editTextParamS.setText(newText);
            Log.d("WeldSimulatorSettings", "Set thickness text: '" + newText + "'");
            
            // Обновляем остальные параметры ГОСТ (C, B, A)
            updateGOSTParameters();
            
        } catch (NumberFormatException e) {
            // Если текущий текст не является числом, устанавливаем минимальное значение
            String newText = String.format(Locale.US, "%.0f", currentMinThickness);
            // Non-numeric text is replaced by the minimum, and no step is applied on this press.
            editTextParamS.setText(newText);
            Log.d("WeldSimulatorSettings", "NumberFormatException, set thickness to min: '" + newText + "'");
            
            // Обновляем остальные параметры ГОСТ (C, B, A)
            updateGOSTParameters();
        }
    }
    
    /**
     * Запускает непрерывное изменение значения
     */
    private void startRepeat(final boolean increase) {
        // Posts a single step after REPEAT_DELAY. Each step that runs posts the next one, so only
        // one step is pending at a time.
        repeatHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The flag for this direction must still be set. Once the button is released, a
                // late step does nothing and does not repost.
                if ((increase && isPlusPressed) || (!increase && isMinusPressed)) {
                    changeThickness(increase);
                    startRepeat(increase); // Рекурсивно вызываем для продолжения
                }
            }
        }, REPEAT_DELAY);
    }
    
    /**
     * Останавливает непрерывное изменение значения
     */
    private void stopRepeat() {
        // A null token removes every post on this handler. Releasing either button, or destroying
        // the screen, therefore ends repeats in both directions.
        repeatHandler.removeCallbacksAndMessages(null);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending steps are removed so that no step touches the views after the activity is
        // destroyed.
        stopRepeat();
    }
}
