package com.syvador.velograph_ii;

import android.content.res.Resources;

/**
 * Урок 5 — «Рабочая зона».
 *
 * Образец с зарубкой толщиной 16 мм, ПЭП 65°: развёртка в мм глубины так, чтобы на экране
 * уместились прямой и однократно отражённый луч (от 2H до 3H), затем эхо от зарубки прямым
 * лучом, переворот образца и эхо отражённым лучом. Расстояние между двумя положениями ПЭП —
 * ширина зоны перемещения. Вопрос по памяти — вкладка, где задаются единицы развёртки.
 */
public class SimLessonWorkZoneScenario extends SimLessonScenario {

    static final int STAGE_STAND = 0;
    static final int STAGE_SCALE = 1;
    static final int STAGE_DIRECT = 2;
    static final int STAGE_REFLECTED = 3;
    static final int STAGE_ZONE = 4;
    static final int STAGE_ASK = 5;
    static final int STAGE_DONE = 6;

    private static final MenuTab ASK_TAB = MenuTab.SCANING;

    static final double THICKNESS_MM = 16.0;
    private static final int PROBE_65_INDEX = SimSceneConstants.ProbeIndexForAngle(65.0);

    /** axis_x_mode: развёртка в мм глубины. */
    private static final int AXIS_DEPTH_MM = 1;
    /** The sweep end must show 2H..3H of depth; the device rounds it to 0.1 mm. */
    private static final double SCALE_TOLERANCE_MM = 0.5;
    /** Gate around the work zone: from H/4 to 2.5H of depth along the beam. */
    private static final double GATE_FROM_H = 0.25;
    private static final double GATE_TO_H = 2.5;
    /** Gate amplitude at which the echo from the notch counts as found. */
    static final int ECHO_FOUND_LEVEL = 60;

    /** Заметка к шагу развёртки после «Готово»; null — нет. */
    private String scaleNote = null;
    /** Probe position of the strongest echo seen on the current search step. */
    private double bestX = 0.0;
    private int bestAmpl = -1;
    private double directX = Double.NaN;
    private double reflectedX = Double.NaN;

    public SimLessonWorkZoneScenario(Resources res, SimScene scene) {
        super(res, scene);
    }

    @Override
    public void start(DeviceParams params) {
        super.start(params);
        stage = STAGE_STAND;
        state = 0;
        scaleNote = null;
        bestAmpl = -1;
        bestX = 0.0;
        directX = Double.NaN;
        reflectedX = Double.NaN;
    }

    @Override public int StepCount() { return STAGE_DONE + 1; }
    @Override protected int IntroNextStage() { return STAGE_SCALE; }
    @Override protected MenuTab RecallAskedTab() { return ASK_TAB; }
    @Override public int[] LessonSamples() { return new int[] {SimSceneConstants.SAMPLE_ZARUBKA}; }

    /** Авто-80% разрешено на поиске эха. */
    @Override
    protected boolean LessonAllows(AbstractScenario.ScenarioAction action) {
        return action == AbstractScenario.ScenarioAction.AUTO80
                && (stage == STAGE_DIRECT || stage == STAGE_REFLECTED);
    }

    @Override
    protected Stand LessonStand() {
        return new Stand()
                .Sample(SimSceneConstants.SAMPLE_ZARUBKA)
                .Probe(65.0)
                .ZarubkaFlip(false)
                .Thickness(THICKNESS_MM)
                .Freq(2.5)
                .Ray(true);
    }

