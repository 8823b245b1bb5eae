package com.syvador.velograph_ii;

import android.content.res.Resources;

/**
 * Урок-экскурсия: последовательность шагов SimTourStep, затем вопрос по памяти и финал.
 *
 * Stages 0..N-1 are the steps of Steps(). With a recall question stage N asks it and DoneStage()
 * is N+1; without one DoneStage() is N. Entering a step calls OnStepEntered, stores the step key
 * as the lesson's bookmark and, once the device snapshot exists, runs WriteForStep.
 */
public abstract class SimTourScenario extends SimLessonScenario {

    /** Тексты для телефона (SimLessonPhoneTexts) */
    private boolean phoneTexts = false;
    /** The entry write of the current step has not run yet. */
    private boolean entryWritePending = false;
    /** Step whose entry write has run; null until it runs on the current step. */
    private SimTourStep entryWriteStep = null;
    /** The condition of an OnScreenDone step held on some frame since the step was entered. */
    private boolean doneMet = false;
    /** The condition of an OnScreenDone step held on the last frame. */
    private boolean doneNow = false;
    /** Note shown above the step text after «Готово» was pressed too early; null for none. */
    private String missingNote = null;

    SimTourScenario(Resources res, SimScene scene) {
        super(res, scene);
    }

    // ——— Урок задаёт ———

    protected abstract SimTourStep[] Steps();

    /** Номер урока для закладки шага (SimLessonBookmark). */
    protected abstract int StorageNumber();

    /** Вкладка, о которой спрашивает вопрос по памяти; null без вопроса. */
    protected abstract MenuTab AskTab();

    protected abstract int AskTextRes();

    protected abstract int AskWrongTextRes();

    protected abstract int DoneTextRes();

    /** Called on every entry into a step, before its bookmark is stored and its entry write. */
    protected abstract void OnStepEntered(SimTourStep step);

    /**
     * Writes the device state the step starts from. Returns true when a write was issued; the
     * step then waits in state 2 for AcceptSetParam.
     */
    protected boolean WriteForStep(SimTourStep step) { return false; }

    /** Note for «Готово» pressed while the condition of an OnScreenDone step does not hold. */
    protected String DoneMissingNote(SimTourStep step) {
        return resources.getString(R.string.sim_lesson_not_ready);
    }

    /** The direction hint replaces the step text while it is active. */
    protected boolean DirHintActive() { return false; }

    /** Updates the direction hint; true while it blocks the step conditions. */
    protected boolean DirGateBlocks() { return false; }

    protected boolean HasRecall() { return true; }

    // ——— Для урока ———

    /** Текущий шаг; null на вопросе и в финале. */
    final SimTourStep CurrentStep() {
        SimTourStep[] steps = Steps();
        return stage >= 0 && stage < steps.length ? steps[stage] : null;
    }

    final String CurrentStepKey() {
        SimTourStep step = CurrentStep();
        return step == null ? null : step.key;
    }

    /** Стадия шага с ключом key; -1, если такого шага нет. */
    final int StageForKey(String key) {
        if (key == null) return -1;
        SimTourStep[] steps = Steps();
        for (int i = 0; i < steps.length; i++) {
            if (key.equals(steps[i].key)) return i;
        }
        return -1;
    }

    /** The condition of the current OnScreenDone step held at least once since the step began. */
    final boolean DoneWasMet() { return doneMet; }

    final int DoneStage() {
        return Steps().length + (HasRecall() ? 1 : 0);
    }

    /** Текст урока; на телефоне — его телефонный вариант, если он есть. */
    final String Text(int resId) {
        if (resId == 0) return "";
        return resources.getString(phoneTexts ? SimLessonPhoneTexts.Phone(resId) : resId);
    }

    /** The entry write of this step has run (whether or not it had anything to write). */
    final boolean EntryWriteIssued(SimTourStep step) {
        return step != null && step == entryWriteStep;
    }

    final SimScene Scene() { return scene; }

    final void UsePhoneTexts(boolean phone) { phoneTexts = phone; }

    // ——— Сценарий ———

    @Override
    public void start(DeviceParams params) {
        super.start(params);
        // A resume armed from the lesson menu starts at the stored step; an unknown key starts
        // from the first step.
        int first = StageForKey(SimLessonBookmark.TakeResume(StorageNumber()));
        EnterStage(first >= 0 ? first : 0);
    }

    /**
     * Stages run through DoneStage(), so the final screen counts as a step.
     */
    @Override
    public int StepCount() { return DoneStage() + 1; }

    @Override
    protected MenuTab RecallAskedTab() { return AskTab(); }

    private void EnterStage(int newStage) {
        stage = newStage;
        state = 0;
        missingNote = null;
        doneMet = false;
        doneNow = false;
        entryWritePending = false;
        entryWriteStep = null;
        SimTourStep step = CurrentStep();
        if (step != null) {
            OnStepEntered(step);
            SimLessonBookmark.Save(StorageNumber(), step.key);
            entryWritePending = true;
        } else if (newStage >= DoneStage()) {
            // Урок пройден — закладка больше не нужна
            SimLessonBookmark.Clear(StorageNumber());
        }
    }

    /** Next step; after the last one the recall question, then the final screen. */
    private void Advance() {
        int next = stage + 1;
        if (next < Steps().length) {
            EnterStage(next);
        } else if (HasRecall() && StartRecallOnce(AskTab())) {
            EnterStage(Steps().length);
        } else {
            EnterStage(DoneStage());
        }
    }

