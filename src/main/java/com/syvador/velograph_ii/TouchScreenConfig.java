/*
 * Reads and writes the touch-zone switches and the left control mode in one private
 * SharedPreferences file. Static getters and setters use the public KEY constants, and
 * TouchScreenSettingsActivity is the shown caller that edits them.
 */
package com.syvador.velograph_ii;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Единая точка хранения настроек сенсорных зон экрана.
 *
 * Все переключатели по умолчанию включены. Выбор сохраняется в SharedPreferences.
 *
 * Логи с префиксом {@link #LOG_TAG} пишутся при загрузке и при смене настройки.
 */
public final class TouchScreenConfig {
    private TouchScreenConfig() {}

    public static final String LOG_TAG = "TOUCH_CFG";
    private static final String PREFS_NAME = "touch_screen_prefs";
    public static final String KEY_STROBE = "touch_enable_strobe";
    public static final String KEY_SWEEP = "touch_enable_sweep";
    public static final String KEY_VRCH = "touch_enable_vrch";
    public static final String KEY_ARK = "touch_enable_ark";
    public static final String KEY_LEFT_CONTROL_MODE = "left_control_mode";
    public static final String MODE_LEFT_CONTROL_BUTTONS = "buttons";
    public static final String MODE_LEFT_CONTROL_SEEKBAR = "seekbar";

    /**
     * Each call looks the file up again; nothing is cached in this class.
     */
    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isStrobeEnabled(Context ctx) {
        return prefs(ctx).getBoolean(KEY_STROBE, true);
    }

    public static boolean isSweepEnabled(Context ctx) {
        return prefs(ctx).getBoolean(KEY_SWEEP, true);
    }

    public static boolean isVrchEnabled(Context ctx) {
        return prefs(ctx).getBoolean(KEY_VRCH, true);
    }

    public static boolean isArkEnabled(Context ctx) {
        return prefs(ctx).getBoolean(KEY_ARK, true);
    }

    public static void setStrobeEnabled(Context ctx, boolean v) {
        // apply() writes to disk asynchronously, so a read right after sees the new value in
        // memory while the disk write may still be pending.
        prefs(ctx).edit().putBoolean(KEY_STROBE, v).apply();
    }

    public static void setSweepEnabled(Context ctx, boolean v) {
        prefs(ctx).edit().putBoolean(KEY_SWEEP, v).apply();
    }

    public static void setVrchEnabled(Context ctx, boolean v) {
        prefs(ctx).edit().putBoolean(KEY_VRCH, v).apply();
    }

    public static void setArkEnabled(Context ctx, boolean v) {
        prefs(ctx).edit().putBoolean(KEY_ARK, v).apply();
    }

    public static String getLeftControlMode(Context ctx) {
        // Unlike the switches, the mode defaults to the seekbar.
        return prefs(ctx).getString(KEY_LEFT_CONTROL_MODE, MODE_LEFT_CONTROL_SEEKBAR);
    }

    public static void setLeftControlMode(Context ctx, String mode) {
        // Any value other than the buttons constant, including null, is stored as the seekbar, so
        // a value written through here is always one of the two MODE constants.
        String normalized = MODE_LEFT_CONTROL_BUTTONS.equals(mode)
                ? MODE_LEFT_CONTROL_BUTTONS : MODE_LEFT_CONTROL_SEEKBAR;
        prefs(ctx).edit().putString(KEY_LEFT_CONTROL_MODE, normalized).apply();
    }

    /** Логирует текущее состояние всех переключателей. */
    public static void logLoaded(Context ctx) {
        // Builds one debug line from the five getters, so defaults appear for keys never written.
        Log.d(LOG_TAG, "loaded"
                + " strobe=" + isStrobeEnabled(ctx)
                + " sweep=" + isSweepEnabled(ctx)
                + " vrch=" + isVrchEnabled(ctx)
                + " ark=" + isArkEnabled(ctx)
                + " leftControlMode=" + getLeftControlMode(ctx));
    }
}
