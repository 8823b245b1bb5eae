/*
 * Drives a three-step guided exercise over generator and probe settings, held in the inherited
 * stage and state fields. start resets both to 0. AcceptUser and AcceptSetParam move stage from 0
 * to 1 to 2 in the same way, resetting state to 0 on each move, and at stage 2 they set state to 8
 * instead. GetDecription, GetHighlightedMenuTab, GetHighlightTarget and getHighlightSpec each pick
 * their result from the current stage alone, so they stay in step as long as stage changes only
 * through these methods. The data, value and preferences hooks are empty, or return null or the
 * given editor unchanged.
 */
package com.syvador.velograph_ii;

import android.content.SharedPreferences;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * Упражнение 1.
 * Шаги 0–1: настройка генератора.
 * Шаг 2: преобразователь (стрела).
 */
public class PracticeLesson1Scenario extends AbstractScenario {

    // Шаги:
    // 0 — Генератор (режим, частота)
    // 1 — Генератор (усиление, огибающая)
    // 2 — Преобразователь (стрела) + кнопка "назад к урокам"

    public PracticeLesson1Scenario(Resources resources) {
        super(resources);
    }

    @Override
    public void start(DeviceParams paramsState) {
        // Called before the resets below, so whatever the base start leaves in stage and state is
        // replaced by 0.
        super.start(paramsState);
        stage = 0;
        state = 0;
    }

    @Override
    public String GetDecription() {
        // The base text is fetched on every call but returned only for a stage outside 0–2.
        String baseDescription = super.GetDecription();
        switch (stage) {
            case 0:
                return resources.getString(R.string.practice_lesson1_step0);
            case 1:
                return resources.getString(R.string.practice_lesson1_step1);
            case 2:
                return resources.getString(R.string.practice_lesson1_step2);
            default:
                return baseDescription;
        }
    }

    @Override
    public void ProcessConditions(EhogramData ehogramData) {}

    @Override
    public void CollectMaxValue(EhogramData ehogramData) {}

    @Override
    public void ResetMaxValue() {}

    @Override
    public void ApplyValue(float value, boolean clear) {}

    @Override
    public ScenarioInterface.ValueActivityProp GetValueActivityProp() { return null; }

    @Override
    public boolean UserButtonVisible() { return true; }

    /**
     * Stages 0 and 1 both point at the generator tab and stage 2 at the probe tab; any other stage
     * yields null rather than a tab.
     */
    @Override
    public MenuTab GetHighlightedMenuTab() {
        switch (stage) {
            case 0: return MenuTab.GENERATOR;
            case 1: return MenuTab.GENERATOR;
            case 2: return MenuTab.PROBE;
            default: return null;
        }
    }

    @Override
    public HighlightTarget GetHighlightTarget() {
        switch (stage) {
            case 0: return HighlightTarget.MAIN_MENU_SPINNER;  // Generator
            case 1: return HighlightTarget.MAIN_MENU_SPINNER;  // Generator
            case 2: return HighlightTarget.MENU_TAB_CONTENT;   // Probe
            default: return HighlightTarget.NONE;
        }
    }

    @Override
    public void AcceptDecription() {
        // Any of stages 0–2 sets state to 5; other stages leave state as it is.
        switch (stage) {
            case 0:
            case 1:
            case 2:
                state = 5;
                break;
        }
    }

    @Override
    public boolean AcceptSetParam() {
        // Example: from stage 1 a call moves to stage 2 with state 0 and returns true; a second
        // call at stage 2 keeps stage 2, sets state 8 and returns true. Outside 0–2 nothing
        // changes and false is returned.
        switch (stage) {
            case 0:
            case 1:
                stage++;
                state = 0;
                return true;
            case 2:
                state = 8;
                return true;
            default:
                return false;
        }
    }

    @Override
    public String GetUserButtonText() {
        // Only the last step swaps the label for the back-to-lessons text.
        if (stage == 2) {
            return resources.getString(R.string.scen_back_to_lessons);
        }
        return super.GetUserButtonText();
    }

    @Override
    public void AcceptUser() {
        // Mirrors AcceptSetParam step for step but returns nothing, so both inputs move through
        // the exercise the same way.
        switch (stage) {
            case 0:
            case 1:
                stage++;
                state = 0;
                break;
            case 2:
                state = 8;
                break;
        }
    }

    @Override
    public void FromPreferences(SharedPreferences pref) {}

    @Override
    public SharedPreferences.Editor ToEditor(SharedPreferences.Editor prefEditor) {
        return prefEditor;
    }

    @Override
    public void ToggleOgibMode(boolean checked) {
        super.ToggleOgibMode(checked);
    }

    /**
     * Builds a fresh list of view ids on each call: stages 0 and 1 mark two generator controls and
     * stage 2 marks one probe control, each with the tab to navigate to and a label string; other
     * stages get no highlight.
     */
    @Override
    public HighlightSpec getHighlightSpec() {
        List<Integer> ids = new ArrayList<>();
        switch (stage) {
            case 0:
                ids.add(R.id.generator_sel);
                ids.add(R.id.imp_deskr);
                return HighlightSpec.withNavigation(MenuTab.GENERATOR, ids, "Lesson1-Step0: Генератор (режим, частота)");
            case 1:
                ids.add(R.id.ampl_deskr_g);
                ids.add(R.id.imageButtonOgib);
                return HighlightSpec.withNavigation(MenuTab.GENERATOR, ids, "Lesson1-Step1: Генератор (усиление, огибающая)");
            case 2:
                ids.add(R.id.x_offset);
                return HighlightSpec.withNavigation(MenuTab.PROBE, ids, "Lesson1-Step2: Преобразователь (стрела)");
            default:
                return HighlightSpec.none("Lesson1: No highlight");
        }
    }
}
