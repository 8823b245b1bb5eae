/*
 * Runs a step-by-step simulator lesson on top of the base scenario. Each frame enters
 * ProcessConditions: on the first non-null frame it snapshots the device settings, merges and
 * writes the saved probe setup, sets the depth scale and rebuilds the stand, then hands the frame
 * to the subclass's ProcessLessonConditions. Subclasses move through integer stages, while the
 * shared stage and state fields drive the text. Setting state to 0 makes the step description be
 * read again, and rereadRestoreState picks the state that Enter resumes. Arming, back-step holds,
 * denials, probe lock, clipping and V2/SO2 hints all re-enter the text this way, and end(false)
 * restores the scene before the device snapshot.
 */
package com.syvador.velograph_ii;

import android.content.res.Resources;

import com.syvador.velograph_ii.phoneui.LessonAreaPolicy;

import java.util.ArrayList;
import java.util.List;

// Базовый сценарий-урок поверх модели сим-режима (SimScene). Обучает работе с реальным
// меню прибора. При старте запоминает настройки прибора и стенд, при завершении без
// сохранения возвращает их обратно.
public abstract class SimLessonScenario extends AbstractScenario {

    /**
     * Sentinel returned by StepBackTarget and kept in backHoldStage when no return is possible or
     * no step is being held.
     */
    public static final int NO_STEP_BACK = -1;

    // IntroNextStage() без интро-шага
    protected static final int NO_INTRO_STEP = -1;

    /**
     * Marks armedStage as not armed; StepDoneArmed compares it with stage, so it must differ from
     * every stage a lesson uses.
     */
    private static final int NO_ARMED_STAGE = -1;
    /**
     * Tolerance for HoldProbe: the probe may drift up to 0.2 mm from the locked X before it is
     * snapped back.
     */
    private static final double PROBE_LOCK_EPS_MM = 0.2;

    /**
     * Both collected strobe slots are allocated here, so CollectFrame can copy into them without
     * null checks.
     */
    SimLessonScenario(Resources res, SimScene scene) {
        super(res);
        this.scene = scene;
        for (int i = 0; i < 2; ++i) collected[i] = new StrobData();
    }

    /**
     * These three are final, so every subclass counts as a simulator lesson and permissions always
     * route through LessonAllows, which by default denies everything.
     */
    @Override
    public final boolean IsSimLesson()                    { return true; }
    @Override
    public final boolean ActionAllowed(ScenarioAction a)  { return LessonAllows(a); }
    @Override
    public final boolean Auto80Allowed()                  { return ActionAllowed(ScenarioAction.AUTO80); }

    /**
     * Maps a denied action to its explanation text; an action without one yields 0, which
     * ActionDeniedReason turns into an empty string.
     */
    protected int DeniedReasonRes(ScenarioAction a) {
        switch (a) {
            case AUTO80:
                return R.string.sim_lesson_deny_auto80;
            case CALIBRATION_WIZARD:
                return R.string.sim_lesson_deny_calibration;
            case AUTO_THICKNESS:
                return R.string.sim_lesson_deny_auto_thickness;
            case SETTINGS_LOAD:
                return R.string.sim_lesson_deny_settings_load;
            case SETTINGS_SAVE:
                return R.string.sim_lesson_deny_settings_save;
            case PROPERTIES:
                return R.string.sim_lesson_deny_properties;
            case OTHER_MENU:
                return R.string.sim_lesson_deny_other_menu;
            default:
                return 0;
        }
    }

    @Override
    public String ActionDeniedReason(ScenarioAction a) {
        // Empty when there is no text id or no resources attached, so callers can test the reason
        // for emptiness.
        int id = DeniedReasonRes(a);
        return (id == 0 || resources == null) ? "" : resources.getString(id);
    }

    // Отказ показывается вместо текста шага; после Enter текст шага вычитывается заново
    @Override
    public final void NoteActionDenied(ScenarioAction a) {
        // Only when a step is in progress (state non-zero) is its state saved and marked as coming
        // from a denial, so Enter restores it and DenialRestoredState reports true; with state
        // already 0 nothing is saved.
        deniedReason = ActionDeniedReason(a);
        if (state != 0) {
            rereadRestoreState = state;
            rereadFromDenial = true;
            state = 0;
        }
    }

    /**
     * Empty once Enter has been pressed, StepBack has run or start has reset it.
     */
    @Override
    public final String PendingDeniedReason() { return deniedReason; }

    // Enter на пояснении: при повторной вычитке возвращает сохранённое состояние шага
    @Override
    public final void AcceptDecription() {
        // One-shot notes are cleared first, so the reread text shows neither the denial nor the
        // probe-lock note.
        deniedReason = "";
        denialRestored = false;
        probeLockNote = false;
        // Records the sample and V2 face the intro text was shown for; IntroStandReady compares
        // against them to detect stale text.
        if (IntroStep()) {
            introTextSample = scene.GetSample();
            introTextV2Small = V2OnSmallFace();
        }
        // A pending reread is consumed once; the denial flag is set only when that reread came
        // from a denial, otherwise the subclass's normal Enter handling runs.
        if (rereadRestoreState >= 0) {
            state = rereadRestoreState;
            rereadRestoreState = -1;
            denialRestored = rereadFromDenial;
            rereadFromDenial = false;
        } else {
            AcceptStepDescription();
        }
    }

    // Обычная обработка Enter базового класса
    protected void AcceptStepDescription() { super.AcceptDecription(); }

    // Условие завершения текущего шага выполнено и ждёт подтверждения
    protected final boolean StepDoneArmed() { return armedStage == stage; }

    /**
     * Package-level alias of StepDoneArmed for callers outside the subclasses.
     */
    final boolean ReadyArmed() { return StepDoneArmed(); }

    /**
     * Idempotent per stage: the first time the step's condition holds, the description is reread
     * and Enter resumes in state 6; later calls on the same stage do nothing.
     */
    protected final void ArmStepDone() {
        if (armedStage == stage) return;
        armedStage = stage;
        RereadStep(6);
    }

    // Условие завершения шага перестало выполняться
    protected final void DisarmStepDone() {
        // Only undoes an arm made on the current stage; disarming rereads the text and Enter
        // resumes in state 1.
        if (armedStage != stage) return;
        armedStage = NO_ARMED_STAGE;
        RereadStep(1);
    }

