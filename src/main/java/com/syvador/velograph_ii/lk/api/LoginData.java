/*
 * Gson-mapped login result carried in ApiResponse.data: the access token, user, organization and a
 * list of module name strings.
 */
package com.syvador.velograph_ii.lk.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class LoginData {
    @SerializedName("accessToken") public String accessToken;
    @SerializedName("user") public User user;
    @SerializedName("organization") public Organization organization;
    @SerializedName("modules") public List<String> modules;
}
