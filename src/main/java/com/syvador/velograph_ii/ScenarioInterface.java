/*
 * Declares the contract a scenario exposes to the main screen. It is started with device
 * parameters and reports its phase as one of the int STATE_ codes. It receives ehogram data for
 * condition checks and maximum collection, and takes button presses, entered values and toggles.
 * It describes a value-entry screen through ValueActivityProp, and writes itself to and restores
 * itself from SharedPreferences.
 */
package com.syvador.velograph_ii;

import android.content.Intent;
import android.content.SharedPreferences;

interface ScenarioInterface {
    int STATE_SETUP_CONDITION = 0;
    int STATE_WAIT_CONDITION = 1;           //ждет_условия
    int STATE_WAIT_PARAM = 2;               //ждет_нажатия_параметров
    int STATE_SETUP_VALUE = 3;
    int STATE_INPUT_VALUE = 4;              //ждет_ввода_значения
    int STATE_WAIT_USER = 5;                //ждет_ввода_пользователя
    int STATE_WAIT_USER_AND_CONDITION = 6;  //ждет_ввода_пользователя_и_условия
    int STATE_COLL_MAX = 7;                 //ожидание_сбора_максимальных_данных
    int STATE_FINISHED = 8;                 //сценарий_закончен

    void start(DeviceParams devParams);
    int state();
    void end(boolean finish);
    void ProcessConditions(EhogramData ehoData);
    boolean AcceptSetParam();
    void AcceptValueActivity();
    void ApplyValue(float value, boolean is_deviation);
    void AcceptDecription();
    boolean UserButtonVisible();
    String GetUserButtonText();
    void AcceptUser();
    String GetDecription();

    /**
     * Holds the settings for the value-entry screen. toIntEnt packs them into Intent extras keyed
     * by the field names.
     */
    class ValueActivityProp {   //пропертя для кик-старта активити для ввода значения
        String title;           //заголовок
        String MainInformation; //основной текст
        boolean    value_enabled;   //доступно_задание_значения
        String     ValueUnits;      //единицы_изиерения_значения
        float      defaultValue;    //значение_по-умолчанию
        String     ValueFormat;
        boolean    limits_enabled;  //установлены_границы_значения
        float      minValue;        //минимальное_значение
        float      maxValue;        //максимальное_значение
        boolean    checkbox_enabled;//доступен_чекбокс
        String     checkbox_descr;  //описание_чекбокса
        boolean    default_checkbox;//значение_чекбокса_по_умолчанию
        boolean    is_signed;

        /**
         * "%.1f" shows one decimal, so 3.14159 reads as "3.1". Every other field keeps Java's
         * default of false, 0 or null.
         */
        public ValueActivityProp() {
            ValueFormat = "%.1f"; // значение по-умолчанию
            is_signed = false; // значение по-умолчанию
        }
        public Intent toIntEnt(Intent intent) {
            // The title is written even when null, while MainInformation is written only when set.
            intent.putExtra("title", title);
            if (MainInformation != null) intent.putExtra("MainInformation", MainInformation);
            intent.putExtra("value_enabled", value_enabled);
            // The units, default, format, sign and limit flag go in only when value entry is
            // enabled, and min/max only when limits are enabled too. A reader should check the
            // flag extras before reading these.
            if (value_enabled) {
                intent.putExtra("ValueUnits", ValueUnits);
                intent.putExtra("defaultValue", defaultValue);
                intent.putExtra("ValueFormat", ValueFormat);
                intent.putExtra("is_signed", is_signed);
                intent.putExtra("limits_enabled", limits_enabled);
                if (limits_enabled) {
                    intent.putExtra("minValue", minValue);
                    intent.putExtra("maxValue", maxValue);
                }
            }
            intent.putExtra("checkbox_enabled", checkbox_enabled);
            // The checkbox text and default are written only when the checkbox is enabled.
            if (checkbox_enabled) {
                intent.putExtra("checkbox_descr", checkbox_descr);
                intent.putExtra("default_checkbox", default_checkbox);
            }
            // Returns the same Intent it was given, so the call can be chained.
            return intent;
        }
    }
    ValueActivityProp GetValueActivityProp();
    void CollectMaxValue(EhogramData ehoData);
    void ToggleOgibMode(boolean enable);

    void ResetMaxValue();
    /**
     * Returns an editor so the call can be chained before committing.
     */
    SharedPreferences.Editor ToEditor(SharedPreferences.Editor prfEd);
    void FromPreferences(SharedPreferences prf);
}
