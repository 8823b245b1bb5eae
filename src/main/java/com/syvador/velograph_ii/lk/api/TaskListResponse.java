/*
 * Gson wrapper that reads a list of task summaries from an "items" key.
 */
package com.syvador.velograph_ii.lk.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class TaskListResponse {
    @SerializedName("items")
    public List<LkTaskItem> items;
}
