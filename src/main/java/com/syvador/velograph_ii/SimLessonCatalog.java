package com.syvador.velograph_ii;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/*
 * Группы, подгруппы и журнал уроков — РЕЕСТР. Он решает, какой урок существует,
 * в какой группе лежит, какой у него заголовок и теория и какая у урока стадия подсказок.
 *
 * У каждого урока своя реализация AbstractScenario. Она создаётся здесь по номеру.
 */
public final class SimLessonCatalog {

    /*
     * РЕЛИЗНЫЙ СРЕЗ. Уроки с этими номерами остаются в журнале, но при включённом срезе
     * их не показываем и сценарий для них не создаём. ВОЗВРАТ — удалить номер из
     * HIDDEN_IN_RELEASE.
     */
    private static final int[] HIDDEN_IN_RELEASE = {5, 6, 7, 8, 9};

    /* Группы уроков. */
    public static final int GROUP_BASICS = 0;
    /**
     * In the journal only lessons 8 and 9 are in this group. Both are hidden when the cut is on.
     */
    public static final int GROUP_EXTRA = 1;

    /* Подгруппы (листалка разворачивает подгруппу в список уроков). */
    private static final Subgroup[] SUBGROUPS = {
            new Subgroup("intro", R.string.sim_group_intro, GROUP_BASICS,
                    new int[]{11, 12, 13, 10}),
    };

    /*
     * Уровень подсказок — СТАДИЯ УРОКА. Их три.
     *
     * Это содержание урока, а не настройка.
     */
    /* Подсветка без подписи. */
    public static final int HINT_HIGHLIGHT = 0;
    /* Подсветка с подписью. */
    public static final int HINT_NAME = 1;
    /* Без подсказок. */
    public static final int HINT_NONE = 2;

    /** Урок: номер, имя, группа, стадия подсказок и теория. */
    public static final class Lesson {
        /*
         * Номер урока — по нему урок ищется и создаётся его сценарий; с позицией
         * в журнале он не совпадает.
         */
        public final int number;
        /**
         * A string resource id for the lesson title.
         */
        public final int titleRes;
        public final int group;
        /** Стадия подсказок (HINT_HIGHLIGHT / HINT_NAME / HINT_NONE) — часть урока, не настройка. */
        public final int hintLevel;
        /** Реализован ли урок. */
        public final boolean implemented;

        /* Текст теории; 0 — у урока теории нет. */
        public final int theoryTextRes;
        /* Подпись к теории; 0 — без подписи. */
        public final int theoryCaptionRes;
        /* Картинка теории; 0 — без картинки. */
        public final int theoryImageRes;
        /* Аргументы подписи теории; null — подпись без подстановки. */
        public final Object[] theoryCaptionArgs;
        /* Источники теории; 0 — нет. */
        public final int theorySourcesRes;
        /* Подробности теории; 0 — нет. */
        public final int theoryDetailsRes;

        Lesson(int number, int titleRes, int group, int hintLevel, boolean implemented) {
            // A lesson without theory: all theory resources are 0 and the caption has no
            // arguments.
            this(number, titleRes, group, hintLevel, implemented, 0, 0, 0, null);
        }

        Lesson(int number, int titleRes, int group, int hintLevel, boolean implemented,
               int theoryTextRes, int theoryCaptionRes, int theoryImageRes,
               Object[] theoryCaptionArgs) {
            // Theory with no sources or details; both are left at 0.
            this(number, titleRes, group, hintLevel, implemented,
                    theoryTextRes, theoryCaptionRes, theoryImageRes, theoryCaptionArgs, 0, 0);
        }

