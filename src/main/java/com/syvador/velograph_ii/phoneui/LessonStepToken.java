/*
 * Remembers a scenario object, stage and area sequence number; StillCurrent holds only when
 * covered is set and all three still match, with the scenario compared by identity.
 */
package com.syvador.velograph_ii.phoneui;

public final class LessonStepToken {
    private final Object scenario;
    private final int stage;
    private final int areaSeq;

    public LessonStepToken(final Object scenario, final int stage, final int areaSeq) {
        this.scenario = scenario;
        this.stage = stage;
        this.areaSeq = areaSeq;
    }

    public boolean SameStep(final Object s, final int i) {
        return scenario == s && stage == i;
    }

    public boolean StillCurrent(final Object s, final int i, final int seq, final boolean covered) {
        return covered && SameStep(s, i) && areaSeq == seq;
    }
}
