/*
 * Runs the entry-angle lesson as a stage machine over the simulator scene: the learner sets up an
 * angle probe on SO-2 (sample 0) or V2 (sample 5), a gate and start gain are written for that
 * stand, echoes are collected near the target, and then the typed angle is checked against the
 * probe scale. ProcessLessonConditions runs per frame, applying hint gates in a fixed order before
 * any stage work, while LessonAcceptUser judges each button press. Angles come from one geometry:
 * the path to the hole wall is depth/cos(angle) minus the hole radius, and MasterAngleDeg turns an
 * echo time back into an angle. The gateSample, gateFlipped and gateProbeIndex fields record the
 * stand the gate was written for.
 */
package com.syvador.velograph_ii;

import android.content.res.Resources;

// Урок «Угол ввода»: поймать максимум эха от отверстия на СО-2 или V2,
// затем ввести измеренный угол в поле настроек.
public class SimLesson3Scenario extends SimLessonScenario {

    /**
     * Menu tab the learner must pick to answer the one-time recall question asked after
     * STAGE_DONE.
     */
    private static final MenuTab RECALL_TAB = MenuTab.OBJECT;
    /**
     * Stage numbers are ordered: LessonButtonVisible, LessonButtonText and V2FaceBlocksStep
     * compare stages with < and >=, so any new stage must keep this order.
     */
    static final int STAGE_SAMPLE = 0;
    static final int STAGE_GATE = 1;
    static final int STAGE_CATCH = 2;
    static final int STAGE_ENTER = 3;
    static final int STAGE_DONE = 4;

    /**
     * Tolerance in CatchHeld: the angle recomputed with the true speed and prism delay must be
     * within 1° of the scale angle; this value is also printed in the entry prompt.
     */
    private static final double CATCH_SHARE_DEG = 1.0;
    /**
     * Allowed gap between the typed angle and the scale angle in AngleFieldFits; the field is in
     * tenths, so 652 means 65.2° and passes against a 64.5° scale.
     */
    private static final double ANGLE_FIELD_TOLERANCE_DEG = 1.0;
    /**
     * LessonAcceptUser accepts a catch only when the measured angle is within 2° of the true angle
     * and the scale angle is within 2° of the measured one.
     */
    private static final double ANGLE_TOLERANCE_DEG = 2.0;

    /**
     * Angle of the oblique probe that the stand puts in place of a straight one; it is also the
     * angle used to choose the V2 face when the current probe is straight.
     */
    static final double START_PROBE_ANGLE_DEG = 65.0;
    // КУ на старте по углу преобразователя: {угол, дБ}
    private static final double[][] START_KUS_SO2 = {
        {45, 12}, {50, 13}, {60, 17}, {65, 19}, {70, 22}};
    /**
     * Single-row tables give the same gain for every probe angle, because StartGainDb picks the
     * nearest row.
     */
    private static final double[][] START_KUS_SO2_FLIPPED = {{70, 6}};
    private static final double[][] START_KUS_V2 = {{45, 1}, {50, 2}, {60, 6}, {65, 8}};
    private static final double[][] START_KUS_V2_SMALL = {{70, 0}};

    /**
     * Probe start positions in mm for each stand; StartProbeXMm chooses among them and LessonStand
     * passes them on.
     */
    static final double START_PROBE_X_MM = 25.0;
    static final double START_PROBE_X_V2_MM = 10.0;
    static final double START_PROBE_X_V2_SMALL_MM = 7.0;

    /**
     * Lowest amplitude of the first collected echo that LessonAcceptUser treats as an echo;
     * anything below it gives HINT_TOO_QUIET.
     */
    static final int ECHO_MIN_LEVEL = 100;

    /**
     * Smallest probe angle at which a flipped SO-2 is accepted; a smaller transverse probe raises
     * the flip hint in So2FlipGate.
     */
    static final double SO2_FLIP_MIN_ANGLE_DEG = 70.0;

    /**
     * Retry hints are set by LessonAcceptUser and shown by StepText in STAGE_GATE and STAGE_CATCH;
     * HINT_NONE shows the collect prompt instead.
     */
    static final int HINT_NONE = 0;
    static final int HINT_TOO_LOUD = 1;
    static final int HINT_TOO_QUIET = 2;
    static final int HINT_DELTA = 3;
    static final int HINT_SPEED = 4;
    static final int HINT_OFF_PEAK = 5;
    static final int HINT_PRISM = 6;

    /**
     * In the final text, a typed angle within 5° (50 tenths) of the true angle gets the near-miss
     * phrase, and an exact match gets its own phrase.
     */
    static final double DIFF_PHRASE_LIMIT_DEG = 5.0;
    /**
     * The probe counts as on target when the scale angle is within 2° of the true angle; frames
     * are collected only then, and RetryHint uses the same band.
     */
    static final double TARGET_ZONE_DEG = 2.0;
    /**
     * The gate start uses the path at an angle 8° smaller; that path is shorter, so the gate opens
     * before the expected echo.
     */
    static final double APPROACH_DEG = 8.0;
    /**
     * Speeds in m/s that bound the gate: the start uses the high speed, and the length allows for
     * a spread down to the low speed.
     */
    private static final double V_HIGH = 3455.0;
    private static final double V_LOW = 3100.0;

