/*
 * Runs the arrow lesson as a stage machine whose stage goes 0 intro, 1 catching the echo maximum,
 * 2 opening the probe tab, 3 entering the arrow, 4 confirmation, 5 recall question, 6 done. Three
 * kinds of input move stage forward: per-frame checks in ProcessLessonConditions, button presses
 * in AcceptStepDescription and LessonAcceptUser, and the menu tab callbacks. Along the way state
 * is set to codes that the base scenario reads. Per-step flags are cleared in start and again in
 * OnStepBack, so a revisited step behaves as on its first entry. The entered arrow is compared
 * with TrueArrowMm of the current scene probe.
 */
package com.syvador.velograph_ii;

import android.content.res.Resources;

/**
 * Урок «Стрела»: поиск максимума эха на образце, ввод стрелы преобразователя в поле меню
 * и вопрос по памяти о вкладке, где задаётся стрела.
 */
public class SimLessonExitPointScenario extends SimLessonScenario {

    static final int STAGE_CATCH = 1;
    static final int STAGE_DONE = 6;

    private static final MenuTab ASK_TAB = MenuTab.PROBE;
    private static final double LESSON_START_X_MM = -30.0;
    /**
     * Evaluates to 55.0 mm and is written as the gate path on the first press of the catch step;
     * 65 is the same figure passed to Probe in LessonStand.
     */
    private static final double GATE_PATH_MM = 65.0 - 10.0;
    private static final int LESSON_KUS_DB = 0;
    /**
     * One threshold serves both the arming check and the choice of miss message: an amplitude
     * below it counts as no echo found.
     */
    private static final int ECHO_FOUND_LEVEL = 60;
    /**
     * The probe X must be within 2 mm of 0 to arm the catch step, so from the start at -30 mm the
     * probe has to travel about 30 mm.
     */
    private static final double CENTER_TOLERANCE_MM = 2.0;
    /**
     * For a true arrow of 7.5 mm, entries from 6.5 to 8.5 mm pass, i.e. field values 65 to 85
     * tenths.
     */
    private static final double ARROW_TOLERANCE_MM = 1.0;

    private boolean arrow_retry = false;   // последняя введённая стрела вне допуска
    private int arrow_shown = 0;           // последнее значение поля стрелы, чтобы ответить один раз
    private boolean arrow_cleared = false; // поле стрелы уже обнулено на шаге 3
    private boolean ask_wrong = false;     // на вопросе по памяти выбрана не та вкладка
    /**
     * Set on the first press of the catch step, so that a second press only changes state and does
     * not rewrite the gate.
     */
    private boolean catch_written = false;
    /**
     * Resource id of the miss message that replaces the catch text; 0 means the normal step text.
     */
    private int catch_miss_res = 0;
    /**
     * Latest gate amplitude, kept so that LessonAcceptUser can tell a missing echo from a missed
     * peak.
     */
    private int catch_ampl = 0;
    private boolean probe_led_away = false; // при возврате на шаг 2 меню уведено с вкладки преобразователя

    public SimLessonExitPointScenario(Resources r, SimScene s) {
        super(r, s);
    }

    @Override public int StepCount() { return 7; }
    /**
     * The value 1 matches the arrow bit of the flags taken by SimLessonProgress.SaveLearned.
     */
    @Override public int LearnedParams() { return 1; }
    @Override protected boolean StepBackSupported() { return true; }
    /**
     * Only the recall stage is marked irreversible.
     */
    @Override protected boolean IrreversibleStage(int stage) { return stage == 5; }
    @Override protected MenuTab RecallAskedTab() { return ASK_TAB; }

    @Override public boolean HidesProbeExitMark() { return true; }

    boolean ArrowRetryActive() { return arrow_retry; }

    /** Истинная стрела преобразователя, мм */
    static double TrueArrowMm(SimSceneConstants.Probe p) {
        // For example, exitOffsetMm 1.5 gives 7.5 mm; a larger offset gives a smaller arrow.
        return 9.0 - p.exitOffsetMm;
    }

    @Override
    protected void OnStepBack(int target) {
        // Every per-step flag is cleared whatever the target, so a repeated catch writes the gate
        // and gain again and a repeated arrow step clears the field again.
        catch_written = false;
        catch_miss_res = 0;
        catch_ampl = 0;
        arrow_cleared = false;
        arrow_retry = false;
        arrow_shown = 0;
        ask_wrong = false;
        probe_led_away = false;
        // Going back to step 2 moves the menu off the probe tab and sets probe_led_away. After
        // that, merely showing the tab no longer advances; the user has to select it.
        if (target == 2) {
            probe_led_away = true;
            LeadMenuAwayFrom(MenuTab.PROBE);
        }
    }

