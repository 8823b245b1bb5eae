/*
 * Maps lesson string resource ids to their phone variants through a fixed pair table. It also
 * holds a process-wide flag telling whether the lesson screen is currently the phone layout.
 */
package com.syvador.velograph_ii;

/** Замена текстов уроков на телефонные варианты */
final class SimLessonPhoneTexts {

    private SimLessonPhoneTexts() {}

    /** Пары {обычная строка, строка для телефона} */
    private static final int[][] PAIRS = {
        {R.string.sim_l0a_map,         R.string.sim_l0a_map_phone},
        {R.string.sim_l0a_panel,       R.string.sim_l0a_panel_phone},
        {R.string.sim_l0a_spinner,     R.string.sim_l0a_spinner_phone},
        {R.string.sim_l0a_params,      R.string.sim_l0a_params_phone},
        {R.string.sim_l0a_done,        R.string.sim_l0a_done_phone},
        {R.string.sim_l0a_theory_caption, R.string.sim_l0a_theory_caption_phone},
        {R.string.sim_l0p_xcoord,      R.string.sim_l0p_xcoord_phone},
        {R.string.sim_l0p_xcoord_off,  R.string.sim_l0p_xcoord_off_phone},
        {R.string.sim_l0p_step,        R.string.sim_l0p_step_phone},
        {R.string.sim_l0p_done,        R.string.sim_l0p_done_phone},
    };

    /** Телефонный вариант строки или сам id, если пары нет */
    static int Phone(int res_id) {
        // Scans the first column linearly and takes the first match; an id without a pair comes
        // back unchanged, so the result can always be used as a resource id.
        for (int[] pair : PAIRS) {
            if (pair[0] == res_id) {
                return pair[1];
            }
        }
        return res_id;
    }

    /** Копия пар */
    static int[][] Pairs() {
        // Each row is cloned, so changing the returned arrays leaves PAIRS untouched.
        final int[][] copy = new int[PAIRS.length][];
        for (int i = 0; i < PAIRS.length; i++) {
            copy[i] = PAIRS[i].clone();
        }
        return copy;
    }

    /**
     * volatile, so a value written on one thread is seen by reads on other threads.
     */
    private static volatile boolean phone_lesson_screen = false;

    /** Отмечает, открыт ли урок на телефонном экране */
    static void NoteLessonScreen(boolean phone_lesson_screen) {
        SimLessonPhoneTexts.phone_lesson_screen = phone_lesson_screen;
    }

    static boolean LessonScreenIsPhone() {
        return phone_lesson_screen;
    }
}
