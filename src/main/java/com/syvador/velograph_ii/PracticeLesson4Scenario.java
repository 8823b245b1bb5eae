/*
 * Runs a four-step exercise with stage 1 to 4: a generator mode and frequency step, two gain and
 * envelope steps with the same highlighting, and a final information step. start and selectSample
 * reset stage to 1 and state to 0, and selectSample also stores a sample type. AcceptUser and
 * AcceptSetParam move up one stage per call through stage 3, and at stage 4 they set state 8. The
 * description text, button label and highlight depend on stage only.
 */
package com.syvador.velograph_ii;

import android.content.SharedPreferences;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * Упражнение 4.
 * Шаг 1: Генератор — режим и частота.
 * Шаги 2–3: Генератор — усиление и огибающая.
 * Шаг 4: Информационный — оценка результата.
 */
public class PracticeLesson4Scenario extends AbstractScenario {

    // 1 — генератор: режим, частота
    // 2 — генератор: усиление + огибающая
    // 3 — генератор: усиление + огибающая
    // 4 — инфо: оценка результата

    // Выбранный образец
    private int sampleType = 0;

    public PracticeLesson4Scenario(Resources resources) {
        super(resources);
    }

    @Override
    public void start(DeviceParams paramsState) {
        super.start(paramsState);
        // Stages here run 1–4, not from 0, and both start and selectSample reset to 1.
        stage = 1;
        state = 0;
    }

    @Override
    public String GetDecription() {
        // Each of stages 1–4 has its own string even though stages 2 and 3 share their
        // highlighting; other stages fall back to the base text.
        String baseDescription = super.GetDecription();
        switch (stage) {
            case 1:
                return resources.getString(R.string.practice_lesson4_step1);
            case 2:
                return resources.getString(R.string.practice_lesson4_step2);
            case 3:
                return resources.getString(R.string.practice_lesson4_step3);
            case 4:
                return resources.getString(R.string.practice_lesson4_step4);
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
        // Stages 1–4 set state 5; any other stage, such as 0, leaves it unchanged.
        switch (stage) {
            case 1:
            case 2:
            case 3:
            case 4:
                state = 5;
                break;
        }
    }

    /**
     * На шаге 4 завершает упражнение, на шагах 1–3 переходит к следующему шагу.
     */
    @Override
    public boolean AcceptSetParam() {
        // Example: from stage 1, three calls reach stage 4, each returning true; a fourth call
        // sets state 8 and returns true. At stage 0 or above 4 nothing changes and false is
        // returned.
        switch (stage) {
            case 1:
            case 2:
            case 3:
                stage++;
                state = 0;
                return true;
            case 4:
                state = 8;
                return true;
            default:
                return false;
        }
    }

    @Override
    public String GetUserButtonText() {
        // Stage 4 and any higher stage show the back-to-lessons label.
        if (stage >= 4) {
            return resources.getString(R.string.scen_back_to_lessons);
        }
        return super.GetUserButtonText();
    }

    @Override
    public void AcceptUser() {
        // Same transitions as AcceptSetParam; out-of-range stages change nothing.
        switch (stage) {
            case 1:
            case 2:
            case 3:
                stage++;
                state = 0;
                break;
            case 4:
                state = 8;
                break;
        }
    }

    /**
     * Устанавливает выбранный образец и начинает упражнение с первого шага.
     */
    public void selectSample(int type) {
        this.sampleType = type;
        this.stage = 1;
        this.state = 0;
    }

    @Override
    public void FromPreferences(SharedPreferences pref) {}

    @Override
    public SharedPreferences.Editor ToEditor(SharedPreferences.Editor prefEditor) {
        return prefEditor;
    }

    /**
     * Empty, and it does not call the base method.
     */
    @Override
    public void ToggleOgibMode(boolean checked) {}

    @Override
    public HighlightSpec getHighlightSpec() {
        List<Integer> ids = new ArrayList<>();
        // Stages 2 and 3 share one branch and give the same controls and label; stage 4 is
        // informational and highlights nothing.
        switch (stage) {
            case 1:
                ids.add(R.id.generator_sel);
                ids.add(R.id.imp_deskr);
                return HighlightSpec.withNavigation(MenuTab.GENERATOR, ids, "Lesson4-Step1: Генератор (режим, частота)");
            case 2:
            case 3:
                ids.add(R.id.ampl_deskr_g);
                ids.add(R.id.imageButtonOgib);
                return HighlightSpec.withNavigation(MenuTab.GENERATOR, ids, "Lesson4-Step2-3: Генератор (усиление, огибающая)");
            case 4:
                return HighlightSpec.none("Lesson4-Step4: Оценка результата (инфо)");
            default:
                return HighlightSpec.none("Lesson4: No highlight");
        }
    }
}
