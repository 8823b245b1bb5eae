package com.syvador.velograph_ii;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

/**
 * Обучающий сценарий: настройка интерфейса приложения.
 * На каждом шаге нужно изменить одно поле настроек; изменение других полей
 * вызывает подсказку-предупреждение.
 */
public class SimLessonSettingsScenario extends SimTourScenario {

    static final int LESSON_NUMBER = 10;

    /** Элементы экрана, на которые указывает подсказка шага */
    private static final int[] TOP_RIGHT = {R.id.StatusIcon, R.id.imageView_battery};

    /**
     * Every step check casts the tour to this class. Step keys must also appear in WantedField and
     * WantedLabelRes.
     */
    private static final SimTourStep[] STEPS = {
            SimTourStep.OnScreen("l0p_xcoord", R.string.sim_l0p_xcoord,
                    TOP_RIGHT, true,
                    (tour, frame) -> ((SimLessonSettingsScenario) tour).WantedChanged(),
                    "Урок 0+: показ координаты X"),
            SimTourStep.OnScreen("l0p_step", R.string.sim_l0p_step,
                    TOP_RIGHT, true,
                    (tour, frame) -> ((SimLessonSettingsScenario) tour).WantedChanged(),
                    "Урок 0+: шаг усиления"),
            SimTourStep.OnScreen("l0p_color", R.string.sim_l0p_color,
                    TOP_RIGHT, true,
                    (tour, frame) -> ((SimLessonSettingsScenario) tour).WantedChanged(),
                    "Урок 0+: цвет первого строба"),
            SimTourStep.OnScreen("l0p_grid", R.string.sim_l0p_grid,
                    TOP_RIGHT, true,
                    (tour, frame) -> ((SimLessonSettingsScenario) tour).WantedChanged(),
                    "Урок 0+: сетка А-скана"),
            SimTourStep.OnScreen("l0p_line", R.string.sim_l0p_line,
                    TOP_RIGHT, true,
                    (tour, frame) -> ((SimLessonSettingsScenario) tour).WantedChanged(),
                    "Урок 0+: толщина линии осциллограммы")
    };

    /** Длина подписи настроек интерфейса */
    static final int SIGNATURE_LEN = 20;

    /** Индексы полей подписи, которые меняются на шагах урока */
    static final int F_XCOORD = 0;      // 1|0 - показ координаты X
    static final int F_AMPL_STEP = 1;   // шаг усиления
    static final int F_GATE_COLOR = 2;  // ARGB строба 1
    static final int F_GRID = 3;        // 1000 * столбцы + строки сетки
    static final int F_LINE = 4;        // битовый паттерн float толщины линии

    /** Шаг усиления, подставляемый в текст шага l0p_step */
    static final int NUDGE_GAIN_DB = 1;

    static int WantedField(String key) {
        if ("l0p_xcoord".equals(key)) { return F_XCOORD; }
        if ("l0p_step".equals(key)) { return F_AMPL_STEP; }
        if ("l0p_color".equals(key)) { return F_GATE_COLOR; }
        if ("l0p_grid".equals(key)) { return F_GRID; }
        if ("l0p_line".equals(key)) { return F_LINE; }
        // -1 disables the wrong-field hint for this key.
        return -1;
    }

    /** Краткая метка цели шага - вставляется в подсказку об изменении другого поля */
    private static int WantedLabelRes(String key) {
        if ("l0p_xcoord".equals(key)) { return R.string.sim_l0p_want_xcoord; }
        if ("l0p_step".equals(key)) { return R.string.sim_l0p_want_step; }
        if ("l0p_color".equals(key)) { return R.string.sim_l0p_want_color; }
        if ("l0p_grid".equals(key)) { return R.string.sim_l0p_want_grid; }
        if ("l0p_line".equals(key)) { return R.string.sim_l0p_want_line; }
        // 0 makes GetDecription show the step text without the hint.
        return 0;
    }

    /** Подпись настроек на входе в шаг - база сравнения; null, пока настройки не показаны */
    private int[] entrySignature = null;

    /** Последние показанные настройки интерфейса */
    private EhogramProperties osc = null;
    private IndicatorProperties ind = null;

    /** Последняя принятая подпись настроек */
    private int[] lastSignature = null;

    /** Показана ли подсказка об изменении не того поля */
    private boolean otherChangedHint = false;

    /** Дан ли ответ в диалоге сохранения настроек */
    private boolean answered = false;

    /** Отмечена ли при ответе галочка сохранения настроек */
    private boolean keptSettings = false;

    public SimLessonSettingsScenario(Resources resources, SimScene scene) {
        super(resources, scene);
    }

    @Override
    protected SimTourStep[] Steps() { return STEPS; }

    @Override
    protected int DoneTextRes() { return R.string.sim_l0p_done; }

    @Override
    public boolean TouchesInterfaceSettings() { return true; }

