/*
 * Runs a guided lesson through stages 0 to 6 on a fixed stand. ProcessLessonConditions reads each
 * echogram and the scene to arm a step or move to the next stage. AcceptStepDescription,
 * LessonAcceptUser and OnMenuTabSelected handle the user's actions. Gate and vrch settings are
 * written straight into Uss() and dev_par, with change_flag bits raised and state set to 2. The
 * gate and the marks remember the thickness they were computed for, so a thickness change rewrites
 * them before any step check runs. The gain recorded at stage 2 must stay the same through stage
 * 4.
 */
package com.syvador.velograph_ii;

import android.content.res.Resources;

// Урок «ВРЧ».
//
// Стенд фиксирован (см. LessonStand): образец 3, ПЭП 60°, толщина 16 мм,
// частота 2.5 МГц. Этапы: максимум прямого луча → опорный уровень 80 %
// → переворот образца и максимум отражённого луча → включение ВРЧ и
// усиление второй метки → опрос (вкладка меню) → финал.
public class SimLessonTvgScenario extends SimLessonScenario {
    // Коридор амплитуды в стробе (counts) для опорного уровня и ВРЧ.
    static final int LEVEL_LOW = 188;
    static final int LEVEL_HIGH = 248;
    /**
     * Returned by TargetLevelCounts; it lies inside the 188–248 corridor.
     */
    private static final int LEVEL_80 = 204;

    // Минимальная амплитуда, при которой максимум прямого луча найден.
    static final int FOUND_LEVEL = 90;
    // То же для отражённого луча после переворота.
    static final int FLIP_FOUND_LEVEL = 60;

    // Целевая амплитуда для расчёта стартового КУ.
    private static final int START_TARGET_COUNTS = 102;

    /**
     * Only applies to sample 3. Below this thickness ThinGate replaces the step text with a hint,
     * and stage 0 does not report the stand as ready.
     */
    static final double MIN_THICKNESS_MM = 6.0;

    /**
     * The tab that counts as the right answer at stage 5, compared in OnMenuTabSelected.
     */
    private static final MenuTab ASK_TAB = MenuTab.OBJECT;

    /**
     * Stages 0, 2, 4 and 5 appear as bare literals in the switches below.
     */
    static final int STAGE_DIRECT = 1;     // максимум прямого луча
    static final int STAGE_REFLECTED = 3;  // максимум отражённого луча
    static final int STAGE_DONE = 6;       // финал

    /**
     * Applied on both sides of the reflected echo, so the flip gate is 6 µs long, which is 60
     * ticks.
     */
    private static final double FLIP_GATE_HALF_US = 3.0;  // полуширина строба отражённого луча

    private static final int PROBE_60_INDEX =
            SimSceneConstants.ProbeIndexForAngle(60);
    // Начало строба прямого луча (тики 0.1 мкс) и запас за эхо.
    private static final int GATE_BEG_TICKS = 80;
    private static final double GATE_TAIL_US = 3.0;

    private boolean thinHintActive = false;
    /**
     * Records whether the gate written at stage 3 was the flipped one. FollowThickness also uses
     * it to choose which gate to rewrite.
     */
    private boolean flipGateWritten = false;
    private boolean askWrong = false;
    // КУ на момент настройки опорного уровня.
    private int workKusDb = 0;
    /**
     * Set by the first AcceptStepDescription call at stage 4, so the marks are laid down only
     * once.
     */
    private boolean tvgMarksWritten = false;
    /**
     * True while the stage 4 gain differs from workKusDb; switches the step text to a warning.
     */
    private boolean gainOffReference = false;
    // Толщина, под которую записаны строб и метки ВРЧ.
    private double gateThicknessMm = 0.0;
    private double marksThicknessMm = 0.0;

    @Override
    protected MenuTab RecallAskedTab() {
        return ASK_TAB;
    }

    public SimLessonTvgScenario(Resources res, SimScene sc) {
        super(res, sc);
    }

