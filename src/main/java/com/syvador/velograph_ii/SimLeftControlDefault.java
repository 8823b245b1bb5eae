/*
 * Sets the left control mode to buttons on a phone-profile device that has no saved choice yet,
 * and leaves any existing choice untouched.
 */
package com.syvador.velograph_ii;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

final class SimLeftControlDefault {

    static final String PREFS = "touch_screen_prefs";

    private static final String TAG = "SimLeftControl";

    private SimLeftControlDefault() { }

    static boolean HasSavedChoice(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .contains("left_control_mode");
    }

    static void SeedIfNeeded(Activity activity) {
        if (activity == null) return;
        boolean hasSaved = HasSavedChoice(activity);
        // IsPhoneProfile is evaluated only when nothing is saved, and ShouldSeed then seeds only
        // for a phone with no saved choice.
        if (!ShouldSeed(!hasSaved && SimUx.IsPhoneProfile(activity), hasSaved)) return;
        TouchScreenConfig.setLeftControlMode(activity, "buttons");
        Log.i(TAG, "phone default seeded: leftControlMode=buttons at "
                + activity.getClass().getSimpleName());
    }

    static boolean ShouldSeed(boolean isPhone, boolean hasSaved) {
        return isPhone && !hasSaved;
    }
}