    /**
     * Retry hint currently shown; reset by start, by OnStepBack and by a successful catch.
     */
    private int hint = HINT_NONE;
    /**
     * Angle from the last evaluated echo, computed with the device speed and prism delay; the
     * retry texts print it.
     */
    private double measuredAngleDeg = 0;
    private boolean angleCleared = false; // поле угла уже обнулено
    private boolean angleRetry = false;   // введённый угол не сходится со шкалой
    private boolean angleEmpty = false;   // поле угла пустое
    /**
     * Last field value seen, in tenths of a degree; WatchAngleField reacts only when the field
     * differs from it.
     */
    private int angleShown = 0;           // последнее замеченное значение поля
    // Стенд, под который записаны строб и КУ; -1 — стенд ещё не записан.
    private int gateSample = -1;
    /**
     * Face flag and probe index recorded together with the gate; StandStale compares the scene
     * against them.
     */
    private boolean gateFlipped = false;
    private int gateProbeIndex = -1;
    /**
     * State that AcceptSetParam restores at STAGE_SAMPLE once the intro stand is written;
     * IntroStandWritten stores the state it was called with.
     */
    private int introStandReturnState = 1;
    private boolean so2FlipHintActive = false;
    /**
     * Probe index tracked while a face or flip hint is shown; -1 means nothing is tracked yet, so
     * HintFollowsProbe compares against gateProbeIndex.
     */
    private int hintProbeIndex = -1;
    /**
     * Set when the probe is swapped during a hint, so that HintGone moves the probe back to its
     * start position in STAGE_CATCH.
     */
    private boolean hintProbeChanged = false;
    private boolean straightProbeHintActive = false;

    public SimLesson3Scenario(Resources resources, SimScene scene) { super(resources, scene); }

    @Override
    public void start(DeviceParams deviceParams) {
        // The base start runs first; then every lesson field is reset, so a restarted lesson
        // begins at STAGE_SAMPLE with no recorded gate stand.
        super.start(deviceParams);

        stage = STAGE_SAMPLE; hint = HINT_NONE;

        angleCleared = false; angleRetry = false; angleEmpty = false; angleShown = 0;
        gateSample = -1; gateFlipped = false; gateProbeIndex = -1;
        introStandReturnState = 1;
        so2FlipHintActive = false;
        hintProbeIndex = -1; hintProbeChanged = false;
        straightProbeHintActive = false;
        state = 0;
    }

    private double TrueAngleDeg() { return scene.GetProbe().angleDeg; }

    /**
     * Depth of the reference hole, 44 mm when the scene gives none; HoleRadius falls back to a 6
     * mm diameter, so the radius is 3 mm.
     */
    private double HoleDepth() {
        SimSceneConstants.Reflector hole = AngleRefHole(); return hole != null ? hole.depthMm : 44;
    }

    /**
     * Sample number 5 is handled as V2; every other sample is handled as SO-2.
     */
    private boolean V2Sample() { return scene.GetSample() == 5; }

    private double HoleRadius() {
        SimSceneConstants.Reflector hole = AngleRefHole(); return (hole != null ? hole.diamMm : 6) * 0.5;
    }

    /**
     * Prism slack in ticks is one fifth of the true prism delay, rounded up: a true delay of 12
     * gives ceil(2.4) = 3.
     */
    private int PrismSlackTicks() {
        return (int) Math.ceil(TrueTpr() * 0.2);
    }

    /**
     * Picks the table by sample and face, then returns the gain of the row whose angle is nearest
     * the probe angle. Ties keep the earlier row because the test is strict: at 55° on SO-2, the
     * 50° and 60° rows are both 5° away, so the 50° row wins and the gain is 13 dB.
     */
    static int StartGainDb(int sample, boolean flipped, double probeAngleDeg) {
        double[][] table = sample == 5
                ? (flipped ? START_KUS_V2_SMALL : START_KUS_V2)
                : (flipped ? START_KUS_SO2_FLIPPED : START_KUS_SO2);
        double[] best = table[0];
        for (double[] row : table) if (Math.abs(row[0] - probeAngleDeg) < Math.abs(best[0] - probeAngleDeg)) best = row;
        return (int) best[1];
    }