    /** В уроке разрешено только открытие свойств */
    @Override
    protected boolean LessonAllows(ScenarioAction act) {
        // Every other action is refused in this lesson.
        return act == ScenarioAction.PROPERTIES;
    }

    @Override
    public void start(DeviceParams params) {
        // Base start runs first, then every lesson field is reset so a restart begins with no
        // baseline and no answer.
        super.start(params);
        osc = null;
        ind = null;
        entrySignature = null;
        lastSignature = null;
        otherChangedHint = false;
        answered = false;
        keptSettings = false;
    }

    @Override
    protected void OnStepEntered(SimTourStep step) {
        // Новый шаг: база сравнения будет взята из следующих показанных настроек
        entrySignature = null;
        otherChangedHint = false;
    }

    @Override
    public void OnInterfaceSettingsShown(EhogramProperties osc, IndicatorProperties ind) {
        this.osc = osc;
        this.ind = ind;
        // With either object null, the settings are stored but no baseline is taken and no hint is
        // computed.
        if (osc != null && ind != null) {
            AcceptSignature(Signature(osc, ind));
        }
    }

    /**
     * Принимает подпись показанных настроек: первая на шаге становится базой сравнения,
     * следующие включают или выключают подсказку об изменении не того поля.
     */
    void AcceptSignature(int[] signature) {
        // Arrays of any other length are dropped, so AnythingChanged can index all SIGNATURE_LEN
        // fields of both arrays.
        if (signature == null || signature.length != SIGNATURE_LEN) {
            return;
        }
        lastSignature = signature;
        if (entrySignature == null) {
            // The baseline is its own copy; lastSignature keeps the accepted array itself.
            entrySignature = signature.clone();
            // X display already on at entry needs the "turn it off first" text, so the step text
            // is rebuilt once.
            if (XcoordOnAtEntry()) {
                RereadStepText();
            }
        } else {
            // Цель шага не изменилась, а что-то другое изменилось
            int f = WantedField(CurrentStepKey());
            // The hint shows only while the step's own field still equals its entry value and some
            // other field differs. Once the target field changes, the hint goes off. An unknown
            // step key (f = -1) never shows it.
            boolean other = f >= 0 && signature[f] == entrySignature[f] && AnythingChanged(signature);
            // Text is rebuilt only when the hint flips, not on every accepted signature.
            if (other != otherChangedHint) {
                otherChangedHint = other;
                RereadStepText();
            }
        }
    }

    /** Сбрасывает состояние (из 1, 5 или 6 в 0), чтобы текст шага был построен заново */
    private void RereadStepText() {
        if (state != 1 && state != 5 && state != 6) {
            return;
        }
        state = 0;
    }

    /** Шаг показа координаты X, а показ координаты уже был включён на входе в шаг */
    boolean XcoordOnAtEntry() {
        return "l0p_xcoord".equals(CurrentStepKey())
                && entrySignature != null && entrySignature[F_XCOORD] != 0;
    }

    /** Изменилось ли поле цели шага по сравнению со входом. Без подписей - нет */
    private boolean WantedChanged() {
        int f = WantedField(CurrentStepKey());
        // Before any settings are shown on this step, the target counts as unchanged.
        return f >= 0 && entrySignature != null && lastSignature != null
                && lastSignature[f] != entrySignature[f];
    }

    /** Отличается ли подпись от подписи на входе хоть в одном поле */
    private boolean AnythingChanged(int[] next) {
        for (int i = 0; i < SIGNATURE_LEN; i++) {
            if (next[i] != entrySignature[i]) {
                return true;
            }
        }
        return false;
    }

    // Подпись настроек интерфейса: первые поля совпадают с индексами F_*, затем остальные
    // флаги показа и цвета.
    private static int[] Signature(EhogramProperties osc, IndicatorProperties ind) {
        // Five F_* fields, six flags and six colours make 17, and strobes 1 to 3 fill the rest up
        // to 20. A new field needs SIGNATURE_LEN raised, or the strobe loop gets cut short.
        int[] signature = new int[SIGNATURE_LEN];
        int n = 0;
        // The order of the first five entries must match F_XCOORD to F_LINE, because WantedField
        // indexes them directly.
        signature[n++] = ind.ShowXcoord ? 1 : 0;
        signature[n++] = ind.ButtonAmplifStep;
        signature[n++] = osc.StrobColor[0].getColor();
        // Packs the grid into one field, e.g. 4 columns and 5 rows give 4005. This holds only
        // while row_number stays below 1000.
        signature[n++] = osc.column_number * 1000 + osc.row_number;
        // Compares the exact float bits, e.g. 1.5f gives 0x3FC00000. As a result 0.0f and -0.0f
        // count as different.
        signature[n++] = Float.floatToIntBits(osc.oscillogram_width);
        signature[n++] = ind.ShowGateAmpl ? 1 : 0;
        signature[n++] = ind.ShowGateAmplDb ? 1 : 0;
        signature[n++] = ind.ShowTimeAndBeam ? 1 : 0;
        signature[n++] = ind.ShowYcoord ? 1 : 0;
        signature[n++] = ind.ShowDeltaTimeCoord ? 1 : 0;
        signature[n++] = ind.ShowDACAmplDb ? 1 : 0;
        signature[n++] = osc.BackgroundColor.getColor();
        signature[n++] = osc.TextColor.getColor();
        signature[n++] = osc.GridColor.getColor();
        signature[n++] = osc.OscillogramColor.getColor();
        signature[n++] = osc.VRChColor.getColor();
        signature[n++] = osc.OscillEnvelopColor.getColor();
        // Цвета остальных стробов
        for (int s = 1; s < 4 && n < SIGNATURE_LEN; s++) {
            signature[n++] = osc.StrobColor[s].getColor();
        }
        return signature;
    }

