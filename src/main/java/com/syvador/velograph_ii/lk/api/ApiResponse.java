/*
 * Generic response envelope that Gson fills from the server's ok/data/error/meta JSON, with data
 * typed per endpoint.
 */
package com.syvador.velograph_ii.lk.api;

import com.google.gson.annotations.SerializedName;

public final class ApiResponse<T> {
    @SerializedName("ok")
    public boolean ok;

    @SerializedName("data")
    public T data;

    @SerializedName("error")
    public String error;

    @SerializedName("meta")
    public Object meta;
}