    // Строб: начало — по пути к отверстию при угле, меньшем на APPROACH_DEG,
    // конец — по истинному пути с запасом на разброс скорости.
    private int[] CatchGateTicks() {
        double angle = TrueAngleDeg();
        // With depth 44 mm, radius 3 mm and a 65° probe, the path is 44/cos65° − 3 ≈ 101.1 mm, and
        // the approach path at 57° is 44/cos57° − 3 ≈ 77.8 mm.
        double pathMm = HoleDepth() / Math.cos(Math.toRadians(angle)) - HoleRadius();
        double approachPathMm = HoleDepth() / Math.cos(Math.toRadians(angle - APPROACH_DEG))
                - HoleRadius();
        // The prism delay is converted to gate ticks with truncation and added to both ends of the
        // gate.
        int tprTicks = (int) (TrueTpr() * 0.2d);
        int beg = CalibrationGate.BegTicks(approachPathMm, V_HIGH) + tprTicks;
        // Length is the gate end minus beg. The end is the true path at the high speed, plus the
        // prism ticks, plus the extra that LenTicks allows for the drop to V_LOW and for the prism
        // slack.
        int len = CalibrationGate.BegTicks(pathMm, V_HIGH) + tprTicks
                + CalibrationGate.LenTicks(pathMm, V_LOW, V_HIGH, PrismSlackTicks() / 20d) - beg;
        return new int[] {beg, len};
    }

    /**
     * Records the sample, face and probe index together with the written gate and gain, which
     * makes StandStale false until one of them changes.
     */
    void WriteCatchStand() {
        int[] gate = CatchGateTicks();
        gateSample = scene.GetSample();
        gateFlipped = SampleFlipped(); gateProbeIndex = scene.GetProbeIndex();
        WriteSingleGateAndGain(gate[0], gate[1], StartGainDb(gateSample, gateFlipped, TrueAngleDeg()));
    }

    /**
     * Face flag: the small face for V2, or the flipped state for SO-2.
     */
    private boolean SampleFlipped() {
        return V2Sample() ? V2OnSmallFace() : scene.IsSo2Flipped();
    }

    /**
     * A stand is stale only for a transverse probe on a lesson sample whose sample, face or probe
     * index differs from what WriteCatchStand recorded. The -1 set by start, and by stepping back
     * to STAGE_SAMPLE, matches neither lesson sample 0 nor 5, so the stand gets written again.
     */
    private boolean StandStale() {
        SimSceneConstants.Probe probe = scene.GetProbe();
        return probe.transverse && OnLessonSample()
            && (scene.GetSample() != gateSample
                || SampleFlipped() != gateFlipped
                || scene.GetProbeIndex() != gateProbeIndex);
    }

    private double StartProbeXMm() {
        return V2Sample() ? (V2OnSmallFace() ? START_PROBE_X_V2_SMALL_MM : START_PROBE_X_V2_MM)
                : START_PROBE_X_MM;
    }

    @Override
    public String GetDecription() {
        // Checks run in priority order: recall, SO-2 direction, SO-2 flip, V2 face, V2 direction,
        // straight probe. The stage text, after the probe lock prefix, is shown only when none of
        // them applies.
        if (RecallActive()) return RecallText();
        if (So2DirHintActive()) return resources.getString(R.string.sim_so2_dir_hint);
        if (so2FlipHintActive) return SimText.Format(resources.getString(R.string.sim_l3_so2_flip_hint),
                HoleDepth(), SO2_FLIP_MIN_ANGLE_DEG, TrueAngleDeg());
        if (V2FaceHintActive()) return V2FaceHintText();
        if (V2DirHintActive()) return resources.getString(V2OnSmallFace()
                ? R.string.sim_v2_dir_hint_small : R.string.sim_v2_dir_hint);
        if (straightProbeHintActive) return resources.getString(R.string.sim_l3_stand_probe_straight);

        return ProbeLockPrefix() + StepText();
    }

    private String V2FaceHintText() {
        // The small-face hint shows the probe angle and the hole depth measured from the small
        // face; otherwise the learner is sent back to the other face.
        if (V2FaceHint() == V2_FACE_NEED_SMALL) {
            return SimText.Format(resources.getString(R.string.sim_v2_face_hint),
                    TrueAngleDeg(), 5.0, SimSceneConstants.V2HoleDepthFromSmallFaceMm());
        }
        return SimText.Format(resources.getString(R.string.sim_v2_face_back_hint), TrueAngleDeg());
    }

    @Override protected int ProbeLockNoteRes() { return R.string.sim_l3_probe_locked; }

    private String StandProbeText() {
        // Says whether the stand kept the learner's angle probe, replaced a straight probe with a
        // 65° one, or still holds a straight probe.
        if (StandReplacedStraightProbe()) return ReplacedProbeText();
        return resources.getString(scene.GetProbe().transverse
                ? R.string.sim_l3_stand_probe_kept : R.string.sim_l3_stand_probe_straight);
    }

    private String ReplacedProbeText() {
        return SimText.Format(resources.getString(R.string.sim_l3_stand_probe_replaced), START_PROBE_ANGLE_DEG);
    }

