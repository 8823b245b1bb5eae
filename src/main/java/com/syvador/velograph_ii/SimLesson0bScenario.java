/*
 * Runs a seven-step guided lesson over the «Генератор», «Развёртка» and «Стробы» tabs and the gate
 * buttons, as a SimTourScenario subclass. Each step's completion lambda casts the scenario back to
 * this class and calls a private predicate that reads dev_par. On entry to a step, OnStepEntered
 * clears the stored snapshots, and WriteForStep may push a starting device state so the learner
 * has to make the change. The gate-buttons step also adjusts its description and highlight to the
 * number of gates currently shown.
 */
package com.syvador.velograph_ii;

import android.content.res.Resources;

/**
 * Урок 0b — обзор вкладок «Генератор», «Развёртка», «Стробы» и кнопок стробов.
 */
public class SimLesson0bScenario extends SimTourScenario {
    /**
     * Returned by StorageNumber.
     */
    static final int LESSON_NUMBER = 12;

    /**
     * The number of gate buttons shown before the entry write for the gate-buttons step has been
     * issued, and the lower bound for the count afterwards.
     */
    static final int GATES_AT_ENTRY = 1;

    private static final MenuTab ASK_TAB = MenuTab.GENERATOR;

    /**
     * The order matters: the highlight takes the first n ids, so gate0 is always among the
     * highlighted buttons.
     */
    private static final int[] GATE_BUTTONS = {R.id.gate0, R.id.gate1, R.id.gate2, R.id.gate3};

    /** axis_x_mode: 0 — мкс, 1 — мм. */
    private static final int AXIS_MKS = 0;
    private static final int AXIS_MM = 1;

    /**
     * The order of this array is the order of the steps, and each key must match the literals
     * compared in WriteForStep, GetDecription and LessonHighlightSpec.
     */
    private static final SimTourStep[] STEPS = {
        // 1 — открыть «Генератор».
        SimTourStep.InTabOpening("l0b_gen_open", R.string.sim_l0b_gen_open, MenuTab.GENERATOR,
                new int[]{R.id.generator_sel},
                "Урок 0b: открыть «Генератор»"),
        // 2 — поля генератора: ждём смены длительности импульса.
        SimTourStep.InTab("l0b_gen_fields", R.string.sim_l0b_gen_fields, MenuTab.GENERATOR,
                new int[]{R.id.ampl_deskr_g, R.id.generator_sel, R.id.ehogram_sel,
                        R.id.imp_deskr, R.id.voltage_deskr},
                (s, e) -> ((SimLesson0bScenario) s).FreqChanged(),
                "Урок 0b: поля «Генератора»"),
        // 3 — открыть «Развёртку».
        SimTourStep.InTabOpening("l0b_scan_open", R.string.sim_l0b_scan_open, MenuTab.SCANING,
                new int[]{R.id.dial_units_deskr},
                "Урок 0b: открыть «Развёртку»"),
        // 4 — ось развёртки в миллиметрах: axis_x_mode=1.
        SimTourStep.InTab("l0b_scan_fields", R.string.sim_l0b_scan_fields, MenuTab.SCANING,
                new int[]{R.id.amplifier_osc, R.id.dial_units_deskr,
                        R.id.razv_beg_deskr, R.id.razv_end_deskr},
                (s, e) -> ((SimLesson0bScenario) s).ScaleChanged(),
                "Урок 0b: поля «Развёртки»"),
        // 5 — открыть «Стробы».
        SimTourStep.InTabOpening("l0b_gates_open", R.string.sim_l0b_gates_open, MenuTab.GATES,
                new int[]{R.id.level_deskr},
                "Урок 0b: открыть «Стробы»"),
        // 6 — изменить уровень любого строба.
        SimTourStep.InTab("l0b_gates_fields", R.string.sim_l0b_gates_fields, MenuTab.GATES,
                new int[]{R.id.gate_mode, R.id.gate_vibro, R.id.level_deskr,
                        R.id.gate_beg_deskr, R.id.gate_len_deskr, R.id.envelope_mode_deskr},
                (s, e) -> ((SimLesson0bScenario) s).GateLevelChanged(),
                "Урок 0b: поля «Стробов»"),
        // 7 — добавить строб и выбрать второй.
        SimTourStep.OnScreen("l0b_gate_buttons", R.string.sim_l0b_gate_buttons, GATE_BUTTONS, true,
                (s, e) -> ((SimLesson0bScenario) s).SecondGateSelected(),
                "Урок 0b: кнопки стробов"),
    };

    public SimLesson0bScenario(Resources res, SimScene scene) {
        super(res, scene);
    }

    @Override
    protected SimTourStep[] Steps() {
        return STEPS;
    }

    @Override
    public String GetDecription() {
        // %d — число показанных кнопок стробов.
        if (!DirHintActive() && "l0b_gate_buttons".equals(CurrentStepKey())) {
            // The text resource contains a %d, which is filled with the same count that drives the
            // highlight, so the text and the highlighted buttons agree.
            return SimText.Format(resources.getString(R.string.sim_l0b_gate_buttons),
                    GateButtonsShown());
        }
        return super.GetDecription();
    }

