/*
 * Drives the calibration screen of the activity. It binds the edit fields, two sample spinners and
 * the mode buttons, keeps float copies of the entered thickness, diameter and depth values, and
 * turns button clicks into calls on the activity's calibration methods. Prism-delay (Tpr)
 * calibration takes two signal times in one of two ways: from two enabled strobes at once, or from
 * one strobe clicked twice, with a finish button that falls back to a single-point calculation.
 * The pending first capture lives in the pending* fields until it is reset. Signal times come from
 * the live envelope peak tracker when the envelope is enabled, otherwise from the current strobe
 * data. Programmatic setText calls raise suppressTextWatchers so the watchers do not feed values
 * back, and a Handler debounces angle preset updates and hides the step hint after a delay.
 */
package com.syvador.velograph_ii;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CustomEditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

public class CalibrationProperties {
    private static final String TAG_CAL_STEP = "CAL_STEP_TPR";
    private static final String TAG_CAL_SCENARIO = "CAL_TPR_SCENARIO";
    /**
     * Sample codes match the item positions in the Tpr sample spinner adapter, so a spinner
     * position is stored directly as selectedSample.
     */
    private static final int SAMPLE_EMPTY = 0;
    private static final int SAMPLE_SO3 = 1;
    private static final int SAMPLE_V2 = 2;
    private static final int SAMPLE_STEP = 3;

    /**
     * Preset thickness pairs written into the fields when a sample is picked; any position other
     * than EMPTY, V2 and STEP gets the SO3 pair.
     */
    private static final float SO3_THICKNESS_1 = 55.0f;
    private static final float SO3_THICKNESS_2 = 165.0f;
    private static final float V2_THICKNESS_1 = 50.0f;
    private static final float V2_THICKNESS_2 = 125.0f;

    /**
     * Float copies of the two thickness fields. They are updated by the watchers on user edits and
     * by the nudge and set-from-text methods, and they start at the SO3 pair.
     */
    private float thickness1 = SO3_THICKNESS_1;
    private float thickness2 = SO3_THICKNESS_2;

    private final VelographII_act a_parent;
    private final CustomEditText amplValue;
    private final CustomEditText amplValueAngle;
    private final CustomEditText thickness1Value;
    private final CustomEditText thickness2Value;
    private final CustomEditText angleDiameterValue;
    private final CustomEditText angleDepthValue;
    private final Spinner sampleSpinner;
    private final Spinner angleSampleSpinner;
    private final Button calibrateTprButton;
    private final Button calibrateAngleButton;
    private final Button calibrateFinishButton;
    private final TextView calibrationHintText;
    private final Button modeTprButton;
    private final Button modeAngleButton;
    private final View tprContainer;
    private final View angleContainer;
    /**
     * Last position chosen in the Tpr sample spinner; SetDeviceProperties also re-reads it from
     * the spinner.
     */
    private int selectedSample = SAMPLE_EMPTY;
    private static final int MODE_TPR = 0;
    private static final int MODE_ANGLE = 1;
    /**
     * Written only by setCalibrationMode; the debounced angle preset and its scheduler do nothing
     * unless this is MODE_ANGLE.
     */
    private int calibrationMode = MODE_TPR;

    /**
     * Angle sample codes follow the item order of the angle spinner adapter.
     */
    private static final int ANGLE_SAMPLE_EMPTY = 0;
    private static final int ANGLE_SAMPLE_SO2_44 = 1;
    private static final int ANGLE_SAMPLE_SO2_15 = 2;
    private static final int ANGLE_SAMPLE_V2 = 3;
    private int selectedAngleSample = ANGLE_SAMPLE_EMPTY;
    /**
     * The start values equal the SO2_15 preset.
     */
    private float angleDiameter = 6.0f;
    private float angleDepth = 15.0f;
    /** Слушатели TextWatcher не должны менять значения при программном setText */
    private boolean suppressTextWatchers = false;

    /**
     * Delays both the hint hiding and the angle preset, so a repeated post can first cancel the
     * earlier one with removeCallbacks.
     */
    private final Handler uiHandler = new Handler();
    private final Runnable hideHintRunnable = this::hideStepHint;
    private final Runnable anglePresetRunnable = this::applyAngleStrobePresetNow;
    /**
     * State of the one-strobe Tpr flow between the first and second clicks: whether a first time
     * was captured, that time, its gate, the lengths and fallback value entered at that click, the
     * probe type, and the sample tag used in logs. resetPendingCalibrationState clears all of it
     * together.
     */
    private boolean pendingSecondPoint = false;
    private int pendingFirstTime = 0;
    private int pendingWorkingGateIndex = 0;
    private double pendingLen1 = 0.0;
    private double pendingLen2 = 0.0;
    private int pendingFallbackCc = 0;
    private boolean pendingDirectProbe = false;
    private String pendingSampleTag = "";