    // Стартовый КУ: подбирается так, чтобы эхо от зарубки при КУ=0,
    // пересчитанное в counts, дало START_TARGET_COUNTS.
    private int StartKusDb() {
        SimSceneConstants.Probe probe = SimSceneConstants.PROBES[PROBE_60_INDEX];
        double thickness = scene.GetWeldThickness();
        double freqMhz = scene.GetFreqMhz();
        // Corner amplitude over the slant path thickness / cos(angle) at the scene frequency.
        double cornerAmpl = SimRayTracer.CornerAmplitude(probe,
                thickness / Math.cos(Math.toRadians(probe.angleDeg)), 0,
                freqMhz);
        // The notch area is taken relative to 5 mm².
        double areaRatio = SimSceneConstants.ZarubkaSizeForThickness(thickness)
                .SquareMm() / 5.0;
        double notchVsCorner = SimSceneConstants.DbToRel(SimSceneConstants.NotchVsCornerDb(
                freqMhz));
        double amplitude = cornerAmpl * areaRatio * notchVsCorner;
        // A logarithm of a non-positive ratio is undefined, so a fixed 20 dB is used instead.
        if (amplitude <= 0) return 20;
        // Example: if amplitude × 110 equals 10.2, log10(10) adds 20 dB, giving 40 dB. If it
        // equals 1020, the result is 0 dB.
        double startKusDb = 20.0 * Math.log10(START_TARGET_COUNTS / (amplitude
                * 110.0)) + 20.0;
        // Rounded first, then clamped to 0..84.
        return Math.min(Math.max((int) Math.round(startKusDb), 0), 84);
    }

    // Длина строба прямого луча в тиках 0.1 мкс: до конца эхо плюс запас.
    private int GateLenTicks() {
        SimSceneConstants.Probe probe = SimSceneConstants.PROBES[PROBE_60_INDEX];
        double pathMm = scene.GetWeldThickness() / Math.cos(
                Math.toRadians(probe.angleDeg));
        double endTimeUs = probe.prismDelayOneWayUs * 2
                + 2.0 * pathMm / probe.SpeedMmUs() + GATE_TAIL_US;
        // Example: an end time of 12.34 µs gives ceil(123.4) = 124 ticks. Minus the 80-tick start,
        // that is 44. Any end at 9 µs or earlier gives the floor of 10.
        return Math.max((int) Math.ceil(endTimeUs * 10.0) - GATE_BEG_TICKS, 10);
    }

    // Время прихода самого сильного эха от зарубки (0, если его нет).
    double NotchArrivalUs() {
        SimRayTracer.Trace trace = scene.GetTrace();
        // Only arrivals with hitKind 6 and amplRel above the best so far are kept, so ties keep
        // the first one. With no trace or no such arrival, the result is 0.
        double bestArrival = 0, bestAmpl = 0;
        if (trace != null && trace.arrivals != null) {
            for (SimRayTracer.Arrival arr : trace.arrivals) {
                if (arr.hitKind == 6 && arr.amplRel > bestAmpl) {
                    bestAmpl = arr.amplRel;
                    bestArrival = arr.timeRawUs;
                }
            }
        }
        return bestArrival;
    }

    /**
     * Returns false for a null echogram, so callers can read eh.strobData after a true result.
     * Also requires sample 3, the 60° probe index and a trace with hitKind 6.
     */
    private boolean OnNotchMax(EhogramData eh) {
        if (eh == null) return false;
        if (scene.GetSample() != 3
                || scene.GetProbeIndex() != PROBE_60_INDEX) return false;
        // луч попадает в зарубку
        SimRayTracer.Trace trace = scene.GetTrace();
        return trace != null && trace.hitKind == 6;
    }

    private void WriteDirectGate(int startKusDb) {
        WriteSingleGateAndGain(GATE_BEG_TICKS, GateLenTicks(), startKusDb);
        // FollowThickness compares the current thickness against this value.
        gateThicknessMm = scene.GetWeldThickness();
    }

    // Строб вокруг эха отражённого луча.
    private void WriteFlipGate() {
        // Example: a reflected echo at 40 µs gives a start of round(370) = 370 ticks and a length
        // of 60, covering 37–43 µs. The start never goes below 10 ticks.
        int begTicks = Math.max((int) Math.round((ReflectedEchoUs()
                - FLIP_GATE_HALF_US) * 10.0), 10);
        int lenTicks = Math.max((int) Math.round(2.0 * FLIP_GATE_HALF_US * 10.0), 10);
        DeviceParams.par_us_t par_us = Uss();
        // Only gate 0 is enabled and made current.
        par_us.num_strb = 1;
        dev_par.par_dop.curr_strob = 0;
        par_us.strb[0].on_strb = 1;
        par_us.strb[0].down_up = 0;
        par_us.strb[0].vibro = 0;
        par_us.strb[0].por = (char) 0x80;
        par_us.strb[0].beg = (char) begTicks;
        par_us.strb[0].len = (char) lenTicks;
        dev_par.change_flag |= 0xE00;
        gateThicknessMm = scene.GetWeldThickness();
        // AcceptSetParam answers true once for state 2, then moves state to 1.
        state = 2;
    }