    @Override
    public void start(DeviceParams params) {
        super.start(params);
        stage = 0;
        arrow_retry = false;
        arrow_cleared = false;
        ask_wrong = false;
        catch_written = false;
        catch_miss_res = 0;
        catch_ampl = 0;
        probe_led_away = false;
        state = 0;
    }

    @Override
    public String GetDecription() {
        switch (stage) {
            case 0: return resources.getString(R.string.sim_l1e_step0);
            // While a miss message is set, it replaces the step text and follows the clip prefix.
            case STAGE_CATCH: return ClipNotePrefix() + resources.getString(catch_miss_res != 0
                    ? catch_miss_res : R.string.sim_l1e_step1);
            case 2: return resources.getString(R.string.sim_l1e_step2);
            // The retry text shows the last entered tenths as millimetres, e.g. 62 as 6.2, next to
            // the true arrow.
            case 3: return arrow_retry
                    ? SimText.Format(resources.getString(R.string.sim_l1e_retry),
                            SimText.Device("%.1f", arrow_shown * 0.1f), TrueArrowMm(scene.GetProbe()))
                    : resources.getString(R.string.sim_l1e_step3);
            case 4: return SimText.Format(resources.getString(R.string.sim_l1e_step4),
                    TrueArrowMm(scene.GetProbe()));
            case 5: return ask_wrong
                    ? resources.getString(R.string.sim_l1e_ask_wrong)
                    : resources.getString(R.string.sim_l1e_ask);
            default: return resources.getString(R.string.sim_l1e_done);
        }
    }

    @Override
    protected HighlightSpec LessonHighlightSpec() {
        // Stage 2 highlights only the probe tab, stage 3 the x_offset field inside it, and stages
        // 0 and 1 the scene.
        if (stage == 2) {
            return HighlightSpec.forTabOnly(MenuTab.PROBE,
                    "Урок «Стрела»: раздел Преобразователь");
        }
        if (stage == 3) {
            return HighlightSpec.forTabContent(MenuTab.PROBE, Ids(R.id.x_offset),
                    "Урок «Стрела»: поле Стрела, мм");
        }
        if (stage == 0 || stage == STAGE_CATCH) {
            return HighlightScene("Урок «Стрела»: поиск максимума на образце");
        }
        return HighlightSpec.none("Урок «Стрела»: без подсветки");
    }

    @Override protected boolean LessonButtonVisible() {
        // The button appears on the catch step as Ready, on stage 4 as Next, and from the done
        // stage on.
        return stage == 4 || stage >= STAGE_DONE || stage == STAGE_CATCH;
    }

    @Override
    protected String LessonButtonText() {
        if (stage == STAGE_CATCH) return resources.getString(R.string.sim_lesson_btn_ready);
        return stage == 4
                ? resources.getString(R.string.scen_next)
                : resources.getString(R.string.sim_lesson_btn_done);
    }

    @Override
    protected void AcceptStepDescription() {
        switch (stage) {
            case STAGE_CATCH:
                // On the catch step the first press writes the calibration gate and gain; any
                // later press sets state 6 instead.
                if (!catch_written) {
                    catch_written = true;
                    WriteCalibrationGateAndGain(GATE_PATH_MM, LESSON_KUS_DB);
                } else {
                    state = 6;
                }
                break;
            case 3:
                // The first press on step 3 clears the arrow field and leaves state 2; later
                // presses set state 1.
                if (!arrow_cleared) {
                    arrow_cleared = true;
                    ClearArrowField();
                } else {
                    state = 1;
                }
                break;
            case 4:
            case STAGE_DONE:
                state = 5;
                break;
            default:
                state = 1;
        }
    }

    @Override
    public boolean AcceptSetParam() {
        // Acts only while state is 2, which ClearArrowField sets; the catch step then moves to 6
        // and every other step to 1.
        if (state != 2) {
            return false;
        }
        state = stage == STAGE_CATCH ? 6 : 1;
        return true;
    }

    @Override
    protected void LessonAcceptUser() {
        switch (stage) {
            case STAGE_CATCH:
                // Clipping takes priority: its message is shown even if the step was armed.
                if (ClipNoteActive()) {
                    catch_miss_res = R.string.sim_l1e_miss_clip;
                    state = 0;
                    break;
                }
                // When the armed step is accepted, catch_written is reset so a later visit to the
                // catch step writes the gate and gain again.
                if (AcceptArmedStep(2)) {
                    catch_written = false;
                    catch_miss_res = 0;
                    break;
                }
                // Шаг не засчитан: эхо не найдено или найдено не в максимуме
                catch_miss_res = catch_ampl < ECHO_FOUND_LEVEL
                        ? R.string.sim_l1e_miss_echo : R.string.sim_l1e_miss_peak;
                state = 0;
                break;
            case 4:
                // Confirming step 4 starts the recall question on stage 5.
                stage = 5;
                BeginRecall();
                state = 0;
                break;
            default:
                // From the done stage on, the press sets state 8.
                if (stage >= STAGE_DONE) {
                    state = 8;
                }
        }
    }