    // Тихий сброс готовности без повторной вычитки
    protected final void ForgetStepDone() {
        if (armedStage == stage) armedStage = NO_ARMED_STAGE;
    }

    // При готовности шага переходит на стадию newStage
    protected final boolean AcceptArmedStep(int newStage) {
        // Returns false and leaves the stage untouched unless the current stage is armed, so it
        // can be called unconditionally.
        if (!StepDoneArmed()) return false;
        armedStage = NO_ARMED_STAGE;
        // Незавершённая вычитка отказа относится к покинутому шагу
        rereadRestoreState = -1;
        rereadFromDenial = false;
        // state 0 makes the new stage's description be read first.
        stage = newStage;
        state = 0;
        return true;
    }

    // Интро-шаг: стадия 0 урока, у которого задан IntroNextStage()
    protected final boolean IntroStep() { return stage == 0 && IntroNextStage() != NO_INTRO_STEP; }

    // Готовность стенда на интро-шаге; при смене образца или грани V2 под пояснением
    // текст вычитывается заново
    protected final void IntroStandReady(boolean ready) {
        // Only acts on the intro step. If the text is already past reading and the sample or V2
        // face differs from what AcceptDecription recorded, it is reread in place and the current
        // state is kept for after Enter.
        if (!IntroStep()) return;
        if (ready) ArmStepDone(); else DisarmStepDone();
        if (state != 0 && (scene.GetSample() != introTextSample
                || V2OnSmallFace() != introTextV2Small)) RereadStep(state);
    }

    /**
     * True when the scene's current sample is among the lesson's samples, as judged by
     * SimSceneController.SampleListed.
     */
    protected final boolean OnLessonSample() {
        return SimSceneController.SampleListed(LessonSamples(), scene.GetSample());
    }

    @Override
    public final boolean UserButtonVisible() {
        // Priority order: a held step whose condition is met always shows the button, the intro
        // step shows it only once armed, and otherwise the subclass decides.
        if (BackHoldReady()) return true;
        if (IntroStep()) return StepDoneArmed();
        return LessonButtonVisible();
    }

    protected boolean LessonButtonVisible() { return super.UserButtonVisible(); }
    @Override
    public final String GetUserButtonText() {
        // Both the intro step and a satisfied back-hold use the generic Next label, matching the
        // first two branches of AcceptUser.
        if (IntroStep() || BackHoldReady()) return resources.getString(R.string.scen_next);
        return LessonButtonText();
    }
    protected String LessonButtonText() { return super.GetUserButtonText(); }

    @Override
    public final void AcceptUser() {
        // The hold is released before AdvanceHeldStep, so the following stage is not treated as
        // held; this branch wins over the intro branch.
        if (BackHoldReady()) {
            backHoldStage = NO_STEP_BACK;
            backHoldMet = false;
            AdvanceHeldStep();
            return;
        }
        // On the intro step the button does nothing until armed; OnIntroAccepted runs before the
        // stage change, so it still sees stage 0.
        if (IntroStep()) {
            if (StepDoneArmed()) {
                OnIntroAccepted();
                AcceptArmedStep(IntroNextStage());
            }
            return;
        }
        LessonAcceptUser();
    }

    protected void LessonAcceptUser() { super.AcceptUser(); }

    // Повторная вычитка пояснения шага; после Enter шаг продолжается в состоянии restoreState
    private void RereadStep(int restoreState) {
        rereadRestoreState = restoreState;
        // A plain reread never counts as a denial, even if one was pending.
        rereadFromDenial = false;
        state = 0;
    }

    /**
     * Default advance after a held step: go to stage + 1 from its description; lessons whose next
     * stage differs override it.
     */
    protected void AdvanceHeldStep() { ++stage; state = 0; }

    // Техническая стадия не нумеруется и входит в соседний обучающий шаг
    protected boolean TechnicalStage(int stage) { return false; }
    /**
     * A stage reported as irreversible blocks StepBack both from it and into it (see
     * StepBackTarget).
     */
    protected boolean IrreversibleStage(int stage) { return false; }

    /**
     * Walks back over preceding technical stages to where the visible step begins. Example: with
     * stages 2 and 3 technical, stage 4 goes 4 → 3 → 2 and stops because stage 1 is not technical.
     */
    private int StepEntryStage(int stage) {
        while (stage > 0 && TechnicalStage(stage - 1)) --stage;
        return stage;
    }

    public final int StepBackTarget() {
        // No return while a recall question is pending, on or past the last counted step, or from
        // the first step.
        if (!StepBackSupported() || RecallActive()) return NO_STEP_BACK;
        if (StepNumber() >= StepCount()) return NO_STEP_BACK;
        // Example with the defaults (no technical stages, PreviousStage = stage − 1): stage 3
        // gives entry 3, previous 2, target 2.
        int entry = StepEntryStage(stage);
        if (entry <= 0) return NO_STEP_BACK;
        int previous = PreviousStage(entry);
        if (previous < 0) return NO_STEP_BACK;
        int target = StepEntryStage(previous);
        // All four stages involved are checked, so a step cannot be re-entered across an
        // irreversible stage on either side.
        if (IrreversibleStage(stage) || IrreversibleStage(entry)
                || IrreversibleStage(previous) || IrreversibleStage(target))
            return NO_STEP_BACK;
        return target;
    }

    @Override public final boolean StepBackVisible() {
        // Hidden in state 2, the state WriteSingleGateAndGain sets after writing device
        // parameters.
        return state != 2 && StepBackTarget() != NO_STEP_BACK;
    }

    @Override public final boolean StepBack() {
        int from = state;
        // Accepted only from states 1, 5, 6 or 7; while the text is being read (state 0) or in any
        // other state it refuses.
        if (from != 1 && from != 5 && from != 6 && from != 7) return false;
        int target = StepBackTarget();
        if (target == NO_STEP_BACK) return false;
        // Per-step flags, notes and the collected maximum are cleared, so nothing from the later
        // stage carries into the re-entered one.
        armedStage = NO_ARMED_STAGE;
        rereadRestoreState = -1;
        rereadFromDenial = false;
        denialRestored = false;
        deniedReason = "";
        probeLockNote = false;
        clipStage = NO_CLIP_STAGE;
        ResetCollected();
        // Вернувшись назад, шаг ждёт подтверждения Enter, когда его условие снова выполнится
        backHoldStage = target;
        backHoldMet = false;
        stage = target;
        state = 0;
        // The subclass hook runs last, after stage and state are already set to the target.
        OnStepBack(target);
        return true;
    }