    private String StepText() {
        switch (stage) {
            case STAGE_SAMPLE:
                if (V2OnSmallFace()) return SimText.Format(resources.getString(R.string.sim_l3v_step0_small),
                        5.0, HoleDepth(), StandProbeText());
                if (V2Sample()) return SimText.Format(resources.getString(R.string.sim_l3v_step0),
                        5.0, 20.0, StandProbeText());
                return SimText.Format(resources.getString(R.string.sim_l3_step0), StandProbeText());
            case STAGE_GATE:
            case STAGE_CATCH:
                // In STAGE_GATE and STAGE_CATCH, the last retry hint replaces the collect prompt.
                switch (hint) {
                    case HINT_TOO_LOUD:
                        return resources.getString(R.string.sim_l3_retry_loud);
                    case HINT_TOO_QUIET:
                        return resources.getString(R.string.sim_l3_retry_quiet);
                    case HINT_DELTA:
                        return SimText.Format(resources.getString(R.string.sim_l3_retry_delta),
                                measuredAngleDeg, TrueAngleDeg());
                    case HINT_SPEED:
                        return SimText.Format(resources.getString(V2Sample() ? R.string.sim_l3v_retry_speed
                                : R.string.sim_l3_retry_speed), measuredAngleDeg, TrueAngleDeg());
                    case HINT_OFF_PEAK:
                        return resources.getString(R.string.sim_l3_retry_off_peak);
                    case HINT_PRISM:
                        // t_pr is kept in hundredths of a microsecond, so multiplying by 0.01
                        // gives µs with two decimals; MasterAngleDeg uses the same scale.
                        return SimText.Format(resources.getString(R.string.sim_l3_retry_prism),
                                measuredAngleDeg, TrueAngleDeg(), SimText.Device("%.2f", Uss().t_pr * 0.01f));
                    default:
                        if (V2OnSmallFace()) return SimText.Format(resources.getString(R.string.sim_l3v_collect_small),
                                5.0, HoleDepth());
                        if (V2Sample()) return SimText.Format(resources.getString(R.string.sim_l3v_collect),
                                5.0, 20.0);
                        return resources.getString(R.string.sim_l3_collect);
                }
            case STAGE_ENTER: {
                // alpha is a char holding tenths of a degree; multiplying by 0.1 gives degrees.
                char field = Uss().alpha;
                if (angleEmpty) return resources.getString(R.string.sim_l3_enter_empty);
                if (angleRetry) return SimText.Format(resources.getString(R.string.sim_l3_enter_retry),
                        SimText.Device("%.1f", field * 0.1f), ScaleAngleDeg());
                return SimText.Format(resources.getString(R.string.sim_l3_enter),
                        CATCH_SHARE_DEG, SimText.Device("%.1f", field * 0.1f));
            }
            default: {
                // поле угла хранится в десятых долях градуса
                char field = Uss().alpha;
                double need = TrueAngleDeg();
                // Difference in tenths between the field and the true angle: a field of 640
                // against 65.0° gives 10, which is within 50, so the near-miss phrase is chosen.
                long diff = Math.abs(field - Math.round(need * 10));
                String good = "";
                if (diff == 0) good = resources.getString(R.string.sim_l3_success_same);
                else if (diff <= Math.round(DIFF_PHRASE_LIMIT_DEG * 10)) good = resources.getString(R.string.sim_l3_success_diff);
                // Any space that comes before a line break in the formatted text is removed.
                return SimText.Format(resources.getString(R.string.sim_l3_success),
                        SimText.Device("%.1f", field * 0.1f), need, good)
                        .replace(" \n", "\n");
            }
        }
    }

    @Override
    protected boolean LessonButtonVisible() {
        // The button appears from STAGE_CATCH on; it is hidden during recall and while a face,
        // flip or straight-probe hint blocks the step.
        if (RecallActive()) return false;
        return !V2FaceBlocksStep()
            && !so2FlipHintActive && !straightProbeHintActive && stage >= STAGE_CATCH;
    }

    @Override protected String LessonButtonText() {
        return stage >= STAGE_DONE ? resources.getString(R.string.sim_lesson_btn_done)
                : resources.getString(R.string.sim_lesson_btn_ready);
    }

    @Override public int StepCount() { return StepsThrough(STAGE_DONE); }

    @Override
    protected void OnStepBack(int step) {
        // Stepping back unlocks the probe and clears the hint and angle-field flags. Only a step
        // back to STAGE_SAMPLE forgets the gate stand, so that the stand is written again.
        UnlockProbe(); hint = HINT_NONE;
        angleCleared = false; angleRetry = false; angleEmpty = false; angleShown = 0;

        straightProbeHintActive = false;
        if (step == STAGE_SAMPLE) gateSample = -1;
    }

    @Override
    protected void AcceptStepDescription() {
        // At STAGE_SAMPLE the intro stand is written if it is stale, otherwise state becomes 1.
        // STAGE_GATE writes the gate, and STAGE_CATCH clears earlier echoes before new ones are
        // collected.
        switch (stage) {
            case STAGE_SAMPLE:
                if (!IntroStandWritten(1)) state = 1;
                break;
            case STAGE_GATE:
                WriteCatchStand();
                break;
            case STAGE_CATCH:
                ResetCollected();
                state = 6;
                break;
            case STAGE_ENTER:
                // The first acceptance at STAGE_ENTER only clears the angle field and leaves state
                // at 2, so AcceptSetParam can move on; a later acceptance sets state 6.
                if (!angleCleared) {
                    angleCleared = true;
                    ClearAngleField();
                    return;
                }
                state = 6;
                break;
            default:
                state = 6;
                break;
        }
    }

