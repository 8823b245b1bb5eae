/*
 * Binds the generator panel's widgets (amplitude field, generator and echogram switches, impulse
 * and voltage spinners) to the parent activity's device parameters. A user change becomes a
 * message posted to parent.inputHandler, with arg1 = 1 and the chosen value in arg2.
 * SetDeviceProperties runs the other way and writes the current device state into the widgets.
 * While it runs, is_changing silences the switch listeners, and the shown_*_pos fields silence the
 * spinner report that arrives later, so these writes are not echoed back as messages. Both
 * switches also swallow any gesture that begins in their leftmost tenth.
 */
package com.syvador.velograph_ii;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CustomEditText;
import android.widget.Spinner;
import android.widget.Switch;

import java.util.Locale;

public class GeneratorProperties {

private static final String TAG_SWITCH_TOUCH = "GEN_SWITCH_TOUCH";
// Доля ширины переключателя от левого края, касание в которой блокируется.
private static final float SWITCH_RIGHT_ACTIVE_MIN_PART = 0.10f;

/**
 * Source of the views, of inputHandler (where every change message goes) and of dev_par (read by
 * SetAmplitude and SetDeviceProperties).
 */
private VelographII_act parent;



/**
 * Raised only for the duration of SetDeviceProperties. setChecked calls the checked-change
 * listeners synchronously, so they see it and send nothing.
 */
private boolean is_changing = false;
/**
 * Spinner positions last written by SetDeviceProperties, or -1. Spinners report a selection later,
 * after is_changing is lowered, so the first report of this position is not sent back.
 */
private int shown_impulse_pos = -1;
private int shown_voltage_pos = -1;
/**
 * True from a blocked ACTION_DOWN until the gesture's UP or CANCEL. While set, the touch listener
 * consumes every event of the gesture, so the Switch never sees it.
 */
private boolean generatorSwitchBlocked = false;
private boolean ehogramSwitchBlocked = false;

private CustomEditText Ampl_value;
private Switch generator_numb;
private Spinner generator_impulse;
private ArrayAdapter<?> generator_impulseAdapter;
private Spinner generator_voltage;
private ArrayAdapter<?> generator_voltageAdapter;
private Switch ehogram_selected;

/**
 * Every view must exist in the parent's current layout, because each findViewById result is used
 * without a null check.
 */
GeneratorProperties(VelographII_act parent)
{
    this.parent = parent;

    //текстовое поле Амплитуда
    Ampl_value = (CustomEditText) this.parent.findViewById(R.id.editAmplVal_g);
    Ampl_value.SetInputHandler(this.parent.inputHandler, 16);

    //переключение выбора генератора
    generator_numb = (Switch) parent.findViewById(R.id.generator_sel);
    generator_numb.setOnTouchListener((v, ev) -> {
        // Stays -1 when the view has no width yet, and -1 fails the part >= 0 test, so such a
        // touch is never blocked.
        float part = -1f;
        if (v.getWidth() > 0)
            part = ev.getX() / v.getWidth();

        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Decided once per gesture, on the down event. A negative x (part < 0) is also not
            // blocked.
            generatorSwitchBlocked = (part >= 0f && part < SWITCH_RIGHT_ACTIVE_MIN_PART);
            if (generatorSwitchBlocked) {
                Log.d(TAG_SWITCH_TOUCH, "block generator switch part=" + String.format(Locale.US, "%.2f", part));
                // Consuming the down event keeps the Switch from starting a toggle or drag. The
                // rest of the gesture is then caught by the check below.
                return true;
            }
        }

        // Reset on UP or CANCEL so that the next gesture is judged afresh. Until then, moves and
        // the final up are consumed too.
        if (generatorSwitchBlocked) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                generatorSwitchBlocked = false;
            return true;
        }

        // The reset is harmless here since the flag is already false. Returning false lets the
        // Switch toggle and click as usual.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
            generatorSwitchBlocked = false;
        return false;
    });
    // The click only clears the highlight. The new checked state is reported by the checked-change
    // listener.
    generator_numb.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            GeneratorProperties.this.parent.removeHighlightOnClick(v);
        }
    });
    generator_numb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            if(is_changing) return;
            // Sent with what 131072, arg1 1, and arg2 1 when checked or 0 when not.
            GeneratorProperties.this.parent.inputHandler.sendMessage(
                    GeneratorProperties.this.parent.inputHandler.obtainMessage(131072,
                                                                               1,
                                                                               isChecked ? 1 : 0));
        }
    });

    //переключение режима отображения
    ehogram_selected = (Switch) parent.findViewById(R.id.ehogram_sel);
    // Same blocking scheme as the generator switch, with its own flag, so the two switches never
    // share gesture state.
    ehogram_selected.setOnTouchListener((v, ev) -> {
        float part = -1f;
        if (v.getWidth() > 0)
            part = ev.getX() / v.getWidth();

        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            ehogramSwitchBlocked = (part >= 0f && part < SWITCH_RIGHT_ACTIVE_MIN_PART);
            if (ehogramSwitchBlocked) {
                Log.d(TAG_SWITCH_TOUCH, "block ehogram switch part=" + String.format(Locale.US, "%.2f", part));
                return true;
            }
        }

        if (ehogramSwitchBlocked) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                ehogramSwitchBlocked = false;
            return true;
        }

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
            ehogramSwitchBlocked = false;
        return false;
    });
    ehogram_selected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            if(is_changing)return;
            // Sent with what 4, arg1 1, and arg2 1 when checked or 0 when not.
            GeneratorProperties.this.parent.inputHandler.sendMessage(
                    GeneratorProperties.this.parent.inputHandler.obtainMessage(4,
                                                                               1,
                                                                               isChecked ? 1 : 0));
        }
    });

    //спиннер длительности импульса
    generator_impulseAdapter =
            ArrayAdapter.createFromResource(parent, R.array.impulse_list, R.layout.setting_mode);
    // The closed spinner uses the setting_mode row layout and the open list uses setting_name.
    generator_impulseAdapter.setDropDownViewResource(R.layout.setting_name);
    generator_impulse = (Spinner) parent.findViewById(R.id.impulse_spinner);
    generator_impulse.setAdapter(generator_impulseAdapter);
    generator_impulse.setOnItemSelectedListener(
            new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                    // The first report after SetDeviceProperties is compared with the written
                    // position, and the stored position is cleared either way. A different
                    // position (a user pick) is still sent.
                    boolean shown = selectedItemPosition == shown_impulse_pos;
                    shown_impulse_pos = -1;
                    if (shown) return;
                    // Maps a position to the arg2 sent with what 524288: positions 0-4 give 4, 6,
                    // 8, 10, 12, and positions 5-9 give 16, 20, 22, 25, 31. Any other position
                    // sends nothing. ImpulseToPos must stay the inverse of this table.
                    switch (selectedItemPosition)
                    {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            // For example, position 3 sends 4 + 3 * 2 = 10.
                            GeneratorProperties.this.parent.inputHandler.sendMessage(
                                    GeneratorProperties.this.parent.inputHandler.obtainMessage(
                                            524288,
                                            1,
                                            4 + (selectedItemPosition * 2)));
                            break;
                        case 5:
                            GeneratorProperties.this.parent.inputHandler.sendMessage(
                                    GeneratorProperties.this.parent.inputHandler.obtainMessage(
                                            524288,
                                            1,
                                            16));
                            break;
                        case 6:
                            GeneratorProperties.this.parent.inputHandler.sendMessage(
                                    GeneratorProperties.this.parent.inputHandler.obtainMessage(
                                            524288,
                                            1,
                                            20));
                            break;
                        case 7:
                            GeneratorProperties.this.parent.inputHandler.sendMessage(
                                    GeneratorProperties.this.parent.inputHandler.obtainMessage(
                                            524288,
                                            1,
                                            22));
                            break;
                        case 8:
                            GeneratorProperties.this.parent.inputHandler.sendMessage(
                                    GeneratorProperties.this.parent.inputHandler.obtainMessage(
                                            524288,
                                            1,
                                            25));
                            break;
                        case 9:
                            GeneratorProperties.this.parent.inputHandler.sendMessage(
                                    GeneratorProperties.this.parent.inputHandler.obtainMessage(
                                            524288,
                                            1,
                                            31));
                            break;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) { }
            });

    //спиннер напряжения
    generator_voltageAdapter =
            ArrayAdapter.createFromResource(parent, R.array.voltage_list, R.layout.setting_mode);
    generator_voltageAdapter.setDropDownViewResource(R.layout.setting_name);
    generator_voltage = (Spinner) parent.findViewById(R.id.voltage_spinner);
    generator_voltage.setAdapter(generator_voltageAdapter);
    generator_voltage.setOnItemSelectedListener(
            new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                    // Same one-shot suppression as the impulse spinner.
                    boolean shown = selectedItemPosition == shown_voltage_pos;
                    shown_voltage_pos = -1;
                    if (shown) return;
                    // Maps a position to the arg2 sent with what 2097152: 0 gives 255, 1 gives 60,
                    // 2 gives 3. PowerVolToPos maps these values back.
                    switch (selectedItemPosition)
                    {
                        case 0:
                            GeneratorProperties.this.parent.inputHandler.sendMessage(
                                    GeneratorProperties.this.parent.inputHandler.obtainMessage(
                                            2097152,
                                            1,
                                            255));
                            break;
                            case 1:
                                GeneratorProperties.this.parent.inputHandler.sendMessage(
                                        GeneratorProperties.this.parent.inputHandler.obtainMessage(
                                                2097152,
                                                1,
                                                60));
                                break;
                        case 2:
                            GeneratorProperties.this.parent.inputHandler.sendMessage(
                                    GeneratorProperties.this.parent.inputHandler.obtainMessage(
                                    2097152,
                                    1,
                                    3));
                            break;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) { }
            });
}

     /**
      * Shows kus of channel curr_us within tact curr_tact. Both indexes must lie inside their
      * arrays, or the lookup throws.
      */
     public void SetAmplitude()
    {
        Ampl_value.setText(Integer.toString(parent.dev_par.par_trk
                                                    .takts[parent.dev_par.par_dop.curr_tact].uss
                                                    [parent.dev_par.par_dop.curr_us].kus));
    }

        /**
         * Inverse of the impulse spinner table: each value the spinner sends maps back to its own
         * position (4→0, 16→5, 31→9). In-between values fall into bands: 13-17→5, 18-20→6,
         * 21-23→7, 24-27→8, ≥28→9, and anything ≤5, including negatives, →0.
         */
        public static int ImpulseToPos(int len_imp)
    {
        if(len_imp <= 5)return 0;
        if(len_imp >= 28)return 9;
        if(len_imp >= 24)return 8;
        if(len_imp >= 21)return 7;
        if(len_imp >= 18)return 6;
        if(len_imp >= 13)return 5;
        // Reached only for 6..12. Integer division rounds odd values down, so 11 gives 3 and 12
        // gives 4.
        return (len_imp - 4)/2;
    }

   /**
    * The order matters: is_changing is raised before any setChecked, and each shown_*_pos is
    * stored before its setSelection, so the later spinner report can find it. The generator switch
    * is checked when curr_gen is 1, and the echogram switch when curr_us is 1.
    */
   public void SetDeviceProperties()
    {
        is_changing = true;
        SetAmplitude();
        generator_numb.setChecked(parent.dev_par.par_dop.curr_gen == 1);
        ehogram_selected.setChecked(parent.dev_par.par_dop.curr_us == 1);
        // Uses len_imp of generator curr_gen in tact curr_tact.
        shown_impulse_pos = ImpulseToPos(parent.dev_par.par_trk
                                     .takts[parent.dev_par.par_dop.curr_tact].gens
                                     [parent.dev_par.par_dop.curr_gen].len_imp);
        // If the spinner already shows this position, no report comes. The stored position then
        // waits for the next report, which must be a different position, and that one is sent.
        generator_impulse.setSelection(shown_impulse_pos);
        shown_voltage_pos = PowerVolToPos(parent.dev_par.par_trk.pow_vol);
        generator_voltage.setSelection(shown_voltage_pos);
        // Lowered right away. Spinner reports arrive after this, which is why they rely on
        // shown_*_pos instead.
        is_changing = false;
    }

        /**
         * Maps a supply voltage to a spinner position: below 30 gives 2, 30..196 gives 1, 197 and
         * above gives 0. For example, 100 gives 1, and the values the spinner sends (255, 60, 3)
         * map back to 0, 1, 2.
         */
        public static int PowerVolToPos(int pow_vol)
    {
        if(pow_vol < 30) return 2;
        if(pow_vol < 197) return 1;
        return 0;
    }

}