    final boolean BackHoldReady() {
        // True only after CloseByCondition has seen the condition met on the held step; comparing
        // with the entry stage lets technical stages inside that step count too.
        return backHoldMet && backHoldStage == StepEntryStage(stage);
    }

    // На шаге, куда вернулись кнопкой «Назад», выполненное условие не закрывает шаг,
    // а ждёт подтверждения Enter
    protected final boolean CloseByCondition(boolean condition, EhogramData frame) {
        // Outside a held step the condition passes straight through and closes the step as usual.
        boolean held = this.backHoldStage != NO_STEP_BACK && backHoldStage == StepEntryStage(stage);
        if (!held) return condition;
        // Without a frame nothing is evaluated and the step stays open.
        if (frame == null) return false;
        // On a held step the result is always false: meeting the condition arms Enter (reread,
        // resume in state 6), and losing it drops the hold, rereading with state 1 only if it had
        // been met. Example: met, then lost → hold cleared, and the next time the condition holds
        // it closes the step normally.
        if (condition) {
            if (!backHoldMet) {
                backHoldMet = true;
                RereadStep(6);
            }
        } else {
            boolean was = backHoldMet;
            backHoldStage = NO_STEP_BACK;
            backHoldMet = false;
            if (was) RereadStep(1);
        }
        return false;
    }

    @Override public final int StepNumber() {
        // Технические стадии не нумеруются
        int n = stage + 1;
        // Example: stage 3 with stage 1 technical gives n = 4 and technical = 1, so step 3.
        int technical = 0;
        for (int i = 0; i < stage; ++i) {
            if (TechnicalStage(i)) ++technical;
        }
        return n - technical;
    }
    /**
     * Counts through the given stage inclusive, so a technical stage there is subtracted too.
     * Example: stage 3 with stages 1 and 3 technical gives 4 − 2 = 2.
     */
    protected final int StepsThrough(int stage) {
        int n = stage + 1;
        int technical = 0;
        for (int i = 0; i <= stage; ++i) {
            if (TechnicalStage(i)) ++technical;
        }
        return n - technical;
    }

    final boolean DenialRestoredState() { return denialRestored; }

    // Фиксация положения ПЭП на шаге
    protected final void LockProbe() {
        // Records the current probe X as the position HoldProbe enforces; a new lock clears any
        // old note.
        lockedProbeX = scene.GetProbeX();
        probeLocked = true;
        probeLockNote = false;
    }
    protected final void UnlockProbe() {
        probeLocked = false;
        probeLockNote = false;
    }
    protected final void HoldProbe() {
        // Snaps back only beyond PROBE_LOCK_EPS_MM. Example: locked at 40.0, a move to 40.15
        // stays, while 40.3 is reset to 40.0 and the text is reread with the note.
        if (probeLocked && Math.abs(scene.GetProbeX() - lockedProbeX) > PROBE_LOCK_EPS_MM) {
            scene.SetProbeX(lockedProbeX);
            // Показать заметку о фиксации и вычитать шаг заново
            probeLockNote = true;
            state = 0;
        }
    }

    final boolean ProbeLocked() { return probeLocked; }

    protected final String ProbeLockPrefix() {
        // Empty unless a note is pending and the subclass supplies a text id; the two newlines
        // separate the note from the step text it is prefixed to.
        int id = ProbeLockNoteRes();
        return (!probeLockNote || id == 0 || resources == null)
                ? "" : resources.getString(id) + "\n\n";
    }

    final int CollectedPeak() {
        // First-strobe amplitude of the best collected frame, or 0 when nothing has been collected
        // since the last reset.
        return collectedAny ? collected[0].ampl : 0;
    }

    final boolean ProbeLockNoteActive() { return probeLockNote; }

    /**
     * A pending request to move the menu to a neutral tab; whoever acts on it clears it through
     * ClearRequestedMenuTab.
     */
    @Override public final MenuTab RequestedMenuTab() { return neutralRequest; }
    @Override public final void ClearRequestedMenuTab() { neutralRequest = null; }

    // Вкладка, которую спрашивает опрос
    protected MenuTab RecallAskedTab() { return recallExpected; }

    // Нейтральная вкладка, на которую уводится меню перед опросом
    protected MenuTab NeutralTabBeforeRecall(MenuTab asked) {
        // Any tab other than GENERATOR leads to GENERATOR, and GENERATOR leads to SCANING, so the
        // neutral tab never equals the asked one.
        return asked == MenuTab.GENERATOR ? MenuTab.SCANING : MenuTab.GENERATOR;
    }

    /**
     * Stores the neutral tab as the pending request and returns it in one step.
     */
    protected final MenuTab LeadMenuAwayFrom(MenuTab asked) { return neutralRequest = NeutralTabBeforeRecall(asked); }

    @Override
    public final HighlightSpec getHighlightSpec() {
        // During a recall question nothing is highlighted, whatever the subclass would show.
        if (RecallActive()) {
            return HighlightSpec.none("\u0448\u0430\u0433-\u043e\u043f\u0440\u043e\u0441: \u043f\u043e\u0434\u0441\u0432\u0435\u0442\u043a\u0438 \u043d\u0435\u0442 \u043f\u043e \u043f\u043e\u0441\u0442\u0440\u043e\u0435\u043d\u0438\u044e");
        }
        return LessonHighlightSpec();
    }

    protected HighlightSpec LessonHighlightSpec() {
        return HighlightSpec.none("\u0448\u0430\u0433 \u0431\u0435\u0437 \u043f\u043e\u0434\u0441\u0432\u0435\u0442\u043a\u0438");
    }

    /**
     * Each helper passes its view ids and a flag to HighlightSpec.forViews and forwards the reason
     * unchanged.
     */
    protected static HighlightSpec HighlightScene(String reason) {
        return HighlightSpec.forViews(Ids(R.id.sim_scene_view), false, reason);
    }

    protected static HighlightSpec HighlightStandPanel(String reason) {
        return HighlightSpec.forViews(Ids(R.id.sim_sample_selector, R.id.sim_probe_selector), true, reason);
    }

    protected static HighlightSpec HighlightAuto80(String reason) {
        return HighlightSpec.forViews(Ids(R.id.buttonAuto80, R.id.ampl_value), true, reason);
    }