    @Override
    public boolean AcceptSetParam() {
        // Acts only in state 2, which ClearAngleField is one source of; at STAGE_GATE this is the
        // point where the lesson enters STAGE_CATCH.
        if (state != 2) return false;
        switch (stage) {
            case STAGE_SAMPLE: state = introStandReturnState; break;
            case STAGE_GATE: stage = STAGE_CATCH; state = 0; break;
            case STAGE_ENTER: state = 6; break;
            default: state = 1; break;
        }
        return true;
    }

    @Override
    protected void LessonAcceptUser() {
        // After STAGE_DONE the recall question is started once; any later press sets state 8.
        if (stage >= STAGE_DONE) {
            if (StartRecallOnce(RECALL_TAB)) {
                state = 0;
                return;
            }
            state = 8;
            return;
        }
        // Presses are ignored while a face, flip or straight-probe hint is up; calling
        // StraightProbeGate here also updates its hint flag.
        if (V2FaceBlocksStep() || so2FlipHintActive || straightProbeHintActive || StraightProbeGate()) return;
        if (stage == STAGE_ENTER) {
            JudgeAngleField();
            return;
        }
        if (stage != STAGE_CATCH) return;
        DeviceParams.par_us_t uss = Uss();
        // The first collected echo is judged: a clipped echo means the gain is too high, and a
        // missing echo or one below ECHO_MIN_LEVEL means too quiet.
        if (collectedAny && collected[0].ampl >= CLIP_AMPL) {
            hint = HINT_TOO_LOUD; state = 0;
            return;
        }
        if (!collectedAny || collected[0].ampl < ECHO_MIN_LEVEL) {
            hint = HINT_TOO_QUIET; state = 0;
            return;
        }
        // время эха в мкс
        double echoUs = collected[0].time * 0.00625;
        // Angle as the device would compute it from its own speed cc and prism delay; NaN means
        // the path does not exceed the hole depth, and that case is also treated as too quiet.
        double angle = MasterAngleDeg(echoUs, uss.cc, uss.t_pr, HoleDepth(), HoleRadius());
        if (Double.isNaN(angle)) {
            hint = HINT_TOO_QUIET; state = 0;
            return;
        }
        measuredAngleDeg = angle;
        boolean fits = Math.abs(angle - TrueAngleDeg()) <= ANGLE_TOLERANCE_DEG
                && Math.abs(ScaleAngleDeg() - measuredAngleDeg) <= ANGLE_TOLERANCE_DEG;
        // If the echo was the real peak by the true speed and prism delay, the miss comes from the
        // device settings. The hint is then HINT_SPEED when RetryHint says so, and HINT_PRISM in
        // every other case.
        if (!fits && CatchHeld(echoUs)) {
            hint = RetryHint(uss.cc, uss.t_pr, TrueSpeed(), TrueTpr(), TrueAngleDeg(), HoleDepth(),
                    HoleRadius()) != HINT_SPEED ? HINT_PRISM : HINT_SPEED;
            state = 0;
            return;
        }
        // The measured angle is right but the scale angle, taken from the probe position, differs
        // from it by more than 2°.
        if (Math.abs(measuredAngleDeg - TrueAngleDeg()) <= ANGLE_TOLERANCE_DEG) {
            if (Math.abs(ScaleAngleDeg() - measuredAngleDeg) > ANGLE_TOLERANCE_DEG) {
                hint = HINT_OFF_PEAK; state = 0;
                return;
            }
            // A good catch locks the probe and enters STAGE_ENTER with the field flags reset, so
            // the first acceptance there clears the field.
            LockProbe();
            hint = HINT_NONE;
            angleCleared = false; angleRetry = false; angleShown = 0;
            stage = STAGE_ENTER; state = 0;
            return;
        }
        // Any other miss gets its hint from RetryHint, based on the device settings alone.
        hint = RetryHint(uss.cc, uss.t_pr, TrueSpeed(), TrueTpr(), TrueAngleDeg(), HoleDepth(), HoleRadius());
        state = 0;
    }

    // Максимум пойман верно: угол, пересчитанный по истинным скорости и задержке в призме,
    // стоит на шкале и не расходится с эталоном из-за одной лишь дельты.
    private boolean CatchHeld(double echoUs) {
        // Recomputes the angle with the true speed and prism delay; the echo was at the peak only
        // if this angle matches the scale within 1°. The catch holds if that angle also matches
        // the true angle within 1°, or if RetryHint blames anything other than HINT_DELTA.
        double angle = MasterAngleDeg(echoUs, TrueSpeed(), TrueTpr(), HoleDepth(), HoleRadius());
        if (Double.isNaN(angle) || Math.abs(ScaleAngleDeg() - angle) > CATCH_SHARE_DEG) return false;
        if (Math.abs(angle - TrueAngleDeg()) <= CATCH_SHARE_DEG) return true;
        DeviceParams.par_us_t uss = Uss();
        return RetryHint(uss.cc, uss.t_pr, TrueSpeed(), TrueTpr(), TrueAngleDeg(), HoleDepth(),
                HoleRadius()) != HINT_DELTA;
    }