    @Override
    public String GetDecription() {
        if (RecallActive()) {
            return resources.getString(RecallWrongAnswer()
                    ? R.string.sim_l5w_ask_wrong : R.string.sim_l5w_ask);
        }
        switch (stage) {
            case STAGE_STAND:
                return SimText.Format(resources.getString(R.string.sim_l5w_step0), THICKNESS_MM);
            case STAGE_SCALE: {
                String text = SimText.Format(resources.getString(R.string.sim_l5w_step1),
                        ScaleMinMm(), ScaleMaxMm());
                return scaleNote != null ? scaleNote + "\n\n" + text : text;
            }
            case STAGE_DIRECT:
                return resources.getString(R.string.sim_l5w_step2);
            case STAGE_REFLECTED:
                return resources.getString(R.string.sim_l5w_step3);
            case STAGE_ZONE:
                return SimText.Format(resources.getString(R.string.sim_l5w_step4),
                        SimText.Device("%.1f", (float) directX),
                        SimText.Device("%.1f", (float) reflectedX),
                        SimText.Device("%.1f", (float) ZoneWidthMm()));
            default:
                return resources.getString(R.string.sim_l5w_done);
        }
    }

    @Override
    protected HighlightSpec LessonHighlightSpec() {
        switch (stage) {
            case STAGE_STAND:
                return HighlightStandPanel("Урок «Рабочая зона»: панель стенда");
            case STAGE_SCALE:
                return HighlightSpec.withNavigation(MenuTab.SCANING,
                        Ids(R.id.dial_units_deskr, R.id.razv_end_deskr),
                        "Урок «Рабочая зона»: единицы и конец развёртки");
            case STAGE_DIRECT:
                return HighlightScene("Урок «Рабочая зона»: прямой луч на зарубку");
            case STAGE_REFLECTED:
                return HighlightSpec.forViews(Ids(R.id.sim_so2_flip, R.id.sim_scene_view), true,
                        "Урок «Рабочая зона»: переворот образца и отражённый луч");
            default:
                return HighlightSpec.none("Урок «Рабочая зона»: итог, опрос и финал");
        }
    }

    @Override
    protected boolean LessonButtonVisible() {
        if (RecallActive()) return false;
        if (stage == STAGE_DIRECT || stage == STAGE_REFLECTED) return StepDoneArmed();
        return stage == STAGE_SCALE || stage >= STAGE_ZONE;
    }

    @Override
    protected String LessonButtonText() {
        if (stage >= STAGE_DONE) return resources.getString(R.string.sim_lesson_btn_done);
        if (stage == STAGE_ZONE) return resources.getString(R.string.scen_next);
        return resources.getString(R.string.sim_lesson_btn_ready);
    }

    @Override
    protected void AcceptStepDescription() {
        switch (stage) {
            case STAGE_SCALE:
                state = 6;
                break;
            case STAGE_ZONE:
            case STAGE_DONE:
                state = 5;
                break;
            default:
                state = 1;
                break;
        }
    }

    @Override
    public boolean AcceptSetParam() {
        if (state != 2) return false;
        // The gate written after the sweep check opens the echo search.
        if (stage == STAGE_SCALE) {
            EnterSearch(STAGE_DIRECT);
        } else {
            state = 1;
        }
        return true;
    }

    @Override
    protected void LessonAcceptUser() {
        switch (stage) {
            case STAGE_SCALE:
                CheckScale();
                break;
            case STAGE_DIRECT:
                if (StepDoneArmed()) {
                    directX = bestX;
                    AcceptArmedStep(STAGE_REFLECTED);
                    bestAmpl = -1;
                }
                break;
            case STAGE_REFLECTED:
                if (StepDoneArmed()) {
                    reflectedX = bestX;
                    AcceptArmedStep(STAGE_ZONE);
                }
                break;
            case STAGE_ZONE:
                if (StartRecallOnce(ASK_TAB)) {
                    stage = STAGE_ASK;
                } else {
                    stage = STAGE_DONE;
                }
                state = 0;
                break;
            default:
                if (stage >= STAGE_DONE) state = 8;
                break;
        }
    }

    @Override
    public void OnMenuTabSelected(MenuTab tab) {
        if (!RecallActive()) return;
        AnswerRecall(tab);
        if (!RecallActive()) stage = STAGE_DONE;
    }

