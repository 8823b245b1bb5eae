/*
 * Gson-mapped samples requirement entry that pairs a sample type with a reflector type and a
 * nullable size.
 */
package com.syvador.velograph_ii.lk.api;

import com.google.gson.annotations.SerializedName;

public final class SampleReq {
    @SerializedName("sampleType") public String sampleType;
    @SerializedName("reflectorType") public String reflectorType;
    @SerializedName("reflectorSizeMm") public Double reflectorSizeMm;
}
