/*
 * Runs a six-step DAC-curve lesson on sample 4 with the 70° probe. ProcessLessonConditions checks
 * each frame against the current stage. Stage 1 waits for the first hole's echo maximum and arms
 * the step button. Stage 2 waits for AUTO80 to bring that echo into the reference band, then
 * stores the gain in dacKus. Stages 3 and 4 hold that gain and record the second and third holes
 * into dacPct. WriteStageGate parks the single gate on the expected echo of StageHole() and
 * remembers the thickness and frequency it used, so HealThickness can rebuild the gate when either
 * changes.
 */
package com.syvador.velograph_ii;

import android.content.res.Resources;

/**
 * Interactive lesson 7 «Кривая DAC».
 *
 * <p>Uses the 70° probe on sample 4. The student finds the maximum of the
 * first BCO hole echo, brings it into the reference band with AUTO80, and
 * then, at that fixed gain, finds the maxima of the second and third holes.
 * The gate is parked on the expected echo of the current hole. The three
 * screen percentages make up the DAC points shown on the final step.</p>
 */
public class SimLesson7Scenario extends SimLessonScenario {

    /**
     * Resolved once; all echo timing, tolerance and amplitude math reads this probe's entry.
     */
    private static final int PROBE_70_INDEX = SimSceneConstants.ProbeIndexForAngle(70.0);

    /**
     * Reference gain captured in stage 2 and reused for holes 1 and 2, so all three DAC points
     * share one gain.
     */
    private int dacKus = 0;
    /**
     * NaN compares unequal to every value, so the first HealThickness call on the lesson scene
     * always writes the gate.
     */
    private double gateBcoT = Double.NaN;
    private double gateFreqMhz = Double.NaN;

    @Override
    protected boolean LessonAllows(AbstractScenario.ScenarioAction action) {
        // AUTO80 is the only action this lesson returns true for.
        return action == AbstractScenario.ScenarioAction.AUTO80;
    }

    private double BcoT() {
        return scene.GetBcoThickness();
    }

    private double HoleDepthMm(int hole) {
        return SimSceneConstants.BcoDepthMm(hole, BcoT());
    }

    //  hole the current stage is working on
    private int StageHole() {
        // Stages 3 and 4 target holes 1 and 2; every other stage, including the reference stage
        // and the final one, uses hole 0.
        switch (stage) {
            case 3: return 1;
            case 4: return 2;
            default: return 0;
        }
    }

    private double EchoRawUs(double depthMm) {
        SimSceneConstants.Probe probe = SimSceneConstants.PROBES[PROBE_70_INDEX];
        // Slant path is depth divided by cos(angle), so 10 mm at 70° gives about 29.24 mm, minus
        // 1.5 gives 27.74 mm.
        double pathMm = depthMm / Math.cos(Math.toRadians(probe.angleDeg)) - 1.5;
        // Round-trip time is twice the one-way prism delay plus twice the path over the probe
        // speed.
        return probe.prismDelayOneWayUs * 2.0 + pathMm * 2.0 / probe.SpeedMmUs();
    }

    //  gate begins GATE_HALF_US before the expected echo, in 0.1 us ticks
    private int GateBegTicks(double depthMm) {
        // An echo expected at 20 µs gives a start of 17.5 µs, which is 175 ticks; the start never
        // goes below 5 µs (50 ticks).
        return (int) Math.round(Math.max(EchoRawUs(depthMm) - GATE_HALF_US, GATE_MIN_BEG_US) * 10.0);
    }

    private int GateLenTicks() {
        // Gate width is twice the half-width: 5 µs, which is 50 ticks.
        return (int) Math.round(2.0 * GATE_HALF_US * 10.0);
    }

    private static String Mm(double value) {
        // Whole values print without decimals, so 20.0 shows as "20" while 12.5 shows as "12.50".
        if (value == Math.rint(value)) {
            return Integer.toString((int) value);
        }
        return SimText.Format("%.2f", value);
    }

