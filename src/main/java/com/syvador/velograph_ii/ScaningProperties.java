/*
 * Binds the scan-screen controls to the parent activity's device parameters: the amplitude field,
 * the oscillogram switch, the sweep-units spinner and the sweep begin and end fields. User edits
 * travel two ways. The input fields and the switch send messages to the parent's input handler.
 * The spinner writes axis_x_mode straight into par_dop and sets a change bit. SetDeviceProperties
 * pushes the current parameters back into every control. It raises is_changing around that refresh
 * so the switch listener does not echo its own setChecked as a user edit. Sweep limits come from
 * curr_begr and curr_endr of the current channel, in time or, for the two millimetre modes, scaled
 * by the current cos or sin of the angle.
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
import android.widget.TextView;

import java.util.Locale;

public class ScaningProperties {
    private CustomEditText Ampl_value;
    private Switch oscillogram_mode;
    private Spinner Units_sel;
    private ArrayAdapter<String> Units_adapter;
    //строки описания размерности развертки 
    private TextView razv_beg_deskr;
    private TextView razv_end_deskr;
    /**
     * True only while SetDeviceProperties runs; only the switch listener checks it.
     */
    private boolean is_changing = false;
    private CustomEditText RazvBeg_value;
    private CustomEditText RazvEnd_value;
    private static final String TAG_SWITCH_TOUCH = "SCAN_SWITCH_TOUCH"; //тег: касания переключателя на экране сканирования
    //Доля ширины переключателя слева, где переключение запрещено
    private static final float SWITCH_RIGHT_ACTIVE_MIN_PART = 0.7f;
    private boolean oscillogramSwitchBlocked = false; //текущий жест начат в запрещенной левой части переключателя
    private VelographII_act a_parent;
    /**
     * Cached from the parent's device parameters at construction; every setter below reads through
     * it.
     */
    DeviceParams.par_dop_t par_dop = null;

    /**
     * Must run after the parent's layout with these ids is inflated and dev_par is set, since
     * every control is looked up and par_dop is read here.
     */
    ScaningProperties (VelographII_act parent) {
        a_parent=parent;
        par_dop = a_parent.dev_par.par_dop;
        Ampl_value=(CustomEditText)a_parent.findViewById(R.id.editAmplVal_a);
        // The second argument tags which field a message came from: 16 for amplitude, 32 for sweep
        // begin, 64 for sweep end.
        Ampl_value.SetInputHandler(a_parent.inputHandler, 16);
        oscillogram_mode = a_parent.findViewById(R.id.amplifier_osc);
        oscillogram_mode.setOnTouchListener((v, event) -> {
            // Touch position as a fraction of the switch width, or -1 before the switch is
            // measured so nothing is blocked; e.g. width 200 and x 100 give 0.5, below 0.7, so the
            // press is blocked, while x 150 gives 0.75 and passes.
            float part = v.getWidth() > 0 ? event.getX() / v.getWidth() : -1f;
            final int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                //нажатие левее границы: не переключаем, но поглощаем касание до отпускания
                oscillogramSwitchBlocked = part >= 0f && part < SWITCH_RIGHT_ACTIVE_MIN_PART;
                if (oscillogramSwitchBlocked) {
                    Log.d(TAG_SWITCH_TOUCH, "block amplifier mode switch part="
                            + String.format(Locale.US, "%.2f", part));
                    // Consuming the down event keeps the Switch from ever seeing this gesture, so
                    // it cannot toggle.
                    return true;
                }
            }
            // Every later event of a blocked gesture is swallowed too, until up or cancel clears
            // the flag for the next gesture.
            if (oscillogramSwitchBlocked) {
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    oscillogramSwitchBlocked = false;
                }
                return true;
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                oscillogramSwitchBlocked = false;
            }
            // Returning false lets the Switch handle a touch in its allowed right part normally.
            return false;
        });
        oscillogram_mode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { 
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Skips programmatic changes; for user toggles the message's second argument is 0
                // when checked and 1 when unchecked, the same mapping SetDeviceProperties uses
                // when it checks the switch for rej_osc 0.
                if (is_changing) return;
                //переключатель работает по инверсной логике
                a_parent.inputHandler.sendMessage(a_parent.inputHandler.obtainMessage(8388608,1,(isChecked?0:1)));
            }
        });
        //единицы измерения развертки
        Units_sel=(Spinner)a_parent.findViewById(R.id.dial_units);
        // Adapter order fixes the positions that become axis_x_mode: 0 microseconds, 1 the Y
        // millimetre mode, 2 the X millimetre mode, matching the branches in SetRazvertka.
        Units_adapter = new ArrayAdapter<String>(a_parent, R.layout.setting_name2);
        Units_adapter.add(a_parent.getResources().getString(R.string.s_mks));
        Units_adapter.add("Y "+a_parent.getResources().getString(R.string.s_mm));
    	Units_adapter.add("X "+a_parent.getResources().getString(R.string.s_mm));
        Units_adapter.setDropDownViewResource(R.layout.setting_name);
        Units_sel.setAdapter(Units_adapter);
        Units_sel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
    	    @Override
    	    public void onItemSelected(AdapterView<?> parent, View itemSelect, int position, long id) {
    	    	// Writes through dev_par.par_dop, then redraws the fields for the new mode. The echo
    	    	// of the mode a refresh has just shown is no edit.
    	    	if (a_parent.dev_par.par_dop.axis_x_mode == position) return;
    	    	a_parent.dev_par.par_dop.axis_x_mode = (byte)position;
                // ORing keeps any other pending change bits and adds bit 0x1000000 for this edit.
                a_parent.dev_par.change_flag |= 0x1000000;
                // Values are recomputed before the unit labels, both from the new axis_x_mode.
                SetRazvertka();
    	    	ApplyUnits();    	    	
    	    }
    	    @Override
    	    public void onNothingSelected(AdapterView<?> parent) {
    	    }
    	});
        //границы развертки
        RazvBeg_value = (CustomEditText)a_parent.findViewById(R.id.editRazvBegVal);
        RazvBeg_value.SetInputHandler(a_parent.inputHandler, 32);
        razv_beg_deskr = a_parent.findViewById(R.id.razv_beg_deskr);
        RazvEnd_value = (CustomEditText)a_parent.findViewById(R.id.editRazvEndVal);
        RazvEnd_value.SetInputHandler(a_parent.inputHandler, 64);
        razv_end_deskr = a_parent.findViewById(R.id.razv_end_deskr);
    }
    public void SetAmplitude () {
        // Shows kus of the channel chosen by curr_tact and curr_us.
        Ampl_value.setText(Integer.toString(a_parent.dev_par.par_trk.takts[par_dop.curr_tact].uss[par_dop.curr_us].kus));
    }
    public void SetUnits () {
    	// Relies on axis_x_mode matching the adapter positions built in the constructor.
    	Units_sel.setSelection(par_dop.axis_x_mode);
    }
    public void ApplyUnits () {
    	String u_name;
        // Mode 0 is labelled in microseconds; modes 1 and 2 share the millimetre label.
        if (par_dop.axis_x_mode == 0) u_name = a_parent.getResources().getString(R.string.s_mks);
        else u_name = a_parent.getResources().getString(R.string.s_mm);
        razv_beg_deskr.setText(a_parent.getResources().getString(R.string.s_begin)+", "+u_name);
        razv_end_deskr.setText(a_parent.getResources().getString(R.string.s_end)+", "+ u_name);
    }
    public void SetRazvertka() {
        // Until parameters are loaded the fields keep whatever text they had.
        if (!a_parent.dev_par.par_loaded) return;
        DeviceParams.par_us_t par_us = a_parent.dev_par.par_trk.takts[par_dop.curr_tact].uss[par_dop.curr_us];
        if (par_dop.axis_x_mode == 0) {
            // Begin in time: 0.1*(curr_begr - 0.2*t_pr); e.g. curr_begr 500 and t_pr 100 give
            // 0.1*(500-20) = "48.0".
            RazvBeg_value.setText(String.format(Locale.US,"%.1f",0.1f*(par_dop.curr_begr-0.2f*par_us.t_pr)));
            // The end value is shown only when rej_osc is 1, otherwise the field is cleared.
            if (par_dop.rej_osc == 1) {
                RazvEnd_value.setText(String.format(Locale.US,"%.1f",0.1f*(par_dop.curr_endr-0.2f*par_us.t_pr)));
            } else {
                RazvEnd_value.setText("");
            }
        } else if (par_dop.axis_x_mode == 1) {
            // With a zero cosine the projected values would all be zero, so both fields are
            // blanked instead.
            if (a_parent.dev_par.curr_cos_alpha == 0) {
                RazvBeg_value.setText(""); RazvEnd_value.setText("");
            } else {
                // E.g. cos 0.5, curr_begr 1000, t_pr 100 and cc 3200 give
                // 0.5*0.1*(500-10)*0.001*3200 = "78.4".
                RazvBeg_value.setText(String.format(Locale.US,"%.1f",a_parent.dev_par.curr_cos_alpha*0.1f*(par_dop.curr_begr*0.5f-par_us.t_pr*0.1f)*0.001f*par_us.cc));
                if (par_dop.rej_osc == 1) {
                    RazvEnd_value.setText(String.format(Locale.US,"%.1f",a_parent.dev_par.curr_cos_alpha*0.1f*(par_dop.curr_endr*0.5f-par_us.t_pr*0.1f)*0.001f*par_us.cc));
                } else {
                    RazvEnd_value.setText("");
                }
            }
        } else if (par_dop.axis_x_mode == 2) {
            if (a_parent.dev_par.curr_sin_alpha == 0) {
                RazvBeg_value.setText(""); RazvEnd_value.setText("");
            } else {
                // Same as the Y mode with the sine, then minus x_offs*0.1; e.g. x_offs 50 takes
                // 5.0 off the projection.
                RazvBeg_value.setText(String.format(Locale.US,"%.1f",a_parent.dev_par.curr_sin_alpha*0.1f*(par_dop.curr_begr*0.5f-par_us.t_pr*0.1f)*0.001f*par_us.cc-par_us.x_offs*0.1f));
                if (par_dop.rej_osc == 1) {
                    RazvEnd_value.setText(String.format(Locale.US,"%.1f",a_parent.dev_par.curr_sin_alpha*0.1f*(par_dop.curr_endr*0.5f-par_us.t_pr*0.1f)*0.001f*par_us.cc-par_us.x_offs*0.1f));
                } else {
                    RazvEnd_value.setText("");
                }
            }
        }
    }
    public void SetDeviceProperties() {
        // The spinner needs no such flag, because its listener already drops a position equal to
        // axis_x_mode.
        is_changing = true;
        oscillogram_mode.setChecked(par_dop.rej_osc == 0); //Чек бокс работает по инверсной логике!
        SetAmplitude();
        SetUnits();
        SetRazvertka();
        ApplyUnits();
        is_changing = false;
    }
}
