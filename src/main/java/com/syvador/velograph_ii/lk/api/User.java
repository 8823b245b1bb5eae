/*
 * Gson-mapped user id, full name and email returned with login data.
 */
package com.syvador.velograph_ii.lk.api;

import com.google.gson.annotations.SerializedName;

public final class User {
    @SerializedName("id")
    public String id;
    @SerializedName("fullName")
    public String fullName;
    @SerializedName("email")
    public String email;
}
