/*
 * Connects the DAC/ARK controls of the parent activity to the ark curve inside the shared device
 * parameters. Edits are written straight into the curve's arrays and reported through messages to
 * the parent's inputHandler and bits set in change_flag. The constructor wires a guarded on/off
 * switch, four curve buttons, a point spinner, numeric fields and add/remove buttons, and the Set*
 * methods copy values back into those views. is_changing is raised around programmatic refreshes
 * so that the listeners ignore them. An automatic mode builds the curve one point per click: the
 * first click records a baseline amplitude from the active strobe or envelope peak, and each
 * later, deeper click adds a point whose gain lifts the measured amplitude back to that baseline.
 * The session fields carry this state between clicks, and resetAutoArkState discards it whenever
 * the curve is edited by hand or the switch, curve, tact or us selection changes.
 */
package com.syvador.velograph_ii;

import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CustomEditText;
import android.widget.GateStateRadioButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Locale;

public class DACProperties {

    /**
     * Limit on points added in one automatic session; once autoArkAddedPoints reaches it, further
     * clicks only show a toast.
     */
    private static final int AUTO_ARK_MAX_POINTS = 8;
    
    /**
     * Added to the measured signal depth before it is turned into the new point's time; with 0 the
     * point sits exactly at the signal depth.
     */
    private static final float AUTO_ARK_NEXT_DEPTH_OFFSET_MM = 0.0f; 
    
    /**
     * Amplitudes below this percentage of full scale (255 raw) are treated as no signal. For the
     * second and later points this is checked after the existing curve gain has been removed.
     */
    private static final float MIN_SIGNAL_AMPLITUDE_PCT = 1.5f;

    /**
     * par_dop and ark are references into a_parent.dev_par, so every assignment in this class
     * changes the live device parameters directly.
     */
    final DeviceParams.par_dop_t par_dop;
    final DeviceParams.par_ark_t ark;
    private VelographII_act a_parent;

    private Switch dac_on;
    private LinearLayout dac_curve_tab;
    private LinearLayout dac_base_tab;
    private LinearLayout dac_extra_tab;
    private GateStateRadioButton[] curve_button;
    private Spinner DACpoint_sel;
    private ArrayAdapter<String> point_adapter;
    private CustomEditText Ampl_value;
    private CustomEditText DACtime_value;
    private CustomEditText DACvalue_value;
    private CustomEditText DAClevel_value;

    private TextView dac_time_deskr;
    
    /**
     * Set while views are being filled from code, so the switch and spinner listeners skip their
     * side effects and send no messages.
     */
    boolean is_changing;

    private static final Locale LOG_LOCALE = Locale.US;
    private static final String TAG_ARK_AUTO = "ARK_AUTO";
    private static final String TAG_SWITCH_TOUCH = "ARK_SWITCH_TOUCH";
    /**
     * Fraction of the switch width, measured from its left edge, in which a touch that starts
     * there is swallowed.
     */
    private static final float SWITCH_RIGHT_ACTIVE_MIN_PART = 0.10f;
    /**
     * True from an ACTION_DOWN in the blocked zone until the following ACTION_UP or ACTION_CANCEL;
     * every event in between is consumed.
     */
    private boolean dacSwitchBlocked = false;
    /**
     * The auto session fields below persist between clicks: whether a session runs, the baseline
     * amplitude, the depth of the last point for the monotonic check, the count of added points
     * and the tact/us the session started on (-1 when none).
     */
    private boolean autoArkSessionActive = false;
    private float autoArkBaselineAmplPct = 0f;
    private boolean autoArkBaselineValid = false;
    private boolean autoArkFrozenSnapshotActive = false;
    private float autoArkLastDepthMm = 0f;
    private int autoArkAddedPoints = 0;
    private int autoArkSessionTact = -1;
    private int autoArkSessionUs = -1;

