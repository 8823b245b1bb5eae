package com.syvador.velograph_ii.lk;

import androidx.annotation.Nullable;

import com.syvador.velograph_ii.lk.api.LkRequirementsDisplay;

/**
 * Снимок данных задания для контекста контроля.
 * Не хранит session_id.
 */
public final class TaskControlContext {
    public final String taskId;
    public final String projectId;
    public final String ntdId;
    public final Double thicknessMinMm;
    public final Double thicknessMaxMm;
    /** Объект / элемент контроля из задания (ЛК). */
    public final String objectName;
    /** Тип/цель контроля из задания (ЛК). */
    public final String jointType;
    /** Краткое название задания (ЛК). */
    public final String taskTitle;
    /** Данные требований для отображения. Может быть null. */
    public final LkRequirementsDisplay requirementsDisplay;

    public TaskControlContext(
            @Nullable String taskId,
            @Nullable String projectId,
            @Nullable String ntdId,
            @Nullable Double thicknessMinMm,
            @Nullable Double thicknessMaxMm,
            @Nullable String objectName,
            @Nullable String jointType,
            @Nullable String taskTitle,
            @Nullable LkRequirementsDisplay requirementsDisplay) {
        // taskId and projectId are never null; missing values become "". The other text fields
        // turn empty strings into null instead, so callers test them differently.
        this.taskId = taskId != null ? taskId : "";
        this.projectId = projectId != null ? projectId : "";
        this.ntdId = (ntdId != null && !ntdId.isEmpty()) ? ntdId : null;
        // Kept as given. No order between min and max is enforced.
        this.thicknessMinMm = thicknessMinMm;
        this.thicknessMaxMm = thicknessMaxMm;
        this.objectName = (objectName != null && !objectName.isEmpty()) ? objectName : null;
        this.jointType = (jointType != null && !jointType.isEmpty()) ? jointType : null;
        this.taskTitle = (taskTitle != null && !taskTitle.isEmpty()) ? taskTitle : null;
        // Kept as the same reference; no copy is made.
        this.requirementsDisplay = requirementsDisplay;
    }

    /** Толщина: при заданных min и max — среднее; иначе та из них, что задана. */
    @Nullable
    public Double getThicknessMm() {
        // Example: min 4 and max 6 give 5.0. Only max 8 gives 8. Neither set gives null.
        if (thicknessMinMm != null && thicknessMaxMm != null)
            return (thicknessMinMm + thicknessMaxMm) / 2;
        if (thicknessMinMm != null) return thicknessMinMm;
        return thicknessMaxMm;
    }
}
