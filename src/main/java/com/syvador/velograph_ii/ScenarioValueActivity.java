/*
 * Shows a small input screen that collects one optional float value and one optional checkbox for
 * a calling scenario, set up entirely from Intent extras. onCreate reads the extras, shows or
 * hides the information text, the value row and the checkbox, and wires two listeners that share
 * curr_value, minValue and maxValue. The editor listener parses and clamps the number on Done,
 * Next or Enter; the apply button parses and clamps again, then returns RESULT_OK with a Bundle
 * under the ACTION_SCENARIO_VALUE key holding "value" and "checkbox" only for the controls that
 * were enabled.
 */
package com.syvador.velograph_ii;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

//Активность - сценарий для ввода значения переменной и галки
public class ScenarioValueActivity extends Activity {

    /**
     * Set from the "value_enabled" extra; when false the value row is hidden and no "value" key is
     * put into the result bundle.
     */
    boolean value_enabled = false;
    /**
     * curr_value holds the last accepted number, starting from "defaultValue"; minValue and
     * maxValue are read only when limits are enabled, otherwise they stay 0 and are not used.
     */
    float curr_value,minValue,maxValue;
    /**
     * When true, both listeners clamp curr_value into [minValue, maxValue]; e.g. with limits 0 and
     * 10, an entry of 12.5 becomes 10 and -3 becomes 0.
     */
    boolean limits_enabled = false;

    /**
     * Kept as a field so the apply listener can read its checked state after onCreate has
     * returned.
     */
    CheckBox CheckBoxValue;
    /**
     * Controls both whether the checkbox is visible and whether "checkbox" is put into the result
     * bundle.
     */
    boolean checkbox_enabled = false;

    //Константы
    public static final int REQUEST_SCENARIO_VALUE = 7;
    //Строки
    public static String ACTION_SCENARIO_VALUE = "com.syvador.velograph_ii.scenario_value";

