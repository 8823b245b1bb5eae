/*
 * Keeps lesson progress in the "Velograph II" shared preferences under fixed keys. It stores one
 * boolean per done lesson, running totals of recall answers, and saved probe parameters. Every
 * method opens the preferences from the given context, so ctx must be non-null, and every write
 * goes through apply. Reset removes the done flags of catalog lessons together with the recall
 * totals and all four parameter keys.
 */
package com.syvador.velograph_ii;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Прогресс уроков симулятора: пройденные уроки, счёт ответов на вопросы по памяти
 * и усвоенные параметры преобразователя.
 */
public final class SimLessonProgress {

    private SimLessonProgress() {}

    private static final String KEY_DONE_PREFIX = "sim_lesson_done_";

    private static SharedPreferences Prefs(Context ctx) {
        return ctx.getSharedPreferences("Velograph II", Context.MODE_PRIVATE);
    }

    public static boolean IsDone(Context ctx, int number) {
        // A missing key reads as not done.
        return Prefs(ctx).getBoolean(KEY_DONE_PREFIX + number, false);
    }

    public static void MarkDone(Context ctx, int number) {
        Prefs(ctx).edit().putBoolean(KEY_DONE_PREFIX + number, true).apply();
    }

    private static final String KEY_RECALL_OK = "sim_recall_ok";
    private static final String KEY_RECALL_TOTAL = "sim_recall_total";

    /** Копит счёт ответов на вопросы по памяти */
    public static void NoteRecall(Context ctx, int ok, int total) {
        // A non-positive total drops the whole call, ok included; otherwise both values add to the
        // stored counters, e.g. stored 3 of 5 plus 1 of 2 gives 4 of 7.
        if (total <= 0) return;
        final SharedPreferences prefs = Prefs(ctx);
        prefs.edit()
                .putInt(KEY_RECALL_TOTAL, prefs.getInt(KEY_RECALL_TOTAL, 0) + total)
                .putInt(KEY_RECALL_OK, prefs.getInt(KEY_RECALL_OK, 0) + ok)
                .apply();
    }

    public static int RecallOk(Context ctx) {
        return Prefs(ctx).getInt(KEY_RECALL_OK, 0);
    }

    public static int RecallTotal(Context ctx) {
        return Prefs(ctx).getInt(KEY_RECALL_TOTAL, 0);
    }

    /** Сброс прогресса: пройденные уроки, счёт вопросов по памяти и усвоенные параметры */
    public static void Reset(Context ctx) {
        final SharedPreferences.Editor editor = Prefs(ctx).edit();
        // Only lessons in the catalog are cleared; done keys for any other numbers remain.
        for (SimLessonCatalog.Lesson lesson : SimLessonCatalog.Lessons()) {
            editor.remove(KEY_DONE_PREFIX + lesson.number);
        }
        editor.remove(KEY_RECALL_OK).remove(KEY_RECALL_TOTAL);
        editor.remove(KEY_ARROW).remove(KEY_SPEED).remove(KEY_PRISM).remove(KEY_ANGLE);
        editor.apply();
    }

    /** Сохранённые значения параметров преобразователя */
    public static final class ProbeSetup {
        /**
         * The has flags tell a stored value apart from the default, since a value that was never
         * stored reads as 0.
         */
        public boolean hasArrow, hasSpeed, hasPrism, hasAngle;
        public int arrowTenths; // 0.1 мм
        public int speedMs;
        public int prismTicks;
        public int angleTenths;
    }

    private static final String KEY_ARROW = "sim_setup_arrow_tenths";
    private static final String KEY_SPEED = "sim_setup_speed_ms";
    private static final String KEY_PRISM = "sim_setup_prism_ticks";
    private static final String KEY_ANGLE = "sim_setup_angle_tenths";

    public static ProbeSetup LoadProbeSetup(Context ctx) {
        final SharedPreferences prefs = Prefs(ctx);
        final ProbeSetup result = new ProbeSetup();
        // contains separates a saved 0 from a missing key.
        result.hasArrow = prefs.contains(KEY_ARROW);
        result.arrowTenths = prefs.getInt(KEY_ARROW, 0);
        result.hasSpeed = prefs.contains(KEY_SPEED);
        result.speedMs = prefs.getInt(KEY_SPEED, 0);
        result.hasPrism = prefs.contains(KEY_PRISM);
        result.prismTicks = prefs.getInt(KEY_PRISM, 0);
        result.hasAngle = prefs.contains(KEY_ANGLE);
        result.angleTenths = prefs.getInt(KEY_ANGLE, 0);
        return result;
    }

    /** Сохраняет параметры, отмеченные флагами: 1 — стрела, 2 — скорость, 4 — призма, 8 — угол */
    public static void SaveLearned(Context ctx, int flags, int arrow_tenths, int speed_ms,
                                   int prism_ticks, int angle_tenths) {
        // With flags 0 nothing is opened or written. For example, flags 5 saves the arrow and the
        // prism and leaves the other two keys as they were; bits above 8 are ignored.
        if (flags == 0) {
            return;
        }
        final SharedPreferences.Editor editor = Prefs(ctx).edit();
        if ((flags & 1) != 0) editor.putInt(KEY_ARROW, arrow_tenths);
        if ((flags & 2) != 0) editor.putInt(KEY_SPEED, speed_ms);
        if ((flags & 4) != 0) editor.putInt(KEY_PRISM, prism_ticks);
        if ((flags & 8) != 0) editor.putInt(KEY_ANGLE, angle_tenths);
        editor.apply();
    }
}
