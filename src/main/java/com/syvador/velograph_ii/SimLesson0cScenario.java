package com.syvador.velograph_ii;

import android.content.res.Resources;

/**
 * Урок 0c — «Объект контроля», автонастройка по толщине и поиск эхо-сигнала
 * от отверстия на сцене.
 */
public class SimLesson0cScenario extends SimTourScenario {
    static final int LESSON_NUMBER = 13;

    private static final MenuTab ASK_TAB = MenuTab.PROBE;

    /**
     * Resolved once when the class loads. PracticeStandOk compares the scene's probe index against
     * it.
     */
    private static final int PROBE_65_INDEX = SimSceneConstants.ProbeIndexForAngle(65.0);

    private static final String KEY_AUTO = "l0c_auto";

    // Строб практики в тиках развёртки и усиление урока.
    private static final int GATE_BEG_TICKS = 50;
    private static final int GATE_LEN_TICKS = 650;
    static final int LESSON_KUS_DB = 19;

    /** Амплитуда в стробе, при которой эхо считается найденным. */
    static final int ECHO_FOUND_LEVEL = 100;

    /** Сдвиг ПЭП, после которого шаг «пик едет» засчитан. */
    private static final double MOVE_DISTANCE_MM = 8.0;

    private static final double PRACTICE_START_X_MM = 120.0;

    /** Толщина объекта на шагах урока. */
    private static final double DEMO_THICKNESS_MM = 20.0;

    private static final SimTourStep[] STEPS = {
        // 1 — открыть «Объект контроля».
        SimTourStep.InTabOpening("l0c_object_open", R.string.sim_l0c_object_open, MenuTab.OBJECT,
                new int[]{R.id.C_sound},
                "Урок 0c: открыть «Объект контроля»"),
        // 2 — включить измерение толщины.
        SimTourStep.InTab("l0c_object_fields", R.string.sim_l0c_object_fields, MenuTab.OBJECT,
                new int[]{R.id.ampl_deskr_o, R.id.C_sound, R.id.s_depth_on_off},
                (s, e) -> ((SimLesson0cScenario) s).DepthTurnedOn(),
                "Урок 0c: поля «Объекта контроля»"),
        // 3 — автонастройка по толщине.
        SimTourStep.InTab(KEY_AUTO, R.string.sim_l0c_auto, MenuTab.OBJECT,
                new int[]{R.id.object_thick_deskr, R.id.auto_setup_button},
                (s, e) -> ((SimLesson0cScenario) s).AutoSetupDone(),
                "Урок 0c: автонастройка по толщине"),
        // 4 — пояснение результата автонастройки.
        SimTourStep.OnScreen("l0c_auto_result", R.string.sim_l0c_auto_result,
                new int[]{R.id.ehogram},
                false, null,
                "Урок 0c: что сделала автонастройка"),
        // 5 — найти эхо-сигнал от отверстия.
        SimTourStep.OnScreenDone("l0c_find", R.string.sim_l0c_find, new int[]{R.id.sim_scene_view},
                false, (s, e) -> ((SimLesson0cScenario) s).EchoFound(e),
                "Урок 0c: поиск эхо-сигнала"),
        // 6 — сдвинуть ПЭП: пик едет за лучом.
        SimTourStep.OnScreen("l0c_move", R.string.sim_l0c_move, new int[]{R.id.sim_scene_view},
                false, (s, e) -> ((SimLesson0cScenario) s).ProbeMoved(),
                "Урок 0c: пик едет за лучом"),
        // 7 — выключить луч.
        SimTourStep.OnScreen("l0c_ray_off", R.string.sim_l0c_ray_off, new int[]{R.id.sim_ray_toggle},
                true, (s, e) -> !s.Scene().IsRayVisible(),
                "Урок 0c: тумблер луча"),
        // 8 — включить луч обратно.
        SimTourStep.OnScreen("l0c_ray_on", R.string.sim_l0c_ray_on, new int[]{R.id.sim_scene_view},
                false, (s, e) -> s.Scene().IsRayVisible(),
                "Урок 0c: сверка по лучу"),
    };

    public SimLesson0cScenario(Resources res, SimScene scene) {
        super(res, scene);
    }

    @Override
    protected SimTourStep[] Steps() {
        return STEPS;
    }

    /**
     * Текст результата автонастройки: число стробов, уровни трёх стробов (%) и толщина.
     */
    @Override
    public String GetDecription() {
        if (!DirHintActive() && "l0c_auto_result".equals(CurrentStepKey())) {
            // Without device parameters, the text falls back to three gates and 20.0 mm.
            final byte num = dev_par == null ? 3 : Uss().num_strb;
            final float thick = dev_par == null
                    ? (float) DEMO_THICKNESS_MM
                    : (float) dev_par.par_dop.thick.thick_val * 0.1f;
            return SimText.Format(
                    resources.getString(R.string.sim_l0c_auto_result), (int) num,
                    AutoSetupLevelPercent(0), AutoSetupLevelPercent(1),
                    AutoSetupLevelPercent(2),
                    SimText.Device("%.1f", thick));
        }
        return super.GetDecription();
    }

