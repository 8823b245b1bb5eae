/*
 * Runs the flaw-detector screen of the simulator app. The parameter panels, touch drags on the
 * A-scan and the left control all edit one shared DeviceParams (dev_par) and set bits in its
 * change_flag. A 20 ms poll loop on dev_handler sends the flagged fields as change packets, asks
 * for the next frame (command 44) and feeds a queue that has at most one device command awaiting
 * its reply. Replies come back on the same main-thread handler and update the frame, the readouts,
 * the setting slots, the device key and the version. The link is a UDP connection to another phone
 * or an in-process simulated device, chosen by SimRole in Connect. After onCreate, the modes part
 * reads the intent extras and starts lessons, trainer and KSS scenarios through ScenarioProvider;
 * it also drives lesson highlights, calibration presets, curve conversion and protocol printing on
 * the same dev_par.
 */
package com.syvador.velograph_ii;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.GateStateRadioButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.syvador.velograph_ii.lk.payload.InstrumentStateRepository;

import java.io.File;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyFactory;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import android.content.res.Resources;
import android.graphics.PointF;
import com.syvador.velograph_ii.lk.TaskInspectionSessionManager;
import java.util.ArrayList;
import java.util.List;

/**
 * The flaw-detector screen: the A-scan, the parameter tabs and the link to the (simulated) device.
 * Edits of the panels arrive on inputHandler, are applied to dev_par and sent as command 50;
 * device replies arrive on dev_handler. The calibration, curve, DGS/AWS, scenario, report, weld,
 * lesson, trainer and KSS members follow after the modes mark.
 */
public class VelographII_act extends Activity {
    private static final String TAG = "VelographII_act";
    /**
     * Shared preferences file for display, indicator and save-result settings, the report state
     * and the last menu tab. It is package-visible, so the other members of this package can open
     * the same file by name.
     */
    static final String PREFS_NAME = "Velograph II";
    /**
     * Key that stores the code of the last shown tab; onCreate reads it back and shows the
     * generator tab when MenuTabs.From maps the code to no tab.
     */
    private static final String PREF_MENU_CODE = "main_menu_selection";

    /** Pause of the device poll loop, and the time after which an unanswered command is dropped. */
    private static final long POLL_PERIOD_MS = 20;
    /**
     * PumpDevice stops waiting for a reply after this many milliseconds and sends the next queued
     * command, so a lost reply holds the queue for about one second at most.
     */
    private static final long COMMAND_TIMEOUT_MS = 1000;

    /**
     * Request codes of the activities this screen starts. onActivityResult checks them only after
     * ProcessModeActivityResult has claimed 7, 9, 10 to 17 and 90 for the modes part.
     */
    private static final int REQUEST_PROPERTIES = 2;
    private static final int REQUEST_LOAD_SETTING = 4;
    private static final int REQUEST_SAVE_SETTING = 5;
    private static final int REQUEST_SAVE_RESULT = 6;
    private static final int REQUEST_LOCATION_PERMISSION = 21;

    /**
     * Gate buttons in gate order: index i of this array is gate i for SelectGate, ApplyGateNumber
     * and the long-press menu that sets the gate count.
     */
    private static final int[] GATE_IDS = {R.id.gate0, R.id.gate1, R.id.gate2, R.id.gate3};

