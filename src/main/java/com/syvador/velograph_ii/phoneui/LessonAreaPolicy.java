/*
 * Maps a lesson scenario name, a step index and a recall phase to the screen area to highlight.
 * TABLE holds, for each of eight scenarios, one Row per step, indexed by step number. Most rows
 * show the same area in every phase; the last row of L2, L3 and L4 shows CONTROLS_CONTAINER only
 * while ASKING and NONE otherwise. AreaOf does the lookup, and OnStepSetup adds a per-object
 * filter so that repeating the same setup returns NONE.
 */
package com.syvador.velograph_ii.phoneui;

import com.syvador.velograph_ii.HighlightSpec;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class LessonAreaPolicy {
    /**
     * Keys are matched by exact string equality in a HashMap, so a scenario name that differs in
     * any character finds no rows.
     */
    public static final String L0A = "SimLesson0aScenario";
    public static final String L0B = "SimLesson0bScenario";
    public static final String L0C = "SimLesson0cScenario";
    public static final String L0P = "SimLessonSettingsScenario";
    public static final String L1 = "SimLessonExitPointScenario";
    public static final String L2 = "SimLesson2Scenario";
    public static final String L3 = "SimLesson3Scenario";
    public static final String L4 = "SimLesson4Scenario";

    public enum Area {
        NONE, CONTROLS, CONTROLS_CONTAINER, TRAINER
    }

    public enum RecallPhase {
        NONE, ASKING, ANSWERED
    }

    public interface Listener {
        void ShowLessonArea(Area area, HighlightSpec screenArea);
    }

    private static final Area CONTROLS_AREA = Area.CONTROLS;
    private static final Area CONTROLS_CONTAINER_AREA = Area.CONTROLS_CONTAINER;
    private static final Area TRAINER_AREA = Area.TRAINER;
    private static final Area NONE_AREA = Area.NONE;

    private static final class Row {
        final Area none;
        final Area asking;
        final Area answered;

        Row(final Area n, final Area a, final Area u) {
            none = n;
            asking = a;
            answered = u;
        }

        /**
         * Anything other than ASKING or ANSWERED, that is NONE, gives the none area; AreaOf turns
         * a null phase into NONE before this switch.
         */
        Area For(final RecallPhase phase) {
            switch (phase) {
                case ASKING:
                    return asking;
                case ANSWERED:
                    return answered;
                default:
                    return none;
            }
        }
    }

    /**
     * A step whose area does not depend on the recall phase.
     */
    private static Row Step(final Area a) {
        return new Row(a, a, a);
    }

    /**
     * Final recall row: the container is highlighted only while the question is asked.
     */
    private static Row RecallDone() {
        return new Row(NONE_AREA, CONTROLS_CONTAINER_AREA, NONE_AREA);
    }

    /**
     * Scenario name to rows, with the array index equal to the step number.
     */
    private static final Map<String, Row[]> TABLE;

    static {
        final Map<String, Row[]> m = new HashMap<>();
        m.put(L0A, new Row[]{
                Step(CONTROLS_AREA),
                Step(TRAINER_AREA),
                Step(CONTROLS_CONTAINER_AREA),
                Step(CONTROLS_AREA),
                Step(CONTROLS_AREA),
                Step(CONTROLS_CONTAINER_AREA),
                Step(NONE_AREA)});
        m.put(L0B, new Row[]{
                Step(CONTROLS_CONTAINER_AREA),
                Step(CONTROLS_AREA),
                Step(CONTROLS_CONTAINER_AREA),
                Step(CONTROLS_AREA),
                Step(CONTROLS_CONTAINER_AREA),
                Step(CONTROLS_AREA),
                Step(NONE_AREA),
                Step(CONTROLS_CONTAINER_AREA),
                Step(NONE_AREA)});
        m.put(L0C, new Row[]{
                Step(CONTROLS_CONTAINER_AREA),
                Step(CONTROLS_AREA),
                Step(CONTROLS_AREA),
                Step(NONE_AREA),
                Step(TRAINER_AREA),
                Step(TRAINER_AREA),
                Step(TRAINER_AREA),
                Step(TRAINER_AREA),
                Step(CONTROLS_CONTAINER_AREA),
                Step(NONE_AREA)});
        // L0P highlights nothing, but its six rows still make StepRows return 6.
        m.put(L0P, new Row[]{
                Step(NONE_AREA),
                Step(NONE_AREA),
                Step(NONE_AREA),
                Step(NONE_AREA),
                Step(NONE_AREA),
                Step(NONE_AREA)});
        m.put(L1, new Row[]{
                Step(TRAINER_AREA),
                Step(TRAINER_AREA),
                Step(CONTROLS_CONTAINER_AREA),
                Step(CONTROLS_AREA),
                Step(NONE_AREA),
                Step(CONTROLS_CONTAINER_AREA),
                Step(NONE_AREA)});
        m.put(L2, new Row[]{
                Step(TRAINER_AREA),
                Step(TRAINER_AREA),
                Step(CONTROLS_AREA),
                Step(CONTROLS_AREA),
                Step(CONTROLS_AREA),
                Step(TRAINER_AREA),
                RecallDone()});
        m.put(L3, new Row[]{
                Step(TRAINER_AREA),
                Step(TRAINER_AREA),
                Step(TRAINER_AREA),
                Step(CONTROLS_AREA),
                RecallDone()});
        m.put(L4, new Row[]{
                Step(TRAINER_AREA),
                Step(TRAINER_AREA),
                Step(TRAINER_AREA),
                Step(TRAINER_AREA),
                RecallDone()});
        // Read-only, so LessonKeys can hand out the key view directly.
        TABLE = Collections.unmodifiableMap(m);
    }

    public static Area AreaOf(final String scenario, final int step, final RecallPhase phase) {
        final Row[] rows = scenario == null ? null : TABLE.get(scenario);
        // Null or unknown scenario and out-of-range steps give NONE; for example L3 has 5 rows, so
        // step 5 gives NONE, while step 4 with ASKING gives CONTROLS_CONTAINER.
        if (rows == null || step < 0 || step >= rows.length) {
            return Area.NONE;
        }
        return rows[step].For(phase == null ? RecallPhase.NONE : phase);
    }

    public static int StepRows(final String scenario) {
        final Row[] rows = scenario == null ? null : TABLE.get(scenario);
        // 0 for a null or unknown scenario.
        return rows == null ? 0 : rows.length;
    }

    public static Set<String> LessonKeys() {
        return TABLE.keySet();
    }

    /**
     * Last accepted setup call, compared against each new call to drop repeats.
     */
    private boolean hasEntry = false;
    private Object entryInstance = null;
    private int entryStage = 0;
    private RecallPhase entryPhase = RecallPhase.NONE;
    private long entryGeneration = 0L;

    public Area OnStepSetup(final Object instance, final String scenario, final int stage,
                            RecallPhase phase, final long generation) {
        // A null instance gives NONE and leaves the remembered setup unchanged.
        if (instance == null) {
            return Area.NONE;
        }
        if (phase == null) {
            phase = RecallPhase.NONE;
        }
        // Instance is compared by identity, so a new instance at the same stage counts as a new
        // step, and a new generation value forces a fresh lookup even for an unchanged step.
        if (hasEntry && instance == entryInstance && stage == entryStage
                && phase == entryPhase && generation == entryGeneration) {
            return Area.NONE;
        }
        // Only a call that differs from the remembered one replaces it and looks the area up.
        hasEntry = true;
        entryInstance = instance;
        entryStage = stage;
        entryPhase = phase;
        entryGeneration = generation;
        return AreaOf(scenario, stage, phase);
    }
}
