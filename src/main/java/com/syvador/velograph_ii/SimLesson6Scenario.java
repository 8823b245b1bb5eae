package com.syvador.velograph_ii;

import android.content.res.Resources;

/**
 * Lesson 6 — «Уровни чувствительности».
 *
 * 60° probe on the notch sample: the notch echo is caught, then the rejection
 * level is set with «Автомат 80» and the control level is shown next to it.
 */
public class SimLesson6Scenario extends SimLessonScenario {

    private static final int PROBE_60_INDEX = SimSceneConstants.ProbeIndexForAngle(60);
    /** Notch echo amplitude the starting gain aims at. */
    static final int START_TARGET_COUNTS = 102;
    /** Notch echo amplitude that arms the catch step. */
    static final int FOUND_LEVEL = 90;
    /** Amplitude band accepted for the rejection level. */
    private static final int REJECT_LEVEL_LOW = 188;
    private static final int REJECT_LEVEL_HIGH = 248;
    /** Gate start, ticks. */
    private static final int GATE_BEG_TICKS = 80;
    private static final double GATE_TAIL_US = 3.0;
    /** Control level offset over the rejection gain, dB. */
    static final int CONTROL_OFFSET_DB = 6;
    /**
     * Stages: 0 is the stand check, 1 is the catch, 2 is the rejection level via «Автомат 80», 3
     * is the result.
     */
    static final int STAGE_CATCH = 1;
    static final int STAGE_DONE = 3;
    /** Menu tab the recall question expects. */
    private static final MenuTab RECALL_TAB = MenuTab.GATES;
    private double gateThicknessMm = -1; // weld thickness the standing gate was written for
    /**
     * NaN never compares equal, so GateStale stays true until RememberGateScene has stored a real
     * frequency.
     */
    private double gateFreqMhz = Double.NaN; // frequency the standing gate was written for
    /**
     * The final text shows this gain as the rejection level and this gain plus CONTROL_OFFSET_DB
     * as the control level. For example, 40 dB gives 46 dB.
     */
    private int rejectKusDb = 0; // gain fixed at the rejection moment
    /** Whether the notch sample is flipped and the flip hint is shown. */
    private boolean zarubkaFlipHintActive = false;

    private boolean GateStale() {
        return scene.GetWeldThickness() != gateThicknessMm
                || scene.GetFreqMhz() != gateFreqMhz;
    }
    private void RememberGateScene() {
        gateThicknessMm = scene.GetWeldThickness();
        gateFreqMhz = scene.GetFreqMhz();
    }

    /** Whether the flip hint replaces the step text. */
    boolean ZarubkaFlipHintActive() { return zarubkaFlipHintActive; }

    /** Tracks whether the notch sample is flipped; a change resets the state. */
    private boolean ZarubkaFlipGate() {
        boolean now = scene.GetSample() == 3
                && scene.IsZarubkaFlipped();
        // Flipping or unflipping resets state to 0. Staying in the same orientation leaves state
        // alone.
        if (now != zarubkaFlipHintActive) {
            zarubkaFlipHintActive = now;
            state = 0;
        }
        return now;
    }

    public SimLesson6Scenario(Resources resources, SimScene scene) {
        super(resources, scene);
    }

    @Override
    public void start(DeviceParams start_par) {
        super.start(start_par);
        stage = 0;
        state = 0;
    }

    @Override
    protected boolean LessonAllows(ScenarioAction action) {
        // «Автомат 80» is allowed at stage 2 only.
        return action == ScenarioAction.AUTO80 && stage == 2;
    }

    /** Gate length in ticks: from the gate start to the notch echo plus GATE_TAIL_US; at least 10 ticks. */
    private int GateLenTicks() {
        SimSceneConstants.Probe probe = SimSceneConstants.PROBES[PROBE_60_INDEX];
        // Unlike the weld lesson, this uses one leg. For example, 20 mm at 60° gives 20 / 0.5 = 40
        // mm.
        double pathMm = scene.GetWeldThickness() / Math.cos(Math.toRadians(probe.angleDeg));
        double windowUs = 2.0 * probe.prismDelayOneWayUs + 2.0 * pathMm / probe.SpeedMmUs()
                + GATE_TAIL_US;
        return Math.max((int) Math.ceil(windowUs * 10) - GATE_BEG_TICKS, 10);
    }

    /** Starting gain that brings the notch echo to START_TARGET_COUNTS, clamped to 0..84 dB. */
    private int StartKusDb() {
        SimSceneConstants.Probe probe = SimSceneConstants.PROBES[PROBE_60_INDEX];
        double thickness = scene.GetWeldThickness();
        double freq = scene.GetFreqMhz();
        double depth = thickness / Math.cos(Math.toRadians(probe.angleDeg));
        double amplitude = SimRayTracer.CornerAmplitude(probe, depth, 0, freq)
                * (SimSceneConstants.ZarubkaSizeForThickness(thickness).SquareMm()
                        / 5.0)
                * SimSceneConstants.DbToRel(SimSceneConstants.NotchVsCornerDb(freq));
        // A non-positive amplitude would make the logarithm undefined, so 20 dB is used instead.
        if (amplitude <= 0) return 20;
        // Gain is 20 dB plus the ratio of the target to amplitude * 110, in dB. For example,
        // amplitude * 110 = 102 gives 20 dB, and 10.2 gives 40 dB.
        double gainDb = 20 + 20 * Math.log10((double) START_TARGET_COUNTS
                / (amplitude * 110.0));
        // Rounded, then clamped to 0..84 dB.
        return Math.min(Math.max((int) Math.round(gainDb), 0), 84);
    }

