/*
 * Binds the gate panel of the activity to the device parameters. The constructor wires three
 * number fields and two switches to the activity's inputHandler, each with its own message code.
 * The Set methods read the current takt, us entry and strobe from dev_par and write the values
 * back into the views. SetDeviceProperties refreshes the whole panel and raises is_changing, so
 * switch changes made in code are not sent back to the handler as user input. Touches on the left
 * part of either switch are swallowed, so only its right part toggles it.
 */
package com.syvador.velograph_ii;

import android.graphics.Color;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.CompoundButton;
import android.widget.CustomEditText;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;

public class GatesProperties {

    static final int LABEL_TEXT_COLOR = Color.BLACK;

    private static final String TAG_SWITCH_TOUCH = "GATES_SWITCH_TOUCH";
    /** Доля ширины (от левого края) — зона, в которой касание Switch блокируется */
    private static final float SWITCH_RIGHT_ACTIVE_MIN_PART = 0.70f;

    private VelographII_act a_parent;

    /**
     * True while SetDeviceProperties pushes stored values into the switches, so their change
     * listeners skip sending messages. It is package-visible, so other classes in the package can
     * also read or set it.
     */
    boolean is_changing = false;

    private CustomEditText Ampl_value;
    private CustomEditText GateBeg_value;
    private CustomEditText GateLen_value;
    private CustomEditText LevVal_value;

    private Switch strob_mode;
    private Switch vibro;

    private TextView gate_beg_deskr;
    private TextView gate_len_deskr;
    private TextView level_deskr;
    /**
     * These record, per gesture, whether its ACTION_DOWN was blocked, so that the later move, up
     * and cancel events of the same gesture are consumed too.
     */
    private boolean strobeModeSwitchBlocked = false;
    private boolean vibroSwitchBlocked = false;