    /**
     * Boxes the ids into a new list in argument order.
     */
    protected static List<Integer> Ids(int... ids) {
        List<Integer> list = new ArrayList<>(ids.length);
        for (int id : ids) list.add(id);
        return list;
    }

    @Override
    public void SetSavedProbeSetup(SimLessonProgress.ProbeSetup setup) { savedSetup = setup; }

    @Override
    public void SetDeviceBeforeLesson(DeviceParams params) { deviceBeforeLesson = params; }

    @Override
    public void NotePreStartDeviceState(DeviceParams params) {
        // Records the strobe link of the current tact and channel only when parameters are loaded,
        // with -1 meaning nothing recorded; SnapshotDeviceState writes it into the snapshot and
        // clears it.
        preStartStrbLink = params != null && params.par_loaded
                ? (int) params.par_trk.takts[params.par_dop.curr_tact].uss[params.par_dop.curr_us].on_strb_link : -1;
    }

    // Сохранённая настройка ПЭП попадает и в слепок, который вернётся после урока
    private void SavedSetupIntoSnapshot() {
        // Skipped when the snapshot came from remembered settings, so those are not altered. Each
        // saved value overwrites the current channel's field only when its has-flag is set.
        if (savedSetup == null || snapFromMemory) return;
        DeviceParams.par_us_t us = snapDev.par_trk.takts[snapDev.par_dop.curr_tact].uss[snapDev.par_dop.curr_us];
        if (savedSetup.hasArrow) us.x_offs = (char) savedSetup.arrowTenths;
        if (savedSetup.hasSpeed) us.cc = (char) savedSetup.speedMs;
        if (savedSetup.hasPrism) us.t_pr = (char) savedSetup.prismTicks;
        if (savedSetup.hasAngle) {
            us.alpha = (char) savedSetup.angleTenths;
            // The angle is scaled by 0.001745329 into radians for Math.cos and Math.sin, keeping
            // the cached cosine and sine in step with alpha.
            double rad = us.alpha * 0.001745329;
            snapDev.curr_cos_alpha = (float) Math.cos(rad);
            snapDev.curr_sin_alpha = (float) Math.sin(rad);
        }
    }

    // В прибор пишутся только те параметры, которые этот урок не учит определять
    private void ApplySavedSetup() {
        // Nothing is written for straight-probe lessons, when no setup was saved, or before
        // parameters are attached.
        if (savedSetup == null || dev_par == null || StraightProbeLesson()) return;
        // LearnedParams bits: 1 arrow, 2 speed, 4 prism, 8 angle; a set bit leaves that value for
        // the learner to find. Example: learned = 6 writes only the arrow and the angle.
        int learned = LearnedParams();
        DeviceParams.par_us_t us = Uss();
        boolean changed = false;
        if (savedSetup.hasArrow && (learned & 1) == 0) {
            us.x_offs = (char) savedSetup.arrowTenths;
            changed = true;
        }
        if (savedSetup.hasSpeed && (learned & 2) == 0) {
            us.cc = (char) savedSetup.speedMs;
            changed = true;
        }
        if (savedSetup.hasPrism && (learned & 4) == 0) {
            us.t_pr = (char) savedSetup.prismTicks;
            changed = true;
        }
        if (savedSetup.hasAngle && (learned & 8) == 0) {
            us.alpha = (char) savedSetup.angleTenths;
            double rad = us.alpha * 0.001745329;
            dev_par.curr_cos_alpha = (float) Math.cos(rad);
            dev_par.curr_sin_alpha = (float) Math.sin(rad);
            changed = true;
        }
        // The change flag is raised only when at least one value was written.
        if (changed) dev_par.change_flag |= 0x400000;
    }

    protected final boolean V2OnSmallFace() {
        // True when sample 5 is on the scene and its V2 block is flipped.
        return scene.GetSample() == 5 && scene.IsV2Flipped();
    }

    protected final boolean StandReplacedStraightProbe() { return standReplacedStraight; }

    private void ApplyLessonStand() { ApplyLessonStand(false); }

    // Сборка стенда урока; force — полная пересборка, иначе только при смене образца
    // или грани V2 (если урок этого требует)
    private void ApplyLessonStand(boolean force) {
        Stand stand = LessonStand();
        // A lesson without a stand leaves the scene as it is, except that a forced rebuild hides
        // the near field.
        if (stand == null) {
            if (force) scene.SetNearFieldVisible(false);
            return;
        }
        // These settings are applied on every call, and any value left at -1, NaN or null in Stand
        // leaves that scene setting untouched.
        if (stand.sample >= 0) scene.SetSample(stand.sample);
        if (!Double.isNaN(stand.freqMhz)) scene.SetFreqMhz(stand.freqMhz);
        if (!Double.isNaN(stand.probeAngleDeg))
            scene.SetProbeIndex(SimSceneConstants.ProbeIndexForAngle(stand.probeAngleDeg));
        if (stand.so2Flipped != null) scene.SetSo2Flipped(stand.so2Flipped);
        if (stand.so2DirRight != null) scene.SetSo2DirRight(stand.so2DirRight);
        if (stand.v2DirRight != null) scene.SetV2DirRight(stand.v2DirRight);
        if (stand.bcoDirRight != null) scene.SetBcoDirRight(stand.bcoDirRight);
        if (stand.zarubkaFlipped != null) scene.SetZarubkaFlipped(stand.zarubkaFlipped);
        if (!Double.isNaN(stand.thicknessMm)) {
            // Thickness goes to the sample-4 block when the stand names sample 4, otherwise to the
            // weld.
            if (stand.sample == 4) scene.SetBcoThickness(stand.thicknessMm);
            else scene.SetWeldThickness(stand.thicknessMm);
        }
        // The one-time part below runs on force or, for lessons that opt into rebuilds, when the
        // sample differs from the last built one or only the V2 face changed. Example: same sample
        // but V2 flipped → faceChanged, and only probe X is reapplied.
        boolean sampleChanged = scene.GetSample() != standOneTimeSample;
        boolean rebuild = force || (StandRebuildsOnSampleChange() && sampleChanged);
        boolean faceChanged = !rebuild && StandRebuildsOnSampleChange()
                && V2OnSmallFace() != standOneTimeV2Small;
        if (!rebuild && !faceChanged) return;
        // The face is set only on a full rebuild, so a learner's flip between rebuilds is not
        // undone here.
        if (rebuild && stand.v2SmallFace != null) scene.SetV2Flipped(stand.v2SmallFace);
        standOneTimeSample = scene.GetSample();
        standOneTimeV2Small = V2OnSmallFace();
        // When the stand asks for an oblique probe and the current probe's transverse flag is
        // false, the probe is swapped and its index recorded; ProcessConditions drops the flag
        // once another probe is picked.
        if (rebuild && !Double.isNaN(stand.obliqueForStraightDeg) && !scene.GetProbe().transverse) {
            scene.SetProbeIndex(SimSceneConstants.ProbeIndexForAngle(stand.obliqueForStraightDeg));
            standReplacedStraight = true;
            standReplacedProbeIndex = scene.GetProbeIndex();
        }
        // Probe X is read after the flip above, so the small face of V2 can get its own position.
        double probeX = V2OnSmallFace() ? stand.probeXV2SmallMm : stand.probeXMm;
        if (!Double.isNaN(probeX)) scene.SetProbeX(probeX);
        // Ray and near-field visibility are reset only on a full rebuild.
        if (rebuild) {
            if (stand.rayVisible != null) scene.SetRayVisible(stand.rayVisible);
            scene.SetNearFieldVisible(stand.nearFieldVisible);
        }
    }