    /** Уровень автонастройки строба в процентах (0..255 → 0..100). */
    private static int AutoSetupLevelPercent(int strobIndex) {
        // 255 / 2.55 = 100, and 128 / 2.55 ≈ 50.2, which rounds to 50.
        return (int) Math.round(DeviceParams.AutoSetupLevel(strobIndex) / 2.55);
    }

    @Override
    protected String DoneMissingNote(SimTourStep step) {
        // Checks run in order: a wrong stand first, then a weak echo from the hole inside the
        // gate. For a weak echo, the frequency hint comes before the gain hint.
        if (!PracticeStandOk()) return resources.getString(R.string.sim_l0c_find_stand);
        // Эхо от отверстия в стробе, но слабое: подсказать частоту или усиление.
        if (Hole6EchoInGate() && findAmpl < ECHO_FOUND_LEVEL) {
            double freq = scene.GetFreqMhz();
            // Doubles are compared with a tolerance. Any frequency other than 2.5 MHz gets the
            // frequency hint before gain is considered.
            if (Math.abs(freq - 2.5) > 1e-6) {
                return SimText.Format(resources.getString(R.string.sim_l0c_find_freq),
                        MhzText(freq), MhzText(2.5));
            }
            if (Uss().kus < LESSON_KUS_DB) {
                return resources.getString(R.string.sim_l0c_find_weak);
            }
        }
        return resources.getString(DoneWasMet()
                ? R.string.sim_l0c_find_left : R.string.sim_l0c_find_miss);
    }

    /** Частота в МГц: целое без дробной части, иначе с одним знаком. */
    private static String MhzText(double freq) {
        // 2.0 gives "2", and 2.5 gives "2.5".
        if (Math.abs(freq - Math.rint(freq)) < 1e-6) {
            return String.valueOf((long) Math.rint(freq));
        }
        return SimText.Format("%.1f", freq);
    }

    @Override protected MenuTab AskTab() { return ASK_TAB; }
    @Override protected int AskTextRes() { return R.string.sim_l0c_ask; }
    @Override protected int AskWrongTextRes() { return R.string.sim_l0c_ask_wrong; }
    @Override protected int DoneTextRes() { return R.string.sim_l0c_done; }

    /** Автонастройка по толщине разрешена только на своём шаге. */
    @Override
    protected boolean LessonAllows(AbstractScenario.ScenarioAction action) {
        // Every other action is refused, and so is auto setup on any other step.
        return action == AbstractScenario.ScenarioAction.AUTO_THICKNESS && KEY_AUTO.equals(CurrentStepKey());
    }

    // --- Практика: шаги с «l0c_find» до конца.
    private int PracticeFirstStage() {
        return StageForKey("l0c_find");
    }

    private boolean InPractice() {
        final int first = PracticeFirstStage();
        // A negative first stage turns practice off. Otherwise practice covers l0c_find through
        // the last step.
        return first >= 0 && stage >= first && stage < Steps().length;
    }

    /** Подсказка направления ПЭП — только в практике. */
    @Override
    protected boolean DirHintActive() {
        return InPractice() && So2DirHintActive();
    }

    /** См. {@link #DirHintActive}. */
    @Override
    protected boolean DirGateBlocks() {
        return InPractice() && So2DirGate();
    }

    // --- Состояние шагов. ---
    private double probeXAtStep = 0;
    /** Последняя амплитуда в первом стробе. */
    private int findAmpl = 0;
    /** Переиспользуемые параметры для построения стробов. */
    private final SimSessionCore.Params coreParams = new SimSessionCore.Params();

    @Override
    protected void OnStepEntered(SimTourStep step) {
        // Baseline for ProbeMoved, taken again on every step entry.
        probeXAtStep = scene.GetProbeX();
    }

    /**
     * Подготовка прибора на входе в шаг:
     * <ul>
     *   <li>{@code l0c_object_fields} — толщиномер выключен, {@code thick_val=200};</li>
     *   <li>{@code l0c_auto} — {@code thick_val=200};</li>
     *   <li>{@code l0c_find} — стенд урока, один строб и усиление урока.</li>
     * </ul>
     */
    @Override
    protected boolean WriteForStep(SimTourStep step) {
        if (dev_par == null) return false;
        if ("l0c_object_fields".equals(step.key)) {
            return PrepareThickness(true);
        }
        if (KEY_AUTO.equals(step.key)) {
            return PrepareThickness(false);
        }
        if ("l0c_find".equals(step.key)) {
            return RestoreStandForPractice();
        }
        return false;
    }

