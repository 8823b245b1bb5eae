/*
 * Exercises the main flaw-detector activity, VelographII_act, against its simulator connection on
 * a large landscape configuration. Before each test, openScreen builds the activity and calls
 * settle, which lets real worker threads and main-looper messages run. Tests then drive views, the
 * inputHandler, popup menus or activity results. They compare the screen's dev_par with the
 * simulator's virtual parameters, read by reflection from the private sim_core field. pointWhere
 * and touch locate A-scan points with the plotter's own hit tests, so gestures land on an axis or
 * a gate whatever the layout. Other tests cover settings slots, the PNG protocol, the folder
 * browser, display settings and geolocation.
 */
package com.syvador.velograph_ii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.View;
import android.widget.CustomEditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.ListView;
import android.widget.TextView;

import androidcontext.ReceiverPerContextStandIn;
import androidkeystore.AndroidRsaStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** The flaw-detector screen on the simulated device, as the main menu opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class FlawDetectorScreenTest {

    private VelographII_act act;

    /** Lets the simulated device's threads and the screen's handlers run for a while. */
    static void settle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 20) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    @Before
    public void openScreen() throws Exception {
        AndroidRsaStandIn.install();
        // setup() takes the activity through create, start and resume before the settle lets the
        // simulator session get going.
        act = Robolectric.buildActivity(VelographII_act.class).setup().get();
        // 800 ms of simulated time is what the first test relies on to find the parameters loaded
        // and frames arriving.
        settle(800);
    }

    private DeviceParams.par_us_t deviceUs() {
        // The simulator's own copy of the parameters, distinct from act.dev_par, shows what
        // actually reached the device side.
        SimulatorConnectionService sim = ReflectionHelpers.getField(act, "sim_core");
        // All gain and gate checks in this class look only at the first takt's first uss entry.
        return sim.GetVirtualParams().par_trk.takts[0].uss[0];
    }

    private void edit(int what, String text) throws InterruptedException {
        // Sends the edit as a message to the screen's inputHandler, with arg1 fixed at 3 and the
        // text as obj, then settles 400 ms so the change can travel on to the simulator.
        act.inputHandler.obtainMessage(what, 3, 0, text).sendToTarget();
        settle(400);
    }

    @Test
    public void connectsAndShowsLiveFramesWithReadoutsAndBattery() throws Exception {
        assertEquals(3, act.currState);
        assertTrue(act.dev_par.par_loaded);
        // The counter has to grow over 400 ms of settling, which shows frames keep arriving rather
        // than one frame being drawn once.
        long frames = act.getEhogramFrameCounter();
        settle(400);
        assertTrue(act.getEhogramFrameCounter() > frames);
        assertFalse(act.dev_par.any_change); // no edit yet: the setting is not marked changed
        assertFalse(((TextView) act.findViewById(R.id.ampl_value)).getText().toString().isEmpty());
        assertFalse(((TextView) act.findViewById(R.id.time_value)).getText().toString().isEmpty());
        assertNotNull(((ImageView) act.findViewById(R.id.imageView_battery)).getDrawable());
    }

    @Test
    public void gainAndGateEditsReachTheDeviceAndTheFrames() throws Exception {
        // The first gate's amplitude is captured at the starting gain so the lowered gain can be
        // compared against it.
        int loud = act.getEhogram().strobData[0].ampl;
        CustomEditText gain = act.findViewById(R.id.editAmplVal_g);
        gain.setText("0");
        // The typed value is committed through the editor action, as the keyboard's Done key would
        // commit it.
        gain.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle(400);
        assertEquals(0, deviceUs().kus);
        // A second wait gives time for a frame computed with the new gain before its amplitude is
        // read.
        settle(300);
        assertTrue(act.getEhogram().strobData[0].ampl < loud);
        gain.setText("200");
        gain.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle(400);
        // A typed 200 arrives at the device as 84, so the entry is not passed through unchanged.
        assertEquals(84, deviceUs().kus);

        // beg is a char field, so the saved value is compared as a char.
        char beg = deviceUs().strb[0].beg;
        // An edit message with what 1025 and the text "30" must move the first gate's beg on the
        // device.
        edit(1025, "30");
        assertNotEquals(beg, deviceUs().strb[0].beg);
        // The screen's own copy must match the device after the edit, not only differ from the old
        // value.
        assertEquals(act.dev_par.par_trk.takts[0].uss[0].strb[0].beg, deviceUs().strb[0].beg);
    }

    @Test
    public void freezeHoldsTheFrame() throws Exception {
        act.findViewById(R.id.imageButtonFreeze).performClick();
        assertTrue(act.dev_par.freeze_mode);
        long frames = act.getEhogramFrameCounter();
        settle(400);
        // With freeze on, 400 ms of settling adds no frames.
        assertEquals(frames, act.getEhogramFrameCounter());
    }

    @Test
    @Config(shadows = ReceiverPerContextStandIn.class)
    public void settingSlotListIsFilledFromTheDeviceAndLoadingRestoresItsValues() throws Exception {
        // Saved into slot 1 under a new name: the list, with a context of its own as on a device,
        // closes and the screen shows the name.
        act.StartSettingsAction(true);
        ShadowActivity.IntentForResult saving = shadowOf(act).getNextStartedActivityForResult();
        // The property is set only while the list is built and cleared in finally, so no later
        // activity build in this run gets its own context.
        System.setProperty("robolectric.createActivityContexts", "true");
        ActivityController<SettingsListActivity> save;
        try {
            save = Robolectric.buildActivity(SettingsListActivity.class, saving.intent).setup();
        } finally {
            System.clearProperty("robolectric.createActivityContexts");
        }
        settle(600);
        ((TextView) save.get().findViewById(R.id.SettingDescription)).setText("Моя");
        ListView slots = save.get().findViewById(R.id.settings);
        // Clicking list position 0 saves into the slot that the list later shows with the prefix
        // "1.".
        slots.performItemClick(slots.getAdapter().getView(0, null, slots), 0, 0);
        // The list is taken all the way to destroy before its result reaches the screen, as when
        // it closes on a device.
        save.pause().stop().destroy();
        shadowOf(act).receiveResult(saving.intent, Activity.RESULT_OK, shadowOf(save.get()).getResultIntent());
        settle(400);
        assertEquals("Моя", ((TextView) act.findViewById(R.id.current_setting_name)).getText().toString());

        act.StartSettingsAction(false);
        ShadowActivity.IntentForResult started = shadowOf(act).getNextStartedActivityForResult();
        // Loading and saving both open SettingsListActivity; the loading request is expected under
        // request code 4.
        assertEquals(4, started.requestCode);
        ActivityController<SettingsListActivity> list =
                Robolectric.buildActivity(SettingsListActivity.class, started.intent).setup();
        settle(600);
        ListView rows = list.get().findViewById(R.id.settings);
        boolean shown = false;
        // The null check on rows ends the loop at once if the list view is absent, leaving shown
        // false so the assertion fails.
        for (int i = 0; rows != null && i < rows.getAdapter().getCount(); i++) {
            shown |= rows.getAdapter().getItem(i).toString().equals("1. Моя");
        }
        assertTrue(shown);

        // The screen's kus is changed locally to 70, so only a real load of slot 0 can bring it
        // back in line with the device.
        act.dev_par.par_trk.takts[0].uss[0].kus = 70;
        shadowOf(act).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("setting_number", 0));
        settle(400);
        assertEquals(deviceUs().kus, act.dev_par.par_trk.takts[0].uss[0].kus);
    }

    @Test
    public void savedResultIsASignedProtocolPng() throws Exception {
        File dir = new File(act.getFilesDir(), "protocols");
        SaveResultProperties props = new SaveResultProperties();
        props.absolute_save_path = dir.getAbsolutePath();
        props.defectoskopist_name = "Иванов";
        // The result intent carries a SaveResultProperties bundle, which gives the folder the
        // protocol is written to.
        Intent data = new Intent().putExtra(SaveResultActivity.ACTION_SAVE_RESULT, props.ToBundle(new Bundle()));
        // The signed protocol needs the screen's private key, so its presence is checked before
        // saving.
        assertNotNull(act.dev_par.privateKey);

        act.findViewById(R.id.imageButtonSave).performClick();
        ShadowActivity.IntentForResult started = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(SaveResultActivity.class.getName(), started.intent.getComponent().getClassName());
        // Delivering RESULT_OK with the bundle makes the screen write exactly one file into that
        // folder.
        shadowOf(act).receiveResult(started.intent, Activity.RESULT_OK, data);

        File[] files = dir.listFiles();
        assertNotNull(files);
        assertEquals(1, files.length);
        // ISO-8859-1 maps each byte to one char, so binary PNG content can be searched as a
        // string.
        String png = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.ISO_8859_1);
        // A PNG file begins with byte 0x89 followed by "PNG".
        assertTrue(png.startsWith("\u0089PNG"));
        // Both chunk type names, chCk and paRm, must appear somewhere in the written file.
        assertTrue(png.contains("chCk"));
        assertTrue(png.contains("paRm"));
    }

    @Test
    public void folderBrowserDisablesUpAtTheFilesystemRoot() throws Exception {
        SaveResultProperties props = new SaveResultProperties();
        // With "/" as the starting path there is no parent folder, so the up button must be
        // disabled.
        props.absolute_save_path = "/";
        Intent in = new Intent().putExtra(SaveResultActivity.ACTION_SAVE_RESULT, props.ToBundle(new Bundle()));
        SaveResultActivity save = Robolectric.buildActivity(SaveResultActivity.class, in).setup().get();
        save.findViewById(R.id.button_directory).performClick();
        assertFalse(save.buttonUp.isEnabled());
    }

    @Test
    public void aGeneratorVoltageBetweenListItemsIsShownNotSentBack() throws Exception {
        // As on a device, the spinner reports its new position once, at layout.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            act.dev_par.par_trk.pow_vol = 200; // between 60 and 255: shown as the top item, "high"
            act.SetAllDeviceProperties();
            settle(400);
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
        // The value must stay 200: the spinner's layout-time selection shows the nearest item but
        // must not write that item's value back.
        assertEquals(200, act.dev_par.par_trk.pow_vol);
    }

    @Test
    public void displaySettingsComeBackToTheScreen() throws Exception {
        EhogramProperties changed = new EhogramProperties();
        // Copying through a bundle gives an object independent of act.OscProp, so raising
        // column_number by 3 cannot change the screen's value early.
        changed.FromBundle(act.OscProp.ToBundle(new Bundle()));
        changed.column_number = act.OscProp.column_number + 3;
        // The IndProp bundle is layered over the changed display bundle, and both travel in one
        // extra under ACTION_PROPERTIES_SET.
        Bundle b = act.IndProp().ToBundle(changed.ToBundle(new Bundle()));
        Intent data = new Intent().putExtra(PropertiesActivity.ACTION_PROPERTIES_SET, b);

        // Tapping the status icon starts PropertiesActivity for a result, and that request is
        // answered with the prepared data.
        act.findViewById(R.id.StatusIcon).performClick();
        ShadowActivity.IntentForResult started = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(PropertiesActivity.class.getName(), started.intent.getComponent().getClassName());
        shadowOf(act).receiveResult(started.intent, Activity.RESULT_OK, data);

        assertEquals(changed.column_number, act.OscProp.column_number);
    }

    /** A point of the A-scan bitmap where the plotter's own hit test says yes. */
    private float[] pointWhere(java.util.function.BiPredicate<Float, Float> hit) {
        EhogrammPlotter p = act.GetEhoPlotterForSim();
        // Scans every second row and column from the top-left and returns the first hit in bitmap
        // coordinates; if nothing matches it throws, which fails the test.
        for (int y = 0; y < p.bitmap.getHeight(); y += 2) {
            for (int x = 0; x < p.bitmap.getWidth(); x += 2) {
                if (hit.test((float) x, (float) y)) return new float[] {x, y};
            }
        }
        throw new AssertionError("no such point on the A-scan");
    }

    private void touch(int action, float x, float y) {
        View v = act.findViewById(R.id.ehogram);
        // Bitmap coordinates are shifted by the view's left and top padding to give view
        // coordinates for the touch event.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x + v.getPaddingLeft(), y + v.getPaddingTop(), 0));
    }

    @Test
    public void scanModesAndTheGateNumberAndAxisMenusReachTheDevice() throws Exception {
        act.findViewById(R.id.button_b_scan_mode).performClick();
        assertTrue(act.OscProp.B_scan_mode);
        // Switching to amplitude scan clears B-scan mode, and a second click turns amplitude scan
        // off again.
        act.findViewById(R.id.button_ampl_scan_mode).performClick();
        assertTrue(act.OscProp.Ampl_scan_mode);
        assertFalse(act.OscProp.B_scan_mode);
        act.findViewById(R.id.button_ampl_scan_mode).performClick();
        assertFalse(act.OscProp.Ampl_scan_mode);

        act.findViewById(R.id.gate0).performLongClick();
        PopupMenu gates = ShadowPopupMenu.getLatestPopupMenu();
        // The menu listener is called directly with the item, as a tap on it would.
        shadowOf(gates).getOnMenuItemClickListener().onMenuItemClick(gates.getMenu().findItem(R.id.gate_number_is_3));
        settle(400);
        assertEquals(3, deviceUs().num_strb);
        // With three gates the third one, strb[2], must also be switched on.
        assertEquals(1, deviceUs().strb[2].on_strb);

        // A tap inside the X axis opens the axis menu; choosing axis_x_y_mm must set the
        // simulator's axis_x_mode to 1.
        float[] axis = pointWhere((x, y) -> act.GetEhoPlotterForSim().IsInsideAxisX(x, y));
        touch(MotionEvent.ACTION_DOWN, axis[0], axis[1]);
        touch(MotionEvent.ACTION_UP, axis[0], axis[1]);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.axis_x_y_mm));
        settle(400);
        SimulatorConnectionService sim = ReflectionHelpers.getField(act, "sim_core");
        assertEquals(1, sim.GetVirtualParams().par_dop.axis_x_mode);
    }

    @Test
    public void draggingTheGateOnTheAscanMovesItOnTheDevice() throws Exception {
        char beg = deviceUs().strb[0].beg;
        // The plotter returning 0 marks a point on the first gate, which is the one the drag
        // should move.
        float[] gate = pointWhere((x, y) -> act.GetEhoPlotterForSim().IsInsideStrob(act.dev_par, x, y) == 0);

        touch(MotionEvent.ACTION_DOWN, gate[0], gate[1]);
        // The drag moves 80 px right in two steps before release, and the gate's beg on the device
        // must then be larger.
        touch(MotionEvent.ACTION_MOVE, gate[0] + 40, gate[1]);
        touch(MotionEvent.ACTION_MOVE, gate[0] + 80, gate[1]);
        touch(MotionEvent.ACTION_UP, gate[0] + 80, gate[1]);
        settle(400);

        assertTrue(deviceUs().strb[0].beg > beg);
    }

    @Test
    public void geolocationRowStartsTheSearchAndShowsItsState() throws Exception {
        // The permission is granted before the row is selected, so choosing the row can start the
        // location search.
        shadowOf(act.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Spinner modes = act.findViewById(R.id.mode_selector);
        int row = -1;
        // The row is found by its label rather than a fixed index; row stays -1 if the label is
        // missing.
        for (int i = 0; i < modes.getAdapter().getCount(); i++) {
            if (act.getString(R.string.get_gnns_coord).equals(modes.getAdapter().getItem(i))) row = i;
        }
        assertTrue(row >= 0);

        modes.setSelection(row);
        settle(200);

        TextView state = act.findViewById(R.id.geolocation_text);
        assertEquals(View.VISIBLE, state.getVisibility());
        assertFalse(state.getText().toString().isEmpty());

        // A GPS fix that comes without an extras bundle is taken all the same.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.62);
        fix.setAccuracy(5);
        // The fix is delivered through the shadow LocationManager; location_set shows the screen
        // accepted it.
        shadowOf((LocationManager) act.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        settle(200);
        assertTrue(act.location_proc.curr_location.location_set);
    }
}