    @Override
    public String GetDecription() {
        if (RecallActive()) return RecallText();
        if (ZarubkaFlipHintActive()) return resources.getString(R.string.sim_zarubka_flip_hint);
        switch (stage) {
            case 0:
                return resources.getString(R.string.sim_l6_step0);
            case STAGE_CATCH:
                return resources.getString(R.string.sim_l6_step1);
            case 2:
                return resources.getString(R.string.sim_l6_step2);
            default:
                return SimText.Format(resources.getString(R.string.sim_l6_done),
                        rejectKusDb, rejectKusDb + CONTROL_OFFSET_DB);
        }
    }

    @Override protected int IntroNextStage() { return STAGE_CATCH; }
    @Override public int StepCount() { return 4; }

    @Override
    protected boolean LessonButtonVisible() {
        if (RecallActive()) return false;
        return stage >= STAGE_DONE || (stage == STAGE_CATCH && StepDoneArmed());
    }

    @Override
    protected String LessonButtonText() {
        return stage == STAGE_CATCH
                ? resources.getString(R.string.sim_lesson_btn_ready)
                : resources.getString(R.string.sim_lesson_btn_done);
    }

    @Override
    protected void AcceptStepDescription() {
        switch (stage) {
            case STAGE_CATCH:
                RememberGateScene();
                // One gate up to the notch echo plus the starting gain.
                WriteSingleGateAndGain(GATE_BEG_TICKS, GateLenTicks(), StartKusDb());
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
        if (state != 2) return false;
        state = 1;
        return true;
    }

    @Override
    protected void LessonAcceptUser() {
        // Moves to stage 2 only if the notch echo has armed the step.
        if (stage == STAGE_CATCH) AcceptArmedStep(2);
        else if (stage >= STAGE_DONE && StartRecallOnce(RECALL_TAB)) state = 0;
        else if (stage >= STAGE_DONE) state = 8;
    }

    @Override
    protected Stand LessonStand() {
        return new Stand()
                .Sample(3)
                .Probe(60.0)
                .ZarubkaFlip(false)
                .DeviceDepthScale();
    }

    @Override
    protected HighlightSpec LessonHighlightSpec() {
        switch (stage) {
            case 0:
                return HighlightStandPanel("Урок «Уровни чувствительности»: панель стенда");
            case STAGE_CATCH:
                return HighlightScene("Урок «Уровни чувствительности»: максимум эха зарубки");
            case 2:
                return HighlightAuto80("Урок «Уровни чувствительности»: браковочный уровень");
            default:
                return HighlightSpec.none("Урок «Уровни чувствительности»: финал");
        }
    }

    @Override
    protected void ProcessLessonConditions(EhogramData ehogram) {
        // The flip check runs before every stage, so no stage can advance while the notch sample
        // is flipped.
        if (ZarubkaFlipGate()) return; // sample flipped: no step is accepted, the hint is shown
        if (stage == 0) {
            IntroStandReady(scene.GetSample() == 3
                    && scene.GetProbeIndex() == PROBE_60_INDEX);
            return;
        }
        // Catch: the gate is rewritten when thickness or frequency changes; the notch echo arms the step.
        if (stage == STAGE_CATCH) {
            if (scene.GetSample() == 3 && GateStale()) {
                RememberGateScene();
                WriteSingleGateAndGain(GATE_BEG_TICKS, GateLenTicks(), StartKusDb());
                return;
            }
            if (ehogram == null) return;
            if (OnNotchMax(ehogram)
                    && ehogram.strobData[0].ampl >= FOUND_LEVEL) ArmStepDone();
            return;
        }
        if (stage != 2) return;
        // Rejection level: the gate is rewritten keeping the current gain.
        if (scene.GetSample() == 3 && GateStale()) {
            RememberGateScene();
            // Keeps the current gain, so a gain the user reached before a thickness or frequency
            // change is not replaced by the starting gain.
            WriteSingleGateAndGain(GATE_BEG_TICKS, GateLenTicks(), Uss().kus);
            return;
        }
        // The accepted band is inclusive, 188..248. The gain at that moment becomes the rejection
        // level.
        if (OnNotchMax(ehogram)
                && ehogram.strobData[0].ampl >= REJECT_LEVEL_LOW
                && ehogram.strobData[0].ampl <= REJECT_LEVEL_HIGH) {
            rejectKusDb = Uss().kus;
            stage = STAGE_DONE;
            state = 0;
        }
    }

    /** The 60° probe on the notch sample with the beam hitting the notch. */
    private boolean OnNotchMax(EhogramData ehogram) {
        if (ehogram == null
                || scene.GetSample() != 3
                || scene.GetProbeIndex() != PROBE_60_INDEX) return false;
        SimRayTracer.Trace trace = scene.GetTrace();
        // Only trace hit kind 6 counts, and a missing trace counts as no hit.
        return trace != null && trace.hitKind == 6;
    }

    // ——— Recall ———
    private String RecallText() {
        String clue = resources.getString(R.string.sim_recall_clue_gate_level);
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