    @Override
    public String GetDecription() {
        // While a recall question is open, its text replaces the step text.
        if (RecallActive()) return RecallText();
        switch (stage) {
            case 0: return SimText.Format(resources.getString(R.string.sim_l7_step0),
                    Mm(BcoT()), Mm(HoleDepthMm(0)), Mm(HoleDepthMm(1)), Mm(HoleDepthMm(2)));
            case 1: return SimText.Format(resources.getString(R.string.sim_l7_step1), Mm(HoleDepthMm(0)));
            case 2: return resources.getString(R.string.sim_l7_step2);
            case 3: return SimText.Format(resources.getString(R.string.sim_l7_step3), dacPct[0], Mm(HoleDepthMm(1)));
            case 4: return SimText.Format(resources.getString(R.string.sim_l7_step4), dacPct[1], Mm(HoleDepthMm(2)));
            default:
                return SimText.Format(resources.getString(R.string.sim_l7_done),
                        dacPct[0], dacPct[1], dacPct[2],
                        Mm(HoleDepthMm(0)), Mm(HoleDepthMm(1)), Mm(HoleDepthMm(2)));
        }
    }

    //region Lesson button

    @Override
    protected boolean LessonButtonVisible() {
        if (RecallActive()) return false;
        // On the catch stage the button appears only after ArmStepDone; from the done stage on, it
        // is always shown.
        return stage >= STAGE_DONE || (stage == STAGE_CATCH && StepDoneArmed());
    }

    @Override
    protected String LessonButtonText() {
        return (stage == STAGE_CATCH)
                ? resources.getString(R.string.sim_lesson_btn_ready)
                : resources.getString(R.string.sim_lesson_btn_done);
    }

    //endregion Lesson button

    //region Progress

    private void WriteStageGate(int kus) {
        // Records thickness and frequency after writing, so HealThickness compares against the
        // values this gate was built for.
        WriteSingleGateAndGain(GateBegTicks(HoleDepthMm(StageHole())), GateLenTicks(), kus);
        gateBcoT = BcoT();
        gateFreqMhz = scene.GetFreqMhz();
    }

    @Override
    protected void AcceptStepDescription() {
        // Stage 1 starts at the computed start gain, while stages 3 and 4 restore dacKus so the
        // user cannot measure them at another gain.
        switch (stage) {
            case STAGE_CATCH:
                //  switch onto the lesson gate at its reception point
                WriteStageGate(StartKusDb());
                break;
            case 3:
            case 4:
                WriteStageGate(dacKus);
                break;
            case STAGE_DONE:
                state = 5;
                break;
            default:
                state = 1;
                break;
        }
    }

    //endregion Progress

    //region Lesson board

    @Override
    protected void LessonAcceptUser() {
        if (stage == STAGE_CATCH) {
            AcceptArmedStep(2);
            return;
        }
        if (stage >= STAGE_DONE) {
            // At the end the recall question starts only once; state becomes 0 if it started here,
            // else 8.
            if (StartRecallOnce(RECALL_TAB)) state = 0;
            else state = 8;
        }
    }

    private boolean OnHoleMax(EhogramData data, int hole, int minAmpl) {
        if (data == null || !OnLessonScene()) return false;
        SimRayTracer.Trace trace = scene.GetTrace();
        if (trace == null || trace.hitKind != 1) return false;
        SimSceneConstants.Probe probe = SimSceneConstants.PROBES[PROBE_70_INDEX];
        //  the echo must come from this hole: time tolerance is a quarter of
        //  the thickness, capped by the gate half-width
        double tolerance = Math.min(GATE_HALF_US,
                BcoT() * 0.25 / (Math.cos(Math.toRadians(probe.angleDeg)) * probe.SpeedMmUs()));
        if (Math.abs(trace.timeRawUs - EchoRawUs(HoleDepthMm(hole))) > tolerance) return false;
        // Only the first gate's amplitude is compared against the threshold.
        return data.strobData[0].ampl >= minAmpl;
    }

