/*
 * Gson-mapped reflectors requirement entry: a type string and a size that stays null when absent.
 */
package com.syvador.velograph_ii.lk.api;

import com.google.gson.annotations.SerializedName;

public final class ReflectorReq {
    @SerializedName("reflectorType") public String reflectorType;
    @SerializedName("reflectorSizeMm") public Double reflectorSizeMm;
}
