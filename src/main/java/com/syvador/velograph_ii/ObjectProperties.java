/*
 * Binds the object-parameter widgets (amplitude, sound velocity, thickness switch, thickness
 * field, auto-setup button) to the device parameters of the current tact and transducer.
 * SetDeviceProperties pushes the stored values into the views. While it runs, is_changing is set,
 * so the switch's checked listener does not write the values back. The switch's touch listener
 * swallows any gesture that starts left of 70% of its width. When the user does toggle it, the
 * checked listener stores on_thick, refreshes the thickness views through SetThick and raises a
 * bit in dev_par.change_flag.
 */
package com.syvador.velograph_ii;

import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CustomEditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;

public class ObjectProperties {

    /**
     * Fraction of the switch width where the active zone begins. A press whose x / width is below
     * this value is consumed, so only the right part of the switch toggles it.
     */
    private static final float SWITCH_RIGHT_ACTIVE_MIN_PART = 0.70f;

    final DeviceParams.par_dop_t par_dop;
    private VelographII_act a_parent;
    private CustomEditText Ampl_value;
    private CustomEditText Csound_value;
    private Switch thick_calc_switch;
    private LinearLayout thick_layout;
    private CustomEditText Thick_value;
    private Button AutoSetup_button;
    private TextView TextViewDepth = null;
    private boolean is_changing = false;
    private static final String TAG_DEPTH_TOUCH = "OBJ_DEPTH_TOUCH";
    /**
     * These four fields record the last DOWN or UP on the switch. They are read only by the
     * checked listener, and only to add the touch position to its log line.
     */
    private float lastDepthTouchLocalX = Float.NaN;
    private float lastDepthTouchRawX = Float.NaN;
    private float lastDepthTouchRawY = Float.NaN;
    private long lastDepthTouchTimeMs = 0L;
    /**
     * Set on a DOWN in the blocked zone and kept until the gesture's UP or CANCEL, so the moves in
     * between are also consumed.
     */
    private boolean depthSwitchGestureBlocked = false;

    /**
     * SetThick dereferences TextViewDepth, so this must be called before the first SetThick or
     * SetDeviceProperties call.
     */
    public void SetTextViewDepth(TextView textView) {
        TextViewDepth = textView;
    }

    ObjectProperties(VelographII_act current) {
        a_parent = current;
        par_dop = a_parent.dev_par.par_dop;
        Ampl_value = a_parent.findViewById(R.id.editAmplVal_o);
        Ampl_value.SetInputHandler(a_parent.inputHandler, 16);

        // The editable field of the sound velocity.
        Csound_value = a_parent.findViewById(R.id.editCsoundVal);
        Csound_value.SetInputHandler(a_parent.inputHandler, 4194306);
        
        thick_calc_switch = a_parent.findViewById(R.id.s_depth_on_off);
        thick_calc_switch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getActionMasked();
                // Moves and other non-DOWN/UP events are consumed only while the gesture is
                // blocked. A CANCEL ends the block, because no UP will follow.
                if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP) {
                    if (depthSwitchGestureBlocked) {
                        if (action == MotionEvent.ACTION_CANCEL) {
                            depthSwitchGestureBlocked = false;
                        }
                        return true;
                    }
                    return false;
                }

                lastDepthTouchLocalX = event.getX();
                lastDepthTouchRawX = event.getRawX();
                lastDepthTouchRawY = event.getRawY();
                lastDepthTouchTimeMs = SystemClock.uptimeMillis();

                // A zero width gives part -1, which is logged as "unknown" and never blocks the
                // gesture.
                final int w = v.getWidth();
                final float part;
                // Example: width 200 and x 100 give part 0.50, which is blocked. x 160 gives 0.80,
                // which reaches the switch.
                if (w > 0) {
                    part = event.getX() / w;
                } else {
                    part = -1f;
                }
                final String area;
                if (part < 0f) {
                    area = "unknown";
                } else if (part < 0.33f) {
                    area = "left";
                } else if (part < 0.66f) {
                    area = "center";
                } else {
                    area = "right";
                }
                Log.d(TAG_DEPTH_TOUCH,
                    "touch " + (action == MotionEvent.ACTION_DOWN ? "DOWN" : "UP")
                        + " localX=" + String.format(java.util.Locale.US, "%.1f", event.getX())
                        + " width=" + w
                        + " part=" + String.format(java.util.Locale.US, "%.2f", part)
                        + " area=" + area
                        + " raw=(" + String.format(java.util.Locale.US, "%.1f", event.getRawX())
                        + "," + String.format(java.util.Locale.US, "%.1f", event.getRawY()) + ")");

