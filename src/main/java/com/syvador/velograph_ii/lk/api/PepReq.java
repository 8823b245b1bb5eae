/*
 * Gson-mapped peps requirement entry; its boxed numbers stay null when absent, and it carries a
 * free-text comment.
 */
package com.syvador.velograph_ii.lk.api;

import com.google.gson.annotations.SerializedName;

public final class PepReq {
    @SerializedName("freqMHz") public Double freqMHz;
    @SerializedName("angleDeg") public Double angleDeg;
    @SerializedName("arrowMm") public Double arrowMm;
    @SerializedName("comment") public String comment;
}
