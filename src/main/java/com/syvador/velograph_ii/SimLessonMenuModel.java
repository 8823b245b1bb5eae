/*
 * Builds the flat list of the lesson menu from group headers, subgroup headers and lesson rows,
 * and decides whether each subgroup is expanded. A manual choice stored through Store overrides
 * the default. By default a subgroup stays open while it holds a visible lesson that is not done.
 * Toggle stores the inverted effective state, and ForgetManual removes the stored choices of
 * catalog subgroups so that progress decides again. Prefs backs Store with the same preferences
 * file SimLessonProgress uses, or returns null without an application context, and then only
 * progress decides.
 */
package com.syvador.velograph_ii;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/** Модель сворачиваемых подгрупп в меню уроков: решает, какие строки показать и что сохранить */
final class SimLessonMenuModel {

    /** Только после ручного клика: до него решает прогресс */
    static final String KEY_PREFIX = "sim_subgroup_expanded_";

    private SimLessonMenuModel() {}

    /** Строка списка уроков */
    static final class Row {
        static final int GROUP = 0;
        static final int SUBGROUP = 1;
        static final int LESSON = 2;

        /**
         * One of GROUP, SUBGROUP or LESSON.
         */
        final int type;
        final int group;
        final SimLessonCatalog.Subgroup subgroup; // у подгруппы и урока — подгруппа, у группы null
        final SimLessonCatalog.Lesson lesson;     // null у строк-заголовков
        final boolean expanded;                   // сворачивается подгруппа, не урок
        /**
         * done and total are filled only for subgroup rows; other rows carry 0.
         */
        final int done;
        final int total;

        private Row(int type, int group, SimLessonCatalog.Subgroup subgroup,
                    SimLessonCatalog.Lesson lesson, boolean expanded, int done, int total) {
            this.type = type;
            this.group = group;
            this.subgroup = subgroup;
            this.lesson = lesson;
            this.expanded = expanded;
            this.done = done;
            this.total = total;
        }
    }

    /** Прогресс прохождения уроков */
    interface Progress {
        boolean IsDone(int number);
    }

    interface Store {
        /** null: пользователь ещё сам не сворачивал — тогда решает прогресс */
        Boolean Read(String key);

        void Write(String key, boolean value);

        void Forget(String key);
    }

    /** Число видимых уроков подгруппы */
    static int VisibleCount(SimLessonCatalog.Subgroup group, boolean release_scope) {
        // A null subgroup counts 0, and only lessons visible in the given scope are counted.
        if (group == null) return 0;
        int count = 0;
        for (int number : group.lessons) {
            if (SimLessonCatalog.Visible(number, release_scope)) count++;
        }
        return count;
    }

    static int DoneCount(SimLessonCatalog.Subgroup group, Progress progress,
                         boolean release_scope) {
        // A done lesson that is hidden in this scope is not counted.
        if (group == null || progress == null) return 0;
        int done = 0;
        for (int number : group.lessons) {
            if (SimLessonCatalog.Visible(number, release_scope) && progress.IsDone(number)) {
                done++;
            }
        }
        return done;
    }

    /** Подгруппа раскрыта, пока в ней остался не пройденный урок */
    static boolean ExpandedByProgress(SimLessonCatalog.Subgroup group, Progress progress,
                                      boolean release_scope) {
        // Example: 3 visible lessons with 2 done gives 2 < 3, expanded; with all 3 done it is
        // collapsed; with no visible lessons 0 < 0 is false, collapsed.
        return DoneCount(group, progress, release_scope)
                < VisibleCount(group, release_scope);
    }

    static boolean Expanded(SimLessonCatalog.Subgroup group, Progress progress, Store store) {
        return Expanded(group, progress, store, SimLessonCatalog.ReleaseCut());
    }

    static boolean Expanded(SimLessonCatalog.Subgroup group, Progress progress, Store store,
                            boolean release_scope) {
        // With a store, group.key is read, so group must be non-null; a null store or a missing
        // key falls back to progress.
        Boolean manual = null;
        if (store != null) {
            manual = store.Read(KEY_PREFIX + group.key);
        }
        return manual != null ? manual : ExpandedByProgress(group, progress, release_scope);
    }

    static boolean Toggle(SimLessonCatalog.Subgroup group, Progress progress, Store store) {
        return Toggle(group, progress, store, SimLessonCatalog.ReleaseCut());
    }

    static boolean Toggle(SimLessonCatalog.Subgroup group, Progress progress, Store store,
                          boolean release_scope) {
        // Inverts the effective state, even one derived from progress, and stores it; from then on
        // the stored value wins until ForgetManual. Without a store nothing persists, so repeated
        // calls return the same value.
        final boolean expanded = !Expanded(group, progress, store, release_scope);
        if (store != null) {
            store.Write(KEY_PREFIX + group.key, expanded);
        }
        return expanded;
    }

    /** Забывает ручные состояния всех подгрупп */
    static void ForgetManual(Store store) {
        if (store == null) return;
        // Only subgroups listed in the catalog are forgotten; keys of any others remain.
        for (SimLessonCatalog.Subgroup group : SimLessonCatalog.Subgroups()) {
            store.Forget(KEY_PREFIX + group.key);
        }
    }

    static List<Row> Rows(Progress progress, Store store) {
        return Rows(progress, store, SimLessonCatalog.ReleaseCut());
    }

    static List<Row> Rows(Progress progress, Store store, boolean release_scope) {
        final List<Row> rows = new ArrayList<>();

        // -1 forces a group header before the first lesson.
        int group = -1;
        SimLessonCatalog.Subgroup current = null;
        boolean expanded = true;
        for (SimLessonCatalog.Lesson lesson : SimLessonCatalog.VisibleLessons(release_scope)) {
            if (lesson.group != group) {
                group = lesson.group;
                rows.add(new Row(Row.GROUP, group, null, null, true, 0, 0));
                // Resetting current forces a new subgroup header if the same subgroup continues
                // into the next group.
                current = null;
            }
            final SimLessonCatalog.Subgroup sub = SimLessonCatalog.SubgroupOf(lesson.number);
            if (sub != current) {
                current = sub;
                if (sub != null) {
                    final int done = DoneCount(sub, progress, release_scope);
                    // expanded carries over to the following lessons of the same subgroup; lessons
                    // without a subgroup are always shown.
                    expanded = Expanded(sub, progress, store, release_scope);
                    rows.add(new Row(Row.SUBGROUP, group, sub, null, expanded, done,
                            VisibleCount(sub, release_scope)));
                }
            }
            // Уроки свёрнутой подгруппы не показываются
            if (sub == null || expanded) {
                rows.add(new Row(Row.LESSON, group, sub, lesson, true, 0, 0));
            }
        }
        return rows;
    }

    /** null, пока контекст приложения недоступен */
    static Store Prefs() {
        final Context ctx = SimAppContext.Get();
        if (ctx == null) return null;
        // This is the same file as SimLessonProgress.
        return new PrefsStore(ctx.getSharedPreferences("Velograph II", Context.MODE_PRIVATE));
    }

    private static final class PrefsStore implements Store {
        private final SharedPreferences prefs;

        PrefsStore(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        @Override
        public Boolean Read(String key) {
            // The contains check lets a missing key read as null, so the default true of
            // getBoolean never takes effect.
            return prefs.contains(key) ? prefs.getBoolean(key, true) : null;
        }

        @Override
        public void Write(String key, boolean value) {
            // apply saves in the background without waiting for the write.
            prefs.edit().putBoolean(key, value).apply();
        }

        @Override
        public void Forget(String key) {
            prefs.edit().remove(key).apply();
        }
    }
}
