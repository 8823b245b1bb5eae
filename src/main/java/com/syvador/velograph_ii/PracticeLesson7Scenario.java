package com.syvador.velograph_ii;

import android.content.SharedPreferences;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * PracticeLesson7Scenario — сценарий 7-го практического урока (ВРЧ).
 * 
 * Урок состоит из девяти шагов: включение ВРЧ, настройка глубины меток,
 * подстройка усиления, добавочное усиление и проверка результата.
 */
public class PracticeLesson7Scenario extends AbstractScenario {
    
    // Тип образца
    private int sampleType = 0;
    
    public PracticeLesson7Scenario(Resources res) {
        super(res);
    }
    
    /**
     * super.start runs first. stage and state are then zeroed so the lesson always starts at step
     * one.
     */
    public void start(DeviceParams params) {
        super.start(params);
        stage = 0;
        state = 0;
    }
    
    @Override
    public String GetDecription() {
        // Nine steps map to stages 0 to 8. Stage 9 and above, reached after the final advance,
        // give an empty string.
        switch (stage) {
            case 0:
                return resources.getString(R.string.practice_lesson7_step1);
            case 1:
                return resources.getString(R.string.practice_lesson7_step2);
            case 2:
                return resources.getString(R.string.practice_lesson7_step3);
            case 3:
                return resources.getString(R.string.practice_lesson7_step4);
            case 4:
                return resources.getString(R.string.practice_lesson7_step5);
            case 5:
                return resources.getString(R.string.practice_lesson7_step6);
            case 6:
                return resources.getString(R.string.practice_lesson7_step7);
            case 7:
                return resources.getString(R.string.practice_lesson7_step8);
            case 8:
                return resources.getString(R.string.practice_lesson7_step9);
            default:
                return "";
        }
    }
    
    @Override
    public void AcceptDecription() {
        // This sets state to 5 without moving to another step.
        state = 5;
    }
    
    @Override
    public boolean AcceptSetParam() {
        // Пользователь настроил параметр - переходим к следующей стадии
        stage++;
        // With nine steps, stage 9 is one past the last, and state becomes 8 from then on. stage
        // keeps counting on further calls.
        if (stage >= 9) {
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
        // This mirrors AcceptSetParam, including the limit of 9. Keep both in step.
        if (stage >= 9) {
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
        // Stage 8 is the last step, so the back-to-lessons text appears there rather than at 9.
        if (stage >= 8) {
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
        // Only stage returns to 0; state is not touched.
        stage = 0;
    }
    
    @Override
    public HighlightSpec getHighlightSpec() {
        // Подсвечиваем элементы в зависимости от стадии
        List<Integer> highlights = new ArrayList<>();
        
        // Stages 2, 4 and 6 highlight the same two TVG ids, and stages 3 and 5 the same generator
        // ids. The step text, not the highlight, tells which mark is meant.
        switch (stage) {
            case 0:
                // Стадия 0: Проверка параметров (информация)
                return HighlightSpec.none("Lesson7-Step1: Проверка параметров (инфо)");
            
            case 1:
                // Стадия 1: Переключатель ВРЧ
                highlights.add(R.id.tvg_on);
                return HighlightSpec.withNavigation(MenuTab.TVG, highlights, 
                    "Lesson7-Step2: ВРЧ (переключатель Вкл)");
            
            case 2:
                // Стадия 2: Метка ВРЧ №2 (глубина)
                highlights.add(R.id.editTVGpointNum);
                highlights.add(R.id.tvg_depth_deskr);
                return HighlightSpec.withNavigation(MenuTab.TVG, highlights, 
                    "Lesson7-Step3: ВРЧ (метка №2, глубина)");
            
            case 3:
                // Стадия 3: Усиление и иконка огибающей
                highlights.add(R.id.ampl_deskr_g);
                highlights.add(R.id.imageButtonOgib);
                return HighlightSpec.withNavigation(MenuTab.GENERATOR, highlights, 
                    "Lesson7-Step4: Генератор (усиление, огибающая)");
            
            case 4:
                // Стадия 4: Метка ВРЧ №1 (глубина)
                highlights.add(R.id.editTVGpointNum);
                highlights.add(R.id.tvg_depth_deskr);
                return HighlightSpec.withNavigation(MenuTab.TVG, highlights, 
                    "Lesson7-Step5: ВРЧ (метка №1, глубина)");
            
            case 5:
                // Стадия 5: Усиление и иконка огибающей
                highlights.add(R.id.ampl_deskr_g);
                highlights.add(R.id.imageButtonOgib);
                return HighlightSpec.withNavigation(MenuTab.GENERATOR, highlights, 
                    "Lesson7-Step6: Генератор (усиление, огибающая)");
            
            case 6:
                // Стадия 6: Метка ВРЧ №2 (глубина)
                highlights.add(R.id.editTVGpointNum);
                highlights.add(R.id.tvg_depth_deskr);
                return HighlightSpec.withNavigation(MenuTab.TVG, highlights, 
                    "Lesson7-Step7: ВРЧ (метка №2, глубина)");
            
            case 7:
                // Стадия 7: Добавочное усиление
                highlights.add(R.id.tvg_kus_deskr);
                return HighlightSpec.withNavigation(MenuTab.TVG, highlights, 
                    "Lesson7-Step8: ВРЧ (добавочное усиление)");
            
            case 8:
                // Стадия 8: Проверка результата (информация)
                return HighlightSpec.none("Lesson7-Step9: Проверка результата (инфо)");
        }
        
        // This is reached for stage 9 and above after the last advance.
        return HighlightSpec.none("Lesson7: No highlight");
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
        return null;
    }
}