    private int ScreenPct(int ampl) {
        // Maps the 0–255 amplitude to percent: 200 gives 78.4, rounded to 78; 255 gives 100.
        return (int) Math.round(ampl * 100.0 / 255.0);
    }

    private boolean OnLessonScene() {
        return scene.GetSample() == 4 && scene.GetProbeIndex() == PROBE_70_INDEX;
    }

    private int FoundLevel(double depthMm, int gainKus) {
        // The threshold is 85% of the expected on-axis echo plus 8, capped at 250: 100 counts
        // gives 93, while 300 counts gives 263, clipped to 250.
        return Math.min((int) Math.round(AxisEchoCounts(depthMm, gainKus) * FOUND_FRACTION)
                + 8, 250);
    }

    //endregion Lesson board

    //region Conditions

    private boolean HealThickness(int targetKus){
        if (!OnLessonScene()) return false;
        // Exact comparison, so any change of thickness or frequency rebuilds the gate; returning
        // true makes the caller skip detection for that frame.
        if (BcoT() != gateBcoT || scene.GetFreqMhz() != gateFreqMhz) {
            WriteStageGate(targetKus);
            return true;
        }
        return false;
    }

    private boolean HealDacGain(){
        if (!OnLessonScene()) return false;
        // Any gain change in stages 3 and 4 is reverted to dacKus before detection resumes.
        if (Uss().kus != dacKus) {
            WriteStageGate(dacKus);
            return true;
        }
        return false;
    }

    @Override
    protected SimLessonScenario.Stand LessonStand() {
        return new SimLessonScenario.Stand().Sample(4)
                .Probe(70.0)
                .DeviceDepthScale();
    }

    @Override
    protected HighlightSpec LessonHighlightSpec() {
        switch (stage) {
            case 0:
                return HighlightStandPanel("Урок «Кривая DAC»: панель стенда");
            case 1:
            case 3:
            case 4:
                return HighlightScene("Урок «Кривая DAC»: максимум эха БЦО");
            case 2:
                return HighlightAuto80("Урок «Кривая DAC»: опорная точка");
        }
        return HighlightSpec.none("Урок «Кривая DAC»: финал");
    }

    @Override
    protected void ProcessLessonConditions(EhogramData data) {
        switch (stage) {
            case 0:
                IntroStandReady(scene.GetSample() == 4
                        && scene.GetProbeIndex() == PROBE_70_INDEX);
                break;
            case 1:
                // While catching, a rebuilt gate also resets gain to the start value.
                if (HealThickness(StartKusDb())) break;
                if (OnHoleMax(data, 0, FoundLevel(HoleDepthMm(0), Uss().kus))) {
                    ArmStepDone();
                }
                break;
            case 2:
                // In the reference stage a rebuilt gate keeps the user's current gain, so AUTO80
                // work is not lost.
                if (HealThickness(Uss().kus)) break;
                if (!OnHoleMax(data, 0, DAC_LEVEL_LOW)) break;
                int level = data.strobData[0].ampl;
                // The echo must land between 188 and DacLevelHigh(); if it is above that band, the
                // frame is ignored until gain brings it down.
                if (level > DacLevelHigh()) break;
                // The reference point advances straight to stage 3 without the lesson button,
                // fixing the gain for the remaining holes.
                dacKus = Uss().kus;
                dacPct[0] = ScreenPct(level);
                stage = 3;
                state = 0;
                break;
            case 3:
                if (HealThickness(dacKus)) break;
                if (HealDacGain()) break;
                if (!OnHoleMax(data, 1, FoundLevel(HoleDepthMm(1), dacKus))) break;
                // Recorded at the fixed gain, so the percentage falls with depth and traces the
                // curve.
                dacPct[1] = ScreenPct(data.strobData[0].ampl);
                stage = 4;
                state = 0;
                break;
            case 4:
                if (HealThickness(dacKus)) break;
                if (HealDacGain()) break;
                if (!OnHoleMax(data, 2, FoundLevel(HoleDepthMm(2), dacKus))) break;
                dacPct[2] = ScreenPct(data.strobData[0].ampl);
                stage = STAGE_DONE;
                state = 0;
                break;
        }
    }