    // Две точки ВРЧ с нулевым усилением: первая у прямого эха,
    // вторая у отражённого; текущей делается вторая.
    private void WriteTvgMarks(double directUs, double reflectedUs) {
        DeviceParams.par_us_t par_us = Uss();
        // Both marks start at zero gain, so turning vrch on changes nothing until the user raises
        // the second mark's gain.
        par_us.vrch.num_p = 2;
        par_us.vrch.kus[0] = 0;
        par_us.vrch.kus[1] = 0;
        dev_par.par_dop.curr_pvrch = 1;     // второй (дальний) маркер
        MoveTvgMarks(directUs, reflectedUs);
    }

    private void MoveTvgMarks(double directUs, double reflectedUs) {
        DeviceParams.par_us_t par_us = Uss();
        // The direct mark is shifted by +1 before rounding, and both marks are moved back by 4,
        // clamped at 0. Example: 20.3 and 40.6 give 21 − 4 = 17 and 41 − 4 = 37.
        int directMark = Math.max(0, (int) Math.round(directUs + 1.0) - 4);
        int reflMark = Math.max(0, (int) Math.round(reflectedUs) - 4);
        par_us.vrch.time[0] = (char) directMark;
        par_us.vrch.time[1] = (char) reflMark;
        marksThicknessMm = scene.GetWeldThickness();
        dev_par.change_flag |= 0x8000;
        state = 2;
    }

    // Слишком тонкий образец — показываем подсказку вместо шага.
    private boolean ThinGate() {
        boolean thin = (scene.GetSample() == 3
                && scene.GetWeldThickness() < MIN_THICKNESS_MM);
        // Resetting state to 0 only when the flag flips makes the thin hint appear or disappear
        // once.
        if (thin != thinHintActive) {
            thinHintActive = thin;
            state = 0;
        }
        return thin;
    }

    // При смене толщины переписываем строб и метки ВРЧ под новую геометрию.
    private boolean FollowThickness() {
        double thickness = scene.GetWeldThickness();
        boolean changed = false;
        // A value of 0 means no gate has been written since start, so nothing is rewritten. A
        // flipped gate is re-centred on the new reflected echo. An unflipped gate is rewritten
        // with the current gain only before stage 4.
        if (gateThicknessMm > 0
                && Math.abs(thickness - gateThicknessMm) > 1e-6) {
            if (flipGateWritten) {
                WriteFlipGate();
            } else if (stage < 4) {
                WriteDirectGate(Uss().kus);
            }
            changed = true;
        }
        // Marks move only at stage 4 and only after they were written. Returning at once skips
        // this pass's step checks.
        if (stage == 4 && tvgMarksWritten
                && Math.abs(thickness - marksThicknessMm) > 1e-6) {
            MoveTvgMarks(DirectEchoUs(), ReflectedEchoUs());
            return true;
        }
        return changed;
    }

    boolean ThinHintActive() { return thinHintActive; }

    @Override
    public void start(DeviceParams dev) {
        super.start(dev);
        // Clears every per-run field so a restarted lesson begins at the stand check.
        stage = 0;
        askWrong = false;
        thinHintActive = false;
        flipGateWritten = false;
        workKusDb = 0;
        tvgMarksWritten = false;
        gainOffReference = false;
        gateThicknessMm = 0;
        marksThicknessMm = 0;
        state = 0;
    }