        /**
         * Every other constructor ends here. A 0 resource means the field is absent, and a null
         * argument array means the caption is used without substitution.
         */
        Lesson(int number, int titleRes, int group, int hintLevel, boolean implemented,
               int theoryTextRes, int theoryCaptionRes, int theoryImageRes,
               Object[] theoryCaptionArgs, int theorySourcesRes, int theoryDetailsRes) {
            this.number = number;
            this.titleRes = titleRes;
            this.group = group;
            this.hintLevel = hintLevel;
            this.implemented = implemented;
            this.theoryTextRes = theoryTextRes;
            this.theoryCaptionRes = theoryCaptionRes;
            this.theoryImageRes = theoryImageRes;
            this.theoryCaptionArgs = theoryCaptionArgs;
            this.theorySourcesRes = theorySourcesRes;
            this.theoryDetailsRes = theoryDetailsRes;
        }
    }

    /**
     * Подгруппа: простой список своих уроков в пределах группы.
     */
    public static final class Subgroup {
        public final String key;
        public final int titleRes;
        public final int group;
        /** Номера уроков (Lesson.number), тех, что входят в подгруппу, по порядку. */
        public final int[] lessons;

        /**
         * Lesson order in the array is the order in which the list expands the subgroup.
         */
        Subgroup(String key, int titleRes, int group, int[] lessons) {
            this.key = key;
            this.titleRes = titleRes;
            this.group = group;
            this.lessons = lessons;
        }

