/*
 * Gson-mapped organization id and name returned with login data.
 */
package com.syvador.velograph_ii.lk.api;

import com.google.gson.annotations.SerializedName;

public final class Organization {
    @SerializedName("id")
    public String id;
    @SerializedName("name")
    public String name;
}