    DACProperties(VelographII_act parent)
    {
        a_parent = parent;
        par_dop = a_parent.dev_par.par_dop;
        ark = par_dop.ark;
        dac_on = (Switch) a_parent.findViewById(R.id.dac_on);
        // Touches on the left edge of the switch are swallowed so it can only be toggled from the right part.
        dac_on.setOnTouchListener((v, event) -> {
            // part is the touch x as a fraction of the width, or -1 when the view has no width
            // yet; -1 is never blocked. Example: width 200 and x 15 give 0.075, which is inside
            // the blocked zone.
            float part = v.getWidth() > 0 ? (event.getX() / v.getWidth()) : -1f;
            int action = event.getActionMasked();
            String zone = part < 0f ? "unknown" : (part < SWITCH_RIGHT_ACTIVE_MIN_PART ? "left_blocked" : "right_active");
            if (action == MotionEvent.ACTION_DOWN) {
                dacSwitchBlocked = part >= 0f && part < SWITCH_RIGHT_ACTIVE_MIN_PART;
                Log.d(TAG_SWITCH_TOUCH,
                        "ARK touch DOWN x=" + (int) event.getX()
                                + " w=" + v.getWidth()
                                + " part=" + String.format(Locale.US, "%.2f", part)
                                + " area=" + zone
                                + " blocked=" + dacSwitchBlocked
                                + " activeFromPart=" + String.format(Locale.US, "%.2f", SWITCH_RIGHT_ACTIVE_MIN_PART));
                if (dacSwitchBlocked) {
                    Log.d(TAG_SWITCH_TOUCH, "ARK touch blocked: left zone");
                    return true;
                }
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                Log.d(TAG_SWITCH_TOUCH,
                        "ARK touch " + (action == MotionEvent.ACTION_UP ? "UP" : "CANCEL")
                                + " x=" + (int) event.getX()
                                + " w=" + v.getWidth()
                                + " part=" + String.format(Locale.US, "%.2f", part)
                                + " area=" + zone
                                + " blockedState=" + dacSwitchBlocked);
            }
            // While blocked, the whole gesture is consumed so the Switch never sees it. The flag
            // is cleared on UP or CANCEL so the next gesture is judged afresh.
            if (dacSwitchBlocked) {
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    dacSwitchBlocked = false;
                }
                return true;
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                dacSwitchBlocked = false;
            }
            // Returning false lets the Switch process the touch normally.
            return false;
        });
        dac_on.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Programmatic setChecked calls made under is_changing, such as the one in
                // SetDACon, land here and must not send messages.
                if(!is_changing)
                {
                    // While IsInDGSOn reports true, the switch is forced back off. is_changing is
                    // raised so this revert does not re-enter the branch and send a message.
                    if(a_parent.dev_par.IsInDGSOn()) {
                        is_changing = true;
                        dac_on.setChecked(false);
                        is_changing = false;
                        Toast.makeText(a_parent, a_parent.getResources().getString(R.string.s_dac_set_impossible_dgs), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Sends message code 33554433 with arg1 1 and arg2 carrying the new checked
                    // state.
                    a_parent.inputHandler.sendMessage(a_parent.inputHandler.obtainMessage(33554433, 1, (isChecked ? 1 : 0)));
                    Log.d(TAG_SWITCH_TOUCH, "ARK switch changed -> " + isChecked);
                    if (!isChecked) {
                        // Turning the curve off ends any auto session, so the next auto click
                        // starts a new one.
                        resetAutoArkState("DAC switched off");
                    }
                }
            }
        });
        dac_curve_tab = (LinearLayout) a_parent.findViewById(R.id.dac_curve_tab);
        dac_base_tab = (LinearLayout) a_parent.findViewById(R.id.dac_base_tab);
        dac_extra_tab = (LinearLayout) a_parent.findViewById(R.id.dac_extra_tab);

        curve_button = new GateStateRadioButton[4];
        curve_button[0] = (GateStateRadioButton) a_parent.findViewById(R.id.dac0);
        curve_button[1] = (GateStateRadioButton) a_parent.findViewById(R.id.dac1);
        curve_button[2] = (GateStateRadioButton) a_parent.findViewById(R.id.dac2);
        curve_button[3] = (GateStateRadioButton) a_parent.findViewById(R.id.dac3);
        curve_button[0].setChecked(true);

        // Each button passes its own index, 0 to 3, which becomes ark.curr_lev when a different
        // curve is picked.
        curve_button[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProcessCurveNumSelection(v, 0);
            }
        });
        curve_button[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProcessCurveNumSelection(v, 1);
            }
        });
        curve_button[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProcessCurveNumSelection(v, 2);
            }
        });
        curve_button[3].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProcessCurveNumSelection(v, 3);
            }
        });
        SetCurveColours();
        // All four buttons get SetState(true) here; which ones are shown is decided later by
        // SetNumCurves from ark.num_lev.
        for(int i=0;i<4;i++) curve_button[i].SetState(true);

        DACpoint_sel = (Spinner) a_parent.findViewById(R.id.editDACpointNum);
        point_adapter = new ArrayAdapter<>(a_parent, R.layout.setting_name2);
        point_adapter.setDropDownViewResource(R.layout.setting_name);
        DACpoint_sel.setAdapter(point_adapter);
        DACpoint_sel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                // The selected point is changed only on user selection while currState is 3. It
                // becomes ark.curr_p, and the time and value fields are refreshed for it.
                if(!is_changing) {
                    if(a_parent.currState== 3)
                    {
                        ark.curr_p = (char)selectedItemPosition;
                        SetDACtime();
                        SetDACvalue();
                        a_parent.dev_par.change_flag |= 0x2000000;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        DACpoint_sel.setSelection(ark.curr_p);

        Ampl_value = (CustomEditText) a_parent.findViewById(R.id.editAmplVal_dac);
        // Each numeric field forwards its input to the parent's inputHandler under its own message
        // code; this class does not parse the entered text.
        Ampl_value.SetInputHandler(a_parent.inputHandler, 16);

        DACtime_value = (CustomEditText) a_parent.findViewById(R.id.editDACtimeVal);
        DACtime_value.SetInputHandler(a_parent.inputHandler, 33554434);

        dac_time_deskr = (TextView) a_parent.findViewById(R.id.dac_time_deskr);

        DACvalue_value = (CustomEditText) a_parent.findViewById(R.id.editDACvalueVal);
        DACvalue_value.SetInputHandler(a_parent.inputHandler, 33554435);

        DAClevel_value = (CustomEditText) a_parent.findViewById(R.id.editDAClevelVal);
        DAClevel_value.SetInputHandler(a_parent.inputHandler, 33554436);

        Button button_dac = (Button) a_parent.findViewById(R.id.d_add_point);
        button_dac.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if((a_parent.currState==3))
                {
                    // The point arrays hold at most 128 entries, so a point is added only while
                    // num_p is below that.
                    if(ark.num_p<128)
                    {
                        // Shifts every point from curr_p to the end one slot right. Slot curr_p+1
                        // becomes the new point, and the old next point moves to curr_p+2.
                        for(int i=(ark.num_p-1);i>=ark.curr_p;i--)
                        {
                            ark.time[i+1]=ark.time[i];
                            ark.ark_val[i+1]=ark.ark_val[i];
                            ark.ark_us[i+1]=ark.ark_us[i];
                        }
                        // When the current point is the last one, the new point is placed 20 time
                        // units later with the same value and gain. Otherwise it takes the time
                        // midway between its neighbours.
                        if((ark.curr_p + 1) == ark.num_p)
                        {
                            ark.time[ark.curr_p + 1] = (char) (ark.time[ark.curr_p] + 20);
                            ark.ark_val[ark.curr_p + 1] = ark.ark_val[ark.curr_p];
                            ark.ark_us[ark.curr_p + 1] = ark.ark_us[ark.curr_p];
                        }
                        else
                        {
                            ark.time[ark.curr_p + 1] = (char) ((ark.time[ark.curr_p] + ark.time[ark.curr_p + 2])/2);
                            // New point gets the mean of the neighbours' levels, taking their gain into account
                            double meanLevel = 0.5 * (
                                    ((double) ark.ark_val[ark.curr_p] * Math.pow(10.0, ((double)ark.ark_us[ark.curr_p] * (-0.05))))/255.0 +
                                            ((double) ark.ark_val[ark.curr_p + 2] * Math.pow(10.0, ((double)ark.ark_us[ark.curr_p + 2] * (-0.05))))/255.0);
                            // The gain is the floor of the attenuation, so 10^(us/20) never
                            // exceeds 1/meanLevel and the value stays at or below 255. Example: levels
                            // 1.0 and 0.1 give meanLevel=0.55, so us=5 and val=255*0.55*1.778≈249.
                            ark.ark_us[ark.curr_p + 1] = (char)((int)(-20.0 * Math.log10(meanLevel)));
                            ark.ark_val[ark.curr_p + 1] = (char)((int)(255.0 * meanLevel * Math.pow(10.0, ((double)ark.ark_us[ark.curr_p + 1] * 0.05))));
                        }
                        ark.num_p++;
                        ark.curr_p++;
                        // ark_area_on is cleared on every manual add and remove, and the new point
                        // becomes the current one.
                        ark.ark_area_on = 0;
                        SetDACnumberOfPoints();
                        SetDACpointNum();
                        a_parent.CheckAndCorrectAllDACTime(ark);
                        a_parent.dev_par.change_flag |= 0x2000000;
                        // A manual edit invalidates the auto session's baseline and point
                        // bookkeeping.
                        resetAutoArkState("manual add ARK point");
                    }
                }
            }
        });

        button_dac = (Button) a_parent.findViewById(R.id.d_remove_point);
        button_dac.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The first point can never be removed, and the curve must keep at least two
                // points, so removal needs curr_p > 0 and num_p > 2.
                if((ark.curr_p == 0))  return;
                if((a_parent.currState==3))
                {
                    if(ark.num_p>2) {
                        // Shifts the points after curr_p one slot left over the removed one; the
                        // current point then moves to the point before it.
                        for(int i=ark.curr_p;i<(ark.num_p-1);i++)
                        {
                            ark.time[i]=ark.time[i+1];
                            ark.ark_val[i]=ark.ark_val[i+1];
                            ark.ark_us[i]=ark.ark_us[i+1];
                        }
                        ark.num_p --;
                        SetDACnumberOfPoints();
                        if(ark.curr_p > 0)
                        {
                            ark.curr_p--;
                            SetDACtime();
                            SetDACvalue();
                        }
                        SetDACpointNum();
                        ark.ark_area_on = 0;
                        a_parent.dev_par.change_flag |= 0x2000000;
                        resetAutoArkState("manual remove ARK point");
                    }
                }
            }
        });
        Button autoPointButton = (Button) a_parent.findViewById(R.id.b_auto_point_ark);
        autoPointButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAutoArkPointClicked();
            }
        });

        Button curveModePick = (Button) a_parent.findViewById(R.id.b_curve_mode_vrch);
        curveModePick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                a_parent.switchCurveModeToVrchFromUnifiedTab();
            }
        });
    }

    // Shows the point editor for the base curve or the level editor for the extra curves
    void  SetDACTab()
    {
        dac_base_tab.setVisibility(ark.on_ark==1  &&  ark.curr_lev == 0 ? View.VISIBLE : View.GONE);
        dac_extra_tab.setVisibility(ark.on_ark==1  &&  ark.curr_lev != 0 ? View.VISIBLE : View.GONE);
    }

    public void SetDACon()
    {
        // setChecked here triggers the switch listener, so callers raise is_changing when it must
        // not act.
        dac_on.setChecked(ark.on_ark==1);
        dac_curve_tab.setVisibility(ark.on_ark==1 ? View.VISIBLE : View.GONE);
        SetNumCurves();
        SetDACTab();
    }


    void SetSelectionCurve()
    {
        for(int i=0;i<4;i++)
        {
            // Exactly one button, the one at index curr_lev, ends up checked.
            if(i == ark.curr_lev) curve_button[i].setChecked(true);
            else curve_button[i].setChecked(false);
        }
    }

    /**
     * The base curve (curr_lev 0) enables point editing and sends code 33554434. The extra curves
     * show their level, disable point editing and send code 33554436.
     */
    void SetCurrCurve()
    {
        SetSelectionCurve();
        SetDACTab();
        if(ark.curr_lev == 0)
        {
            SetDACnumberOfPoints();
            SetDACpointPar();
            a_parent.SetDacEditing(true);
            a_parent.inputHandler.sendMessage(a_parent.inputHandler.obtainMessage(33554434,0,0,0));
        }
        else
        {
            SetDAClevel();
            a_parent.SetDacEditing(false);
            a_parent.inputHandler.sendMessage(a_parent.inputHandler.obtainMessage(33554436,0,0,0));
        }
    }

    void SetNumCurves()
    {
        // A non-positive curve count is corrected to 1, so at least the first button always stays
        // visible.
        if(ark.num_lev <= 0) ark.num_lev = 1;

        for(int i=0;i<ark.num_lev;i++) curve_button[i].setVisibility(View.VISIBLE);
        for(int i=ark.num_lev;i<4;i++) curve_button[i].setVisibility(View.GONE);
    }

    // Selecting the current curve again opens the menu for the number of curves
    void ProcessCurveNumSelection(View v, int curveNum)
    {
        if (ark.curr_lev == curveNum)
        {
            // The popup is anchored to the first curve button, and the menu entry for the current
            // count (num_lev-1) is pre-checked.
            PopupMenu popup = new PopupMenu(v.getContext(), curve_button[0]);
            popup.setOnMenuItemClickListener(curvenumber_listener);
            popup.inflate(R.menu.curve_number_menu);
            Menu menu = popup.getMenu();
            MenuItem item = menu.getItem(ark.num_lev-1);
            item.setChecked(true);
            popup.show();
        } else
        {
            // A different curve is made current; the auto session is reset because auto points may
            // only be added on curve 0.
            ark.curr_lev = (byte) curveNum;
            resetAutoArkState("ARK curve selection changed");
            SetCurrCurve();
            a_parent.dev_par.change_flag |= 0x2000000;
        }
    }

    private PopupMenu.OnMenuItemClickListener curvenumber_listener=new PopupMenu.OnMenuItemClickListener(){
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            int res = item.getItemId();
            if (res == R.id.curve_number_is_1) {
                // When the count drops below the selected curve, the selection moves to the last
                // remaining curve and the views are refreshed. With a count of 4 every index 0 to
                // 3 stays valid, so that case needs no such step.
                if (ark.num_lev != 1) {
                    ark.num_lev = 1;
                    SetNumCurves();
                    if (ark.curr_lev >= ark.num_lev) { ark.curr_lev = (byte) (ark.num_lev - 1); SetCurrCurve(); }
                    a_parent.dev_par.change_flag |= 0x2000000;
                }
                // Every handled item returns true even when the count is unchanged; unknown ids
                // return false.
                return true;
            } else if (res == R.id.curve_number_is_2) {
                if (ark.num_lev != 2) {
                    ark.num_lev = 2;
                    SetNumCurves();
                    if (ark.curr_lev >= ark.num_lev) { ark.curr_lev = (byte) (ark.num_lev - 1); SetCurrCurve(); }
                    a_parent.dev_par.change_flag |= 0x2000000;
                }
                return true;
            } else if (res == R.id.curve_number_is_3) {
                if (ark.num_lev != 3) {
                    ark.num_lev = 3;
                    SetNumCurves();
                    if (ark.curr_lev >= ark.num_lev) { ark.curr_lev = (byte) (ark.num_lev - 1); SetCurrCurve(); }
                    a_parent.dev_par.change_flag |= 0x2000000;
                }
                return true;
            } else if (res == R.id.curve_number_is_4) {
                if (ark.num_lev != 4) {
                    ark.num_lev = 4;
                    SetNumCurves();
                    a_parent.dev_par.change_flag |= 0x2000000;
                }
                return true;
            }
            return false;
        }
    };

    /**
     * Each button takes the colour of the strobe with the same index from the parent's OscProp.
     */
    public void SetCurveColours()
    {
        for(int curveNum=0;curveNum<4;curveNum++)
            curve_button[curveNum].SetCurrentColor(a_parent.OscProp.StrobColor[curveNum].getColor());
    }

    /**
     * Same visibility rule as SetNumCurves, but num_lev is not corrected first.
     */
    public void ApplyCurveNumber()
    {
        for(int i=0;i<ark.num_lev;i++) curve_button[i].setVisibility(View.VISIBLE);
        for(int i=ark.num_lev;i<4;i++) curve_button[i].setVisibility(View.GONE);
    }


    public void SetDACpointPar()
    {
        SetDACpointNum();
        SetDACtime();
        SetDACvalue();
    }

    public void SetDACnumberOfPoints()
    {
        point_adapter.clear();
        // Labels are 1-based: point index 0 is shown as the s_number string followed by 1.
        for (int i = 0; i < ark.num_p; i++)  point_adapter.add(a_parent.getResources().getString(R.string.s_number) + " " + (i + 1));
    }

    public void SetDACpointNum()
    {
        DACpoint_sel.setSelection(ark.curr_p);
    }


    public void SetDACtime()
    {
        DeviceParams.par_dop_t dop = a_parent.dev_par.par_dop;
        DeviceParams.par_us_t curr_us = a_parent.dev_par.par_trk.takts[dop.curr_tact].uss[dop.curr_us];
        // Depth mode multiplies by curr_cos_alpha and leaves the field empty when that cosine is
        // 0. Time mode shows the same product without the cosine. Example: time 1000, t_pr 0, cc
        // 5900 gives (500 - 0) * 0.0001 * 5900 = "295.0".
        if (dop.axis_x_mode == 1)
        {
            if (a_parent.dev_par.curr_cos_alpha==0)
                DACtime_value.setText("");
            else {
                DACtime_value.setText(String.format(Locale.US, "%.1f", ((0.5f * (float) ark.time[ark.curr_p] - 0.1f * (float) curr_us.t_pr) * 0.1f * 0.001f * curr_us.cc * a_parent.dev_par.curr_cos_alpha)));
            }
        }
        else
        {
            DACtime_value.setText(String.format(Locale.US, "%.1f", ((0.5f * (float) ark.time[ark.curr_p] - 0.1f * (float) curr_us.t_pr) * 0.1f * 0.001f * curr_us.cc)));
        }
    }

    public void SetDACvalue()
    {
        char v = ark.ark_val[ark.curr_p];
        // A zero value is shown as 1 so the logarithm stays finite.
        if(v==0) v = 1;
        // Shown value = 20*log10(255/v) + (ark_us - kus). Example: v 128 with ark_us equal to kus
        // gives 20*log10(1.992) = "5.99".
        DACvalue_value.setText(String.format(Locale.US, "%.2f",( (20.0 * Math.log10(255.0 / (double) v)) + ( double)((int)ark.ark_us[ark.curr_p] - (int)a_parent.dev_par.par_trk.takts[par_dop.curr_tact].uss[par_dop.curr_us].kus))));
    }

    public void SetAmplitude()
    {
        Ampl_value.setText(Integer.toString(a_parent.dev_par.par_trk.takts[par_dop.curr_tact].uss[par_dop.curr_us].kus));
    }

    public void SetDAClevel()
    {
        // Extra curve n stores its level in levels[n-1]; the base curve has no level, so nothing
        // is written for it.
        if(ark.curr_lev > 0) {
            DAClevel_value.setText(Integer.toString(ark.levels[ark.curr_lev - 1]));
        }
    }

    public void ApplyUnits()
    {
        // The label follows the same axis_x_mode test that SetDACtime uses to pick its formula.
        if(a_parent.dev_par.par_dop.axis_x_mode==1)
        {
            dac_time_deskr.setText(a_parent.getResources().getString(R.string.s_depth));
        }
        else
        {
            dac_time_deskr.setText(a_parent.getResources().getString(R.string.s_dac_time));
        }
    }

    // Refreshes all DAC controls from the device parameters
    public void SetDeviceProperties()
    {
        // is_changing stays raised through the whole refresh, so setChecked and spinner updates
        // done here send no messages.
        is_changing = true;
        SetDACon();
        SetAmplitude();
        SetSelectionCurve();
        if(ark.curr_lev == 0)
        {
            SetDACnumberOfPoints();
            SetDACpointPar();
            a_parent.SetDacEditing(true);
            a_parent.inputHandler.sendMessage(a_parent.inputHandler.obtainMessage(33554434,0,0,0));
        }
        else
        {
            SetDAClevel();
            a_parent.SetDacEditing(false);
            a_parent.inputHandler.sendMessage(a_parent.inputHandler.obtainMessage(33554436,0,0,0));
        }
        ApplyUnits();
        is_changing = false;
    }

    /**
     * Fixed US locale with four decimals, so log lines always use a dot as the separator.
     */
    private static String fmt(double value) {
        return String.format(LOG_LOCALE, "%.4f", value);
    }

    /**
     * Called on switch-off, manual add/remove, curve change, tact/us change and on restart. The
     * tact/us markers return to -1, and any frozen envelope peaks held by tvg_prop are dropped.
     */
    private void resetAutoArkState(String reason) {
        autoArkSessionActive = false;
        autoArkBaselineAmplPct = 0f;
        autoArkBaselineValid = false;
        autoArkFrozenSnapshotActive = false;
        autoArkLastDepthMm = 0f;
        autoArkAddedPoints = 0;
        autoArkSessionTact = -1;
        autoArkSessionUs = -1;
        if (a_parent.tvg_prop != null) {
            a_parent.tvg_prop.clearArkAutoFrozenPeaks();
        }
        Log.i(TAG_ARK_AUTO, "reset auto ARK session: reason=" + reason);
    }

    /**
     * Also true after the first click has frozen the envelope peaks but before a point is placed.
     */
    public boolean isAutoArkAutoSessionInProgress() {
        return autoArkSessionActive || autoArkFrozenSnapshotActive;
    }

    private float signalDepthByStrobe(DeviceParams.par_us_t us, int timePts) {
        // depth = cos * (timePts*0.00625 - t_pr*0.01) * 0.001 * cc. Example: timePts 1000, t_pr 0,
        // cos 1, cc 5900 gives 6.25 * 5.9 = 36.875.
        return a_parent.dev_par.curr_cos_alpha * (((float) timePts) * 0.0125f * 0.5f - ((float) us.t_pr) * 0.01f) * 0.001f * us.cc;
    }

    private int depthMmToVrchTimeRaw(DeviceParams.par_us_t us, float depthMm) {
        // Returns -1 when cos or cc is zero, because the depth cannot be divided back into time.
        if ((a_parent.dev_par.curr_cos_alpha == 0) || (us.cc == 0)) return -1;
        float depthUs = depthMm / (a_parent.dev_par.curr_cos_alpha * 0.5f * 0.001f * us.cc);
        // Adds t_pr*0.02 and subtracts 4, then clamps to 0..10500. Example: depth 29.5, cos 1, cc
        // 5900 gives 29.5/2.95 = 10, so timeRaw is 6 with t_pr 0.
        int timeRaw = (int) (depthUs + us.t_pr * 0.02f - 4f);
        if (timeRaw < 0) return 0;
        if (timeRaw > 10500) return 10500;
        return timeRaw;
    }

    private int depthMmToArkTimeRaw(DeviceParams.par_us_t us, float depthMm) {
        int vrchTimeRaw = depthMmToVrchTimeRaw(us, depthMm);
        if (vrchTimeRaw < 0) return -1;
        // Adds back the 4 and scales by 10. Example: vrch time 6 becomes (6+4)*10 = 100, clamped
        // to 0..10500.
        long arkTime = (vrchTimeRaw + 4) * 10L;
        if (arkTime < 0) return 0;
        if (arkTime > 10500) return 10500;
        return (int) arkTime;
    }

    /**
     * Converts a strobe depth (which includes the cosine) back to the ARK time scale; in depth mode this is the inverse of arkTimeToDepthMm.
     */
    private int depthMmToArkTimeDirect(DeviceParams.par_us_t us, float depthMm) {
        // With zero sound speed there is no mapping and -1 is returned. Callers treat any negative
        // result as "no ark time".
        if (us.cc == 0) return -1;
        float tPr = us.t_pr;
        float cc = us.cc;
        float tUs;
        if (par_dop.axis_x_mode == 1) {
            if (a_parent.dev_par.curr_cos_alpha == 0) {
                // In depth mode a zero cosine falls back to the raw conversion, which itself
                // returns -1 in that case.
                return depthMmToArkTimeRaw(us, depthMm);
            }
            tUs = depthMm / (a_parent.dev_par.curr_cos_alpha * 0.1f * 0.001f * cc);
        } else {
            // The time and X modes also divide out the cosine included in the strobe depth.
            tUs = (depthMm / (cc * 0.0001f * (a_parent.dev_par.curr_cos_alpha == 0 ? 1f : a_parent.dev_par.curr_cos_alpha)));
        }
        // Inverts 0.5*a - 0.1*t_pr. Example: depth 295, cc 5900, cos 1, t_pr 0 gives tUs 500 and
        // ark time 1000, matching the SetDACtime example. The result is clamped to 0..10500.
        int arkTime = Math.round(2f * (tUs + 0.1f * tPr));
        if (arkTime < 0) arkTime = 0;
        if (arkTime > 10500) arkTime = 10500;
        return arkTime;
    }

    private float arkTimeToDepthMm(DeviceParams.par_us_t us, int arkTim) {
        if (par_dop.axis_x_mode == 1) {
            // Same formula as the field shown by SetDACtime; depth mode with a zero cosine yields
            // 0.
            if (a_parent.dev_par.curr_cos_alpha == 0) return 0f;
            return (0.5f * arkTim - 0.1f * us.t_pr) * 0.1f * 0.001f * us.cc * a_parent.dev_par.curr_cos_alpha;
        }
        return (0.5f * arkTim - 0.1f * us.t_pr) * 0.1f * 0.001f * us.cc;
    }

    /** Новая точка ARK должна оставаться ровно между соседними точками. */
    private static boolean canPlaceArkTimeAtIndex(char[] times, int index, int candidateTimeRaw, int count) {
        // The candidate must lie in 0..10500 and strictly between its existing neighbours; an end
        // point is checked only against the side that exists.
        if ((candidateTimeRaw < 0) || (candidateTimeRaw > 10500)) return false;
        if (index > 0 && candidateTimeRaw <= (int) times[index - 1]) return false;
        if ((index + 1) < count && candidateTimeRaw >= (int) times[index + 1]) return false;
        return true;
    }

    // Tries shifting the point by one time step in each direction and returns the shift that best reduces the residual error
    private int computeResidualArkTimeAdjust(
            DeviceParams.par_us_t us,
            char[] times,
            int count,
            int pointIndex,
            float baselineAmplPct,
            float measuredAmplPct,
            float arkTimeRawBeforeResidual
    ) {
        // Returns -1, 0 or +1. Invalid indices or a near-zero measurement give 0.
        if (count <= 0 || pointIndex < 0 || pointIndex >= count || measuredAmplPct < 1e-6f) return 0;

        int currentTimeRaw = (int) (times[pointIndex] & 0xFFFF);

        // ark.time is used as scratch space: the snapshot is copied in, corrected by the parent,
        // and evaluated at the fixed signal time. Only the first count entries are overwritten,
        // and the snapshot is copied back before returning.
        System.arraycopy(times, 0, ark.time, 0, count);
        a_parent.CheckAndCorrectAllDACTime(ark);
        float curveDbBase = effectiveArkCurveDbAtArkTime(us, ark, arkTimeRawBeforeResidual);
        // Residual in dB = |20*log10(baseline * 10^(curveDb/20) / measured)|, where curveDb is the
        // interpolated point gain minus kus at the signal's ark time.
        double residualPctBase = baselineAmplPct * Math.pow(10.0, curveDbBase / 20.0);
        double residualDbBase = Math.abs(20.0 * Math.log10(residualPctBase / Math.max(1e-6f, measuredAmplPct)));

        int bestAdjust = 0;
        double bestResidualDb = residualDbBase;
        // Only neighbouring times -1 and +1 are tried. Moving a point shifts the segment slopes
        // and so the interpolated gain at the fixed signal time.
        for (int delta = -1; delta <= 1; delta += 2) {
            int candidateTimeRaw = currentTimeRaw + delta;
            if (!canPlaceArkTimeAtIndex(times, pointIndex, candidateTimeRaw, count)) continue;

            System.arraycopy(times, 0, ark.time, 0, count);
            ark.time[pointIndex] = (char) candidateTimeRaw;
            a_parent.CheckAndCorrectAllDACTime(ark);
            float curveDb = effectiveArkCurveDbAtArkTime(us, ark, arkTimeRawBeforeResidual);
            double residualPct = baselineAmplPct * Math.pow(10.0, curveDb / 20.0);
            double residualDb = Math.abs(20.0 * Math.log10(residualPct / Math.max(1e-6f, measuredAmplPct)));

            // A shift wins only if it improves the residual by more than 0.02 dB, so near ties
            // keep the current time.
            if (residualDb < (bestResidualDb - 0.02)) {
                bestResidualDb = residualDb;
                bestAdjust = delta;
            }
        }

        // Restores the caller's times, so the only lasting change is the adjustment the caller
        // applies from the return value.
        System.arraycopy(times, 0, ark.time, 0, count);
        a_parent.CheckAndCorrectAllDACTime(ark);
        return bestAdjust;
    }

    private void logArkAutoStep(
            String kind,
            String source,
            boolean hasBaseline,
            float rawStrobeDepthMm,
            float fixedPointDepthMm,
            String fixedPointDepthSrc,
            int targetArkTimeRaw,
            float arkTimeBackDepthMm,
            float curveDbAtArkTime,
            float newMeasuredPct,
            float curvePressurePct,
            int residualUsAdjust,
            int residualTimeAdjust
    ) {
        Log.i(TAG_ARK_AUTO,
                kind
                        + " source=" + source
                        + " baselineUsed=" + hasBaseline
                        + " signalDepthMm=" + fmt(rawStrobeDepthMm)
                        + " positionDepthMm=" + fmt(fixedPointDepthMm)
                        + " posFrom=" + fixedPointDepthSrc
                        + " targetArkTime=" + targetArkTimeRaw
                        + " checkDepthBackMm=" + fmt(arkTimeBackDepthMm)
                        + " curveDb=" + fmt(curveDbAtArkTime)
                        + " amplPct=" + fmt(newMeasuredPct)
                        + " amplForCalc=" + fmt(curvePressurePct)
                        + " residualUsAdjust=" + residualUsAdjust
                        + " residualTimeAdjust=" + residualTimeAdjust);
    }

    private static final class DacStrobeSample {
        final int amplRaw;
        final float amplPct;
        final int timeRaw;
        final float depthMm;
        final boolean valid;
        final String source;

        DacStrobeSample(int amplRaw, float amplPct, int timeRaw, float depthMm, boolean valid, String source) {
            this.amplRaw = amplRaw;
            this.amplPct = amplPct;
            this.timeRaw = timeRaw;
            this.depthMm = depthMm;
            this.valid = valid;
            // A null source is stored as "current".
            this.source = source == null ? "current" : source;
        }

        static DacStrobeSample invalid() {
            return new DacStrobeSample(0, 0f, 0, 0f, false, "current");
        }
    }

    private DacStrobeSample readStrobeSampleForAutoArk(int strobeIdx, DeviceParams.par_us_t us) {
        EhogramData ehogram = a_parent.getEhogram();
        // A missing echogram, missing strobe data or an out-of-range index gives an invalid sample
        // that callers reject.
        if (ehogram == null || ehogram.strobData == null || strobeIdx < 0 || strobeIdx >= ehogram.strobData.length) {
            return DacStrobeSample.invalid();
        }
        // Both fields are read as unsigned 16-bit values. The amplitude is scaled so 255 is 100%,
        // for example 128 becomes 50.2%.
        int amplRaw = ehogram.strobData[strobeIdx].ampl & 0xFFFF;
        int timeRaw = ehogram.strobData[strobeIdx].time & 0xFFFF;
        float amplPct = (amplRaw * 100f) / 255f;
        float depthMm = signalDepthByStrobe(us, timeRaw);
        return new DacStrobeSample(amplRaw, amplPct, timeRaw, depthMm, true, "current");
    }

    // Prefers the frozen or live envelope peak when the envelope is enabled, otherwise the strobe data
    private DacStrobeSample readArkAutoSample(int strobeIdx, DeviceParams.par_us_t us) {
        TVGProperties tvg = a_parent.tvg_prop;
        if (tvg == null || !tvg.isEnvelopeEnabledForArkAuto()) {
            return readStrobeSampleForAutoArk(strobeIdx, us);
        }
        // The frozen peak is used only before the first point of a session, when the snapshot
        // taken on that click is still held. Later clicks read the live envelope peak.
        if (!autoArkSessionActive && autoArkAddedPoints == 0 && autoArkFrozenSnapshotActive) {
            VrchAutoPeakTracker.PeakSnapshot frozen = tvg.getArkAutoFrozenPeak(strobeIdx);
            if (frozen != null && frozen.valid) {
                return new DacStrobeSample(
                        frozen.maxAmplRaw,
                        frozen.maxAmplPct,
                        frozen.timeRaw,
                        frozen.depthMm,
                        true,
                        "frozen_peak");
            }
        }
        VrchAutoPeakTracker.PeakSnapshot live = tvg.getLiveEnvelopePeakForArkAuto(strobeIdx);
        if (live != null && live.valid) {
            return new DacStrobeSample(
                    live.maxAmplRaw,
                    live.maxAmplPct,
                    live.timeRaw,
                    live.depthMm,
                    true,
                    "envelope_peak");
        }
        return readStrobeSampleForAutoArk(strobeIdx, us);
    }

    /**
     * Returns 0 on missing data, which is below MIN_SIGNAL_AMPLITUDE_PCT and so skips the residual
     * step.
     */
    private float readAmplPctByStrobe(int strobeIdx) {
        EhogramData ehogram = a_parent.getEhogram();
        if (ehogram == null || ehogram.strobData == null || strobeIdx < 0 || strobeIdx >= ehogram.strobData.length) return 0f;
        return ((ehogram.strobData[strobeIdx].ampl & 0xFFFF) * 100f) / 255f;
    }

    /**
     * Computes the ARK point value that matches the given echogram amplitude for the given gains.
     */
    private static int arkValForEchogramVerticalMatch(float amplPctEchogram, int strobeKus, int stdUs) {
        // val = round(255 * A/100 / 10^((strobeKus - stdUs)/20)), clamped to 0..255. With equal
        // gains, as in the first auto point, 50% gives 127.5, which rounds to 128.
        float A = Math.min(100.0f, Math.max(0.0f, amplPctEchogram));
        float L = A / 100.0f;
        double pv = Math.pow(10.0, (double) (strobeKus - stdUs) * 0.05);
        if (pv < 1.0e-9) pv = 1.0e-9;
        int avRaw = (int) Math.round(L * 255.0f / pv);
        if (avRaw < 0) avRaw = 0;
        if (avRaw > 255) avRaw = 255;
        return avRaw;
    }

    // Sets the point value; if it does not fit into 0..255 the value is saturated and the point gain is adjusted instead
    private void applyAutoArkVerticalAtPoint(int pointIdx, float amplPctEchogram, int strobeKus, int stdUs) {
        // The lower bound 1e-4 keeps log10(L) finite in the saturated branch.
        float A = Math.min(100.0f, Math.max(1.0e-4f, amplPctEchogram));
        float L = A / 100.0f;
        double pv = Math.pow(10.0, (double) (strobeKus - stdUs) * 0.05);
        if (pv < 1.0e-9) pv = 1.0e-9;
        // Here strobeKus is kus and stdUs is the point's total gain, so pv is usually below 1 and
        // enlarges the value. Example: A 20%, kus 40, total 46 gives pv 0.501 and a value of 102.
        int avRaw = (int) Math.round(255.0f * L / pv);
        if (avRaw >= 0 && avRaw <= 255) {
            ark.ark_val[pointIdx] = (char) avRaw;
            return;
        }
        ark.ark_val[pointIdx] = 255;
        // When the value exceeds 255, the gain is recomputed so that 255 maps to L. Example: A
        // 80%, kus 40 gives 40 - round(-1.94) = 42, clamped to 0..84, replacing the total gain.
        int uVis = strobeKus - (int) Math.round(Math.log10(L) / 0.05);
        if (uVis < 0) uVis = 0;
        if (uVis > 84) uVis = 84;
        ark.ark_us[pointIdx] = (char) uVis;
        Log.i(TAG_ARK_AUTO, "verticalRelaxed amplPct=" + fmt(amplPctEchogram) + " L=" + fmt(L) + " uGain=" + stdUs + " uVis=" + uVis + " avRaw=" + avRaw);
    }

    // Linear interpolation of the point gain along the curve
    private float interpolateArkUsAtArkTime(DeviceParams.par_ark_t ark_cfg, float arkTimeRaw) {
        // Gain before the first time is the first point's gain, beyond the last time it is the
        // last point's gain, and in between it is linear. Example: times 100 and 300 with gains 40
        // and 50 give 47.5 at time 250.
        if (ark_cfg == null || ark_cfg.num_p == 0) return 0f;
        int maxPoints = (int) (ark_cfg.num_p & 0xFFFF);
        if (maxPoints < 1) maxPoints = 1;
        maxPoints = Math.min(maxPoints, 128);

        float prevTime = ark_cfg.time[0];
        float prevUs = (float) (ark_cfg.ark_us[0] & 0xFFFF);
        if (arkTimeRaw <= prevTime) return prevUs;

        for (int i = 1; i < maxPoints; i++) {
            float currTime = ark_cfg.time[i];
            float currUs = (float) (ark_cfg.ark_us[i] & 0xFFFF);
            float segStart = ark_cfg.time[i - 1];
            float segEnd = currTime;
            if (arkTimeRaw <= segEnd) {
                float den = segEnd - segStart;
                // Equal times form a zero-length segment, so the right-hand point's gain is used
                // instead of dividing by zero.
                if (den <= 0f) return currUs;
                float t = (arkTimeRaw - segStart) / den;
                return prevUs + (currUs - prevUs) * t;
            }
            prevUs = currUs;
        }
        return (float) (ark_cfg.ark_us[maxPoints - 1] & 0xFFFF);
    }

    private float effectiveArkCurveDbAtArkTime(DeviceParams.par_us_t us, DeviceParams.par_ark_t ark_cfg, float arkTimeRaw) {
        float kusStd = (float) (us.kus & 0xFFFF);
        float arkUsNow = interpolateArkUsAtArkTime(ark_cfg, arkTimeRaw);
        // Positive when the curve adds gain over the channel's kus at that time. In the
        // interpolation example with kus 40, this gives 7.5 dB.
        return arkUsNow - kusStd;
    }

    private void clearArkCurveForNewAutoSession(DeviceParams.par_us_t us, DeviceParams.par_ark_t ark_cfg) {
        int uGain = (int) (us.kus & 0xFFFF);
        // All 128 slots are cleared, then one point is left at time 100 with value 255 and gain
        // equal to kus.
        for (int i = 0; i < 128; i++) {
            ark_cfg.time[i] = 0;
            ark_cfg.ark_val[i] = 0;
            ark_cfg.ark_us[i] = 0;
        }
        ark_cfg.time[0] = 100;
        ark_cfg.ark_val[0] = 255;
        ark_cfg.ark_us[0] = (char) uGain;
        ark_cfg.num_p = 1;
        ark_cfg.curr_p = 0;
        a_parent.CheckAndCorrectAllDACTime(ark_cfg);
        a_parent.dev_par.change_flag |= 0x2000000;
    }

    private void onAutoArkPointClicked() {
        // Auto points are accepted only while currState is 3 and curve 0 is selected.
        if (a_parent.currState != 3) return;
        DeviceParams.par_us_t us = a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us];
        int strobIdx = a_parent.dev_par.par_dop.curr_strob;
        int currTact = a_parent.dev_par.par_dop.curr_tact & 0xFF;
        int currUs = a_parent.dev_par.par_dop.curr_us & 0xFF;
        int stdUsScale = (int) (us.kus & 0xFFFF);
        Log.i(TAG_ARK_AUTO, "click: sessionActive=" + autoArkSessionActive
                + " autoAddedPoints=" + autoArkAddedPoints
                + " ark.num_p=" + (int) (ark.num_p & 0xFFFF)
                + " curr_lev=" + (int) ark.curr_lev
                + " on_ark=" + (int) ark.on_ark
                + " activeStrobe=" + strobIdx);

        if (ark.curr_lev != 0) {
            Toast.makeText(a_parent, a_parent.getString(R.string.s_auto_ark_need_curve1), Toast.LENGTH_LONG).show();
            Log.w(TAG_ARK_AUTO, "reject: curr_lev != 0");
            return;
        }

        // A session started on another tact or us index is discarded, so the points are never
        // mixed between channels.
        if (autoArkSessionActive && (autoArkSessionTact != currTact || autoArkSessionUs != currUs)) {
            resetAutoArkState("auto ARK tact/us changed");
        }

        // The active strobe must exist and be switched on; its amplitude and time are the
        // measurement source.
        if ((us.strb == null) || (strobIdx < 0) || (strobIdx >= us.strb.length) || (us.strb[strobIdx].on_strb == 0)) {
            Toast.makeText(a_parent, a_parent.getString(R.string.s_auto_ark_select_strobe), Toast.LENGTH_SHORT).show();
            Log.w(TAG_ARK_AUTO, "reject: invalid strobe");
            return;
        }
        if (autoArkAddedPoints >= AUTO_ARK_MAX_POINTS) {
            Toast.makeText(a_parent, a_parent.getString(R.string.s_auto_ark_max_points), Toast.LENGTH_SHORT).show();
            return;
        }
        // A click with no session running and a curve of more than one point wipes the curve, so a
        // session always builds from scratch.
        if (!autoArkSessionActive && autoArkAddedPoints == 0 && (int) (ark.num_p & 0xFFFF) > 1) {
            // A new session starts from an empty curve
            Log.i(TAG_ARK_AUTO, "auto restart: clear ARK curve num_p=" + (int) (ark.num_p & 0xFFFF));
            clearArkCurveForNewAutoSession(us, ark);
            resetAutoArkState("restart auto ARK after session cleared");
            is_changing = true;
            try {
                SetDACnumberOfPoints();
                SetDACpointNum();
                SetDACtime();
                SetDACvalue();
            } finally {
                is_changing = false;
            }
        }
        boolean envelopeForAuto = (a_parent.tvg_prop != null) && a_parent.tvg_prop.isEnvelopeEnabledForArkAuto();
        // Envelope peaks are frozen once, on the click that starts a session, so the first point
        // reads a stable peak.
        if (envelopeForAuto && !autoArkSessionActive && autoArkAddedPoints == 0) {
            a_parent.tvg_prop.freezePeaksForArkAutoSession();
            autoArkFrozenSnapshotActive = true;
        }
        DacStrobeSample sample = readArkAutoSample(strobIdx, us);
        if (!sample.valid) {
            Toast.makeText(a_parent, a_parent.getString(R.string.s_auto_ark_no_signal), Toast.LENGTH_SHORT).show();
            Log.w(TAG_ARK_AUTO, "reject: invalid eho/strob");
            return;
        }
        DacStrobeSample strobeSample = readStrobeSampleForAutoArk(strobIdx, us);
        // Depth comes from the strobe when it reports a positive depth and time, otherwise from
        // the chosen sample. With the envelope enabled, a valid frozen or live peak depth
        // overrides both.
        float signalDepthMm = (strobeSample.valid && strobeSample.depthMm > 0f && strobeSample.timeRaw > 0)
                ? strobeSample.depthMm
                : sample.depthMm;
        String signalDepthSrc = "strobe";
        if (envelopeForAuto && a_parent.tvg_prop != null) {
            VrchAutoPeakTracker.PeakSnapshot frozen = (!autoArkSessionActive && autoArkAddedPoints == 0 && autoArkFrozenSnapshotActive)
                    ? a_parent.tvg_prop.getArkAutoFrozenPeak(strobIdx) : null;
            if (frozen != null && frozen.valid && frozen.depthMm > 0f) {
                signalDepthMm = frozen.depthMm;
                signalDepthSrc = "frozen_peak";
            } else {
                VrchAutoPeakTracker.PeakSnapshot live = a_parent.tvg_prop.getLiveEnvelopePeakForArkAuto(strobIdx);
                if (live != null && live.valid && live.depthMm > 0f) {
                    signalDepthMm = live.depthMm;
                    signalDepthSrc = "envelope_peak";
                } else {
                    signalDepthSrc = "strobe_fallback";
                }
            }
        }
        float newMeasuredPct = sample.amplPct;
        // Если ARK-кривая уже активна, амплитуду пересчитываем без усиления кривой в точке сигнала.
        if (autoArkSessionActive && autoArkAddedPoints >= 1) {
            int arkTimeAtSignal = depthMmToArkTimeDirect(us, signalDepthMm);
            if (arkTimeAtSignal >= 0) {
                float curveDbAtPointBack = effectiveArkCurveDbAtArkTime(us, ark, arkTimeAtSignal);
                newMeasuredPct = (float) (sample.amplPct * Math.pow(10.0, -curveDbAtPointBack / 20.0));
            }
        }
        if (newMeasuredPct < MIN_SIGNAL_AMPLITUDE_PCT || sample.timeRaw <= 0 || sample.depthMm <= 0f) {
            Toast.makeText(a_parent, a_parent.getString(R.string.s_auto_ark_no_signal), Toast.LENGTH_SHORT).show();
            Log.w(TAG_ARK_AUTO, "reject: weak/depth amplPct=" + fmt(newMeasuredPct) + " timeRaw=" + sample.timeRaw + " depthMm=" + fmt(sample.depthMm));
            return;
        }
        // Adding a point turns the curve on if needed. SetDACon runs under is_changing, so the
        // switch listener stays silent and the message is sent explicitly.
        if (ark.on_ark == 0) {
            ark.on_ark = 1;
            a_parent.dev_par.change_flag |= 0x2000000;
            is_changing = true;
            SetDACon();
            is_changing = false;
            a_parent.inputHandler.sendMessage(a_parent.inputHandler.obtainMessage(33554433, 1, 1));
            Log.i(TAG_ARK_AUTO, "auto enabled ARK before adding point");
        }
        float fixedPointSignalDepthMm = signalDepthMm + AUTO_ARK_NEXT_DEPTH_OFFSET_MM;
        int clampedPointArkTime = depthMmToArkTimeDirect(us, fixedPointSignalDepthMm);
        if (clampedPointArkTime < 0) {
            Toast.makeText(a_parent, a_parent.getString(R.string.s_auto_ark_bad_coord), Toast.LENGTH_SHORT).show();
            return;
        }
        // fixedPointDepthMm and checkArkTime serve the log line: a depth round trip and the curve
        // gain at the signal before the point is added.
        float fixedPointDepthMm = arkTimeToDepthMm(us, clampedPointArkTime);
        int checkArkTime = depthMmToArkTimeDirect(us, signalDepthMm);
        float curveDbAtArkTime = (checkArkTime >= 0) ? effectiveArkCurveDbAtArkTime(us, ark, checkArkTime) : 0f;

        if (autoArkAddedPoints == 0) {
            // First point of the session sets the baseline amplitude
            ark.time[0] = (char) clampedPointArkTime;
            // With both gains equal to kus, the first point's value reproduces the measured
            // amplitude; for example 50% becomes 128.
            int vVis = arkValForEchogramVerticalMatch(sample.amplPct, stdUsScale, stdUsScale);
            ark.ark_val[0] = (char) vVis;
            ark.ark_us[0] = (char) (stdUsScale & 0xFFFF);
            ark.curr_p = 0;
            ark.num_p = 1;
            a_parent.CheckAndCorrectAllDACTime(ark);
            a_parent.dev_par.change_flag |= 0x2000000;

            autoArkSessionActive = true;
            autoArkSessionTact = currTact;
            autoArkSessionUs = currUs;
            // The baseline is the amplitude later points are lifted back to.
            autoArkBaselineAmplPct = newMeasuredPct;
            autoArkBaselineValid = true;
            autoArkLastDepthMm = fixedPointSignalDepthMm;
            autoArkAddedPoints = 1;

            is_changing = true;
            try {
                SetDACnumberOfPoints();
                SetDACpointNum();
                SetDACtime();
                SetDACvalue();
            } finally {
                is_changing = false;
            }
            logArkAutoStep("first", sample.source, false,
                    sample.depthMm, signalDepthMm, signalDepthSrc,
                    clampedPointArkTime, fixedPointDepthMm, curveDbAtArkTime,
                    sample.amplPct, newMeasuredPct, 0, 0);
            Toast.makeText(a_parent, a_parent.getString(R.string.s_auto_ark_first_added), Toast.LENGTH_SHORT).show();
            return;
        }

        // Each new point must be deeper than the previous one, so points are appended in
        // increasing time order.
        if (fixedPointSignalDepthMm <= autoArkLastDepthMm) {
            Toast.makeText(a_parent, a_parent.getString(R.string.s_auto_ark_monotonic), Toast.LENGTH_SHORT).show();
            Log.w(TAG_ARK_AUTO, "reject: non-monotonic depth");
            return;
        }
        if (!autoArkBaselineValid) {
            Toast.makeText(a_parent, a_parent.getString(R.string.s_auto_ark_delta_fail), Toast.LENGTH_SHORT).show();
            return;
        }

        // Gain needed to bring the signal up to the baseline amplitude
        double dbError = 20.0 * Math.log10(autoArkBaselineAmplPct / newMeasuredPct);
        if (Double.isNaN(dbError) || Double.isInfinite(dbError)) {
            Toast.makeText(a_parent, a_parent.getString(R.string.s_auto_ark_delta_fail), Toast.LENGTH_SHORT).show();
            return;
        }
        // Example: baseline 60% and measurement 30% give 6.02 dB, so the rounded gain step is 6.
        // The step is clamped to 0..84, and the total kus+step is capped at 84.
        int deltaUs = (int) Math.round(dbError);
        if (deltaUs < 0) deltaUs = 0;
        if (deltaUs > 84) deltaUs = 84;
        int nextTotalUs = stdUsScale + deltaUs;
        if (nextTotalUs > 84) nextTotalUs = 84;
        if (nextTotalUs < 0) nextTotalUs = 0;

        // Since a session starts from a one-point curve, the index equals the count of added
        // points, so the new point is appended at the end.
        int idx = autoArkAddedPoints;
        long frameBefore = a_parent.getEhogramFrameCounter();
        long tsBefore = a_parent.getEhogramLastFrameTsMs();

        // Сохраняем найденную позицию. Вертикаль задаем общим правилом для обоих путей ниже.
        ark.time[idx] = (char) clampedPointArkTime;
        // 255 is a placeholder; applyAutoArkVerticalAtPoint sets the final value after any
        // residual adjustment.
        ark.ark_val[idx] = 255;
        ark.ark_us[idx] = (char) (nextTotalUs & 0xFFFF);
        ark.num_p = (char) (idx + 1);
        ark.curr_p = (char) idx;
        a_parent.CheckAndCorrectAllDACTime(ark);
        a_parent.dev_par.change_flag |= 0x2000000;

        int residualTimeAdjust = 0;
        int residualUsAdjust = 0;
        long frameAfter = a_parent.getEhogramFrameCounter();
        long tsAfter = a_parent.getEhogramLastFrameTsMs();
        // The residual corrections run only if the frame counter or the last frame timestamp moved
        // between the two reads.
        if (frameAfter > frameBefore || tsAfter > tsBefore) {
            float afterPct = readAmplPctByStrobe(strobIdx);
            // Итоговая проверка применяет ту же позицию и вертикаль к последнему измеренному кадру.
                            if (afterPct >= MIN_SIGNAL_AMPLITUDE_PCT) {
                DacStrobeSample afterStrobe = readStrobeSampleForAutoArk(strobIdx, us);
                int afterCheckArkTime = (afterStrobe.valid)
                        ? depthMmToArkTimeDirect(us, afterStrobe.depthMm) : -1;
                float afterArkTime = (afterCheckArkTime >= 0) ? afterCheckArkTime : 0f;
                float afterCurveDb = effectiveArkCurveDbAtArkTime(us, ark, afterArkTime);
                float afterCurvePressurePct = (float) (afterPct * Math.pow(10.0, -afterCurveDb / 20.0));
                // Remaining error = 20*log10(baseline / amplitude without curve gain) minus the
                // gain step already applied. It is rounded and limited to one step either way.
                double afterDbErr = 20.0 * Math.log10(autoArkBaselineAmplPct / Math.max(1e-6f, afterCurvePressurePct)) - (nextTotalUs - stdUsScale);
                if (!Double.isNaN(afterDbErr) && !Double.isInfinite(afterDbErr)) {
                    int adjust = (int) Math.round(afterDbErr);
                    if (adjust > 1) adjust = 1;
                    if (adjust < -1) adjust = -1;
                    int newUs = nextTotalUs + adjust;
                    if (newUs < 0) newUs = 0;
                    if (newUs > 84) newUs = 84;
                    if (newUs != nextTotalUs) {
                        residualUsAdjust = adjust;
                        nextTotalUs = newUs;
                        ark.ark_us[idx] = (char) (nextTotalUs & 0xFFFF);
                        a_parent.dev_par.change_flag |= 0x2000000;
                    }
                }
                // Residual по времени считаем от уже скорректированной точки.
                if (afterPct >= MIN_SIGNAL_AMPLITUDE_PCT) {
                    int timePointIdx = idx;
                    int timePointCount = ark.num_p & 0xFFFF;
                    if (timePointIdx >= 0 && timePointIdx < timePointCount) {
                        char[] timesSnapshot = Arrays.copyOfRange(ark.time, 0, timePointCount);
                        // The time search starts from the current times, with the gain correction
                        // already in place, and uses the signal's ark time from this last frame.
                        residualTimeAdjust = computeResidualArkTimeAdjust(
                                us,
                                timesSnapshot,
                                timePointCount,
                                timePointIdx,
                                autoArkBaselineAmplPct,
                                afterPct,
                                afterArkTime
                        );
                        if (residualTimeAdjust != 0) {
                            int nt = (int) (timesSnapshot[timePointIdx] & 0xFFFF) + residualTimeAdjust;
                            ark.time[timePointIdx] = (char) nt;
                            a_parent.CheckAndCorrectAllDACTime(ark);
                            a_parent.dev_par.change_flag |= 0x2000000;
                        }
                    }
                }
            }
        }

        // The point's value is derived from the sample amplitude and the final total gain; when
        // that would exceed 255, the gain is replaced instead.
        applyAutoArkVerticalAtPoint(idx, sample.amplPct, stdUsScale, nextTotalUs);
        a_parent.dev_par.change_flag |= 0x2000000;

        autoArkAddedPoints++;
        // The last depth is updated only after a point is accepted, so rejected clicks do not move
        // the monotonic limit.
        autoArkLastDepthMm = fixedPointSignalDepthMm;

        is_changing = true;
        try {
            SetDACnumberOfPoints();
            SetDACpointNum();
            SetDACtime();
            SetDACvalue();
        } finally {
            is_changing = false;
        }
        logArkAutoStep("point_" + autoArkAddedPoints, sample.source, true,
                sample.depthMm, signalDepthMm, signalDepthSrc,
                clampedPointArkTime, fixedPointDepthMm, curveDbAtArkTime,
                sample.amplPct, newMeasuredPct, residualUsAdjust, residualTimeAdjust);
        Toast.makeText(a_parent, a_parent.getString(R.string.s_auto_ark_point_added, autoArkAddedPoints), Toast.LENGTH_SHORT).show();
    }
}