        /** Входит ли номер урока в подгруппу. */
        public boolean Holds(int number) {
            // Linear scan. A repeated number in lessons does not change the result.
            for (int n : lessons) {
                if (n == number) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Путь луча через толщину 16 мм для ПЭП с углом 60° (угол берётся из таблицы PROBES). */
    private static final double TVG_DIRECT_PATH_MM =
            16.0 / Math.cos(Math.toRadians(
                    SimSceneConstants.PROBES[SimSceneConstants.ProbeIndexForAngle(60.0)].angleDeg));

    /** Размер зарубки для толщины 16 мм — для подписи теории. */
    private static final SimSceneConstants.ZarubkaSize THEORY_NOTCH =
            SimSceneConstants.ZarubkaSizeForThickness(16.0);

    /* Журнал уроков в порядке показа. */
    private static final Lesson[] LESSONS = {
            new Lesson(11, R.string.sim_l0a_title, GROUP_BASICS, HINT_HIGHLIGHT, true,
                    R.string.sim_l0a_theory_text, R.string.sim_l0a_theory_caption,
                    R.drawable.sim_theory_screen_map, null,
                    R.string.sim_l0a_theory_sources, R.string.sim_l0a_theory_details),
            new Lesson(12, R.string.sim_l0b_title, GROUP_BASICS, HINT_HIGHLIGHT, true,
                    R.string.sim_l0b_theory_text, 0, 0,
                    null, R.string.sim_l0b_theory_sources, R.string.sim_l0b_theory_details),
            new Lesson(13, R.string.sim_l0c_title, GROUP_BASICS, HINT_HIGHLIGHT, true,
                    R.string.sim_l0c_theory_text, 0, 0,
                    null, R.string.sim_l0c_theory_sources, R.string.sim_l0c_theory_details),
            new Lesson(10, R.string.sim_l0p_title, GROUP_BASICS, HINT_HIGHLIGHT, true,
                    R.string.sim_l0p_theory_text, 0, 0, null),
            new Lesson(1, R.string.sim_lesson1_title, GROUP_BASICS, HINT_HIGHLIGHT, true,
                    R.string.sim_l1e_theory_text, R.string.sim_l1e_theory_caption,
                    R.drawable.sim_theory_exit_point, null,
                    R.string.sim_l1e_theory_sources, R.string.sim_l1e_theory_details),
            new Lesson(2, R.string.sim_lesson2_title, GROUP_BASICS, HINT_HIGHLIGHT, true,
                    R.string.sim_l2_theory_text, R.string.sim_l2_theory_caption,
                    R.drawable.sim_theory_prism_delay, new Object[]{55.0, 165.0},
                    R.string.sim_l2_theory_sources, R.string.sim_l2_theory_details),
            new Lesson(3, R.string.sim_lesson3_title, GROUP_BASICS, HINT_HIGHLIGHT, true,
                    R.string.sim_l3_theory_text, R.string.sim_l3_theory_caption,
                    R.drawable.sim_theory_input_angle, new Object[]{6.0, 44.0, 15.0},
                    R.string.sim_l3_theory_sources, R.string.sim_l3_theory_details),
            new Lesson(4, R.string.sim_lesson4_title, GROUP_BASICS, HINT_HIGHLIGHT, true,
                    R.string.sim_l4_theory_text, R.string.sim_l4_theory_caption,
                    R.drawable.sim_theory_dead_zone, new Object[]{2.0, 8.0, 3.0},
                    R.string.sim_l4_theory_sources, R.string.sim_l4_theory_details),
            new Lesson(5, R.string.sim_lesson5_title, GROUP_BASICS, HINT_HIGHLIGHT, true,
                    R.string.sim_l5w_theory_text, R.string.sim_l5w_theory_caption,
                    R.drawable.sim_theory_work_zone, new Object[]{16.0, 48.0, 34.0},
                    R.string.sim_l5w_theory_sources, R.string.sim_l5w_theory_details),
            new Lesson(6, R.string.sim_lesson6_title, GROUP_BASICS, HINT_HIGHLIGHT, true,
                    R.string.sim_l6_theory_text, R.string.sim_l6_theory_caption,
                    R.drawable.sim_theory_levels,
                    new Object[]{16.0, THEORY_NOTCH.widthMm, THEORY_NOTCH.heightMm},
                    R.string.sim_l6_theory_sources, R.string.sim_l6_theory_details),
            new Lesson(7, R.string.sim_lesson7_title, GROUP_BASICS, HINT_HIGHLIGHT, true,
                    R.string.sim_l7v_theory_text, R.string.sim_l7v_theory_caption,
                    R.drawable.sim_theory_tvg,
                    new Object[]{16.0, TVG_DIRECT_PATH_MM, TVG_DIRECT_PATH_MM * 2.0},
                    R.string.sim_l7v_theory_sources, R.string.sim_l7v_theory_details),
            new Lesson(8, R.string.sim_lesson8_title, GROUP_EXTRA, HINT_HIGHLIGHT, true,
                    R.string.sim_l8_theory_text, R.string.sim_l8_theory_caption,
                    R.drawable.sim_theory_weld_scan, new Object[]{16.0, 32.0},
                    R.string.sim_l8_theory_sources, R.string.sim_l8_theory_details),
            new Lesson(9, R.string.sim_lesson9_title, GROUP_EXTRA, HINT_HIGHLIGHT, true,
                    R.string.sim_l9_theory_text, R.string.sim_l9_theory_caption,
                    R.drawable.sim_theory_dac,
                    new Object[]{3.0, 20.0, 5.0, 10.0, 15.0},
                    R.string.sim_l9_theory_sources, R.string.sim_l9_theory_details)
    };

    /** Виден ли урок: без релизного среза — всегда; со срезом — если его нет в HIDDEN_IN_RELEASE. */
    public static boolean Visible(int number, boolean releaseCut) {
        // Without the cut no number is hidden, including numbers missing from the journal.
        if (!releaseCut) {
            return true;
        }
        for (int hidden : HIDDEN_IN_RELEASE) {
            if (hidden == number) {
                return false;
            }
        }
        return true;
    }

    /** Уроки журнала с учётом релизного среза. */
    public static Lesson[] VisibleLessons(boolean releaseCut) {
        if (!releaseCut) {
            // Returns the shared LESSONS array itself, not a copy. Writing into it changes the
            // journal for every caller.
            return LESSONS;
        }
        // With the cut on, the 13 journal entries minus the 5 hidden numbers leave 8 lessons: 11,
        // 12, 13, 10, 1, 2, 3, 4.
        List<Lesson> list = new ArrayList<Lesson>();
        for (Lesson lesson : LESSONS) {
            // The flag is true because this loop only runs when the cut is on.
            if (Visible(lesson.number, true)) {
                list.add(lesson);
            }
        }
        // Builds a new array on each call and keeps the journal order.
        return list.toArray(new Lesson[0]);
    }

    /** Число уроков в журнале. */
    public static int Count() {
        // Counts the full journal, hidden lessons included. With the cut on this is 13, not the 8
        // that VisibleLessons returns.
        return LESSONS.length;
    }

    /** Весь журнал. */
    public static Lesson[] Lessons() {
        // Returns the shared array, hidden lessons included, with no cut applied.
        return LESSONS;
    }

    public static Subgroup[] Subgroups() {
        // Returns the shared array. Each subgroup's lessons array is also stored as passed in.
        return SUBGROUPS;
    }

    /** Подгруппа, в которую входит урок (или null, если подгруппы нет). */
    public static Subgroup SubgroupOf(int number) {
        // The first subgroup that holds the number wins. A number listed in two subgroups resolves
        // to the earlier one.
        for (Subgroup sub : SUBGROUPS) {
            if (sub.Holds(number)) {
                return sub;
            }
        }
        return null;
    }

    /**
     * Null when no lesson has this number. If numbers repeat, the first entry in journal order is
     * returned.
     */
    public static Lesson ByNumber(int number) {
        for (Lesson lesson : LESSONS) {
            if (lesson.number == number) {
                return lesson;
            }
        }
        return null;
    }

    /**
     * Создаёт сценарий урока с учётом релизного среза.
     */
    public static AbstractScenario Create(int number, Resources res, SimScene scene) {
        // ReleaseCut() returns true in the code shown, so this overload always applies the cut.
        // Lessons 5–9 therefore get no scenario through it, even though they stay in LESSONS.
        AbstractScenario sc = Create(number, res, scene, ReleaseCut());
        // На телефоне туровые сценарии берут тексты для телефона.
        if (sc instanceof SimTourScenario && SimLessonPhoneTexts.LessonScreenIsPhone()) {
            ((SimTourScenario) sc).UsePhoneTexts(true);
        }
        return sc;
    }

    static AbstractScenario Create(int number, Resources res, SimScene scene,
                                   boolean releaseCut) {
        // The result is null in three cases: no scene, a lesson hidden by the cut, or an unknown
        // number (the default branch). Callers must handle null for each.
        if (scene == null || !Visible(number, releaseCut)) {
            return null;
        }
        // The case labels are lesson numbers, not journal positions. Scenario class names do not
        // follow them (8 builds SimLesson5Scenario, 9 builds SimLesson7Scenario), so match a
        // lesson to its scenario by the label, not by the class name.
        switch (number) {
            case 1:
                return new SimLessonExitPointScenario(res, scene);
            case 2:
                return new SimLesson2Scenario(res, scene);
            case 3:
                return new SimLesson3Scenario(res, scene);
            case 4:
                return new SimLesson4Scenario(res, scene);
            case 5:
                return new SimLessonWorkZoneScenario(res, scene);
            case 6:
                return new SimLesson6Scenario(res, scene);
            case 7:
                return new SimLessonTvgScenario(res, scene);
            case 8:
                return new SimLesson5Scenario(res, scene);
            case 9:
                return new SimLesson7Scenario(res, scene);
            case 10:
                return new SimLessonSettingsScenario(res, scene);
            case 11:
                return new SimLesson0aScenario(res, scene);
            case 12:
                return new SimLesson0bScenario(res, scene);
            case 13:
                return new SimLesson0cScenario(res, scene);
            default:
                return null;
        }
    }

    /** Включён ли релизный срез. */
    public static boolean ReleaseCut() {
        // The value is fixed at true. Visible, VisibleLessons and the public Create all see the
        // cut as on.
        return true;
    }

    /**
     * Static registry only, no instances.
     */
    private SimLessonCatalog() {
    }
}
