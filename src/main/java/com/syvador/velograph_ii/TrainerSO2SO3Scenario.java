/*
 * Drives a trainer walkthrough of eight text steps, stages 0 to 7, which advance only through the
 * user button and never through echogram data. start resets stage and state after the base setup,
 * and GetDecription returns the resource text for the current stage. AcceptUser moves to the next
 * stage, or at the last stage sets the finishing state. The scenario keeps no preferences and no
 * highlighting, and its measurement hooks do nothing.
 */
package com.syvador.velograph_ii;

import android.content.SharedPreferences;
import android.content.res.Resources;

public class TrainerSO2SO3Scenario extends AbstractScenario {

    public TrainerSO2SO3Scenario(Resources resources) {
        super(resources);
    }

    @Override
    public void FromPreferences(SharedPreferences p) {}

    /**
     * Returns the editor unchanged, since the scenario stores nothing.
     */
    @Override
    public SharedPreferences.Editor ToEditor(SharedPreferences.Editor ed) { return ed; }

    @Override
    public HighlightSpec getHighlightSpec() {
        return HighlightSpec.none("TrainerSO2SO3: без подсветки");
    }

    @Override
    public void start(DeviceParams device) {
        // The base start runs first, so stage and state are reset after it regardless of what it
        // sets.
        super.start(device);
        stage = 0;
        state = 0;
    }

    @Override
    public String GetDecription() {
        // Возвращаем текущий текстовый шаг из строк ресурса.
        switch (stage) {
            case 0: return resources.getString(R.string.trainer_so2so3_step0);
            case 1: return resources.getString(R.string.trainer_so2so3_step1);
            case 2: return resources.getString(R.string.trainer_so2so3_step2);
            case 3: return resources.getString(R.string.trainer_so2so3_step3);
            case 4: return resources.getString(R.string.trainer_so2so3_step4);
            case 5: return resources.getString(R.string.trainer_so2so3_step5);
            case 6: return resources.getString(R.string.trainer_so2so3_step6);
            case 7: return resources.getString(R.string.trainer_so2so3_step7);
            // Any stage outside 0 to 7 yields an empty text.
            default: return "";
        }
    }

    @Override
    public void AcceptDecription() {
        // Sets state to 5 and leaves stage unchanged.
        state = 5;
    }

    @Override
    public void AcceptUser() {
        // From stage 0 to 6 a press moves to the next stage and resets state to 0. At stage 7 the
        // stage stays and state becomes 8, so stage never exceeds 7.
        if(stage<7) {
            stage++;
            state=0;
        } else {
            state=8; // завершение сценария
        }
    }

    @Override
    public String GetUserButtonText() {
        // The label switches to the finish text on the last step, matching the final branch in
        // AcceptUser.
        return (stage >= 7) ? resources.getString(R.string.trainer_scen_finish) : resources.getString(R.string.scen_next);
    }

    @Override
    public boolean UserButtonVisible() {
        return true;
    }

    @Override
    public boolean AcceptSetParam() {
        return false;
    }

    @Override
    public void ProcessConditions(EhogramData ehogram_data) {
        // Для тренажёра не переключаем стадии по параметрам.
    }

    @Override
    public void CollectMaxValue(EhogramData ehogram_data) {
        // Сбор максимума не нужен в текущей реализации.
    }

    @Override
    public void ApplyValue(float value, boolean next) {
        // Не используем в текущей реализации.
    }

    @Override
    public void ResetMaxValue() {
        // Не используем в текущей реализации.
    }

    @Override
    public void ToggleOgibMode(boolean accept) {
        super.ToggleOgibMode(accept);
    }

    @Override
    public MenuTab GetHighlightedMenuTab() {
        // Тренажёр не использует подсветку вкладок
        return null;
    }

    @Override
    public ScenarioInterface.ValueActivityProp GetValueActivityProp() {
        // Стандартная форма ввода параметров не используется
        return null;
    }
}
