package com.syvador.velograph_ii.lk.api;

import com.google.gson.annotations.SerializedName;

/**
 * Normative document (NTD) reference inside LkTaskDetail; Gson leaves absent fields null.
 */
public final class LkNtdRef {
    @SerializedName("id") public String id;
    @SerializedName("code") public String code;
    @SerializedName("title") public String title;
    @SerializedName("year") public Integer year;
}