    @Override
    protected void ProcessLessonConditions(EhogramData eh) {
        switch (stage) {
            case STAGE_STAND:
                IntroStandReady(scene.GetSample() == SimSceneConstants.SAMPLE_ZARUBKA
                        && scene.GetProbeIndex() == PROBE_65_INDEX
                        && !scene.IsZarubkaFlipped()
                        && Math.abs(scene.GetWeldThickness() - THICKNESS_MM) < 1e-6);
                break;
            case STAGE_DIRECT:
                Search(eh, false);
                break;
            case STAGE_REFLECTED:
                Search(eh, true);
                break;
            default:
                break;
        }
    }

    // ——— Развёртка ———

    static double ScaleMinMm() { return 2.0 * THICKNESS_MM; }

    static double ScaleMaxMm() { return 3.0 * THICKNESS_MM; }

    /** «Готово» на шаге развёртки: мм глубины и конец в пределах 2H..3H — иначе заметка. */
    private void CheckScale() {
        if (dev_par.par_dop.axis_x_mode != AXIS_DEPTH_MM) {
            scaleNote = resources.getString(R.string.sim_l5w_scale_not_mm);
            state = 0;
            return;
        }
        double endMm = DepthMmForTicks(dev_par.par_dop.curr_endr);
        if (endMm < ScaleMinMm() - SCALE_TOLERANCE_MM || endMm > ScaleMaxMm() + SCALE_TOLERANCE_MM) {
            scaleNote = SimText.Format(resources.getString(R.string.sim_l5w_scale_hint),
                    SimText.Device("%.1f", (float) endMm), ScaleMinMm(), ScaleMaxMm());
            state = 0;
            return;
        }
        scaleNote = null;
        WriteZoneGate();
    }

    /** Один строб на рабочую зону; усиление остаётся прежним. */
    private void WriteZoneGate() {
        int beg = TicksForBeamDepth(GATE_FROM_H * THICKNESS_MM);
        int end = TicksForBeamDepth(GATE_TO_H * THICKNESS_MM);
        WriteSingleGateAndGain(beg, Math.max(10, end - beg), Uss().kus);
    }

    /** Время прихода эха с глубины depthMm по лучу ПЭП стенда, тики 0.1 мкс. */
    private int TicksForBeamDepth(double depthMm) {
        SimSceneConstants.Probe probe = scene.GetProbe();
        double pathMm = depthMm / Math.cos(Math.toRadians(probe.angleDeg));
        double us = 2.0 * probe.prismDelayOneWayUs + 2.0 * pathMm / probe.SpeedMmUs();
        return (int) Math.round(us * 10.0);
    }

    // ——— Поиск эха от зарубки ———

    private void EnterSearch(int searchStage) {
        stage = searchStage;
        state = 0;
        bestAmpl = -1;
    }

    /**
     * Arms the step while the beam of the lesson probe hits the notch on the sample turned as
     * required and the gate echo is strong enough; the strongest frame gives the probe position.
     */
    private void Search(EhogramData eh, boolean flipped) {
        if (eh == null) return;
        SimRayTracer.Trace trace = scene.GetTrace();
        boolean onNotch = scene.GetSample() == SimSceneConstants.SAMPLE_ZARUBKA
                && scene.GetProbeIndex() == PROBE_65_INDEX
                && scene.IsZarubkaFlipped() == flipped
                && trace != null && trace.hitKind == 6;
        int ampl = eh.strobData[0].ampl;
        if (onNotch && ampl >= ECHO_FOUND_LEVEL) {
            if (ampl > bestAmpl) {
                bestAmpl = ampl;
                bestX = scene.GetProbeX();
            }
            ArmStepDone();
        } else {
            DisarmStepDone();
        }
    }

    /** Ширина зоны перемещения ПЭП: между положениями для прямого и отражённого луча. */
    double ZoneWidthMm() {
        if (Double.isNaN(directX) || Double.isNaN(reflectedX)) return 0.0;
        return Math.abs(reflectedX - directX);
    }
}