    /**
     * Runs the pending entry write once the device settings have been snapshotted, so the
     * lesson's writes are undone with the rest at the end.
     */
    private void TryEntryWrite() {
        SimTourStep step = CurrentStep();
        if (!entryWritePending || step == null || dev_par == null || !DeviceSnapshotTaken()) return;
        entryWritePending = false;
        entryWriteStep = step;
        if (WriteForStep(step)) state = 2;
    }

    /** Steps closed by a button run in state 6, the final screen in state 5, the rest in state 1. */
    private int RunState() {
        if (stage >= DoneStage()) return 5;
        SimTourStep step = CurrentStep();
        return step != null && ButtonStep(step) ? 6 : 1;
    }

    /** Steps closed by the button: «Готово» of OnScreenDone and «Далее» of a plain OnScreen. */
    private static boolean ButtonStep(SimTourStep step) {
        return step.kind == SimTourStep.Kind.ON_SCREEN_DONE
                || (step.kind == SimTourStep.Kind.ON_SCREEN && step.condition == null);
    }

    @Override
    protected void AcceptStepDescription() {
        state = RunState();
        TryEntryWrite();
    }

    @Override
    public boolean AcceptSetParam() {
        if (state != 2) return false;
        state = RunState();
        return true;
    }

    @Override
    protected void ProcessLessonConditions(EhogramData data) {
        SimTourStep step = CurrentStep();
        if (step == null) return;
        if (entryWritePending) {
            TryEntryWrite();
            // Conditions are checked only from the state the entry write leaves.
            if (entryWritePending || state == 2) return;
        }
        if (state == 2) return;
        if (DirGateBlocks()) {
            doneNow = false;
            return;
        }
        if (step.condition == null) return;
        boolean met = step.condition.Met(this, data);
        if (step.kind == SimTourStep.Kind.ON_SCREEN_DONE) {
            // «Готово» decides; a call without a frame keeps the last frame's answer.
            if (data != null) doneNow = met;
            if (met) doneMet = true;
            return;
        }
        if (met) Advance();
    }

    @Override
    public String GetDecription() {
        if (RecallActive()) return Text(RecallWrongAnswer() ? AskWrongTextRes() : AskTextRes());
        if (stage >= DoneStage()) return Text(DoneTextRes());
        if (DirHintActive()) return resources.getString(R.string.sim_so2_dir_hint);
        SimTourStep step = CurrentStep();
        if (step == null) return "";
        String text = Text(step.textRes);
        return missingNote != null ? missingNote + "\n\n" + text : text;
    }

    @Override
    protected HighlightSpec LessonHighlightSpec() {
        SimTourStep step = CurrentStep();
        if (step == null) return super.LessonHighlightSpec();
        if (DirHintActive()) return HighlightScene(step.debugName);
        switch (step.kind) {
            case IN_TAB:
                return HighlightSpec.forTabContent(step.tab, Ids(step.viewIds), step.debugName);
            case IN_TAB_OPENING:
                return HighlightSpec.withNavigation(step.tab, Ids(step.viewIds), step.debugName);
            default:
                return HighlightSpec.forViews(Ids(step.viewIds), step.blink, step.debugName);
        }
    }

    @Override
    protected boolean LessonButtonVisible() {
        if (stage >= DoneStage()) return true;
        if (RecallActive() || DirHintActive()) return false;
        SimTourStep step = CurrentStep();
        return step != null && ButtonStep(step);
    }

    @Override
    protected String LessonButtonText() {
        if (stage >= DoneStage()) return resources.getString(R.string.sim_lesson_btn_done);
        SimTourStep step = CurrentStep();
        return step != null && step.kind == SimTourStep.Kind.ON_SCREEN_DONE
                ? resources.getString(R.string.sim_lesson_btn_ready)
                : resources.getString(R.string.scen_next);
    }

    @Override
    protected void LessonAcceptUser() {
        if (stage >= DoneStage()) {
            state = 8;
            return;
        }
        SimTourStep step = CurrentStep();
        if (RecallActive() || step == null || state == 2) return;
        if (step.kind == SimTourStep.Kind.ON_SCREEN_DONE) {
            if (!DirHintActive() && doneNow) {
                Advance();
            } else {
                // Under the direction hint the step text is only shown again.
                missingNote = DirHintActive() ? null : DoneMissingNote(step);
                state = 0;
            }
        } else if (ButtonStep(step)) {
            Advance();
        }
    }

    /** An opening step whose tab is already open sends the menu away, so it can be opened. */
    @Override
    public void OnMenuTabShown(MenuTab tab) {
        SimTourStep step = CurrentStep();
        if (step != null && step.Opening() && tab != null && tab == step.tab) {
            LeadMenuAwayFrom(tab);
        }
    }

    @Override
    public void OnMenuTabSelected(MenuTab tab) {
        if (RecallActive()) {
            AnswerRecall(tab);
            // The right tab ends the question; a wrong one keeps it with the retry text.
            if (!RecallActive()) EnterStage(DoneStage());
            return;
        }
        SimTourStep step = CurrentStep();
        if (step != null && step.Opening() && tab == step.tab && state != 2) Advance();
    }
}
