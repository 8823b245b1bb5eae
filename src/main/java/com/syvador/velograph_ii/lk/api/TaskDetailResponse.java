/*
 * Gson wrapper that reads a task detail object from a "task" key.
 */
package com.syvador.velograph_ii.lk.api;

import com.google.gson.annotations.SerializedName;

public final class TaskDetailResponse {
    @SerializedName("task")
    public LkTaskDetail task;
}
