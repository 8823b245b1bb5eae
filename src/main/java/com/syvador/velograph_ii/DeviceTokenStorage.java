package com.syvador.velograph_ii;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * The device's own token, received when the device is provisioned into an organization. It is
 * kept in its own prefs file, apart from the files the mobile-token scans read, so it is only
 * sent where a device token is meant. No method throws.
 */
public final class DeviceTokenStorage {

    private static final String TAG = "DeviceTokenStorage";
    private static final String PREFS_NAME = "device_token_prefs";
    private static final String KEY_TOKEN = "device_token";

    private final SharedPreferences prefs;

    public DeviceTokenStorage(Context context) {
        SharedPreferences p = null;
        try {
            p = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        } catch (Exception e) {
            Log.e(TAG, "prefs unavailable", e);
        }
        prefs = p;
    }

    /** True when a non-empty token is stored. */
    public boolean hasToken() {
        return getToken() != null;
    }

    /** The stored token, or null when there is none. */
    public String getToken() {
        if (prefs == null) {
            return null;
        }
        try {
            String token = prefs.getString(KEY_TOKEN, null);
            return token != null && !token.isEmpty() ? token : null;
        } catch (Exception e) {
            Log.e(TAG, "getToken", e);
            return null;
        }
    }

    /** Stores the token, replacing any previous one; null or empty removes it. */
    public void saveToken(String token) {
        if (prefs == null) {
            return;
        }
        try {
            if (token == null || token.isEmpty()) {
                prefs.edit().remove(KEY_TOKEN).apply();
            } else {
                prefs.edit().putString(KEY_TOKEN, token).apply();
            }
        } catch (Exception e) {
            Log.e(TAG, "saveToken", e);
        }
    }
}
