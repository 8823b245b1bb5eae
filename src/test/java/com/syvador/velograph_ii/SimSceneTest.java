package com.syvador.velograph_ii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidkeystore.AndroidRsaStandIn;

import com.syvador.velograph_ii.phoneui.DeviceProfileSource;
import com.syvador.velograph_ii.phoneui.WindowContextAttach;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The simulated scene: echoes from the scene, the scene panel, the two-phone roles, the phone layout. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class SimSceneTest {

    /** Echo of the Ø6 hole of СО-2 under the 0° probe at x = 50: 2·1 µs prism + 2·(44 − 3) mm / 5.9. */
    private static final double HOLE_US = 2.0 + 2.0 * 41.0 / 5.9;
    /** Back wall of СО-2 (59 mm) under the 0° probe. */
    private static final double WALL_US = 2.0 + 2.0 * 59.0 / 5.9;
    /** Width of one A-scan point at the device's sweep step 6. */
    private static final double BIN_US = 7 * 0.05;

    private final List<ActivityController<VelographII_act>> open = new ArrayList<>();

    private static void settle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 20) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Settles until the condition holds (real time, for the UDP round trips), at most 10 s. */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; )
            settle(100);
    }

    private VelographII_act openScreen() throws InterruptedException {
        ActivityController<VelographII_act> c = Robolectric.buildActivity(VelographII_act.class).setup();
        open.add(c);
        settle(800);
        return c.get();
    }

    /** Leaves the screen as back does: finish, then the activity goes away (closes UDP port 2000). */
    private void leave(ActivityController<VelographII_act> c) {
        if (!c.get().isDestroyed()) {
            c.get().finish();
            c.pause().stop().destroy();
        }
        open.remove(c);
    }

    @Before
    public void keys() {
        AndroidRsaStandIn.install();
    }

    @After
    public void closeScreens() {
        for (ActivityController<VelographII_act> c : new ArrayList<>(open)) leave(c);
    }

    private static void edit(VelographII_act act, int what, String text) throws InterruptedException {
        act.inputHandler.obtainMessage(what, 3, 0, text).sendToTarget();
        settle(400);
    }

    /** Screen point with the highest level between two times. */
    private static int peakBin(VelographII_act act, double fromUs, double toUs) {
        char[] e = act.getEhogram().ehogram;
        int best = (int) (fromUs / BIN_US);
        for (int i = best; i <= (int) (toUs / BIN_US); i++) if (e[i] > e[best]) best = i;
        return best;
    }

    /** Gate 1 readout time in µs (ticks of 0.0125 µs). */
    private static double gateUs(VelographII_act act) {
        return act.getEhogram().strobData[0].time * 0.0125;
    }

    @Test
    public void echoSitsWhereTheGeometryPutsItGrowsWithGainAndFollowsTheProbe() throws Exception {
        VelographII_act act = openScreen();
        SimScene scene = act.scene_ctrl.Scene();
        assertEquals(SimSceneConstants.SAMPLE_SO2, scene.GetSample());
        assertEquals(0.0, scene.GetProbe().angleDeg, 0.0);
        assertEquals(50.0, scene.GetProbeX(), 0.0);

        edit(act, 16, "0");
        int hole = peakBin(act, 8.0, 19.0);
        assertEquals((int) (HOLE_US / BIN_US), hole, 1);
        assertEquals(HOLE_US, gateUs(act), 0.3);
        int quiet = act.getEhogram().ehogram[hole];
        edit(act, 16, "6");
        int loud = act.getEhogram().ehogram[peakBin(act, 8.0, 19.0)];
        assertTrue(quiet > 30 && loud - 8 > 1.7 * (quiet - 8));

        // The user drags the probe along the panel's slider to x ≈ 120 mm, away from the holes.
        SeekBar seek = (SeekBar) act.getWindow().getDecorView().findViewWithTag("sim_probe_seek");
        float x = seek.getPaddingLeft() + (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight())
                * (119.0f / 208.0f);
        long t = SystemClock.uptimeMillis();
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5f, 0));
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 5f, 0));
        settle(500);
        assertEquals(120.0, scene.GetProbeX(), 3.0);
        assertTrue(act.getEhogram().ehogram[hole] < 20);
        assertEquals((int) (WALL_US / BIN_US), peakBin(act, 8.0, 30.0), 1);
        assertEquals(WALL_US, gateUs(act), 0.3);
    }

    @Test
    public void sceneChoiceAndDeviceSettingsSurviveLeavingAndReEntering() throws Exception {
        VelographII_act act = openScreen();
        ((Spinner) act.findViewById(R.id.sim_sample_selector)).setSelection(SimSceneConstants.SAMPLE_V2);
        settle(200);
        ((Spinner) act.findViewById(R.id.sim_probe_selector)).setSelection(3);
        settle(200);
        act.findViewById(R.id.sim_so2_flip).performClick();
        edit(act, 16, "33");
        int wide = act.findViewById(R.id.sim_scene_view).getWidth();
        act.getSharedPreferences(VelographII_act.PREFS_NAME, 0).edit().putBoolean("sim_panel_wide", false).apply();
        leave(open.get(0));

        VelographII_act again = openScreen();
        SimScene scene = again.scene_ctrl.Scene();
        assertEquals(SimSceneConstants.SAMPLE_V2, scene.GetSample());
        assertEquals(60.0, scene.GetProbe().angleDeg, 0.0);
        assertTrue(scene.IsV2Flipped());
        assertEquals(SimSceneConstants.SAMPLE_V2,
                ((Spinner) again.findViewById(R.id.sim_sample_selector)).getSelectedItemPosition());
        assertEquals(3, ((Spinner) again.findViewById(R.id.sim_probe_selector)).getSelectedItemPosition());
        assertEquals(33, again.dev_par.par_trk.takts[0].uss[0].kus);
        // The standard panel size chosen meanwhile: the scene 60 dp narrower than the wide one.
        assertEquals(wide - 60, again.findViewById(R.id.sim_scene_view).getWidth());
    }

    @Test
    public void flawDetectorPhoneGetsTheSamplePhonesFramesOverLoopback() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        SimRole.Write(app, SimRole.SAMPLE);
        VelographII_act sample = openScreen();
        assertEquals(app.getString(R.string.sim_sample_status_waiting),
                ((TextView) sample.findViewById(R.id.connect_button)).getText().toString());
        SimRole.Write(app, SimRole.DEFECTOSCOPE);
        new SimDefectoNet(app).writeLastIp("127.0.0.1");
        VelographII_act defecto = openScreen();
        waitFor(() -> defecto.getEhogramFrameCounter() > 0);

        assertNull(defecto.scene_ctrl);
        assertNull(defecto.findViewById(R.id.sim_scene_view));
        assertEquals(3, defecto.currState);
        assertTrue(defecto.dev_par.par_loaded);
        long frames = defecto.getEhogramFrameCounter();
        waitFor(() -> defecto.getEhogramFrameCounter() > frames + 2);
        assertTrue(defecto.getEhogramFrameCounter() > frames + 2);
        // The frame is the sample phone's scene: СО-2 with its Ø6 hole under the 0° probe.
        assertEquals(HOLE_US, gateUs(defecto), 0.5);
        assertEquals(app.getString(R.string.sim_sample_status_connected_ip, "127.0.0.1"),
                ((TextView) sample.findViewById(R.id.connect_button)).getText().toString());
        assertTrue(((TextView) defecto.findViewById(R.id.connect_button)).getText().toString().contains("127.0.0.1"));

        // A change on the flaw-detector phone reaches the sample phone's device.
        edit(defecto, 16, "12");
        SimulatorConnectionService core = ReflectionHelpers.getField(sample, "sim_core");
        waitFor(() -> core.GetVirtualParams().par_trk.takts[0].uss[0].kus == 12);
        assertEquals(12, core.GetVirtualParams().par_trk.takts[0].uss[0].kus);
    }

    @Test
    @Config(qualifiers = "w891dp-h411dp-land")
    public void phoneProfileLaysOutThePhoneSlots() throws Exception {
        // As on a device, the activity's context belongs to its display (DeviceProfileSource reads
        // it), and the process starts with no profile reading cached by an earlier test.
        System.setProperty("robolectric.createActivityContexts", "true");
        ReflectionHelpers.setStaticField(DeviceProfileSource.class, "attached", null);
        ReflectionHelpers.setStaticField(DeviceProfileSource.class, "classLock", new WindowContextAttach.ClassLock());
        VelographII_act act;
        try {
            act = openScreen();
        } finally {
            System.clearProperty("robolectric.createActivityContexts");
        }
        assertNotNull(act.phone_practice);
        View ascan = act.findViewById(R.id.sim_phone_ascan_slot);
        View work = act.findViewById(R.id.sim_phone_work_slot);
        View controls = act.findViewById(R.id.sim_phone_settings_slot);
        assertTrue(Within(act.findViewById(R.id.ehogram), ascan));
        assertTrue(Within(act.findViewById(R.id.sim_scene_view), work));
        assertTrue(Within(act.findViewById(R.id.params_layout), controls));
        assertTrue(Within(act.findViewById(R.id.time_value), ascan));
        assertTrue(ascan.getWidth() > 0 && controls.getWidth() > 0);
        float sp = ((TextView) act.findViewById(R.id.time_value)).getTextSize()
                / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1f, act.getResources().getDisplayMetrics());
        assertTrue(sp <= SimPhoneReadoutsFit.MAX_SP + 0.01f && sp >= SimPhoneReadoutsFit.MIN_SP - 0.01f);
    }

    private static boolean Within(View v, View ancestor) {
        for (Object p = v; p instanceof View; p = ((View) p).getParent()) if (p == ancestor) return true;
        return false;
    }

    @Test
    public void tracingRules() {
        SimSceneConstants.Probe straight = SimSceneConstants.PROBES[0];
        SimSceneConstants.Probe p45 = SimSceneConstants.PROBES[1];
        SimSceneConstants.ProbeFrame right = SimSceneConstants.ProbeFrame.For(
                SimSceneConstants.SAMPLE_SO2, p45, true, true);
        SimSceneConstants.Reflector[] none = {};

        // Faces: the 45° beam reflects specularly at the bottom of СО-2 and goes up again.
        SimRayTracer.Trace t = SimRayTracer.TraceScene(SimSceneConstants.SAMPLE_SO2, p45, right, 20.0, 0.0,
                16.0, none, false, 20.0, 2.5, false);
        assertEquals(79.0, t.segments[0].x1, 1e-6);
        assertEquals(59.0, t.segments[0].y1, 1e-6);
        assertEquals(138.0, t.segments[1].x1, 1e-6);
        assertEquals(0.0, t.segments[1].y1, 1e-6);
        // The 0° beam meets the back wall at normal incidence: a series of back-wall echoes.
        t = SimRayTracer.TraceScene(SimSceneConstants.SAMPLE_SO2, straight, null, 120.0, 0.0, 16.0, none,
                false, 20.0, 2.5, false);
        assertEquals(SimRayTracer.HIT_WALL, t.hitKind);
        assertEquals(WALL_US, t.timeRawUs, 1e-6);
        assertEquals(WALL_US, t.arrivals[0].timeRawUs, 1e-6);
        assertEquals(2.0 + 4.0 * 59.0 / 5.9, t.arrivals[1].timeRawUs, 1e-6);
        assertTrue(t.arrivals[1].amplRel < t.arrivals[0].amplRel);
        // СО-3: the concave arc returns the beam from its centre.
        t = SimRayTracer.TraceScene(SimSceneConstants.SAMPLE_SO3, straight, null, 0.0, 0.0, 16.0, none,
                false, 20.0, 2.5, false);
        assertEquals(2.0 + 2.0 * 55.0 / 5.9, t.timeRawUs, 1e-6);

        // Hole: the axis stops at the near surface of the Ø6 hole, straight and at 45°.
        t = SimRayTracer.TraceScene(SimSceneConstants.SAMPLE_SO2, straight, null, 50.0, 0.0, 16.0,
                SimSceneConstants.SO2_REFLECTORS, false, 20.0, 2.5, false);
        assertEquals(SimRayTracer.HIT_HOLE, t.hitKind);
        assertEquals(41.0, t.hitYMm, 1e-6);
        assertEquals(HOLE_US, t.timeRawUs, 1e-6);
        t = SimRayTracer.TraceScene(SimSceneConstants.SAMPLE_SO2, p45, right, 6.0, 0.0, 16.0,
                SimSceneConstants.SO2_REFLECTORS, false, 20.0, 2.5, false);
        assertEquals(SimRayTracer.HIT_HOLE, t.hitKind);
        assertEquals(6.0 + 2.0 * (44.0 * Math.sqrt(2.0) - 3.0) / 3.23, t.timeRawUs, 1e-6);

        // Notch (always beamed to the left): at the bottom under the direct beam, at the top
        // after one bounce when flipped, and nothing when the probe stands beside it.
        SimSceneConstants.ProbeFrame left = SimSceneConstants.ProbeFrame.For(
                SimSceneConstants.SAMPLE_ZARUBKA, p45, true);
        t = SimRayTracer.TraceScene(SimSceneConstants.SAMPLE_ZARUBKA, p45, left, 46.0, 25.0, 16.0, none,
                false, 20.0, 2.5, false);
        assertEquals(SimRayTracer.HIT_NOTCH, t.hitKind);
        assertEquals(30.0, t.hitXMm, 1e-6);
        assertEquals(16.0, t.hitYMm, 1e-6);
        assertEquals(6.0 + 2.0 * 16.0 * Math.sqrt(2.0) / 3.23, t.timeRawUs, 1e-6);
        t = SimRayTracer.TraceScene(SimSceneConstants.SAMPLE_ZARUBKA, p45, left, 62.0, 25.0, 16.0, none,
                true, 20.0, 2.5, false);
        assertEquals(SimRayTracer.HIT_NOTCH, t.hitKind);
        assertEquals(0.0, t.hitYMm, 1e-6);
        assertEquals(6.0 + 2.0 * 32.0 * Math.sqrt(2.0) / 3.23, t.timeRawUs, 1e-6);
        t = SimRayTracer.TraceScene(SimSceneConstants.SAMPLE_ZARUBKA, p45, left, 46.0, 0.0, 16.0, none,
                false, 20.0, 2.5, false);
        assertTrue(t.hitKind != SimRayTracer.HIT_NOTCH);
        for (SimRayTracer.Arrival a : t.arrivals) assertTrue(a.hitKind != SimRayTracer.HIT_NOTCH);

        // Weld defect: a pore in the weld is a weld hit while the probe is over it along the seam,
        // and gives no echo once the probe has passed it.
        double cx = SimSceneConstants.WeldCenterXMm(16.0);
        SimSceneConstants.Reflector[] pore = { new SimSceneConstants.Reflector(
                SimSceneConstants.REFL_TYPE_PORE, cx, 8.0, 2.0, 100.0, 10.0) };
        SimSceneConstants.ProbeFrame weld = SimSceneConstants.ProbeFrame.For(
                SimSceneConstants.SAMPLE_WELD, p45, true);
        t = SimRayTracer.TraceScene(SimSceneConstants.SAMPLE_WELD, p45, weld, cx - 8.0, 100.0, 16.0, pore,
                false, 20.0, 2.5, false);
        assertEquals(SimRayTracer.HIT_WELD, t.hitKind);
        assertEquals(6.0 + 2.0 * (8.0 * Math.sqrt(2.0) - 1.0) / 3.23, t.timeRawUs, 1e-6);
        t = SimRayTracer.TraceScene(SimSceneConstants.SAMPLE_WELD, p45, weld, cx - 8.0, 130.0, 16.0, pore,
                false, 20.0, 2.5, false);
        assertTrue(t.hitKind != SimRayTracer.HIT_WELD);
        for (SimRayTracer.Arrival a : t.arrivals) assertTrue(a.hitKind != SimRayTracer.HIT_WELD);
    }
}
