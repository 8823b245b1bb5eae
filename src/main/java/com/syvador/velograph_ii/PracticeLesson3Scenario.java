/*
 * Runs a three-step exercise with stage 0 to 2, where the texts for the last two steps depend on a
 * sample type. start resets stage and state to 0, and selectSample does the same while also
 * storing the type. AcceptUser and AcceptSetParam move stage up by one with state reset to 0, and
 * at stage 2 both set state to 8; AcceptSetParam returns true in those cases and false otherwise.
 * GetDecription and getHighlightSpec read stage, and GetDecription also reads sampleType; the
 * highlight labels number each step one above its stage.
 */
package com.syvador.velograph_ii;

import android.content.SharedPreferences;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * Упражнение 3.
 * Шаг 0: Проверка параметров (инфо).
 * Шаг 1: Генератор (усиление, огибающая).
 * Шаг 2: Преобразователь (угол ввода).
 */
public class PracticeLesson3Scenario extends AbstractScenario {

    // 0 — проверка параметров
    // 1 — генератор (усиление, огибающая)
    // 2 — преобразователь (угол ввода α)

    // Выбранный образец: 0 = v2, 1 = Co2
    private int sampleType = 0;

    public PracticeLesson3Scenario(Resources resources) {
        super(resources);
    }

    @Override
    public void start(DeviceParams paramsState) {
        super.start(paramsState);
        // The inherited stage is reset here together with state.
        stage = 0;
        state = 0;
    }

    @Override
    public String GetDecription() {
        // Resource names are offset by one from stage: stage 0 uses the step1 string, stage 1 uses
        // step2 and stage 2 uses step3.
        String baseDescription = super.GetDecription();
        switch (stage) {
            case 0:
                return resources.getString(R.string.practice_lesson3_step1);
            case 1:
                // sampleType 1 selects the Co2 text; any other value selects the v2 text.
                return sampleType == 1
                    ? resources.getString(R.string.practice_lesson3_step2_co2)
                    : resources.getString(R.string.practice_lesson3_step2_v2);
            case 2:
                return sampleType == 1
                    ? resources.getString(R.string.practice_lesson3_step3_co2)
                    : resources.getString(R.string.practice_lesson3_step3_v2);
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

    @Override
    public void AcceptDecription() {
        // State 5 is set only in stages 0–2.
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
        // Example: from stage 0, two calls reach stage 2, each returning true with state 0; the
        // next call sets state 8 and still returns true.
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
        // The >= check also covers any stage above 2, which the switches treat as their default
        // case.
        if (stage >= 2) {
            return resources.getString(R.string.scen_back_to_lessons);
        }
        return super.GetUserButtonText();
    }

    @Override
    public void AcceptUser() {
        // Same transitions as AcceptSetParam, without a result; stages outside 0–2 change nothing.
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

    /**
     * Устанавливает выбранный образец и начинает упражнение с первого шага.
     */
    public void selectSample(int type) {
        this.sampleType = type;
        this.stage = 0;
        this.state = 0;
    }

    @Override
    public void FromPreferences(SharedPreferences pref) {}

    @Override
    public SharedPreferences.Editor ToEditor(SharedPreferences.Editor prefEditor) {
        return prefEditor;
    }

    /**
     * Empty, and it does not call the base implementation.
     */
    @Override
    public void ToggleOgibMode(boolean checked) {}

    @Override
    public HighlightSpec getHighlightSpec() {
        // Stage 0 is informational and highlights nothing; stage 1 marks two generator controls
        // and stage 2 marks one probe control.
        List<Integer> ids = new ArrayList<>();
        switch (stage) {
            case 0:
                return HighlightSpec.none("Lesson3-Step1: Проверка параметров (инфо)");
            case 1:
                ids.add(R.id.ampl_deskr_g);
                ids.add(R.id.imageButtonOgib);
                return HighlightSpec.withNavigation(MenuTab.GENERATOR, ids, "Lesson3-Step2: Генератор (усиление, огибающая)");
            case 2:
                ids.add(R.id.alpha);
                return HighlightSpec.withNavigation(MenuTab.PROBE, ids, "Lesson3-Step3: Преобразователь (угол ввода)");
            default:
                return HighlightSpec.none("Lesson3: No highlight");
        }
    }
}
