package com.syvador.velograph_ii;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * PracticeLesson5Scenario — сценарий 5-го практического урока.
 * 
 * Урок состоит из пяти шагов:
 * - проверка параметров (без подсветки)
 * - развёртка (шкала, начало, конец)
 * - объект контроля (глубина, толщина)
 * - строб 1 (уровень, начало, длина)
 * - строб 2 (уровень, начало, длина)
 */
public class PracticeLesson5Scenario extends AbstractScenario {
    
    private static final String TAG = "PracticeLesson5";
    
    // Тип образца (в этом уроке не используется)
    private int sampleType = 0;
    
    public PracticeLesson5Scenario(Resources res) {
        super(res);
    }
    
    /**
     * super.start runs first, and stage and state are zeroed after it. Whatever the base call
     * leaves in state, the lesson always opens on step one with state 0.
     */
    public void start(DeviceParams params) {
        super.start(params);
        stage = 0;
        state = 0;
        Log.d(TAG, "start() called: stage=" + stage + ", state=" + state);
    }
    
    /**
     * Возвращает текст с описанием текущего шага урока
     */
    @Override
    public String GetDecription() {
        // Stages 0 to 4 map to the five step texts. Any other stage, including 5 after the last
        // advance, logs a warning and returns an empty string.
        String stringResName = "unknown";
        int stringResId = 0;
        String result = "";
        
        if (stage == 0) {
            stringResName = "practice_lesson5_step1";
            stringResId = R.string.practice_lesson5_step1;
            result = resources.getString(stringResId);
        } else if (stage == 1) {
            stringResName = "practice_lesson5_step2";
            stringResId = R.string.practice_lesson5_step2;
            result = resources.getString(stringResId);
        } else if (stage == 2) {
            stringResName = "practice_lesson5_step3";
            stringResId = R.string.practice_lesson5_step3;
            result = resources.getString(stringResId);
        } else if (stage == 3) {
            stringResName = "practice_lesson5_step4";
            stringResId = R.string.practice_lesson5_step4;
            result = resources.getString(stringResId);
        } else if (stage == 4) {
            stringResName = "practice_lesson5_step5";
            stringResId = R.string.practice_lesson5_step5;
            result = resources.getString(stringResId);
        } else {
            Log.w(TAG, "GetDecription() called with unknown stage: " + stage);
            stringResName = "unknown";
            stringResId = 0;
            result = "";
        }
        
        // The null check keeps this log line from throwing if a lookup yields null.
        Log.d(TAG, "GetDecription() called: stage=" + stage + ", stringResName=" + stringResName 
                + ", stringResId=" + stringResId + ", result length=" + (result != null ? result.length() : 0));
        if (result != null && result.length() > 0) {
            // The preview is capped at 200 characters. Math.min keeps substring in bounds for
            // shorter text, so a 150-character text logs all 150.
            Log.d(TAG, "GetDecription() result preview (first 200 chars): " 
                    + result.substring(0, Math.min(200, result.length())));
        } else {
            Log.w(TAG, "GetDecription() returned empty result!");
        }
        
        return result;
    }
    
    @Override
    public void AcceptDecription() {
        // This sets state to 5 and leaves stage unchanged, so the same step stays current.
        state = 5;
        Log.d(TAG, "AcceptDecription() called: state=" + state);
    }
    
    @Override
    public boolean AcceptSetParam() {
        // Пользователь настроил параметр - переходим к следующей стадии
        int oldStage = stage;
        // stage has no upper bound and keeps counting on every call. It becomes 5 after step 4,
        // and from then on state stays 8. Before that, each advance resets state to 0. The method
        // always returns true.
        stage++;
        if (stage >= 5) {
            state = 8;
        } else {
            state = 0;
        }
        Log.d(TAG, "AcceptSetParam() called: oldStage=" + oldStage + ", newStage=" + stage + ", state=" + state);
        return true;
    }
    
    @Override
    public void AcceptUser() {
        // Пользователь нажал кнопку - переходим к следующей стадии
        int oldStage = stage;
        // This uses the same advance rule as AcceptSetParam. Change both together so the two paths
        // end the lesson at the same stage.
        stage++;
        if (stage >= 5) {
            state = 8;
        } else {
            state = 0;
        }
        Log.d(TAG, "AcceptUser() called: oldStage=" + oldStage + ", newStage=" + stage + ", state=" + state);
    }
    
    @Override
    public boolean UserButtonVisible() {
        return true;
    }
    
    @Override
    public String GetUserButtonText() {
        // Stage 4 is the last step, so the threshold is one less than the step count of 5. Stages
        // 0 to 3 show the next-step text.
        if (stage >= 4) {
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
    
    @Override
    public HighlightSpec getHighlightSpec() {
        // Подсвечиваем элементы в зависимости от стадии
        List<Integer> highlights = new ArrayList<>();
        
        // Stage 0 has no highlight. Any stage outside 1 to 4 falls through to the no-highlight
        // result at the end.
        if (stage == 0) {
            // Стадия 0: Проверка параметров (информация) - нет подсветки
            return HighlightSpec.none("Lesson5-Step1: Проверка параметров (инфо)");
        } else if (stage == 1) {
            // Стадия 1: Развёртка
            highlights.add(R.id.dial_units);         // шкала
            highlights.add(R.id.razv_beg_deskr);     // разв. начало 
            highlights.add(R.id.razv_end_deskr);     // разв. конец
            return HighlightSpec.withNavigation(MenuTab.SCANING, highlights, 
                "Lesson5-Step2: Развёртка (шкала, начало, конец)");
        } else if (stage == 2) {
            // Стадия 2: Объект контроля (глубина, толщина)
            highlights.add(R.id.s_depth_on_off);        // глубина
            highlights.add(R.id.object_thick_deskr);    // толщина
            return HighlightSpec.withNavigation(MenuTab.OBJECT, highlights, 
                "Lesson5-Step3: Объект контроля (глубина, толщина)");
        } else if (stage == 3) {
            // Стадия 3: Строб 1 на вкладке "Стробы"
            highlights.add(R.id.gate0);             // строб 1
            highlights.add(R.id.level_deskr);       // уровень
            highlights.add(R.id.gate_beg_deskr);    // начало
            highlights.add(R.id.gate_len_deskr);    // длина
            // Steps 3 and 4 both open the GATES tab with the same level, start and length ids.
            // They differ only in gate0 versus gate1.
            return HighlightSpec.withNavigation(MenuTab.GATES, highlights, 
                "Lesson5-Step4: Стробы (строб 1, уровень, начало, длина)");
        } else if (stage == 4) {
            // Стадия 4: Строб 2 на вкладке "Стробы"
            highlights.add(R.id.gate1);             // строб 2
            highlights.add(R.id.level_deskr);       // уровень
            highlights.add(R.id.gate_beg_deskr);    // начало
            highlights.add(R.id.gate_len_deskr);    // длина
            return HighlightSpec.withNavigation(MenuTab.GATES, highlights, 
                "Lesson5-Step5: Стробы (строб 2, уровень, начало, длина)");
        }
        
        // This is reached for stages past 4, which exist after the final advance.
        return HighlightSpec.none("Lesson5: No highlight");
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
    
    public void selectSample(int index) {
        // Выбор образца в этом уроке не используется
    }
    
    @Override
    public ScenarioInterface.ValueActivityProp GetValueActivityProp() {
        // This lesson supplies no value-activity properties and always returns null.
        return null;
    }
}