    GatesProperties(VelographII_act a_parent_) {
        a_parent = a_parent_;

        Ampl_value = a_parent.findViewById(R.id.editAmplVal_t);
        // The field is given the handler together with code 16; the other fields get 1025 to 1027,
        // and the switches send 1028 and 1029 themselves.
        Ampl_value.SetInputHandler(a_parent.inputHandler, 16);

        // Блокировка клика слева у Switch.
        strob_mode = a_parent.findViewById(R.id.gate_mode);
        strob_mode.setOnTouchListener((v, event) -> {
            // part is the touch x as a fraction of the width. A zero width gives -1, which fails
            // the part >= 0 test, so a switch with no width yet is never blocked.
            float part = v.getWidth() > 0 ? event.getX() / v.getWidth() : -1f;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Only the press decides blocking. On a 200 px wide switch, x = 100 gives
                    // 0.50, which is below 0.70 and blocked; x = 150 gives 0.75 and passes
                    // through.
                    strobeModeSwitchBlocked = part >= 0f && part < SWITCH_RIGHT_ACTIVE_MIN_PART;
                    if (strobeModeSwitchBlocked) {
                        Log.d(TAG_SWITCH_TOUCH, "block strobe mode switch part=" +
                                String.format(java.util.Locale.US, "%.2f", part));
                        // Returning true consumes the press, so the Switch never receives it and
                        // cannot toggle.
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (strobeModeSwitchBlocked) {
                        // The flag is cleared on up or cancel so the next gesture starts
                        // unblocked; the closing event is still consumed.
                        strobeModeSwitchBlocked = false;
                        return true;
                    }
                    break;
                default:
                    // Move events of a blocked gesture are consumed as well, so dragging cannot
                    // slide the switch.
                    if (strobeModeSwitchBlocked) return true;
                    break;
            }
            return false;
        });

        strob_mode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if(is_changing) return;
                // Code 1028 marks the strobe mode switch; arg1 is always 1 and arg2 is 1 for
                // checked, 0 for unchecked.
                a_parent.inputHandler.sendMessage(a_parent.inputHandler.obtainMessage(1028,1, isChecked ? 1 : 0));
            }
        });

        vibro = a_parent.findViewById(R.id.gate_vibro);
        // Блокировка клика слева у Switch.
        vibro.setOnTouchListener((v, event) -> {
            // Same blocking rule as the strobe mode switch, with its own flag so that gestures on
            // the two switches do not affect each other.
            float part = v.getWidth() > 0 ? event.getX() / v.getWidth() : -1f;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    vibroSwitchBlocked = part >= 0f && part < SWITCH_RIGHT_ACTIVE_MIN_PART;
                    if (vibroSwitchBlocked) {
                        Log.d(TAG_SWITCH_TOUCH, "block vibro switch part=" +
                                String.format(java.util.Locale.US, "%.2f", part));
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (vibroSwitchBlocked) {
                        vibroSwitchBlocked = false;
                        return true;
                    }
                    break;
                default:
                    if (vibroSwitchBlocked) return true;
                    break;
            }
            return false;
        });
        vibro.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if(is_changing) return;
                // Code 1029 marks the vibro switch, with the same arg1 and arg2 layout as 1028.
                a_parent.inputHandler.sendMessage(a_parent.inputHandler.obtainMessage(1029,1, isChecked ? 1 : 0));
            }
        });

        LevVal_value = a_parent.findViewById(R.id.editLevVal);
        LevVal_value.SetInputHandler(a_parent.inputHandler, 1027);
        level_deskr = a_parent.findViewById(R.id.level_deskr);

        GateBeg_value = a_parent.findViewById(R.id.editGateBegVal);
        GateBeg_value.SetInputHandler(a_parent.inputHandler, 1025);
        gate_beg_deskr = a_parent.findViewById(R.id.gate_beg_deskr);

        GateLen_value = a_parent.findViewById(R.id.editGateLenVal);
        GateLen_value.SetInputHandler(a_parent.inputHandler, 1026);
        gate_len_deskr = a_parent.findViewById(R.id.gate_len_deskr);
    }

    public void SetAmplitude()
    {
        // Shows kus of the current us entry of the current takt as a plain integer.
        Ampl_value.setText(Integer.toString(a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us].kus));
    }

    public void SetStrobCol()
    {
        byte strb_num;

        strb_num = a_parent.dev_par.par_dop.curr_strob;
        // Tests bit value 2 of on_strb_link; the same test recurs in every method that picks a
        // strobe.
        if (0 != (a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us].on_strb_link & 2))
        { // если стробы связаны — используется строб 0
            strb_num = 0;
        }

        // The color comes from the strobe chosen above, so with linked strobes the three labels
        // take strobe 0's color.
        int col = a_parent.OscProp.StrobColor[strb_num].getColor();
        TextView[] labels = { level_deskr, gate_beg_deskr, gate_len_deskr };
        for (TextView label : labels) {
            label.setBackgroundColor(col);
            label.setTextColor(LABEL_TEXT_COLOR);
        }
    }

    public void SetGatePor()
    {
        byte strb_num;

        strb_num = a_parent.dev_par.par_dop.curr_strob;
        if (0 != (a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us].on_strb_link & 2))
        { // если стробы связаны — используется строб 0
            strb_num = 0;
        }

        // A por of 255 is shown directly as 100. Any other value is divided by 2.55 and rounded to
        // a whole number, e.g. 128 gives 50.196, shown as "50".
        if (a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us].strb[strb_num].por == 255){ LevVal_value.setText("100"); } else
        {
            LevVal_value.setText(String.format(Locale.US,"%.0f", (a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us].strb[strb_num].por / 2.55f)));
        }
    }

    public void SetGateBeg()
    {
        byte strb_num;

        strb_num = a_parent.dev_par.par_dop.curr_strob;

        if (0 != (a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us].on_strb_link & 2))
        { // если стробы связаны — используется строб 0
            strb_num = 0;
        }
        // Values of axis_x_mode other than 0, 1 and 2 leave the field's text unchanged.
        switch (a_parent.dev_par.par_dop.axis_x_mode)
        {
            case 0:
            {
                // Mode 0 subtracts t_pr * 0.2 from beg, then scales by 0.1: beg 500 and t_pr 100
                // give (500 - 20) * 0.1 = "48.0".
                GateBeg_value.setText(String.format(Locale.US,"%.1f", (a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us].strb[strb_num].beg - (a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us].t_pr * 0.2f)) * 0.1f));
            }
            break;

            case 1:
                // A zero cosine clears the field instead of showing a zero.
                if (a_parent.dev_par.curr_cos_alpha == 0.0f) GateBeg_value.setText("");
                else
                {
                    // With cos 0.8, beg 500, t_pr 100 and cc 3200: 500 * 0.5 - 100 * 0.1 = 240,
                    // then 0.8 * 0.1 * 240 * 0.001 * 3200 = 61.44, shown as "61.4".
                    GateBeg_value.setText(String.format(Locale.US,"%.1f", a_parent.dev_par.curr_cos_alpha * 0.1f * (a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us].strb[strb_num].beg * 0.5f - a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us].t_pr * 0.1f) * 0.001f * a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us].cc));
                }
                break;
            case 2:
                if (a_parent.dev_par.curr_sin_alpha == 0.0f) GateBeg_value.setText("");
                else
                {
                    // Same as mode 1 with the sine, minus x_offs * 0.1; with sin 0.8, the numbers
                    // above and x_offs 50 this gives 61.44 - 5 = "56.4".
                    GateBeg_value.setText(String.format(Locale.US,"%.1f", ((a_parent.dev_par.curr_sin_alpha * 0.1f * (a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us].strb[strb_num].beg * 0.5f - a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us].t_pr * 0.1f) * 0.001f * a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us].cc) - (0.1f * a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us].x_offs))));
                }
                break;
        }
    }

    public void SetGateEnd()
    {
        byte strb_num;

        strb_num = a_parent.dev_par.par_dop.curr_strob;
        if (0 != (a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us].on_strb_link & 2))
        { // если стробы связаны — используется строб 0
            strb_num = 0;
        }

        switch (a_parent.dev_par.par_dop.axis_x_mode)
        {
            case 0:
                // The length carries no t_pr or x_offs term; len 200 gives "20.0".
                GateLen_value.setText(String.format(Locale.US,"%.1f", (a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us].strb[strb_num].len * 0.1f)));
                break;
            case 1:
                if (a_parent.dev_par.curr_cos_alpha == 0.0f) GateLen_value.setText("");
                else
                {
                    // 0.05 combines the 0.1 and 0.5 factors used for the begin. With cos 0.8, len
                    // 200 and cc 3200: 0.8 * 0.05 * 200 * 0.001 * 3200 = "25.6".
                    GateLen_value.setText(String.format(Locale.US,"%.1f", a_parent.dev_par.curr_cos_alpha * 0.05f * a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us].strb[strb_num].len * 0.001f * a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us].cc));
                }
                break;
            case 2:
                if (a_parent.dev_par.curr_sin_alpha == 0.0f) GateLen_value.setText("");
                else
                {
                    GateLen_value.setText(String.format(Locale.US,"%.1f", a_parent.dev_par.curr_sin_alpha * 0.05f * a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us].strb[strb_num].len * 0.001f * a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us].cc));
                }
                break;
        }
    }

    public void ApplyUnits()
    {
        String units;
        if (a_parent.dev_par.par_dop.axis_x_mode == 0)
        {
            // Mode 0 labels both fields with the s_mks string; modes 1 and 2, and any other value,
            // use s_mm.
            units = a_parent.getResources().getString(R.string.s_mks);
        }else{
            units = a_parent.getResources().getString(R.string.s_mm);
        }
        gate_beg_deskr.setText(a_parent.getResources().getString(R.string.s_begin) + ", " + units);
        gate_len_deskr.setText(a_parent.getResources().getString(R.string.s_len) + ", " + units);
    }

    public void SetDeviceProperties()
    {
        // Raised first so that the setChecked calls below do not make the switch listeners send
        // 1028 or 1029.
        is_changing = true;
        SetAmplitude();
        byte strb_num = a_parent.dev_par.par_dop.curr_strob;
        if (0 != (a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us].on_strb_link & 2))
        {
            strb_num = 0;
        }
        // Each switch is checked only when the stored value is exactly 1; any other value leaves
        // it unchecked.
        strob_mode.setChecked(a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us].strb[strb_num].down_up == 1);
        vibro.setChecked(a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us].strb[strb_num].vibro == 1);
        SetStrobCol();
        SetGatePor();
        SetGateBeg();
        SetGateEnd();
        ApplyUnits();

        // Lowered only after every view is updated, so later switch changes by the user are sent
        // to the handler again.
        is_changing = false;
    }
}
