package com.syvador.velograph_ii.lk.api;

import com.google.gson.annotations.SerializedName;

/**
 * Body of login: the user's email and password.
 */
public final class LoginRequest {
    @SerializedName("email") public String email;
    @SerializedName("password") public String password;

    public LoginRequest(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