    static int RetryHint(int cc, int tpr, int trueCc, int trueTpr, double angleDeg, double depthMm, double radiusMm) {
        // A device speed above 4000 m/s gives HINT_SPEED at once. Otherwise the angle the device
        // would show at the real peak is checked: NaN or more than TARGET_ZONE_DEG off gives
        // HINT_PRISM, and inside that band gives HINT_DELTA.
        if (cc > 4000) return HINT_SPEED;
        double peak = AngleAtTruePeakDeg(cc, tpr, trueCc, trueTpr, angleDeg, depthMm, radiusMm);
        if (Double.isNaN(peak) || Math.abs(peak - angleDeg) > TARGET_ZONE_DEG) return HINT_PRISM;
        return HINT_DELTA;
    }

    // угол, который прибор покажет на истинном максимуме эха
    static double AngleAtTruePeakDeg(int cc, int tpr, int trueCc, int trueTpr, double angleDeg,
                                     double depthMm, double radiusMm) {
        // Builds the peak time from the true settings and reads it back with the device settings;
        // with equal settings the angle comes back unchanged. With depth 44, radius 3, 65°, true
        // speed 3260 and zero delays, the path is 101.1 mm and the peak is 31.0 µs; a device speed
        // of 3100 reads this back as about 63.7°.
        double pathMm = depthMm / Math.cos(Math.toRadians(angleDeg)) - radiusMm;
        double peakUs = trueTpr * 0.01d + pathMm / (trueCc * 1e-3d);
        return MasterAngleDeg(peakUs, cc, tpr, depthMm, radiusMm);
    }

    static double MasterAngleDeg(double echoUs, int cc, int tpr, double depthMm, double radiusMm) {
        // Distance from echo time: the time minus the prism delay, times the speed in mm/µs, plus
        // the radius to reach the hole centre. acos(depth/path) gives the angle, and no angle
        // exists when depth ≥ path.
        double masterPath = (echoUs - tpr * 0.01d) * cc * 1e-3d + radiusMm;
        if (depthMm >= masterPath) return Double.NaN;
        return Math.toDegrees(Math.acos(depthMm / masterPath));
    }

    int RetryHintShown() { return hint; }

    /**
     * Angle from the probe position: atan of the horizontal offset to the hole over its depth, so
     * an offset of 94.4 mm at a depth of 44 mm gives about 65°. Returns 0 when there is no hole or
     * its depth is not positive.
     */
    double ScaleAngleDeg() {
        SimSceneConstants.Reflector hole = AngleRefHole();
        if (hole == null || hole.depthMm <= 0) return 0;
        return Math.toDegrees(Math.atan((scene.GetProbeX() - hole.xMm) / hole.depthMm));
    }

    boolean ProbeAtTarget() {
        return Math.abs(ScaleAngleDeg() - TrueAngleDeg()) <= TARGET_ZONE_DEG;
    }

    private void ClearAngleField() {
        // The field is set to 0 together with cosine 1 and sine 0, so all three stay consistent
        // with 0°, before the change bit is set.
        Uss().alpha = 0;
        angleShown = 0; angleRetry = false;

        dev_par.curr_cos_alpha = 1;
        dev_par.curr_sin_alpha = 0;

        // отметить изменение угла
        dev_par.change_flag |= 0x400000;
        // State 2 lets AcceptSetParam move STAGE_ENTER on to state 6.
        state = 2;
    }

    private void JudgeAngleField() {
        // Judges the field on a button press: 0 means empty, and a value more than 1° from the
        // scale sets retry. Only a fitting value unlocks the probe and reaches STAGE_DONE.
        char alpha = Uss().alpha;
        angleShown = alpha;
        angleEmpty = alpha == 0;
        angleRetry = !angleEmpty && !AngleFieldFits(alpha);
        if (!angleEmpty && !angleRetry) {
            UnlockProbe();
            stage = STAGE_DONE;
        }
        state = 0;
    }

    private void WatchAngleField() {
        char alpha = Uss().alpha;
        // Runs on every frame in STAGE_ENTER and STAGE_DONE but reacts only to a changed field. It
        // clears the empty and retry flags once the new value allows it, and it never advances the
        // stage.
        if (alpha == angleShown) return;
        angleShown = alpha;
        if (alpha != 0) angleEmpty = false;
        if (angleRetry && AngleFieldFits(alpha)) angleRetry = false;
        state = 0;
    }

    private boolean AngleFieldFits(int value) {
        return Math.abs(value * 0.1d - ScaleAngleDeg()) <= ANGLE_FIELD_TOLERANCE_DEG;
    }

