/*
 * Runs the KSS instruction flow on the main screen as a three-step sequence of hint texts, with no
 * highlighting and no parameter handling. AcceptUser moves stage through 0, 1 and 2. GetDecription
 * shows the hint for the current stage, prefixed by a summary of the LK task when task mode is
 * active. state becomes 0 on each step, 5 when the description is accepted and 8 once the last
 * hint is reached. The remaining scenario hooks do nothing, or return null, false or the editor
 * unchanged.
 */
package com.syvador.velograph_ii;

import android.content.SharedPreferences;
import android.content.res.Resources;

import com.syvador.velograph_ii.lk.TaskControlContext;
import com.syvador.velograph_ii.lk.TaskInspectionSessionManager;

public class KssScenario extends AbstractScenario {
    public KssScenario(Resources resources) {
        super(resources);
    }

    @Override
    public HighlightSpec getHighlightSpec() {
        return HighlightSpec.none("KssScenario: без подсветки");
    }

    @Override
    public void start(DeviceParams devPar) {
        // The counters are reset after the base start, so every start begins at the first hint.
        super.start(devPar);
        stage = 0;
        state = 0;
    }

    /** Блок с заданием из LK для отображения на главном экране (название задания, НТД, толщина, наименование объекта). */
    private String getTaskContextLine() {
        if (!TaskInspectionSessionManager.isInLkTaskMode()) {
            return "";
        }
        TaskControlContext ctx = TaskInspectionSessionManager.getTaskControlContext();
        if (ctx == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        if (ctx.taskTitle != null && !ctx.taskTitle.isEmpty()) {
            sb.append(ctx.taskTitle);
        }
        if (ctx.ntdId != null && !ctx.ntdId.isEmpty()) {
            if (sb.length() > 0) sb.append(" | ");
            sb.append("НТД: ").append(ctx.ntdId);
        }
        // Either bound alone is enough. Min 4 and max 12 give "Толщ.: 4…12 мм", while only max 12
        // gives "Толщ.: …12 мм".
        if (ctx.thicknessMinMm != null || ctx.thicknessMaxMm != null) {
            if (sb.length() > 0) sb.append(" | ");
            sb.append("Толщ.: ");
            if (ctx.thicknessMinMm != null) sb.append(ctx.thicknessMinMm);
            if (ctx.thicknessMaxMm != null) sb.append("…").append(ctx.thicknessMaxMm);
            sb.append(" мм");
        }
        if (ctx.objectName != null && !ctx.objectName.isEmpty()) {
            if (sb.length() > 0) sb.append(" | ");
            sb.append(ctx.objectName);
        }
        // When no field is filled, an empty string is returned instead of a bare blank line, so
        // the hint stays at the top.
        if (sb.length() == 0) {
            return "";
        }
        // Two newlines separate the task block from the stage hint that GetDecription appends.
        return sb.toString() + "\n\n";
    }

    public String GetDecription() {
        String prefix = getTaskContextLine();
        String desc = "";
        switch (stage) {
            case 0:
                desc = resources.getString(R.string.kss_hint1);
                break;
            case 1:
                desc = resources.getString(R.string.kss_hint2);
                break;
            // The defect count is read on every call, so the stage 2 hint switches as soon as the
            // current session has its first defect. With no session, the plain hint is used.
            case 2:
                // если есть дефекты — показываем подсказку после дефектов
                if (KssTrainerSessionManager.getCurrentSession() != null
                        && KssTrainerSessionManager.getCurrentSession().getDefects().size() > 0) {
                    desc = resources.getString(R.string.kss_hint3_after_defects);
                } else {
                    desc = resources.getString(R.string.kss_hint3);
                }
                break;
            // Any other stage value shows only the task prefix.
            default:
                desc = "";
                break;
        }
        return prefix + desc;
    }

    public void AcceptDecription() {
        state = 5;
    }

    /**
     * Кнопка «Далее» — переход к следующему этапу инструкции (2 стадии + финальный текст).
     */
    public void AcceptUser() {
        // From stage 0 or 1, a press advances the stage and resets state. At stage 2 it only sets
        // state to 8, and stage stays at 2.
        if (stage < 2) {
            stage++;
            state = 0;
            return;
        }
        // Дошли до финального текста — позволяем завершить (кнопка «Далее» скрывается)
        state = 8;
    }

    public boolean UserButtonVisible() {
        // The button is hidden exactly at the stage where AcceptUser stops advancing.
        return stage < 2;
    }

    public void ToggleOgibMode(boolean ena) {
        super.ToggleOgibMode(ena);
    }

    public void CollectMaxValue(EhogramData eho) { }
    public void ResetMaxValue() { }
    public boolean AcceptSetParam() { return false; }
    public void ApplyValue(float Value, boolean fromJoy) { }
    public void ProcessConditions(EhogramData eho) {}
    public ScenarioInterface.ValueActivityProp GetValueActivityProp() { return null; }
    public SharedPreferences.Editor ToEditor(SharedPreferences.Editor editor) { return editor; }
    public void FromPreferences(SharedPreferences prefs) { }
    public MenuTab GetHighlightedMenuTab() { return null; }

}