    //при старте активности
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scenario_value);
        //Вернем отмену, на всякий случай
        setResult(Activity.RESULT_CANCELED);
        // получим интент и его значения
        Intent curr_intenet = getIntent();

        //настроим активность
        //назначим заголовок
        String title_str = curr_intenet.getStringExtra("title");
        // A missing or empty "title" extra falls back to the input_value string.
        if ( (title_str==null) || title_str.isEmpty() )  {
            //По умолчанию
            setTitle(R.string.input_value);
        } else {
            setTitle(title_str);
        }

        //Надо вывести текст информатора
        TextView InfomationTextView = (TextView)findViewById(R.id.valueInfomation);
        String MainInformation = curr_intenet.getStringExtra("MainInformation");
        // Without a "MainInformation" extra the text view is set to GONE, so it takes no space
        // instead of showing blank.
        if (MainInformation != null) {
            InfomationTextView.setText(MainInformation);
        } else {
            InfomationTextView.setVisibility(View.GONE);
        }

        //зададим значение параметра
        LinearLayout valueLinearLayout = (LinearLayout)findViewById(R.id.valueLinearLayout);
        value_enabled = curr_intenet.getBooleanExtra("value_enabled", false);
        if (value_enabled) {
            valueLinearLayout.setVisibility(View.VISIBLE);
            // 0.0f is used when the caller gave no "defaultValue"; it is also what the apply
            // button returns if the field never parses.
            curr_value = curr_intenet.getFloatExtra("defaultValue", 0.0f);
            //заносим в редактор
            final EditText EditValue =  (EditText) findViewById(R.id.editValue);
            // "ValueFormat" must be supplied whenever the value row is enabled, since
            // String.format throws on a null format; Locale.US keeps a dot as the decimal
            // separator so Float.valueOf can parse the text back.
            EditValue.setText(String.format(Locale.US, curr_intenet.getStringExtra("ValueFormat"),curr_value));
            //параметр знаковый?
            boolean is_signed = curr_intenet.getBooleanExtra("is_signed", false);
            if (is_signed) {
                // ORs the signed flag into the input type set by the layout, so a minus sign can
                // be typed.
                EditValue.setInputType(EditValue.getInputType() | InputType.TYPE_NUMBER_FLAG_SIGNED);
            }
            //есть ограничения?
            limits_enabled = curr_intenet.getBooleanExtra("limits_enabled", false);
            if (limits_enabled) {
                minValue = curr_intenet.getFloatExtra("minValue", 0.0f);
                maxValue = curr_intenet.getFloatExtra("maxValue", 0.0f);
            }

            EditValue.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView txtview, int actionId, KeyEvent keyEvent) {
                    // keyEvent is null for plain IME actions, so it is checked before reading its
                    // key code.
                    if ( ( keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) ) || (actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT) ) {
                        //пользователь нажал Done или Next
                        InputMethodManager imm =  (InputMethodManager) txtview.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(txtview.getWindowToken(), 0);

                        try {
                            // If parsing fails, curr_value keeps its previous value and the line
                            // below rewrites the field with it, so invalid text is replaced by the
                            // last good number.
                            curr_value = Float.valueOf(EditValue.getText().toString());
                            //проверим на границы
                            if (limits_enabled) {
                                if (curr_value < minValue) curr_value = minValue;
                                if (curr_value > maxValue) curr_value = maxValue;
                            }
                        } catch(NumberFormatException e) {
                            //ничего не делаем - просто в поле останется старое значение, которое больое не изменится
                        }
                        EditValue.setText(String.format(Locale.US, curr_intenet.getStringExtra("ValueFormat"),curr_value));
                    }
                    // Returning true for every action consumes the event, including actions not
                    // handled above.
                    return true;
                }
            });
            TextView ValueUnits = (TextView)findViewById(R.id.ValueUnits);
            ValueUnits.setText(curr_intenet.getStringExtra("ValueUnits"));
        } else {
            valueLinearLayout.setVisibility(View.GONE);
        }
        CheckBoxValue = (CheckBox)findViewById(R.id.checkBoxValue);

        checkbox_enabled = curr_intenet.getBooleanExtra("checkbox_enabled", false);
        if (checkbox_enabled) {
            CheckBoxValue.setVisibility(View.VISIBLE);
            CheckBoxValue.setChecked(curr_intenet.getBooleanExtra("default_checkbox", false));
            CheckBoxValue.setText(curr_intenet.getStringExtra("checkbox_descr"));
        } else {
            CheckBoxValue.setVisibility(View.GONE);
        }

        Button buttonApplyValue = (Button)findViewById(R.id.buttonApplyValue);
        //кнопка Подтвердить
        buttonApplyValue.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bundle bndl = new Bundle();
                if (value_enabled) {
                    //Положим значение если надо
                    try {
                        EditText ev = (EditText) findViewById(R.id.editValue);
                        // Re-parses the field because apply can be pressed without any editor
                        // action; on failure the last accepted value is kept, and the clamp below
                        // still runs on it.
                        curr_value = Float.valueOf(ev.getText().toString());
                    } catch(NumberFormatException e) {
                        //ничего не делаем - просто в переменной останется старое значение, которое больое не изменится
                    }
                    //проверим на границы
                    if (limits_enabled) {
                        if (curr_value < minValue) curr_value = minValue;
                        if (curr_value > maxValue) curr_value = maxValue;
                    }
                    bndl.putFloat("value",curr_value);
                }
                // кладем галку если надо
                if (checkbox_enabled) {
                    bndl.putBoolean("checkbox",CheckBoxValue.isChecked());
                }
                // кладем бандл в интент
                Intent intent = new Intent();
                // The caller reads the bundle back under ACTION_SCENARIO_VALUE; a key missing from
                // it means the matching control was disabled.
                intent.putExtra(ACTION_SCENARIO_VALUE, bndl);
                //И положим результат
                setResult(RESULT_OK, intent);
                //Уже все, закрываем окно
                finish();
            }
        });
    }
}