    @Override
    public String GetDecription() {
        // The thin hint takes priority over the text of every stage.
        if (thinHintActive)
            return SimText.Format(resources.getString(R.string.sim_l7v_thin_hint),
                    MIN_THICKNESS_MM);
        switch (stage) {
            case 0:
                return SimText.Format(resources.getString(R.string.sim_l7v_step0),
                        MIN_THICKNESS_MM);
            case STAGE_DIRECT:
                return resources.getString(R.string.sim_l7v_step1);
            case 2:
                return resources.getString(R.string.sim_l7v_step2);
            case STAGE_REFLECTED:
                return resources.getString(R.string.sim_l7v_step3);
            case 4:
                if (gainOffReference)
                    return SimText.Format(resources.getString(
                            R.string.sim_l7v_gain_moved), workKusDb);
                return SimText.Format(resources.getString(R.string.sim_l7v_step4),
                        Uss().vrch.kus[1] & 0xFFFF);
            case 5:
                return askWrong
                        ? resources.getString(R.string.sim_l7v_ask_wrong)
                        : resources.getString(R.string.sim_l7v_ask);
            default:
                return SimText.Format(resources.getString(R.string.sim_l7v_done),
                        workKusDb, Uss().vrch.kus[1] & 0xFFFF);
        }
    }

    @Override
    protected HighlightSpec LessonHighlightSpec() {
        switch (stage) {
            case 0:
                return HighlightStandPanel("Урок «ВРЧ»: панель стенда");
            case STAGE_DIRECT:
                return HighlightScene("Урок «ВРЧ»: максимум прямого луча");
            case 2:
                return HighlightAuto80("Урок «ВРЧ»: опорный уровень 80 %");
            case STAGE_REFLECTED:
                return HighlightSpec.forViews(Ids(R.id.sim_so2_flip, R.id.sim_scene_view), true,
                        "Урок «ВРЧ»: переворот образца");
            case 4:
                return HighlightSpec.withNavigation(MenuTab.TVG,
                        Ids(R.id.tvg_on, R.id.tvg_kus_deskr),
                        "Урок «ВРЧ»: включение ВРЧ и усиление метки");
            default:
                return HighlightSpec.none("Урок «ВРЧ»: опрос и финал без подсветки");
        }
    }

    @Override
    protected boolean LessonAllows(AbstractScenario.ScenarioAction action) {
        // Only the automatic 80 % action is allowed, and only at stage 2.
        return action == AbstractScenario.ScenarioAction.AUTO80 && stage == 2;
    }

    // Кнопка видна в финале и на ручных этапах 1/3, когда шаг выполнен.
    @Override
    protected boolean LessonButtonVisible() {
        return stage >= STAGE_DONE
                || ((stage == STAGE_DIRECT || stage == STAGE_REFLECTED)
                && StepDoneArmed());
    }

    @Override
    protected String LessonButtonText() {
        return stage >= STAGE_DONE
                ? resources.getString(R.string.sim_lesson_btn_done)
                : resources.getString(R.string.sim_lesson_btn_ready);
    }

    @Override
    protected int IntroNextStage() { return STAGE_DIRECT; }

    /**
     * Seven steps, for stages 0 through 6.
     */
    @Override
    public int StepCount() { return 7; }

    @Override
    protected void AcceptStepDescription() {
        // Stage 1 writes the direct gate with the computed start gain. At stage 4 the first call
        // writes the marks and later calls set state 1. Stage 6 sets state 5.
        switch (stage) {
            case STAGE_DIRECT:
                WriteDirectGate(StartKusDb());
                break;
            case 4:
                if (!tvgMarksWritten) {
                    tvgMarksWritten = true;
                    WriteTvgMarks(DirectEchoUs(), ReflectedEchoUs());
                } else {
                    state = 1;
                }
                break;
            case STAGE_DONE:
                state = 5;
                break;
            default:
                state = 1;
                break;
        }
    }

    // Время прямого эха: задержка в призме туда-обратно плюс путь в металле.
    double DirectEchoUs() {
        SimSceneConstants.Probe probe = SimSceneConstants.PROBES[PROBE_60_INDEX];
        double pathMm = scene.GetWeldThickness() / Math.cos(
                Math.toRadians(probe.angleDeg));
        // With a 60° angle, cos is 0.5, so 16 mm gives a 32 mm path each way.
        return probe.prismDelayOneWayUs * 2
                + 2.0 * pathMm / probe.SpeedMmUs();
    }

    // Время эха после отражения от противоположной стенки (двойной путь).
    double ReflectedEchoUs() {
        SimSceneConstants.Probe probe = SimSceneConstants.PROBES[PROBE_60_INDEX];
        // Twice the direct leg, with the same prism delay: 16 mm at 60° gives 64 mm each way.
        double pathMm = 2.0 * scene.GetWeldThickness() / Math.cos(
                Math.toRadians(probe.angleDeg));
        return probe.prismDelayOneWayUs * 2
                + 2.0 * pathMm / probe.SpeedMmUs();
    }

