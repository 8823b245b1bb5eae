package com.syvador.velograph_ii.lk;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.syvador.velograph_ii.R;

/**
 * Settings of the organization cabinet (LK): its base URL and the Gson used to show JSON.
 */
public final class LkConfig {

    /** Preference key of the base URL. */
    private static final String KEY_BASE_URL = "lk_base_url";

    private LkConfig() {
    }

    /**
     * Base URL of the LK API: the lk_base_url value in the app's default preferences, else the
     * lk_base_url string resource. Returns null when neither holds a non-blank value.
     */
    public static String getBaseUrl(Context context) {
        if (context == null) {
            return null;
        }
        String url = null;
        try {
            // The default preferences file, as PreferenceManager names it.
            SharedPreferences prefs = context.getSharedPreferences(
                    context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
            url = prefs.getString(KEY_BASE_URL, null);
        } catch (Exception ignored) {
        }
        if (url == null || url.trim().isEmpty()) {
            try {
                url = context.getString(R.string.lk_base_url);
            } catch (Exception e) {
                // The resource may be absent from this build.
                url = null;
            }
        }
        if (url == null || url.trim().isEmpty()) {
            return null;
        }
        return url.trim();
    }

    /** Gson that indents its output, for showing payloads to the user. */
    public static Gson getPrettyGson() {
        return new GsonBuilder().setPrettyPrinting().create();
    }
}
