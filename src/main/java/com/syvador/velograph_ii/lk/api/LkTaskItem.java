/*
 * Gson-mapped summary of one task as returned by getTasks, with the id, title, status, due date,
 * priority and project fields that the detail record also has.
 */
package com.syvador.velograph_ii.lk.api;

import com.google.gson.annotations.SerializedName;

public final class LkTaskItem {
    @SerializedName("id") public String id;
    @SerializedName("title") public String title;
    @SerializedName("status") public String status;
    @SerializedName("dueDate") public String dueDate;
    @SerializedName("priority") public String priority;

    @SerializedName("project") public LkProjectRef project;
}
