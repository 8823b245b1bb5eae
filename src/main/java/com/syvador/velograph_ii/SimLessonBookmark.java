package com.syvador.velograph_ii;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.regex.Pattern;

/**
 * Keeps the step key a lesson has reached in SharedPreferences, and carries a
 * one-shot resume request to the next start of that lesson.
 */

public final class SimLessonBookmark {

    private static final String KEY_PREFIX = "sim_lesson_step_";

    //  Accepted form of a step key; anything else is neither stored nor returned.
    private static final Pattern VALID_KEY =
            Pattern.compile("[a-z0-9_]{1,64}");

    private SimLessonBookmark() {
    }

    static void AttachContext(Context context) {
        SimAppContext.Attach(context);
    }

    private static SharedPreferences Prefs() {
        Context context = SimAppContext.Get();
        // With no attached context every operation quietly does nothing and Load returns null.
        if (context == null) return null;
        return context.getSharedPreferences("Velograph II", Context.MODE_PRIVATE);
    }

    /**
     * The saved step key, or {@code null} when there is none or it does not
     * look like one.
     */
    public static String Load(int lessonIndex) {
        SharedPreferences prefs = Prefs();
        if (prefs == null) return null;

        String key = prefs.getString(KEY_PREFIX + lessonIndex, null);
        // A stored value that fails the pattern is treated as absent.
        return Valid(key) ? key : null;
    }

    static boolean Valid(String key) {
        return key != null && VALID_KEY.matcher(key).matches();
    }

    /**
     * Writes the step just reached. An invalid key is dropped rather than
     * stored.
     */
    static void Save(int lessonIndex, String stepKey) {
        SharedPreferences prefs = Prefs();
        if (prefs == null || !Valid(stepKey)) return;

        // apply() writes in the background; a Load in the same process already sees the new value.
        prefs.edit()
                .putString(KEY_PREFIX + lessonIndex, stepKey)
                .apply();
    }

    /**
     * Drops the saved bookmark of the lesson.
     */
    static void Clear(int lessonIndex) {
        SharedPreferences prefs = Prefs();
        if (prefs == null) return;

        prefs.edit()
                .remove(KEY_PREFIX + lessonIndex)
                .apply();
    }

    /**
     * -1 means no resume is armed. Being static, the request lives only as long as the process.
     */
    private static int resumeLesson = -1;
    private static String resumeKey = null;

    /**
     * Arms the bookmark for the next start of this lesson; an invalid key
     * disarms it.
     */
    static void RequestResume(int lessonIndex, String stepKey) {
        // Both fields come from the same check, so they are always armed or cleared together.
        resumeLesson = !Valid(stepKey) ? -1 : lessonIndex;
        resumeKey = !Valid(stepKey) ? null : stepKey;
    }

    /**
     * Drops an armed bookmark.
     */
    static void ClearResumeRequest() {
        resumeLesson = -1;
        resumeKey = null;
    }

    /**
     * Returns the armed key when it belongs to this lesson and consumes it;
     * otherwise returns {@code null} and leaves it armed.
     */
    static String TakeResume(int lessonIndex) {
        // A request for another lesson stays armed.
        if (resumeLesson != lessonIndex) return null;
        String key = resumeKey;
        // Cleared before returning, so a second call for the same lesson returns null.
        ClearResumeRequest();
        return key;
    }
}
