package com.syvador.velograph_ii;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CustomEditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import java.util.Locale;

public class TVGProperties {
    private static final String TAG_VRCH_AUTO = "VRCH_AUTO";
    private static final String TAG_VRCH_AUTO_BASELINE = "VRCH_AUTO_BASELINE";
    private static final Locale LOG_LOCALE = Locale.US;
    private static final boolean LOG_ENVELOPE_AUTO_VRCH = false;
    private static final String TAG_SWITCH_TOUCH = "VRCH_SWITCH_TOUCH";
    /**
     * Fraction of the switch width, measured from its left edge, below which a touch is swallowed;
     * 0.10 blocks the leftmost tenth, so on a 300 px switch any touch with x under 30 is ignored.
     */
    private static final float SWITCH_RIGHT_ACTIVE_MIN_PART = 0.10f;
    /**
     * Caps the number of auto points per session and bounds the loops that clear the curve and
     * interpolate its gain; it equals the 8-point limit the manual add button enforces.
     */
    private static final int AUTO_POINTS_SUPPORTED = 8;
    /**
     * Depth offsets added to the measured signal depth: the first auto point is placed 1.0 deeper
     * than the signal, and each later point sits at the signal depth itself.
     */
    private static final float AUTO_FIRST_POINT_DEPTH_OFFSET_MM = 1.0f;
    private static final float AUTO_SECOND_POINT_DEPTH_OFFSET_MM = 0.0f;
    /**
     * Signals weaker than this percentage of full scale are rejected, where raw 255 is 100%; 1.5%
     * corresponds to a raw amplitude of about 3.8.
     */
    private static final float MIN_SIGNAL_AMPLITUDE_PCT = 1.50f;
    private VelographII_act a_parent;

    /**
     * Set while code writes values into the widgets, so the checked-change and item-selected
     * listeners do not treat those writes as user input and send messages or change curr_pvrch.
     */
    boolean is_changing = false;

    /**
     * Remembers that the current gesture started in the blocked left zone, so every following
     * event of that gesture is swallowed until UP or CANCEL clears it.
     */
    private boolean tvgSwitchBlocked = false;

    /**
     * Auto session bookkeeping: the active flag, the reference amplitude taken from the first
     * point, the depths of the first and latest points, the count of points added, and the tact/US
     * the session belongs to, where -1 means no session.
     */
    private boolean autoSessionActive = false;
    private float autoRefAmplitudePct = 0.0f;
    private float autoFirstPointDepthMm = 0.0f;
    private float autoLastPointDepthMm = 0.0f;
    private int autoAddedPoints = 0;
    private int autoLastPointIndex = -1;
    private int autoSessionTact = -1;
    private int autoSessionUs = -1;

    /**
     * True once the session's peaks have been copied into frozenPeaks; while it is set,
     * resetPeakTrackerGuarded skips its reset.
     */
    private boolean trackerFrozen = false;
    private final VrchAutoPeakTracker peakTracker = new VrchAutoPeakTracker();
    /**
     * Tact/US of the last frame fed to the tracker; -1 until the first frame, and again after the
     * envelope is disabled or a guarded reset runs, so the next frame is not seen as a channel
     * change.
     */
    private int lastPeakTact = -1;
    private int lastPeakUs = -1;
    /**
     * Per-strobe snapshot (four slots) taken at the first envelope-mode click of a session;
     * readSignalPointForAuto reads only from here, so frames arriving later do not change the
     * peaks used within that session.
     */
    private final VrchAutoPeakTracker.PeakSnapshot[] frozenPeaks = new VrchAutoPeakTracker.PeakSnapshot[4];
    /**
     * Separate snapshot for the ARK auto mode, filled and emptied only through
     * freezePeaksForArkAutoSession and clearArkAutoFrozenPeaks; resetAutoVrchState leaves it
     * untouched.
     */
    private final VrchAutoPeakTracker.PeakSnapshot[] arkAutoFrozenPeaks = new VrchAutoPeakTracker.PeakSnapshot[4];

    private LinearLayout  tvg_tab;
    private Switch        tvg_on;
    private CustomEditText Ampl_value;
    private Spinner       TVGpoint_sel;
    private ArrayAdapter<String> point_adapter;
    private CustomEditText TVGdepth_value;
    private CustomEditText TVGkus_value;

