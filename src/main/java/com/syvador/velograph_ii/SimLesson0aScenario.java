/*
 * Defines a guided tour of five steps over the simulator screen, stored under lesson number 11,
 * together with its question texts and the stand it starts from. Two steps carry predicates that
 * compare the current probe index or kus against a baseline. That baseline is taken on the first
 * frame with data after the step is entered. OnStepEntered resets both baselines, so each step
 * measures change from its own start.
 */
package com.syvador.velograph_ii;

import android.content.res.Resources;

public class SimLesson0aScenario extends SimTourScenario {

    static final int LESSON_NUMBER = 11;

    private static final MenuTab ASK_TAB = MenuTab.SCANING;
    private static final MenuTab SPINNER_TAB = MenuTab.SCANING;

    private static final int READINGS_VIEW = R.id.top_tab;

    /**
     * Each step gives an id, a text resource, the views to highlight and a log label. The panel
     * and parameters steps add a frame predicate that casts the scenario back to this class.
     */
    private static final SimTourStep[] STEPS = new SimTourStep[]{
        SimTourStep.OnScreen(
                "l0a_map", R.string.sim_l0a_map,
                new int[]{R.id.params_layout, R.id.ehogram, R.id.sim_scene_view}, false, null,
                "Урок 0a: карта экрана"),
        SimTourStep.OnScreen(
                "l0a_panel", R.string.sim_l0a_panel,
                new int[]{R.id.sim_sample_selector, R.id.sim_probe_selector,
                        R.id.sim_freq_selector, R.id.sim_ray_toggle, R.id.sim_near_field_toggle},
                true, (sc, frame) -> ((SimLesson0aScenario) sc).ProbeChanged(frame),
                "Урок 0a: панель тренажёра"),
        SimTourStep.OnScreenOpening(
                "l0a_spinner", R.string.sim_l0a_spinner, SPINNER_TAB,
                new int[]{R.id.mode_selector}, true, "Урок 0a: спиннер меню"),
        SimTourStep.InTab(
                "l0a_params", R.string.sim_l0a_params, MenuTab.SCANING,
                new int[]{R.id.ampl_deskr, R.id.editAmplVal_a},
                (sc, frame) -> ((SimLesson0aScenario) sc).GainChanged(frame),
                "Урок 0a: колонка параметров"),
        SimTourStep.OnScreen(
                "l0a_readings", R.string.sim_l0a_readings,
                new int[]{ READINGS_VIEW, R.id.imageButtonOgib,
                        R.id.imageButtonFreeze, R.id.sim_reference_chip },
                false, null, "Урок 0a: верхняя панель и справочник"),
    };

    public SimLesson0aScenario(Resources res, SimScene scene) {
        super(res, scene);
    }

    @Override
    protected SimTourStep[] Steps() {
        return STEPS;
    }

    @Override
    protected int StorageNumber() {
        return LESSON_NUMBER;
    }

    @Override
    protected MenuTab AskTab() {
        return ASK_TAB;
    }

    @Override
    protected int AskTextRes() {
        return R.string.sim_l0a_ask;
    }

    @Override
    protected int AskWrongTextRes() {
        return R.string.sim_l0a_ask_wrong;
    }

    @Override
    protected int DoneTextRes() {
        return R.string.sim_l0a_done;
    }

    @Override
    protected SimLessonScenario.Stand LessonStand() {
        return new SimLessonScenario.Stand()
                .Sample(0).Probe(65.0).So2(false, false).Freq(2.5).Ray(true);
    }

    @Override
    protected boolean StandHoldsAtStageZero() {
        return false;
    }

    @Override
    protected void OnStepEntered(SimTourStep step) {
        probeAtStep = -1;
        kusAtStep = -1;
    }

    /**
     * -1 means no baseline yet, so a recorded value below zero reads as unset and is recorded
     * again on the next frame.
     */
    private int probeAtStep = -1;

    private int kusAtStep = -1;

    /**
     * Example: the first frame records probe index 2 and returns false; once the user picks index
     * 3, it returns true. Frames with null data never set the baseline.
     */
    private boolean ProbeChanged(EhogramData data) {
        if (probeAtStep < 0) {
            if (data != null) probeAtStep = scene.GetProbeIndex();
            return false;
        }
        return scene.GetProbeIndex() != probeAtStep;
    }

    /**
     * Works the same way for kus read through Uss(); a baseline of 40 followed by 42 returns true.
     */
    private boolean GainChanged(EhogramData data) {
        if (kusAtStep < 0) {
            if (data != null) kusAtStep = Uss().kus;
            return false;
        }
        return Uss().kus != kusAtStep;
    }
}