    @Override
    public boolean AcceptSetParam() {
        if (state != 2) return false;
        state = 1;
        return true;
    }

    @Override
    protected void LessonAcceptUser() {
        // Stages 1 and 3 advance through AcceptArmedStep to stages 2 and 4. From stage 6 on, the
        // button sets state 8.
        if (stage == STAGE_DIRECT) {
            AcceptArmedStep(2);
        } else if (stage == STAGE_REFLECTED) {
            AcceptArmedStep(4);
        } else if (stage >= STAGE_DONE) {
            state = 8;
        }
    }

    @Override
    public void OnMenuTabSelected(MenuTab tab) {
        // Only stage 5 reacts. Each choice is recorded. The right tab leads to stage 6, a wrong
        // one shows the retry text, and state 0 refreshes the text in both cases.
        if (stage != 5) return;
        boolean right = (tab == ASK_TAB);
        NoteRecallAttempt(right);
        if (right) {
            stage = STAGE_DONE;
            askWrong = false;
        } else askWrong = true;
        state = 0;
    }

    @Override
    protected SimLessonScenario.Stand LessonStand() {
        // Matches the stage 0 check: sample 3, 60° probe, unflipped notch, and 16 mm, which is
        // above MIN_THICKNESS_MM.
        return new SimLessonScenario.Stand()
                .Sample(3)
                .Probe(60)
                .ZarubkaFlip(false)
                .Thickness(16)
                .DeviceDepthScale()
                .Freq(2.5);
    }

    static int TargetLevelCounts() {
        return LEVEL_80;
    }

    @Override
    protected void ProcessLessonConditions(EhogramData eh) {
        // Runs only for stages 1–4. If the sample is thin, FollowThickness is not called at all. A
        // true result from either check skips the stage checks for this pass.
        if (stage >= STAGE_DIRECT && stage <= 4
                && (ThinGate() || FollowThickness())) return;
        switch (stage) {
            case 0:
                IntroStandReady(scene.GetSample() == 3
                        && scene.GetProbeIndex() == PROBE_60_INDEX
                        && scene.GetWeldThickness() >= MIN_THICKNESS_MM
                        && !scene.IsZarubkaFlipped());
                break;
            case STAGE_DIRECT:
                // максимум прямого луча найден
                if (OnNotchMax(eh) && eh.strobData[0].ampl >= FOUND_LEVEL)
                    ArmStepDone();
                break;
            case 2:
                // опорный уровень выставлен в коридор — запоминаем КУ
                if (OnNotchMax(eh) && eh.strobData[0].ampl >= LEVEL_LOW
                        && eh.strobData[0].ampl <= LEVEL_HIGH)
                {
                    // The gain at which the level first entered the 188–248 corridor becomes the
                    // reference for stage 4.
                    workKusDb = Uss().kus;
                    stage = STAGE_REFLECTED;
                    state = 0;
                }
                break;
            case STAGE_REFLECTED:
                // строб следует за переворотом образца
                if (scene.IsZarubkaFlipped() != flipGateWritten) {
                    flipGateWritten = scene.IsZarubkaFlipped();
                    if (flipGateWritten) WriteFlipGate();
                    else WriteDirectGate(Uss().kus);
                } else if (!scene.IsZarubkaFlipped()) {
                    DisarmStepDone();
                } else if (eh != null && OnNotchMax(eh)
                        && eh.strobData[0].ampl >= FLIP_FOUND_LEVEL)
                    ArmStepDone();
                break;
            case 4: {
                // КУ должен остаться опорным; уровень добирается ВРЧ
                boolean offReference = Uss().kus != workKusDb;
                // When the flag changes, this pass only refreshes the text; the level check runs
                // on the next pass.
                if (offReference != gainOffReference) {
                    gainOffReference = offReference;
                    state = 0;
                    break;
                }
                // Moving to stage 5 needs the reference gain, vrch on and the gated amplitude
                // inside the corridor.
                if (!offReference && eh != null && Uss().vrch.on_vrch == 1
                        && eh.strobData[0].ampl >= LEVEL_LOW
                        && eh.strobData[0].ampl <= LEVEL_HIGH) {
                    stage = 5;
                    BeginRecall();
                    state = 0;
                }
                break;
            }
            default:
                break;
        }
    }
}
