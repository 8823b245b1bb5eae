package com.syvador.velograph_ii;

/**
 * One step of a tour lesson (SimTourScenario): its key, text, highlighted views, the menu tab it
 * belongs to and how it completes. Instances come from the factories only.
 */
final class SimTourStep {

    /** Completion condition of a step; frame is null when no new echogram came with the call. */
    interface Condition {
        boolean Met(SimTourScenario tour, EhogramData frame);
    }

    /** How the step completes. */
    enum Kind {
        /** On the main screen: by its condition, or by «Далее» when there is none. */
        ON_SCREEN,
        /** On the main screen: «Готово» checks the condition at the moment of the press. */
        ON_SCREEN_DONE,
        /** On the main screen: completes when the user opens the step's menu tab. */
        ON_SCREEN_OPENING,
        /** Inside the step's menu tab: by its condition. */
        IN_TAB,
        /** Views of the step's menu tab: completes when the user opens that tab. */
        IN_TAB_OPENING
    }

    /** Bookmark key; SimLessonBookmark keeps only keys matching [a-z0-9_]{1,64}. */
    final String key;
    final int textRes;
    /** Menu tab of the step; null for steps on the main screen that open no tab. */
    final MenuTab tab;
    final int[] viewIds;
    /** null: the step has no condition. */
    final Condition condition;
    final Kind kind;
    final boolean blink;
    final String debugName;

    private SimTourStep(String key, int textRes, MenuTab tab, int[] viewIds, Condition condition,
                        Kind kind, boolean blink, String debugName) {
        this.key = key;
        this.textRes = textRes;
        this.tab = tab;
        // A null list of views highlights nothing.
        this.viewIds = viewIds != null ? viewIds : new int[0];
        this.condition = condition;
        this.kind = kind;
        this.blink = blink;
        this.debugName = debugName;
    }

    /** Step on the main screen; without a condition it waits for «Далее». */
    static SimTourStep OnScreen(String key, int textRes, int[] viewIds, boolean blink,
                                Condition condition, String debugName) {
        return new SimTourStep(key, textRes, null, viewIds, condition, Kind.ON_SCREEN, blink,
                debugName);
    }

    /** Step on the main screen closed by «Готово» while its condition holds. */
    static SimTourStep OnScreenDone(String key, int textRes, int[] viewIds, boolean blink,
                                    Condition condition, String debugName) {
        return new SimTourStep(key, textRes, null, viewIds, condition, Kind.ON_SCREEN_DONE, blink,
                debugName);
    }

    /** Step on the main screen that completes when the tab is opened from the menu. */
    static SimTourStep OnScreenOpening(String key, int textRes, MenuTab tab, int[] viewIds,
                                       boolean blink, String debugName) {
        return new SimTourStep(key, textRes, tab, viewIds, null, Kind.ON_SCREEN_OPENING, blink,
                debugName);
    }

    /** Step inside a menu tab, closed by its condition. */
    static SimTourStep InTab(String key, int textRes, MenuTab tab, int[] viewIds,
                             Condition condition, String debugName) {
        return new SimTourStep(key, textRes, tab, viewIds, condition, Kind.IN_TAB, true,
                debugName);
    }

    /** Step that leads into a menu tab; it completes when the tab is opened. */
    static SimTourStep InTabOpening(String key, int textRes, MenuTab tab, int[] viewIds,
                                    String debugName) {
        return new SimTourStep(key, textRes, tab, viewIds, null, Kind.IN_TAB_OPENING, true,
                debugName);
    }

    /** Opening steps complete on the selection of their tab. */
    boolean Opening() {
        return kind == Kind.ON_SCREEN_OPENING || kind == Kind.IN_TAB_OPENING;
    }
}