                if (action == MotionEvent.ACTION_DOWN) {
                    // В этом режиме переключение разрешаем только по правой ~30% ширины.
                    depthSwitchGestureBlocked = part >= 0f && part < SWITCH_RIGHT_ACTIVE_MIN_PART;
                    if (depthSwitchGestureBlocked) {
                        Log.d(TAG_DEPTH_TOUCH,
                            "touch blocked: left-zone part="
                                + String.format(java.util.Locale.US, "%.2f", part)
                                + " activeFromPart="
                                + String.format(java.util.Locale.US, "%.2f", SWITCH_RIGHT_ACTIVE_MIN_PART));
                        return true; // съедаем весь жест в левой зоне
                    }
                }

                // The UP of a blocked gesture clears the flag and is still consumed, so the Switch
                // never sees a complete tap.
                if (depthSwitchGestureBlocked) {
                    if (action == MotionEvent.ACTION_UP) {
                        depthSwitchGestureBlocked = false;
                    }
                    return true;
                }

                if (action == MotionEvent.ACTION_UP) {
                    depthSwitchGestureBlocked = false;
                }
                // Returning false lets the Switch handle the event itself and toggle.
                return false;
            }
        });

        thick_calc_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // is_changing is true only inside SetDeviceProperties, so programmatic setChecked
                // calls neither store on_thick nor set the change flag.
                if (!is_changing) {
                    // The 800 ms window only decides whether the touch coordinates are added to
                    // the log line. It does not affect the toggle.
                    final long sinceTouchMs = SystemClock.uptimeMillis() - lastDepthTouchTimeMs;
                    final boolean hasRecentTouch = sinceTouchMs < 800L;
                    Log.d(TAG_DEPTH_TOUCH,
                        "switch changed -> " + (isChecked ? "ON" : "OFF")
                            + " recentTouch=" + hasRecentTouch
                            + (hasRecentTouch
                                ? (" localX=" + String.format(java.util.Locale.US, "%.1f", lastDepthTouchLocalX)
                                    + " raw=(" + String.format(java.util.Locale.US, "%.1f", lastDepthTouchRawX)
                                    + "," + String.format(java.util.Locale.US, "%.1f", lastDepthTouchRawY) + ")")
                                : ""));

                    par_dop.thick.on_thick = isChecked ? ( byte ) 1 : ( byte ) 0;
                    SetThick();
// Изменение параметров прибора
                    a_parent.dev_par.change_flag |= 0x4000000;
                }
            }
        });
        thick_layout = a_parent.findViewById(R.id.thick_layout);
        Thick_value = a_parent.findViewById(R.id.editObjThickVal);
// Set on screen keyboard for editing Thickness value
        Thick_value.SetInputHandler(a_parent.inputHandler, 67108866);
        AutoSetup_button = a_parent.findViewById(R.id.auto_setup_button);
}


    public void SetAmplitude()
    {
        // Shows kus from the transducer entry curr_us of tact curr_tact, so both indices must be
        // in range for takts and uss.
        Ampl_value.setText(Integer.toString(a_parent.dev_par.par_trk.takts[par_dop.curr_tact].uss[par_dop.curr_us].kus));
    }

    public void SetCsound()
    {
        Csound_value.setText(Integer.toString(a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us].cc));
    }

    /**
     * thick_val is kept in tenths. For example, 125 is shown as "12.5". When the switch is off,
     * the field keeps its last text and only its layout is hidden.
     */
    public void SetThick() {
        if (par_dop.thick.on_thick == 1) {
            thick_layout.setVisibility(View.VISIBLE);
            Thick_value.setText(String.format(Locale.US, "%.1f", par_dop.thick.thick_val * 0.1f));
            TextViewDepth.setVisibility(View.VISIBLE);
            AutoSetup_button.setEnabled(true);
        } else {
            thick_layout.setVisibility(View.GONE);
            TextViewDepth.setVisibility(View.GONE);
            AutoSetup_button.setEnabled(false);
        }
    }

    public void SetDeviceProperties() {
        is_changing = true;
        SetAmplitude();
        // setChecked runs under is_changing, so the listener skips its work. SetThick is therefore
        // called explicitly afterwards to bring the thickness views in line with on_thick.
        thick_calc_switch.setChecked(par_dop.thick.on_thick == 1 ? true : false);
        SetCsound();
        SetThick();
        is_changing = false;
    }
}