    /**
     * Lets subclasses force a full stand rebuild at any time.
     */
    protected void ReapplyStand() { ApplyLessonStand(true); }

    private void SnapshotScene() {
        scene.CaptureState(snapScene);
        sceneSnapTaken = true;
    }

    private void RestoreScene() {
        // Does nothing if start never took a snapshot.
        if (!sceneSnapTaken) return;
        scene.RestoreState(snapScene);
    }

    @Override
    public void start(DeviceParams params) {
        // The scene is captured before the stand changes it, so end(false) restores the learner's
        // own scene.
        super.start(params);
        SnapshotScene();
        standReplacedStraight = false;
        standReplacedProbeIndex = -1;
        standOneTimeSample = -1;
        standOneTimeV2Small = false;
        v2FaceHint = V2_FACE_OK;
        // The stand is built now and again on the first frame, where ProcessConditions repeats the
        // forced build after writing device settings.
        ApplyLessonStand(true);
        snapTaken = false;
        snapFromMemory = false;
        // With remembered pre-lesson settings the snapshot is taken from them now, and
        // SnapshotDeviceState then skips the live copy.
        if (deviceBeforeLesson != null) SnapshotFromMemory();
        recallOk = 0;
        recallTotal = 0;
        recallExpected = null;
        recallAsked = false;
        recallWrong = false;
        // With the default RecallAskedTab, recallExpected is null here, so the neutral tab is
        // GENERATOR; the request is cleared right after, so no tab switch is pending at start.
        BeginRecall();
        neutralRequest = null;
        deniedReason = "";
        rereadRestoreState = -1;
        rereadFromDenial = false;
        denialRestored = false;
        armedStage = NO_ARMED_STAGE;
        backHoldStage = NO_STEP_BACK;
        backHoldMet = false;
        clipStage = NO_CLIP_STAGE;
        probeLocked = false;
        probeLockNote = false;
        // -1 means no gain seen yet, so the first frame never resets the collected maximum.
        lastKus = -1;
        ResetCollected();
    }

    @Override
    public final void ProcessConditions(EhogramData data) {
        // Первый кадр: слепок настроек прибора и настройка прибора под урок
        if (!snapTaken && data != null) {
            // Order matters: the live copy is taken before any lesson write, the saved setup is
            // merged into it, and only then are the saved setup and depth scale written to the
            // device and the stand rebuilt.
            SnapshotDeviceState();
            SavedSetupIntoSnapshot();
            ApplySavedSetup();
            ApplyStandToDevice();
            ApplyLessonStand(true);
        }
        // Смена усиления сбрасывает собранный максимум
        if (data != null && dev_par != null) {
            char kus = Uss().kus;
            // Example: gain 40 followed by 46 discards the collected peak; the first frame only
            // records the gain.
            if (lastKus >= 0 && kus != lastKus) ResetCollected();
            lastKus = kus;
        }
        // At stage 0 the stand is re-applied every frame unless the lesson opts out; only the
        // non-forced changes are made here.
        if (stage == 0 && data != null && StandHoldsAtStageZero()) ApplyLessonStand();
        // Once the learner picks a probe other than the one the stand substituted, the
        // substitution is no longer reported.
        if (standReplacedStraight && data != null && scene.GetProbeIndex() != standReplacedProbeIndex) {
            standReplacedStraight = false;
        }
        ProcessLessonConditions(data);
    }

    // Шкала прибора по глубине с толщиной образца стенда
    private void ApplyStandToDevice() {
        Stand stand = LessonStand();
        // Only stands that ask for the depth scale change the device here.
        if (stand == null || !stand.deviceDepthScale) return;
        double thicknessMm = stand.sample == 4 ? scene.GetBcoThickness() : scene.GetWeldThickness();
        dev_par.par_dop.axis_x_mode = 1;
        dev_par.par_dop.thick.on_thick = 1;
        // Thickness is stored in tenths of a millimetre: 12.5 mm → 125.
        dev_par.par_dop.thick.thick_val = (char) (int) Math.round(thicknessMm * 10.0);
        dev_par.change_flag |= 0x5000000;
    }

    @Override
    public void end(boolean keep) {
        // With keep set, the lesson's device and scene settings stay. Otherwise the scene goes
        // back first, so the sweep fix of the restored device reads the restored scene.
        if (!keep) {
            RestoreScene();
            RestoreDeviceState();
        }
        super.end(keep);
    }

    @Override
    public void OnConnectionRestored() {
        // Only in state 2 does a restored connection raise change flags on the device parameters.
        if (state == 2 && dev_par != null) dev_par.change_flag |= 0x404e70;
    }

    private void SnapshotDeviceState() {
        // When start already snapshotted remembered settings the live copy is skipped; either way
        // the pending strobe link is cleared and snapTaken marks the first frame as handled.
        if (!snapFromMemory) {
            DeviceParamsState.CopySettings(snapDev, dev_par);
            // The strobe link recorded before start replaces the copied one, so restoring brings
            // back the earlier link.
            if (preStartStrbLink >= 0) {
                snapDev.par_trk.takts[snapDev.par_dop.curr_tact].uss[snapDev.par_dop.curr_us].on_strb_link = (byte) preStartStrbLink;
            }
        }
        preStartStrbLink = -1;
        snapTaken = true;
    }

