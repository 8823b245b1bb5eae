/*
 * Gson-mapped id and title of the project a task belongs to.
 */
package com.syvador.velograph_ii.lk.api;

import com.google.gson.annotations.SerializedName;

public final class LkProjectRef {
    @SerializedName("id") public String id;
    @SerializedName("title") public String title;
}