    // ==== Device parameters and link state (the panels read these in their constructors) ====
    DeviceParams dev_par = new DeviceParams();
    /** Connection state: 0 none, 2 connecting, 3 connected (parameters editable). */
    int currState = 0;
    /** Edits of the panels: what = change bit (+ sub-code), arg1 0 focus, 1 switch (arg2), 3 text (obj). */
    final Handler inputHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Panel edits are handled on the main looper in the order they were posted; the end
            // marker of SetAllDeviceProperties depends on this order.
            OnInputMessage(msg);
        }
    };
    /** Messages of the connection: 1 state, 3 reply or acknowledgement, 6 toast. */
    final Handler dev_handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Link messages, the poll loop and the repeat runnables all run on the main looper,
            // like inputHandler, so replies and edits are handled one after another and never
            // overlap.
            OnDeviceMessage(msg);
        }
    };

    // ==== Panels ====
    GeneratorProperties gen_prop;
    /**
     * The panels are built in onCreate in a fixed order and refreshed from dev_par by
     * SetAllDeviceProperties. Until then they are null, which is why some callbacks check tvg_prop
     * or dac_prop for null first.
     */
    ScaningProperties scan_prop;
    ProbeProperties probe_prop;
    CalibrationProperties calib_prop;
    ObjectProperties obj_prop;
    GatesProperties gate_prop;
    TVGProperties tvg_prop;
    DACProperties dac_prop;
    AWSProperties aws_prop;
    DGSProperties dgs_prop;
    SettingProperties sett_prop;

    // ==== Display ====
    EhogramProperties OscProp = new EhogramProperties();
    IndicatorProperties ind_prop = new IndicatorProperties();
    SaveResultProperties save_result = new SaveResultProperties();
    /**
     * Draws into its own bitmap: SetEhogramBitmapSize resizes that bitmap, and RedrawEhogramNow
     * renders dev_par, the last frame, the envelope, the DGS curves and the collector into it.
     */
    EhogrammPlotter eho_plotter = new EhogrammPlotter();
    EhogramEnvel ehogr_envelop = new EhogramEnvel();
    EhogramData ehogram_data = new EhogramData();
    /**
     * Keeps successive frames for the B-scan and amplitude-scan views. ResizeCollector sets its
     * length to the plot width in those modes and to one frame otherwise.
     */
    EhogramCircleCollector eho_collector = new EhogramCircleCollector(1);
    /**
     * Three DGS curve buffers. dgs_calc fills them; the plotter and the protocol printer read
     * them.
     */
    DGSPlotData[] dgs_plot_data = {new DGSPlotData(), new DGSPlotData(), new DGSPlotData()};
    /**
     * Built during field initialisation with this same dev_par object, so the calculator sees
     * every later edit without being told.
     */
    DGSCalculator dgs_calc = new DGSCalculator(dev_par, dgs_plot_data);
    BatareyStateSwitcher batarey;
    LocationProcessor location_proc;
    /** Scene panel and frame source of the simulator (null for the flaw-detector phone). */
    SimSceneController scene_ctrl = null;
    /** Phone arrangement of the screen on a phone profile (null on a tablet and for the sample phone). */
    SimPhonePractice phone_practice = null;
    /** Copy of dev_par taken when the screen was frozen, null while it is live. */
    DeviceParams freeze_dev_par = null;
    /** Touches inside the weld simulator area go here when set (the weld simulator sets it). */
    View.OnTouchListener weld_touch = null;

    /**
     * Counts the frames OnFrame accepted and keeps the uptime of the last one. Both values are
     * read through getEhogramFrameCounter and getEhogramLastFrameTsMs.
     */
    private long frame_counter = 0;
    private long last_frame_ts_ms = 0;
    private ImageView ehogram_view;
    /**
     * Current bitmap size in pixels. The layout listener compares against it, so the bitmap is
     * rebuilt only when the view's content size really changes.
     */
    private int bitmap_w = 0, bitmap_h = 0;
    /**
     * Starts true and is switched by onResume and onPause; while it is true PollDevice queues no
     * frame requests.
     */
    private boolean paused = true;
    /** Version text of the device (command 58), null until read. */
    String device_version = null;

    // ==== Connection ====
    private ConnectionService conn = null;
    /**
     * Set only when the link is the in-process simulator, and then it is the same object as conn.
     */
    private SimulatorConnectionService sim_core = null;
    /**
     * Serves the simulated device to another phone over UDP; it exists only in the sample role and
     * is stopped by Disconnect.
     */
    private SimUdpServer udp_server = null;
    /** Address of the flaw-detector phone the sample phone serves, null while it waits for one. */
    private String sample_client = null;
    /**
     * Chooses and remembers the device address in the flaw-detector role; null in the other roles.
     */
    private SimDefectoNet defecto_net = null;
    /**
     * Role read by Connect; it decides the link type and how UpdateConnectionUi words the status.
     */
    private int sim_role = SimRole.SINGLE;
    /**
     * Set at the first state 3. From then on a later state 3 counts as a restored connection and
     * is reported to the scenario.
     */
    private boolean was_connected = false;

    /** One device command; reads and writes go one at a time, the next after the reply. */
    private static final class DevCmd {
        final boolean write;
        final byte cmd;
        final byte[] data;

        /**
         * The command is stored as a byte; OnDeviceMessage compares it with the reply's arg2
         * narrowed the same way, so the two match for the command numbers used here.
         */
        DevCmd(boolean write, int cmd, byte[] data) {
            this.write = write;
            this.cmd = (byte) cmd;
            this.data = data;
        }
    }

    /**
     * FIFO of outgoing commands. DevRead and DevWrite append to it, PumpDevice takes one at a
     * time, and Disconnect and each connection state change empty it.
     */
    private final ArrayDeque<DevCmd> dev_queue = new ArrayDeque<>();
    /**
     * True while a command awaits its reply. dev_busy_since lets PumpDevice give up after the
     * timeout, and dev_busy_cmd lets OnDeviceMessage tell which reply frees the queue.
     */
    private boolean dev_busy = false;
    private long dev_busy_since = 0;
    private byte dev_busy_cmd = 0;
    /**
     * Slot list transfer: the count the device reported with command 53 and the number of entries
     * (command 54) broadcast so far. The end broadcast goes out when the second reaches the first.
     */
    private int settings_list_expected = 0;
    private int settings_list_received = 0;
    /**
     * Slot requested by LoadSetting; the next parameter block reply records it as the loaded slot
     * and resets this to -1.
     */
    private int pending_load_num = -1;

    // ==== Menu ====
    Spinner mode_selector;
    /**
     * Rows of the menu selector: the visible tabs, then, in the full menu only, version,
     * geolocation (once the device version is known), other functions and the report row.
     */
    HighlightedSpinnerAdapter mode_adapter;
    /**
     * The selector's own background, kept so HighlightMenuTab can restore it after a lesson mark.
     */
    private android.graphics.drawable.Drawable mode_selector_bg = null;
    /**
     * Tab shown now. It becomes null when the other-functions page opens, and other_shown then
     * turns true.
     */
    private MenuTab curr_menu_tab = MenuTab.GENERATOR;
    private boolean other_shown = false;

    // ==== Left control and touch editing ====
    /** Message type of the field last focused: the left control steps this parameter. */
    private int edit_target = 16;
    /** Refreshes whose end marker has not come through inputHandler yet (their focus posts are not the user's). */
    private int refresh_marks = 0;
    /**
     * Marker posted after each refresh. -1 is not the message type of any parameter, so it cannot
     * be taken for an edit.
     */
    private static final int MSG_REFRESH_DONE = -1;
    /** Binary form of dev_par when the panels were last filled. */
    private byte[] shown_form = null;
    /**
     * True when the left control is the +/- button pair. In that case a gain step uses the
     * indicator's button step instead of 1 dB.
     */
    private boolean left_buttons_mode = false;
    /**
     * Which A-scan items may be dragged; TouchScreenConfig is read again on every resume.
     */
    private boolean touch_strobe = true, touch_sweep = true, touch_vrch = true, touch_ark = true;
    private SeekBar seek_bar;
    /**
     * Auto-repeat state of a held +/- button: the direction (0 stops left_repeat), the steps taken
     * so far and the pressed view to release.
     */
    private int repeat_dir = 0;
    private int repeat_count = 0;
    private View repeat_view = null;

    /**
     * Drag kinds picked at touch down. DRAG_BGATE is gate 0 in B-scan mode, where the gate begin
     * follows vertical movement and its level follows horizontal movement.
     */
    private static final int DRAG_NONE = 0, DRAG_GATE = 1, DRAG_SWEEP = 2, DRAG_TVG = 3, DRAG_DAC = 4,
            DRAG_BGATE = 5;
    private int drag_kind = DRAG_NONE;
    private int drag_index = -1;
    /**
     * Touch-down point. Drags are applied as offsets from it onto the values saved at touch down,
     * so rounding errors do not add up over a long drag.
     */
    private float drag_x0, drag_y0;
    private boolean drag_moved = false;
    /**
     * True when the gate under the finger is the one armed by an earlier tap; the drag then
     * changes that gate's length instead of its begin and level.
     */
    private boolean drag_len_armed = false;
    /** Gate whose length the next drag changes (armed by a tap on it), -1 for none. */
    private int gate_len_armed = -1;
    /**
     * Values under the finger at touch down (begin or time, level or gain, gate length); ApplyDrag
     * adds the converted offsets to them.
     */
    private int drag_start_a, drag_start_b, drag_start_len;
    /**
     * Decided at each touch down. It keeps the whole gesture with the weld simulator, even after
     * the finger leaves that area.
     */
    private boolean weld_touch_active = false;

    private final Runnable poll_loop = new Runnable() {
        @Override
        public void run() {
            PollDevice();
            // Re-posting after each pass leaves a 20 ms gap between passes. onDestroy removes the
            // loop along with every other dev_handler callback.
            dev_handler.postDelayed(this, POLL_PERIOD_MS);
        }
    };

    private final Runnable left_repeat = new Runnable() {
        @Override
        public void run() {
            // StopRepeat sets repeat_dir to 0, so a run that was already posted ends here without
            // stepping.
            if (repeat_dir == 0) return;
            NudgeParam(edit_target, repeat_dir);
            repeat_count++;
            // The delay depends on the step count, so holding the button longer steps faster,
            // following SetterRepeatSchedule.
            dev_handler.postDelayed(this, SetterRepeatSchedule.DelayBeforeRepeat(repeat_count));
        }
    };

    private final Runnable seek_repeat = new Runnable() {
        @Override
        public void run() {
            if (seek_bar == null) return;
            // The bar runs 0 to 200 and rests at 100 in the middle; off is the signed distance
            // from there. Within ±10 no step is taken. Example: progress 160 gives off 60, one +1
            // step, and 400 − 350·60/100 = 190 ms until the next run.
            int off = seek_bar.getProgress() - 100;
            // The further the thumb is from the centre, the faster the steps: 400 ms down to 50 ms.
            if (Math.abs(off) > 10) NudgeParam(edit_target, off > 0 ? 1 : -1);
            long delay = 400 - 350L * Math.min(100, Math.abs(off)) / 100;
            // Never faster than SetterRepeatSchedule.MIN_INTERVAL_MS. The run re-posts itself
            // until onStopTrackingTouch or StopRepeat removes it.
            dev_handler.postDelayed(this, Math.max(SetterRepeatSchedule.MIN_INTERVAL_MS, delay));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Display, indicator and save-result settings are read from the preferences before the
        // plotter and panels are built, so both start with the saved look.
        OscProp.FromPreferences(prefs);
        ind_prop.FromPreferences(prefs);
        save_result.FromPreferences(prefs);
        // The scaling index is half the screen density and at least 1: density 3 gives 1.5,
        // density 1.5 gives 1.
        OscProp.SetScalingIndex(Math.max(1f, getResources().getDisplayMetrics().density * 0.5f));
        SimLeftControlDefault.SeedIfNeeded(this);

        SetupPlotter();
        // A null result means no scene panel; the simulator then has no scene frame source and the
        // column width below is left alone.
        scene_ctrl = SimSceneController.Attach(this, dev_par, null);
        // The scene column as PropertiesActivity sets it (sim_panel_wide, Wide when unset): 280 dp,
        // the widest trainer column of the phone layout, or the standard 220 dp.
        View scene_column = scene_ctrl != null ? (View) findViewById(R.id.sim_scene_view).getParent() : null;
        // 280 or 220 dp converted to pixels: at density 2 the column becomes 560 or 440 px wide.
        if (scene_column != null) scene_column.getLayoutParams().width = Math.round(
                (prefs.getBoolean("sim_panel_wide", true) ? 280 : 220) * getResources().getDisplayMetrics().density);
        SimUx.AttachBadge(this, 56, 4);

        // The panels read dev_par and inputHandler in their constructors; tvg_prop comes before
        // dac_prop and both after the envelope, which the calibration panel reads.
        gen_prop = new GeneratorProperties(this);
        scan_prop = new ScaningProperties(this);
        probe_prop = new ProbeProperties(this);
        calib_prop = new CalibrationProperties(this);
        obj_prop = new ObjectProperties(this);
        // The object panel gets the depth readout view before its first refresh.
        obj_prop.SetTextViewDepth(findViewById(R.id.thick_value));
        gate_prop = new GatesProperties(this);
        tvg_prop = new TVGProperties(this);
        dac_prop = new DACProperties(this);
        aws_prop = new AWSProperties(this);
        dgs_prop = new DGSProperties(this);
        sett_prop = new SettingProperties(this);
        batarey = new BatareyStateSwitcher(this);
        location_proc = new LocationProcessor(this);
        // For each gate the plotter asks the TVG panel for a validated envelope peak; the lambda
        // returns null until that panel exists.
        eho_plotter.envelope_peak_provider =
                strobe -> tvg_prop != null ? tvg_prop.getValidatedEnvelopePeak(strobe) : null;

        // Listeners come first, then the first refresh from dev_par. The block still holds its
        // defaults until the device answers command 51.
        SetupControls();
        SetAllDeviceProperties();
        dgs_prop.SetInitProp();
        aws_prop.SetInitProp();
        dac_prop.SetCurveColours();
        UpdateEnvelopeUi();
        UpdateConnectionUi();

        // The last tab is restored; a stored code that maps to no tab falls back to the generator
        // tab.
        int code = prefs.getInt(PREF_MENU_CODE, MenuTab.GENERATOR.Code());
        MenuTab tab = MenuTabs.From(code);
        // The rows must exist before ShowMenuTab and SelectMenuRow look up positions in them.
        RebuildModeAdapter();
        ShowMenuTab(tab != null ? tab : MenuTab.GENERATOR);
        SelectMenuRow();
        // The phone arrangement comes last, since it rearranges views that the panels and menu
        // have already been wired to.
        ApplyPhoneLayout();

        // Connecting before the loop starts is harmless: PollDevice returns at once until the link
        // reaches state 3.
        Connect();
        dev_handler.postDelayed(poll_loop, POLL_PERIOD_MS);
        // Modes start last, when the panels, menu and link exist, because they wire buttons of the
        // whole window and may start scenarios that use all of them.
        StartModesFromIntent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        TouchScreenConfig.logLoaded(this);
        // The touch switches are read again on every resume, so a change in TouchScreenConfig
        // applies when the screen comes back.
        touch_strobe = TouchScreenConfig.isStrobeEnabled(this);
        touch_sweep = TouchScreenConfig.isSweepEnabled(this);
        touch_vrch = TouchScreenConfig.isVrchEnabled(this);
        touch_ark = TouchScreenConfig.isArkEnabled(this);
        // The left control layout (seek bar or buttons) is also re-read on resume.
        ApplyLeftControlMode();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // paused stops frame requests; held-button repeats are cancelled so none fires while the
        // screen is hidden.
        paused = true;
        StopRepeat();
        // Display settings are written on each pause, so changes survive if the process is killed
        // in the background.
        SaveDisplayPrefs();
    }

    @Override
    protected void onDestroy() {
        // Disconnect first, so no link posts anything new; then both handlers drop the poll loop,
        // the repeats and any pending messages.
        Disconnect();
        dev_handler.removeCallbacksAndMessages(null);
        inputHandler.removeCallbacksAndMessages(null);
        if (scene_ctrl != null) scene_ctrl.Detach();
        if (location_proc != null && location_proc.curr_location != null) location_proc.cancel();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The phone layout gets the back key first, then a running simulator lesson. The activity
        // closes only when neither takes it.
        if (phone_practice != null && phone_practice.OnBack()) return;
        if (OnBackForModes()) return;
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Mode requests (7, 9, 10 to 17, 90) are handled there; this switch runs only when that
        // returns false.
        if (ProcessModeActivityResult(requestCode, resultCode, data)) return;
        switch (requestCode) {
            case REQUEST_PROPERTIES:
                if (resultCode == RESULT_OK && data != null) {
                    Bundle b = data.getBundleExtra(PropertiesActivity.ACTION_PROPERTIES_SET);
                    if (b != null) {
                        OscProp.FromBundle(b);
                        ind_prop.FromBundle(b);
                        SaveDisplayPrefs();
                        ApplyDisplaySettings();
                    }
                }
                break;
            // An IP result matters only for a UDP link. It restarts that link on the trimmed
            // address and stores the address as the last used one.
            case IPsetActivity.REQUEST_IP_ADDRESS:
                if (resultCode == RESULT_OK && data != null && conn instanceof UDPConnectionService) {
                    String ip = data.getStringExtra("ip_address");
                    if (ip != null && !ip.trim().isEmpty()) {
                        ((UDPConnectionService) conn).SetIPaddr(ip.trim());
                        if (defecto_net != null) defecto_net.writeLastIp(ip.trim());
                        // State 2 shows the connecting text until the link reports a state of its
                        // own.
                        currState = 2;
                        ((UDPConnectionService) conn).start();
                    }
                }
                break;
            case REQUEST_LOAD_SETTING:
                // Slot 0 is used when the result carries no slot number.
                if (resultCode == RESULT_OK && data != null) LoadSetting(data.getIntExtra("setting_number", 0));
                break;
            case REQUEST_SAVE_SETTING:
                if (resultCode == RESULT_OK && data != null) {
                    String name = data.getStringExtra("setting_name");
                    // A missing name is saved as an empty one.
                    SaveSetting(data.getIntExtra("setting_number", 0), name != null ? name : "");
                }
                break;
            case REQUEST_SAVE_RESULT:
                if (resultCode == RESULT_OK && data != null) {
                    Bundle b = data.getBundleExtra(SaveResultActivity.ACTION_SAVE_RESULT);
                    if (b != null) {
                        save_result.FromBundle(b);
                        SaveDisplayPrefs();
                        SaveProtocol();
                    }
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the location request of StartGeolocation is retried here, and only when its first
        // result is granted.
        if (requestCode == REQUEST_LOCATION_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            StartGeolocation();
        }
    }

    // ==== Layout and plotter ====

    private void SetupPlotter() {
        eho_plotter.s_mks = getString(R.string.s_mks);
        eho_plotter.s_mm = getString(R.string.s_mm);
        eho_plotter.s_mm2 = getString(R.string.s_mm2);
        eho_plotter.s_dB = getString(R.string.s_dB);
        eho_plotter.SetOscProperties(OscProp);
        ehogram_view = findViewById(R.id.ehogram);
        // A first size so frames draw before the layout pass gives the real one.
        SetEhogramBitmapSize(640, 360);
        // Without the view the plotter keeps its first bitmap, and layout tracking and touch
        // editing are not set up.
        if (ehogram_view == null) return;
        ehogram_view.setScaleType(ImageView.ScaleType.MATRIX);
        // Width and height exclude the padding. The resize is posted, so it runs after the current
        // layout pass rather than inside it.
        ehogram_view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            int w = (r - l) - v.getPaddingLeft() - v.getPaddingRight();
            int h = (b - t) - v.getPaddingTop() - v.getPaddingBottom();
            if (w > 0 && h > 0 && (w != bitmap_w || h != bitmap_h))
                v.post(() -> SetEhogramBitmapSize(w, h));
        });
        // All touches on the A-scan go through OnEhogramTouch, which hands weld-area gestures on
        // to weld_touch.
        ehogram_view.setOnTouchListener(this::OnEhogramTouch);
    }

    /**
     * On a phone profile the screen takes the phone arrangement: the sample phone its own, the
     * others the practice arrangement (type = role: 0 with the scene, 1 without).
     */
    private void ApplyPhoneLayout() {
        int role = SimRole.Read(this);
        if (role == SimRole.SAMPLE) {
            // The sample phone keeps its own arrangement and never gets a practice layout.
            if (SimUx.IsPhoneProfile(this)) SimPhoneSample.Apply(this);
            return;
        }
        phone_practice = SimPhonePractice.CreateIfPhone(this, role, true);
        // When Apply returns false, dropping phone_practice keeps the normal layout. Apply
        // receives SetEhogramBitmapSize so it can resize the A-scan itself.
        if (phone_practice != null && !phone_practice.Apply(this::SetEhogramBitmapSize)) phone_practice = null;
        if (phone_practice != null) phone_practice.OnLegacyEhogramInit();
    }

    /** Gives the A-scan bitmap a new size in pixels (the phone layout calls this as its sink too). */
    void SetEhogramBitmapSize(int w, int h) {
        // A zero or negative size, as a view that has not been laid out yet reports, leaves the
        // bitmap as it is.
        if (w <= 0 || h <= 0) return;
        bitmap_w = w;
        bitmap_h = h;
        eho_plotter.SetBitmapSize(w, h);
        // In B-scan and amplitude-scan modes the collector length depends on the bitmap width, so
        // it follows every resize.
        ResizeCollector();
        // The bitmap gets the screen density, so the view shows it pixel for pixel instead of
        // rescaling it.
        eho_plotter.bitmap.setDensity(getResources().getDisplayMetrics().densityDpi);
        if (ehogram_view != null) ehogram_view.setImageBitmap(eho_plotter.bitmap);
        RedrawEhogramNow();
    }

    private void ResizeCollector() {
        int n = 1;
        // B-scan length wins over the amplitude-scan length; with both modes off one frame is
        // kept.
        if (OscProp.B_scan_mode) n = eho_plotter.GetBScanViewLength();
        else if (OscProp.Ampl_scan_mode) n = eho_plotter.GetAmplScanViewLength();
        // At least one frame even when the plotter reports no room.
        eho_collector.Resize(Math.max(1, n));
    }

    /** Re-reads the display settings into the plotter and the screen. */
    void ApplyDisplaySettings() {
        eho_plotter.SetOscProperties(OscProp);
        // Re-applying the current size rebuilds the bitmap and collector for the new settings and
        // redraws the frame.
        SetEhogramBitmapSize(bitmap_w, bitmap_h);
        if (dac_prop != null) dac_prop.SetCurveColours();
        // Gate colours need the gate data, so they wait until the parameter block has been loaded.
        if (gate_prop != null && dev_par.par_loaded) gate_prop.SetStrobCol();
        ApplyGateNumber();
        UpdateEnvelopeUi();
        UpdateReadouts();
    }

    private void SaveDisplayPrefs() {
        SharedPreferences.Editor ed = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        OscProp.ToEditor(ed);
        ind_prop.ToEditor(ed);
        save_result.ToEditor(ed);
        // One editor carries all three objects, so they are written together; apply saves in the
        // background.
        ed.apply();
    }

    /** Draws the current frame now. */
    void RedrawEhogramNow() {
        // Until SetupPlotter has set a size there is no bitmap, and nothing is drawn.
        if (eho_plotter.bitmap == null) return;
        eho_plotter.PlotEhogaram(dev_par, ehogram_data, ehogr_envelop, dgs_plot_data, eho_collector);
        if (ehogram_view != null) ehogram_view.invalidate();
    }

    EhogrammPlotter GetEhoPlotterForSim() {
        return eho_plotter;
    }

    IndicatorProperties IndProp() {
        return ind_prop;
    }

    EhogramData getEhogram() {
        return ehogram_data;
    }

    long getEhogramFrameCounter() {
        return frame_counter;
    }

    long getEhogramLastFrameTsMs() {
        return last_frame_ts_ms;
    }

    int GetConnectionState() {
        return currState;
    }

    // ==== Controls ====

    private void SetupControls() {
        mode_selector = findViewById(R.id.mode_selector);
        mode_adapter = new HighlightedSpinnerAdapter(this, R.layout.setting_name2);
        mode_adapter.setDropDownViewResource(R.layout.setting_name);
        if (mode_selector != null) {
            mode_selector_bg = mode_selector.getBackground();
            mode_selector.setAdapter(mode_adapter);
            mode_selector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Selections made in code by SelectMenuRow also arrive here; OnMenuRowSelected
                    // returns early when the row is the tab already shown.
                    OnMenuRowSelected(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        OnClick(R.id.imageButtonFreeze, v -> ToggleFreeze());
        OnClick(R.id.imageButtonOgib, v -> {
            // The scenario hears of the toggle after the state has changed, so it reads the new
            // state.
            SetOgibState(!ehogr_envelop.enabled);
            if (scen_prov != null) scen_prov.OgibStateToggled(ehogr_envelop.enabled);
        });
        OnClick(R.id.imageButtonSave, v -> StartSaveResult());
        OnClick(R.id.buttonAuto80, v -> Auto80());
        View auto80 = findViewById(R.id.buttonAuto80);
        // A long press only shows the Auto 80 % hint; it does not run it.
        if (auto80 != null) auto80.setOnLongClickListener(v -> {
            Toast.makeText(this, R.string.s_auto80_hint, Toast.LENGTH_LONG).show();
            return true;
        });
        OnClick(R.id.buttonClrPeak, v -> ClearPeak());
        OnClick(R.id.StatusIcon, v -> StartPropertiesAction());
        OnClick(R.id.connect_button, v -> {
            // The button connects only when there is no link; while connecting or connected a tap
            // does nothing.
            if (currState == 0) Connect();
        });
        OnClick(R.id.auto_setup_button, v -> AutoSetupByThickness());
        // Turning B-scan on also turns amplitude scan off, and the amplitude button always passes
        // false for B-scan, so the two modes are never on together.
        OnClick(R.id.button_b_scan_mode, v -> SetScanModes(!OscProp.B_scan_mode, false));
        OnClick(R.id.button_ampl_scan_mode, v -> SetScanModes(false, !OscProp.Ampl_scan_mode));
        for (int i = 0; i < GATE_IDS.length; i++) {
            final int gate = i;
            View g = findViewById(GATE_IDS[i]);
            if (g == null) continue;
            // A tap selects a gate; a long press opens the menu that sets how many gates are in
            // use.
            g.setOnClickListener(v -> SelectGate(gate));
            g.setOnLongClickListener(v -> {
                ShowGateNumberMenu(v);
                return true;
            });
        }

        Spinner env_mode = findViewById(R.id.envelope_mode_spinner);
        if (env_mode != null) {
            ArrayAdapter<String> a = new ArrayAdapter<>(this, R.layout.setting_name2);
            a.setDropDownViewResource(R.layout.setting_name);
            a.add(getString(R.string.s_envelope_mode_fill_peak));
            a.add(getString(R.string.s_envelope_mode_fill));
            a.add(getString(R.string.s_envelope_mode_peak));
            env_mode.setAdapter(a);
            // The spinner opens on the saved envelope mode, mapped to its list position.
            env_mode.setSelection(EhogramProperties.EnvelopeModeToListPos(OscProp.envelopeDisplayMode));
            env_mode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Choosing the mode already set changes nothing; this also absorbs the first
                    // selection event the spinner fires after setSelection.
                    int mode = EhogramProperties.EnvelopeModeFromListPos(position);
                    if (mode == OscProp.envelopeDisplayMode) return;
                    OscProp.envelopeDisplayMode = mode;
                    SaveDisplayPrefs();
                    UpdateEnvelopeUi();
                    RedrawEhogramNow();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        CompoundButton linked = findViewById(R.id.gate_linked);
        if (linked != null) linked.setOnCheckedChangeListener((b, on) -> {
            // Shown state written back by ApplyGateNumber equals the parameter: nothing to send.
            if (on == GatesLinked()) return;
            // Bit 1 of on_strb_link is the link flag; XOR flips it, and change bit 0x1000 sends
            // the whole link block.
            CurrUs().on_strb_link ^= 2;
            dev_par.change_flag |= 0x1000;
            AfterEdit();
        });
        // The seek bar and the +/- buttons step whatever field was focused last.
        SetupLeftControl();
    }

    private void OnClick(int id, View.OnClickListener l) {
        View v = findViewById(id);
        if (v != null) v.setOnClickListener(l);
    }

    private void SetText(int id, String text) {
        TextView t = findViewById(id);
        if (t != null) t.setText(text);
    }

    private void UpdateConnectionUi() {
        String s;
        if (currState == 3) s = "Подключено";
        else if (currState == 2) s = "Подключение…";
        else s = "Нет связи";
        // In the sample role the state text is replaced by the client being served, or by a
        // waiting text.
        if (sim_role == SimRole.SAMPLE) s = sample_client != null
                ? getString(R.string.sim_sample_status_connected_ip, sample_client) : getString(R.string.sim_sample_status_waiting);
        // In the flaw-detector role the device address is appended once the UDP link has one.
        if (sim_role == SimRole.DEFECTOSCOPE && conn instanceof UDPConnectionService
                && ((UDPConnectionService) conn).GetIPaddr() != null)
            s += " " + ((UDPConnectionService) conn).GetIPaddr();
        SetText(R.id.connect_button, s);
    }

    /** Shows the envelope button state and the envelope mode badge. */
    private void UpdateEnvelopeUi() {
        View b = findViewById(R.id.imageButtonOgib);
        if (b instanceof ImageView)
            ((ImageView) b).setImageResource(ehogr_envelop.enabled ? R.drawable.ogib_on : R.drawable.ogib_off);
        TextView badge = findViewById(R.id.textOgibModeBadge);
        if (badge != null) {
            badge.setVisibility(ehogr_envelop.enabled ? View.VISIBLE : View.GONE);
            // Stored modes out of range are clamped first; any mode other than fill-only and
            // peak-only shows the fill-and-peak badge.
            int mode = EhogramProperties.ClampEnvelopeDisplayMode(OscProp.envelopeDisplayMode);
            badge.setText(mode == EhogramProperties.ENVELOPE_MODE_FILL_ONLY ? R.string.s_envelope_badge_fill
                    : mode == EhogramProperties.ENVELOPE_MODE_PEAK_ONLY ? R.string.s_envelope_badge_peak
                    : R.string.s_envelope_badge_fill_peak);
        }
    }

    /** Envelope on or off; the envelope starts empty. */
    void SetOgibState(boolean on) {
        // The envelope is cleared whenever it changes state, so switching it on always starts from
        // an empty trace; setting the current state only refreshes the button and badge.
        if (ehogr_envelop.enabled != on) {
            ehogr_envelop.enabled = on;
            ehogr_envelop.Clear_arr();
            if (tvg_prop != null) tvg_prop.onEnvelopeStateChanged(on);
        }
        UpdateEnvelopeUi();
        RedrawEhogramNow();
    }

    /** Shows or hides the exit point mark of the probe in the scene view. */
    void SetProbeExitMarkVisible(boolean visible) {
        if (scene_ctrl != null) scene_ctrl.SetExitMarkVisible(visible);
    }

    private void ToggleFreeze() {
        dev_par.freeze_mode = !dev_par.freeze_mode;
        if (dev_par.freeze_mode) {
            // The copy is what protocols print while the screen is frozen: SaveProtocol and
            // PlotScenarioProtocolToFile take it over dev_par, so edits after freezing leave the
            // printed settings unchanged.
            freeze_dev_par = new DeviceParams();
            DeviceParamsState.CopySettings(freeze_dev_par, dev_par);
            // The key, key data, device number and loaded flag are assigned separately after
            // CopySettings.
            freeze_dev_par.privateKey = dev_par.privateKey;
            freeze_dev_par.key_data = dev_par.key_data;
            freeze_dev_par.device_number = dev_par.device_number;
            freeze_dev_par.par_loaded = dev_par.par_loaded;
        } else {
            freeze_dev_par = null;
        }
        View b = findViewById(R.id.imageButtonFreeze);
        if (b != null) {
            b.setSelected(dev_par.freeze_mode);
            // Half transparency marks the frozen state on the button.
            b.setAlpha(dev_par.freeze_mode ? 0.5f : 1f);
        }
    }

    private void ClearPeak() {
        // Clears every peak store at once: the envelope, the scan collector, the TVG panel's
        // tracker and, through clean_max_val, the scenario's maximum.
        ehogr_envelop.Clear_arr();
        eho_collector.Reset();
        if (tvg_prop != null) tvg_prop.resetPeakTrackerGuarded("clear peak");
        if (scen_prov != null) scen_prov.clean_max_val = true;
        RedrawEhogramNow();
    }

    /** B-scan and amplitude-scan modes exclude each other. */
    private void SetScanModes(boolean b_scan, boolean ampl_scan) {
        OscProp.B_scan_mode = b_scan;
        // If both are requested, B-scan wins and amplitude scan stays off.
        OscProp.Ampl_scan_mode = ampl_scan && !b_scan;
        SaveDisplayPrefs();
        ApplyDisplaySettings();
    }

    private void StartPropertiesAction() {
        if (LessonBlocks(AbstractScenario.ScenarioAction.PROPERTIES)) return;
        // Display and indicator settings go to PropertiesActivity in one bundle and come back
        // under REQUEST_PROPERTIES.
        Bundle b = new Bundle();
        OscProp.ToBundle(b);
        ind_prop.ToBundle(b);
        Intent i = new Intent(this, PropertiesActivity.class);
        i.putExtra(PropertiesActivity.ACTION_PROPERTIES_SET, b);
        startActivityForResult(i, REQUEST_PROPERTIES);
    }

    // ==== Menu tabs ====

    private boolean CompactMenu() {
        // The practice flag of the intent also makes the menu compact, with no version,
        // geolocation, other or report rows.
        return getIntent().getBooleanExtra("practice_mode", false);
    }

    private int MenuLessonCode() {
        // The lesson number filters the visible tabs in MenuTabs; 0 when the intent does not carry
        // one.
        return getIntent().getIntExtra("lesson_number", 0);
    }

    private boolean HasAws() {
        // Bit 1 of par_version marks an AWS-capable device and bit 2 (HasDgs) a DGS-capable one.
        // Both come with the parameter block, so until it arrives the AWS and DGS tabs and change
        // bits are off.
        return (dev_par.par_version & 2) != 0;
    }

    private boolean HasDgs() {
        return (dev_par.par_version & 4) != 0;
    }

    /** Refills the menu: the tabs of the device, then version, geolocation, other and report rows. */
    void RebuildModeAdapter() {
        if (mode_adapter == null) return;
        boolean compact = CompactMenu();
        mode_adapter.clear();
        // The same compact, lesson, AWS and DGS arguments go to every MenuTabs call, so positions
        // and rows always agree.
        for (MenuTab t : MenuTabs.VisibleTabs(compact, MenuLessonCode(), HasAws(), HasDgs()))
            mode_adapter.add(getString(t.TitleRes()));
        if (!compact) {
            mode_adapter.add(getString(R.string.version));
            // The geolocation row exists only after command 58 gave a version. SelectMenuRow and
            // SelectionCodeAt get device_version != null so they count rows the same way.
            if (device_version != null) mode_adapter.add(getString(R.string.get_gnns_coord));
            mode_adapter.add(getString(R.string.s_other_functions));
            boolean report_on = report_proc != null && report_proc.ScenarioState();
            // The report row's text starts or ends the control scenario, following its current
            // state.
            mode_adapter.add(getString(report_on ? R.string.controlling_scen_end : R.string.controlling_scen_start));
        }
        mode_adapter.notifyDataSetChanged();
        // Refilling can shift rows, so the selection is set again afterwards.
        SelectMenuRow();
    }

    /** Puts the menu on the row of what is shown now. */
    private void SelectMenuRow() {
        // Before the adapter has rows there is nothing to select.
        if (mode_selector == null || mode_adapter == null || mode_adapter.getCount() == 0) return;
        int pos;
        if (other_shown)
            pos = MenuTabs.MenuItemPosition(MenuTabs.MENU_OTHER_ITEM, CompactMenu(), MenuLessonCode(),
                    HasAws(), HasDgs(), device_version != null);
        else
            pos = MenuTabs.PositionOf(curr_menu_tab, CompactMenu(), MenuLessonCode(), HasAws(), HasDgs());
        // setSelection is called only on a change, because it fires onItemSelected and so
        // re-enters OnMenuRowSelected.
        if (pos >= 0 && pos < mode_adapter.getCount() && mode_selector.getSelectedItemPosition() != pos)
            mode_selector.setSelection(pos);
    }

    private void OnMenuRowSelected(int position) {
        boolean compact = CompactMenu();
        // A tab row gives a tab; any other row gives null and is decoded into a menu item code
        // below.
        MenuTab tab = MenuTabs.TabAt(position, compact, MenuLessonCode(), HasAws(), HasDgs());
        if (tab != null) {
            // Re-selecting the shown tab, which SelectMenuRow's own setSelection can cause, does
            // nothing.
            if (tab == curr_menu_tab && !other_shown) return;
            ShowMenuTab(tab);
            // The tab code is stored, and onCreate opens the same tab next time.
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putInt(PREF_MENU_CODE, tab.Code()).apply();
            if (scen_prov != null && scen_prov.current_scenario != null)
                scen_prov.current_scenario.OnMenuTabSelected(tab);
            return;
        }
        int code = MenuTabs.SelectionCodeAt(position, compact, MenuLessonCode(), HasAws(), HasDgs(),
                device_version != null);
        if (code == MenuTabs.MENU_OTHER_ITEM) {
            // Other functions are not reopened; when a lesson blocks them, control falls through
            // to SelectMenuRow, which puts the selector back on the shown tab.
            if (other_shown) return;
            if (!LessonBlocks(AbstractScenario.ScenarioAction.OTHER_MENU)) {
                ShowOtherPanel();
                return;
            }
        } else if (code == MenuTabs.MENU_VERSION_ITEM) {
            ShowVersions();
        } else if (code == MenuTabs.MENU_GEOLOCATION_ITEM) {
            StartGeolocation();
        } else if (code == MenuTabs.MENU_SCENARIO_ITEM && report_proc != null) {
            if (report_proc.ScenarioState()) report_proc.EndScenario(true);
            else report_proc.RestartScenario();
        }
        // Version, geolocation and report rows are actions, not pages: afterwards the selector
        // returns to the row of what is shown.
        SelectMenuRow();
    }

    /** Shows the container of a tab and hides the others. */
    void ShowMenuTab(MenuTab tab) {
        if (tab == null) return;
        curr_menu_tab = tab;
        other_shown = false;
        for (MenuTab t : MenuTab.values()) {
            View c = findViewById(t.ContainerId());
            if (c != null) c.setVisibility(t == tab ? View.VISIBLE : View.GONE);
        }
        // The TVG tab shows the DAC curve page instead while DAC is on.
        boolean ark = dev_par.par_dop.ark.on_ark != 0;
        View dac = findViewById(R.id.dac_tab);
        View tvg = findViewById(R.id.tvg_tab);
        if (dac != null) {
            dac.setVisibility(tab == MenuTab.TVG && ark ? View.VISIBLE : View.GONE);
            // The DAC page replaces the TVG page only on the TVG tab with ARK on; otherwise the
            // loop above has already set the TVG container visible.
            if (tvg != null && tab == MenuTab.TVG && ark) tvg.setVisibility(View.GONE);
        }
        View other = findViewById(R.id.top_other_tab);
        if (other != null) other.setVisibility(View.GONE);
        // The plotter marks TVG points for editing on the TVG tab, and DAC points only on the DAC
        // page with level 0 selected.
        eho_plotter.vrch_editing = tab == MenuTab.TVG;
        eho_plotter.dac_editing = tab == MenuTab.TVG && ark && dev_par.par_dop.ark.curr_lev == 0;
        RedrawEhogramNow();
    }

    private void ShowOtherPanel() {
        View other = findViewById(R.id.top_other_tab);
        // Without the other-functions container nothing is hidden and other_shown stays as it was.
        if (other == null) return;
        for (MenuTab t : MenuTab.values()) {
            View c = findViewById(t.ContainerId());
            if (c != null) c.setVisibility(View.GONE);
        }
        View dac = findViewById(R.id.dac_tab);
        if (dac != null) dac.setVisibility(View.GONE);
        other.setVisibility(View.VISIBLE);
        other_shown = true;
        // Null tab: OnMenuRowSelected then treats any tab row as a change, and CurrentMenuTab
        // reports no tab.
        curr_menu_tab = null;
        eho_plotter.vrch_editing = false;
        eho_plotter.dac_editing = false;
    }

    /** The tab shown now, null while the other-functions page is open. */
    MenuTab CurrentMenuTab() {
        return curr_menu_tab;
    }

    void OpenMenuTabForLesson(MenuTab tab) {
        // Shows the tab and moves the selector onto its row, so the menu matches what the lesson
        // opened.
        ShowMenuTab(tab);
        SelectMenuRow();
    }

    /** Marks the menu row of a tab (null removes the mark). */
    void HighlightMenuTab(MenuTab tab) {
        if (mode_adapter == null) return;
        // A null tab gives position -1, which clears the row mark and restores the selector's own
        // background.
        int pos = tab == null ? -1
                : MenuTabs.PositionOf(tab, CompactMenu(), MenuLessonCode(), HasAws(), HasDgs());
        mode_adapter.setHighlightedPosition(pos);
        if (mode_selector != null) {
            if (pos >= 0) mode_selector.setBackgroundResource(R.drawable.menu_tab_highlight);
            else mode_selector.setBackground(mode_selector_bg);
        }
    }

    /** A click on a highlighted view takes its highlight away. */
    void removeHighlightOnClick(View v) {
        // Only views framed by the lesson highlight react; when the last one is removed,
        // clearAllHighlights also takes down the frames and the menu mark.
        if (v == null || highlightedViews == null || !highlightedViews.contains(v)) return;
        highlightedViews.remove(v);
        v.clearAnimation();
        if (highlightedViews.isEmpty()) clearAllHighlights();
    }

    private void ShowVersions() {
        // A dash is shown until the device has answered command 58.
        String text = getString(R.string.version_prog) + " " + BuildConfig.VERSION_NAME + "\n"
                + getString(R.string.version_device) + " " + (device_version != null ? device_version : "—");
        new AlertDialog.Builder(this).setTitle(R.string.version).setMessage(text)
                .setPositiveButton(R.string.p_ok, null).show();
    }

    // ==== Gates ====

    private DeviceParams.par_us_t CurrUs() {
        // The indices are clamped to the array sizes, so an odd curr_tact or curr_us from the
        // device cannot throw; the edits, drags and readouts all take their transducer from here.
        DeviceParams.par_dop_t dop = dev_par.par_dop;
        int tact = Clamp(dop.curr_tact, 0, dev_par.par_trk.takts.length - 1);
        int us = Clamp(dop.curr_us, 0, dev_par.par_trk.takts[tact].uss.length - 1);
        return dev_par.par_trk.takts[tact].uss[us];
    }

    private boolean GatesLinked() {
        return (CurrUs().on_strb_link & 2) != 0;
    }

    /** Gate the edits go to: gate 0 while the gates are linked, else the current one. */
    private int CurrGate() {
        // Clamped to 0..3 for the four-gate arrays.
        return GatesLinked() ? 0 : Clamp(dev_par.par_dop.curr_strob, 0, 3);
    }

    /** Shows one gate button per gate in use, coloured, the current one marked. */
    void ApplyGateNumber() {
        DeviceParams.par_us_t us = CurrUs();
        // Linked gates show one button; otherwise num_strb is clamped to 1..4, so a count of 0
        // from the device still shows one gate.
        int n = GatesLinked() ? 1 : Clamp(us.num_strb, 1, 4);
        int cur = CurrGate();
        for (int i = 0; i < GATE_IDS.length; i++) {
            View g = findViewById(GATE_IDS[i]);
            if (g == null) continue;
            g.setVisibility(i < n ? View.VISIBLE : View.GONE);
            int col = OscProp.StrobColor[i].getColor();
            if (g instanceof GateStateRadioButton) {
                ((GateStateRadioButton) g).SetCurrentColor(col);
                ((GateStateRadioButton) g).SetState(i == cur);
            } else {
                // Plain views show the current gate in full colour and the others with alpha 0x50,
                // about a third opaque.
                g.setBackgroundColor(i == cur ? col : (col & 0x00FFFFFF) | 0x50000000);
            }
            if (g instanceof CompoundButton) ((CompoundButton) g).setChecked(i == cur);
        }
        CompoundButton linked = findViewById(R.id.gate_linked);
        // The link switch's listener compares the checked state with GatesLinked, so this
        // write-back sends nothing.
        if (linked != null) linked.setChecked(GatesLinked());
    }

    private void SelectGate(int gate) {
        // With linked gates only gate 0 is edited, so a tap just redraws the buttons; tapping the
        // current gate does the same.
        if (GatesLinked() || gate == dev_par.par_dop.curr_strob) {
            ApplyGateNumber();
            return;
        }
        // Bit 0x200 sends the new current gate; AfterEdit refreshes the gate panel and sends it.
        dev_par.par_dop.curr_strob = (byte) gate;
        dev_par.change_flag |= 0x200;
        AfterEdit();
    }

    private void ShowGateNumberMenu(View anchor) {
        PopupMenu menu = new PopupMenu(this, anchor);
        menu.inflate(R.menu.gate_number_menu);
        int[] items = {R.id.gate_number_is_1, R.id.gate_number_is_2, R.id.gate_number_is_3, R.id.gate_number_is_4};
        // Checks the current count; the item index is the count clamped to 1..4, minus one.
        MenuItem current = menu.getMenu().findItem(items[Clamp(CurrUs().num_strb, 1, 4) - 1]);
        if (current != null) current.setChecked(true);
        menu.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            // Menu item to gate count 1..4; an unknown item returns false and is left to the menu.
            int n = id == items[0] ? 1 : id == items[1] ? 2 : id == items[2] ? 3 : id == items[3] ? 4 : 0;
            if (n == 0) return false;
            DeviceParams.par_us_t us = CurrUs();
            us.num_strb = (byte) n;
            // Gates below the new count are switched on and the rest off.
            for (int i = 0; i < 4; i++) us.strb[i].on_strb = (byte) (i < n ? 1 : 0);
            // A current gate beyond the new count moves to gate 0.
            if (dev_par.par_dop.curr_strob >= n) {
                dev_par.par_dop.curr_strob = 0;
                dev_par.change_flag |= 0x200;
            }
            // A packet carries one gate's on flag: the other gates go first, each on its own.
            if (!GatesLinked() && currState == 3 && dev_par.par_loaded) {
                // Pending edits are sent first, so the per-gate packets below carry nothing else.
                SendChanges();
                // Each non-current gate is made current just long enough to build its own packet
                // with its on flag. curr_strob is then put back, and the current gate goes out
                // with the flags set below.
                int cur = dev_par.par_dop.curr_strob;
                for (int i = 0; i < 4; i++) {
                    if (i == cur) continue;
                    dev_par.par_dop.curr_strob = (byte) i;
                    DevWrite(50, BuildChangePacket(dev_par, 0x200 | 0x400));
                }
                dev_par.par_dop.curr_strob = (byte) cur;
            }
            // Bits 9, 10 and 11: current gate, its gate block and the gate count; AfterEdit sends
            // them.
            dev_par.change_flag |= 0x200 | 0x400 | 0x800;
            AfterEdit();
            return true;
        });
        menu.show();
    }

    // ==== Axis and amplitude-scan menus ====

    private void ShowAxisMenu(int menu_res) {
        if (ehogram_view == null) return;
        PopupMenu menu = new PopupMenu(this, ehogram_view);
        menu.inflate(menu_res);
        menu.setOnMenuItemClickListener(this::OnAxisMenuItem);
        menu.show();
    }

    private boolean OnAxisMenuItem(MenuItem item) {
        int id = item.getItemId();
        DeviceParams.par_dop_t dop = dev_par.par_dop;
        // Axis units are device parameters and go out with bit 24 (0x1000000); the TVG axis mode
        // and the scan and weld parts only change the display.
        if (id == R.id.axis_x_mks || id == R.id.axis_x_y_mm || id == R.id.axis_x_x_mm) {
            dop.axis_x_mode = (byte) (id == R.id.axis_x_mks ? 0 : id == R.id.axis_x_y_mm ? 1 : 2);
            dev_par.change_flag |= 0x1000000;
            AfterEdit();
        } else if (id == R.id.axis_y_persents || id == R.id.axis_y_dB) {
            dop.axis_y_mode = (byte) (id == R.id.axis_y_dB ? 1 : 0);
            dev_par.change_flag |= 0x1000000;
            AfterEdit();
        } else if (id == R.id.axis_y_vrch_absolute || id == R.id.axis_y_vrch_relative) {
            eho_plotter.vrch_relative_mode = id == R.id.axis_y_vrch_relative;
            RedrawEhogramNow();
        } else if (id == R.id.ampl_part_off) {
            SetScanModes(false, false);
        } else if (id == R.id.ampl_part_10 || id == R.id.ampl_part_25 || id == R.id.ampl_part_50
                || id == R.id.ampl_part_75) {
            // Item to the share of the plot the amplitude scan takes: 10, 25, 50 or 75 %.
            float part = id == R.id.ampl_part_10 ? 0.1f : id == R.id.ampl_part_25 ? 0.25f
                    : id == R.id.ampl_part_50 ? 0.5f : 0.75f;
            OscProp.Ampl_scan_mode = true;
            OscProp.B_scan_mode = false;
            eho_plotter.SetAmplScanPart(part);
            SaveDisplayPrefs();
            ApplyDisplaySettings();
        } else if (id == R.id.weld_simulator_part_off) {
            OscProp.Weld_simulator_mode = false;
            SaveDisplayPrefs();
            ApplyDisplaySettings();
        } else if (id == R.id.weld_simulator_part_25 || id == R.id.weld_simulator_part_33
                || id == R.id.weld_simulator_part_50 || id == R.id.weld_simulator_part_67) {
            eho_plotter.SetWeldSimulatorPart(id == R.id.weld_simulator_part_25 ? 0.25f
                    : id == R.id.weld_simulator_part_33 ? 0.33f : id == R.id.weld_simulator_part_50 ? 0.5f : 0.67f);
            ApplyDisplaySettings();
        } else {
            // Unknown items return false and are left to the popup.
            return false;
        }
        return true;
    }

    // ==== Touch editing on the A-scan ====

    private boolean OnEhogramTouch(View v, MotionEvent ev) {
        // Coordinates relative to the content area, the same frame the plotter's hit tests use.
        float x = ev.getX() - v.getPaddingLeft();
        float y = ev.getY() - v.getPaddingTop();
        // A gesture that starts in the weld simulator area belongs to the weld simulator.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
            weld_touch_active = weld_touch != null && OscProp.Weld_simulator_mode
                    && eho_plotter.IsInsideWeldSimulator(x, y);
        if (weld_touch_active) return weld_touch.onTouch(v, ev);
        // Movement under 8 dp counts as a tap; at density 2 that is 16 px.
        float slop = 8 * getResources().getDisplayMetrics().density;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                drag_x0 = x;
                drag_y0 = y;
                drag_moved = false;
                drag_len_armed = false;
                drag_kind = DRAG_NONE;
                drag_index = -1;
                // Targets are picked only with a live link and loaded parameters; without them the
                // gesture can still end as a tap.
                if (currState == 3 && dev_par.par_loaded) PickDragTarget(x, y);
                // Touching the gate armed by the previous tap makes this drag change its length.
                drag_len_armed = drag_kind == DRAG_GATE && drag_index == gate_len_armed;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Once past the slop, the gesture stays a drag even if the finger comes back.
                if (!drag_moved && Math.hypot(x - drag_x0, y - drag_y0) > slop) drag_moved = true;
                if (drag_moved && drag_kind != DRAG_NONE) ApplyDrag(x - drag_x0, y - drag_y0);
                return true;
            case MotionEvent.ACTION_UP:
                // A finished drag disarms the length and AfterEdit refreshes the panels and sends
                // what is left; the poll loop may already have sent flagged changes during the
                // drag.
                if (drag_kind != DRAG_NONE && drag_moved) {
                    gate_len_armed = -1;
                    AfterEdit();
                } else if (!drag_moved && drag_kind == DRAG_GATE && gate_len_armed != drag_index) {
                    // A tap on a gate arms its length for the next drag.
                    gate_len_armed = drag_index;
                    Toast.makeText(this, R.string.strob_len_arm_hint, Toast.LENGTH_SHORT).show();
                } else if (!drag_moved) {
                    gate_len_armed = -1;
                    OnEhogramTap(x, y);
                }
                drag_kind = DRAG_NONE;
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag keeps the values reached so far and sends them.
                if (drag_kind != DRAG_NONE && drag_moved) AfterEdit();
                drag_kind = DRAG_NONE;
                return true;
        }
        return false;
    }

    private void PickDragTarget(float x, float y) {
        DeviceParams.par_dop_t dop = dev_par.par_dop;
        DeviceParams.par_us_t us = CurrUs();
        int i;
        // In B-scan mode only gate 0 can be grabbed, and only when strobe dragging is enabled.
        if (OscProp.B_scan_mode) {
            if (touch_strobe && eho_plotter.IsInsideBEhoStrob(dev_par, x, y) == 0) {
                drag_kind = DRAG_BGATE;
                drag_start_a = us.strb[0].beg;
                drag_start_b = us.strb[0].por;
            }
            return;
        }
        // Priority: TVG point, then DAC point, then gate, then the sweep; the first hit wins.
        if (touch_vrch && (i = eho_plotter.IsInsideVRChPoint(dev_par, x, y)) >= 0) {
            drag_kind = DRAG_TVG;
            drag_index = i;
            // The grabbed TVG point becomes the current point (bit 0x2000), so the panel shows its
            // fields.
            dop.curr_pvrch = (byte) i;
            drag_start_a = us.vrch.time[i];
            drag_start_b = us.vrch.kus[i];
            dev_par.change_flag |= 0x2000;
        } else if (touch_ark && (i = eho_plotter.IsInsideDACPoint(dev_par, us.kus, x, y)) >= 0) {
            drag_kind = DRAG_DAC;
            drag_index = i;
            // The grabbed DAC point becomes the current one; it is sent with the DAC block when
            // the drag changes it.
            dop.ark.curr_p = (char) i;
            drag_start_a = dop.ark.time[i];
            drag_start_b = dop.ark.ark_val[i];
        } else if (touch_strobe && (i = eho_plotter.IsInsideStrob(dev_par, x, y)) >= 0) {
            drag_kind = DRAG_GATE;
            drag_index = i;
            // With unlinked gates the touched gate becomes current, so the drag edits it; the gate
            // panel and buttons follow at once.
            if (!GatesLinked() && dop.curr_strob != i) {
                dop.curr_strob = (byte) i;
                dev_par.change_flag |= 0x200;
                if (gate_prop != null) gate_prop.SetDeviceProperties();
                ApplyGateNumber();
            }
            drag_start_a = us.strb[i].beg;
            drag_start_b = us.strb[i].por;
            drag_start_len = us.strb[i].len;
        } else if (touch_sweep && eho_plotter.IsInsideMainOscillogramPlot(x, y)) {
            drag_kind = DRAG_SWEEP;
            drag_start_a = dop.curr_begr;
        }
    }

    private void ApplyDrag(float dx, float dy) {
        DeviceParams.par_dop_t dop = dev_par.par_dop;
        DeviceParams.par_us_t us = CurrUs();
        switch (drag_kind) {
            case DRAG_GATE: {
                DeviceParams.par_strb_t s = us.strb[drag_index];
                // The plotter converts the pixel offset into time ticks for the current sweep; the
                // new value is the start value plus that offset, clamped.
                int dh = eho_plotter.CalculateHorisontalDist(dop, us, 1, dx);
                if (drag_len_armed) {
                    // The length is kept at least 1.
                    s.len = (char) Clamp(drag_start_len + dh, 1, 65535);
                } else {
                    s.beg = (char) Clamp(drag_start_a + dh, 0, 65535);
                    // Screen y grows downward, so −dy raises the level; the level stays within
                    // 0..255.
                    s.por = (char) Clamp(drag_start_b + eho_plotter.CalculateVerticalDist(dop, us, 1, -dy), 0, 255);
                }
                dev_par.change_flag |= 0x400;
                break;
            }
            case DRAG_BGATE: {
                DeviceParams.par_strb_t s = us.strb[0];
                // Swapped axes: the vertical offset moves the begin and the horizontal one the
                // level, which falls as the finger moves right.
                s.beg = (char) Clamp(drag_start_a + eho_plotter.CalculateBEhoVerticalDist(dop, us, 1, dy), 0, 65535);
                s.por = (char) Clamp(drag_start_b - eho_plotter.CalculateBEhoHorisontalDist(dop, us, 1, dx), 0, 255);
                dev_par.change_flag |= 0x400;
                break;
            }
            case DRAG_SWEEP: {
                // Dragging right lowers the sweep begin, so the picture follows the finger; the
                // begin is clamped so the end stays within 65535.
                int begr = Clamp(drag_start_a - eho_plotter.CalculateHorisontalDist(dop, us, 1, dx), 0,
                        65535 - (dop.curr_step_r + 1) * 128);
                SetSweep(begr, dop.curr_step_r);
                break;
            }
            case DRAG_TVG: {
                us.vrch.time[drag_index] = (char) Clamp(
                        drag_start_a + eho_plotter.CalculateHorisontalDist(dop, us, 2, dx), 0, 65535);
                // The point's gain is kept low enough that it plus the base gain does not exceed
                // 84 dB.
                us.vrch.kus[drag_index] = (char) Clamp(
                        drag_start_b + eho_plotter.CalculateVerticalDist(dop, us, 2, -dy), 0, Math.max(0, 84 - us.kus));
                // A point dragged past a neighbour is pushed back into rising order.
                CheckAndCorrectAllVRChTime(us.vrch);
                // 0x12000 is bits 13 and 16: the current point and the whole curve block.
                dev_par.change_flag |= 0x12000;
                break;
            }
            case DRAG_DAC: {
                DeviceParams.par_ark_t ark = dop.ark;
                ark.time[drag_index] = (char) Clamp(
                        drag_start_a + eho_plotter.CalculateHorisontalDist(dop, us, 3, dx), 0, 65535);
                // shown is the point's screen scale, 10^((kus − ark_us)/20). Dividing the vertical
                // offset by it keeps the stored amplitude under the finger: 6 dB above the point's
                // gain gives shown ≈ 2, so a 20-step drag changes ark_val by 10.
                double shown = Math.pow(10.0, (us.kus - ark.ark_us[drag_index]) * 0.05);
                int dv = eho_plotter.CalculateVerticalDist(dop, us, 3, -dy);
                // The DAC amplitude stays within 1..255.
                ark.ark_val[drag_index] = (char) Clamp((int) Math.round(drag_start_b + dv / shown), 1, 255);
                CheckAndCorrectAllDACTime(ark);
                dev_par.change_flag |= 0x2000000;
                break;
            }
        }
        // Only redraws: the flags are sent by the poll loop or by AfterEdit when the gesture ends.
        RedrawEhogramNow();
    }

    private void OnEhogramTap(float x, float y) {
        if (OscProp.B_scan_mode) return;
        // Order of the menus: X axis; the TVG Y axis while TVG is on; the plain Y axis; then the
        // amplitude-scan area.
        if (eho_plotter.IsInsideAxisX(x, y)) ShowAxisMenu(R.menu.axis_x_menu);
        else if (eho_plotter.IsInsideAxisYvrch(x, y) && CurrUs().vrch.on_vrch != 0)
            ShowAxisMenu(R.menu.axis_y_vrch_menu);
        else if (eho_plotter.IsInsideAxisY(x, y)) ShowAxisMenu(R.menu.axis_y_menu);
        else if (eho_plotter.IsInsideAmpScan(x, y)) ShowAxisMenu(R.menu.ampl_part_menu);
    }

    // ==== Left control: +/- buttons or a spring seek bar stepping the focused parameter ====

    private void SetupLeftControl() {
        seek_bar = findViewById(R.id.seekBar);
        if (seek_bar != null) {
            // Range 0..200 with the rest position 100 in the middle. Repeats start 100 ms after
            // the touch, and releasing springs the thumb back.
            seek_bar.setMax(200);
            seek_bar.setProgress(100);
            seek_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar sb) {
                    dev_handler.removeCallbacks(seek_repeat);
                    dev_handler.postDelayed(seek_repeat, 100);
                }

                @Override
                public void onStopTrackingTouch(SeekBar sb) {
                    dev_handler.removeCallbacks(seek_repeat);
                    // Back to the middle, so the next touch starts from rest.
                    sb.setProgress(100);
                }
            });
        }
        SetupRepeatButton(R.id.seekbar_direction_minus, -1);
        SetupRepeatButton(R.id.seekbar_direction_plus, 1);
    }

    private void SetupRepeatButton(int id, final int dir) {
        View b = findViewById(id);
        if (b == null) return;
        b.setOnTouchListener((v, ev) -> {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A new press cancels any repeat still running.
                    StopRepeat();
                    v.setPressed(true);
                    repeat_view = v;
                    repeat_dir = dir;
                    repeat_count = 1;
                    // One step at once; repeats follow after DelayBeforeRepeat(1).
                    NudgeParam(edit_target, dir);
                    dev_handler.postDelayed(left_repeat, SetterRepeatSchedule.DelayBeforeRepeat(1));
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Leaving the button by more than 8 dp stops the repeat while the finger is
                    // still down.
                    if (SetterRepeatSchedule.IsOutsideButton(ev.getX(), ev.getY(), v.getWidth(), v.getHeight(),
                            8 * getResources().getDisplayMetrics().density))
                        StopRepeat();
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    StopRepeat();
                    return true;
            }
            return false;
        });
    }

    private void StopRepeat() {
        repeat_dir = 0;
        dev_handler.removeCallbacks(left_repeat);
        dev_handler.removeCallbacks(seek_repeat);
        if (repeat_view != null) repeat_view.setPressed(false);
        repeat_view = null;
    }

    private void ApplyLeftControlMode() {
        // Buttons mode only when the stored mode equals MODE_LEFT_CONTROL_BUTTONS; any other value
        // shows the seek bar.
        left_buttons_mode = TouchScreenConfig.MODE_LEFT_CONTROL_BUTTONS.equals(TouchScreenConfig.getLeftControlMode(this));
        View seek = findViewById(R.id.seekbar_control_container);
        View buttons = findViewById(R.id.buttons_control_container);
        if (seek != null) seek.setVisibility(left_buttons_mode ? View.GONE : View.VISIBLE);
        if (buttons != null) buttons.setVisibility(left_buttons_mode ? View.VISIBLE : View.GONE);
    }

    // ==== Edits of the panels ====

    private void OnInputMessage(Message msg) {
        if (msg.what == MSG_REFRESH_DONE) {
            // Each refresh posts one marker after the focus messages it caused. While a marker is
            // pending, focus changes come from the refresh, so they do not move edit_target.
            refresh_marks--;
            return;
        }
        if (msg.arg1 == 0) {
            // Only focus the user gave moves the field the left control steps.
            if (refresh_marks == 0) edit_target = msg.what;
            return;
        }
        // Switch messages carry the new value in arg2, text messages the typed text in obj; a null
        // text counts as empty.
        if (msg.arg1 == 1) ApplySwitch(msg.what, msg.arg2);
        else if (msg.arg1 == 3) ApplyText(msg.what, msg.obj != null ? msg.obj.toString() : "");
    }

    private void ApplySwitch(int what, int value) {
        DeviceParams.par_dop_t dop = dev_par.par_dop;
        DeviceParams.par_us_t us = CurrUs();
        // Spinners and switches also echo the state a refresh has just shown, and their first
        // selection before the parameter block arrives: that is no edit.
        if (!dev_par.par_loaded || SwitchValue(what) == value) return;
        // Each case writes its field and sets the change bit that BuildChangePacket uses for it;
        // for example 0x20000 is bit 17, the current generator.
        switch (what) {
            case 4:
                // Only transducers 0 and 1 exist in the packet, so the value is clamped to them.
                dop.curr_us = (byte) Clamp(value, 0, 1);
                dev_par.change_flag |= 0x4;
                break;
            case 131072:
                dop.curr_gen = (byte) Clamp(value, 0, 1);
                dev_par.change_flag |= 0x20000;
                break;
            case 524288:
                // Pulse length belongs to the current generator of takt 0.
                dev_par.par_trk.takts[0].gens[Clamp(dop.curr_gen, 0, 1)].len_imp = (byte) value;
                dev_par.change_flag |= 0x80000;
                break;
            case 2097152:
                dev_par.par_trk.pow_vol = (char) Clamp(value, 0, 255);
                dev_par.change_flag |= 0x200000;
                break;
            case 8388608:
                dop.rej_osc = (byte) value;
                dev_par.change_flag |= 0x800000;
                break;
            case 1028:
                // Gate switches act on the edited gate, which is gate 0 when the gates are linked.
                us.strb[CurrGate()].down_up = (byte) value;
                dev_par.change_flag |= 0x400;
                break;
            case 1029:
                us.strb[CurrGate()].vibro = (byte) value;
                dev_par.change_flag |= 0x400;
                break;
            case 16384:
                us.vrch.on_vrch = (byte) value;
                dev_par.change_flag |= 0x4000;
                break;
            case 33554433:
                dop.ark.on_ark = (byte) value;
                dev_par.change_flag |= 0x2000000;
                break;
            case 268435457:
                dop.dgs.dgs_on = (byte) value;
                dev_par.change_flag |= 0x10000000;
                break;
            case 268435459:
                dop.dgs.levelsMode = (byte) value;
                dev_par.change_flag |= 0x10000000;
                break;
            default:
                // Unknown types change nothing and trigger no refresh.
                return;
        }
        AfterEdit();
    }

    /** Value a switch message (what) stands for now, or a value no message carries. */
    private int SwitchValue(int what) {
        DeviceParams.par_dop_t dop = dev_par.par_dop;
        DeviceParams.par_us_t us = CurrUs();
        switch (what) {
            case 4: return dop.curr_us;
            case 131072: return dop.curr_gen;
            case 524288: return dev_par.par_trk.takts[0].gens[Clamp(dop.curr_gen, 0, 1)].len_imp;
            case 2097152: return dev_par.par_trk.pow_vol;
            case 8388608: return dop.rej_osc;
            case 1028: return us.strb[CurrGate()].down_up;
            case 1029: return us.strb[CurrGate()].vibro;
            case 16384: return us.vrch.on_vrch;
            case 33554433: return dop.ark.on_ark;
            case 268435457: return dop.dgs.dgs_on;
            case 268435459: return dop.dgs.levelsMode;
        }
        return Integer.MIN_VALUE;
    }

    private static Float ParseValue(String text) {
        try {
            // A comma counts as the decimal point; NaN and infinity count as unparsable.
            float v = Float.parseFloat(text.trim().replace(',', '.'));
            return Float.isNaN(v) || Float.isInfinite(v) ? null : v;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A position on the time axis typed in the current units (µs, Y mm or X mm) as 0.1 µs ticks.
     * With from_start the prism delay (and for X the probe arrow) is added, as for begins; without
     * it the value is a length. NaN when the units cannot be converted.
     */
    private float TextToTicks(float v, boolean from_start) {
        DeviceParams.par_us_t us = CurrUs();
        // Begins include the prism delay t_pr (0.01 µs) both ways, which is 0.2·t_pr ticks of 0.1
        // µs.
        float delay = from_start ? 0.2f * us.t_pr : 0f;
        switch (dev_par.par_dop.axis_x_mode) {
            case 1:
                if (dev_par.curr_cos_alpha == 0 || us.cc == 0) return Float.NaN;
                // Y in mm per tick is 0.05·0.001·cc·cos. Example: cc 3240 m/s, angle 0 and 10 mm
                // give 10 / 0.162 ≈ 61.7 ticks before the delay is added.
                return v / (dev_par.curr_cos_alpha * 0.05f * 0.001f * us.cc) + delay;
            case 2:
                if (dev_par.curr_sin_alpha == 0 || us.cc == 0) return Float.NaN;
                // X adds the probe arrow x_offs (0.1 mm) back for begins before dividing by the
                // sine.
                return (v + (from_start ? 0.1f * us.x_offs : 0f)) / (dev_par.curr_sin_alpha * 0.05f * 0.001f * us.cc) + delay;
            default:
                // µs to 0.1 µs ticks: 2.5 µs gives 25.
                return v * 10f + delay;
        }
    }

    /** Sets the sweep begin and step; the end follows as begin + (step + 1)·128. */
    private void SetSweep(int begr, int step) {
        DeviceParams.par_dop_t dop = dev_par.par_dop;
        step = Clamp(step, 0, 127);
        // The step is clamped to 0..127 first, then the begin, so the end fits 16 bits: with step
        // 7 the span is 1024 ticks and the begin is at most 64511.
        begr = Clamp(begr, 0, 65535 - (step + 1) * 128);
        dop.curr_begr = (char) begr;
        dop.curr_step_r = (byte) step;
        dop.curr_endr = (char) (begr + (step + 1) * 128);
        // 0x60 is bits 5 and 6: the begin, and the end with the step.
        dev_par.change_flag |= 0x60;
    }

    private void ApplyText(int what, String text) {
        switch (what) {
            // Calibration fields parse their own text and refresh themselves, so they skip the
            // common parsing and AfterEdit.
            case 1342177281: calib_prop.setThickness1FromText(text); return;
            case 1342177282: calib_prop.setThickness2FromText(text); return;
            case 1342177283: calib_prop.setAngleDiameterFromText(text); return;
            case 1342177284: calib_prop.setAngleDepthFromText(text); return;
        }
        Float parsed = ParseValue(text);
        if (parsed == null) {
            // An unparsable entry still refreshes, which puts the stored value back into the
            // field.
            AfterEdit();
            return;
        }
        float v = parsed;
        DeviceParams.par_dop_t dop = dev_par.par_dop;
        DeviceParams.par_us_t us = CurrUs();
        switch (what) {
            case 16:
                // Gain in whole dB, 0..84.
                us.kus = (char) Clamp(Math.round(v), 0, 84);
                dev_par.change_flag |= 0x10;
                break;
            case 32: {
                float t = TextToTicks(v, true);
                // An entry the current units cannot convert is ignored.
                if (!Float.isNaN(t)) SetSweep(Math.round(t), dop.curr_step_r);
                break;
            }
            case 64: {
                float t = TextToTicks(v, true);
                // The sweep end changes only when rej_osc is 1 and the end lies after the begin.
                // The step is the fewest 128-tick blocks that reach it: begin 0 and end 1000 ticks
                // give ceil(7.8) − 1 = 7, so the end becomes 1024.
                if (dop.rej_osc == 1 && !Float.isNaN(t) && t > dop.curr_begr)
                    SetSweep(dop.curr_begr, (int) Math.ceil((t - dop.curr_begr) / 128f) - 1);
                break;
            }
            case 1025: {
                float t = TextToTicks(v, true);
                if (!Float.isNaN(t)) {
                    us.strb[CurrGate()].beg = (char) Clamp(Math.round(t), 0, 65535);
                    dev_par.change_flag |= 0x400;
                }
                break;
            }
            case 1026: {
                // A length carries no delay.
                float t = TextToTicks(v, false);
                if (!Float.isNaN(t)) {
                    us.strb[CurrGate()].len = (char) Clamp(Math.round(t), 1, 65535);
                    dev_par.change_flag |= 0x400;
                }
                break;
            }
            case 1027:
                // Percent of screen height to 0..255: 50 % gives 128.
                us.strb[CurrGate()].por = (char) Clamp(Math.round(v * 2.55f), 0, 255);
                dev_par.change_flag |= 0x400;
                break;
            case 32769: {
                // The typed depth becomes a TVG time only with a nonzero cosine and speed;
                // otherwise the entry is dropped and only the refresh runs.
                if (dev_par.curr_cos_alpha == 0 || us.cc == 0) break;
                int p = Clamp(dop.curr_pvrch, 0, 7);
                float t = 2f * (v / (dev_par.curr_cos_alpha * 0.001f * us.cc) + us.t_pr * 0.01f) - 4f;
                us.vrch.time[p] = (char) Clamp(Math.round(t), 0, 65535);
                CheckAndCorrectAllVRChTime(us.vrch);
                dev_par.change_flag |= 0x12000;
                break;
            }
            case 32770: {
                int p = Clamp(dop.curr_pvrch, 0, 7);
                // Point 0 has no gain of its own; only points 1..7 take one.
                if (p == 0) break;
                us.vrch.kus[p] = (char) Clamp(Math.round(v), 0, Math.max(0, 84 - us.kus));
                // 0xA000 is bits 13 and 15: the current point, and its time and gain.
                dev_par.change_flag |= 0xA000;
                break;
            }
            case 4194305:
                // A prism delay typed in µs is stored in 0.01 µs: 2.35 gives 235.
                us.t_pr = (char) Clamp(Math.round(v * 100f), 0, 65535);
                dev_par.change_flag |= 0x400000;
                break;
            case 4194306:
                us.cc = (char) Clamp(Math.round(v), 1, 65535);
                dev_par.change_flag |= 0x400000;
                break;
            case 4194307:
                // Angle in 0.1°, up to 90°.
                us.alpha = (char) Clamp(Math.round(v * 10f), 0, 900);
                dev_par.change_flag |= 0x400000;
                break;
            case 4194308:
                us.x_offs = (char) Clamp(Math.round(v * 10f), 0, 65535);
                dev_par.change_flag |= 0x400000;
                break;
            case 33554434: {
                DeviceParams.par_ark_t ark = dop.ark;
                int p = Clamp(ark.curr_p, 0, 127);
                // k is the mm per time step that the typed value is divided by; in Y units it
                // includes the cosine. If it is zero the entry is dropped.
                float k = 0.1f * 0.001f * us.cc * (dop.axis_x_mode == 1 ? dev_par.curr_cos_alpha : 1f);
                if (k == 0) break;
                // The stored time adds the prism delay and is doubled, the same scale as the TVG
                // times.
                ark.time[p] = (char) Clamp(Math.round(2f * (v / k + 0.1f * us.t_pr)), 0, 65535);
                CheckAndCorrectAllDACTime(ark);
                dev_par.change_flag |= 0x2000000;
                break;
            }
            case 33554435:
                // The text is first checked to fit, together with the base gain, within 84 dB; a
                // failing entry sends nothing but still refreshes.
                if (NumberFieldKeyboard.ArkValFits(text.trim().replace(',', '.'), us.kus, 84)) {
                    SetArkValueDb(v);
                    dev_par.change_flag |= 0x2000000;
                }
                break;
            case 33554436:
                if (dop.ark.curr_lev > 0) {
                    // Levels 1..3 map to array entries 0..2; level 0 has no offset field.
                    dop.ark.levels[Clamp(dop.ark.curr_lev - 1, 0, 2)] = (byte) Clamp(Math.round(v), -127, 127);
                    dev_par.change_flag |= 0x2000000;
                }
                break;
            case 67108866:
                dop.thick.thick_val = (char) Clamp(Math.round(v * 10f), 0, 65535);
                dev_par.change_flag |= 0x4000000;
                break;
            case 268435458:
                dop.dgs.curr_SE = (char) Clamp(Math.round(v * 10f), 0, 65535);
                dgs_calc.ApplySEVal();
                dev_par.change_flag |= 0x10000000;
                break;
            case 268435460:
                // KMM is stored ×10000: 0.25 gives 2500.
                dop.dgs.KMM = Math.max(0, Math.round(v * 10000f));
                dgs_calc.ApplyKMMVal();
                dev_par.change_flag |= 0x10000000;
                break;
            case 268435461:
                dop.dgs.extra_db = (char) Clamp(Math.round(v * 10f), 0, 65535);
                dgs_calc.ApplyExtraDBVal();
                dev_par.change_flag |= 0x10000000;
                break;
        }
        // Every numeric path ends here, even when nothing was changed, so the panels show the
        // stored values again.
        AfterEdit();
    }

    /** Current DAC point at value db: whole dB go to the point gain, the rest to its amplitude. */
    private void SetArkValueDb(double db) {
        DeviceParams.par_ark_t ark = dev_par.par_dop.ark;
        int kus = CurrUs().kus;
        int p = Clamp(ark.curr_p, 0, 127);
        // The whole-dB part (truncated toward zero) goes to the point gain, clamped so the gain
        // plus kus stays in range. Example: db 6.3 and kus 40 give step 6, ark_us 46 and ark_val
        // 10^(−0.3/20)·255 ≈ 246.
        int step = Clamp((int) db, -kus, 84);
        ark.ark_us[p] = (char) Clamp(step + kus, 0, 255);
        // The amplitude is kept at least 1, so the dB read back by NudgeParam stays finite.
        ark.ark_val[p] = (char) Clamp((int) (Math.pow(10.0, -((db - step) / 20.0)) * 255.0), 1, 255);
    }

    /** One step of the left control on a parameter (by its message type). */
    void NudgeParam(int what, int dir) {
        DeviceParams.par_dop_t dop = dev_par.par_dop;
        DeviceParams.par_us_t us = CurrUs();
        switch (what) {
            case 16:
                // In buttons mode the gain moves by the indicator's button step (at least 1); the
                // seek bar moves it by 1 dB.
                us.kus = (char) Clamp(us.kus + dir * (left_buttons_mode ? Math.max(1, ind_prop.ButtonAmplifStep) : 1), 0, 84);
                dev_par.change_flag |= 0x10;
                break;
            case 32:
                // The sweep begin moves 10 ticks (1 µs) per step; a step on the end field changes
                // it by one 128-tick block.
                SetSweep(dop.curr_begr + dir * 10, dop.curr_step_r);
                break;
            case 64:
                SetSweep(dop.curr_begr, dop.curr_step_r + dir);
                break;
            case 1025:
                // Gates move 5 ticks per step in begin and length, and 3 of 255 in level.
                us.strb[CurrGate()].beg = (char) Clamp(us.strb[CurrGate()].beg + dir * 5, 0, 65535);
                dev_par.change_flag |= 0x400;
                break;
            case 1026:
                us.strb[CurrGate()].len = (char) Clamp(us.strb[CurrGate()].len + dir * 5, 1, 65535);
                dev_par.change_flag |= 0x400;
                break;
            case 1027:
                us.strb[CurrGate()].por = (char) Clamp(us.strb[CurrGate()].por + dir * 3, 0, 255);
                dev_par.change_flag |= 0x400;
                break;
            case 32769: {
                int p = Clamp(dop.curr_pvrch, 0, 7);
                us.vrch.time[p] = (char) Clamp(us.vrch.time[p] + dir, 0, 65535);
                CheckAndCorrectAllVRChTime(us.vrch);
                dev_par.change_flag |= 0x12000;
                break;
            }
            case 32770: {
                int p = Clamp(dop.curr_pvrch, 0, 7);
                // Point 0 has no gain; returning here also skips the refresh.
                if (p == 0) return;
                us.vrch.kus[p] = (char) Clamp(us.vrch.kus[p] + dir, 0, Math.max(0, 84 - us.kus));
                dev_par.change_flag |= 0xA000;
                break;
            }
            case 4194305:
                us.t_pr = (char) Clamp(us.t_pr + dir, 0, 65535);
                dev_par.change_flag |= 0x400000;
                break;
            case 4194306:
                // Sound speed moves 10 m/s per step.
                us.cc = (char) Clamp(us.cc + dir * 10, 1, 65535);
                dev_par.change_flag |= 0x400000;
                break;
            case 4194307:
                us.alpha = (char) Clamp(us.alpha + dir, 0, 900);
                dev_par.change_flag |= 0x400000;
                break;
            case 4194308:
                us.x_offs = (char) Clamp(us.x_offs + dir, 0, 65535);
                dev_par.change_flag |= 0x400000;
                break;
            case 33554434: {
                DeviceParams.par_ark_t ark = dop.ark;
                int p = Clamp(ark.curr_p, 0, 127);
                ark.time[p] = (char) Clamp(ark.time[p] + dir * 10, 0, 65535);
                CheckAndCorrectAllDACTime(ark);
                dev_par.change_flag |= 0x2000000;
                break;
            }
            case 33554435: {
                DeviceParams.par_ark_t ark = dop.ark;
                int p = Clamp(ark.curr_p, 0, 127);
                // The point's present value in dB is rebuilt from its amplitude and gain offset,
                // then moved by 0.5 dB: ark_val 246 at ark_us 46 with kus 40 reads as 6.3 dB and
                // goes to 6.8.
                double db = 20.0 * Math.log10(255.0 / Math.max(1, (int) ark.ark_val[p])) + (ark.ark_us[p] - us.kus);
                SetArkValueDb(db + dir * 0.5);
                dev_par.change_flag |= 0x2000000;
                break;
            }
            case 33554436:
                // Level 0 has no offset, so the step is ignored without a refresh.
                if (dop.ark.curr_lev <= 0) return;
                int l = Clamp(dop.ark.curr_lev - 1, 0, 2);
                dop.ark.levels[l] = (byte) Clamp(dop.ark.levels[l] + dir, -127, 127);
                dev_par.change_flag |= 0x2000000;
                break;
            case 67108866:
                dop.thick.thick_val = (char) Clamp(dop.thick.thick_val + dir, 0, 65535);
                dev_par.change_flag |= 0x4000000;
                break;
            case 268435458:
                dop.dgs.curr_SE = (char) Clamp(dop.dgs.curr_SE + dir, 0, 65535);
                dgs_calc.ApplySEVal();
                dev_par.change_flag |= 0x10000000;
                break;
            case 268435460:
                dop.dgs.KMM = Math.max(0, dop.dgs.KMM + dir);
                dgs_calc.ApplyKMMVal();
                dev_par.change_flag |= 0x10000000;
                break;
            case 268435461:
                dop.dgs.extra_db = (char) Clamp(dop.dgs.extra_db + dir, 0, 65535);
                dgs_calc.ApplyExtraDBVal();
                dev_par.change_flag |= 0x10000000;
                break;
            // Calibration fields step in tenths inside their panel, which refreshes itself, so
            // AfterEdit is not called.
            case 1342177281: calib_prop.nudgeThickness1Tenths(dir); return;
            case 1342177282: calib_prop.nudgeThickness2Tenths(dir); return;
            case 1342177283: calib_prop.nudgeAngleDiameterTenths(dir); return;
            case 1342177284: calib_prop.nudgeAngleDepthTenths(dir); return;
            default:
                return;
        }
        AfterEdit();
    }

    /** After an edit of dev_par: refresh the screen and send the change. */
    private void AfterEdit() {
        // Order matters: cos and sin first, since the panels and readouts use them; then the
        // refresh; then the send, which clears change_flag.
        UpdateAlpha();
        RefreshAfterChange();
        SendChanges();
    }

    private void UpdateAlpha() {
        // alpha is in 0.1°: 450 gives 45°, with cos and sin ≈ 0.707.
        double a = Math.toRadians(CurrUs().alpha * 0.1);
        dev_par.curr_cos_alpha = (float) Math.cos(a);
        dev_par.curr_sin_alpha = (float) Math.sin(a);
    }

    /** Writes dev_par into every panel (object depth view first, set in onCreate). */
    void SetAllDeviceProperties() {
        // The counter rises before the panels fire their focus messages, and the marker below
        // brings it down after them.
        refresh_marks++;
        // The form as drawn now; PollDevice compares against it to find writes made straight into
        // dev_par.
        shown_form = ParamsForm();
        try {
            gen_prop.SetDeviceProperties();
            scan_prop.SetDeviceProperties();
            probe_prop.SetDeviceProperties();
            calib_prop.SetDeviceProperties();
            obj_prop.SetDeviceProperties();
            gate_prop.SetDeviceProperties();
            tvg_prop.SetDeviceProperties();
            dac_prop.SetDeviceProperties();
            dac_prop.ApplyCurveNumber();
            aws_prop.SetDeviceProperties();
            dgs_prop.SetDeviceProperties();
            sett_prop.SetDeviceProperties();
            ApplyGateNumber();
        } finally {
            // In finally, so a panel that throws cannot leave refresh_marks above 0, which would
            // stop focus from moving edit_target.
            inputHandler.sendEmptyMessage(MSG_REFRESH_DONE);
        }
    }

    private byte[] ParamsForm() {
        // The whole parameter block in binary form, used only to compare whole states.
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(DeviceParams.FORM_LENGTH);
        dev_par.ToArrayStream(out);
        return out.toByteArray();
    }

    /** Refresh after a load or change: panels, DGS curves, the shared snapshot and the modes. */
    private void RefreshAfterChange() {
        SetAllDeviceProperties();
        RecalcDGS();
        // The shared snapshot is updated before the modes react, so they see the same state as the
        // rest of the app.
        InstrumentStateRepository.getInstance(this).updateFrom(dev_par);
        OnSettingsAppliedForModes();
        RedrawEhogramNow();
    }

    private void RecalcDGS() {
        // Devices without DGS skip the calculator.
        if (!HasDgs()) return;
        // ApplySEVal rebuilds the table and the curves when DGS is on and calibrated.
        if (dgs_calc.ApplySetings()) dgs_calc.ApplySEVal();
    }

    // ==== Connection ====

    /** Starts the link of the simulator flavour by the phone's role (SimRole). */
    private void Connect() {
        // A reconnect tears the old link down first, so there is only ever one link and one UDP
        // server.
        Disconnect();
        sim_role = SimRole.Read(this);
        if (sim_role == SimRole.DEFECTOSCOPE) {
            UDPConnectionService udp = ConnectionSourceFactory.CreateUDP(dev_handler, 1);
            conn = udp;
            defecto_net = new SimDefectoNet(this);
            defecto_net.onSessionStart();
            // The address to try, or null when none is known.
            String ip = defecto_net.pickDeviceIp(null);
            if (ip == null) {
                // No gateway and no saved address: ask for one.
                Intent i = new Intent(this, IPsetActivity.class);
                i.putExtra("ip_address", "");
                startActivityForResult(i, IPsetActivity.REQUEST_IP_ADDRESS);
            } else {
                udp.SetIPaddr(ip);
                currState = 2;
                // State 2 until the link reports its own state on dev_handler.
                udp.start();
            }
        } else {
            sim_core = ConnectionSourceFactory.CreateSimulator(dev_handler);
            sim_core.SetRole(sim_role);
            // The simulated device's memory is kept in the app's preferences through
            // SimDeviceMemoryPrefs.
            sim_core.SetMemory(SimDeviceMemory.ForScreen(sim_role, false, false, false, false,
                    new SimDeviceMemoryPrefs(this)));
            // The scene is attached before connecting, so the first frames already come from it.
            AttachSceneFrameSource(sim_core);
            conn = sim_core;
            if (sim_role == SimRole.SAMPLE) {
                udp_server = new SimUdpServer(sim_core, dev_handler);
                // The served client's host appears in the status text; it is null while no client
                // is connected.
                udp_server.setClientStatusListener((connected, host) -> {
                    sample_client = connected ? host : null;
                    UpdateConnectionUi();
                });
                udp_server.start();
            }
            // connect() only posts the state; the screen counts as connecting from now on.
            currState = 2;
            sim_core.connect();
        }
        UpdateConnectionUi();
    }

    /**
     * The scene's frame source joins the simulated device (SetOscFrameSource); without a scene the
     * simulator answers with its fixed frame.
     */
    private void AttachSceneFrameSource(SimulatorConnectionService core) {
        if (scene_ctrl != null) scene_ctrl.SetSimulator(core);
    }

    private void Disconnect() {
        // The scene stops feeding frames before the link goes away.
        if (scene_ctrl != null) scene_ctrl.SetSimulator(null);
        if (udp_server != null) udp_server.stop();
        udp_server = null;
        if (conn != null) conn.stop();
        conn = null;
        sim_core = null;
        if (defecto_net != null) defecto_net.onSessionStop();
        defecto_net = null;
        // Queued commands belonged to the old link; dropping them and the busy mark lets the next
        // link start clean.
        dev_queue.clear();
        dev_busy = false;
    }

    private void DevRead(int cmd) {
        dev_queue.add(new DevCmd(false, cmd, null));
        PumpDevice();
    }

    private void DevWrite(int cmd, byte[] data) {
        dev_queue.add(new DevCmd(true, cmd, data));
        PumpDevice();
    }

    /** Issues the next queued command when none is waiting for its reply. */
    private void PumpDevice() {
        // Nothing goes out without a link in state 3; queued commands wait.
        if (conn == null || currState != 3) return;
        long now = SystemClock.uptimeMillis();
        // A command unanswered for COMMAND_TIMEOUT_MS is given up: with busy since t, a pump at
        // t+999 waits and one at t+1000 sends the next command.
        if (dev_busy && now - dev_busy_since < COMMAND_TIMEOUT_MS) return;
        dev_busy = false;
        DevCmd c = dev_queue.poll();
        if (c == null) return;
        dev_busy = true;
        dev_busy_since = now;
        dev_busy_cmd = c.cmd;
        if (c.write) {
            // A failed write frees the queue at once; reads wait for their reply or the timeout.
            if (!conn.PutDataToDevice(c.cmd, c.data)) dev_busy = false;
        } else {
            conn.GetDataFromDevice(c.cmd);
        }
    }

    /** One pass of the poll loop: pending changes, then the next frame, then the queue. */
    private void PollDevice() {
        if (conn == null || currState != 3) return;
        // curr_mode 57 marks a changed probe name that still has to be sent.
        if (dev_par.par_loaded && (dev_par.change_flag != 0 || dev_par.curr_mode == 57)) {
            SendChanges();
            // Changes written straight into dev_par (scenarios, panels) are shown once; a panel
            // that only re-selects what it shows changes nothing and gets no refresh.
            if (!Arrays.equals(shown_form, ParamsForm())) {
                SetAllDeviceProperties();
                RecalcDGS();
                OnSettingsAppliedForModes();
                RedrawEhogramNow();
            }
        }
        // A frame request is added only when the queue is idle, so frames never crowd out edits;
        // freezing and pausing stop them.
        if (!dev_busy && dev_queue.isEmpty() && dev_par.par_loaded && !dev_par.freeze_mode && !paused)
            dev_queue.add(new DevCmd(false, 44, null));
        PumpDevice();
    }

    /** Sends the flagged parameters as command 50 (and a changed probe name as 57). */
    void SendChanges() {
        if (conn == null || currState != 3 || !dev_par.par_loaded) return;
        // 0x1FEFFFFF keeps bits 0..28 except bit 20. Bit 27 (AWS) and bit 28 (DGS) are then
        // dropped for devices without those capabilities.
        int flags = dev_par.change_flag & 0x1FEFFFFF;
        if ((dev_par.par_version & 2) == 0) flags &= ~(1 << 27);
        if ((dev_par.par_version & 4) == 0) flags &= ~(1 << 28);
        // Cleared before queueing, so flags set while the packets wait go out on the next call.
        dev_par.change_flag = 0;
        boolean sent = false;
        if (flags != 0) {
            // The device picks the gate of bit 10 with the link state it had before this packet,
            // so a link change goes first, on its own.
            if ((flags & 0x1400) == 0x1400) {
                // The link change and the other fields go first; the gate block follows in its own
                // packet.
                DevWrite(50, BuildChangePacket(dev_par, flags & ~0x400));
                DevWrite(50, BuildChangePacket(dev_par, 0x400));
            } else {
                DevWrite(50, BuildChangePacket(dev_par, flags));
            }
            // Only flags in SETTINGS_CHANGE_FLAGS mark the settings as changed from the saved
            // slot.
            if ((flags & DeviceParamsState.SETTINGS_CHANGE_FLAGS) != 0) dev_par.any_change = true;
            sent = true;
        }
        if (dev_par.curr_mode == 57) {
            dev_par.curr_mode = 0;
            // The name goes out in the string form of DeviceParams, little-endian like the rest of
            // the protocol.
            ByteBuffer b = ByteBuffer.allocate(dev_par.GetStringByteCount(dev_par.probe_name)).order(ByteOrder.LITTLE_ENDIAN);
            dev_par.AddStringToArray(dev_par.probe_name, b);
            DevWrite(57, b.array());
            dev_par.any_change = true;
            sent = true;
        }
        if (!sent) return;
        // After any send the shared snapshot and the scenario learn of the change.
        InstrumentStateRepository.getInstance(this).updateFrom(dev_par);
        if (scen_prov != null) scen_prov.AcceptSettingChange();
    }

    /**
     * Command 50: [u16 length][u32 flags] and the flagged fields in rising bit order, as
     * SimulatorConnectionService.ApplyChangeRequest reads them.
     */
    static byte[] BuildChangePacket(DeviceParams p, int flags) {
        ByteBuffer b = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        // Placeholder for the length; it is filled in at the end with the total size, including
        // itself and the flags.
        b.putChar((char) 0);
        b.putInt(flags);
        DeviceParams.par_dop_t dop = p.par_dop;
        // The fields below come from takt 0 and transducer 0 or 1.
        int tact = Math.min(Math.max(dop.curr_tact & 0xff, 0), 0);
        int usi = Math.min(Math.max(dop.curr_us & 0xff, 0), 1);
        DeviceParams.par_us_t us = p.par_trk.takts[tact].uss[usi];
        if ((flags & (1 << 0)) != 0) b.put(dop.curr_chan);
        if ((flags & (1 << 1)) != 0) b.put(dop.curr_tact);
        if ((flags & (1 << 2)) != 0) b.put(dop.curr_us);
        if ((flags & (1 << 3)) != 0) b.put(us.on_us);
        if ((flags & (1 << 4)) != 0) b.put((byte) us.kus);
        if ((flags & (1 << 5)) != 0) b.putChar(dop.curr_begr);
        if ((flags & (1 << 6)) != 0) {
            b.putChar(dop.curr_endr);
            b.put(dop.curr_step_r);
        }
        if ((flags & (1 << 7)) != 0) b.put(us.taut);
        if ((flags & (1 << 8)) != 0) b.put(us.tauv);
        if ((flags & (1 << 9)) != 0) b.put(dop.curr_strob);
        if ((flags & (1 << 10)) != 0) {
            // With linked gates gate 0 is sent, whatever gate is current.
            int strob = (us.on_strb_link & 2) != 0 ? 0 : Math.min(Math.max(dop.curr_strob & 0xff, 0), 3);
            DeviceParams.par_strb_t s = us.strb[strob];
            b.put(s.on_strb);
            b.put((byte) s.por);
            b.put(s.down_up);
            b.put(s.vibro);
            b.putChar(s.beg);
            b.putChar(s.len);
        }
        if ((flags & (1 << 11)) != 0) b.put(us.num_strb);
        if ((flags & (1 << 12)) != 0) {
            b.put(us.on_strb_link);
            for (int k = 0; k < 4; k++) {
                b.put((byte) us.strb_link[k].link_por);
                b.put((byte) us.strb_link[k].link_kus);
            }
            for (int k = 0; k < 4; k++) b.put((byte) us.strb[k].por);
        }
        if ((flags & (1 << 13)) != 0) b.put(dop.curr_pvrch);
        if ((flags & (1 << 14)) != 0) b.put(us.vrch.on_vrch);
        if ((flags & (1 << 15)) != 0) {
            int vr = Math.min(Math.max(dop.curr_pvrch & 0xff, 0), 7);
            b.putChar(us.vrch.time[vr]);
            b.put((byte) us.vrch.kus[vr]);
        }
        if ((flags & (1 << 16)) != 0) {
            b.put(us.vrch.on_vrch);
            b.put(us.vrch.num_p);
            for (int k = 0; k < 8; k++) b.putChar(us.vrch.time[k]);
            for (int k = 0; k < 8; k++) b.put((byte) us.vrch.kus[k]);
        }
        if ((flags & (1 << 17)) != 0) b.put(dop.curr_gen);
        int gen = Math.min(Math.max(dop.curr_gen & 0xff, 0), 1);
        if ((flags & (1 << 18)) != 0) b.put(p.par_trk.takts[tact].gens[gen].on_gen);
        if ((flags & (1 << 19)) != 0) b.put(p.par_trk.takts[tact].gens[gen].len_imp);
        // Bit 20 has no field in the packet; SendChanges removes it from the flags.
        if ((flags & (1 << 21)) != 0) b.put((byte) p.par_trk.pow_vol);
        if ((flags & (1 << 22)) != 0) {
            b.putChar(us.alpha);
            b.putChar(us.t_pr);
            b.putChar(us.cc);
            b.putChar(us.x_offs);
        }
        if ((flags & (1 << 23)) != 0) b.put(dop.rej_osc);
        if ((flags & (1 << 24)) != 0) {
            b.put(dop.axis_x_mode);
            b.put(dop.axis_y_mode);
        }
        if ((flags & (1 << 25)) != 0) {
            DeviceParams.par_ark_t ark = dop.ark;
            b.put(ark.on_ark);
            b.put((byte) ark.num_p);
            b.put((byte) ark.curr_p);
            // DAC times first, then the area fields, then the padding.
            for (int k = 0; k < 128; k++) b.putChar(ark.time[k]);
            b.put(ark.ark_area_on);
            b.put(ark.ark_max_area_db);
            b.putChar(ark.ark_area_mm2);
            // The packet keeps a 256-entry time field: the rest after the area stays zero.
            for (int k = 130; k < 256; k++) b.putChar((char) 0);
            for (int k = 0; k < 128; k++) b.put((byte) ark.ark_val[k]);
            for (int k = 0; k < 128; k++) b.put((byte) ark.ark_us[k]);
            b.put(ark.num_lev);
            b.put(ark.curr_lev);
            b.put(ark.levels, 0, 3);
        }
        if ((flags & (1 << 26)) != 0) {
            b.put(dop.thick.on_thick);
            b.putChar(dop.thick.thick_val);
        }
        // The AWS and DGS blocks also need the device's capability bit, so an explicit flag
        // without it adds nothing.
        if ((p.par_version & 2) != 0 && (flags & (1 << 27)) != 0) {
            b.put(dop.aws.aws_calibrated);
            b.putShort(dop.aws.B_level);
        }
        if ((p.par_version & 4) != 0 && (flags & (1 << 28)) != 0) {
            DeviceParams.par_dgs_t dgs = dop.dgs;
            b.put(dgs.dgs_on);
            b.put(dgs.dgs_calibrated);
            b.put(dgs.mode);
            b.put(dgs.probe_set_diam);
            b.put(dgs.levelsMode);
            b.putChar(dgs.probe_freq);
            b.putChar(dgs.curr_SE);
            b.putChar(dgs.reffer_Val);
            b.putChar(dgs.reffer_Pow);
            b.putChar(dgs.extra_db);
            b.putInt(dgs.probe_diam);
            b.putInt(dgs.probe_S);
            b.putInt(dgs.KMM);
        }
        // Example: flags 0x10 (gain only) give 2 + 4 + 1 = 7 bytes, so the length field holds 7.
        int len = b.position();
        b.putChar(0, (char) len);
        return Arrays.copyOf(b.array(), len);
    }

    private void OnDeviceMessage(Message msg) {
        switch (msg.what) {
            case 1:
                OnConnectionState(msg.arg1);
                break;
            case 3:
                // arg1 −123 is a write acknowledgement carrying the command; it frees the queue if
                // it answers the command being waited on.
                if (msg.arg1 == -123) {
                    if (dev_busy && (byte) msg.arg2 == dev_busy_cmd) dev_busy = false;
                    // The acknowledgement of command 55 follows a slot save, so the slot panel
                    // shows the current slot.
                    if (msg.arg2 == 55) sett_prop.SetCurrSetting();
                } else if (msg.arg1 == 5 && msg.obj instanceof byte[]) {
                    if (dev_busy && (byte) msg.arg2 == dev_busy_cmd) dev_busy = false;
                    OnDeviceReply(msg.arg2, (byte[]) msg.obj);
                }
                // Each reply or acknowledgement lets the next queued command go.
                PumpDevice();
                break;
            case 6: {
                String text = msg.getData() != null ? msg.getData().getString("TOAST") : null;
                if (text != null) Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }

    private void OnConnectionState(int state) {
        currState = state;
        // Any state change drops queued commands and the busy mark.
        dev_queue.clear();
        dev_busy = false;
        if (state == 3) {
            if (defecto_net != null && conn instanceof UDPConnectionService)
                defecto_net.writeLastIp(((UDPConnectionService) conn).GetIPaddr());
            // On connecting: key (48), version (58), names (49), then the parameter block (51).
            // The queue sends them one after another in this order.
            DevRead(48);
            DevRead(58);
            DevRead(49);
            DevRead(51);
            // Only a second or later connection counts as restored.
            if (was_connected && scen_prov != null) scen_prov.OnConnectionRestored();
            was_connected = true;
        }
        UpdateConnectionUi();
    }

    private void OnDeviceReply(int cmd, byte[] data) {
        switch (cmd) {
            case 44:
            case 45:
            case 46:
                // A frame still on its way when the screen froze is dropped.
                if (data.length >= 273 && !dev_par.freeze_mode) OnFrame(data);
                break;
            case 48:
                ReadDeviceKey(data);
                break;
            case 49:
                try {
                    // The setting name comes first and the probe name right after it. A malformed
                    // reply keeps the old names, and the panels refresh either way.
                    dev_par.setting_name = dev_par.StringFromArray(data, 0);
                    dev_par.probe_name = dev_par.StringFromArray(data, dev_par.GetStringByteCount(dev_par.setting_name));
                } catch (RuntimeException e) {
                    Log.w(TAG, "names reply", e);
                }
                sett_prop.SetCurrSetting();
                probe_prop.SetProbeName();
                break;
            case 51:
                try {
                    // A block that fails to parse leaves par_loaded as it was and skips the
                    // refresh.
                    dev_par.FromArray(data);
                } catch (RuntimeException e) {
                    Log.w(TAG, "parameter block", e);
                    break;
                }
                dev_par.par_loaded = true;
                if (pending_load_num >= 0) {
                    dev_par.par_dop.curr_nparam = (byte) pending_load_num;
                    dev_par.curr_loaded_param_num = pending_load_num;
                    // A slot that was just loaded counts as unchanged.
                    dev_par.any_change = false;
                    pending_load_num = -1;
                }
                UpdateAlpha();
                // The capability bits may have changed, so the menu rows are rebuilt before the
                // refresh.
                RebuildModeAdapter();
                RefreshAfterChange();
                break;
            case 53:
                // The slot count is a little-endian 16-bit number. One read of 54 is queued per
                // slot, up to the list's capacity.
                settings_list_expected = data.length >= 2 ? (data[0] & 0xff) | ((data[1] & 0xff) << 8) : 0;
                settings_list_received = 0;
                for (int i = 0; i < Math.min(settings_list_expected, SettingsListActivity.settings_count); i++)
                    DevRead(54);
                // An empty list ends at once, since no entry reply will trigger the end.
                if (settings_list_expected == 0) SendSettingsListEnd();
                break;
            case 54:
                OnSettingEntry(data);
                break;
            case 58:
                if (data.length >= 3) {
                    // Byte 2 is the text length, capped to the bytes present; each byte becomes
                    // one character.
                    int n = Math.min(data[2] & 0xff, data.length - 3);
                    StringBuilder s = new StringBuilder();
                    for (int i = 0; i < n; i++) s.append((char) (data[3 + i] & 0xff));
                    device_version = s.toString();
                    RebuildModeAdapter();
                }
                break;
        }
    }

    private void OnFrame(byte[] data) {
        // The frame is parsed before the envelope, collector, AWS and readouts use it.
        ehogram_data.FromArray(data);
        frame_counter++;
        last_frame_ts_ms = SystemClock.uptimeMillis();
        if (ehogr_envelop.enabled) {
            // A one-time clear requested elsewhere empties the envelope before this frame joins
            // it.
            if (ehogr_envelop.clean_on_recive) {
                ehogr_envelop.Clear_arr();
                ehogr_envelop.clean_on_recive = false;
            }
            ehogr_envelop.AddData(ehogram_data.ehogram);
        }
        eho_collector.AddNext(ehogram_data);
        if (HasAws()) {
            StrobData sd = ehogram_data.strobData[CurrGate()];
            // AWS gets the edited gate's amplitude capped at 255, whether a signal is detected
            // there, and its time.
            aws_prop.CalcAWSvalues(Math.min(255, (int) sd.ampl), GateDetected(CurrGate()), sd.time);
        }
        tvg_prop.onEhogramFrame(ehogram_data);
        batarey.SetBatareyState(ehogram_data.batarey);
        UpdateReadouts();
        RedrawEhogramNow();
        // Modes see each frame after the screen has been updated with it.
        OnFrameForModes(ehogram_data);
    }

    /** Signal in a gate: above its level (or below, for a gate that watches a drop). */
    private boolean GateDetected(int g) {
        StrobData sd = ehogram_data.strobData[g];
        DeviceParams.par_strb_t s = CurrUs().strb[g];
        // A gate that is off, or a zero time (nothing found), never counts as detecting.
        if (s.on_strb == 0 || sd.time == 0) return false;
        return s.down_up == 0 ? sd.ampl > s.por : sd.ampl < s.por;
    }

    /** Key of the device from its p and q (command 48): RSA, e as the device gives it. */
    private void ReadDeviceKey(byte[] data) {
        // Layout: bytes 0..1 device number (little-endian), 2..6 e, 7..134 p, 135 onward q, each
        // as hex text. A reply under 137 bytes is ignored.
        if (data.length < 137) return;
        // The key data is padded with zeros to at least 265 bytes.
        dev_par.key_data = Arrays.copyOf(data, Math.max(data.length, 265));
        dev_par.device_number = (char) ((data[0] & 0xff) | ((data[1] & 0xff) << 8));
        try {
            BigInteger e = HexNumber(data, 2, 7);
            BigInteger p = HexNumber(data, 7, 135);
            BigInteger q = HexNumber(data, 135, data.length);
            // Standard RSA: n = p·q and d = e⁻¹ mod (p−1)(q−1), with the CRT parts d mod (p−1), d
            // mod (q−1) and q⁻¹ mod p.
            BigInteger n = p.multiply(q);
            BigInteger phi = p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE));
            BigInteger d = e.modInverse(phi);
            dev_par.privateKey = KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(n, e, d, p, q,
                    d.mod(p.subtract(BigInteger.ONE)), d.mod(q.subtract(BigInteger.ONE)), q.modInverse(p)));
        } catch (Exception ex) {
            Log.w(TAG, "device key", ex);
            dev_par.privateKey = null;
            Toast.makeText(this, R.string.s_unable_load_key, Toast.LENGTH_SHORT).show();
        }
    }

    /** Hex digits of data[from..to), other bytes (zero padding) skipped. */
    private static BigInteger HexNumber(byte[] data, int from, int to) {
        StringBuilder s = new StringBuilder();
        // The end is capped to the array. A range with no hex digits makes BigInteger throw, which
        // ReadDeviceKey catches.
        for (int i = from; i < Math.min(to, data.length); i++)
            if (Character.digit((char) data[i], 16) >= 0) s.append((char) data[i]);
        return new BigInteger(s.toString(), 16);
    }

    // ==== Setting slots ====

    /** Opens the slot list for loading or saving; the entries are read and broadcast to it. */
    void StartSettingsAction(boolean save) {
        if (LessonBlocks(save ? AbstractScenario.ScenarioAction.SETTINGS_SAVE
                : AbstractScenario.ScenarioAction.SETTINGS_LOAD)) return;
        int request = save ? REQUEST_SAVE_SETTING : REQUEST_LOAD_SETTING;
        Intent i = new Intent(this, SettingsListActivity.class);
        i.putExtra("requestCode", request);
        // The list opens on the current slot and name.
        i.putExtra("setting_number", (int) dev_par.par_dop.curr_nparam);
        i.putExtra("setting_name", dev_par.setting_name);
        startActivityForResult(i, request);
        // The list registers its receivers in onCreate: read the slots a little later.
        dev_handler.postDelayed(() -> DevRead(53), 300);
    }

    private void OnSettingEntry(byte[] data) {
        if (data.length < 3) return;
        // Entry: slot number (16-bit little-endian), one byte not read here, then two strings from
        // byte 3.
        int number = (data[0] & 0xff) | ((data[1] & 0xff) << 8);
        String[] names = {"", ""};
        try {
            dev_par.DoubleStringsFromArray(data, 3, names);
        } catch (RuntimeException e) {
            Log.w(TAG, "setting entry", e);
        }
        Intent i = new Intent(SettingsListActivity.ACTION_SETTINGS_LIST);
        // A package-bound broadcast reaches only this app's receivers.
        i.setPackage(getPackageName());
        i.putExtra("setting_number", number);
        i.putExtra("setting_name", names[0] != null ? names[0] : "");
        i.putExtra("setting_probe", names[1] != null ? names[1] : "");
        sendBroadcast(i);
        // The end is sent once the received entries reach the reported count.
        if (++settings_list_received >= settings_list_expected) SendSettingsListEnd();
    }

    private void SendSettingsListEnd() {
        Intent i = new Intent(SettingsListActivity.ACTION_SETTINGS_LIST_END);
        i.setPackage(getPackageName());
        sendBroadcast(i);
    }

    private void LoadSetting(int number) {
        if (currState != 3) return;
        pending_load_num = number;
        // Local edits not sent yet are dropped, so they cannot overwrite the loaded slot.
        dev_par.change_flag = 0;
        // Select the slot (54 with its number), then read the block and the names again; the queue
        // keeps this order.
        DevWrite(54, new byte[]{(byte) number, (byte) (number >> 8)});
        DevRead(51);
        DevRead(49);
    }

    private void SaveSetting(int number, String name) {
        if (currState != 3) return;
        // Unsent edits go first, so the device saves the current state.
        SendChanges();
        dev_par.setting_name = name;
        dev_par.par_dop.curr_nparam = (byte) number;
        dev_par.curr_loaded_param_num = number;
        // Packet: u16 slot, the byte 1, then the setting and probe names.
        ByteBuffer b = ByteBuffer.allocate(3 + dev_par.GetStringByteCount(name)
                + dev_par.GetStringByteCount(dev_par.probe_name)).order(ByteOrder.LITTLE_ENDIAN);
        b.putChar((char) number);
        b.put((byte) 1);
        dev_par.AddDoubleStringsToArray(name, dev_par.probe_name, b);
        DevWrite(55, b.array());
        dev_par.any_change = false;
        // The slot panel shows the new name and number.
        sett_prop.SetCurrSetting();
    }

    // ==== Save result ====

    private void StartSaveResult() {
        // In the report's control mode the report's own flaw dialog takes over.
        if (report_proc != null && report_proc.IsInControlMode()) {
            report_proc.StartFlawSaveDialog();
            return;
        }
        Intent i = new Intent(this, SaveResultActivity.class);
        i.putExtra(SaveResultActivity.ACTION_SAVE_RESULT, save_result.ToBundle(new Bundle()));
        startActivityForResult(i, REQUEST_SAVE_RESULT);
    }

    /** Prints the current frame and settings to a PNG protocol in the chosen folder. */
    private void SaveProtocol() {
        // An empty or missing path falls back to the app's own documents folder.
        File dir = save_result.absolute_save_path == null || save_result.absolute_save_path.isEmpty()
                ? getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) : new File(save_result.absolute_save_path);
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
            Toast.makeText(this, R.string.unable_create_directory, Toast.LENGTH_LONG).show();
            return;
        }
        String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
        File file = new File(dir, "VelographII_" + stamp + ".png");
        // While frozen no frames arrive, so the printed frame and the frozen settings belong
        // together.
        DeviceParams params = freeze_dev_par != null ? freeze_dev_par : dev_par;
        boolean ok = PrintProtocol.PrintToFile(file, getResources(),
                save_result.defectoskopist_name != null ? save_result.defectoskopist_name : "",
                save_result.test_obj_name != null ? save_result.test_obj_name : "",
                "VelographII_" + (int) dev_par.device_number, params, OscProp, eho_plotter.vrch_relative_mode,
                ehogram_data, ehogr_envelop, dgs_plot_data, save_result, ind_prop, dev_par, dgs_calc,
                location_proc != null ? location_proc.curr_location : null, null, null);
        Toast.makeText(this, ok ? getString(R.string.p_successfully_saved) + " " + file.getAbsolutePath()
                : "Не удалось сохранить протокол", Toast.LENGTH_LONG).show();
    }

    // ==== Auto 80 %, auto setup by thickness ====

    /** Gain that brings the signal of the current gate to 80 % of the screen. */
    private void Auto80() {
        if (LessonBlocks(AbstractScenario.ScenarioAction.AUTO80)) return;
        // A running scenario may forbid Auto 80 % without the lesson check refusing it.
        if (scen_prov != null && scen_prov.current_scenario != null && !scen_prov.current_scenario.Auto80Allowed())
            return;
        if (currState != 3 || !dev_par.par_loaded) return;
        DeviceParams.par_us_t us = CurrUs();
        int g = CurrGate();
        StrobData sd = ehogram_data.strobData[g];
        int a = sd.ampl;
        // Below 4 of 255 there is too little signal to scale from.
        if (us.strb[g].on_strb == 0 || a < 4) {
            Toast.makeText(this, R.string.s_auto80_no_signal, Toast.LENGTH_SHORT).show();
            return;
        }
        int kus;
        if (a >= 255) {
            // A saturated echo cannot be measured, so the gain drops 6 dB and a later press
            // measures again.
            kus = us.kus - 6;
            Toast.makeText(this, R.string.s_auto80_saturated, Toast.LENGTH_SHORT).show();
        } else {
            // 204 is 80 % of 255. Example: amplitude 102 at 40 dB gives 40 + 20·log10(2) ≈ 46 dB.
            kus = (int) Math.round(us.kus + 20.0 * Math.log10(204.0 / a));
            // The frame time is in 0.0125 µs steps, and /8 gives the gate's 0.1 µs ticks. A peak
            // at a gate edge may be cut off, so the user is warned about it.
            float t = sd.time / 8f;
            DeviceParams.par_strb_t s = us.strb[g];
            if (t <= s.beg + 1 || t >= s.beg + s.len - 1)
                Toast.makeText(this, R.string.s_auto80_peak_edge, Toast.LENGTH_SHORT).show();
            else if (kus > 84)
                Toast.makeText(this, R.string.s_auto80_max_gain, Toast.LENGTH_SHORT).show();
        }
        // The gain is still applied after a warning, clamped to 0..84.
        us.kus = (char) Clamp(kus, 0, 84);
        dev_par.change_flag |= 0x10;
        AfterEdit();
    }

    /** Three gates on the first three back-wall echoes of the set thickness, sweep over them. */
    private void AutoSetupByThickness() {
        if (LessonBlocks(AbstractScenario.ScenarioAction.AUTO_THICKNESS)) return;
        if (currState != 3 || !dev_par.par_loaded) return;
        DeviceParams.par_dop_t dop = dev_par.par_dop;
        DeviceParams.par_us_t us = CurrUs();
        if (dop.thick.on_thick == 0 || dop.thick.thick_val == 0) {
            Toast.makeText(this, R.string.obj_auto_setup_enter_thickness, Toast.LENGTH_SHORT).show();
            return;
        }
        float cos = dev_par.curr_cos_alpha;
        // Round trip through the thickness in 0.1 µs ticks.
        float tt = cos > 0 && us.cc > 0 ? 20000f * dop.thick.thick_val * 0.1f / (us.cc * cos) : 0f;
        float t0 = 0.2f * us.t_pr;
        // The sweep must hold 3.5 echo periods after the delay and stay below the 16-bit limit.
        if (tt < 1f || t0 + 3.5f * tt > 65535 - 128) {
            Toast.makeText(this, R.string.obj_auto_setup_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // Pending edits go first, so the packets below start from the device's current state.
        SendChanges();
        // Example with t_pr 0: 3.5·67.8 ≈ 237 ticks, ceil(1.85) − 1 = 1, a 256-tick sweep.
        SetSweep(0, (int) Math.ceil((t0 + 3.5f * tt) / 128f) - 1);
        // Unlinking lets each gate keep its own position.
        us.on_strb_link &= ~2;
        us.num_strb = 3;
        for (int i = 0; i < 4; i++) {
            DeviceParams.par_strb_t s = us.strb[i];
            s.on_strb = (byte) (i < 3 ? 1 : 0);
            if (i >= 3) continue;
            s.por = (char) DeviceParams.AutoSetupLevel(i);
            s.down_up = 0;
            // Gate i starts half a period before echo i+1 and lasts one period: at 67.8 ticks gate
            // 0 spans 34..102.
            s.beg = (char) Math.round(t0 + (i + 0.5f) * tt);
            s.len = (char) Math.max(1, Math.round(tt));
        }
        // Flags are cleared because the packets below carry all of these changes.
        dev_par.change_flag = 0;
        // One packet carries one gate: the sweep, count and link first, then gate by gate.
        DevWrite(50, BuildChangePacket(dev_par, 0x60 | 0x800 | 0x1000));
        for (int i = 0; i < 3; i++) {
            dop.curr_strob = (byte) i;
            DevWrite(50, BuildChangePacket(dev_par, 0x200 | 0x400));
        }
        dop.curr_strob = 0;
        // Gate 0 ends up current, and the last packet tells the device so.
        DevWrite(50, BuildChangePacket(dev_par, 0x200));
        dev_par.any_change = true;
        if (scen_prov != null) scen_prov.AcceptSettingChange();
        RefreshAfterChange();
        Toast.makeText(this, R.string.obj_auto_setup_done, Toast.LENGTH_SHORT).show();
    }

    // ==== Readouts ====

    private void UpdateReadouts() {
        TextView ampl = findViewById(R.id.ampl_value), db = findViewById(R.id.db_value),
                time = findViewById(R.id.time_value), time2 = findViewById(R.id.time_value2),
                yv = findViewById(R.id.y_value), xv = findViewById(R.id.x_value),
                delta = findViewById(R.id.depth_value), dac_db = findViewById(R.id.db_DAC_value),
                thick = findViewById(R.id.thick_value);
        DeviceParams.par_us_t us = CurrUs();
        int g = CurrGate();
        StrobData sd = ehogram_data.strobData[g];
        boolean found = GateDetected(g);
        String mm = getString(R.string.s_mm), dbs = getString(R.string.s_dB), none = "—";
        // Sound path in mm: the time in 0.0125 µs, minus the two-way prism delay (t_pr·0.02 µs),
        // halved, times cc in mm/µs. Example: time 800 (10 µs), t_pr 0, cc 5900 give 5·5.9 = 29.5
        // mm.
        float path = (sd.time * 0.0125f - us.t_pr * 0.02f) * 0.5f * 0.001f * us.cc;
        // Amplitude as a percentage of 255.
        if (ampl != null) ampl.setText(String.format(Locale.US, "A %.0f%%", Math.min(255, (int) sd.ampl) / 2.55f));
        // dB relative to the gate level; with no level or no signal a dash is shown.
        if (db != null) db.setText(sd.ampl > 0 && us.strb[g].por > 0
                ? String.format(Locale.US, "%+.1f %s", 20.0 * Math.log10((double) sd.ampl / us.strb[g].por), dbs) : none);
        if (time != null) time.setText(found ? String.format(Locale.US, "T %.2f %s  L %.1f %s",
                sd.time * 0.0125f - us.t_pr * 0.02f, getString(R.string.s_mks), path, mm) : "T " + none + "  L " + none);
        if (time2 != null) time2.setText(found ? String.format(Locale.US, "L %.1f %s", path, mm) : "L " + none);
        if (yv != null) yv.setText(found ? String.format(Locale.US, "Y %.1f %s", path * dev_par.curr_cos_alpha, mm) : "Y " + none);
        // X subtracts the probe arrow (0.1 mm).
        if (xv != null) xv.setText(found ? String.format(Locale.US, "X %.1f %s",
                path * dev_par.curr_sin_alpha - us.x_offs * 0.1f, mm) : "X " + none);
        if (delta != null) {
            StrobData s0 = ehogram_data.strobData[0], s1 = ehogram_data.strobData[1];
            // ΔY needs two separate gates that both detect.
            boolean both = !GatesLinked() && GateDetected(0) && GateDetected(1);
            delta.setText(both ? String.format(Locale.US, "ΔY %.1f %s",
                    (s1.time - s0.time) * 0.0125f * 0.5f * 0.001f * us.cc * dev_par.curr_cos_alpha, mm) : "ΔY " + none);
        }
        boolean dac_on = dev_par.par_dop.ark.on_ark != 0;
        if (dac_db != null) {
            // The DAC readout needs a detected signal, DAC on, and a curve segment under the
            // signal's time.
            double curve = found && dac_on ? DacCurveAt(sd.time / 8f) : 0;
            dac_db.setText(curve > 0 && sd.ampl > 0
                    ? String.format(Locale.US, "%+.1f %s", 20.0 * Math.log10(sd.ampl / curve), dbs) : none);
        }
        if (thick != null && dev_par.par_dop.thick.on_thick != 0) {
            FloatResult r = new FloatResult();
            ThickCalculator.CalculateThick(dev_par, ehogram_data, r);
            thick.setText(r.result ? String.format(Locale.US, "H %.1f %s", r.value, mm) : "H " + none);
        }
        // Visibility is applied only when every readout view exists.
        if (ampl != null && db != null && time != null && yv != null && xv != null && delta != null && dac_db != null) {
            View row = findViewById(R.id.view_value_layout);
            // Before layout the row has no width, so the bitmap width is used.
            int width = row != null && row.getWidth() > 0 ? row.getWidth() : bitmap_w;
            ind_prop.ApplyVisibility(ampl, db, time, time2, yv, xv, delta, dac_db, dac_on, width, false);
        }
    }

    /** Amplitude (0..255 at the current gain) of the DAC curve at time t (0.1 µs ticks), 0 outside. */
    private double DacCurveAt(float t) {
        DeviceParams.par_ark_t ark = dev_par.par_dop.ark;
        int kus = CurrUs().kus;
        // Only the points in use are scanned, up to the 128-entry arrays.
        int n = Math.min(ark.num_p, 128);
        for (int k = 0; k + 1 < n; k++) {
            // Segments that do not contain t, or whose two times are equal, are skipped, so there
            // is no division by zero.
            if (t < ark.time[k] || t > ark.time[k + 1] || ark.time[k + 1] == ark.time[k]) continue;
            // Both point amplitudes are rescaled from the point's gain to the current gain, then
            // interpolated linearly: halfway along a segment the result is (a0 + a1)/2.
            double a0 = ark.ark_val[k] * Math.pow(10.0, (kus - ark.ark_us[k]) * 0.05);
            double a1 = ark.ark_val[k + 1] * Math.pow(10.0, (kus - ark.ark_us[k + 1]) * 0.05);
            return a0 + (a1 - a0) * (t - ark.time[k]) / (ark.time[k + 1] - ark.time[k]);
        }
        return 0;
    }

    // ==== Geolocation (LocationProcessor) ====

    private void StartGeolocation() {
        // Without permission the request is made, and onRequestPermissionsResult calls this again
        // once it is granted.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, R.string.set_location_permission_gnns, Toast.LENGTH_LONG).show();
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
            return;
        }
        // The text tells whether the search started.
        if (location_proc == null || !location_proc.LocationIsEnabled() || !location_proc.StartLocationSearch())
            SetGeolocationText(getString(R.string.location_unable_start));
        else
            SetGeolocationText(getString(R.string.get_gnns_coord));
    }

    private void SetGeolocationText(String text) {
        TextView t = findViewById(R.id.geolocation_text);
        if (t == null) return;
        t.setVisibility(View.VISIBLE);
        t.setText(text);
    }

    void NoLocationSet() {
        SetGeolocationText(getString(R.string.location_unable_get));
    }

    void SetTimeToEnd(int min, int sec, int sats) {
        SetGeolocationText(getString(R.string.location_time_to_wait) + " " + min + " "
                + getString(R.string.location_time_min) + " " + sec + " " + getString(R.string.location_time_sec)
                + ", " + getString(R.string.location_satellite_cnt) + " " + sats);
    }

    void SetTimeToEnd(int sec, int sats) {
        SetGeolocationText(getString(R.string.location_time_to_wait) + " " + sec + " "
                + getString(R.string.location_time_sec) + ", " + getString(R.string.location_satellite_cnt) + " " + sats);
    }

    void ApplyLocationAction() {
        LocationProcessor.CurrLocation l = location_proc.curr_location;
        SetGeolocationText(getString(R.string.location_successful) + " "
                + getString(R.string.location_latitude) + String.format(Locale.US, " %.6f, ", l.latitude)
                + getString(R.string.location_longitude) + String.format(Locale.US, " %.6f, ", l.longitude)
                + getString(R.string.location_precesion) + String.format(Locale.US, " %.0f ", l.accuracy)
                + getString(R.string.location_metres));
    }

    static int Clamp(int v, int lo, int hi) {
        // Example: Clamp(90, 0, 84) gives 84, and Clamp(-3, 0, 84) gives 0.
        return v < lo ? lo : (v > hi ? hi : v);
    }

    // ==== Modes, guided scenarios, calibration, curves, reports, lessons, trainer, KSS ====

    private static final String TAG_MODES = "VelographModes";

    /** Guided scenarios (lessons, calibration wizards, trainer, KSS) of this screen. */
    ScenarioProvider scen_prov;
    /** The report (control protocol) scenario. */
    ReportScenarioProcessor report_proc;

    // Modes the screen was started in (intent extras).
    boolean trainer_mode = false;
    /**
     * Mode flags from the intent extras. StartModesFromIntent sets them and may turn a flag off
     * again when its lesson cannot be created.
     */
    boolean practice_mode = false;
    boolean sim_lesson_mode = false;
    int sim_lesson_number = -1;
    /**
     * Trainer kind; getTrainerId exposes it and StartTrainerMode chooses the scenario by it.
     */
    private int trainer_id = -1;
    /**
     * Task context of the cabinet; when the mode is off, StartModesFromIntent clears any session
     * left over.
     */
    private boolean lk_task_mode = false;
    private String lk_task_id = null;
    private String lk_project_id = null;

    /**
     * A lesson scenario waiting for the connection: ScenarioProvider starts scenarios only with a
     * connection outside the trainer, so lessons start on the first frame.
     */
    private AbstractScenario pending_mode_scenario = null;

    // ===== Highlight state (read by ScenarioProvider) =====

    /** What the lesson highlight shows now. */
    enum HighlightState {
        /**
         * Nothing highlighted.
         */
        NONE,
        /** The menu selector, leading to targetTab. */
        MENU_SPINNER,
        /** The tab's row in the menu. */
        MENU_TAB,
        /** The tab's whole container. */
        TAB_CONTENT,
        /** The step's own views. */
        VIEWS
    }

    /**
     * Lesson and step sent along with highlight alarms; -1 outside practice lessons.
     */
    int currentLessonNumber = -1;
    int currentLessonStep = -1;
    HighlightState currentHighlightState = HighlightState.NONE;
    /** The tab the highlight leads to, or null. */
    MenuTab targetTab = null;
    /** Views carrying a highlight frame now. */
    List<View> highlightedViews = new ArrayList<>();
    /**
     * Draws the frames around highlighted views; created in StartModesFromIntent, so HighlightView
     * frames nothing before then.
     */
    private HighlightFrame highlight_frame = null;
    /** A step whose views show once its tab is open (the menu selector is highlighted meanwhile). */
    private HighlightSpec pending_highlight_spec = null;

    // ===== Lesson screen state =====

    /** Menu tab open when the lesson started; the screen returns to it when the lesson is aborted. */
    private MenuTab lesson_start_tab = null;

    // ===== Hooks called from the screen code above =====

    /**
     * End of onCreate: reads the mode extras, creates the scenario and report processors, wires
     * the guided scenario and KSS buttons and starts the practice lesson, simulator lesson or
     * trainer the screen was opened for.
     */
    void StartModesFromIntent() {
        Intent intent = getIntent();
        // Extras are read once here; a missing extra gives the default shown.
        practice_mode = intent.getBooleanExtra("practice_mode", false);
        int lesson_number = intent.getIntExtra("lesson_number", 0);
        // Sample type 1 when the intent gives none.
        int sample_type = intent.getIntExtra("sample_type", 1);
        sim_lesson_mode = intent.getBooleanExtra("sim_lesson_mode", false);
        sim_lesson_number = intent.getIntExtra("sim_lesson_number", -1);
        trainer_mode = intent.getBooleanExtra("trainer_mode", false);
        trainer_id = intent.getIntExtra("trainer_id", -1);
        lk_task_mode = intent.getBooleanExtra("lk_task_mode", false);
        lk_task_id = intent.getStringExtra("lk_task_id");
        lk_project_id = intent.getStringExtra("lk_project_id");
        Log.i(TAG_MODES, "modes: practice=" + practice_mode + " lesson=" + lesson_number + " sample=" + sample_type
                + " sim=" + sim_lesson_mode + "/" + sim_lesson_number + " trainer=" + trainer_mode + "/" + trainer_id
                + " lk=" + lk_task_mode + " task=" + lk_task_id + " project=" + lk_project_id);

        // The scenario and report processors take this activity, so they are created once the
        // screen exists.
        highlight_frame = new HighlightFrame(this);
        scen_prov = new ScenarioProvider(this);
        report_proc = new ReportScenarioProcessor(this);
        report_proc.FromPreferences(getSharedPreferences(PREFS_NAME, MODE_PRIVATE));

        // Interface settings a lesson changed and never put back (the app was killed meanwhile).
        if (SimInterfaceJournal.ApplyPending(InterfaceJournalStorage()))
            ApplyInterfaceSettingsToScreen();

        // Buttons of the whole window are wired, since the other-functions panel is part of the
        // main layout.
        WireGuidedScenarioButtons(getWindow().getDecorView());
        WireKssButtons();
        // Weld-area touches of the A-scan go to OnWeldSimulatorTouch from now on.
        weld_touch = this::OnWeldSimulatorTouch;
        // The lesson reference «?» beside the step badge: the cards; a running lesson counts its
        // quiz answer as helped.
        WireButton(getWindow().getDecorView(), R.id.sim_reference_chip, () -> {
            if (scen_prov.current_scenario != null) scen_prov.current_scenario.OnReferenceOpened();
            SimUx.ShowReferenceList(this);
        });

        // The task context of the cabinet belongs to a KSS control opened from a task only.
        if (!lk_task_mode)
            TaskInspectionSessionManager.clearSession();

        // Trainer wins over a simulator lesson, which wins over a practice lesson.
        if (trainer_mode) {
            StartTrainerMode();
        } else if (sim_lesson_mode) {
            PrepareSimLesson();
        } else if (practice_mode) {
            pending_mode_scenario = CreatePracticeLesson(lesson_number, sample_type);
            // An unknown practice lesson leaves the screen in normal mode.
            if (pending_mode_scenario == null)
                practice_mode = false;
        }
    }

    /**
     * Results of the activities this part starts. Returns true when the request was handled here.
     */
    boolean ProcessModeActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 7: // ScenarioValueActivity
                if (scen_prov == null) return true;
                // The value bundle is read only from a successful result.
                Bundle value = (resultCode == Activity.RESULT_OK && data != null)
                        ? data.getBundleExtra(ScenarioValueActivity.ACTION_SCENARIO_VALUE) : null;
                // A cancel or a missing bundle tells the scenario that no value was given.
                if (value != null) scen_prov.ProcessValueSet(value);
                else scen_prov.ProcessValueCancel();
                return true;
            case DGSSetupActivity.REQUEST_DGS_SETUP_VALUE: // 9
                if (resultCode == Activity.RESULT_OK && data != null)
                    StartDGSCalibration(data.getIntExtra(DGSSetupActivity.ACTION_DGS_SETUP_VALUE, -1));
                return true;
            // Codes 10 to 17 all belong to the report processor.
            case 10: case 11: case 12: case 13: case 14: case 15: case 16: case 17:
                if (report_proc == null) return true;
                report_proc.ProcessIntendResult(requestCode, resultCode, data);
                // The report state and its numbering survive a restart.
                report_proc.ToEditor(getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()).apply();
                return true;
            case WeldSimulatorSettingsActivity.REQUEST_CODE: // 90
                if (resultCode == Activity.RESULT_OK && data != null)
                    ApplyWeldSimulatorSettings(data);
                return true;
            default:
                return false;
        }
    }

    /** Each received frame: pending lesson start, scenario conditions, stepwise highlight. */
    void OnFrameForModes(EhogramData frame) {
        // A waiting lesson starts on the first frame after the parameters are in.
        StartPendingModeScenario();
        if (scen_prov != null)
            scen_prov.ProcessConditions(frame);
        ContinueStepwiseHighlight();
    }

    /** Back key: a running simulator lesson is aborted instead of leaving. True when handled. */
    boolean OnBackForModes() {
        return scen_prov != null && scen_prov.AbortSimLessonOnBack();
    }

    /**
     * After device settings were loaded or sent: a waiting lesson starts once the parameters are
     * in, a running simulator lesson sees the new settings, a step waiting for its tab goes on.
     */
    void OnSettingsAppliedForModes() {
        StartPendingModeScenario();
        if (scen_prov != null && scen_prov.SimLessonActive())
            scen_prov.ProcessConditions(null);
        ContinueStepwiseHighlight();
    }

    // ===== Mode start =====

    /** Practice lesson n of the training menu; lessons 2–7 take the chosen sample. */
    private AbstractScenario CreatePracticeLesson(int lesson_number, int sample_type) {
        Resources res = getResources();
        switch (lesson_number) {
            case 1:
                return new PracticeLesson1Scenario(res);
            case 2: {
                PracticeLesson2Scenario s = new PracticeLesson2Scenario(res);
                s.selectSample(sample_type);
                return s;
            }
            case 3: {
                PracticeLesson3Scenario s = new PracticeLesson3Scenario(res);
                s.selectSample(sample_type);
                return s;
            }
            case 4: {
                PracticeLesson4Scenario s = new PracticeLesson4Scenario(res);
                s.selectSample(sample_type);
                return s;
            }
            case 5: {
                PracticeLesson5Scenario s = new PracticeLesson5Scenario(res);
                s.selectSample(sample_type);
                return s;
            }
            case 6: {
                PracticeLesson6Scenario s = new PracticeLesson6Scenario(res);
                s.selectSample(sample_type);
                return s;
            }
            case 7: {
                PracticeLesson7Scenario s = new PracticeLesson7Scenario(res);
                s.selectSample(sample_type);
                return s;
            }
            default:
                // An unknown number gives null, and the caller then turns practice mode off.
                Log.w(TAG_MODES, "unknown practice lesson " + lesson_number);
                return null;
        }
    }

    /** Simulator lesson: created on the scene of this screen, started with the first frame. */
    private void PrepareSimLesson() {
        // Lesson bookmarks, progress and the interface journal keep their data in the app's prefs.
        SimLessonBookmark.AttachContext(this);
        // Simulator lessons need the scene panel; without it the lesson is not created and the
        // mode is turned off.
        SimScene scene = scene_ctrl != null ? scene_ctrl.Scene() : null;
        if (scene == null) {
            Toast.makeText(this, getString(R.string.sim_lesson_needs_scene), Toast.LENGTH_LONG).show();
            sim_lesson_mode = false;
            return;
        }
        pending_mode_scenario = SimLessonCatalog.Create(sim_lesson_number, getResources(), scene);
        if (pending_mode_scenario == null) {
            Toast.makeText(this, getString(R.string.sim_lesson_not_ready), Toast.LENGTH_LONG).show();
            sim_lesson_mode = false;
        }
    }

    /** Trainer SO-2/SO-3 or KSS control, by trainer_id; the trainer needs no connection to start. */
    private void StartTrainerMode() {
        AbstractScenario scen = null;
        if (trainer_id == TrainerId.KSS.getId()) {
            // A saved KSS draft, if there is one, becomes the current session again.
            KssTrainerSession draft = new KssDraftStorage(this).loadDraft();
            if (draft != null)
                KssTrainerSessionManager.setCurrentSession(draft);
            KssTrainerSessionManager.setKssActive(true);
            scen = new KssScenario(getResources());
        } else if (trainer_id == TrainerId.CALIBR_SO2_SO3.getId()) {
            scen = new TrainerSO2SO3Scenario(getResources());
        } else {
            Log.w(TAG_MODES, "trainer " + trainer_id + " has no scenario");
        }
        // The KSS buttons show only for an active KSS control.
        ShowKssButtons(KssTrainerSessionManager.isKssActive() && trainer_id == TrainerId.KSS.getId());
        if (scen != null)
            scen_prov.StartScenario(scen);
    }

    /** Starts the waiting lesson once the device is connected and its parameters are loaded. */
    private void StartPendingModeScenario() {
        if (pending_mode_scenario == null || scen_prov == null) return;
        // Any connection state but 0 counts, connecting included; the parameter block must have
        // been loaded.
        if (GetConnectionState() == 0 || !dev_par.par_loaded) return;
        AbstractScenario scen = pending_mode_scenario;
        // The field is cleared before starting, so the lesson is started only once.
        pending_mode_scenario = null;
        scen_prov.StartScenario(scen);
    }

    // ===== Guided scenarios (other functions panel) =====

    /**
     * Wires the guided scenario buttons found under root (the other functions panel of the main
     * layout); buttons that are absent are skipped.
     */
    void WireGuidedScenarioButtons(View root) {
        if (root == null) return;
        final Resources res = getResources();
        final AbstractScenario.ScenarioAction OTHER = AbstractScenario.ScenarioAction.OTHER_MENU;
        // Each button gets a fresh scenario object on every tap.
        WireButton(root, R.id.button_auto_calibr_so3so2, () -> StartGuidedScenario(new AutoCalibrSO3SO2Scenario(res), OTHER));
        WireButton(root, R.id.button_semiauto_calibr_so3so2, () -> StartGuidedScenario(new SemiAutoCalibrSO3SO2Scenario(res), OTHER));
        WireButton(root, R.id.button_auto_calibr_v2, () -> StartGuidedScenario(new AutoCalibrV2Scenario(res), OTHER));
        WireButton(root, R.id.button_semiauto_calibr_v2, () -> StartGuidedScenario(new SemiAutoCalibrV2Scenario(res), OTHER));
        WireButton(root, R.id.button_auto_thick_calibr, () -> StartGuidedScenario(new AutoThickScenario(res), OTHER));
        WireButton(root, R.id.button_semiauto_thick_calibr, () -> StartGuidedScenario(new SemiAutoThickScenario(res), OTHER));
        WireButton(root, R.id.button_semiauto_tvg_calibr, () -> StartGuidedScenario(new SemiAutoVRChScenario(res), OTHER));
        WireButton(root, R.id.button_semiauto_gener_dac, () -> StartGuidedScenario(new SemiAutoGenerDACScenario(res), OTHER));
        WireButton(root, R.id.button_auto_dgs_calibr, this::StartDGSSetupAction);
        WireButton(root, R.id.button_weld_simulator, this::StartWeldSimulatorSettings);
    }

    private static void WireButton(View root, int id, final Runnable action) {
        View b = root.findViewById(id);
        if (b != null)
            b.setOnClickListener(v -> action.run());
    }

    /** Starts a guided scenario in place of any other that runs, unless a lesson refuses action. */
    private void StartGuidedScenario(AbstractScenario scen, AbstractScenario.ScenarioAction action) {
        if (scen_prov == null || LessonBlocks(action)) return;
        if (scen_prov.current_scenario != null) {
            // The running scenario gets state 8 and is ended with false before the new one starts.
            scen_prov.current_scenario.state = 8;
            scen_prov.EndScenario(false);
        }
        scen_prov.StartScenario(scen);
    }

    /** DGS level calibration: the reflector choice first (DGSSetupActivity, request 9). */
    void StartDGSSetupAction() {
        if (LessonBlocks(AbstractScenario.ScenarioAction.CALIBRATION_WIZARD)) return;
        DeviceParams.par_us_t us = CurrUs();
        Intent intent = new Intent(this, DGSSetupActivity.class);
        // An angle of 0 marks a normal-beam probe for the setup screen.
        intent.putExtra("dgs_normal_beam", us.alpha == 0);
        intent.putExtra("dgs_descr1", DGSSetupActivity.GetDGSParamsString(getResources(), us));
        startActivityForResult(intent, DGSSetupActivity.REQUEST_DGS_SETUP_VALUE);
    }

    /**
     * Reflector chosen (0 = V2, 1 = SO-2): sets dgs.mode 1..4 for the beam of the probe, applies it
     * to the calculator and runs AutoCalibrDGSScenario.
     */
    private void StartDGSCalibration(int reflector) {
        if (reflector != 0 && reflector != 1) return;
        boolean normal_beam = CurrUs().alpha == 0;
        int mode = normal_beam
                ? (reflector == 1 ? DGSCalculator.mode_SO2_for_normal_beam : DGSCalculator.mode_V2_for_normal_beam)
                : (reflector == 1 ? DGSCalculator.mode_SO2_for_angle_beam : DGSCalculator.mode_V2_for_angle_beam);
        DeviceParams.par_dgs_t dgs = dev_par.par_dop.dgs;
        // A level calibrated on another reflector does not hold for this one.
        if (dgs.dgs_calibrated == 1 && dgs.mode != mode) {
            dgs.dgs_calibrated = 0;
            Toast.makeText(this, getString(R.string.s_dgs_calibration_lost), Toast.LENGTH_SHORT).show();
        }
        dgs.mode = (byte) mode;
        // Bit 28 sends the DGS block with the new mode.
        dev_par.change_flag |= 0x10000000;
        DGSCalculator calc = dgs_calc;
        // The calculator takes the new mode before the scenario uses it.
        calc.ApplySetings();
        AutoCalibrDGSScenario scen = new AutoCalibrDGSScenario(getResources());
        scen.DGSCalc = calc;
        scen.scenario_mode = mode;
        StartGuidedScenario(scen, AbstractScenario.ScenarioAction.CALIBRATION_WIZARD);
    }

    /** AWS block calibration (AWS panel button). */
    void StartCalibrAWSScenario() {
        StartGuidedScenario(new SemiAutoCalibrAWSScenario(getResources()), AbstractScenario.ScenarioAction.CALIBRATION_WIZARD);
    }

    /** Weld simulator settings (request 90) with the current weld parameters. */
    private void StartWeldSimulatorSettings() {
        if (LessonBlocks(AbstractScenario.ScenarioAction.OTHER_MENU)) return;
        Intent intent = new Intent(this, WeldSimulatorSettingsActivity.class);
        // The settings screen opens with every current weld value, and its result is mapped back
        // by ApplyWeldSimulatorSettings.
        intent.putExtra(WeldSimulatorSettingsActivity.EXTRA_PARAM_S, OscProp.weld_param_s);
        intent.putExtra(WeldSimulatorSettingsActivity.EXTRA_PARAM_C, OscProp.weld_param_c);
        intent.putExtra(WeldSimulatorSettingsActivity.EXTRA_PARAM_B, OscProp.weld_param_b);
        intent.putExtra(WeldSimulatorSettingsActivity.EXTRA_PARAM_A, OscProp.weld_param_a);
        intent.putExtra(WeldSimulatorSettingsActivity.EXTRA_STANDARD, OscProp.weld_standard_index);
        intent.putExtra(WeldSimulatorSettingsActivity.EXTRA_JOINT_TYPE, OscProp.weld_joint_type_index);
        intent.putExtra(WeldSimulatorSettingsActivity.EXTRA_MIRROR_MODE, OscProp.mirror_mode);
        intent.putExtra(WeldSimulatorSettingsActivity.EXTRA_OBJECT_TYPE, OscProp.weld_object_type);
        intent.putExtra(WeldSimulatorSettingsActivity.EXTRA_PIPE_DIAMETER, OscProp.weld_pipe_outer_diameter);
        intent.putExtra(WeldSimulatorSettingsActivity.EXTRA_WELD_LENGTH, OscProp.weld_length);
        intent.putExtra(WeldSimulatorSettingsActivity.EXTRA_DATUM_END, OscProp.weld_datum_reference_end);
        intent.putExtra(WeldSimulatorSettingsActivity.EXTRA_DATUM_DIRECTION, OscProp.weld_datum_direction);
        startActivityForResult(intent, WeldSimulatorSettingsActivity.REQUEST_CODE);
    }

    /** Maps the weld simulator result onto the display properties and shows the weld. */
    private void ApplyWeldSimulatorSettings(Intent data) {
        // Each extra defaults to the current value, so a result without some field keeps that
        // value.
        OscProp.weld_param_s = data.getFloatExtra(WeldSimulatorSettingsActivity.EXTRA_PARAM_S, OscProp.weld_param_s);
        OscProp.weld_param_c = data.getFloatExtra(WeldSimulatorSettingsActivity.EXTRA_PARAM_C, OscProp.weld_param_c);
        OscProp.weld_param_b = data.getFloatExtra(WeldSimulatorSettingsActivity.EXTRA_PARAM_B, OscProp.weld_param_b);
        OscProp.weld_param_a = data.getFloatExtra(WeldSimulatorSettingsActivity.EXTRA_PARAM_A, OscProp.weld_param_a);
        OscProp.weld_standard_index = data.getIntExtra(WeldSimulatorSettingsActivity.EXTRA_STANDARD, OscProp.weld_standard_index);
        OscProp.weld_joint_type_index = data.getIntExtra(WeldSimulatorSettingsActivity.EXTRA_JOINT_TYPE, OscProp.weld_joint_type_index);
        OscProp.mirror_mode = data.getBooleanExtra(WeldSimulatorSettingsActivity.EXTRA_MIRROR_MODE, OscProp.mirror_mode);
        OscProp.weld_object_type = data.getIntExtra(WeldSimulatorSettingsActivity.EXTRA_OBJECT_TYPE, OscProp.weld_object_type);
        OscProp.weld_pipe_outer_diameter = data.getFloatExtra(WeldSimulatorSettingsActivity.EXTRA_PIPE_DIAMETER, OscProp.weld_pipe_outer_diameter);
        OscProp.weld_length = data.getFloatExtra(WeldSimulatorSettingsActivity.EXTRA_WELD_LENGTH, OscProp.weld_length);
        OscProp.weld_datum_reference_end = data.getIntExtra(WeldSimulatorSettingsActivity.EXTRA_DATUM_END, OscProp.weld_datum_reference_end);
        OscProp.weld_datum_direction = data.getIntExtra(WeldSimulatorSettingsActivity.EXTRA_DATUM_DIRECTION, OscProp.weld_datum_direction);
        // A result always turns the weld view on.
        OscProp.Weld_simulator_mode = true;
        // Saved at once, so the weld view and its values survive a restart.
        OscProp.ToEditor(getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()).apply();
        ApplyDisplaySettings();
    }

    /** Set while a drag of the weld simulator's probe runs. */
    private boolean weld_probe_drag = false;

    /**
     * Touches in the weld simulator area: the probe follows a drag that starts on it, a tap on +
     * keeps the current beam crossing as a point, a tap on - drops the last point, a tap on
     * «Свойства» opens the weld settings and a tap elsewhere the weld view's part menu.
     */
    private boolean OnWeldSimulatorTouch(View v, MotionEvent ev) {
        float x = ev.getX() - v.getPaddingLeft();
        float y = ev.getY() - v.getPaddingTop();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The gesture drags the probe only when it starts on the probe.
                weld_probe_drag = eho_plotter.IsInsideProbe(x, y);
                drag_x0 = x;
                drag_y0 = y;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (weld_probe_drag) {
                    eho_plotter.SetProbePosition(x);
                    RedrawEhogramNow();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!weld_probe_drag) {
                    // Buttons act only for a gesture that did not start on the probe; the part
                    // menu opens for a tap within 8 dp of the touch-down point.
                    if (eho_plotter.isPlusButtonPressed(x, y)) eho_plotter.saveCurrentCrossPoint();
                    else if (eho_plotter.isMinusButtonPressed(x, y)) eho_plotter.removeLastSavedPoint();
                    else if (eho_plotter.IsInsideWeldSettingsButton(x, y)) StartWeldSimulatorSettings();
                    else if (Math.hypot(x - drag_x0, y - drag_y0) <= 8 * getResources().getDisplayMetrics().density)
                        ShowAxisMenu(R.menu.weld_simulator_part_menu);
                }
                weld_probe_drag = false;
                RedrawEhogramNow();
                return true;
            case MotionEvent.ACTION_CANCEL:
                weld_probe_drag = false;
                return true;
            default:
                return false;
        }
    }

    // ===== Calibration (CalibrationProperties) =====

    /** True when the running lesson refuses the action (it then shows why). */
    boolean LessonBlocks(AbstractScenario.ScenarioAction action) {
        // Without a scenario provider nothing is blocked.
        return scen_prov != null && scen_prov.ActionBlocked(action);
    }

    /**
     * Prism delay and sound speed from two echoes at paths l1 and l2 (mm) with times t1 and t2 in
     * 0.0125 µs ticks: cc = (l1-l2)·160000/(t1-t2), t_pr = (t2·l1-t1·l2)·0.625/(l1-l2). t2 == 0
     * means only one echo was caught and is rejected. direct marks a straight probe (step sample).
     */
    boolean applyTprCalibrationFromTwoPoints(double l1, double l2, int t1, int t2, boolean direct) {
        // Equal times or equal paths would divide by zero, and a zero second time means only one
        // echo was caught.
        if (t2 == 0 || t1 == t2 || Math.abs(l1 - l2) < 1e-6) {
            Log.w(TAG_MODES, "Tpr calibration rejected: l1=" + l1 + " l2=" + l2 + " t1=" + t1 + " t2=" + t2);
            return false;
        }
        // Example: l1 100, l2 50, t1 4000, t2 2000 give cc = 50·160000/2000 = 4000 m/s and t_pr =
        // (2000·100 − 4000·50)·0.625/50 = 0.
        double cc = (l1 - l2) * 160000.0 / (t1 - t2);
        double t_pr = (t2 * l1 - t1 * l2) * 0.625 / (l1 - l2);
        return ApplyTprAndSpeed(t_pr, cc, direct);
    }

    /** Prism delay from one echo at path l1 with time t1 (ticks) and a known speed cc (m/s). */
    boolean applySinglePointTprCalibrationBySpeed(double l1, int t1, int cc, boolean direct) {
        if (t1 <= 0 || cc <= 0) {
            Log.w(TAG_MODES, "single point Tpr calibration rejected: t1=" + t1 + " cc=" + cc);
            return false;
        }
        // Example: t1 4000, l1 100 and cc 4000 give 2500 − 2500 = 0, the same result as the
        // two-point example.
        double t_pr = 0.625 * t1 - 100000.0 * l1 / cc;
        return ApplyTprAndSpeed(t_pr, cc, direct);
    }

    /** Writes t_pr (0.01 µs) and cc (m/s) when both fit their fields; change bit 0x400000. */
    private boolean ApplyTprAndSpeed(double t_pr, double cc, boolean direct) {
        // The ranges are written as negated conditions, so NaN, which fails every comparison, is
        // rejected too.
        if (!(cc >= 1.0 && cc <= 0xFFFF) || !(t_pr >= 0.0 && t_pr <= 0xFFFF)) {
            Log.w(TAG_MODES, "Tpr calibration out of range: t_pr=" + t_pr + " cc=" + cc + " direct=" + direct);
            return false;
        }
        DeviceParams.par_us_t us = CurrUs();
        // The values are truncated, not rounded.
        us.t_pr = (char) (int) t_pr;
        us.cc = (char) (int) cc;
        dev_par.change_flag |= 0x400000;
        Log.i(TAG_MODES, "Tpr calibration: t_pr=" + (int) us.t_pr + " cc=" + (int) us.cc + " direct=" + direct);
        // Panels and the A-scan show the new values; the poll loop sends the flagged change.
        RefreshPanelsForModes();
        return true;
    }

    /**
     * Input angle from the echo of a side hole (diameter diam at depth depth, mm) at time t (ticks):
     * CalibrationAngleHelper with the calibrated t_pr and cc; sets alpha, cos/sin and change bit
     * 0x400000. Returns 0 when alpha was set, -1 when t_pr is not calibrated yet (it then says
     * so), else the helper's status (1 distance, 2 geometry).
     */
    int applyInputAngleCalibration(Double diam, Double depth, int t, int sample) {
        // A missing input returns the helper's distance status.
        if (diam == null || depth == null) return CalibrationAngleHelper.AngleComputeStatus.BAD_DISTANCE.ordinal();
        DeviceParams.par_us_t us = CurrUs();
        if (us.t_pr == 0 || us.cc == 0) {
            Toast.makeText(this, getString(R.string.calibration_toast_calibrate_tpr_first), Toast.LENGTH_SHORT).show();
            return -1;
        }
        int[] alpha = new int[1];
        CalibrationAngleHelper.AngleComputeStatus status = CalibrationAngleHelper.computeAlphaTenths(
                t, us.t_pr, us.cc, depth, diam, sample, alpha);
        if (status != CalibrationAngleHelper.AngleComputeStatus.OK) {
            Log.w(TAG_MODES, "angle calibration failed: " + status + " t=" + t + " diam=" + diam + " depth=" + depth);
            return status.ordinal();
        }
        // The helper gives the angle in 0.1°, the unit of alpha.
        us.alpha = (char) alpha[0];
        UpdateAlpha();
        dev_par.change_flag |= 0x400000;
        RefreshPanelsForModes();
        return 0;
    }

    /**
     * Gate 0 alone over the echo of a side hole of diameter diam at depth depth (mm): paths for
     * angles alpha ± 10° (35°..75° while alpha is 0), sweep from 0 wide enough to hold the gate.
     */
    void applyCalibrationAngleStrobePreset(float diam, float depth) {
        if (!dev_par.par_loaded || diam <= 0 || depth <= 0) return;
        DeviceParams.par_us_t us = CurrUs();
        if (us.cc == 0) {
            Toast.makeText(this, getString(R.string.calibration_toast_calibrate_tpr_first), Toast.LENGTH_SHORT).show();
            return;
        }
        double alpha_deg = us.alpha * 0.1;
        // Searches ±10° around the current angle, limited to 0..80°, or 35..75° while no angle is
        // set.
        double a_min = alpha_deg > 0 ? Math.max(0.0, alpha_deg - 10.0) : 35.0;
        double a_max = alpha_deg > 0 ? Math.min(80.0, alpha_deg + 10.0) : 75.0;
        // Paths to the hole's near surface: depth over cos, minus the radius. Example: depth 15,
        // diameter 2 and alpha 45° give 17.3 mm at 35° and 25.2 mm at 55°.
        double path_min = Math.max(0.0, depth / Math.cos(Math.toRadians(a_min)) - diam / 2.0);
        double path_max = depth / Math.cos(Math.toRadians(a_max)) - diam / 2.0;
        // Round trip in 0.1 µs: 2·path/cc plus the prism delay both ways.
        int beg = (int) (path_min * 20000.0 / us.cc + us.t_pr * 0.2);
        // At cc 3240 and t_pr 0, 25.15 mm gives ceil(155.2) = 156 ticks.
        int end = (int) Math.ceil(path_max * 20000.0 / us.cc + us.t_pr * 0.2);
        // If no step up to 127 reaches the end, the preset is not applied.
        if (!SetSweepToCover(end)) {
            Toast.makeText(this, getString(R.string.calibration_toast_sweep_coverage), Toast.LENGTH_SHORT).show();
            return;
        }
        us.num_strb = 1;
        dev_par.par_dop.curr_strob = 0;
        DeviceParams.par_strb_t g = us.strb[0];
        g.on_strb = 1;
        g.down_up = 0;
        g.vibro = 0;
        g.por = (char) 128;
        g.beg = (char) beg;
        g.len = (char) Math.max(1, end - beg);
        // 0xe60 is bits 5, 6, 9, 10 and 11: the sweep, the current gate, its block and the gate
        // count.
        dev_par.change_flag |= 0xe60;
        RefreshPanelsForModes();
    }

    /**
     * Sweep and gates 0/1 for Tpr calibration on SO-3 (R55/R165) or V2 (R50/R125): each gate spans
     * its echoes on both samples for speeds 3150..6000 m/s and a prism delay up to 10 µs.
     */
    boolean applyCalibrationSo3V2SweepAndStrobesPreset() {
        if (!dev_par.par_loaded) return false;
        final double v_min = 3150.0, v_max = 6000.0;
        final int t_pr_max_us = 10;
        DeviceParams.par_us_t us = CurrUs();
        // Gate 0 spans from the earliest R50 echo (fastest speed) to the latest R55 echo; gate 1
        // does the same for R125 and R165.
        int beg0 = CalibrationGate.BegTicks(50.0, v_max);
        int end0 = CalibrationGate.BegTicks(55.0, v_max) + CalibrationGate.LenTicks(55.0, v_min, v_max, t_pr_max_us);
        int beg1 = CalibrationGate.BegTicks(125.0, v_max);
        int end1 = CalibrationGate.BegTicks(165.0, v_max) + CalibrationGate.LenTicks(165.0, v_min, v_max, t_pr_max_us);
        if (!SetSweepToCover(end1)) {
            Toast.makeText(this, getString(R.string.calibration_toast_sweep_coverage), Toast.LENGTH_SHORT).show();
            return false;
        }
        us.num_strb = 2;
        dev_par.par_dop.curr_strob = 1;
        us.strb[0].on_strb = 1;
        us.strb[0].down_up = 0;
        us.strb[0].vibro = 0;
        us.strb[0].por = (char) 128;
        // Gate 1 copies gate 0's switches, then gets its own level.
        us.strb[1].Copy(us.strb[0]);
        us.strb[1].por = (char) CalibrationGate.SecondGatePor(32);
        us.strb[0].beg = (char) beg0;
        us.strb[0].len = (char) (end0 - beg0);
        us.strb[1].beg = (char) beg1;
        us.strb[1].len = (char) (end1 - beg1);
        // A packet carries the current gate only: gate 0 goes first, on its own.
        if (currState == 3) {
            // Pending edits go first, so gate 0's packet carries only gate 0.
            SendChanges();
            dev_par.par_dop.curr_strob = 0;
            DevWrite(50, BuildChangePacket(dev_par, 0x200 | 0x400));
            dev_par.par_dop.curr_strob = 1;
        }
        dev_par.change_flag |= 0xe60;
        RefreshPanelsForModes();
        return true;
    }

    /** Sweep from 0 with the smallest step (at least the usual 8) whose end reaches end_ticks. */
    private boolean SetSweepToCover(int end_ticks) {
        // Whole 128-tick blocks, rounded up, minus one. Example: end 3000 gives 24 blocks, step
        // 23, end 3072; end 500 gives step 3, raised to 8, end 1152.
        int step = Math.max(8, (end_ticks + 127) / 128 - 1);
        // A step above 127 cannot be sent, so the caller is told the sweep cannot cover the end.
        if (step > 127) return false;
        dev_par.par_dop.curr_begr = 0;
        dev_par.par_dop.curr_step_r = (byte) step;
        dev_par.par_dop.curr_endr = (char) ((step + 1) * 128);
        dev_par.change_flag |= 0x60;
        return true;
    }

    // ===== Curves (TVGProperties, DACProperties) =====

    /** Largest TVG and DAC point time the panels and the conversion use. */
    private static final int CURVE_TIME_MAX = 10500;

    /** Keeps the TVG point times strictly rising and within 0..10500. */
    void CheckAndCorrectAllVRChTime(DeviceParams.par_vrch_t vrch) {
        CorrectRisingTimes(vrch.time, vrch.num_p & 0xFF);
    }

    /** Keeps the DAC point times strictly rising and within 0..10500. */
    void CheckAndCorrectAllDACTime(DeviceParams.par_ark_t ark) {
        CorrectRisingTimes(ark.time, ark.num_p);
    }

    /**
     * Each of the first count times is raised above its predecessor and lowered so the points after
     * it still fit below the maximum. Example: 10, 10, 5 becomes 10, 11, 12.
     */
    private static void CorrectRisingTimes(char[] time, int count) {
        // The count is limited to the array length; a negative count changes nothing.
        int n = Math.max(0, Math.min(count, time.length));
        for (int i = 0; i < n; i++) {
            int lo = (i == 0) ? 0 : time[i - 1] + 1;
            // Room is left for one tick per later point: with 3 points the first is at most 10498.
            int hi = CURVE_TIME_MAX - (n - 1 - i);
            int t = time[i];
            if (t < lo) t = lo;
            if (t > hi) t = hi;
            time[i] = (char) t;
        }
    }

    /**
     * DAC point editing on the A-scan (the plotter marks the selected DAC point); only while the
     * ARK page of the TVG tab is shown, as ShowMenuTab sets it.
     */
    void SetDacEditing(boolean editing) {
        // Editing is on only while the TVG tab shows the ARK page.
        boolean on = editing && CurrentMenuTab() == MenuTab.TVG && dev_par.par_dop.ark.on_ark != 0;
        if (eho_plotter.dac_editing == on) return;
        eho_plotter.dac_editing = on;
        RedrawEhogramNow();
    }

    /**
     * TVG/ARK tab: from the TVG page to the ARK page (ARK goes on, TVG off). The TVG curve is carried
     * over as the ARK curve (gain offset = base gain) when TVG was in use or ARK has no points.
     */
    void switchCurveModeToArkFromUnifiedTab() {
        DeviceParams.par_us_t us = CurrUs();
        DeviceParams.par_ark_t ark = dev_par.par_dop.ark;
        boolean carry = CurveConversionHelper.getVrchPointCount(us.vrch) > 0
                && (us.vrch.on_vrch != 0 || CurveConversionHelper.getArkPointCount(ark) == 0);
        if (carry) {
            CurveConversionHelper.ConversionResult r = CurveConversionHelper.convertVrchToArk(us.vrch, ark, us.kus);
            CheckAndCorrectAllDACTime(ark);
            ShowConversion(r);
        }
        us.vrch.on_vrch = 0;
        ark.on_ark = 1;
        // Bits 14 (TVG on) and 25 (the DAC block).
        dev_par.change_flag |= 0x4000 | 0x2000000;
        ShowCurvePage();
    }

    /**
     * TVG/ARK tab: from the ARK page to the TVG page (ARK goes off). An ARK curve of two points or
     * more is carried over as the TVG curve (its first 8 points) when ARK was in use, TVG then
     * taking over, or when TVG has fewer than two points.
     */
    void switchCurveModeToVrchFromUnifiedTab() {
        DeviceParams.par_us_t us = CurrUs();
        DeviceParams.par_ark_t ark = dev_par.par_dop.ark;
        boolean ark_in_use = ark.on_ark != 0;
        boolean carry = CurveConversionHelper.getArkPointCount(ark) >= 2
                && (ark_in_use || CurveConversionHelper.getVrchPointCount(us.vrch) < 2);
        if (carry) {
            CurveConversionHelper.ConversionResult r = CurveConversionHelper.convertArkToVrch(ark, us.vrch, us.kus);
            CheckAndCorrectAllVRChTime(us.vrch);
            // The TVG panel starts on the first carried point.
            dev_par.par_dop.curr_pvrch = 0;
            if (ark_in_use) us.vrch.on_vrch = 1;
            ShowConversion(r);
        }
        ark.on_ark = 0;
        // Bits 14 and 16 send the TVG switch and the whole curve; bit 25 the DAC block.
        dev_par.change_flag |= 0x4000 | 0x10000 | 0x2000000;
        ShowCurvePage();
    }

    private void ShowConversion(CurveConversionHelper.ConversionResult r) {
        Toast.makeText(this, getString(R.string.convertation) + ": " + r.transferredCount + "/" + r.sourceCount,
                Toast.LENGTH_SHORT).show();
    }

    /** The TVG tab shows the ARK page while ARK is on (ShowMenuTab decides). */
    private void ShowCurvePage() {
        // Showing the TVG tab again decides once more between the TVG and ARK pages.
        if (CurrentMenuTab() == MenuTab.TVG) ShowMenuTab(MenuTab.TVG);
        RefreshPanelsForModes();
    }

    /** Panels and the A-scan show dev_par after an edit here; the poll loop sends the flagged change. */
    private void RefreshPanelsForModes() {
        // The panels refresh first, then the A-scan redraws with the same values.
        SetAllDeviceProperties();
        RedrawEhogramNow();
    }

    // ===== Report scenario (ReportScenarioProcessor) =====

    /** The mode selector's rows follow the report state (its scenario row starts or ends it). */
    void RegenerateModeAdapter() {
        RebuildModeAdapter();
    }

    /** Runs the calibration the report's probe calibration step chose; none goes straight on. */
    void StartCalibrScenario(int code) {
        Resources res = getResources();
        AbstractScenario scen;
        switch (code) {
            case ProbeCalibrActivity.CALIBR_AUTO_SO3SO2: scen = new AutoCalibrSO3SO2Scenario(res); break;
            case ProbeCalibrActivity.CALIBR_AUTO_V2: scen = new AutoCalibrV2Scenario(res); break;
            case ProbeCalibrActivity.CALIBR_SEMIAUTO_SO3SO2: scen = new SemiAutoCalibrSO3SO2Scenario(res); break;
            case ProbeCalibrActivity.CALIBR_SEMIAUTO_V2: scen = new SemiAutoCalibrV2Scenario(res); break;
            case ProbeCalibrActivity.CALIBR_AUTO_THICK: scen = new AutoThickScenario(res); break;
            case ProbeCalibrActivity.CALIBR_SEMIAUTO_THICK: scen = new SemiAutoThickScenario(res); break;
            case ProbeCalibrActivity.CALIBR_SEMIAUTO_VRCH: scen = new SemiAutoVRChScenario(res); break;
            case ProbeCalibrActivity.CALIBR_SEMIAUTO_GENER_DAC: scen = new SemiAutoGenerDACScenario(res); break;
            default: scen = null; break; // CALIBR_NONE
        }
        // Without a connection, or while another scenario runs, the report goes on without it.
        if (scen != null && scen_prov.current_scenario == null) {
            scen_prov.StartScenario(scen);
            // StartScenario may refuse the scenario; then the report goes on as if the calibration
            // ended unfinished.
            if (scen_prov.current_scenario == scen) return;
        }
        report_proc.ProcessCalibrationFinished(false);
    }

    /** Every scenario end: the panels show what it left, the report goes on after its calibration. */
    void ProcessCalibrScenarioEnd(boolean finished) {
        RefreshPanelsForModes();
        if (report_proc != null)
            report_proc.ProcessCalibrationFinished(finished);
    }

    /** The report's flaw protocol: a signed PNG of the current A-scan with the report's data. */
    void PlotScenarioProtocolToFile(File file, String name, String day, String time,
                                    ControllingInfo info, ControllingPointInfo point) {
        // The text after the last '_' of the tag is printed as the device number.
        String file_tag = name + "_" + (int) dev_par.device_number;
        // A frozen screen prints its frozen settings.
        DeviceParams params = freeze_dev_par != null ? freeze_dev_par : dev_par;
        boolean ok = PrintProtocolForModes(file, day, time, file_tag, params, getEhogram(), info, point);
        if (ok)
            Toast.makeText(this, getString(R.string.p_successfully_saved) + " " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
        else
            Toast.makeText(this, "Не удалось сохранить протокол: " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
    }

    /** PrintProtocol with the display, DGS and location of this screen; dev_par signs it. */
    private boolean PrintProtocolForModes(File file, String operator, String place, String file_tag,
                                          DeviceParams params, EhogramData eho,
                                          ControllingInfo info, ControllingPointInfo point) {
        return PrintProtocol.PrintToFile(file, getResources(), operator, place, file_tag, params, OscProp,
                eho_plotter.vrch_relative_mode, eho, ehogr_envelop, dgs_plot_data, save_result, ind_prop,
                dev_par, dgs_calc, location_proc != null ? location_proc.curr_location : null, info, point);
    }

    /** Probe line of the control info dialog: name, angle, prism delay, arrow, sound speed. */
    String GetProbeParamsStr() {
        Resources r = getResources();
        DeviceParams.par_us_t us = CurrUs();
        return r.getString(R.string.print_probe) + " " + dev_par.probe_name + "\n"
                + r.getString(R.string.print_probe_angle) + " " + String.format(Locale.US, "%.1f", us.alpha * 0.1f) + r.getString(R.string.s_degree) + "\n"
                + r.getString(R.string.print_probe_t_prizm) + " " + String.format(Locale.US, "%.2f", us.t_pr * 0.01f) + " " + r.getString(R.string.s_mks) + "\n"
                + r.getString(R.string.print_probe_x_offset) + " " + String.format(Locale.US, "%.1f", us.x_offs * 0.1f) + " " + r.getString(R.string.s_mm) + "\n"
                + r.getString(R.string.print_object_c_sound) + " " + (int) us.cc + " " + r.getString(R.string.print_object_c_sound_unit);
    }

    /**
     * Equivalent area (mm²) of the signal in the current gate: from the DGS diagram when it is
     * calibrated, else scaled from the rejection area by amplitude over the gate level.
     */
    float GetFlawSeq(float rejection_area) {
        EhogramData e = getEhogram();
        // The gate is taken straight from curr_strob, not from CurrGate.
        int g = dev_par.par_dop.curr_strob & 0xFF;
        if (e == null || e.strobData == null || g >= e.strobData.length) return 0;
        DeviceParams.par_us_t us = CurrUs();
        int ampl = e.strobData[g].ampl & 0xFFFF;
        DGSCalculator calc = dgs_calc;
        if (dev_par.IsInDGSOn() && dev_par.par_dop.dgs.dgs_calibrated == 1 && calc != null && calc.ParamsInited()) {
            // Amplitude relative to full scale at 0 dB gain: ampl·10^(−kus/20)/255.
            double area = ampl * Math.pow(10, -0.05 * us.kus) / 255.0;
            // The DGS table turns that amplitude at the signal's time in µs into an area; zero or
            // less falls back to the scaling below.
            double s = calc.AmplTable.CalcAreaForAmpl(area, (e.strobData[g].time & 0xFFFF) * 0.0125f);
            if (s > 0) return Math.round(s * 10.0) / 10.0f;
        }
        int por = us.strb[g].por & 0xFFFF;
        if (por == 0) return 0;
        // Example: area 5, amplitude 200 and level 100 give 10.0 mm², rounded to 0.1.
        return Math.round(rejection_area * ampl * 10.0f / por) / 10.0f;
    }

    /** Depth (mm) of the signal in the current gate. */
    float GetFlawDepth() {
        EhogramData e = getEhogram();
        int g = dev_par.par_dop.curr_strob & 0xFF;
        if (e == null || e.strobData == null || g >= e.strobData.length) return 0;
        DeviceParams.par_us_t us = CurrUs();
        // Depth = cos·(half the time in µs − t_pr in µs)·cc in mm/µs. Example: time 1600 (20 µs),
        // t_pr 0, cc 3240, angle 0 give 10·3.24 = 32.4 mm.
        float depth = dev_par.curr_cos_alpha * ((e.strobData[g].time & 0xFFFF) * 0.0125f * 0.5f - us.t_pr * 0.01f) * 0.001f * us.cc;
        return Math.round(depth * 10.0f) / 10.0f;
    }

    // ===== Lesson highlight (ScenarioProvider) =====

    /** Lesson and step the highlight belongs to (lesson -1 outside practice lessons). */
    void setHighlightLessonInfo(int lesson, int step) {
        currentLessonNumber = lesson;
        currentLessonStep = step;
    }

    /** Removes every highlight frame, pulse and menu mark of the lesson highlight. */
    void clearAllHighlights() {
        // A step waiting for its tab is forgotten too.
        pending_highlight_spec = null;
        for (View v : highlightedViews)
            if (v != null) v.clearAnimation();
        if (highlight_frame != null) highlight_frame.HideAll();
        highlightedViews.clear();
        currentHighlightState = HighlightState.NONE;
        targetTab = null;
        HighlightMenuTab(null);
    }

    /**
     * Shows a step's highlight. A step in a tab that is not open leads there first through the
     * menu selector when the spec asks for it; its views follow once the tab opens.
     */
    void applyHighlightSpec(HighlightSpec spec) {
        if (spec == null) return;
        pending_highlight_spec = null;
        targetTab = spec.requiredMenuTab;
        MenuTab open = CurrentMenuTab();
        // The spec's views are framed at once only when its tab is open or it names no tab.
        if (spec.requiredMenuTab != null && spec.requiredMenuTab != open) {
            if (spec.highlightMenuSpinnerFirst) {
                // The selector and the tab's row are marked; the views follow when the tab opens.
                pending_highlight_spec = spec;
                HighlightMenuTab(spec.requiredMenuTab);
                currentHighlightState = HighlightState.MENU_SPINNER;
                return;
            }
            // A tab that is closed, with no instruction to lead there, is reported instead of
            // framed.
            ReportHighlightAlarm(spec, HighlightAlarm.ReasonTabClosed(spec.requiredMenuTab, open));
            return;
        }
        HighlightSpecViews(spec);
    }

    /**
     * Older scenarios: leads to a tab (selector, the tab's menu row) or frames its content, as
     * target asks.
     */
    void highlightMenuTabStepwise(MenuTab tab, AbstractScenario.HighlightTarget target) {
        if (tab == null || target == null || target == AbstractScenario.HighlightTarget.NONE) return;
        targetTab = tab;
        switch (target) {
            case MAIN_MENU_SPINNER:
                if (HighlightView(mode_selector, true))
                    currentHighlightState = HighlightState.MENU_SPINNER;
                break;
            case MENU_TAB_DROPDOWN:
                HighlightMenuTab(tab);
                currentHighlightState = HighlightState.MENU_TAB;
                break;
            case MENU_TAB_CONTENT:
                List<Integer> ids = new ArrayList<>();
                ids.add(tab.ContainerId());
                applyHighlightSpec(HighlightSpec.withNavigation(tab, ids, "stepwise " + tab));
                // A whole-tab frame is reported as TAB_CONTENT rather than VIEWS.
                if (currentHighlightState == HighlightState.VIEWS)
                    currentHighlightState = HighlightState.TAB_CONTENT;
                break;
            default:
                break;
        }
    }

    /** A step waiting for its tab shows its views once the tab is open. */
    private void ContinueStepwiseHighlight() {
        HighlightSpec spec = pending_highlight_spec;
        if (spec == null || spec.requiredMenuTab != CurrentMenuTab()) return;
        pending_highlight_spec = null;
        HighlightMenuTab(null);
        HighlightSpecViews(spec);
        // The step counts as a whole-tab frame when its only view is the tab's container.
        boolean whole_tab = spec.viewIdsToHighlight.size() == 1
                && spec.viewIdsToHighlight.get(0) == spec.requiredMenuTab.ContainerId();
        if (whole_tab && currentHighlightState == HighlightState.VIEWS)
            currentHighlightState = HighlightState.TAB_CONTENT;
    }

    /**
     * A reference card's «Открыть вкладку»: its tab or menu item is picked as the user picks it in
     * the menu, then its views are framed.
     */
    void OpenReferenceEntry(SimReference.Entry entry) {
        int pos = entry.tab != null
                ? MenuTabs.PositionOf(entry.tab, CompactMenu(), MenuLessonCode(), HasAws(), HasDgs())
                : MenuTabs.MenuItemPosition(entry.menuItemCode, CompactMenu(), MenuLessonCode(), HasAws(),
                        HasDgs(), device_version != null);
        if (mode_selector != null && pos >= 0 && pos < mode_selector.getCount()) {
            // The entry's row is chosen as if the user had picked it, then the selector is synced
            // to it.
            OnMenuRowSelected(pos);
            SelectMenuRow();
        }
        List<Integer> ids = new ArrayList<>();
        for (int id : entry.viewIds) ids.add(id);
        applyHighlightSpec(HighlightSpec.withNavigation(entry.tab, ids, "справочник"));
    }

    /** Frames the spec's views that are on screen (looked up in its tab first). */
    private void HighlightSpecViews(HighlightSpec spec) {
        View container = spec.requiredMenuTab != null ? findViewById(spec.requiredMenuTab.ContainerId()) : null;
        int shown = 0;
        for (Integer id : spec.viewIdsToHighlight) {
            if (id == null) continue;
            View v = null;
            // An id equal to the container's own id frames the container itself.
            if (container != null) v = (container.getId() == id) ? container : container.findViewById(id);
            if (v == null) v = findViewById(id);
            if (HighlightView(v, spec.blink)) shown++;
        }
        int targets = spec.viewIdsToHighlight.size();
        if (shown > 0)
            currentHighlightState = HighlightState.VIEWS;
        // Alarms report when none, or only some, of the views could be framed.
        if (targets > 0 && shown == 0)
            ReportHighlightAlarm(spec, HighlightAlarm.ReasonNothingShown(targets));
        else if (shown < targets)
            ReportHighlightAlarm(spec, HighlightAlarm.ReasonPartlyShown(shown, targets));
    }

    /** Frames one visible view, pulsing when blink; false when there is nothing to frame. */
    private boolean HighlightView(View v, boolean blink) {
        // Views that are not on screen count as not framed, which the alarms then report.
        if (v == null || !v.isShown() || highlight_frame == null) return false;
        if (!highlightedViews.contains(v)) highlightedViews.add(v);
        highlight_frame.Show(v);
        if (blink) v.startAnimation(HighlightFrame.NewPulse());
        return true;
    }

    private void ReportHighlightAlarm(HighlightSpec spec, String reason) {
        String targets = HighlightAlarm.Targets(spec.viewIdsToHighlight, this::IdName);
        Log.w("HIGHLIGHT", reason + " (" + spec.debugName + ": " + targets + ")");
        SimHighlightAlarm.Report(this, HighlightAlarm.Message(currentLessonNumber, currentLessonStep,
                targets, reason, spec.debugName));
    }

    private String IdName(int id) {
        try {
            // Unknown ids are reported by number.
            return getResources().getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            return Integer.toString(id);
        }
    }

    // ===== Simulator lesson screen (ScenarioProvider) =====

    /**
     * Lesson start: the open tab and the scene are kept (the scene in its journal, so a lesson cut
     * short by the system still gives it back); an aborted lesson returns to both.
     */
    void NoteSimLessonStartScreen() {
        lesson_start_tab = CurrentMenuTab();
        // The scene keeps a journal from here on, so an aborted lesson can restore it.
        if (scene_ctrl != null) scene_ctrl.BeginLesson();
    }

    /** Settings of the simulated device as its memory holds them before the lesson. */
    DeviceParams SimDeviceBeforeLesson() {
        // Reads the stored memory into a fresh object; nothing is written back.
        return new SimDeviceMemory(new SimDeviceMemoryPrefs(this)).Peek();
    }

    /** Journal of interface settings a lesson changes (same prefs file as SimInterfaceSnapshotStore). */
    SimInterfaceJournal.Storage InterfaceJournalStorage() {
        return new SimInterfaceSnapshotStore(this, OscProp, IndProp());
    }

    /** Samples the running lesson allows on the scene panel (null = any). */
    void SetSimLessonSamples(int[] samples) {
        if (scene_ctrl != null) scene_ctrl.SetLessonSamples(samples);
    }

    /** After a lesson the menu is the user's again: no tab marked and no step waiting for a tab. */
    void ClearLessonMenuSwitch() {
        pending_highlight_spec = null;
        targetTab = null;
        HighlightMenuTab(null);
    }

    /** Interface settings restored from the journal go to the screen and to the display prefs. */
    void ApplyInterfaceSettingsToScreen() {
        SaveDisplayPrefs();
        ApplyDisplaySettings();
    }

    /** A finished lesson keeps its settings and its scene: the journal closes without a rollback. */
    void NoteSimLessonFinished() {
        lesson_start_tab = null;
        if (scene_ctrl != null) {
            SimSceneJournal.Close(scene_ctrl.Journal());
            scene_ctrl.Refresh();
        }
        RefreshPanelsForModes();
    }

    /** An aborted lesson: back to the scene and the tab it started on, with the restored settings shown. */
    void RestoreScreenAfterSimLessonAbort() {
        clearAllHighlights();
        if (scene_ctrl != null) scene_ctrl.EndLesson();
        // The start tab is reopened only when a different tab is shown now.
        if (lesson_start_tab != null && lesson_start_tab != CurrentMenuTab())
            OpenMenuTabForLesson(lesson_start_tab);
        lesson_start_tab = null;
        RefreshPanelsForModes();
    }

    // ===== Trainer and KSS =====

    int getTrainerId() {
        return trainer_id;
    }

    /** Trainer result: delay = t_pr·0.01 µs, angle = alpha·0.1°, speed = cc, arrow = x_offs·0.1 mm. */
    void fillTrainerSessionActualFromDevice() {
        TrainerSession session = TrainerSessionManager.getCurrentSession();
        if (session == null) return;
        DeviceParams.par_us_t us = CurrUs();
        // Unit conversions as the method's comment gives them; nothing is written when no session
        // is running.
        session.actualDelay = us.t_pr * 0.01f;
        session.actualAngle = us.alpha * 0.1f;
        session.actualSoundSpeed = us.cc;
        session.actualArrow = us.x_offs * 0.1f;
    }

    /** The parameters frozen with the display, or null while it is live. */
    DeviceParams getSavedDevPar() {
        return freeze_dev_par;
    }

    /** KSS control protocol (PNG) drawn over path: the NTD line and the verdict in place of the report data. */
    void generateControlProtocolPngToPath(DeviceParams params, EhogramData eho, String ntd, boolean ndOk, String path) {
        if (path == null) return;
        File file = new File(path);
        File dir = file.getParentFile();
        // A folder that cannot be created is only logged; the print then fails and is logged too.
        if (dir != null && !dir.exists() && !dir.mkdirs())
            Log.w(TAG_MODES, "cannot create " + dir);
        // The KSS fields of save_result are set only for this print and restored in finally, so
        // the normal protocol settings stay as they were.
        boolean kss_mode = save_result.kssProtocolMode;
        String ntd_line = save_result.kssNtdLine;
        String conclusion = save_result.kssConclusion;
        save_result.kssProtocolMode = true;
        save_result.kssNtdLine = ntd != null ? ntd : "";
        save_result.kssConclusion = ndOk ? "ГОДЕН" : "НЕ ГОДЕН";
        try {
            // Header, tag and signature as the saved result protocol has them.
            if (!PrintProtocolForModes(file,
                    save_result.defectoskopist_name != null ? save_result.defectoskopist_name : "",
                    save_result.test_obj_name != null ? save_result.test_obj_name : "",
                    "VelographII_" + (int) dev_par.device_number, params != null ? params : dev_par, eho, null, null))
                Log.w(TAG_MODES, "KSS protocol not written: " + path);
        } finally {
            save_result.kssProtocolMode = kss_mode;
            save_result.kssNtdLine = ntd_line;
            save_result.kssConclusion = conclusion;
        }
    }

    /** KSS control protocol in files/kss_protocols/; returns its path, or null when not written. */
    String generateControlProtocolPngInternal(DeviceParams params, EhogramData eho, String ntd, boolean ndOk) {
        File dir = new File(getFilesDir(), "kss_protocols");
        if (!dir.exists() && !dir.mkdirs()) return null;
        // The stamp includes milliseconds, so quick successive prints get different names.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        File file = new File(dir, "kss_protocol_" + stamp + ".png");
        generateControlProtocolPngToPath(params, eho, ntd, ndOk, file.getAbsolutePath());
        // A file that was not written gives null.
        return file.exists() ? file.getAbsolutePath() : null;
    }

    /** KSS stop: asks, then hands the session over for sending and closes the control. */
    void showKssFinishConfirm() {
        new AlertDialog.Builder(this, R.style.KssDialogTheme)
                .setTitle("Завершить")
                .setMessage("Завершить контроль?")
                .setPositiveButton("Да", (d, w) -> FinishKssControl())
                .setNegativeButton("Нет", null)
                .show();
    }

    private void FinishKssControl() {
        KssTrainerSession session = KssTrainerSessionManager.getCurrentSession();
        // Only a session with defects that has not been uploaded yet is sent.
        if (session != null && !session.getDefects().isEmpty() && !session.isUploaded()) {
            // Duration from the attempt's start, never below 0 when the clock has gone back.
            int durationSec = (int) ((System.currentTimeMillis() - session.getAttemptCreatedAtMillis()) / 1000);
            if (durationSec < 0) durationSec = 0;
            // The session is marked as uploading and saved as a draft before the upload is queued.
            KssTrainerSession finished = session.withDurationSec(durationSec).withUploadState(true, false, null);
            new KssDraftStorage(getApplicationContext()).saveDraft(finished);
            KssTrainerSessionManager.setCurrentSession(finished);
            // The upload is scheduled by attempt id, and this screen closes without waiting for
            // it.
            KssUploadScheduler.enqueue(this, finished.getAttemptId());
            Toast.makeText(this, "Отправка запущена", Toast.LENGTH_SHORT).show();
        }
        if (scen_prov != null && scen_prov.current_scenario != null) {
            scen_prov.current_scenario.state = 8;
            scen_prov.EndScenario(false);
        }
        KssTrainerSessionManager.setKssActive(false);
        // KSS is switched off before the screen closes, so a new screen does not show the KSS
        // buttons.
        finish();
    }

    /** KSS defect buttons: add (with a snapshot of the screen), KSS defect list, weld defects. */
    private void WireKssButtons() {
        View add = findViewById(R.id.button_kss_add_defect);
        if (add != null) add.setOnClickListener(v -> {
            // The snapshot is taken at the tap, so the defect keeps the screen as it was then.
            KssFreezeSnapshot snapshot = KssSnapshotCollector.collect(this);
            KssDefectDialogHelper.show(this, KssDefectDialogHelper.MODE_ADD, -1, snapshot, this::RefreshKssStep);
        });
        View list = findViewById(R.id.button_kss_defects_list);
        if (list != null) list.setOnClickListener(v -> KssDefectListDialogHelper.show(this, this::RefreshKssStep));
        View weld = findViewById(R.id.button_kss_defects);
        if (weld != null) weld.setOnClickListener(v -> WeldDefectListDialogHelper.show(this,
                new WeldDefectListDialogHelper.PointsProvider() {
                    @Override
                    public List<PointF> getCurrentPointsMm() {
                        return eho_plotter.getSavedPointsMm();
                    }

                    @Override
                    public void onPointsConsumed() {
                        eho_plotter.clearSavedPoints();
                        RedrawEhogramNow();
                    }
                }, this::RedrawEhogramNow));
        // Hidden until StartTrainerMode shows them for a KSS control.
        ShowKssButtons(false);
    }

    private void ShowKssButtons(boolean visible) {
        int vis = visible ? View.VISIBLE : View.GONE;
        for (int id : new int[]{R.id.button_kss_add_defect, R.id.button_kss_defects, R.id.button_kss_defects_list}) {
            View b = findViewById(id);
            if (b != null) b.setVisibility(vis);
        }
    }

    /** The KSS hint depends on the defects entered: shown again after an edit. */
    private void RefreshKssStep() {
        if (scen_prov != null && scen_prov.current_scenario instanceof KssScenario) {
            // Resetting state to 0 and checking again with no frame makes the scenario reconsider
            // the edited defects.
            scen_prov.current_scenario.state = 0;
            scen_prov.ProcessConditions(null);
        }
    }
}
