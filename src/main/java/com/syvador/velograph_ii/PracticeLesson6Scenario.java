package com.syvador.velograph_ii;

import android.content.SharedPreferences;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * PracticeLesson6Scenario — сценарий 6-го практического урока.
 * 
 * Урок состоит из четырёх шагов:
 * - проверка параметров (без подсветки)
 * - генератор (усиление, огибающая)
 * - генератор (усиление) и строб 1 (уровень)
 * - строб 1 на вкладке "Стробы"
 */
public class PracticeLesson6Scenario extends AbstractScenario {
    
    // Тип образца
    private int sampleType = 0;
    
    public PracticeLesson6Scenario(Resources res) {
        super(res);
    }
    
    /**
     * Zeroing comes after super.start, so the lesson always begins at step one with state 0.
     */
    public void start(DeviceParams params) {
        super.start(params);
        stage = 0;
        state = 0;
    }
    
    @Override
    public String GetDecription() {
        // Stages 0 to 3 are the four steps. Stage 4 and beyond, reached after the final advance,
        // return an empty string.
        switch (stage) {
            case 0:
                return resources.getString(R.string.practice_lesson6_step1);
            case 1:
                return resources.getString(R.string.practice_lesson6_step2);
            case 2:
                return resources.getString(R.string.practice_lesson6_step3);
            case 3:
                return resources.getString(R.string.practice_lesson6_step4);
            default:
                return "";
        }
    }
    
    @Override
    public void AcceptDecription() {
        // This sets state to 5 and leaves stage as it is.
        state = 5;
    }
    
    @Override
    public boolean AcceptSetParam() {
        // Пользователь настроил параметр - переходим к следующей стадии
        stage++;
        // There are four steps (0 to 3). Reaching stage 4 sets state to 8, and earlier stages
        // reset it to 0. stage keeps growing on further calls.
        if (stage >= 4) {
            state = 8;
        } else {
            state = 0;
        }
        return true;
    }
    
    @Override
    public void AcceptUser() {
        // Пользователь нажал кнопку - переходим к следующей стадии
        stage++;
        // This must keep the same limit of 4 as AcceptSetParam, or the two ways of advancing would
        // end the lesson differently.
        if (stage >= 4) {
            state = 8;
        } else {
            state = 0;
        }
    }
    
    @Override
    public boolean UserButtonVisible() {
        return true;
    }
    
    @Override
    public String GetUserButtonText() {
        // Stage 3 is the last step, so it already shows the back-to-lessons text.
        if (stage >= 3) {
            return resources.getString(R.string.scen_back_to_lessons);
        }
        return resources.getString(R.string.cert_next);
    }
    
    @Override
    public void ProcessConditions(EhogramData ehogData) {
        // В этом уроке нет процесса автоматического контроля условий
    }
    
    @Override
    public void ApplyValue(float value, boolean is_trk_changed) {
        // В этом уроке не используется
    }
    
    public void selectSample(int index) {
        // Запоминаем тип образца и начинаем урок сначала
        sampleType = index;
        // This restarts at step one. Only stage is reset here; state keeps its current value.
        stage = 0;
    }
    
    @Override
    public HighlightSpec getHighlightSpec() {
        // Подсвечиваем элементы в зависимости от стадии
        List<Integer> highlights = new ArrayList<>();
        
        if (stage == 0) {
            // Стадия 0: Проверка параметров (информация) - нет подсветки
            return HighlightSpec.none("Lesson6-Step1: Проверка параметров (инфо)");
        } else if (stage == 1) {
            // Стадия 1: Усиление и иконка огибающей
            highlights.add(R.id.ampl_deskr_g);          // блок усиления
            highlights.add(R.id.imageButtonOgib);       // иконка огибающей
            return HighlightSpec.withNavigation(MenuTab.GENERATOR, highlights, 
                "Lesson6-Step2: Генератор (усиление, огибающая)");
        } else if (stage == 2) {
            // Стадия 2: Усиление + строб 1 и его уровень
            highlights.add(R.id.ampl_deskr_g);          // блок усиления
            highlights.add(R.id.gate0);                 // строб 1
            highlights.add(R.id.level_deskr);           // уровень строба
            // Stage 2 lists gate0 and level_deskr but navigates to the GENERATOR tab.
            return HighlightSpec.withNavigation(MenuTab.GENERATOR, highlights, 
                "Lesson6-Step3: Генератор (усиление) + Стробы (строб 1, уровень)");
        } else if (stage == 3) {
            // Стадия 3: Строб 1 на вкладке "Стробы"
            highlights.add(R.id.gate0);                 // строб 1
            return HighlightSpec.withNavigation(MenuTab.GATES, highlights, 
                "Lesson6-Step4: Стробы (строб 1 - нажать повторно для меню)");
        }
        
        // This covers stage 4 and above after the last advance.
        return HighlightSpec.none("Lesson6: No highlight");
    }
    
    @Override
    public void FromPreferences(SharedPreferences prefs) {
        // Уроки не сохраняют сессию между запусками
    }
    
    @Override
    public SharedPreferences.Editor ToEditor(SharedPreferences.Editor ed) {
        // Уроки не сохраняют сессию между запусками
        return ed;
    }
    
    @Override
    public void CollectMaxValue(EhogramData ehogram) {
        // CollectMaxValue не используется в этом уроке
    }
    
    @Override
    public void ResetMaxValue() {
        // ResetMaxValue не используется в этом уроке
    }
    
    @Override
    public void ToggleOgibMode(boolean need_ogib) {
        // ToggleOgibMode не используется в этом уроке
    }
    
    @Override
    public ScenarioInterface.ValueActivityProp GetValueActivityProp() {
        // This lesson supplies no value-activity properties and always returns null.
        return null;
    }
}