    @Override
    public String GetDecription() {
        String base = StepText();
        if (otherChangedHint && resources != null) {
            int labelRes = WantedLabelRes(CurrentStepKey());
            if (labelRes != 0) {
                // The hint goes before the step text, separated by a blank line.
                return resources.getString(R.string.sim_l0p_other_changed,
                        resources.getString(labelRes)) + "\n\n" + base;
            }
        }
        return base;
    }

    /** Текст текущего шага с учётом особых случаев урока */
    private String StepText() {
        // Both special texts give way to the direction hint while it is active.
        if (!DirHintActive() && "l0p_step".equals(CurrentStepKey())) {
            return SimText.Format(Text(R.string.sim_l0p_step), NUDGE_GAIN_DB);
        }
        if (!DirHintActive() && XcoordOnAtEntry()) {
            // Показ координаты уже включён - сначала его нужно выключить
            return Text(R.string.sim_l0p_xcoord_off);
        }
        return super.GetDecription();
    }

    /** После последнего шага, пока нет ответа, открывается диалог сохранения (состояние 3) */
    @Override
    protected void LessonAcceptUser() {
        // After the last step the dialog keeps reopening until ApplyValue records an answer.
        if (stage >= DoneStage() && !answered) {
            state = 3;
            return;
        }
        super.LessonAcceptUser();
    }

    @Override
    public ScenarioInterface.ValueActivityProp GetValueActivityProp() {
        ScenarioInterface.ValueActivityProp prop = new ScenarioInterface.ValueActivityProp();
        prop.title = resources.getString(R.string.sim_l0p_keep_title);
        prop.MainInformation = resources.getString(R.string.sim_l0p_keep_msg);
        prop.value_enabled = false;
        prop.limits_enabled = false;
        prop.checkbox_enabled = true;
        prop.checkbox_descr = resources.getString(R.string.sim_l0p_keep_check);
        // Галочка сохранения настроек отмечена по умолчанию
        prop.default_checkbox = true;
        return prop;
    }

    /** Ответ в диалоге сохранения: keepSettings - галочка сохранения настроек */
    @Override
    public void ApplyValue(float displayed, boolean keepSettings) {
        // answered is set before leaving, so LessonAcceptUser no longer returns to state 3.
        answered = true;
        this.keptSettings = keepSettings;
        if (keepSettings) {
            KeepSettings();
        }
        state = 8;
    }

    @Override
    public void CancelValueActivity() {
        // Cancel leaves answered false, so the save dialog opens again on the next accept.
        state = 0;
    }

    /** Сохраняет текущие настройки интерфейса через журнал настроек */
    private void KeepSettings() {
        SimInterfaceJournal.Storage storage = JournalStorage();
        // Without a context the answer still counts as given; only the save is skipped.
        if (storage == null) {
            Log.w("SIM_L0P", "журнал настроек недоступен - «оставить» исполнить нечем");
            return;
        }
        SimInterfaceJournal.Close(storage);
    }

    /** Хранилище журнала настроек; null, если контекст приложения недоступен */
    SimInterfaceJournal.Storage JournalStorage() {
        Context ctx = SimAppContext.Get();
        // Each call builds a new store from the last shown osc and ind. These are null if no
        // settings were shown since start.
        return ctx == null ? null : new SimInterfaceSnapshotStore(ctx, osc, ind);
    }

    boolean Answered() { return answered; }

    boolean KeptSettings() { return keptSettings; }

    boolean OtherChangedHintActive() { return otherChangedHint; }

    @Override
    protected MenuTab AskTab() { return null; }

    @Override
    protected int AskTextRes() { return 0; }

    @Override
    protected int AskWrongTextRes() { return 0; }

    @Override
    protected SimLessonScenario.Stand LessonStand() { return null; }

    @Override
    protected int StorageNumber() { return LESSON_NUMBER; }

    @Override
    protected boolean HasRecall() { return false; }
}
