/*
 * Immutable task data for inspection mode. The constructor turns null task and project ids into
 * empty strings, and turns null or empty ntdId and objectName into null, so callers test the ids
 * for emptiness and the others for null.
 */
package com.syvador.velograph_ii.lk;

/**
 * Данные задания ЛК для режима контроля. Не хранит session_id.
 */
public final class TaskInspectionSession {
    public final String taskId;
    public final String projectId;
    public final String ntdId;
    public final Double thicknessMm;
    /** Объект контроля из задания ЛК. */
    public final String objectName;

    public TaskInspectionSession(String taskId, String projectId, String ntdId, Double thicknessMm, String objectName) {
        this.taskId = taskId != null ? taskId : "";
        this.projectId = projectId != null ? projectId : "";
        this.ntdId = (ntdId != null && !ntdId.isEmpty()) ? ntdId : null;
        this.thicknessMm = thicknessMm;
        this.objectName = (objectName != null && !objectName.isEmpty()) ? objectName : null;
    }
}
