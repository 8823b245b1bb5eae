package com.syvador.velograph_ii.lk;

import android.util.Log;

import androidx.annotation.Nullable;

/**
 * Контекст данных задания ЛК для контроля (объект, цель, толщина).
 */
public final class TaskInspectionSessionManager {

    private static final String TAG = "LkTaskInspection";

    /**
     * volatile makes a context set on one thread visible to readers on other threads.
     */
    private static volatile TaskControlContext taskControlContext;

    /** true, если задан контекст задания ЛК. */
    public static boolean isInLkTaskMode() {
        // LK mode depends only on a context being present. Both clearSession and setting null end
        // it.
        return taskControlContext != null;
    }

    public static TaskControlContext getTaskControlContext() {
        return taskControlContext;
    }

    public static void setTaskControlContext(@Nullable TaskControlContext context) {
        taskControlContext = context;
        Log.d(TAG, "setTaskControlContext: taskId=" + (context != null ? context.taskId : "null"));
    }

    /** Сброс контекста задания. */
    public static void clearSession() {
        taskControlContext = null;
        Log.d(TAG, "clearSession");
    }
}
