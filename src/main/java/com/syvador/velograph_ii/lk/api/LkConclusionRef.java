/*
 * Gson-mapped reference to a conclusion attached to a task, carrying its id, title, summary and
 * status strings.
 */
package com.syvador.velograph_ii.lk.api;

import com.google.gson.annotations.SerializedName;

public final class LkConclusionRef {
    @SerializedName("id") public String id;
    @SerializedName("title") public String title;
    @SerializedName("summary") public String summary;
    @SerializedName("status") public String status;
}
