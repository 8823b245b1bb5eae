package com.syvador.velograph_ii;

import android.content.res.Resources;

/**
 * Lesson 5 — «Контроль шва».
 *
 * 60° probe on the weld sample: a zigzag along the seam until the echo in the gate
 * reaches the found level, then the report of the defect type and position.
 */
public class SimLesson5Scenario extends SimLessonScenario {

    /** Gate start, ticks. */
    static final int GATE_BEG_TICKS = 80;
    /** Gate amplitude at which the defect counts as found. */
    static final int FOUND_LEVEL = 120;
    /** Gain written with the gate, dB. */
    static final int LESSON_KUS_DB = 36;
    /** Extra gate time past the path through the weld, µs. */
    private static final double GATE_TAIL_US = 3.0;
    /**
     * Stages: 0 is the stand check, 1 is the zigzag search, 2 is the report.
     */
    static final int STAGE_DONE = 2;
    private static final int PROBE_60_INDEX = SimSceneConstants.ProbeIndexForAngle(60);

    /**
     * The -1 sentinel can never equal a real thickness, so any thickness compared against it
     * counts as changed until a gate has been written.
     */
    private double gateThicknessMm = -1; // weld thickness the standing gate was written for

    private static final MenuTab RECALL_TAB = MenuTab.TVG;

    public SimLesson5Scenario(Resources resources, SimScene scene) {
        super(resources, scene);
    }

    @Override
    public void start(DeviceParams start_par) {
        super.start(start_par);
        stage = 0;
        state = 0;
    }

    /**
     * Only the first reflector is reported. An empty list gives null.
     */
    private SimSceneConstants.Reflector Defect() {
        SimSceneConstants.Reflector[] list = scene.GetReflectors();
        return list.length > 0 ? list[0] : null;
    }

    /**
     * Type codes other than 2, 4 and 5, including the -1 used when there is no reflector, get the
     * corner name.
     */
    private String DefectTypeName(int type) {
        switch (type) {
            case 2:
                return resources.getString(R.string.sim_l5_type_pore);
            case 4:
                return resources.getString(R.string.sim_l5_type_lof);
            case 5:
                return resources.getString(R.string.sim_l5_type_slag);
            default:
                return resources.getString(R.string.sim_l5_type_corner);
        }
    }

    @Override
    public String GetDecription() {
        if (RecallActive()) return RecallText();
        switch (stage) {
            case 0:
                return resources.getString(R.string.sim_l5_step0);
            case 1:
                return resources.getString(R.string.sim_l5_step1);
            case STAGE_DONE:
            default:
                // Report: defect type, its true position along the seam and where it was found.
                return SimText.Format(resources.getString(R.string.sim_l5_found),
                        DefectTypeName(foundType),
                        (int) Math.round(trueZMm),
                        (int) Math.round(foundZMm));
        }
    }

    @Override protected int IntroNextStage() { return 1; }
    @Override public int StepCount() { return 3; }

    @Override protected boolean LessonButtonVisible() {
        if (RecallActive()) return false;
        return stage >= STAGE_DONE;
    }
    @Override protected String LessonButtonText() { return resources.getString(R.string.sim_lesson_btn_done); }

    @Override
    protected void AcceptStepDescription() {
        switch (stage) {
            case 1:
                // The thickness is stored together with the write, so the next
                // ProcessLessonConditions call does not rewrite the same gate.
                gateThicknessMm = scene.GetWeldThickness();
                WriteSingleGateAndGain(GATE_BEG_TICKS, GateLenTicks(), LESSON_KUS_DB);
                break;
            case STAGE_DONE:
                state = 5;
                break;
            default:
                state = 1;
                break;
        }
    }

    @Override public boolean AcceptSetParam() {
        if (state != 2) return false;
        state = 1;
        return true;
    }

