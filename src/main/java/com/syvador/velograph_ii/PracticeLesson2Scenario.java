/*
 * Runs a five-step exercise whose stage counts from 1 to 5, with the texts for steps 4 and 5
 * chosen by a sample type. selectSample stores the type and restarts at stage 1 with state 0.
 * start does the same reset without touching the type, so a type chosen earlier survives a
 * restart. Steps advance only through AcceptUser: each call below stage 5 moves up one stage and
 * resets state, and at stage 5 it sets state to 8. AcceptSetParam never advances and always
 * returns false. The description and highlight are derived from stage, and for two steps also from
 * sampleType.
 */
package com.syvador.velograph_ii;

import android.content.SharedPreferences;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * Упражнение 2.
 * Шаг 1: Проверка параметров (инфо).
 * Шаг 2: Развёртка (шкала Y, мм).
 * Шаг 3: Объект контроля (скорость звука).
 * Шаг 4: Генератор (усиление, огибающая, freeze).
 * Шаг 5: Преобразователь (T призмы).
 */
public class PracticeLesson2Scenario extends AbstractScenario {
    
    // Выбранный образец: 0 = v2, 1 = Co3
    private int sampleType = 0; // по умолчанию v2

    /**
     * The inherited stage runs 1–5 here; start and selectSample set it to 1, so only state is set
     * here.
     */
    public PracticeLesson2Scenario(Resources resource) {
        super(resource);
        state = 0;
    }
    
    /**
     * Any int is stored, but only the value 1 selects the alternate texts in GetDecription; every
     * other value falls back to the default texts.
     */
    public void selectSample(int type) {
        this.sampleType = type;
        this.stage = 1;
        this.state = 0;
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
    public boolean AcceptSetParam() {
        // Returns false in every stage and changes neither stage nor state, so accepting a
        // parameter never moves this exercise forward.
        return false;
    }

    @Override
    public boolean UserButtonVisible() { return true; }

    @Override
    public String GetUserButtonText() {
        // Stage 5 is the last step and the only one where the label switches to back-to-lessons.
        if (stage == 5) {
            return resources.getString(R.string.scen_back_to_lessons);
        }
        return super.GetUserButtonText();
    }

    @Override
    public void start(DeviceParams paramsState) {
        super.start(paramsState);
        stage = 1;
        state = 0;
    }

    @Override
    public void AcceptDecription() {
        // Sets state 5 whatever the stage.
        state = 5;
    }

    @Override
    public void AcceptUser() {
        // Example: four calls after start take stage from 1 to 5, each resetting state to 0; the
        // fifth call leaves stage at 5 and sets state 8. Stage never passes 5 through this method.
        if (stage < 5) {
            stage++;
            state = 0;
        } else {
            state = 8;
        }
    }

    @Override
    public void FromPreferences(SharedPreferences pref) {}

    @Override
    public SharedPreferences.Editor ToEditor(SharedPreferences.Editor prefEditor) {
        return prefEditor;
    }
    
    @Override
    public String GetDecription() {
        String baseDescription = super.GetDecription();
        switch (stage) {
            case 1:
                // Шаг 1: Проверка параметров
                return resources.getString(R.string.practice_lesson2_step1);
            case 2:
                // Шаг 2: Развёртка
                return resources.getString(R.string.practice_lesson2_step2);
            case 3:
                // Шаг 3: Объект контроля
                return resources.getString(R.string.practice_lesson2_step3);
            case 4:
                // Шаг 4: Генератор
                if (sampleType == 1) {
                    return resources.getString(R.string.practice_lesson2_step4_co3);
                } else {
                    return resources.getString(R.string.practice_lesson2_step4_v2);
                }
            case 5:
                // Шаг 5: Преобразователь
                if (sampleType == 1) {
                    return resources.getString(R.string.practice_lesson2_step5_co3);
                } else {
                    return resources.getString(R.string.practice_lesson2_step5_v2);
                }
            default:
                return baseDescription;
        }
    }

    @Override
    public void ToggleOgibMode(boolean checked) {
        super.ToggleOgibMode(checked);
    }

    @Override
    public HighlightSpec getHighlightSpec() {
        List<Integer> ids = new ArrayList<>();
        switch (stage) {
            // start and selectSample never set stage 0, so this branch is reached only if stage is
            // 0 by other means.
            case 0:
                return HighlightSpec.none("Lesson2-Step0: Выбор образца (диалог)");
            case 1:
                // Проверка параметров — информационно, подсветка не нужна
                return HighlightSpec.none("Lesson2-Step1: Проверка параметров (инфо)");
            case 2:
                ids.add(R.id.dial_units);
                return HighlightSpec.withNavigation(MenuTab.SCANING, ids, "Lesson2-Step2: Развёртка (шкала Y, мм)");
            case 3:
                ids.add(R.id.C_sound);
                return HighlightSpec.withNavigation(MenuTab.OBJECT, ids, "Lesson2-Step3: Объект контроля (скорость звука)");
            // Step 4 is the only step that marks three controls, and they are highlighted in the
            // order their ids are added.
            case 4:
                ids.add(R.id.ampl_deskr_g);
                ids.add(R.id.imageButtonOgib);
                ids.add(R.id.imageButtonFreeze);
                return HighlightSpec.withNavigation(MenuTab.GENERATOR, ids, "Lesson2-Step4: Генератор (усиление, огибающая, freeze)");
            case 5:
                ids.add(R.id.T_prizm_deskr);
                return HighlightSpec.withNavigation(MenuTab.PROBE, ids, "Lesson2-Step5: Преобразователь (T призмы)");
            default:
                return HighlightSpec.none("Lesson2: No highlight");
        }
    }
}