    /** Запись толщины только при несовпадении, чтобы не поднимать {@code change_flag} зря. */
    private boolean PrepareThickness(boolean forceThickOff) {
        // 20.0 mm × 10 = 200, because thick_val is stored in tenths.
        final char need = (char) (int) Math.round(DEMO_THICKNESS_MM * 10.0);
        // With forceThickOff, the write is skipped only if the gauge is already off and thick_val
        // is already 200. Without it, only thick_val is compared and on_thick is left as it is.
        if ((!forceThickOff || dev_par.par_dop.thick.on_thick == 0)
                && dev_par.par_dop.thick.thick_val == need) return false;
        if (forceThickOff) dev_par.par_dop.thick.on_thick = 0;
        dev_par.par_dop.thick.thick_val = need;
        dev_par.change_flag |= 0x4000000;
        state = 2;
        return true;
    }

    /** Развёртка и стенд урока, затем один строб с усилением урока. */
    private boolean RestoreStandForPractice() {
        // The scan range is reset to the same values on every entry to l0c_find. This method
        // always returns true, so entering that step always writes.
        dev_par.par_dop.curr_begr = 0;
        dev_par.par_dop.curr_step_r = 6;
        dev_par.par_dop.curr_endr = 896;
        dev_par.change_flag |= 0x60;
        ReapplyStand();
        // One gate starting at tick 50 and spanning 650 ticks (ending at 700), with 19 dB gain.
        WriteSingleGateAndGain(GATE_BEG_TICKS, GATE_LEN_TICKS, LESSON_KUS_DB);
        return true;
    }

    private boolean DepthTurnedOn() {
        return dev_par.par_dop.thick.on_thick == 1;
    }

    /**
     * Автонастройка выполнена: первые три строба включены, уровень = AutoSetupLevel(i).
     */
    private boolean AutoSetupDone() {
        DeviceParams.par_us_t us = Uss();
        // Only gates 0..2 are checked; the fourth gate's state does not matter.
        for (int i = 0; i < 3 && i < 4; i++) {
            if (us.strb[i].on_strb != 1) return false;
            if (us.strb[i].por != DeviceParams.AutoSetupLevel(i)) return false;
        }
        return true;
    }

    /**
     * Эхо найдено: стенд верный, луч на отверстии, амплитуда в первом стробе не ниже 100.
     */
    private boolean EchoFound(EhogramData ehogram_data) {
        if (ehogram_data != null) {
            // Stored before the stand check, so DoneMissingNote sees the latest amplitude even
            // when the stand is wrong.
            findAmpl = ehogram_data.strobData[0].ampl;
        }
        if (!PracticeStandOk()) {
            return false;
        }
        if (ehogram_data == null) {
            return false;
        }
        return OnHole6()
                && ehogram_data.strobData[0].ampl >= ECHO_FOUND_LEVEL;
    }

    /** Образец 0, не перевёрнут, ПЭП 65°. */
    private boolean PracticeStandOk() {
        return scene.GetSample() == 0
                && !scene.IsSo2Flipped()
                && scene.GetProbeIndex() == PROBE_65_INDEX;
    }

    private boolean OnHole6() {
        return OnHole6(scene.GetTrace());
    }

    /** Луч попал в отверстие на глубине около 44 мм. */
    private static boolean OnHole6(SimRayTracer.Trace trace) {
        // hitKind 1 with hitYMm between 39 and 49 mm counts as this hole.
        return trace != null
                && trace.hitKind == 1
                && Math.abs(trace.hitYMm - 44.0) <= 5.0;
    }

    /** Время эхо от отверстия попадает в первый строб. */
    private boolean Hole6EchoInGate() {
        SimRayTracer.Trace trace = scene.GetTrace();
        if (dev_par == null || !OnHole6(trace)) return false;
        // Gate 0 is rebuilt from the current device parameters on each call. coreParams is reused
        // across calls.
        SignalSynth.Gate nearGate = SimSessionCore.BuildGates(
                SimSceneController.ReadCoreParams(dev_par, coreParams))[0];
        // Both gate bounds are inclusive.
        return nearGate.on
                && trace.timeRawUs >= nearGate.begUs
                && trace.timeRawUs <= nearGate.endUs;
    }

    private boolean ProbeMoved() {
        // The distance is absolute, so moving 8 mm in either direction counts.
        return Math.abs(scene.GetProbeX() - probeXAtStep)
                >= MOVE_DISTANCE_MM;
    }

    @Override
    protected SimLessonScenario.Stand LessonStand() {
        return new SimLessonScenario.Stand()
                .Sample(0)
                .Probe(65.0)
                .So2(false, false)
                .Freq(2.5)
                .ProbeX(PRACTICE_START_X_MM)
                .Ray(true);
    }

    @Override
    protected boolean StandHoldsAtStageZero() {
        return false;
    }

    @Override
    protected int StorageNumber() {
        return LESSON_NUMBER;
    }

}