    @Override
    protected void LessonAcceptUser() {
        // The recall question is started only once. Any later press at the final stage sets state
        // 8.
        if (stage >= STAGE_DONE && StartRecallOnce(RECALL_TAB)) state = 0;
        else if (stage >= STAGE_DONE) state = 8;
    }

    @Override
    protected Stand LessonStand() {
        // 60° probe on the weld sample at 2.5 MHz, depth scale of the device.
        return new Stand()
                .Sample(2)
                .Probe(60.0)
                .DeviceDepthScale()
                .Freq(2.5);
    }

    @Override
    protected HighlightSpec LessonHighlightSpec() {
        switch (stage) {
            case 0:
                return HighlightStandPanel("Урок «Контроль шва»: панель стенда");
            case 1:
                return HighlightSpec.forViews(Ids(R.id.sim_scene_view, R.id.sim_along_seek,
                        R.id.sim_dir_toggle), false, "Урок «Контроль шва»: зигзаг по шву");
            case STAGE_DONE:
            default:
                return HighlightSpec.none("Урок «Контроль шва»: финал");
        }
    }

    /** Gate length in ticks: from the gate start to the end of the two-leg path
     * through the weld, plus GATE_TAIL_US; at least 10 ticks. */
    static int GateLenTicks(double thicknessMm) {
        SimSceneConstants.Probe probe = SimSceneConstants.PROBES[PROBE_60_INDEX];
        // The path covers two legs at the probe angle. For example, 10 mm at 60° gives 2 * 10 /
        // 0.5 = 40 mm.
        double pathMm = 2.0 * thicknessMm / Math.cos(Math.toRadians(probe.angleDeg));
        // For example, with a 1 µs prism delay, a 40 mm path and a speed of 3.2 mm/µs: 2 + 25 + 3
        // = 30 µs, which is 300 ticks, minus the 80-tick start gives 220.
        double windowUs = 2.0 * probe.prismDelayOneWayUs + 2.0 * pathMm / probe.SpeedMmUs()
                + GATE_TAIL_US;
        // The floor of 10 ticks (1.0 µs) keeps the gate open even when the window ends before
        // GATE_BEG_TICKS.
        return Math.max((int) Math.ceil(windowUs * 10) - GATE_BEG_TICKS, 10);
    }

    private int GateLenTicks() {
        return GateLenTicks(scene.GetWeldThickness());
    }

    @Override
    protected void ProcessLessonConditions(EhogramData data) {
        if (stage == 0) {
            IntroStandReady(scene.GetSample() == 2
                    && scene.GetProbeIndex() == PROBE_60_INDEX);
            return;
        }
        if (stage != 1) return;
        // The gate follows the weld thickness.
        if (scene.GetSample() == 2
                && scene.GetWeldThickness() != gateThicknessMm) {
            gateThicknessMm = scene.GetWeldThickness();
            WriteSingleGateAndGain(GATE_BEG_TICKS, GateLenTicks(), LESSON_KUS_DB);
            return;
        }
        if (data == null
                || scene.GetSample() != 2
                || scene.GetProbeIndex() != PROBE_60_INDEX) return;
        // Reaching FOUND_LEVEL finishes the stage in the same frame, with no armed step or button
        // press.
        if (data.strobData[0].ampl < FOUND_LEVEL) return;
        SimSceneConstants.Reflector defect = Defect();
        // The found position is the probe's current position along the seam. Without a reflector,
        // the true position falls back to 0 and the type to -1.
        foundZMm = scene.GetAlongZ();
        trueZMm = defect != null ? defect.alongZMm : 0;
        foundType = defect != null ? defect.type : -1;
        stage = STAGE_DONE;
        state = 0;
    }

    /**
     * Set only when the defect is found, and read by the stage-2 report text.
     */
    private double foundZMm = 0;
    private double trueZMm = 0;
    private int foundType = -1;
    private String RecallText() {
        String clue = resources.getString(R.string.sim_recall_clue_tvg);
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