    private void SnapshotFromMemory() {
        DeviceParamsState.CopySettings(snapDev, deviceBeforeLesson);
        // Cosine and sine are recomputed from the remembered angle with the same scaling as
        // ApplySavedSetup.
        double rad = snapDev.par_trk.takts[snapDev.par_dop.curr_tact].uss[snapDev.par_dop.curr_us].alpha * 0.001745329;
        snapDev.curr_cos_alpha = (float) Math.cos(rad);
        snapDev.curr_sin_alpha = (float) Math.sin(rad);
        snapFromMemory = true;
    }

    boolean DeviceSnapshotTaken() { return snapTaken; }

    private void RestoreDeviceState() {
        // Nothing is restored until some snapshot exists, or before parameters are attached.
        if ((!snapTaken && !snapFromMemory) || dev_par == null) return;
        // The whole snapshot is copied back and change flags raised before the sweep check, which
        // may then adjust the restored sweep.
        DeviceParamsState.CopySettings(dev_par, snapDev);
        dev_par.change_flag |= 0x1fef7fff;
        EnsureWeldSweepAfterRestore();
    }

    private void EnsureWeldSweepAfterRestore() {
        // Asks SimSessionCore for a sweep fitting the scene's sample and weld thickness given the
        // restored start and step; null keeps the restored sweep.
        SimSessionCore.Sweep sweep = SimSessionCore.WeldSweepFix(scene.GetSample(), scene.GetWeldThickness(),
                dev_par.par_dop.curr_begr, dev_par.par_dop.curr_step_r);
        if (sweep == null) return;
        dev_par.par_dop.curr_begr = (char) sweep.begrTicks;
        dev_par.par_dop.curr_step_r = (byte) sweep.stepR;
        dev_par.par_dop.curr_endr = (char) sweep.endrTicks;
        dev_par.change_flag |= 0x60;
    }

    /**
     * Resets per-question counting and requests a neutral tab away from the asked one before the
     * question.
     */
    protected void BeginRecall() {
        recallCounted = false;
        recallAssisted = false;
        neutralRequest = NeutralTabBeforeRecall(RecallAskedTab());
    }

    // Учитывается только первая попытка без подсказки справки
    protected void NoteRecallAttempt(boolean ok) {
        // Example: opening the reference before answering sets recallAssisted, so neither that
        // attempt nor later ones on the same question count toward recallTotal.
        if (recallCounted || recallAssisted) return;
        recallCounted = true;
        recallTotal++;
        if (ok) recallOk++;
    }

    boolean RecallAssisted() { return recallAssisted; }

    @Override
    public void OnReferenceOpened() { recallAssisted = true; }

    /**
     * At most one question per lesson run: recallAsked stays true until start resets it, and later
     * calls return false.
     */
    protected boolean StartRecallOnce(MenuTab expected) {
        if (recallAsked) return false;
        recallAsked = true;
        recallExpected = expected;
        recallWrong = false;
        BeginRecall();
        return true;
    }

    /**
     * Active from StartRecallOnce until the expected tab is answered.
     */
    protected boolean RecallActive() { return recallExpected != null; }

    @Override
    public final LessonAreaPolicy.RecallPhase recallPhase() {
        // ASKING while a question waits, ANSWERED once it was asked and answered correctly, NONE
        // before any question.
        if (recallExpected != null) return LessonAreaPolicy.RecallPhase.ASKING;
        if (recallAsked) return LessonAreaPolicy.RecallPhase.ANSWERED;
        return LessonAreaPolicy.RecallPhase.NONE;
    }

    /**
     * Keyed by the runtime class name, so each lesson subclass gets its own area key.
     */
    @Override
    public final String LessonAreaKey() { return getClass().getSimpleName(); }

    protected boolean RecallWrongAnswer() { return recallWrong; }

    protected void AnswerRecall(MenuTab tab) {
        // Ignored when no question is pending. The right tab ends the question, a wrong one keeps
        // it open and sets recallWrong, and either way the text is reread.
        if (recallExpected == null) return;
        boolean ok = tab == recallExpected;
        NoteRecallAttempt(ok);
        if (ok) recallExpected = null;
        else recallWrong = true;
        state = 0;
    }

