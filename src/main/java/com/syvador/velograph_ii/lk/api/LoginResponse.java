/*
 * Gson-mapped token, user and organization, under the same keys as LoginData but without the
 * modules list.
 */
package com.syvador.velograph_ii.lk.api;

import com.google.gson.annotations.SerializedName;

public final class LoginResponse {
    @SerializedName("accessToken")
    public String accessToken;

    @SerializedName("user")
    public User user;

    @SerializedName("organization")
    public Organization organization;
}
