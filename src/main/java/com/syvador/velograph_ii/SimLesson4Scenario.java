package com.syvador.velograph_ii;

import android.content.res.Resources;

/**
 * Lesson 4 — «Мёртвая зона».
 *
 * Straight probe on sample 0: the gate is written, the echo is found over hole 2,
 * then the sample is flipped and the echo over the same hole has to disappear.
 */
public class SimLesson4Scenario extends SimLessonScenario {

    /**
     * Stage order matters: LessonButtonVisible and LessonAcceptUser test stage >= STAGE_DONE, so
     * STAGE_DONE has to stay the highest value.
     */
    static final int STAGE_SAMPLE = 0;
    static final int STAGE_GATE   = 1;
    static final int STAGE_HOLE8  = 2;
    static final int STAGE_HOLE3  = 3;
    static final int STAGE_DONE   = 4;
    /** Probe start position, mm. */
    static final double START_PROBE_X_MM = 120.0;

    /**
     * Resolved once at class load. Both the stand check and OverHole2 compare the scene's probe
     * index against this value.
     */
    private static final int PROBE_STRAIGHT_INDEX = SimSceneConstants.ProbeIndexForAngle(0.0);
    /** Prism delay of the straight probe as written to t_pr. */
    static final int STRAIGHT_TPR =
            (int) Math.round(SimSceneConstants.PROBES[PROBE_STRAIGHT_INDEX].prismDelayOneWayUs * 100);

    /** Gate start and length, ticks. */
    private static final int GATE_BEG_TICKS = 42;
    private static final int GATE_LEN_TICKS = 18;
    /** Gate amplitude at which the echo over the hole counts as seen. */
    static final int ECHO_SEEN_LEVEL = 150;
    /** Gate amplitude below which the echo counts as gone. */
    private static final int ECHO_ABSENT_LEVEL = 100;
    /** Gain written with the gate, dB. */
    private static final int LESSON_KUS_DB = 0;
    /** Tolerance of the probe position over the hole, mm. */
    private static final double POSITION_TOLERANCE_MM = 4;

    /** Menu tab the recall question expects. */
    private static final MenuTab RECALL_TAB = MenuTab.PROBE;

    /**
     * Makes the prism delay get written only once after each start(). start() resets this flag.
     */
    private boolean prismWritten = false;

    public SimLesson4Scenario(Resources resources, SimScene scene) {
        super(resources, scene);
    }

    @Override
    public void start(DeviceParams start_par) {
        super.start(start_par);
        stage = STAGE_SAMPLE;
        state = 0;
        prismWritten = false;
    }

    @Override
    public String GetDecription() {
        if (RecallActive()) return RecallText();
        if (So2DirHintActive()) return resources.getString(R.string.sim_so2_dir_hint);
        switch (stage) {
            case STAGE_GATE:
            case STAGE_HOLE8:
                return SimText.Format(
                        resources.getString(R.string.sim_l4_step2),
                        2.0, 8.0, GateBegOnScreen(), GateLenOnScreen());
            case STAGE_HOLE3:
                return SimText.Format(resources.getString(R.string.sim_l4_step3), 2.0, 3.0);
            case STAGE_SAMPLE:
                return resources.getString(R.string.sim_l4_step0);
            default:
                return resources.getString(R.string.sim_l4_done);
        }
    }

    @Override
    protected boolean LessonButtonVisible() {
        if (RecallActive()) return false;
        // At STAGE_HOLE8 the button appears only while the step is armed. From STAGE_DONE on it
        // always appears, except while recall is active.
        return stage >= STAGE_DONE || (stage == STAGE_HOLE8 && StepDoneArmed());
    }

    @Override
    protected String LessonButtonText() {
        return stage == STAGE_HOLE8
                ? resources.getString(R.string.sim_lesson_btn_ready)
                : resources.getString(R.string.sim_lesson_btn_done);
    }

    @Override protected boolean TechnicalStage(int stage) { return stage == STAGE_GATE; }
    @Override protected int IntroNextStage() { return STAGE_GATE; }
    /**
     * The step count runs through STAGE_DONE, so the final screen counts as a step.
     */
    @Override public int StepCount() { return StepsThrough(STAGE_DONE); }
    @Override protected boolean StraightProbeLesson() { return true; }
    @Override protected boolean StepBackSupported() { return true; }

    @Override
    protected void AcceptStepDescription() {
        switch (stage) {
            case STAGE_GATE:
                // One written gate + gain.
                WriteSingleGateAndGain(GATE_BEG_TICKS, GATE_LEN_TICKS, LESSON_KUS_DB);
                break;
            case STAGE_HOLE8:
                state = 6;
                break;
            case STAGE_DONE:
                state = 5;
                break;
            default:
                state = 1;
                break;
        }
    }

    @Override
    public boolean AcceptSetParam() {
        if (state != 2) return false; // not waiting for «Установить параметр»
        // «Установить параметр» advances only from the gate stage. At any other stage it only
        // returns state to 1.
        if (stage == STAGE_GATE) {
            stage = STAGE_HOLE8;
            state = 0;
        } else {
            state = 1;
        }
        return true;
    }