    /**
     * The current channel, indexed by tact and channel from par_dop; needs dev_par attached.
     */
    protected DeviceParams.par_us_t Uss() {
        return dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];
    }

    /**
     * Probe speed in mm/µs scaled by 1000 and rounded; prism delay in hundredths of a microsecond.
     */
    protected int TrueSpeed() { return (int) Math.round(scene.GetProbe().SpeedMmUs() * 1000); }
    protected int TrueTpr()   { return (int) Math.round(scene.GetProbe().prismDelayOneWayUs * 100); }

    /**
     * Also sets reset_ogib alongside clearing the local peak.
     */
    protected void ResetCollected() { collectedAny = false; reset_ogib = true; }
    // Запоминает кадр с наибольшей амплитудой в первом стробе
    protected void CollectFrame(EhogramData f) {
        if (f == null) return;
        // The first frame is always taken, later ones only with a strictly higher first-strobe
        // amplitude, so ties keep the earlier frame; both strobes come from the same frame.
        if (!collectedAny || f.strobData[0].ampl > collected[0].ampl) {
            collected[0].Copy(f.strobData[0]);
            collected[1].Copy(f.strobData[1]);
            collectedAny = true;
        }
    }

    protected void WriteCalibrationGateAndGain(double hMm, int ampl) {
        // Uses the lesson defaults: speed 3150–6000 and prism limit 10.
        WriteCalibrationGateAndGain(hMm, LESSON_SPEED_MIN_MS, LESSON_SPEED_MAX_MS, LESSON_PRISM_MAX_US, ampl);
    }

    protected void WriteCalibrationGateAndGain(double hMm, double minMs, double maxMs, double tprUs, int ampl) {
        // Gate start and length come from CalibrationGate for depth hMm over the given speed range
        // and prism delay.
        WriteSingleGateAndGain(CalibrationGate.BegTicks(hMm, maxMs),
                CalibrationGate.LenTicks(hMm, minMs, maxMs, tprUs), ampl);
    }

    // Один строб и усиление; ВРЧ выключается
    protected void WriteSingleGateAndGain(int beg, int len, int ampl) {
        DeviceParams.par_us_t us = Uss();
        // Leaves exactly one strobe, selects it and sets its level to LESSON_GATE_POR; a negative
        // gain is clamped to 0.
        us.num_strb = 1;
        dev_par.par_dop.curr_strob = 0;
        us.strb[0].on_strb   = 1;
        us.strb[0].down_up   = 0;
        us.strb[0].vibro     = 0;
        us.strb[0].por       = LESSON_GATE_POR;
        us.strb[0].beg       = (char) beg;
        us.strb[0].len       = (char) len;
        us.kus               = (char) Math.max(0, ampl);
        dev_par.change_flag |= 0x0E10;
        // vrch is switched off, with its own change flag, only when it was on.
        if (us.vrch.on_vrch != 0) {
            us.vrch.on_vrch = 0;
            dev_par.change_flag |= 0x4000;
        }
        // state 2 hides the step-back button (StepBackVisible) and is the state
        // OnConnectionRestored acts in.
        state     = 2;
    }

    protected double DepthMmForTicks(double ticks) {
        DeviceParams.par_us_t us = Uss();
        // Depth from a tick count: half the ticks minus t_pr/10, times cc/1000, cos alpha and 0.1.
        // Example: cos = 1, cc = 5900, t_pr = 20, 204 ticks → 0.1 × (102 − 2) × 5.9 = 59 mm.
        return dev_par.curr_cos_alpha * 0.1 * (ticks * 0.5 - us.t_pr * 0.1) * 0.001 * us.cc;
    }

    protected int TicksForDepthMm(double depthMm) {
        DeviceParams.par_us_t us = Uss();
        double mmPerTick = dev_par.curr_cos_alpha * 0.1 * 0.001 * us.cc;
        // Inverse of DepthMmForTicks; returns 0 when the scale is not positive. Example with the
        // same values: mmPerTick 0.59, 59 / 0.59 = 100, + 2 = 102, × 2 = 204 ticks.
        return mmPerTick <= 0 ? 0 : (int) Math.round((depthMm / mmPerTick + us.t_pr * 0.1) * 2.0);
    }

    protected double GateLenMm(double lenUs) {
        DeviceParams.par_us_t us = Uss();
        // Same scale as DepthMmForTicks with the halving folded into 0.05 and no prism term.
        return dev_par.curr_cos_alpha * 0.05 * lenUs * 0.001 * us.cc;
    }

    /**
     * Gate level 0–255 as a percent: por 128 → about 50.2%.
     */
    protected double GateLevelPercent(int strobe) { return Uss().strb[strobe].por / 2.55; }

    protected double SweepStepDepthMm() {
        DeviceParams.par_us_t us = Uss();
        // Depth spanned by 128 ticks at the current speed and angle: with cos = 1 and cc = 5900,
        // 0.1 × 64 × 5.9 = 37.76 mm.
        return dev_par.curr_cos_alpha * 0.1 * 0.5 * 128.0 * 0.001 * us.cc;
    }

    protected SimSceneConstants.Reflector Hole6() {
        // First reflector with a 6 mm diameter, or null if the scene has none.
        for (SimSceneConstants.Reflector r : scene.GetReflectors()) if (r.diamMm == 6) return r;
        return null;
    }

    // Опорное отверстие для угла: на образце 5 — диаметром 5 мм, иначе 6 мм
    protected SimSceneConstants.Reflector AngleRefHole() {
        if (scene.GetSample() != 5) return Hole6();
        for (SimSceneConstants.Reflector r : scene.GetReflectors()) if (r.diamMm == 5) return r;
        return null;
    }

    boolean V2DirHintActive() { return v2DirHintActive; }

    // Подсказка о направлении ПЭП на образце V2; смена подсказки вычитывает шаг заново
    protected boolean V2DirGate() {
        // Active only on sample 5 with V2 set to the right; the returned value is the hint itself.
        boolean hint = scene.GetSample() == 5 && scene.IsV2DirRight();
        if (hint != v2DirHintActive) {
            v2DirHintActive = hint;
            state = 0;
        }
        return hint;
    }

    // Подсказка о грани образца V2: V2_FACE_OK / V2_FACE_NEED_SMALL / V2_FACE_NEED_BIG
    private int v2FaceHint = V2_FACE_OK;
    boolean V2FaceHintActive() { return v2FaceHint != V2_FACE_OK; }
    int V2FaceHint() { return v2FaceHint; }
    protected boolean V2FaceGate(boolean right) {
        // Example: on sample 5, right = true with V2 not flipped gives NEED_SMALL, and a flipped
        // V2 with right = false gives NEED_BIG; other samples always give OK.
        int hint = scene.GetSample() == 5 && scene.IsV2Flipped() != right
                ? (right ? V2_FACE_NEED_SMALL : V2_FACE_NEED_BIG) : V2_FACE_OK;
        if (hint != v2FaceHint) {
            v2FaceHint = hint;
            state = 0;
        }
        return hint != V2_FACE_OK;
    }

    private boolean so2DirHintActive = false;
    boolean So2DirHintActive() { return so2DirHintActive; }
    protected boolean So2DirGate() {
        // Same pattern as V2DirGate, for sample 0 and the SO2 direction.
        boolean hint = scene.GetSample() == 0 && scene.IsSo2DirRight();
        if (hint != so2DirHintActive) {
            so2DirHintActive = hint;
            state = 0;
        }
        return hint;
    }

    // Заметка об ограничении амплитуды сигнала на текущем шаге
    private int clipStage = NO_CLIP_STAGE;
    /**
     * A first-strobe amplitude at or above this counts as clipped.
     */
    static final int CLIP_AMPL = 255;

    /**
     * The note belongs to the stage it was raised on and lapses once the stage changes.
     */
    final boolean ClipNoteActive() { return clipStage != NO_CLIP_STAGE && clipStage == stage; }
    protected final boolean ClipGate() {
        // A change in clipping rereads the text in place, keeping the current state, unless the
        // text is already being read.
        boolean now = collectedAny && collected[0].ampl >= CLIP_AMPL;
        if (now != ClipNoteActive()) {
            clipStage = now ? stage : NO_CLIP_STAGE;
            if (state != 0) RereadStep(state);
        }
        return now;
    }
    protected final void ClearClipNote() { clipStage = NO_CLIP_STAGE; }
    protected final String ClipNotePrefix() {
        return ClipNoteActive() && resources != null
                ? resources.getString(R.string.sim_lesson_clip_note) + "\n\n" : "";
    }

    /**
     * Overridable defaults: no intro step, every action denied, no stand, step back off, stand
     * held at stage zero, no rebuild on sample change.
     */
    protected int IntroNextStage() { return NO_INTRO_STEP; }

    protected boolean LessonAllows(ScenarioAction a) { return false; }

    protected Stand LessonStand() { return null; }

    protected void OnIntroAccepted() {}

    protected void OnStepBack(int stage) {}

    /**
     * Default previous stage is stage − 1; lessons with other stage orders override it for
     * StepBackTarget.
     */
    protected int PreviousStage(int stage) { return stage - 1; }

    protected int ProbeLockNoteRes() { return 0; }

    protected abstract void ProcessLessonConditions(EhogramData data);

    protected boolean StandHoldsAtStageZero() { return true; }

    protected boolean StandRebuildsOnSampleChange() { return false; }

    protected boolean StepBackSupported() { return false; }

    protected boolean StraightProbeLesson() { return false; }

    // Описание стенда урока; NaN и null — параметр не задаётся
    protected static final class Stand {
        int sample = -1;                          // -1 = образец не задаётся
        double probeAngleDeg = Double.NaN;
        Boolean so2Flipped = null;
        Boolean so2DirRight = null;
        Boolean v2DirRight = null;
        Boolean v2SmallFace = null;
        Boolean bcoDirRight = null;
        Boolean zarubkaFlipped = null;
        double thicknessMm = Double.NaN;
        double freqMhz = Double.NaN;
        double probeXMm = Double.NaN;
        double probeXV2SmallMm = Double.NaN;    // положение ПЭП на малой грани V2
        double obliqueForStraightDeg = Double.NaN; // наклонный ПЭП вместо прямого
        Boolean rayVisible = null;
        boolean nearFieldVisible = false;
        boolean deviceDepthScale = false;       // шкала прибора по глубине с толщиной образца

        /**
         * Each setter returns this, so a stand is described in one chained expression.
         */
        Stand Sample(int v) { sample = v; return this; }
        Stand Probe(double deg) { probeAngleDeg = deg; return this; }
        Stand So2(boolean flipped, boolean dirRight) { so2Flipped = flipped; so2DirRight = dirRight; return this; }
        Stand V2Dir(boolean right) { v2DirRight = right; return this; }
        Stand V2Face(boolean small) { v2SmallFace = small; return this; }
        Stand BcoDir(boolean right) { bcoDirRight = right; return this; }
        Stand ZarubkaFlip(boolean right) { zarubkaFlipped = right; return this; }
        Stand Thickness(double mm) { thicknessMm = mm; return this; }
        Stand Freq(double mhz) { freqMhz = mhz; return this; }
        Stand ProbeX(double mm) { probeXMm = mm; return this; }
        Stand ProbeXV2Small(double mm) { probeXV2SmallMm = mm; return this; }
        Stand ObliqueInsteadOfStraight(double deg) { obliqueForStraightDeg = deg; return this; }
        Stand Ray(boolean visible) { rayVisible = visible; return this; }
        Stand NearField(boolean visible) { nearFieldVisible = visible; return this; }
        Stand DeviceDepthScale() { deviceDepthScale = true; return this; }
    }

    private static final int NO_CLIP_STAGE = -1;

    /**
     * Default bounds passed by the short WriteCalibrationGateAndGain.
     */
    protected static final double LESSON_SPEED_MIN_MS = 3150.0, LESSON_SPEED_MAX_MS = 6000.0, LESSON_PRISM_MAX_US = 10.0;
    /**
     * Gate level written by WriteSingleGateAndGain; GateLevelPercent reads it as about 50.2%.
     */
    protected static final int    LESSON_GATE_POR    = 128;

    protected final SimScene scene;
    protected static final int V2_FACE_OK = 0, V2_FACE_NEED_SMALL = 1, V2_FACE_NEED_BIG = 2;   // значения V2FaceHint

    // Кадр с наибольшей амплитудой за проход
    protected final StrobData[] collected = new StrobData[2];
    protected boolean collectedAny = false;
    private int lastKus = -1;

    // Слепок настроек прибора до урока
    private final DeviceParams snapDev = new DeviceParams();
    private boolean snapTaken = false;
    /**
     * Settings given through SetDeviceBeforeLesson; when set, start snapshots from them and the
     * live copy is skipped.
     */
    private DeviceParams deviceBeforeLesson = null;
    private boolean snapFromMemory = false;

    // Привязка строба, бывшая до старта урока
    private int preStartStrbLink = -1;

    // Настройка ПЭП, сохранённая прошлыми уроками
    private SimLessonProgress.ProbeSetup savedSetup = null;

    /**
     * Denial and reread bookkeeping; rereadRestoreState is -1 when no reread is pending.
     */
    private String deniedReason = "";
    private int rereadRestoreState = -1;
    private boolean rereadFromDenial = false;
    private boolean denialRestored = false;
    private int armedStage = NO_ARMED_STAGE;
    private int introTextSample = -1;
    private boolean introTextV2Small = false;
    /**
     * Stage that StepBack returned to, and whether its condition has since been met.
     */
    private int backHoldStage = NO_STEP_BACK;
    private boolean backHoldMet = false;
    private boolean probeLocked = false;
    private double lockedProbeX = 0.0;
    private boolean probeLockNote = false;
    private MenuTab neutralRequest = null;

    // Прямой ПЭП, заменённый стендом на наклонный
    private boolean standReplacedStraight = false;
    private int standReplacedProbeIndex = -1;
    // Образец и грань V2, на которых стенд собирался последний раз
    private int standOneTimeSample = -1;
    private boolean standOneTimeV2Small = false;

    // Слепок сцены до урока
    private boolean sceneSnapTaken = false;
    private final SimState snapScene = new SimState();

    /**
     * Recall bookkeeping: counted and assisted apply per question, expected is non-null while
     * asking, and asked stays true once a question has been posed.
     */
    private boolean recallCounted = false;
    private boolean recallAssisted = false;
    private MenuTab recallExpected = null;
    private boolean recallAsked = false;
    private boolean recallWrong = false;
    private boolean v2DirHintActive = false;

}