    /** Текущее значение поля стрелы, десятые доли мм */
    private int ArrowFieldTenths() {
        // The field holds tenths of a millimetre, so 75 means 7.5 mm.
        return Uss().x_offs;
    }

    /** Обнуляет поле стрелы и ждёт записи параметров */
    private void ClearArrowField() {
        Uss().x_offs = 0;
        arrow_shown = 0;
        arrow_retry = false;
        // Raises a bit in dev_par.change_flag and leaves state 2, the state AcceptSetParam waits
        // for.
        dev_par.change_flag |= 0x400000;
        state = 2;
    }

    /** Проверяет введённую стрелу: в допуске — следующий шаг, иначе подсказка для повтора */
    private void CheckArrowField() {
        final int shown = ArrowFieldTenths();
        // Zero counts as not entered; an unchanged value is skipped, so each new entry is judged
        // once instead of on every frame.
        if (shown == 0 || shown == arrow_shown) {
            return; // не задано или на это значение уже ответили
        }
        arrow_shown = shown;
        final double displayed = shown * 0.1;
        // Example with a true arrow of 7.5 mm: field 80 gives 8.0 mm, a difference of 0.5, and
        // moves to stage 4; field 90 gives 1.5 and sets retry.
        if (Math.abs(displayed - TrueArrowMm(scene.GetProbe())) <= ARROW_TOLERANCE_MM) {
            arrow_retry = false;
            stage = 4;
        } else {
            arrow_retry = true;
        }
        state = 0;
    }

    /** Показ вкладки преобразователя продвигает шаг 2, если меню не уведено с неё при возврате */
    @Override
    public void OnMenuTabShown(MenuTab tab) {
        // Showing the probe tab advances step 2 only if the menu was not led away by a step back.
        if (stage == 2 && tab == MenuTab.PROBE && !probe_led_away) {
            stage = 3;
            state = 0;
        }
    }

    @Override
    public void OnMenuTabSelected(MenuTab tab) {
        if (stage == 2) {
            if (tab == MenuTab.PROBE) {
                // Selecting the tab explicitly clears probe_led_away and advances in every case.
                probe_led_away = false;
                stage = 3;
                state = 0;
            }
        } else if (stage == 5) {
            // Every selection on the recall stage counts as an attempt; a wrong tab keeps stage 5
            // and switches the text to the wrong-answer variant.
            final boolean correct = tab == ASK_TAB;
            NoteRecallAttempt(correct);
            if (correct) {
                stage = STAGE_DONE;
                ask_wrong = false;
            } else {
                ask_wrong = true;
            }
            state = 0;
        }
    }

    @Override
    protected SimLessonScenario.Stand LessonStand() {
        // Sample 1 matches LessonSamples; the probe starts at -30 mm, away from the centre the
        // catch step needs.
        return new SimLessonScenario.Stand().Sample(1).Probe(65.0).Freq(2.5)
                .ProbeX(LESSON_START_X_MM).Ray(true);
    }

    @Override
    public int[] LessonSamples() {
        return new int[] {1};
    }

    @Override
    protected void ProcessLessonConditions(EhogramData eh_data) {
        switch (stage) {
            case 0:
                // The intro is ready only on the lesson sample with a transverse probe.
                IntroStandReady(OnLessonSample() && scene.GetProbe().transverse);
                break;
            case STAGE_CATCH:
                // On the catch stage a state of 1 is rewritten to 6, the same code that
                // AcceptSetParam and a second press use here.
                if (state == 1) state = 6;
                // A null frame skips collection and any arming.
                if (eh_data == null) break;
                CollectFrame(eh_data);
                catch_ampl = eh_data.strobData[0].ampl;
                // A clipped gate withdraws any armed step.
                if (ClipGate()) { ForgetStepDone(); break; }
                // Шаг готов, когда преобразователь у центра и эхо в строб достаточно высокое
                final boolean centered = Math.abs(scene.GetProbeX()) <= CENTER_TOLERANCE_MM;
                if (centered && eh_data.strobData[0].ampl >= ECHO_FOUND_LEVEL) {
                    // A stale miss message is cleared only when the step goes from unarmed to
                    // armed.
                    if (catch_miss_res != 0 && !StepDoneArmed()) catch_miss_res = 0;
                    ArmStepDone();
                }
                break;
            case 3:
                // A field not yet cleared on this visit is cleared first, as the first press does.
                if (!arrow_cleared) {
                    arrow_cleared = true;
                    ClearArrowField();
                } else {
                    CheckArrowField();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected int IntroNextStage() {
        // The intro stage 0 hands over to the catch stage.
        return STAGE_CATCH;
    }
}