    /**
     * Every view is looked up by id on the activity and used without null checks while the
     * listeners are set up, so the activity's layout must already be inflated when this runs.
     */
    CalibrationProperties(VelographII_act mainActivity)
    {
        a_parent=mainActivity;

        amplValue=(CustomEditText) a_parent.findViewById(R.id.editAmplVal_cal);
        amplValue.SetInputHandler(a_parent.inputHandler, 16);
        amplValueAngle=(CustomEditText) a_parent.findViewById(R.id.editAmplVal_cal_angle);
        amplValueAngle.SetInputHandler(a_parent.inputHandler, 16);
        thickness1Value=(CustomEditText) a_parent.findViewById(R.id.editThickness1_cal);
        thickness2Value=(CustomEditText) a_parent.findViewById(R.id.editThickness2_cal);
        angleDiameterValue=(CustomEditText) a_parent.findViewById(R.id.editCalibrationDiameter);
        angleDepthValue=(CustomEditText) a_parent.findViewById(R.id.editCalibrationDepth);
        thickness1Value.SetInputHandler(a_parent.inputHandler, 1342177281);
        thickness2Value.SetInputHandler(a_parent.inputHandler, 1342177282);
        angleDiameterValue.SetInputHandler(a_parent.inputHandler, 1342177283);
        angleDepthValue.SetInputHandler(a_parent.inputHandler, 1342177284);
        // Each watcher parses the edited text and keeps the previous value when the text is empty
        // or not a number, so clearing a field leaves the stored float unchanged; the diameter and
        // depth watchers also schedule the debounced angle strobe preset.
        thickness1Value.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (suppressTextWatchers) {
                    return;
                }
                thickness1 = parseFloatOrDefault(s, thickness1);
            }
        });
        thickness2Value.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (suppressTextWatchers) {
                    return;
                }
                thickness2 = parseFloatOrDefault(s, thickness2);
            }
        });
        angleDiameterValue.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (suppressTextWatchers) {
                    return;
                }
                angleDiameter = parseFloatOrDefault(s, angleDiameter);
                scheduleAnglePresetDebounced();
            }
        });
        angleDepthValue.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (suppressTextWatchers) {
                    return;
                }
                angleDepth = parseFloatOrDefault(s, angleDepth);
                scheduleAnglePresetDebounced();
            }
        });
        sampleSpinner=(Spinner) a_parent.findViewById(R.id.spinnerSample_cal);
        angleSampleSpinner=(Spinner) a_parent.findViewById(R.id.spinnerSample_cal_angle);
        ArrayAdapter<String> sampleAdapter = new ArrayAdapter<>(
                a_parent,
                R.layout.setting_mode,
                new String[]{
                        a_parent.getString(R.string.calibration_sample_empty),
                        a_parent.getString(R.string.s_sample_so3),
                        a_parent.getString(R.string.s_sample_v2),
                        a_parent.getString(R.string.s_sample_step)
                });
        sampleAdapter.setDropDownViewResource(R.layout.setting_name);
        sampleSpinner.setAdapter(sampleAdapter);
        // Stores the position as the sample code and applies that sample's presets.
        sampleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedSample = position;
                applySampleDefaults(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // no-op
            }
        });
        ArrayAdapter<String> angleSampleAdapter = new ArrayAdapter<>(
                a_parent,
                R.layout.setting_mode,
                new String[]{
                        a_parent.getString(R.string.calibration_sample_empty),
                        a_parent.getString(R.string.calibration_sample_so2_44),
                        a_parent.getString(R.string.calibration_sample_so2_15),
                        a_parent.getString(R.string.calibration_sample_v2)
                });
        angleSampleAdapter.setDropDownViewResource(R.layout.setting_name);
        angleSampleSpinner.setAdapter(angleSampleAdapter);
        angleSampleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedAngleSample = position;
                applyAngleSampleDefaults(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // no-op
            }
        });
        calibrateTprButton=(Button) a_parent.findViewById(R.id.buttonCalibrationTpr);
        calibrateAngleButton=(Button) a_parent.findViewById(R.id.buttonCalibrationAngle);
        calibrateFinishButton=(Button) a_parent.findViewById(R.id.buttonCalibrationFinish);
        calibrationHintText=(TextView) a_parent.findViewById(R.id.textCalibrationHint);
        modeTprButton=(Button) a_parent.findViewById(R.id.buttonCalibrationModeTpr);
        modeAngleButton=(Button) a_parent.findViewById(R.id.buttonCalibrationModeAngle);
        tprContainer=a_parent.findViewById(R.id.calibration_tpr_container);
        angleContainer=a_parent.findViewById(R.id.calibration_angle_container);
        // Entering either mode first resets the peak tracker and then switches containers; the
        // angle button also pushes the angle strobe preset at once when an angle sample is already
        // chosen, without waiting for a field edit.
        modeTprButton.setOnClickListener(v -> {
            if (a_parent != null && a_parent.tvg_prop != null) {
                a_parent.tvg_prop.resetPeakTrackerForCalibrationEntry("enter Tpr");
            }
            setCalibrationMode(MODE_TPR);
        });
        modeAngleButton.setOnClickListener(v -> {
            if (a_parent != null && a_parent.tvg_prop != null) {
                a_parent.tvg_prop.resetPeakTrackerForCalibrationEntry("enter angle");
            }
            setCalibrationMode(MODE_ANGLE);
            if (a_parent != null && selectedAngleSample != ANGLE_SAMPLE_EMPTY) {
                a_parent.applyCalibrationAngleStrobePreset(angleDiameter, angleDepth);
            }
        });
        // The finish button stays hidden until a first single-strobe point has been captured in
        // handleCalibrMixedByStrobes.
        calibrateTprButton.setOnClickListener(v -> applyPrismDelayCalibration());
        calibrateAngleButton.setOnClickListener(v -> applyInputAngleCalibration());
        calibrateFinishButton.setOnClickListener(v -> applySingleStrobeFinishFallback());
        // calibrationMode is already MODE_TPR here, so this call only sets visibility and button
        // states, with no envelope clear or pending reset.
        setCalibrationMode(MODE_TPR);
    }

    /**
     * Unknown mode values fall back to TPR. Switching to a different mode clears the accumulated
     * envelope array when the envelope is enabled, and going from TPR to ANGLE drops any
     * half-finished one-strobe capture. The button of the current mode is disabled, so only the
     * other mode can be entered.
     */
    private void setCalibrationMode(int mode) {
        int resolvedMode = (mode == MODE_ANGLE || mode == MODE_TPR) ? mode : MODE_TPR;
        if (resolvedMode != calibrationMode
                && a_parent != null && a_parent.ehogr_envelop != null && a_parent.ehogr_envelop.enabled) {
            a_parent.ehogr_envelop.Clear_arr();
        }
        if (calibrationMode == MODE_TPR && resolvedMode == MODE_ANGLE) {
            resetPendingCalibrationState();
        }
        calibrationMode = resolvedMode;
        if (tprContainer != null) {
            tprContainer.setVisibility(resolvedMode == MODE_TPR ? View.VISIBLE : View.GONE);
        }
        if (angleContainer != null) {
            angleContainer.setVisibility(resolvedMode == MODE_ANGLE ? View.VISIBLE : View.GONE);
        }
        if (modeTprButton != null) {
            modeTprButton.setEnabled(resolvedMode != MODE_TPR);
        }
        if (modeAngleButton != null) {
            modeAngleButton.setEnabled(resolvedMode != MODE_ANGLE);
        }
    }

    /**
     * Angle calibration needs a chosen sample, a positive diameter and depth, and at least one
     * enabled strobe with a valid signal. Gate 0 is preferred as the working strobe, otherwise the
     * lowest valid gate. A positive result from the activity is reported as invalid geometry; -1
     * (no prism delay yet) the activity has reported itself.
     */
    private void applyInputAngleCalibration()
    {
        // Returns silently when the activity's lesson check blocks the calibration wizard action.
        if (a_parent.LessonBlocks(AbstractScenario.ScenarioAction.CALIBRATION_WIZARD)) {
            return;
        }
        if (selectedAngleSample == ANGLE_SAMPLE_EMPTY) {
            Toast.makeText(a_parent, a_parent.getString(R.string.calibration_toast_select_sample), Toast.LENGTH_SHORT).show();
            return;
        }
        // Settings of the current tact and transducer; the indices come from par_dop and are used
        // unchecked.
        DeviceParams.par_us_t us = a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us];
        EhogramData eh = a_parent.getEhogram();
        if (us == null || eh == null || eh.strobData == null) {
            Toast.makeText(a_parent, a_parent.getString(R.string.calibration_toast_place_strobe_on_signal), Toast.LENGTH_SHORT).show();
            return;
        }
        // parseRequiredThickness returns null for empty or non-numeric text, and that case ends
        // with the same prompt as a non-positive diameter or depth.
        Double diameter = parseRequiredThickness(angleDiameterValue);
        Double depth = parseRequiredThickness(angleDepthValue);
        if (diameter == null || depth == null || diameter <= 0.0 || depth <= 0.0) {
            Toast.makeText(a_parent, a_parent.getString(R.string.calibration_toast_enter_diameter_depth), Toast.LENGTH_SHORT).show();
            return;
        }
        ValidStrobe[] validStrobes = collectValidStrobes(us, eh);
        if (validStrobes.length <= 0) {
            Toast.makeText(a_parent, a_parent.getString(R.string.calibration_toast_place_strobe_on_signal), Toast.LENGTH_SHORT).show();
            return;
        }
        // The EMPTY check above has already returned, so this only maps an out-of-range spinner
        // position to EMPTY before it is passed on.
        int sample = selectedAngleSample;
        if (sample != ANGLE_SAMPLE_EMPTY && sample != ANGLE_SAMPLE_SO2_44 && sample != ANGLE_SAMPLE_SO2_15 && sample != ANGLE_SAMPLE_V2) {
            sample = ANGLE_SAMPLE_EMPTY;
        }
        // Example: valid gates 1 and 3 with times 400 and 900 select gate 1 and time 400, while
        // valid gates 0 and 1 select gate 0 whatever their times are.
        ValidStrobe working = null;
        for (ValidStrobe strobe : validStrobes) {
            if (strobe.index == 0) {
                working = strobe;
                break;
            }
        }
        if (working == null) {
            working = validStrobes.length == 1 ? validStrobes[0] : validStrobes[0];
        }
        int status = a_parent.applyInputAngleCalibration(diameter, depth, working.time, sample);
        // Any non-zero status returns without the done toast; only a positive one shows a toast
        // here.
        if (status != 0) {
            if (status > 0) Toast.makeText(a_parent, a_parent.getString(R.string.calibration_toast_angle_geometry_invalid), Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(a_parent, a_parent.getString(R.string.calibration_toast_angle_done), Toast.LENGTH_SHORT).show();
    }

    /**
     * Validates the Tpr inputs, chooses the probe kind and hands off to
     * handleCalibrMixedByStrobes. The checks run in order: a sample is chosen, both thicknesses
     * are numeric, both are positive, and they differ by at least 1e-6. Thickness 1 may be larger
     * or smaller than thickness 2.
     */
    private void applyPrismDelayCalibration()
    {
        if (a_parent.LessonBlocks(AbstractScenario.ScenarioAction.CALIBRATION_WIZARD)) {
            return;
        }
        if (selectedSample == SAMPLE_EMPTY) {
            Log.w(TAG_CAL_STEP, "click calibrate rejected: sample not selected (EMPTY)");
            Toast.makeText(a_parent, a_parent.getString(R.string.calibration_toast_select_sample), Toast.LENGTH_SHORT).show();
            return;
        }
        Log.d(TAG_CAL_STEP, "click calibrate: sample=" + selectedSample
                + " pending=" + pendingSecondPoint
                + " firstTime=" + pendingFirstTime
                + " btnShown=" + (calibrateTprButton != null && calibrateTprButton.getVisibility() == View.VISIBLE)
                + " hintShown=" + (calibrationHintText != null && calibrationHintText.getVisibility() == View.VISIBLE));
        // The values come from the text fields rather than from thickness1 and thickness2, so
        // exactly what is on screen is used.
        Double len1 = parseRequiredThickness(thickness1Value);
        Double len2 = parseRequiredThickness(thickness2Value);
        if (len1 == null || len2 == null) {
            Log.w(TAG_CAL_STEP, "validation fail: thickness empty");
            Toast.makeText(a_parent, "Введите толщину 1 и толщину 2", Toast.LENGTH_SHORT).show();
            return;
        }
        if (len1 <= 0.0 || len2 <= 0.0) {
            Log.w(TAG_CAL_STEP, "validation fail: thickness <= 0 len1=" + len1 + " len2=" + len2);
            Toast.makeText(a_parent, "Толщина 1 и Толщина 2 должны быть больше 0", Toast.LENGTH_SHORT).show();
            return;
        }
        if (Math.abs(len1 - len2) < 1e-06) {
            Log.w(TAG_CAL_STEP, "validation fail: thickness equal len1=" + len1 + " len2=" + len2);
            Toast.makeText(a_parent, "Толщина 1 и Толщина 2 не должны быть равны", Toast.LENGTH_SHORT).show();
            return;
        }
        boolean isDirectProbe = selectedSample == SAMPLE_STEP;
        Log.d(TAG_CAL_STEP, "mode resolved: isDirectProbe=" + isDirectProbe + " len1=" + len1 + " len2=" + len2);
        // STEP takes the direct-probe path with 5900 as its fallback value, while SO3 and V2 use
        // 3260. The tag only labels log lines. The fallback value is used only if the
        // single-strobe flow is ended with the finish button.
        if (isDirectProbe) {
            handleCalibrMixedByStrobes(len1, len2, true, 5900, "STEP");
        } else {
            handleCalibrMixedByStrobes(len1, len2, false, 3260, selectedSample == SAMPLE_SO3 ? "SO3" : "V2");
        }
    }

    /**
     * Picks a path by the number of valid strobes. With two or more, it calibrates at once from
     * the earliest and latest signal times. With exactly one, it runs a two-click flow: the first
     * click stores the time and gate, and a second click on the same gate at a new time computes
     * from both points. The first click also shows the finish button, which computes from the
     * stored point alone instead.
     */
    private void handleCalibrMixedByStrobes(double len1, double len2, boolean isDirectProbe, int fallbackCc, String tag) {
        DeviceParams.par_us_t us = a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us];
        EhogramData eh = a_parent.getEhogram();
        if (us == null || eh == null || eh.strobData == null) {
            Toast.makeText(a_parent, "Установите строб на сигнал", Toast.LENGTH_SHORT).show();
            return;
        }
        ValidStrobe[] validStrobes = collectValidStrobes(us, eh);
        int validCount = validStrobes.length;
        Log.d(TAG_CAL_STEP, tag + " mode: validStrobes=" + validCount + " pendingSecondPoint=" + pendingSecondPoint);
        // Two simultaneous strobes make any pending one-strobe capture obsolete, so it is
        // discarded first.
        if (validCount >= 2) {
            resetPendingCalibrationState();
            // Near and far are chosen by signal time, not by gate index. Example: gate 0 at time
            // 800 and gate 1 at time 300 give near = gate 1 and far = gate 0.
            ValidStrobe nearStrobe = validStrobes[0];
            ValidStrobe farStrobe = nearStrobe;
            for (ValidStrobe strobe : validStrobes) {
                if (strobe.time < nearStrobe.time) {
                    nearStrobe = strobe;
                }
                if (strobe.time > farStrobe.time) {
                    farStrobe = strobe;
                }
            }
            boolean envelopeActive = a_parent != null && a_parent.ehogr_envelop != null && a_parent.ehogr_envelop.enabled;
            int time1 = nearStrobe.time;
            int time2 = farStrobe.time;
            long refFrame = -1L;
            // With the envelope on, both times are taken from one peak snapshot of the near gate:
            // its own peak time and the companion time it recorded for the far gate. The frame
            // counter is kept for logging.
            if (envelopeActive) {
                VrchAutoPeakTracker.PeakSnapshot ref = a_parent.tvg_prop != null
                        ? a_parent.tvg_prop.getLiveEnvelopePeakForArkAuto(nearStrobe.index) : null;
                if (ref == null || !ref.valid || ref.companionTimeRaw == null || farStrobe.index < 0
                        || farStrobe.index >= ref.companionTimeRaw.length) {
                    Log.w(TAG_CAL_SCENARIO, "mode=TWO_STROBES_ENVELOPE reject=no_reference_peak sample="
                            + tag + " nearGate=" + nearStrobe.index + " farGate=" + farStrobe.index
                            + " refPeakPresent=" + (ref != null));
                    // With no usable reference peak, the near strobe time is paired with the far
                    // gate's own peak time. The same happens below when the far companion
                    // amplitude does not exceed the far gate threshold.
                    a_parent.applyTprCalibrationFromTwoPoints(len1, len2, nearStrobe.time, time2, isDirectProbe);
                    return;
                }
                // A missing companion amplitude array or an out-of-range index counts as amplitude
                // 0, and por is read as unsigned 16 bits. Example: companion 150 over por 140
                // passes, but 140 over 140 does not.
                int companionAmpl = (ref.companionAmplRaw != null && farStrobe.index >= 0
                        && farStrobe.index < ref.companionAmplRaw.length) ? ref.companionAmplRaw[farStrobe.index] : 0;
                int farPor = us.strb[farStrobe.index].por & 0xFFFF;
                if (companionAmpl <= farPor) {
                    Log.w(TAG_CAL_SCENARIO, "mode=TWO_STROBES_ENVELOPE reject=companion_below_por sample="
                            + tag + " farGate=" + farStrobe.index + " companionAmpl=" + companionAmpl
                            + " farPor=" + farPor);
                    // Here the first time is the snapshot's own peak time rather than the near
                    // strobe time, and the far gate's peak time is the second.
                    a_parent.applyTprCalibrationFromTwoPoints(len1, len2, ref.timeRaw, time2, isDirectProbe);
                    return;
                }
                time1 = ref.timeRaw;
                time2 = ref.companionTimeRaw[farStrobe.index];
                refFrame = ref.frameCounter;
            }
            Log.i(TAG_CAL_SCENARIO, "mode=TWO_STROBES_TWO_SIGNALS sample=" + tag
                    + " envelope=" + envelopeActive
                    + " nearGate=" + nearStrobe.index + " farGate=" + farStrobe.index
                    + " time1=" + time1 + " time2=" + time2 + " refFrameCounter=" + refFrame);
            // The result is only logged here; this method does not report it to the user.
            boolean ok = a_parent.applyTprCalibrationFromTwoPoints(len1, len2, time1, time2, isDirectProbe);
            Log.i(TAG_CAL_STEP, tag + " 2-strobe calc: nearGate=" + nearStrobe.index + " farGate=" + farStrobe.index
                    + " time1=" + time1 + " time2=" + time2 + " ok=" + ok);
            Log.i(TAG_CAL_SCENARIO, "mode=TWO_STROBES_TWO_SIGNALS result ok=" + ok);
            return;
        }
        // With no valid strobe the user is only prompted, and any pending capture is left
        // untouched.
        if (validCount <= 0) {
            Toast.makeText(a_parent, "Установите строб на сигнал", Toast.LENGTH_SHORT).show();
            return;
        }
        ValidStrobe currentStrobe = validStrobes[0];
        // The first click stores the lengths, fallback value, probe type and tag as they are now,
        // so later edits of the fields do not change the pending calculation.
        if (!pendingSecondPoint) {
            pendingSecondPoint = true;
            pendingFirstTime = currentStrobe.time;
            pendingWorkingGateIndex = currentStrobe.index;
            pendingLen1 = len1;
            pendingLen2 = len2;
            pendingFallbackCc = fallbackCc;
            pendingDirectProbe = isDirectProbe;
            pendingSampleTag = tag;
            showFinishButton();
            Log.i(TAG_CAL_SCENARIO, "mode=ONE_STROBE_TWO_SIGNALS step=CAPTURE_FIRST sample=" + tag + " gate=" + pendingWorkingGateIndex + " time1=" + pendingFirstTime);
            showStepHint("Установите строб на второй сигнал и повторно нажмите Калибровка");
            Log.i(TAG_CAL_STEP, tag + " step1 captured: gate=" + pendingWorkingGateIndex + " time=" + pendingFirstTime);
            return;
        }
        // The second point must come from the same gate as the first, with the strobe moved to a
        // different signal time. Either failure keeps the pending state so the user can retry.
        if (currentStrobe.index != pendingWorkingGateIndex) {
            Toast.makeText(a_parent, "Переместите строб на второй сигнал", Toast.LENGTH_SHORT).show();
            showStepHint("Установите строб на второй сигнал и повторно нажмите Калибровка");
            Log.w(TAG_CAL_STEP, "SO3/V2 step2 fail: gate changed from " + pendingWorkingGateIndex + " to " + currentStrobe.index);
            return;
        }
        if (currentStrobe.time == pendingFirstTime) {
            Toast.makeText(a_parent, "Переместите строб на второй сигнал", Toast.LENGTH_SHORT).show();
            showStepHint("Установите строб на второй сигнал и повторно нажмите Калибровка");
            Log.w(TAG_CAL_STEP, "SO3/V2 step2 fail: same time first=" + pendingFirstTime + " second=" + currentStrobe.time);
            return;
        }
        Log.i(TAG_CAL_SCENARIO, "mode=ONE_STROBE_TWO_SIGNALS step=COMPUTE_SECOND sample=" + tag + " gate=" + currentStrobe.index + " time1=" + pendingFirstTime + " time2=" + currentStrobe.time);
        // Uses the lengths stored at the first click but the probe type passed to this call; the
        // state is reset afterwards whatever the result.
        boolean ok = a_parent.applyTprCalibrationFromTwoPoints(pendingLen1, pendingLen2, pendingFirstTime, currentStrobe.time, isDirectProbe);
        Log.i(TAG_CAL_STEP, tag + " step2 calc: gate=" + currentStrobe.index + " first=" + pendingFirstTime + " second=" + currentStrobe.time + " ok=" + ok);
        Log.i(TAG_CAL_SCENARIO, "mode=ONE_STROBE_TWO_SIGNALS result ok=" + ok);
        resetPendingCalibrationState();
    }

    /**
     * Returns the enabled gates that have a valid calibration signal, in ascending gate order.
     * Only gates present in both the settings and the ehogram strobe data are checked, and an
     * empty array means none qualified.
     */
    private ValidStrobe[] collectValidStrobes(DeviceParams.par_us_t us, EhogramData eh) {
        ArrayList<ValidStrobe> out = new ArrayList<>();
        int count = Math.min(us.strb.length, eh.strobData.length);
        for (int i = 0; i < count; i++) {
            if (us.strb[i].on_strb == 0) {
                continue;
            }
            CalibrationSignalSample sig = getSignalTimeForCalibration(i, us, eh);
            if (sig.valid) {
                out.add(new ValidStrobe(i, sig.time));
            }
        }
        return out.toArray(new ValidStrobe[0]);
    }

    /**
     * Gate index paired with the raw signal time used for calibration.
     */
    private static final class ValidStrobe {
        final int index;
        final int time;
        ValidStrobe(int index, int time) {
            this.index = index;
            this.time = time;
        }
    }

    /**
     * Result of reading one gate: the time, whether it may be used, and a label of its origin,
     * either envelope_peak or current.
     */
    private static final class CalibrationSignalSample {
        final int time;
        final boolean valid;
        final String source;
        CalibrationSignalSample(int time, boolean valid, String source) {
            this.time = time;
            this.valid = valid;
            this.source = source;
        }
    }

    /**
     * Время сигнала в стробе: пик огибающей, если огибающая включена, иначе текущие данные строба.
     */
    private CalibrationSignalSample getSignalTimeForCalibration(int gateIndex, DeviceParams.par_us_t us, EhogramData eh) {
        // When the envelope is on, only the tracker's peak counts: a missing, invalid or zero-time
        // peak makes the gate invalid, with no fallback to the current strobe data.
        if (a_parent != null && a_parent.ehogr_envelop != null && a_parent.ehogr_envelop.enabled) {
            VrchAutoPeakTracker.PeakSnapshot peak = a_parent != null && a_parent.tvg_prop != null
                    ? a_parent.tvg_prop.getLiveEnvelopePeakForArkAuto(gateIndex) : null;
            if (peak != null && peak.valid && peak.timeRaw > 0) {
                return new CalibrationSignalSample(peak.timeRaw, true, "envelope_peak");
            }
            Log.w(TAG_CAL_SCENARIO, "envelope peak missing for calibration: gate=" + gateIndex);
            return new CalibrationSignalSample(0, false, "envelope_peak");
        }
        if (eh == null || eh.strobData == null || gateIndex < 0 || gateIndex >= eh.strobData.length
                || us == null || us.strb == null || gateIndex >= us.strb.length) {
            return new CalibrationSignalSample(0, false, "current");
        }
        // Time, amplitude and por are read as unsigned 16-bit values. The signal is valid only
        // when its time is positive and its amplitude is strictly above por. Example: amplitude
        // 120 with por 120 is rejected, while 121 passes.
        int signalTime = eh.strobData[gateIndex].time & 0xFFFF;
        int signalAmpl = eh.strobData[gateIndex].ampl & 0xFFFF;
        int por = us.strb[gateIndex].por & 0xFFFF;
        boolean valid = signalTime > 0 && signalAmpl > por;
        return new CalibrationSignalSample(signalTime, valid, "current");
    }

    /**
     * Finish button handler: computes Tpr from the stored first point and the stored fallback
     * value instead of a second signal. Without a pending point it only hides the button. The
     * state is reset after the attempt even when it fails, so another try needs a new first
     * capture.
     */
    private void applySingleStrobeFinishFallback() {
        if (!pendingSecondPoint) {
            hideFinishButton();
            return;
        }
        Log.i(TAG_CAL_SCENARIO, "mode=ONE_STROBE_ONE_SIGNAL step=MANUAL_FINISH sample=" + pendingSampleTag
                + " gate=" + pendingWorkingGateIndex + " time1=" + pendingFirstTime + " fixedCc=" + pendingFallbackCc);
        boolean ok = a_parent.applySinglePointTprCalibrationBySpeed(pendingLen1, pendingFirstTime, pendingFallbackCc, pendingDirectProbe);
        Log.i(TAG_CAL_SCENARIO, "mode=ONE_STROBE_ONE_SIGNAL result ok=" + ok);
        if (ok) {
            Toast.makeText(a_parent, "Калибровка Тпр выполнена по одному сигналу", Toast.LENGTH_SHORT).show();
        }
        resetPendingCalibrationState();
    }

    /**
     * EMPTY clears both fields and the pending state, but the thickness floats keep their last
     * values because the watchers are suppressed during the clear. STEP only drops the pending
     * state and leaves the fields and presets as they are. V2 and every other position load the
     * matching thickness pair, redraw the fields and ask the activity for its sweep and strobe
     * preset.
     */
    private void applySampleDefaults(int sampleType)
    {
        if (sampleType == SAMPLE_EMPTY) {
            Log.d(TAG_CAL_STEP, "sample switched to EMPTY: no preset");
            resetPendingCalibrationState();
            clearThicknessFields();
        } else {
            if (sampleType == SAMPLE_V2) {
                thickness1 = V2_THICKNESS_1;
                thickness2 = V2_THICKNESS_2;
            } else if (sampleType == SAMPLE_STEP) {
                Log.d(TAG_CAL_STEP, "sample switched to STEP");
                resetPendingCalibrationState();
                return;
            } else {
                thickness1 = SO3_THICKNESS_1;
                thickness2 = SO3_THICKNESS_2;
            }
            resetPendingCalibrationState();
            updateThicknessFields();
            // presetApplied is only logged; a failed preset does not block calibration.
            boolean presetApplied = a_parent.applyCalibrationSo3V2SweepAndStrobesPreset();
            Log.i(TAG_CAL_SCENARIO, "sample=" + (sampleType == SAMPLE_SO3 ? "SO3" : "V2") + " preset sweep/strobes applied=" + presetApplied);
        }
    }

    /**
     * Loads the diameter and depth of the chosen angle sample, writes them to the fields and
     * applies the angle strobe preset at once; EMPTY or unknown positions change nothing. Example:
     * SO2_44 gives diameter 6 and depth 44, shown as "6" and "44".
     */
    private void applyAngleSampleDefaults(int sampleType) {
        if (sampleType == ANGLE_SAMPLE_EMPTY) {
            return;
        }
        if (sampleType == ANGLE_SAMPLE_SO2_44) {
            angleDiameter = 6.0f;
            angleDepth = 44.0f;
        } else if (sampleType == ANGLE_SAMPLE_SO2_15) {
            angleDiameter = 6.0f;
            angleDepth = 15.0f;
        } else if (sampleType == ANGLE_SAMPLE_V2) {
            angleDiameter = 5.0f;
            angleDepth = 20.0f;
        } else {
            return;
        }
        updateAngleFields();
        if (a_parent != null) {
            a_parent.applyCalibrationAngleStrobePreset(angleDiameter, angleDepth);
        }
    }

    /**
     * Runs from the debounce Handler; the mode and sample are checked again because either may
     * have changed during the delay.
     */
    private void applyAngleStrobePresetNow() {
        if (a_parent == null || calibrationMode != MODE_ANGLE || selectedAngleSample == ANGLE_SAMPLE_EMPTY) {
            return;
        }
        a_parent.applyCalibrationAngleStrobePreset(angleDiameter, angleDepth);
    }

    /**
     * Each edit cancels the queued post and posts again, so the preset is applied once, 400 ms
     * after the last diameter or depth edit.
     */
    private void scheduleAnglePresetDebounced() {
        if (calibrationMode != MODE_ANGLE || selectedAngleSample == ANGLE_SAMPLE_EMPTY) {
            return;
        }
        uiHandler.removeCallbacks(anglePresetRunnable);
        uiHandler.postDelayed(anglePresetRunnable, 400);
    }

    /**
     * The flag is raised around setText because the watchers run during setText; without it they
     * would reparse the formatted text and, for the angle fields, schedule a preset.
     */
    private void updateThicknessFields() 
    {
        suppressTextWatchers = true;
        thickness1Value.setText(formatThickness(thickness1));
        thickness2Value.setText(formatThickness(thickness2));
        suppressTextWatchers = false;
    }

    private void clearThicknessFields() {
        suppressTextWatchers = true;
        thickness1Value.setText("");
        thickness2Value.setText("");
        suppressTextWatchers = false;
    }

    private void updateAngleFields() {
        suppressTextWatchers = true;
        angleDiameterValue.setText(formatThickness(angleDiameter));
        angleDepthValue.setText(formatThickness(angleDepth));
        suppressTextWatchers = false;
    }

    /**
     * Whole values within 1e-4 print with no decimals, others with one decimal and a dot whatever
     * the device locale. Examples: 55.0 gives "55", and 12.36 gives "12.4".
     */
    private String formatThickness(float value) 
    {
        if (Math.abs(value - Math.round(value)) < 1e-4f) {
            return Integer.toString(Math.round(value));
        }
        return String.format(Locale.US, "%.1f", value);
    }

    /**
     * Accepts a comma as the decimal separator, so "12,5" parses as 12.5; null, blank or
     * unparsable text returns the fallback.
     */
    private float parseFloatOrDefault(CharSequence text, float fallback)
    {
        if (text == null) {
            return fallback;
        }
        String raw = text.toString().trim().replace(',', '.');
        if (raw.isEmpty()) {
            return fallback;
        }
        try {
            return Float.parseFloat(raw);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Same parsing as parseFloatOrDefault but as a nullable Double, so callers can tell missing or
     * invalid input from a value. Zero and negative values are returned as they are and left to
     * the callers to check.
     */
    private Double parseRequiredThickness(CustomEditText valueView)
    {
        if (valueView == null || valueView.getText() == null) {
            return null;
        }
        String raw = valueView.getText().toString().trim().replace(',', '.');
        if (raw.isEmpty()) {
            return null;
        }
        try {
            return Double.parseDouble(raw);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Leaves only afterTextChanged for the anonymous watchers to implement.
     */
    private static abstract class SimpleTextWatcher implements TextWatcher
    {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }

    /**
     * Shows the kus value of the current tact and transducer as an integer in both the Tpr and
     * angle amplitude fields.
     */
    public void SetAmplitude()
    {
        String str=Integer.toString(a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us].kus);
        amplValue.setText(str);
        amplValueAngle.setText(str);
    }

    /**
     * Re-syncs the screen with the device settings. With no spinner selection it selects EMPTY.
     * Otherwise it re-reads the sample, drops the pending state for STEP, and for SO3 and V2
     * rewrites the fields from the stored thicknesses, leaving EMPTY fields blank. The angle
     * fields are always rewritten, and the final setCalibrationMode call reapplies visibility
     * without a mode change, so it neither clears the envelope nor resets pending state.
     */
    public void SetDeviceProperties()
    {
        SetAmplitude();
        if (sampleSpinner.getSelectedItemPosition() < 0) {
            sampleSpinner.setSelection(SAMPLE_EMPTY);
        } else {
            selectedSample = sampleSpinner.getSelectedItemPosition();
            if (selectedSample == SAMPLE_STEP) {
                resetPendingCalibrationState();
            } else if (selectedSample != SAMPLE_EMPTY) {
                updateThicknessFields();
            }
        }
        if (angleSampleSpinner.getSelectedItemPosition() < 0) {
            angleSampleSpinner.setSelection(ANGLE_SAMPLE_EMPTY);
        }
        updateAngleFields();
        setCalibrationMode(calibrationMode);
    }

    /** Изменение толщины 1 / 2 с шагом в десятые доли */
    public void nudgeThickness1Tenths(int deltaSteps)
    {
        // Starts from the number on screen when it parses, else from the stored float, then steps
        // in whole tenths and never goes below 0.1. Example: field "12.34" gives 123 tenths,
        // deltaSteps +1 makes 124, stored as 12.4 and shown as "12.4"; field "0.1" with -5 stays
        // 0.1.
        Double current = parseRequiredThickness(thickness1Value);
        int tenths = (current != null ? toTenths(current, toTenths(thickness1)) : toTenths(thickness1)) + deltaSteps;
        thickness1 = Math.max(1, tenths) * 0.1f;
        suppressTextWatchers = true;
        thickness1Value.setText(formatThickness(thickness1));
        suppressTextWatchers = false;
    }

    /**
     * Same rule as nudgeThickness1Tenths, applied to thickness 2.
     */
    public void nudgeThickness2Tenths(int deltaSteps)
    {
        Double current = parseRequiredThickness(thickness2Value);
        int tenths = (current != null ? toTenths(current, toTenths(thickness2)) : toTenths(thickness2)) + deltaSteps;
        thickness2 = Math.max(1, tenths) * 0.1f;
        suppressTextWatchers = true;
        thickness2Value.setText(formatThickness(thickness2));
        suppressTextWatchers = false;
    }

    /**
     * Rounds the parsed text to tenths with a minimum of 0.1 and shows the result; null, blank or
     * non-numeric text leaves the value unchanged. Example: "0,04" rounds to 0 tenths and is
     * stored as 0.1, and "NaN" also becomes 0.1 through the fallback of 1.
     */
    public void setThickness1FromText(String text) {
        Double value = parseRequiredThicknessText(text);
        if (value == null) {
            return;
        }
        thickness1 = Math.max(1, toTenths(value, 1)) * 0.1f;
        suppressTextWatchers = true;
        thickness1Value.setText(formatThickness(thickness1));
        suppressTextWatchers = false;
    }

    /**
     * Same rounding and limits as setThickness1FromText, for thickness 2.
     */
    public void setThickness2FromText(String text) {
        Double value = parseRequiredThicknessText(text);
        if (value == null) {
            return;
        }
        thickness2 = Math.max(1, toTenths(value, 1)) * 0.1f;
        suppressTextWatchers = true;
        thickness2Value.setText(formatThickness(thickness2));
        suppressTextWatchers = false;
    }

    /** Изменение диаметра / глубины угловой калибровки с шагом в десятые доли */
    public void nudgeAngleDiameterTenths(int deltaSteps) {
        // Same tenths stepping as the thickness nudges; because the watchers are suppressed, a
        // nudge does not schedule the debounced angle strobe preset.
        Double current = parseRequiredThickness(angleDiameterValue);
        int tenths = (current != null ? toTenths(current, toTenths(angleDiameter)) : toTenths(angleDiameter)) + deltaSteps;
        angleDiameter = Math.max(1, tenths) * 0.1f;
        suppressTextWatchers = true;
        angleDiameterValue.setText(formatThickness(angleDiameter));
        suppressTextWatchers = false;
    }

    /**
     * Same as nudgeAngleDiameterTenths, for depth.
     */
    public void nudgeAngleDepthTenths(int deltaSteps) {
        Double current = parseRequiredThickness(angleDepthValue);
        int tenths = (current != null ? toTenths(current, toTenths(angleDepth)) : toTenths(angleDepth)) + deltaSteps;
        angleDepth = Math.max(1, tenths) * 0.1f;
        suppressTextWatchers = true;
        angleDepthValue.setText(formatThickness(angleDepth));
        suppressTextWatchers = false;
    }

    /**
     * Same rounding as setThickness1FromText; this call does not reapply the angle strobe preset.
     */
    public void setAngleDiameterFromText(String text) {
        Double value = parseRequiredThicknessText(text);
        if (value == null) {
            return;
        }
        angleDiameter = Math.max(1, toTenths(value, 1)) * 0.1f;
        suppressTextWatchers = true;
        angleDiameterValue.setText(formatThickness(angleDiameter));
        suppressTextWatchers = false;
    }

    /**
     * Depth counterpart of setAngleDiameterFromText.
     */
    public void setAngleDepthFromText(String text) {
        Double value = parseRequiredThicknessText(text);
        if (value == null) {
            return;
        }
        angleDepth = Math.max(1, toTenths(value, 1)) * 0.1f;
        suppressTextWatchers = true;
        angleDepthValue.setText(formatThickness(angleDepth));
        suppressTextWatchers = false;
    }

    /**
     * String variant of parseRequiredThickness, for values that do not come from an edit field.
     */
    private Double parseRequiredThicknessText(String text) {
        if (text == null) {
            return null;
        }
        String raw = text.trim().replace(',', '.');
        if (raw.isEmpty()) {
            return null;
        }
        try {
            return Double.parseDouble(raw);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Rounds to whole tenths through Math.round, so 12.34 gives 123; NaN or infinite input returns
     * the fallback.
     */
    private int toTenths(double value, int fallback)
    {
        if (!Double.isFinite(value)) {
            return fallback;
        }
        return (int) Math.round(value * 10.0);
    }

    /**
     * Float variant with no finite check, used on the stored floats.
     */
    private int toTenths(float value)
    {
        return Math.round(value * 10.0f);
    }

    /**
     * Public, so other code can cancel an unfinished one-strobe capture. Besides clearing the
     * stored point, it hides the finish button and the step hint, so every path that drops the
     * capture also restores the screen.
     */
    public void resetPendingCalibrationState() {
        pendingSecondPoint = false;
        pendingFirstTime = 0;
        pendingWorkingGateIndex = -1;
        pendingLen1 = 0.0;
        pendingLen2 = 0.0;
        pendingFallbackCc = 0;
        pendingDirectProbe = false;
        pendingSampleTag = "";
        hideFinishButton();
        hideStepHint();
    }

    /**
     * Shows the hint for 5 seconds; a new hint restarts the timer rather than being hidden early
     * by an older one.
     */
    private void showStepHint(String msg) {
        if (calibrationHintText == null) {
            return;
        }
        Log.d(TAG_CAL_STEP, "show hint 5s: " + msg);
        calibrationHintText.setText(msg);
        calibrationHintText.setVisibility(View.VISIBLE);
        uiHandler.removeCallbacks(hideHintRunnable);
        uiHandler.postDelayed(hideHintRunnable, 5000);
    }

    /**
     * Also run by the Handler once the hint delay ends.
     */
    private void hideStepHint() {
        if (calibrationHintText != null) {
            Log.d(TAG_CAL_STEP, "hide hint");
            calibrationHintText.setVisibility(View.GONE);
        }
    }

    private void showFinishButton() {
        if (calibrateFinishButton != null) {
            calibrateFinishButton.setVisibility(View.VISIBLE);
        }
    }

    private void hideFinishButton() {
        if (calibrateFinishButton != null) {
            calibrateFinishButton.setVisibility(View.GONE);
        }
    }
}