    boolean AngleEmptyActive() { return angleEmpty; }
    boolean AngleRetryActive() { return angleRetry; }

    @Override
    protected Stand LessonStand() {
        // Builds a V2 stand when sample 5 is chosen, otherwise an SO-2 stand on sample 0. The V2
        // face follows the current probe angle when the probe is transverse, else the 65° start
        // angle; V2Face(false) is added only when the small face is not needed.
        int sample = scene.GetSample();
        if (sample == 5) {
            Stand stand = new Stand().V2Dir(false).Freq(2.5)
                    .ObliqueInsteadOfStraight(START_PROBE_ANGLE_DEG)
                    .ProbeX(START_PROBE_X_V2_MM).ProbeXV2Small(START_PROBE_X_V2_SMALL_MM).Ray(true);
            SimSceneConstants.Probe probe = scene.GetProbe();
            boolean smallFace = V2SmallFaceFor(probe.transverse ? probe.angleDeg : START_PROBE_ANGLE_DEG);
            return smallFace ? stand : stand.V2Face(false);
        }
        return new Stand().Sample(0).So2(false, false).Freq(2.5)
                .ObliqueInsteadOfStraight(START_PROBE_ANGLE_DEG).ProbeX(START_PROBE_X_MM).Ray(true);
    }

    @Override public int[] LessonSamples() {
        return new int[] {0, 5};
    }

    @Override
    protected HighlightSpec LessonHighlightSpec() {
        switch (stage) {
            case STAGE_SAMPLE:
                return HighlightStandPanel("Урок «Угол ввода»: панель стенда");
            case STAGE_GATE:
            case STAGE_CATCH:
                return HighlightScene("Урок «Угол ввода»: поиск максимума по шкале");
            case STAGE_ENTER:
            default:
                return HighlightSpec.withNavigation(MenuTab.PROBE, Ids(R.id.alpha),
                        "Урок «Угол ввода»: поле угла");
        }
    }

    private static boolean V2SmallFaceFor(double angleDeg) {
        return !SimSceneConstants.V2AngleOnBigFace(angleDeg);
    }

    /**
     * Face the lesson wants: for a transverse probe, the face its angle calls for; otherwise, the
     * V2 flip already set in the scene.
     */
    private boolean V2FaceWanted() {
        SimSceneConstants.Probe probe = scene.GetProbe();
        return probe.transverse ? V2SmallFaceFor(probe.angleDeg) : scene.IsV2Flipped();
    }

    private boolean V2FaceBlocksStep() {
        return V2FaceHintActive() && stage < STAGE_DONE;
    }

    private boolean CatchStandStale() {
        return (stage == STAGE_CATCH || stage == STAGE_ENTER) && StandStale();
    }

    /**
     * Writes the stand only at STAGE_SAMPLE, only after the device snapshot and only when the
     * stand is stale. It stores the caller's state for AcceptSetParam and moves the probe to its
     * start.
     */
    private boolean IntroStandWritten(int returnState) {
        if (stage == STAGE_SAMPLE && DeviceSnapshotTaken() && StandStale()) {
            introStandReturnState = returnState;
            WriteCatchStand();
            scene.SetProbeX(StartProbeXMm());
            return true;
        }
        return false;
    }

    private boolean IntroStandCurrent() {
        return scene.GetProbe().transverse && OnLessonSample() && !StandStale();
    }

    private void IntroStandOnFrame(EhogramData ehogram) {
        // Acts per frame only when an echogram is present, the step-done mark is not armed, and
        // state is 1 or 6.
        if (ehogram != null && !StepDoneArmed() && (state == 1 || state == 6)) {
            IntroStandWritten(state);
        }
    }

    @Override
    protected void OnIntroAccepted() {
        // The intro acceptance is disarmed when the stand no longer matches the scene.
        if (!IntroStandCurrent()) DisarmStepDone();
    }

    // Перевёрнутый СО-2 годится только для преобразователя от SO2_FLIP_MIN_ANGLE_DEG.
    private boolean So2FlipGate() {
        SimSceneConstants.Probe probe = scene.GetProbe();
        // The hint is needed only before STAGE_DONE, for a transverse probe below 70° on a flipped
        // SO-2. Any change of the flag resets state to 0.
        boolean need = stage < STAGE_DONE
                && scene.GetSample() == 0 && scene.IsSo2Flipped()
                && probe.transverse && probe.angleDeg < SO2_FLIP_MIN_ANGLE_DEG;
        if (need != so2FlipHintActive) { so2FlipHintActive = need; state = 0; }
        return need;
    }

    boolean So2FlipHintActive() { return so2FlipHintActive; }

    // На этапах поиска и ввода нужен наклонный преобразователь.
    private boolean StraightProbeGate() {
        // Any change of the straight-probe flag resets state to 0, as in So2FlipGate.
        boolean need = (stage == STAGE_CATCH || stage == STAGE_ENTER)
                && !scene.GetProbe().transverse;
        if (need != straightProbeHintActive) {
            straightProbeHintActive = need; state = 0;
        }
        return need;
    }

