/*
 * Structured task requirements as Gson-mapped lists of SampleReq, ReflectorReq and PepReq entries;
 * a list absent from the JSON stays null.
 */
package com.syvador.velograph_ii.lk.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class LkRequirements {
    @SerializedName("samples") public List<SampleReq> samples;
    @SerializedName("reflectors") public List<ReflectorReq> reflectors;
    @SerializedName("peps") public List<PepReq> peps;
}