    @Override
    public boolean AcceptSetParam() {
        // Accepts the parameter only in state 2 and moves the lesson back to state 1.
        if (state != 2) return false;
        state = 1;
        return true;
    }

    //endregion Conditions

    private static final MenuTab RECALL_TAB = MenuTab.OBJECT;

    private String RecallText(){
        String clue = resources.getString(R.string.sim_recall_clue_thickness);
        return SimText.Format(resources.getString(RecallWrongAnswer()
                ? R.string.sim_recall_wrong : R.string.sim_recall_ask), clue);
    }

    @Override
    public void OnMenuTabSelected(MenuTab tab) {
        if (RecallActive()) AnswerRecall(tab);
    }

    @Override
    protected int IntroNextStage() {
        return STAGE_CATCH;
    }

    @Override
    public int StepCount() {
        // Counts stages 0 through 5.
        return 6;
    }

    /**
     * Screen counts the first hole's echo should reach at the start gain.
     */
    private static final int START_TARGET_COUNTS = 102;

    private static final double FOUND_FRACTION = 0.85;

    private static final int DAC_LEVEL_HIGH = 248;
    private static final int DAC_LEVEL_LOW = 188;
    private static final int CLIP_LEVEL = 255;

    private int DacLevelHigh() {
        // If the first hole at 0 dB, plus 8, already exceeds 248, the upper bound is raised to 255
        // so the band stays reachable.
        if (AxisEchoCounts(HoleDepthMm(0), 0) + 8.0 > DAC_LEVEL_HIGH) {
            return CLIP_LEVEL;
        }
        return DAC_LEVEL_HIGH;
    }

    private static final double GATE_MIN_BEG_US = 5.0;

    private static final double GATE_HALF_US = 2.5;

    static final int STAGE_CATCH = 1;
    static final int STAGE_DONE = 5;

    private double AxisEchoCounts(double depthMm, int kusDb) {
        SimSceneConstants.Probe probe = SimSceneConstants.PROBES[PROBE_70_INDEX];

        double PathMmForMeasurement = depthMm / Math.cos(Math.toRadians(
                probe.angleDeg)) - 1.5;

        double amplitude = SimRayTracer.ArrivalAmplitude(0, PathMmForMeasurement,
                3.0, 0.0, 0, probe,
                scene.GetFreqMhz());
        // Gain is relative to 20 dB: every 20 dB multiplies the counts by 10, so 26 dB gives about
        // ×2.
        return amplitude * 110.0 * Math.pow(10.0,
                (kusDb - 20.0) / 20.0);
    }

    //  gain that puts the first hole echo near START_TARGET_COUNTS
    private int StartKusDb() {
        double rawCounts = AxisEchoCounts(HoleDepthMm(0), 20);
        // A non-positive amplitude would make the logarithm undefined, so 20 dB is used instead.
        if (rawCounts <= 0) return 20;
        double db = 20.0 * Math.log10(
                START_TARGET_COUNTS / rawCounts);
        // If raw counts at 20 dB are 51, the ratio 2 adds 6.02 dB, giving 26 dB; the result is
        // clamped to 0–84.
        return Math.min(Math.max((int) Math.round(db
                + 20.0), 0), 84);
    }

    /**
     * Holds the three DAC percentages in hole order: index 0 is filled in stage 2, index 1 in
     * stage 3 and index 2 in stage 4.
     */
    private final int[] dacPct = new int[3];

    public SimLesson7Scenario(Resources resources, SimScene modelScene){
        super(resources, modelScene);
    }

    @Override
    public void start(DeviceParams device) {
        super.start(device);
        // Stage and state are set after super.start so the lesson always opens at the stand intro.
        stage = 0;
        state = 0;
    }
}