    boolean StraightProbeHintActive() { return straightProbeHintActive; }

    private void HintFollowsProbe() {
        int idx = scene.GetProbeIndex();
        // The first call during a hint compares against the probe the gate was written for, and
        // later calls compare against the last probe seen. A swap is marked, and in STAGE_CATCH or
        // STAGE_ENTER the probe is moved to its start.
        int prev = hintProbeIndex < 0 ? gateProbeIndex : hintProbeIndex;
        hintProbeIndex = idx;
        if (idx == prev) return;
        hintProbeChanged = true;
        state = 0;
        if (stage == STAGE_CATCH || stage == STAGE_ENTER) scene.SetProbeX(StartProbeXMm());
    }

    private void HintGone() {
        // When the hint clears after a swap in STAGE_CATCH, the probe goes to its start once more;
        // tracking is then reset.
        if (hintProbeChanged && stage == STAGE_CATCH) scene.SetProbeX(StartProbeXMm());
        hintProbeChanged = false;
        hintProbeIndex = -1;
    }

    @Override
    protected void ProcessLessonConditions(EhogramData ehogram) {
        // Gates run in priority order, and any gate that returns true ends the work for this
        // frame.
        if (So2DirGate()) return;
        if (So2FlipGate()) {
            HintFollowsProbe(); IntroStandReady(false); return;
        }

        // Before STAGE_DONE the wanted face is checked; from STAGE_DONE on, the current V2 flip is
        // checked instead.
        if (V2FaceGate(stage < STAGE_DONE ? V2FaceWanted() : scene.IsV2Flipped())) {
            HintFollowsProbe(); IntroStandReady(false);
            IntroStandOnFrame(ehogram);
            return;
        }
        HintGone();
        if (V2DirGate()) return;
        // Captured before StraightProbeGate updates the flag, so a true value here, with the gate
        // now passing, means the straight-probe hint has just cleared.
        boolean straightBreaksFinish = straightProbeHintActive;
        if (StraightProbeGate()) return;
        // A changed stand in STAGE_CATCH or STAGE_ENTER, or a just-cleared straight-probe hint,
        // sends the lesson back to STAGE_GATE with the probe at its start, so the gate is written
        // again.
        if (CatchStandStale() || straightBreaksFinish) {
            OnStepBack(STAGE_GATE);
            scene.SetProbeX(StartProbeXMm());
            stage = STAGE_GATE; state = 0;
            return;
        }
        switch (stage) {
            case STAGE_SAMPLE: {
                SimSceneConstants.Probe probeSample = scene.GetProbe();
                // A flipped SO-2 is a problem only below SO2_FLIP_MIN_ANGLE_DEG.
                boolean so2Flipped = scene.IsSo2Flipped() && !(probeSample.angleDeg >= SO2_FLIP_MIN_ANGLE_DEG);
                boolean so2Ok = !(scene.GetSample() == 0 && so2Flipped);
                // V2 is not accepted while its direction is set to the right.
                boolean v2Ok = !(scene.GetSample() == 5 && scene.IsV2DirRight());
                IntroStandReady(OnLessonSample() && so2Ok && v2Ok
                    && probeSample.transverse && IntroStandCurrent());
                IntroStandOnFrame(ehogram);
            }
            break;

            case STAGE_CATCH: {
                // Frames are collected only while the scale angle is within 2° of the true angle.
                if (ProbeAtTarget()) CollectFrame(ehogram);
            }

            break;
            case STAGE_ENTER: {
                // In STAGE_ENTER the probe is held in place while the angle field is watched.
                HoldProbe();
                WatchAngleField();
            }

            break;
            case STAGE_DONE: {
                WatchAngleField();
            }

            break;

            default: break;
        }
    }

    private String RecallText() {
        // Uses the speed clue and switches to the wrong-answer text after a wrong tab is chosen.
        String clue = resources.getString(R.string.sim_recall_clue_speed);
        return SimText.Format(resources.getString(RecallWrongAnswer()
                ? R.string.sim_recall_wrong : R.string.sim_recall_ask), clue);
    }

    @Override
    public void OnMenuTabSelected(MenuTab tab) {
        // A tab choice counts as a recall answer only while recall is active.
        if (RecallActive()) AnswerRecall(tab);
    }

    @Override
    protected boolean LessonAllows(ScenarioAction action) {
        // AUTO80 is the only scenario action this lesson allows.
        return action == ScenarioAction.AUTO80;
    }

    @Override protected int IntroNextStage() { return STAGE_GATE; }

    @Override public int LearnedParams() { return 8; }

    @Override
    protected boolean StandRebuildsOnSampleChange() { return true; }

    @Override protected boolean StepBackSupported() { return true; }

    /**
     * STAGE_GATE is the only technical stage; its acceptance just writes the gate and start gain.
     */
    @Override
    protected boolean TechnicalStage(int stage) { return stage == STAGE_GATE; }
}