    /**
     * На шаге кнопок стробов подсвечиваются только показанные кнопки.
     */
    @Override
    protected HighlightSpec LessonHighlightSpec() {
        SimTourStep step = CurrentStep();
        if (step != null && "l0b_gate_buttons".equals(step.key)) {
            int n = GateButtonsShown();
            // n is always in 1..4 because GateButtonsShown clamps it, so the copy stays within
            // GATE_BUTTONS.
            int[] ids = new int[n];
            System.arraycopy(GATE_BUTTONS, 0, ids, 0, n);
            return HighlightSpec.forViews(Ids(ids), step.blink, step.debugName);
        }
        return super.LessonHighlightSpec();
    }

    /**
     * Число кнопок стробов для подсветки: пока запись на входе в шаг не сделана — одна,
     * затем num_strb в пределах 1..4.
     */
    int GateButtonsShown() {
        if (dev_par == null) return GATES_AT_ENTRY;
        SimTourStep step = CurrentStep();
        // Until the entry write is issued, the device may still report the gate count from before
        // the step, so only the single entry gate is counted.
        if (step != null && "l0b_gate_buttons".equals(step.key) && !EntryWriteIssued(step)) {
            return GATES_AT_ENTRY;
        }
        // Clamps num_strb to 1..4. For example, num_strb=3 gives 3, num_strb=0 gives 1, and
        // num_strb=6 gives 4.
        return Math.max(GATES_AT_ENTRY, Math.min(GATE_BUTTONS.length, Uss().num_strb));
    }

    @Override protected MenuTab AskTab() { return ASK_TAB; }
    @Override protected int AskTextRes() { return R.string.sim_l0b_ask; }
    @Override protected int AskWrongTextRes() { return R.string.sim_l0b_ask_wrong; }
    @Override protected int DoneTextRes() { return R.string.sim_l0b_done; }

    @Override
    protected void OnStepEntered(SimTourStep step) {
        // A value of -1 or false means no snapshot has been taken yet, so the first predicate call
        // on the new step records fresh baseline values.
        freqAtStep = -1; freqGenAtStep = -1;
        gatePorTaken = false;
    }

    /**
     * На входе в шаг приводит прибор к исходному состоянию, чтобы переключение было новым:
     * · РАЗВЁРТКА: axis_x_mode — мкс;
     * · КНОПКИ СТРОБОВ: один строб, текущий — первый.
     */
    @Override
    protected boolean WriteForStep(SimTourStep step) {
        if (dev_par == null) return false;
        if ("l0b_scan_fields".equals(step.key)) {
            // If the axis is already in microseconds, nothing is written and false is returned, so
            // the device is not sent an unchanged value.
            if (dev_par.par_dop.axis_x_mode == AXIS_MKS) return false;
            dev_par.par_dop.axis_x_mode = AXIS_MKS;
            dev_par.change_flag |= 0x1000000;
            // Sets state to 2 together with the change_flag bit, as in the gate branch below.
            state = 2;
            return true;
        }
        if ("l0b_gate_buttons".equals(step.key)) {
            DeviceParams.par_us_t uss = Uss();
            // If the device is already at one gate with the first gate current, no write is made.
            if (uss.num_strb == 1 && dev_par.par_dop.curr_strob == 0) return false;
            uss.num_strb = 1;
            dev_par.par_dop.curr_strob = 0;
            dev_par.change_flag |= 0xa00;
            state = 2;
            return true;
        }
        return false;
    }

    // --- Значения на момент входа в шаг ---
    private int freqAtStep = -1;
    private int freqGenAtStep = -1;

    /**
     * On the first call, records the pulse length of the current generator and returns false.
     * Later calls are true only if that length differs. If the learner switches to another
     * generator, a new snapshot is taken: with a baseline of 5 on generator 0, selecting generator
     * 1 re-snapshots and returns false.
     */
    private boolean FreqChanged() {
        byte cur = dev_par.par_dop.curr_gen;
        byte freq = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].gens[cur].len_imp;
        if (freqAtStep < 0 || cur != freqGenAtStep) {
            freqAtStep = freq; freqGenAtStep = cur; return false;
        }
        return freq != freqAtStep;
    }

    /**
     * This can only become true through the learner's action, because entry to this step forces
     * the axis to microseconds.
     */
    private boolean ScaleChanged() { return dev_par.par_dop.axis_x_mode == AXIS_MM; }

    private final char[] gatePorAtStep = new char[4];
    private boolean gatePorTaken = false;

    /**
     * On the first call, copies the levels of all four gates and returns false. After that, a
     * change in any single gate's level completes the step.
     */
    private boolean GateLevelChanged() {
        DeviceParams.par_us_t uss = Uss();
        if (!gatePorTaken) {
            for (int i = 0; i < 4; i++) gatePorAtStep[i] = uss.strb[i].por;
            gatePorTaken = true;
            return false;
        }
        for (int i = 0; i < 4; i++) if (uss.strb[i].por != gatePorAtStep[i]) return true;
        return false;
    }

    /** Стробов не меньше двух и выбран не первый. */
    private boolean SecondGateSelected() {
        return Uss().num_strb >= 2 && dev_par.par_dop.curr_strob >= 1;
    }

    @Override
    protected boolean StandHoldsAtStageZero() { return false; }

    /** Стенд урока: образец 0, ПЭП 65°, 2.5 МГц, луч виден. */
    @Override
    protected SimLessonScenario.Stand LessonStand() {
        return new SimLessonScenario.Stand()
                .Sample(0).Probe(65.0).So2(false, false).Freq(2.5).Ray(true);
    }

    @Override
    protected int StorageNumber() {
        return LESSON_NUMBER;
    }

}
