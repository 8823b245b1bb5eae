package com.syvador.velograph_ii;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The scene panel of the flaw-detector screen in the simulator flavour: the sample, probe and
 * frequency selectors, flip, direction, view, thickness and position controls around
 * {@link SimSceneView}, the scene they drive, the journal that keeps the scene across visits, and
 * the frame source that turns the traced echoes into oscillogram frames of the simulated device.
 *
 * <p>The screen calls {@link #Attach} once its layout is set, {@link #SetSimulator} whenever it
 * (re)creates the simulated device, and {@link #Detach} when it goes away.
 */
public final class SimSceneController {

    /** Battery level the simulated device reports in the frame's last byte (full). */
    private static final byte BATTERY_LEVEL = 3;

    private static final String TAG_PROBE_SEEK = "sim_probe_seek";
    private static final String TAG_RAY_ROW = "sim_ray_row";
    private static final int PROBE_SEEK_MAX = 1000;

    private static final double[] FREQS_MHZ = { 2.5, SimSceneConstants.FREQ_5_MHZ };

    private final Activity act;
    private final boolean samplePanel;
    private final SimScene scene = new SimScene();
    private final SimSceneView sceneView;
    private final View panel;
    private final PrefsStorage storage;
    private volatile DeviceParams devPar;
    private volatile SimulatorConnectionService sim;
    private int[] lessonSamples = null;
    /** Set while the controls are being written from the scene, so their listeners keep still. */
    private boolean syncing = false;
    private volatile int shownRevision = -1;
    private final AtomicLong frameCount = new AtomicLong();

    private Spinner sampleSel, probeSel, freqSel;
    private CompoundButton flip, dir, rayToggle, nearToggle;
    private RadioButton viewSide, viewTop, viewBoth;
    private View viewRow, weldRow, thicknessRow, alongRow, newDefect;
    private SeekBar thicknessSeek, alongSeek, probeSeek;
    private TextView thicknessValue, alongValue;
    private View rayBtn, nearBtn, viewSideBtn, viewTopBtn, overflow;

    private final SimulatorConnectionService.OscFrameSource frameSource = this::BuildFrame;

    private SimSceneController(Activity act, boolean samplePanel, SimSceneView sceneView, View panel,
                               DeviceParams devPar) {
        this.act = act;
        this.samplePanel = samplePanel;
        this.sceneView = sceneView;
        this.panel = panel;
        this.devPar = devPar;
        this.storage = new PrefsStorage(act);
    }

    // ------------------------------------------------------------------ static helpers

    /** True when sample is among samples; null means no restriction. */
    public static boolean SampleListed(int[] samples, int sample) {
        if (samples == null) return true;
        for (int s : samples) if (s == sample) return true;
        return false;
    }

    /**
     * Reads what the frame synthesis needs from the device parameters (current tact and
     * ultrasound): gain, TVG, gates, sweep and the generator/receiver pair. out may be null.
     */
    public static SimSessionCore.Params ReadCoreParams(DeviceParams dev, SimSessionCore.Params out) {
        if (out == null) out = new SimSessionCore.Params();
        DeviceParams.par_dop_t dop = dev.par_dop;
        int tact = Math.min(Math.max(dop.curr_tact & 0xff, 0), dev.par_trk.takts.length - 1);
        DeviceParams.par_takt_t tk = dev.par_trk.takts[tact];
        int usIdx = Math.min(Math.max(dop.curr_us & 0xff, 0), tk.uss.length - 1);
        DeviceParams.par_us_t us = tk.uss[usIdx];

        out.kusDb = us.kus;
        out.vrchOn = us.vrch.on_vrch != 0;
        out.vrchNumP = us.vrch.num_p;
        for (int i = 0; i < out.vrchTimeRawUs.length; i++) {
            out.vrchTimeRawUs[i] = us.vrch.time[i];
            out.vrchGainDb[i] = us.vrch.kus[i];
        }
        // Linked gates (bit 1 of on_strb_link) all take gate 0's window, each with its own level.
        boolean linked = (us.on_strb_link & 2) != 0;
        int count = Math.min(Math.max(us.num_strb, 0), out.gateOn.length);
        for (int i = 0; i < out.gateOn.length; i++) {
            DeviceParams.par_strb_t g = us.strb[linked ? 0 : i];
            out.gateOn[i] = linked ? g.on_strb != 0 : (i < count && g.on_strb != 0);
            out.gateBegTicks[i] = g.beg;
            out.gateLenTicks[i] = g.len;
            out.gatePor[i] = us.strb[i].por;
            out.gateDownUp[i] = g.down_up;
        }
        out.begrTicks = dop.curr_begr;
        out.stepR = dop.curr_step_r & 0xff;
        out.currGen = dop.curr_gen & 0xff;
        out.currUs = dop.curr_us & 0xff;
        return out;
    }

    // ------------------------------------------------------------------ attach / detach

    /**
     * Puts the scene panel of the phone's role in place of sim_scene_stub (the plain panel, or the
     * sample phone's panel for role SAMPLE), binds sim_scene_view to the scene restored from the
     * journal, and hands the frame source to sim (may be null; see {@link #SetSimulator}). For
     * role DEFECTOSCOPE the screen has no scene: the panel with sim_scene_view is removed and null
     * is returned, as it is when the layout has no sim_scene_view.
     */
    public static SimSceneController Attach(Activity act, DeviceParams devPar, SimulatorConnectionService sim) {
        View found = act.findViewById(R.id.sim_scene_view);
        if (!(found instanceof SimSceneView)) return null;
        SimSceneView view = (SimSceneView) found;
        int role = SimRole.Read(act);
        if (role == SimRole.DEFECTOSCOPE) {
            // The A-scan comes from the sample phone; this screen shows no scene.
            if (view.getParent() instanceof View) {
                View column = (View) view.getParent();
                if (column.getParent() instanceof ViewGroup) ((ViewGroup) column.getParent()).removeView(column);
            }
            return null;
        }
        boolean sample = role == SimRole.SAMPLE;
        int layout = sample ? R.layout.sim_scene_panel_sample : R.layout.sim_scene_panel;
        View stub = act.findViewById(R.id.sim_scene_stub);
        View panel;
        if (stub instanceof ViewStub) {
            ((ViewStub) stub).setLayoutResource(layout);
            panel = ((ViewStub) stub).inflate();
        } else if (stub != null && stub.getParent() instanceof ViewGroup) {
            // A plain placeholder: the panel takes its place and its layout params.
            ViewGroup parent = (ViewGroup) stub.getParent();
            int at = parent.indexOfChild(stub);
            panel = act.getLayoutInflater().inflate(layout, parent, false);
            panel.setLayoutParams(stub.getLayoutParams());
            parent.removeView(stub);
            parent.addView(panel, at);
        } else if (view.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view.getParent();
            panel = act.getLayoutInflater().inflate(layout, parent, false);
            parent.addView(panel, parent.indexOfChild(view));
        } else {
            return null;
        }
        // The ray toggles sit below the scene, as direct children of the scene's column.
        View rayRow = panel.findViewWithTag(TAG_RAY_ROW);
        if (rayRow != null && view.getParent() instanceof ViewGroup) {
            ViewGroup column = (ViewGroup) view.getParent();
            ((ViewGroup) rayRow.getParent()).removeView(rayRow);
            column.addView(rayRow, column.indexOfChild(view) + 1, rayRow.getLayoutParams());
        }
        SimSceneController c = new SimSceneController(act, sample, view, panel, devPar);
        c.RestoreScene();
        c.BindViews();
        view.SetScene(c.scene, c::OnSceneDragged, c::SaveScene);
        c.SyncControls();
        c.SetSimulator(sim);
        return c;
    }

    /** Hands this panel's frame source to the simulated device (null: none). */
    public void SetSimulator(SimulatorConnectionService core) {
        SimulatorConnectionService old = sim;
        if (old != null && old != core) old.SetOscFrameSource(null);
        sim = core;
        if (core != null) core.SetOscFrameSource(frameSource);
    }

    /** Device parameters to read when the simulated device has none yet. */
    public void SetDeviceParams(DeviceParams dev) { devPar = dev; }

    /** Saves the scene, releases the frame source and unbinds the scene view. */
    public void Detach() {
        SaveScene();
        SetSimulator(null);
        sceneView.SetScene(null, null, null);
    }

    public SimScene Scene() { return scene; }

    public SimSceneView SceneView() { return sceneView; }

    /** Journal storage of this scene (lesson snapshot and the scene's saved state). */
    public SimSceneJournal.Storage Journal() { return storage; }

    /** Samples a running lesson allows in the selector; null lifts the restriction. */
    public void SetLessonSamples(int[] samples) {
        lessonSamples = samples == null ? null : samples.clone();
        if (sampleSel != null && sampleSel.getAdapter() instanceof ArrayAdapter)
            ((ArrayAdapter<?>) sampleSel.getAdapter()).notifyDataSetChanged();
    }

    /** Shows or hides the probe's exit point mark. */
    public void SetExitMarkVisible(boolean visible) { sceneView.SetExitMarkVisible(visible); }

    /** A lesson starts: the scene as it is now is kept in the journal (or a pending one resumed). */
    public void BeginLesson() {
        SimState opened = SimSceneJournal.BeginLesson(storage, scene, sceneView.GetViewMode());
        sceneView.SetViewMode(opened.viewMode);
        SyncControls();
    }

    /** The lesson is over: the scene goes back to how it was before the lesson. */
    public void EndLesson() {
        SimState before = SimSceneJournal.CloseAndTake(storage);
        if (before != null) {
            scene.RestoreState(before);
            sceneView.SetViewMode(before.viewMode);
        }
        SaveScene();
        SyncControls();
    }

    /** Writes the controls from the scene (after the scene was changed by code, e.g. a lesson). */
    public void Refresh() { SyncControls(); }

    // ------------------------------------------------------------------ frames

    /** Oscillogram frame of the simulated device for the current scene and device settings. */
    private byte[] BuildFrame() {
        SimRayTracer.Trace trace = scene.GetTrace();
        SimulatorConnectionService core = sim;
        DeviceParams dev = core != null && core.GetVirtualParams() != null ? core.GetVirtualParams() : devPar;
        if (trace == null || dev == null) return null;
        SimSessionCore.Params p = ReadCoreParams(dev, null);
        byte[] frame = SimSessionCore.BuildOscFrame(trace.arrivals, p, System.nanoTime(),
                frameCount.incrementAndGet(), scene.GetFreqMhz(), scene.GetProbe().dualElement,
                BATTERY_LEVEL);
        // A scene changed by code (a lesson's stand) is shown with the next frame.
        if (scene.GetRevision() != shownRevision) panel.post(this::SyncControls);
        return frame;
    }

    // ------------------------------------------------------------------ state

    private void RestoreScene() {
        // A lesson that never closed (the screen was killed) gives back the scene it started from.
        SimSceneJournal.ApplyPending(storage);
        String json = storage.ReadSceneState();
        SimState st = json == null ? new SimState() : SimState.FromJson(json);
        scene.RestoreState(st);
        sceneView.SetViewMode(st.viewMode);
    }

    private void SaveScene() {
        SimState st = new SimState();
        scene.CaptureState(st);
        st.viewMode = sceneView.GetViewMode();
        storage.WriteSceneState(st.ToJson());
    }

    /** Journal and scene slot in the app's preferences. */
    static final class PrefsStorage implements SimSceneJournal.Storage {
        private static final String PREFS_FILE = "sim_scene";
        private static final String KEY_FLAG = "journal_flag";
        private static final String KEY_SNAPSHOT = "journal_snapshot";
        private static final String KEY_SCENE = "scene_state";

        private final SharedPreferences prefs;

        PrefsStorage(Context context) {
            prefs = context.getApplicationContext().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        }

        @Override public int Flag() { return prefs.getInt(KEY_FLAG, SimSceneJournal.CLOSED); }

        @Override public void SetFlag(int value) { prefs.edit().putInt(KEY_FLAG, value).apply(); }

        @Override public String ReadSnapshot() { return prefs.getString(KEY_SNAPSHOT, null); }

        @Override public void WriteSnapshot(String json) { prefs.edit().putString(KEY_SNAPSHOT, json).apply(); }

        @Override public void EraseSnapshot() { prefs.edit().remove(KEY_SNAPSHOT).apply(); }

        @Override public void WriteSceneState(String json) { prefs.edit().putString(KEY_SCENE, json).apply(); }

        String ReadSceneState() { return prefs.getString(KEY_SCENE, null); }
    }

    // ------------------------------------------------------------------ controls

    private void BindViews() {
        sampleSel = Find(R.id.sim_sample_selector, Spinner.class);
        probeSel = Find(R.id.sim_probe_selector, Spinner.class);
        freqSel = Find(R.id.sim_freq_selector, Spinner.class);
        flip = Find(R.id.sim_so2_flip, CompoundButton.class);
        dir = Find(R.id.sim_dir_toggle, CompoundButton.class);
        rayToggle = Find(R.id.sim_ray_toggle, CompoundButton.class);
        nearToggle = Find(R.id.sim_near_field_toggle, CompoundButton.class);
        viewSide = Find(R.id.sim_view_side, RadioButton.class);
        viewTop = Find(R.id.sim_view_top, RadioButton.class);
        viewBoth = Find(R.id.sim_view_both, RadioButton.class);
        viewRow = act.findViewById(R.id.sim_view_row);
        weldRow = act.findViewById(R.id.sim_weld_row);
        thicknessRow = act.findViewById(R.id.sim_thickness_row);
        alongRow = act.findViewById(R.id.sim_along_row);
        newDefect = act.findViewById(R.id.sim_new_defect);
        thicknessSeek = Find(R.id.sim_thickness_seek, SeekBar.class);
        alongSeek = Find(R.id.sim_along_seek, SeekBar.class);
        thicknessValue = Find(R.id.sim_thickness_value, TextView.class);
        alongValue = Find(R.id.sim_along_value, TextView.class);
        View seek = panel.findViewWithTag(TAG_PROBE_SEEK);
        probeSeek = seek instanceof SeekBar ? (SeekBar) seek : null;
        rayBtn = act.findViewById(R.id.sim_ray_btn);
        nearBtn = act.findViewById(R.id.sim_near_btn);
        viewSideBtn = act.findViewById(R.id.sim_view_side_btn);
        viewTopBtn = act.findViewById(R.id.sim_view_top_btn);
        overflow = act.findViewById(R.id.sim_sample_overflow);

        if (sampleSel != null) {
            sampleSel.setAdapter(new SampleAdapter(act,
                    act.getResources().getTextArray(R.array.sim_sample_names)));
            OnSelected(sampleSel, pos -> {
                if (SampleListed(lessonSamples, pos)) scene.SetSample(pos);
            });
        }
        if (probeSel != null) {
            probeSel.setAdapter(new LightAdapter(act, act.getResources().getTextArray(
                    samplePanel ? R.array.sim_probe_names_short : R.array.sim_probe_names)));
            OnSelected(probeSel, scene::SetProbeIndex);
        }
        if (freqSel != null) {
            freqSel.setAdapter(new LightAdapter(act, act.getResources().getTextArray(R.array.sim_freq_names)));
            OnSelected(freqSel, pos -> {
                if (pos >= 0 && pos < FREQS_MHZ.length) scene.SetFreqMhz(FREQS_MHZ[pos]);
            });
        }
        if (flip != null) flip.setOnCheckedChangeListener((b, on) -> {
            if (!syncing) SetFlipped(on);
        });
        if (dir != null) dir.setOnCheckedChangeListener((b, on) -> {
            if (!syncing) SetDirRight(on);
        });
        if (rayToggle != null) rayToggle.setOnCheckedChangeListener((b, on) -> {
            if (!syncing) Changed(() -> scene.SetRayVisible(on));
        });
        if (nearToggle != null) nearToggle.setOnCheckedChangeListener((b, on) -> {
            if (!syncing) Changed(() -> scene.SetNearFieldVisible(on));
        });
        BindView(viewSide, SimSceneView.VIEW_SIDE);
        BindView(viewTop, SimSceneView.VIEW_TOP);
        BindView(viewBoth, SimSceneView.VIEW_BOTH);
        if (viewSideBtn != null) viewSideBtn.setOnClickListener(v -> SetViewMode(SimSceneView.VIEW_SIDE));
        if (viewTopBtn != null) viewTopBtn.setOnClickListener(v -> SetViewMode(SimSceneView.VIEW_TOP));
        if (rayBtn != null) rayBtn.setOnClickListener(v -> Changed(() -> scene.SetRayVisible(!scene.IsRayVisible())));
        if (nearBtn != null) nearBtn.setOnClickListener(v ->
                Changed(() -> scene.SetNearFieldVisible(!scene.IsNearFieldVisible())));
        if (newDefect != null) newDefect.setOnClickListener(v -> Changed(scene::NewWeldTask));
        if (overflow != null) overflow.setOnClickListener(this::ShowOverflow);
        OnSeek(thicknessSeek, progress -> {
            if (scene.GetSample() == SimSceneConstants.SAMPLE_BCO)
                scene.SetBcoThickness(SimSceneConstants.BCO_THICKNESS_MIN_MM + progress);
            else
                scene.SetWeldThickness(SimSceneConstants.WELD_THICKNESS_MIN_MM + progress);
        });
        OnSeek(alongSeek, progress -> {
            if (scene.GetSample() == SimSceneConstants.SAMPLE_ZARUBKA) scene.SetZarubkaZ(progress);
            else scene.SetAlongZ(progress);
        });
        OnSeek(probeSeek, progress -> {
            double[] r = ProbeRange();
            scene.SetProbeX(r[0] + (r[1] - r[0]) * progress / PROBE_SEEK_MAX);
        });
    }

    private <T> T Find(int id, Class<T> type) {
        View v = act.findViewById(id);
        return type.isInstance(v) ? type.cast(v) : null;
    }

    private interface IntAction { void Run(int value); }

    private void OnSelected(Spinner spinner, IntAction action) {
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (syncing) return;
                Changed(() -> action.Run(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    private void OnSeek(SeekBar seek, IntAction action) {
        if (seek == null) return;
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                if (syncing || !fromUser) return;
                action.Run(progress);
                sceneView.invalidate();
                SyncControls();
            }

            @Override public void onStartTrackingTouch(SeekBar s) { }

            @Override public void onStopTrackingTouch(SeekBar s) { SaveScene(); }
        });
    }

    private void BindView(RadioButton button, int mode) {
        if (button == null) return;
        button.setOnCheckedChangeListener((b, on) -> {
            if (on && !syncing) SetViewMode(mode);
        });
    }

    /** Applies a change made on the panel, then redraws, rewrites the controls and saves. */
    private void Changed(Runnable change) {
        change.run();
        sceneView.invalidate();
        SyncControls();
        SaveScene();
    }

    private void SetViewMode(int mode) {
        sceneView.SetViewMode(mode);
        Changed(() -> { });
    }

    /** The flip button turns the sample the probe stands on: СО-2, the notch, or V2's small face. */
    private void SetFlipped(boolean on) {
        Changed(() -> {
            switch (scene.GetSample()) {
                case SimSceneConstants.SAMPLE_SO2:     scene.SetSo2Flipped(on); break;
                case SimSceneConstants.SAMPLE_ZARUBKA: scene.SetZarubkaFlipped(on); break;
                case SimSceneConstants.SAMPLE_V2:      scene.SetV2Flipped(on); break;
                default: break;
            }
        });
    }

    /** Beam direction of the samples where the probe can face either way. */
    private void SetDirRight(boolean right) {
        Changed(() -> {
            switch (scene.GetSample()) {
                case SimSceneConstants.SAMPLE_SO2:  scene.SetSo2DirRight(right); break;
                case SimSceneConstants.SAMPLE_WELD: scene.SetProbeDirRight(right); break;
                case SimSceneConstants.SAMPLE_BCO:  scene.SetBcoDirRight(right); break;
                case SimSceneConstants.SAMPLE_V2:   scene.SetV2DirRight(right); break;
                default: break;
            }
        });
    }

    private boolean HasFlip(int sample) {
        return sample == SimSceneConstants.SAMPLE_SO2 || sample == SimSceneConstants.SAMPLE_ZARUBKA
                || sample == SimSceneConstants.SAMPLE_V2;
    }

    private boolean HasDir(int sample) {
        return sample == SimSceneConstants.SAMPLE_SO2 || sample == SimSceneConstants.SAMPLE_WELD
                || sample == SimSceneConstants.SAMPLE_BCO || sample == SimSceneConstants.SAMPLE_V2;
    }

    private boolean IsFlipped() {
        switch (scene.GetSample()) {
            case SimSceneConstants.SAMPLE_SO2:     return scene.IsSo2Flipped();
            case SimSceneConstants.SAMPLE_ZARUBKA: return scene.IsZarubkaFlipped();
            case SimSceneConstants.SAMPLE_V2:      return scene.IsV2Flipped();
            default: return false;
        }
    }

    private boolean IsDirRight() {
        SimSceneConstants.ProbeFrame pf = scene.GetProbeFrame();
        return pf != null && pf.IsRight();
    }

    /** Range of the exit point on the contact face, as the scene clamps it. */
    private double[] ProbeRange() {
        switch (scene.GetSample()) {
            case SimSceneConstants.SAMPLE_SO3:
                return new double[] { -54.0, 54.0 };
            case SimSceneConstants.SAMPLE_WELD:
                return new double[] { 1.0, SimSceneConstants.WeldLengthMm(scene.GetWeldThickness()) - 1.0 };
            case SimSceneConstants.SAMPLE_ZARUBKA:
                return new double[] { 1.0, SimSceneConstants.ZARUBKA_LENGTH_MM - 1.0 };
            case SimSceneConstants.SAMPLE_BCO:
                return new double[] { 1.0, SimSceneConstants.BcoLengthMm(scene.GetBcoThickness()) - 1.0 };
            case SimSceneConstants.SAMPLE_V2:
                return scene.IsV2Flipped()
                        ? new double[] { SimSceneConstants.V2FlippedSurfaceMinXMm(),
                                SimSceneConstants.V2FlippedSurfaceMaxXMm() }
                        : new double[] { SimSceneConstants.V2SurfaceMinXMm(), SimSceneConstants.V2SurfaceMaxXMm() };
            default:
                return new double[] { 1.0, SimSceneConstants.SO2_LENGTH_MM - 1.0 };
        }
    }

    /** The probe was dragged on the scene view. */
    private void OnSceneDragged() {
        SyncControls();
    }

    /** Writes every control from the scene; the listeners keep still meanwhile. */
    private void SyncControls() {
        shownRevision = scene.GetRevision();
        syncing = true;
        try {
            int sample = scene.GetSample();
            if (sampleSel != null && sampleSel.getSelectedItemPosition() != sample) sampleSel.setSelection(sample);
            if (probeSel != null && probeSel.getSelectedItemPosition() != scene.GetProbeIndex())
                probeSel.setSelection(scene.GetProbeIndex());
            int freqPos = scene.GetFreqMhz() == SimSceneConstants.FREQ_5_MHZ ? 1 : 0;
            if (freqSel != null && freqSel.getSelectedItemPosition() != freqPos) freqSel.setSelection(freqPos);

            if (flip != null) {
                flip.setVisibility(HasFlip(sample) ? View.VISIBLE : View.GONE);
                flip.setChecked(IsFlipped());
            }
            if (dir != null) {
                dir.setVisibility(HasDir(sample) ? View.VISIBLE : View.GONE);
                dir.setChecked(IsDirRight());
            }
            if (rayToggle != null) rayToggle.setChecked(scene.IsRayVisible());
            if (nearToggle != null) nearToggle.setChecked(scene.IsNearFieldVisible());
            if (rayBtn != null) rayBtn.setAlpha(scene.IsRayVisible() ? 1f : 0.45f);
            if (nearBtn != null) nearBtn.setAlpha(scene.IsNearFieldVisible() ? 1f : 0.45f);

            // The top view exists for the weld and the notch sample only.
            boolean topView = sample == SimSceneConstants.SAMPLE_WELD || sample == SimSceneConstants.SAMPLE_ZARUBKA;
            int mode = sceneView.GetViewMode();
            if (viewRow != null) viewRow.setVisibility(topView ? View.VISIBLE : View.GONE);
            if (viewSide != null) viewSide.setChecked(mode == SimSceneView.VIEW_SIDE);
            if (viewTop != null) viewTop.setChecked(mode == SimSceneView.VIEW_TOP);
            if (viewBoth != null) viewBoth.setChecked(mode == SimSceneView.VIEW_BOTH);
            for (View b : new View[] { viewSideBtn, viewTopBtn }) {
                if (b != null) b.setVisibility(topView ? View.VISIBLE : View.GONE);
            }
            if (viewSideBtn != null) viewSideBtn.setAlpha(mode == SimSceneView.VIEW_SIDE ? 1f : 0.45f);
            if (viewTopBtn != null) viewTopBtn.setAlpha(mode == SimSceneView.VIEW_TOP ? 1f : 0.45f);

            boolean thickness = topView || sample == SimSceneConstants.SAMPLE_BCO;
            if (weldRow != null) weldRow.setVisibility(thickness ? View.VISIBLE : View.GONE);
            if (thicknessRow != null) thicknessRow.setVisibility(thickness ? View.VISIBLE : View.GONE);
            if (thicknessSeek != null && thickness) {
                boolean bco = sample == SimSceneConstants.SAMPLE_BCO;
                double min = bco ? SimSceneConstants.BCO_THICKNESS_MIN_MM : SimSceneConstants.WELD_THICKNESS_MIN_MM;
                double t = bco ? scene.GetBcoThickness() : scene.GetWeldThickness();
                // Both thicknesses top out at 20 mm.
                thicknessSeek.setMax((int) Math.round(SimSceneConstants.WELD_THICKNESS_MAX_MM - min));
                thicknessSeek.setProgress((int) Math.round(t - min));
                if (thicknessValue != null) thicknessValue.setText(act.getString(
                        R.string.sim_scene_thickness_value, SimText.Format("%.0f", t)));
            }
            if (alongRow != null) alongRow.setVisibility(topView ? View.VISIBLE : View.GONE);
            if (alongSeek != null && topView) {
                boolean notch = sample == SimSceneConstants.SAMPLE_ZARUBKA;
                double z = notch ? scene.GetZarubkaZ() : scene.GetAlongZ();
                alongSeek.setMax(notch ? (int) SimSceneConstants.ZARUBKA_WIDTH_MM : 200);
                alongSeek.setProgress((int) Math.round(z));
                if (alongValue != null) alongValue.setText(act.getString(
                        R.string.sim_scene_along_value, SimText.Format("%.0f", z)));
            }
            if (newDefect != null)
                newDefect.setVisibility(sample == SimSceneConstants.SAMPLE_WELD ? View.VISIBLE : View.GONE);
            if (probeSeek != null) {
                double[] r = ProbeRange();
                double f = r[1] > r[0] ? (scene.GetProbeX() - r[0]) / (r[1] - r[0]) : 0.0;
                probeSeek.setMax(PROBE_SEEK_MAX);
                probeSeek.setProgress((int) Math.round(Math.max(0.0, Math.min(1.0, f)) * PROBE_SEEK_MAX));
            }
        } finally {
            syncing = false;
        }
        sceneView.invalidate();
    }

    /** The sample phone's overflow: the toggles the narrow bar may hide. */
    private void ShowOverflow(View anchor) {
        PopupMenu menu = new PopupMenu(act, anchor);
        Menu m = menu.getMenu();
        int sample = scene.GetSample();
        m.add(Menu.NONE, 1, 1, R.string.sim_scene_ray_toggle).setCheckable(true).setChecked(scene.IsRayVisible());
        m.add(Menu.NONE, 2, 2, R.string.sim_scene_near_field).setCheckable(true)
                .setChecked(scene.IsNearFieldVisible());
        if (HasFlip(sample))
            m.add(Menu.NONE, 3, 3, R.string.sim_scene_flip).setCheckable(true).setChecked(IsFlipped());
        if (HasDir(sample))
            m.add(Menu.NONE, 4, 4, IsDirRight() ? R.string.sim_scene_dir_left : R.string.sim_scene_dir_right);
        if (sample == SimSceneConstants.SAMPLE_WELD || sample == SimSceneConstants.SAMPLE_ZARUBKA)
            m.add(Menu.NONE, 5, 5, R.string.sim_scene_view_both).setCheckable(true)
                    .setChecked(sceneView.GetViewMode() == SimSceneView.VIEW_BOTH);
        if (sample == SimSceneConstants.SAMPLE_WELD) m.add(Menu.NONE, 6, 6, R.string.sim_scene_new_defect);
        menu.setOnMenuItemClickListener((MenuItem item) -> {
            switch (item.getItemId()) {
                case 1: Changed(() -> scene.SetRayVisible(!scene.IsRayVisible())); return true;
                case 2: Changed(() -> scene.SetNearFieldVisible(!scene.IsNearFieldVisible())); return true;
                case 3: SetFlipped(!IsFlipped()); return true;
                case 4: SetDirRight(!IsDirRight()); return true;
                case 5: SetViewMode(sceneView.GetViewMode() == SimSceneView.VIEW_BOTH
                        ? SimSceneView.VIEW_SIDE : SimSceneView.VIEW_BOTH); return true;
                case 6: Changed(scene::NewWeldTask); return true;
                default: return false;
            }
        });
        menu.show();
    }

    /** Spinner adapter with light text on the dark panel. */
    private static class LightAdapter extends ArrayAdapter<CharSequence> {
        LightAdapter(Context context, CharSequence[] items) {
            super(context, android.R.layout.simple_spinner_item, items);
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            if (v instanceof TextView) ((TextView) v).setTextColor(0xFFECEFF1);
            return v;
        }
    }

    /** Sample list: samples a running lesson does not use are greyed out and cannot be picked. */
    private final class SampleAdapter extends LightAdapter {
        SampleAdapter(Context context, CharSequence[] items) { super(context, items); }

        @Override public boolean areAllItemsEnabled() { return lessonSamples == null; }

        @Override public boolean isEnabled(int position) { return SampleListed(lessonSamples, position); }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View v = super.getDropDownView(position, convertView, parent);
            v.setAlpha(isEnabled(position) ? 1f : 0.4f);
            return v;
        }
    }
}