    /**
     * Looks up the widgets in the parent and registers every listener; tvg_tab is assigned after
     * the switch listener that uses it is registered, which works because that listener only reads
     * it when a check change fires later.
     */
    TVGProperties(VelographII_act parent) {
        a_parent = parent;
        Ampl_value = a_parent.findViewById(R.id.editAmplVal_tvg);
        // Amplitude edits go to the parent's inputHandler under code 16; the depth and kus fields
        // below are routed the same way under their own codes.
        Ampl_value.SetInputHandler(a_parent.inputHandler, 16);
        tvg_on = a_parent.findViewById(R.id.tvg_on);
        // Touches on the left part of the switch are swallowed
        tvg_on.setOnTouchListener((view, motionEvent) -> {
            // Touch position as a fraction of the switch width, or -1 when the width is still
            // zero, in which case the area is logged as unknown and nothing is blocked. Example:
            // x=20 on a 300 px switch gives 0.067, under 0.10, so the touch lands in left_blocked.
            float part = view.getWidth() > 0 ? motionEvent.getX() / view.getWidth() : -1.0f;
            int action = motionEvent.getActionMasked();
            String area = part < 0 ? "unknown" : (part < SWITCH_RIGHT_ACTIVE_MIN_PART ? "left_blocked" : "right_active");
            if (action == MotionEvent.ACTION_DOWN) {
                // The zone is decided only on DOWN; MOVE, UP and CANCEL of the same gesture reuse
                // this flag rather than their own position, so sliding out of the zone does not
                // unblock the gesture.
                tvgSwitchBlocked = part >= 0 && part < SWITCH_RIGHT_ACTIVE_MIN_PART;
                Log.d(TAG_SWITCH_TOUCH, "VRCH touch DOWN x=" + (int) motionEvent.getX()
                        + " w=" + view.getWidth()
                        + " part=" + String.format(LOG_LOCALE, "%.2f", part)
                        + " area=" + area
                        + " blocked=" + tvgSwitchBlocked
                        + " activeFromPart=" + String.format(LOG_LOCALE, "%.2f", SWITCH_RIGHT_ACTIVE_MIN_PART));
                // Consuming DOWN keeps the Switch from ever starting its toggle for this gesture.
                if (tvgSwitchBlocked) {
                    Log.d(TAG_SWITCH_TOUCH, "VRCH touch blocked: left zone");
                    return true;
                }
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                Log.d(TAG_SWITCH_TOUCH, "VRCH touch " + (action == MotionEvent.ACTION_UP ? "UP" : "CANCEL")
                        + " x=" + (int) motionEvent.getX()
                        + " w=" + view.getWidth()
                        + " part=" + String.format(LOG_LOCALE, "%.2f", part)
                        + " area=" + area
                        + " blockedState=" + tvgSwitchBlocked);
            }
            // While blocked, every event is consumed; the flag is cleared on UP or CANCEL so the
            // next gesture is judged afresh.
            if (tvgSwitchBlocked) {
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    tvgSwitchBlocked = false;
                }
                return true;
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                tvgSwitchBlocked = false;
            }
            // Returning false hands the event to the Switch's own handling, so touches in the
            // right part toggle it normally.
            return false;
        });
        tvg_on.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!is_changing) {
                    // When IsInDGSOn is true the switch is forced back off, with is_changing
                    // raised so that setChecked(false) does not re-enter this branch, and a toast
                    // explains the refusal.
                    if (a_parent.dev_par.IsInDGSOn()) {
                        is_changing = true;
                        tvg_on.setChecked(false);
                        is_changing = false;
                        Toast toast = Toast.makeText(a_parent, a_parent.getResources().getString(R.string.s_tvg_set_impossible_dgs), Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        // Posts message 16384 with arg1 1 and arg2 the new state to the parent's
                        // inputHandler; on_vrch itself is not written here.
                        a_parent.inputHandler.sendMessage(a_parent.inputHandler.obtainMessage(
                                16384, 1, b ? 1 : 0));
                        Log.d(TAG_SWITCH_TOUCH, "VRCH switch changed -> " + b);
                        tvg_tab.setVisibility(b ? View.VISIBLE : View.GONE);
                        // Switching TVG off ends any auto session, because its reference amplitude
                        // and point bookkeeping no longer describe an active curve.
                        if (!b) {
                            resetAutoVrchState("TVG switched off");
                        }
                    }
                }
            }
        });
        tvg_tab = a_parent.findViewById(R.id.tvg_main_tab);

        TVGpoint_sel = a_parent.findViewById(R.id.editTVGpointNum);
        point_adapter = new ArrayAdapter<>(a_parent, R.layout.setting_name2);
        point_adapter.setDropDownViewResource(R.layout.setting_name);
        TVGpoint_sel.setAdapter(point_adapter);
        TVGpoint_sel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Only user selections made while currState is 3 change curr_pvrch; the depth and
                // kus fields are then refreshed for the chosen point and a bit is set in
                // change_flag.
                if (!is_changing && (a_parent.currState == 3)) {
                    a_parent.dev_par.par_dop.curr_pvrch = (byte)i;
                    SetTVGdepth();
                    SetTVGkus();
                    a_parent.dev_par.change_flag |= 0x2000;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        TVGpoint_sel.setSelection(a_parent.dev_par.par_dop.curr_pvrch);

        TVGdepth_value = a_parent.findViewById(R.id.editTVGdepthVal);
        TVGdepth_value.SetInputHandler(a_parent.inputHandler, 32769);
        TVGkus_value = a_parent.findViewById(R.id.editTVGkusVal);
        TVGkus_value.SetInputHandler(a_parent.inputHandler, 32770);
        Button add_point_b = a_parent.findViewById(R.id.b_add_point);
        add_point_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (a_parent.currState == 3) {
                    // The curve of the currently selected tact and US; it is edited in place, so
                    // the changes land directly in dev_par.
                    DeviceParams.par_vrch_t vrch = a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us].vrch;
                    // A new point is inserted right after curr_pvrch, and only while the curve
                    // holds fewer than 8 points.
                    if (vrch.num_p < 8) {

                        // Moves points from the last one down to curr_pvrch one slot to the right.
                        // Example: with num_p 4 and curr_pvrch 1, slots 3→4, 2→3 and 1→2 are
                        // copied, so the old next point now sits at curr_pvrch+2 and slot
                        // curr_pvrch+1 is free to overwrite.
                        for (int i = vrch.num_p - 1; i >= a_parent.dev_par.par_dop.curr_pvrch; i--) {
                            vrch.time[i + 1] = vrch.time[i];
                            vrch.kus[i + 1] = vrch.kus[i];
                        }
                        // When the selected point is the last one, the new point goes 3 time units
                        // past it with the same kus; otherwise it takes the midpoint of the
                        // selected point and the shifted next point, e.g. times 10 and 30 with kus
                        // 4 and 8 give time 20 and kus 6.
                        if (a_parent.dev_par.par_dop.curr_pvrch + 1 == vrch.num_p) {
                            vrch.time[a_parent.dev_par.par_dop.curr_pvrch + 1] = (char) (vrch.time[a_parent.dev_par.par_dop.curr_pvrch] + 3);
                            vrch.kus[a_parent.dev_par.par_dop.curr_pvrch + 1] = vrch.kus[a_parent.dev_par.par_dop.curr_pvrch];
                        } else {
                            vrch.time[a_parent.dev_par.par_dop.curr_pvrch + 1] = (char) ((vrch.time[a_parent.dev_par.par_dop.curr_pvrch] + vrch.time[a_parent.dev_par.par_dop.curr_pvrch + 2])/2);
                            vrch.kus[a_parent.dev_par.par_dop.curr_pvrch + 1] = (char) ((vrch.kus[a_parent.dev_par.par_dop.curr_pvrch] + vrch.kus[a_parent.dev_par.par_dop.curr_pvrch + 2])/2);
                        }
                        vrch.num_p++;
                        // The inserted point becomes the selection; the spinner list is rebuilt
                        // first so that the new index exists when it is selected.
                        a_parent.dev_par.par_dop.curr_pvrch++;

                        SetTVGnumberOfPoints();
                        SetTVGpointNum();
                        // The time check runs on the whole curve after the insert, and then the
                        // session is reset, because a hand-edited curve no longer matches the auto
                        // session's point count and depths.
                        a_parent.CheckAndCorrectAllVRChTime(vrch);
                        a_parent.dev_par.change_flag |= 0x12000;
                        resetAutoVrchState("manual add point");
                    }
                }
            }
        });
        Button remove_point = a_parent.findViewById(R.id.b_remove_point);
        remove_point.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Point 0 can never be removed, and the check at 189 keeps at least two points on
                // the curve.
                if ((a_parent.dev_par.par_dop.curr_pvrch != 0) && (a_parent.currState == 3)) {
                    DeviceParams.par_vrch_t vrch = a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us].vrch;
                    if (vrch.num_p > 2) {
                        // Shifts every point after curr_pvrch one slot left, overwriting the
                        // removed point. Example: with num_p 4 and curr_pvrch 1, slots 2→1 and 3→2
                        // are copied and num_p becomes 3.
                        for (int i = a_parent.dev_par.par_dop.curr_pvrch; i < vrch.num_p - 1; i++) {
                            vrch.time[i] = vrch.time[i + 1];
                            vrch.kus[i] = vrch.kus[i + 1];
                        }
                        vrch.num_p--;
                        SetTVGnumberOfPoints();
                        // curr_pvrch is nonzero here, so the selection moves to the preceding
                        // point, which is still valid after the curve shrinks.
                        if (a_parent.dev_par.par_dop.curr_pvrch > 0) {
                            a_parent.dev_par.par_dop.curr_pvrch--;
                            SetTVGdepth();
                            SetTVGkus();
                            a_parent.dev_par.change_flag |= 0x2000;
                        }
                        SetTVGpointNum();
                        a_parent.dev_par.change_flag |= 0x10000;
                        resetAutoVrchState("manual remove point");
                    }
                }
            }
        });
        Button autoPoint = a_parent.findViewById(R.id.b_auto_point);
        autoPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAutoPointClicked();
            }
        });
        Button b_curve_mode_ark = a_parent.findViewById(R.id.b_curve_mode_ark);
        b_curve_mode_ark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switching to the ARK curve mode is left entirely to the parent.
                a_parent.switchCurveModeToArkFromUnifiedTab();
            }
        });
    }

    /**
     * Shows on_vrch (1 means on) on the switch and toggles the tab; setChecked fires the
     * checked-change listener unless the caller has raised is_changing.
     */
    public void SetTVGon() {
        boolean on = a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us].vrch.on_vrch == 1;
        tvg_on.setChecked(on);
        tvg_tab.setVisibility(on ? View.VISIBLE : View.GONE);
        // A curve that is off cannot carry an auto session, so the session is reset whenever this
        // refresh finds TVG off.
        if (!on) {
            resetAutoVrchState("TVG off");
        }
    }

    /**
     * Turning the envelope off empties the tracker and forgets the last tact/US, so the first
     * frame after it is switched back on is not taken as a channel change.
     */
    public void onEnvelopeStateChanged(boolean enabled) {
        if (!enabled) {
            peakTracker.reset("envelope disabled");
            lastPeakTact = -1;
            lastPeakUs = -1;
        }
    }

    /**
     * Called for each ehogram frame; with the envelope off the frame is ignored, so the tracker
     * only accumulates peaks while the envelope is shown.
     */
    public void onEhogramFrame(EhogramData ehogData) {
        if (!isEnvelopeEnabled()) return;
        // Masking with 0xFF reads the tact and US indices as unsigned 0..255.
        int tact = a_parent.dev_par.par_dop.curr_tact & 0xFF;
        int us = a_parent.dev_par.par_dop.curr_us & 0xFF;
        // A change of tact/US after the first frame resets both the tracker and the auto session,
        // since the peaks and reference amplitude belong to the old channel.
        if (lastPeakTact != -1 && (lastPeakTact != tact || lastPeakUs != us)) {
            peakTracker.reset("tact/us changed from " + lastPeakTact + "/" + lastPeakUs + " to " + tact + "/" + us);
            resetAutoVrchState("tact/us changed");
        }
        lastPeakTact = tact;
        lastPeakUs = us;
        // The parent's frame counter and last frame timestamp go to the tracker together with the
        // frame.
        peakTracker.updateFromEhogram(ehogData, a_parent.dev_par, a_parent.getEhogramFrameCounter(), a_parent.getEhogramLastFrameTsMs());
    }

    public void SetAmplitude() {
        Ampl_value.setText(Integer.toString(a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us].kus));
    }

    /**
     * Rebuilds the spinner list with one label per curve point, numbered from 1 to num_p.
     */
    public void SetTVGnumberOfPoints() {
        point_adapter.clear();
        for (int i = 0; i < a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us].vrch.num_p; i++) {
            point_adapter.add(a_parent.getResources().getString(R.string.s_number) + " " + (i+1));
        }
    }

    public void SetTVGpointNum() {
        TVGpoint_sel.setSelection(a_parent.dev_par.par_dop.curr_pvrch);
    }

    /**
     * Converts the selected point's curve time to depth: (time+4)·0.5 minus t_pr·0.01, times
     * 0.001·cc·cos alpha. Example: time 96, t_pr 0, cc 3240 and cos 1 give 50·3.24 = "162.0"; with
     * cos alpha 0 the field is left blank.
     */
    public void SetTVGdepth() {
        if (a_parent.dev_par.curr_cos_alpha != 0.0) {
            DeviceParams.par_us_t us = a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us];
            float depth = a_parent.dev_par.curr_cos_alpha * (((us.vrch.time[a_parent.dev_par.par_dop.curr_pvrch] + 4) * 0.5f) - us.t_pr * 0.01f) * 0.001f * us.cc;
            TVGdepth_value.setText(String.format(Locale.US, "%.1f", depth));
        } else {
            TVGdepth_value.setText("");
        }
    }

    public void SetTVGkus() {
        // Point 0 shows a blank gain field; only later points display their kus value.
        if (a_parent.dev_par.par_dop.curr_pvrch != 0) {
            TVGkus_value.setText(Integer.toString(a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us].vrch.kus[a_parent.dev_par.par_dop.curr_pvrch]));
        } else {
            TVGkus_value.setText("");
        }
    }

    /**
     * Refreshes every widget from dev_par with is_changing raised, so setChecked and setSelection
     * do not send messages or overwrite curr_pvrch while the values are loaded.
     */
    public void SetDeviceProperties() {
        is_changing = true;
        SetAmplitude();
        SetTVGon();
        SetTVGnumberOfPoints();
        SetTVGpointNum();
        SetTVGdepth();
        SetTVGkus();
        is_changing = false;
    }

    /**
     * Adds one auto point per click while currState is 3: it checks the strobe and the point
     * limit, reads the signal, places the first point at gain 0 and saves its amplitude as the
     * reference, then gives each later, deeper point the gain that brings its amplitude back to
     * that reference.
     */
    private void onAutoPointClicked() {
        if (a_parent.currState != 3) return;

        DeviceParams.par_us_t us = a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us];
        DeviceParams.par_vrch_t vrch = us.vrch;
        int strobeIdx = a_parent.dev_par.par_dop.curr_strob;
        int tact = a_parent.dev_par.par_dop.curr_tact & 0xFF;
        int usIdx = a_parent.dev_par.par_dop.curr_us & 0xFF;
        boolean envelope = isEnvelopeEnabled();
        Log.i(TAG_VRCH_AUTO, "click: sessionActive=" + autoSessionActive + " autoAddedPoints=" + autoAddedPoints
                + " curr_pvrch=" + (int) a_parent.dev_par.par_dop.curr_pvrch + " num_p=" + (int) vrch.num_p
                + " on_vrch=" + (int) vrch.on_vrch + " activeStrobe=" + strobeIdx
                + " curr_tact=" + tact + " curr_us=" + usIdx + " envelopeEnabled=" + envelope
                + " cosAlpha=" + fmt(a_parent.dev_par.curr_cos_alpha)
                + " cc=" + (us.cc & 0xFFFF) + " t_pr=" + (us.t_pr & 0xFFFF));

        // A session is tied to the tact/US it started on; clicking on another channel resets it
        // first.
        if (autoSessionActive && (autoSessionTact != tact || autoSessionUs != usIdx)) {
            resetAutoVrchState("auto session tact/us changed");
        }

        // The selected strobe must exist in us.strb and be switched on; otherwise the click is
        // refused with a toast.
        if (us.strb == null || strobeIdx < 0 || strobeIdx >= us.strb.length || us.strb[strobeIdx].on_strb == 0) {
            Toast.makeText(a_parent, "Выберите активный строб на сигнале", Toast.LENGTH_SHORT).show();
            Log.w(TAG_VRCH_AUTO, "reject: invalid/disabled strobe index=" + strobeIdx);
            return;
        }

        // Once AUTO_POINTS_SUPPORTED points have been added in this session, further clicks are
        // refused until the session is reset.
        if (autoAddedPoints >= AUTO_POINTS_SUPPORTED) {
            Toast.makeText(a_parent, "Достигнут максимум точек ВРЧ", Toast.LENGTH_SHORT).show();
            Log.w(TAG_VRCH_AUTO, "reject: limit reached autoAddedPoints=" + autoAddedPoints + " max=" + AUTO_POINTS_SUPPORTED);
            return;
        }

        // The first envelope-mode click of a session freezes the tracker's peaks and marks the
        // session active, so every later click of that session reads the same snapshot.
        if (envelope && !trackerFrozen) {
            freezePeaksForSession(tact, usIdx);
        }

        SignalPoint p = readSignalPointForAuto(strobeIdx, us, envelope);
        // Live amplitude already includes the VRCH gain applied so far; remove it
        if ("current".equals(p.source) && autoSessionActive && autoAddedPoints >= 1) {
            // Example: if the curve already applies 6 dB at the strobe time, the factor is
            // 10^(-0.3) ≈ 0.501, so a measured 40% becomes about 20% before it is compared with
            // the reference.
            float effectiveGainAtStrobeTime = calcEffectiveVrchGainAtStrobeTime(vrch, p.timeRaw);
            float compensatedAmplPct = (float) (p.amplPct * Math.pow(10.0, -effectiveGainAtStrobeTime / 20.0));
            Log.i(TAG_VRCH_AUTO,
                    "current source compensation: measuredAmplPct=" + fmt(p.amplPct)
                            + " effectiveVrchGainDb=" + fmt(effectiveGainAtStrobeTime)
                            + " uncompensatedAmplPct=" + fmt(compensatedAmplPct)
                            + " strobeTimeRaw=" + p.timeRaw);
            p = p.withAmplPct(compensatedAmplPct);
        }
        Log.i(TAG_VRCH_AUTO, "source=" + p.source + " envelopeEnabled=" + envelope
                + " strobe=" + strobeIdx + " amplRaw=" + p.amplRaw + " amplPct=" + fmt(p.amplPct)
                + " timeRaw=" + p.timeRaw + " timeUs=" + fmt(p.timeUs) + " depthMm=" + fmt(p.depthMm));

        if (!p.valid) {
            if (envelope) {
                Toast.makeText(a_parent, "Нет накопленного максимума в стробе", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(a_parent, "Сигнал в стробе не найден или слишком мал", Toast.LENGTH_SHORT).show();
            }
            // In envelope mode with no point added yet, the freeze is undone so that the next
            // click takes a fresh snapshot.
            if (envelope && autoAddedPoints == 0) {
                trackerFrozen = false;
                autoSessionActive = false;
            }
            Log.w(TAG_VRCH_AUTO, "reject: invalid signal source=" + p.source);
            return;
        }

        // A valid reading is still refused when it is below MIN_SIGNAL_AMPLITUDE_PCT or its time
        // or depth is not positive, for example a signal before the t_pr offset.
        if (p.amplPct < MIN_SIGNAL_AMPLITUDE_PCT || p.timeRaw <= 0 || p.depthMm <= 0) {
            Toast.makeText(a_parent, "Сигнал в стробе не найден или слишком мал", Toast.LENGTH_SHORT).show();
            Log.w(TAG_VRCH_AUTO, "reject: weak/depth amplPct=" + fmt(p.amplPct) + " minPct=" + fmt(MIN_SIGNAL_AMPLITUDE_PCT)
                    + " amplRaw=" + p.amplRaw + " timeRaw=" + p.timeRaw + " depthMm=" + fmt(p.depthMm));
            return;
        }

        // Amplitudes from 1.5% up to 2% pass the check but are logged as borderline.
        if (p.amplPct < 2.00f) {
            Log.i(TAG_VRCH_AUTO, "borderline signal accepted: amplPct=" + fmt(p.amplPct) + " amplRaw=" + p.amplRaw + " timeRaw=" + p.timeRaw);
        }

        // Adding a point turns TVG on if it was off, sets its change_flag bit, and refreshes the
        // switch and tab.
        if (vrch.on_vrch == 0) {
            us.vrch.on_vrch = 1;
            a_parent.dev_par.change_flag |= 0x4000;
            SetTVGon();
            Log.i(TAG_VRCH_AUTO, "auto enabled TVG before adding point");
        }

        float depthOffsetMm = autoAddedPoints == 0 ? AUTO_FIRST_POINT_DEPTH_OFFSET_MM : AUTO_SECOND_POINT_DEPTH_OFFSET_MM;
        float pointDepthMm = p.depthMm + depthOffsetMm;
        // pointTime is -1 only when cos alpha or cc is zero; depthMmToVrchTime otherwise clamps to
        // 0..10500.
        int pointTime = depthMmToVrchTime(us, pointDepthMm);
        Log.i(TAG_VRCH_AUTO, "target point: signalDepthMm=" + fmt(p.depthMm)
                + " offsetMm=" + fmt(depthOffsetMm)
                + " targetDepthMm=" + fmt(pointDepthMm)
                + " targetTimeRaw=" + pointTime
                + " checkDepthBackMm=" + fmt(vrchTimeToDepthMm(us, pointTime)));
        if (pointTime < 0) {
            Toast.makeText(a_parent, "Не удалось вычислить координату точки ВРЧ", Toast.LENGTH_SHORT).show();
            Log.w(TAG_VRCH_AUTO, "reject: invalid targetTime depthMm=" + pointDepthMm);
            return;
        }

        // A fresh session on an existing curve first clears it to two default points and resets
        // the session state. With the envelope on, freezePeaksForSession has already set
        // autoSessionActive, so this clear happens only for the live source.
        if (!autoSessionActive && autoAddedPoints == 0 && vrch.num_p > 1) {
            Log.i(TAG_VRCH_AUTO, "auto restart: inactive session with existing curve num_p="
                    + (vrch.num_p & 0xFF) + " curr_pvrch=" + (int) a_parent.dev_par.par_dop.curr_pvrch
                    + " -> clear VRCH and start new auto session");
            clearVrchCurveForNewAutoSession(vrch);
            resetAutoVrchState("restart auto VRCH after session cleared");
            is_changing = true;
            try {
                SetTVGnumberOfPoints();
                SetTVGpointNum();
                SetTVGdepth();
                SetTVGkus();
            } finally {
                is_changing = false;
            }
        }

        // The first point takes slot 0 with gain 0 and becomes the selection; num_p is set to 2,
        // so slot 1 keeps whatever it already held, and the reading's amplitude and depth become
        // the session's reference.
        if (autoAddedPoints == 0) {
            vrch.time[0] = (char) pointTime;
            vrch.kus[0] = 0;
            a_parent.dev_par.par_dop.curr_pvrch = 0;
            vrch.num_p = 2;
            a_parent.CheckAndCorrectAllVRChTime(vrch);
            a_parent.dev_par.change_flag |= 0x12000;

            autoSessionActive = true;
            autoSessionTact = tact;
            autoSessionUs = usIdx;
            autoRefAmplitudePct = p.amplPct;
            autoFirstPointDepthMm = pointDepthMm;
            autoLastPointDepthMm = pointDepthMm;
            autoAddedPoints = 1;
            autoLastPointIndex = 0;

            SetTVGnumberOfPoints();
            SetTVGpointNum();
            SetTVGdepth();
            SetTVGkus();

            Log.i(TAG_VRCH_AUTO, "first point added strobe=" + strobeIdx
                    + " pointNo=1" + " pointsBefore=0" + " pointsAfter=1"
                    + " signalDepthMm=" + p.depthMm + " signalAmplPct=" + p.amplPct
                    + " pointDepthMm=" + pointDepthMm + " pointTime=" + pointTime
                    + " addDb=0.0"
                    + " Aref=" + fmt(autoRefAmplitudePct)
                    + " baseDepthMm=" + fmt(autoFirstPointDepthMm)
                    + " source=" + p.source
                    + " Aref=" + fmt(autoRefAmplitudePct) + " Acurrent=" + fmt(p.amplPct));
            Toast.makeText(a_parent, "Первая авто-точка ВРЧ добавлена", Toast.LENGTH_SHORT).show();
            return;
        }

        // Each later point must be deeper than the previous auto point, which keeps the auto
        // points in ascending order on the curve.
        if (pointDepthMm <= autoLastPointDepthMm) {
            Toast.makeText(a_parent, "Новая точка должна быть правее предыдущей", Toast.LENGTH_SHORT).show();
            Log.w(TAG_VRCH_AUTO, "reject: non-monotonic depth lastDepth=" + autoLastPointDepthMm + " newDepth=" + pointDepthMm);
            return;
        }

        // Gain needed to lift the new signal to the reference: 20·log10(Aref/A). Example: Aref 80%
        // and A 20% give 20·log10(4) = 12.04, which rounds to 12; a signal stronger than the
        // reference gives a negative value that is clamped to 0 below.
        double deltaDbRaw = 20.0 * Math.log10(autoRefAmplitudePct / p.amplPct);
        double deltaDbRefOverCurrent = autoRefAmplitudePct / p.amplPct;
        Log.i(TAG_VRCH_AUTO, "delta calc: Aref=" + fmt(autoRefAmplitudePct)
            + " Acurrent=" + fmt(p.amplPct)
            + " ratio=Aref/Acurrent=" + fmt(deltaDbRefOverCurrent)
            + " deltaDbRaw=" + fmt(deltaDbRaw)
            + " sourceA2=" + p.source);
        // Guards against a non-finite logarithm before the value is rounded and written into the
        // curve.
        if (Double.isNaN(deltaDbRaw) || Double.isInfinite(deltaDbRaw)) {
            Toast.makeText(a_parent, "Не удалось рассчитать добавочное усиление", Toast.LENGTH_SHORT).show();
            Log.w(TAG_VRCH_AUTO, "reject: deltaDb invalid Aref=" + autoRefAmplitudePct + " Acurrent=" + p.amplPct);
            return;
        }

        int deltaDb = (int)Math.round(deltaDbRaw);
        // The applied gain is kept within 0..84.
        if (deltaDb < 0) deltaDb = 0;
        if (deltaDb > 84) deltaDb = 84;
        Log.i(TAG_VRCH_AUTO, "delta clamp/apply: rounded=" + deltaDb + " maxKus=84 firstPoint(kus/time)="
                + (vrch.kus[0] & 0xFFFF) + "/" + (vrch.time[0] & 0xFFFF));

        // Frame counter and timestamp are captured before the point is written, so a frame
        // arriving afterwards can be detected for the residual correction.
        long frameBefore = a_parent.getEhogramFrameCounter();
        long tsBefore = a_parent.getEhogramLastFrameTsMs();
        float amplBefore = p.amplPct;

        // Point n of the session goes to slot n-1. The second click writes slot 1, which num_p 2
        // already counts; the third writes slot 2 and raises num_p to 3. Math.max keeps the curve
        // at two points or more.
        int pointNo = autoAddedPoints + 1;
        vrch.time[pointNo - 1] = (char) pointTime;
        vrch.kus[pointNo - 1] = (char) deltaDb;
        vrch.num_p = (byte) Math.max(2, pointNo);
        a_parent.dev_par.par_dop.curr_pvrch = (byte) (pointNo - 1);
        a_parent.CheckAndCorrectAllVRChTime(vrch);
        a_parent.dev_par.change_flag |= 0x12000;

        // Fine-tune the new point by at most 1 dB if a fresh frame arrived meanwhile
        int correctionApplied = 0;
        long frameAfter = a_parent.getEhogramFrameCounter();
        long tsAfter = a_parent.getEhogramLastFrameTsMs();
        // With neither the frame counter nor the timestamp advanced there is no new reading, so
        // the gain stays as computed.
        if (frameAfter <= frameBefore && tsAfter <= tsBefore) {
            Log.i(TAG_VRCH_AUTO, "residual frame info: hadNewFrame=false frameBefore=" + frameBefore
                    + " tsBefore=" + tsBefore + " frameAfter=" + frameAfter + " tsAfter=" + tsAfter
                    + " A2_before=" + fmt(amplBefore) + " -> skip residual tuning: no new frame");
        } else {
            // Residual = 20·log10(Aref/Aafter) − applied gain, rounded and limited to ±1, then the
            // corrected gain is clamped to 0..84. Example: Aref 80, Aafter 22 and 12 applied give
            // 11.21−12 = −0.79, so −1 and the point ends at 11.
            float amplAfter = readSignalAmplitudePctByStrobe(strobeIdx);
            double residualDbRaw = 0.0;
            // An after-amplitude below the minimum, including the 0 returned when no strobe data
            // exists, leaves the residual at 0 and the point unchanged.
            if (amplAfter >= MIN_SIGNAL_AMPLITUDE_PCT) {
                residualDbRaw = 20.0 * Math.log10(autoRefAmplitudePct / amplAfter) - deltaDb;
                if (!Double.isNaN(residualDbRaw) && !Double.isInfinite(residualDbRaw)) {
                    int residualDb = (int)Math.round(residualDbRaw);
                    if (residualDb > 1) residualDb = 1;
                    if (residualDb < -1) residualDb = -1;
                    correctionApplied = residualDb;
                    int correctedDb = deltaDb + residualDb;
                    if (correctedDb < 0) correctedDb = 0;
                    if (correctedDb > 84) correctedDb = 84;
                    if (correctedDb != deltaDb) {
                        vrch.kus[pointNo - 1] = (char) correctedDb;
                        deltaDb = correctedDb;
                        a_parent.dev_par.change_flag |= 0x10000;
                    }
                }
            }
            Log.i(TAG_VRCH_AUTO, "residual frame info: hadNewFrame=true frameBefore=" + frameBefore
                    + " tsBefore=" + tsBefore + " frameAfter=" + frameAfter + " tsAfter=" + tsAfter
                    + " A2_before=" + fmt(amplBefore) + " A2_after=" + fmt(amplAfter)
                    + " residualDbRaw=" + fmt(residualDbRaw) + " correctionAppliedDb=" + correctionApplied);
        }

        // The count, latest depth and index are updated only after the point has been written, so
        // a click refused earlier leaves the session as it was.
        autoAddedPoints++;
        autoLastPointDepthMm = pointDepthMm;
        autoLastPointIndex = pointNo - 1;

        SetTVGnumberOfPoints();
        SetTVGpointNum();
        SetTVGdepth();
        SetTVGkus();

        Log.i(TAG_VRCH_AUTO, "second point added strobe=" + strobeIdx + " pointNo=" + pointNo
                + " pointsBefore=" + (pointNo - 1) + " pointsAfter=" + autoAddedPoints
                + " signalDepthMm=" + p.depthMm + " signalAmplPct=" + p.amplPct
                + " pointDepthMm=" + pointDepthMm + " pointTime=" + pointTime + " deltaDbRaw=" + deltaDbRaw
                + " deltaDbApplied=" + deltaDb
                + " correctionAppliedDb=" + correctionApplied
                + " pointAfter(kus/time)=" + (vrch.kus[pointNo - 1] & 0xFFFF) + "/" + (vrch.time[pointNo - 1] & 0xFFFF)
                + " source=" + p.source + " Aref=" + fmt(autoRefAmplitudePct) + " Acurrent=" + fmt(p.amplPct));
        Toast.makeText(a_parent, "Добавлена точка ВРЧ " + pointNo, Toast.LENGTH_SHORT).show();
    }

    /**
     * Zeroes all eight slots, leaves two default points at times 8 and 11 with gain 0, selects
     * point 0, runs the time check and sets the change_flag bits that the manual add uses.
     */
    private void clearVrchCurveForNewAutoSession(DeviceParams.par_vrch_t vrch) {
        for (int i = 0; i < AUTO_POINTS_SUPPORTED; i++) {
            vrch.kus[i] = 0;
            vrch.time[i] = 0;
        }
        vrch.time[0] = 8;
        vrch.time[1] = 11;
        vrch.num_p = 2;
        a_parent.dev_par.par_dop.curr_pvrch = 0;
        a_parent.CheckAndCorrectAllVRChTime(vrch);
        a_parent.dev_par.change_flag |= 0x12000;
    }

    /**
     * Clears every session field, unfreezes and empties frozenPeaks, and resets the tracker;
     * arkAutoFrozenPeaks and lastPeakTact/lastPeakUs are left as they are.
     */
    private void resetAutoVrchState(String reason) {
        autoSessionActive = false;
        autoRefAmplitudePct = 0.0f;
        autoFirstPointDepthMm = 0.0f;
        autoLastPointDepthMm = 0.0f;
        autoAddedPoints = 0;
        autoLastPointIndex = -1;
        autoSessionTact = -1;
        autoSessionUs = -1;
        trackerFrozen = false;
        for (int i = 0; i < frozenPeaks.length; i++) frozenPeaks[i] = null;
        peakTracker.reset("auto state reset: " + reason);
        Log.i(TAG_VRCH_AUTO, "reset auto session: reason=" + reason);
    }

    private boolean isEnvelopeEnabled() {
        // The envelope counts as enabled only when the parent's envelope object exists and its
        // enabled flag is set.
        return a_parent.ehogr_envelop != null && a_parent.ehogr_envelop.enabled;
    }

    /** Сброс трекера пиков при входе в режим калибровки. */
    public void resetPeakTrackerForCalibrationEntry(String reason) {
        // Goes through the guarded reset, so entering calibration does not clear peaks during an
        // active VRCH or ARK auto session.
        resetPeakTrackerGuarded("calibration entry: " + reason);
    }

    /**
     * Сброс трекера пиков, пропускается во время активной авто-сессии ВРЧ или АРК.
     */
    public void resetPeakTrackerGuarded(String reason) {
        // ARK auto progress comes from dac_prop; a missing parent or dac_prop counts as not in
        // progress.
        boolean arkAutoInProgress = a_parent != null && a_parent.dac_prop != null && a_parent.dac_prop.isAutoArkAutoSessionInProgress();
        // During a session or a freeze, clearing the tracker would lose the peaks that session
        // depends on, so the reset is skipped and only logged.
        if (autoSessionActive || trackerFrozen || arkAutoInProgress) {
            Log.i(TAG_VRCH_AUTO, "peak tracker reset skipped (auto session active): reason=" + reason
                    + " autoSessionActive=" + autoSessionActive + " trackerFrozen=" + trackerFrozen
                    + " arkAutoInProgress=" + arkAutoInProgress);
            return;
        }
        peakTracker.reset(reason);
        lastPeakTact = -1;
        lastPeakUs = -1;
    }

    // Interface for ArkAuto: checks if VRCH auto session is active
    public boolean isAnyAutoSessionActive() {
        // Reports an active VRCH session, a frozen tracker or an ARK auto session in progress, the
        // same conditions that block the guarded reset.
        boolean arkAutoActive = a_parent != null && a_parent.dac_prop != null && a_parent.dac_prop.isAutoArkAutoSessionInProgress();
        return autoSessionActive || trackerFrozen || arkAutoActive;
    }

    // Interface for ArkAuto: checks if envelope is enabled
    public boolean isEnvelopeEnabledForArkAuto() {
        return isEnvelopeEnabled();
    }

    // Interface for ArkAuto: freeze peaks at session start
    public void freezePeaksForArkAutoSession() {
        // Takes whatever the tracker holds for each of the four strobes at this moment, which may
        // be null for strobes without a peak.
        for (int i = 0; i < arkAutoFrozenPeaks.length; i++) {
            arkAutoFrozenPeaks[i] = peakTracker.getPeakForStrobe(i);
        }
    }

    // Interface for ArkAuto: clear frozen peaks when session ends
    public void clearArkAutoFrozenPeaks() {
        for (int i = 0; i < arkAutoFrozenPeaks.length; i++) {
            arkAutoFrozenPeaks[i] = null;
        }
    }

    // Interface for ArkAuto: get frozen peak for a strobe
    public VrchAutoPeakTracker.PeakSnapshot getArkAutoFrozenPeak(int strobe) {
        // Strobes outside 0..3 return null instead of throwing.
        if (strobe >= 0 && strobe < arkAutoFrozenPeaks.length) {
            return arkAutoFrozenPeaks[strobe];
        }
        return null;
    }

    // Interface for ArkAuto: get live envelope peak for a strobe
    public VrchAutoPeakTracker.PeakSnapshot getLiveEnvelopePeakForArkAuto(int strobe) {
        // Returns the tracker's current peak without any of the checks made by
        // getValidatedEnvelopePeak.
        return peakTracker.getPeakForStrobe(strobe);
    }

    // Interface for ArkAuto: get validated ENV peak for a strobe (or null if invalid/blocked)
    public VrchAutoPeakTracker.PeakSnapshot getValidatedEnvelopePeak(int strobe) {
        // Returns the live peak only when it is valid, the current tact/US and strobe exist, the
        // strobe is on, the raw amplitude reaches the strobe's por threshold, and its time lies
        // within the strobe window, otherwise null.
        if (strobe < 0 || strobe >= 4) return null;

        VrchAutoPeakTracker.PeakSnapshot peak = peakTracker.getPeakForStrobe(strobe);
        if (peak == null || !peak.valid) return null;

        int tact = a_parent.dev_par.par_dop.curr_tact & 0xFF;
        int usIdx = a_parent.dev_par.par_dop.curr_us & 0xFF;

        if (a_parent.dev_par.par_trk.takts == null || tact >= a_parent.dev_par.par_trk.takts.length) return null;
        if (a_parent.dev_par.par_trk.takts[tact].uss == null || usIdx >= a_parent.dev_par.par_trk.takts[tact].uss.length) return null;

        DeviceParams.par_us_t us = a_parent.dev_par.par_trk.takts[tact].uss[usIdx];
        if (us == null || us.strb == null || strobe >= us.strb.length) return null;

        if (us.strb[strobe].on_strb == 0) return null;
        if (peak.maxAmplRaw < us.strb[strobe].por) return null;

        // The window runs from beg·0.1 to beg·0.1 + len·0.1; beg 200 and len 50 give 20.0 to 25.0,
        // inclusive at both ends.
        float start = us.strb[strobe].beg * 0.1f;
        float end = start + us.strb[strobe].len * 0.1f;
        if (peak.timeUs < start || peak.timeUs > end) return null;

        return peak;
    }

    /**
     * Copies the four tracker peaks and marks the session active on the given tact/US with the
     * tracker frozen, before any point is added.
     */
    private void freezePeaksForSession(int tact, int usIdx) {
        for (int i = 0; i < frozenPeaks.length; i++) frozenPeaks[i] = peakTracker.getPeakForStrobe(i);
        autoSessionActive = true;
        autoSessionTact = tact;
        autoSessionUs = usIdx;
        trackerFrozen = true;
        for (int i = 0; i < frozenPeaks.length; i++) {
            VrchAutoPeakTracker.PeakSnapshot p = frozenPeaks[i];
            if (p != null) {
                boolean valid = p.valid;
            }
        }
    }

    /**
     * With the envelope on, the frozen peak for the strobe is used and marked "baseline";
     * otherwise the live strobe data is used and marked "current", and onAutoPointClicked
     * compensates only that source for the curve gain.
     */
    private SignalPoint readSignalPointForAuto(int strobeIdx, DeviceParams.par_us_t us, boolean envelopeEnabled) {
        if (envelopeEnabled) {
            VrchAutoPeakTracker.PeakSnapshot peak = (strobeIdx >= 0 && strobeIdx < frozenPeaks.length) ? frozenPeaks[strobeIdx] : null;
            if (peak != null && peak.valid) {
                return new SignalPoint(peak.maxAmplRaw, peak.maxAmplPct, peak.timeRaw, peak.timeUs, peak.depthMm, true, "baseline");
            }
            return SignalPoint.invalid("baseline");
        }

        EhogramData e = a_parent.getEhogram();
        // Missing ehogram or strobe data gives an invalid "current" point; any live reading that
        // exists is marked valid, and weak signals are filtered by the caller.
        if (e == null || e.strobData == null || strobeIdx < 0 || strobeIdx >= e.strobData.length) return SignalPoint.invalid("current");
        int ampl = (e.strobData[strobeIdx].ampl) & 0xFFFF;
        int timeRaw = (e.strobData[strobeIdx].time) & 0xFFFF;
        float timeUs = timeRaw * 0.0125f;
        float depth = signalDepthByStrobe(us, timeRaw);
        // Raw amplitude is scaled with 255 as 100%, so 128 becomes about 50.2%; raw time is
        // multiplied by 0.0125 to get timeUs.
        return new SignalPoint(ampl, ampl * 100.0f / 255.0f, timeRaw, timeUs, depth, true, "current");
    }

    /**
     * Depth of a live strobe signal: timeRaw·0.0125·0.5 − 0.01·t_pr, times 0.001·cc·cos alpha.
     * Example: timeRaw 8000, t_pr 0, cc 3240 and cos 1 give 100·0.5·3.24 = 162.
     */
    private float signalDepthByStrobe(DeviceParams.par_us_t us, int timeRaw) {
    return a_parent.dev_par.curr_cos_alpha * ((timeRaw * 0.0125f * 0.5f) - 0.01f * us.t_pr) * 0.001f * us.cc;
    }

    /**
     * Returns 0 when no strobe data is available, which callers treat as a signal too weak to use.
     */
    private float readSignalAmplitudePctByStrobe(int strobeIdx) {
        EhogramData e = a_parent.getEhogram();
        if (e == null || e.strobData == null || strobeIdx < 0 || strobeIdx >= e.strobData.length) {
            return 0.0f;
        }
        return ((e.strobData[strobeIdx].ampl) & 0xFFFF) * 100.0f / 255.0f;
    }

    /**
     * Depth of a curve time, using the same formula as SetTVGdepth; depthMmToVrchTime inverts it,
     * apart from truncation.
     */
    private float vrchTimeToDepthMm(DeviceParams.par_us_t us, int timeRaw) {
        return a_parent.dev_par.curr_cos_alpha * ((timeRaw + 4) * 0.5f - 0.01f * us.t_pr) * 0.001f * us.cc;
    }

    /**
     * Inverts vrchTimeToDepthMm: depth/(cos·0.5·0.001·cc) + 0.02·t_pr − 4, truncated and clamped
     * to 0..10500. Example: depth 162 with cos 1, cc 3240 and t_pr 0 gives 162/1.62 − 4 = 96. A
     * negative result gives 0, so -1 means only a zero cos alpha or cc.
     */
    private int depthMmToVrchTime(DeviceParams.par_us_t us, float depthMm) {
        if (a_parent.dev_par.curr_cos_alpha == 0.0f || us.cc == 0) return -1;
        float depthTime = (depthMm / (a_parent.dev_par.curr_cos_alpha * 0.5f * 0.001f * us.cc)) + 0.02f * us.t_pr - 4.0f;
        int r = (int) (depthTime);
        if (r < 0) return 0;
        if (r > 10500) r = 10500;
        return r;
    }

    /**
     * US locale keeps a '.' decimal separator in logs on any device language.
     */
    private static String fmt(double value) {
        return String.format(LOG_LOCALE, "%.4f", value);
    }

    // Linear interpolation of the VRCH curve gain at the strobe signal time
    private float calcEffectiveVrchGainAtStrobeTime(DeviceParams.par_vrch_t vrch, int timeRaw) {
        // A curve with no points contributes no gain.
        if (vrch == null || vrch.num_p <= 0) return 0.0f;
        // The strobe time is scaled by 0.0125 and 4 is subtracted so it can be compared with curve
        // times, which the depth formulas shift by +4. Example: points (96, 0) and (196, 12) with
        // timeRaw 11680 give 146−4 = 142, ratio 0.46 and a gain of 5.52.
        float strobeTimeUs = timeRaw * 0.0125f;
        float vrchTimeUs = strobeTimeUs - 4.0f;
        // Only the first 1..8 slots are read, even if num_p is larger.
        int n = Math.max(1, Math.min(vrch.num_p, AUTO_POINTS_SUPPORTED));

        float prevTime = vrch.time[0];
        float prevGain = vrch.kus[0];
        // Times before the first point take its gain, and times past the last point take the last
        // point's gain at 741.
        if (vrchTimeUs <= prevTime) return prevGain;

        for (int i = 1; i < n; i++) {
            float nextTime = vrch.time[i];
            float nextGain = vrch.kus[i];
            float lastTime = vrch.time[i - 1];
            float lastGain = vrch.kus[i - 1];
            if (vrchTimeUs <= nextTime) {
                float dt = nextTime - lastTime;
                // Points with equal or decreasing times return the later gain rather than divide
                // by zero or a negative span.
                if (dt <= 0.0f) return nextGain;
                float ratio = (vrchTimeUs - lastTime) / dt;
                return lastGain + (nextGain - lastGain) * ratio;
            }
        }
        return vrch.kus[n - 1];
    }

    /**
     * Immutable reading of one strobe signal; withAmplPct produces a copy with only the amplitude
     * changed, used for the gain compensation.
     */
    private static class SignalPoint {
        final int amplRaw;
        final float amplPct;
        final int timeRaw;
        final float timeUs;
        final float depthMm;
        final boolean valid;
        final String source;

        SignalPoint(int amplRaw, float amplPct, int timeRaw, float timeUs, float depthMm, boolean valid, String source) {
            this.amplRaw = amplRaw;
            this.amplPct = amplPct;
            this.timeRaw = timeRaw;
            this.timeUs = timeUs;
            this.depthMm = depthMm;
            this.valid = valid;
            this.source = source;
        }

        /**
         * A zeroed, invalid point that keeps its source tag, so the caller's log and the check on
         * "current" still know where the reading came from.
         */
        static SignalPoint invalid(String source) {
            return new SignalPoint(0, 0.0f, 0, 0.0f, 0.0f, false, source);
        }

        SignalPoint withAmplPct(float updatedAmplPct) {
            return new SignalPoint(amplRaw, updatedAmplPct, timeRaw, timeUs, depthMm, valid, source);
        }
    }
}