    @Override
    protected void LessonAcceptUser() {
        // Pressing «Готово» at STAGE_HOLE8 moves to STAGE_HOLE3 only if ProcessLessonConditions
        // has armed the step.
        if (stage == STAGE_HOLE8) AcceptArmedStep(STAGE_HOLE3);
        else if (stage >= STAGE_DONE && StartRecallOnce(RECALL_TAB)) state = 0;
        else if (stage >= STAGE_DONE) state = 8;
    }

    @Override
    protected Stand LessonStand() {
        // Straight probe on sample 0, sample not flipped.
        return new Stand()
                .Sample(0)
                .Probe(0.0)
                .So2(false, false).Freq(2.5D).ProbeX(START_PROBE_X_MM);
    }

    @Override
    protected HighlightSpec LessonHighlightSpec() {
        switch (stage) {
            case STAGE_SAMPLE:
                return HighlightStandPanel("Урок «Мёртвая зона»: панель стенда");
            case STAGE_GATE:
            case STAGE_HOLE8:
                return HighlightScene("Урок «Мёртвая зона»: ПЭП над Ø2");
            case STAGE_HOLE3:
                return HighlightSpec.forViews(Ids(R.id.sim_so2_flip, R.id.sim_scene_view), true,
                        "Урок «Мёртвая зона»: переворот образца");
            case STAGE_DONE:
            default:
                return HighlightSpec.none("Урок «Мёртвая зона»: финал");
        }
    }

    /** Gate start as the device shows it: gate start minus the two-way prism delay, µs. */
    static String GateBegOnScreen() {
        // The two-way prism delay in ticks is t_pr * 0.2, because 2 * t_pr * 0.01 µs equals t_pr *
        // 0.2 ticks of 0.1 µs. For example, t_pr 150 gives 30 ticks, so (42 - 30) * 0.1 = 1.2 µs.
        return SimText.Device("%.1f",
                (GATE_BEG_TICKS - STRAIGHT_TPR * 0.2f) * 0.1f);
    }

    /** Gate length on «Длина строба, мкс» in the lesson (18 ticks = 1.8 µs). */
    static String GateLenOnScreen() {
        return SimText.Device("%.1f", GATE_LEN_TICKS * 0.1f);
    }

    private void WriteStraightPrism() {
        DeviceParams.par_us_t us = Uss();
        // Skipping an equal value keeps the change flag from being raised again for a t_pr that
        // has not changed.
        if (us.t_pr == STRAIGHT_TPR) return; // already written
        us.t_pr = (char) STRAIGHT_TPR;
        // The bit is OR-ed in, so change bits already pending in change_flag stay set.
        dev_par.change_flag |= 0x400000;
    }

    @Override
    protected void ProcessLessonConditions(EhogramData EData) {
        // The write waits for the first echogram and a non-null dev_par. Until both are present,
        // the flag stays false and the write is tried again on the next call.
        if (!prismWritten && EData != null && dev_par != null) {
            prismWritten = true;
            WriteStraightPrism();
        }
        // While the So2 direction gate holds, no stage advances and the armed step is dropped.
        if (So2DirGate()) { if (stage == STAGE_HOLE8) DisarmStepDone(); return; }
        switch (stage) {
            case STAGE_SAMPLE:
                IntroStandReady(scene.GetSample() == 0
                        && !scene.IsSo2Flipped()
                        && scene.GetProbeIndex() == PROBE_STRAIGHT_INDEX);
                break;
            case STAGE_HOLE8:
                // A frame without an echogram leaves the armed state as it was.
                if (EData == null) break;
                // The probe must be over the hole on the unflipped sample and the gate amplitude
                // must be at least 150. Moving off the hole or a weaker echo disarms the step
                // again.
                if (OverHole2(false) && EData.strobData[0].ampl >= ECHO_SEEN_LEVEL) ArmStepDone(); // «Готово» appears
                else DisarmStepDone();
                break;
            case STAGE_HOLE3:
                // Flipped sample: the echo over hole 2 has to drop below the absent level.
                if (CloseByCondition(EData != null && OverHole2(true)
                        && EData.strobData[0].ampl < ECHO_ABSENT_LEVEL, EData)) {
                    stage = STAGE_DONE;
                    state = 0;
                }
                break;
        }
    }

    /** Straight probe over hole 2 of sample 0, with the sample flipped as given. */
    private boolean OverHole2(boolean flipped) {
        // Accepts probe X from 181 to 189 mm (185 ± 4).
        return scene.GetSample() == 0
                && scene.IsSo2Flipped() == flipped
                && scene.GetProbeIndex() == PROBE_STRAIGHT_INDEX
                && Math.abs(scene.GetProbeX() - 185.0) <= POSITION_TOLERANCE_MM;
    }

    // ——— Recall ———
    private String RecallText() {
        String clue = resources.getString(R.string.sim_recall_clue_angle);
        return SimText.Format(
                resources.getString(RecallWrongAnswer() ? R.string.sim_recall_wrong
                        : R.string.sim_recall_ask),
                clue);
    }

    @Override
    public void OnMenuTabSelected(MenuTab tab) {
        if (RecallActive()) AnswerRecall(tab);
    }
}
