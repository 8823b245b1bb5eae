/*
 * Robolectric tests that drive VelographII_act against its simulated device: each test builds the
 * screen, acts through clicks, spinner picks, menu rows and messages to its input handler, then
 * reads back either the parameters the simulator holds or the screen's own dev_par. Activities the
 * screen starts for a result are polled from the shadow, built from the same intent, clicked and
 * handed back with receiveResult, so every open must be paired with the close of that same child
 * before the next open. settle is called after each action so the screen and the device catch up
 * before anything is checked. The last few tests call calibration, scenario and curve helpers
 * directly on fresh DeviceParams, without the UI.
 */
package com.syvador.velograph_ii;

import static com.syvador.velograph_ii.FlawDetectorScreenTest.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidkeystore.AndroidRsaStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** Calibrations, curves, AWS/DGS, guided scenarios, the report and the weld simulator of the screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalibrationAndReportTest {

    /**
     * The screen under test, built anew for each test by openScreen.
     */
    private VelographII_act act;
    /**
     * Set by open and read by close: close hands the result back against this intent, so it must
     * come after the open of the same child.
     */
    private ShadowActivity.IntentForResult started;

    @Before
    public void openScreen() throws Exception {
        AndroidRsaStandIn.install();
        // setup runs create, start and resume, so the views exist and the device is connected
        // before settle.
        act = Robolectric.buildActivity(VelographII_act.class).setup().get();
        settle(800);
    }

    /** The simulated device's own parameters. */
    private DeviceParams device() {
        // The simulator core is read by reflection; its parameters are kept apart from
        // act.dev_par, which is why tests compare the two to see that a change reached the device.
        SimulatorConnectionService sim = ReflectionHelpers.getField(act, "sim_core");
        return sim.GetVirtualParams();
    }

    private DeviceParams.par_us_t us() {
        // The first channel of the first takt on the device side, the one all single-channel
        // checks here use.
        return device().par_trk.takts[0].uss[0];
    }

    private void edit(int what, String text) throws InterruptedException {
        // The what code picks the field that the text goes to; arg1 is 3 in every call made here.
        act.inputHandler.obtainMessage(what, 3, 0, text).sendToTarget();
        settle(300);
    }

    private void click(int id) throws InterruptedException {
        // Asserting visibility first makes a test fail on a hidden button instead of silently
        // clicking a view the user could not reach.
        assertTrue(act.findViewById(id).isShown());
        act.findViewById(id).performClick();
        settle(300);
    }

    private void select(int spinner, int pos) throws InterruptedException {
        ((Spinner) act.findViewById(spinner)).setSelection(pos);
        settle(300);
    }

    /** Picks the row with this title in the menu selector. */
    private void row(String title) throws InterruptedException {
        Spinner modes = act.findViewById(R.id.mode_selector);
        // Compares each adapter item with equals, so the first exact match is picked and a near
        // match never is.
        for (int i = 0; i < modes.getAdapter().getCount(); i++) {
            if (title.equals(modes.getAdapter().getItem(i))) {
                select(R.id.mode_selector, i);
                return;
            }
        }
        throw new AssertionError("no menu row " + title);
    }

    private void tab(MenuTab tab) throws InterruptedException {
        // Menu tabs are reached through their title string, by the same row search.
        row(act.getString(tab.TitleRes()));
    }

    /** Lets the device and the screen run until the condition holds (at most 3 s). */
    private void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Checks before each wait, so a condition already true costs no time; after 60 waits of 50
        // it just returns and the caller's own assert fails.
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) settle(50);
    }

    /** The guided scenario's Next, once it waits for the user (after a few frames more). */
    private void next() throws InterruptedException {
        // States 5 to 7 are the ones in which the scenario waits for Next; the extra settle lets a
        // few frames arrive first, and click then also asserts that Next is shown.
        await(() -> act.scen_prov.current_scenario != null && act.scen_prov.current_scenario.state() >= 5
                && act.scen_prov.current_scenario.state() <= 7);
        settle(300);
        click(R.id.button_scen_next);
    }

    private void awaitScenarioEnd() throws InterruptedException {
        // The assert turns an await that ran out of time into a failure.
        await(() -> act.scen_prov.current_scenario == null);
        assertNull(act.scen_prov.current_scenario);
    }

    /** The activity the screen started last, created as the system would. */
    private <T extends Activity> T open(Class<T> cls, int request) throws InterruptedException {
        // The assignment inside the lambda keeps each polled result, so the wait ends on the first
        // started-for-result intent and leaves it in started.
        await(() -> (started = shadowOf(act).getNextStartedActivityForResult()) != null);
        assertNotNull(started);
        assertEquals(cls.getName(), started.intent.getComponent().getClassName());
        assertEquals(request, started.requestCode);
        // Built from the captured intent, so the child gets the same extras the screen put in.
        return Robolectric.buildActivity(cls, started.intent).setup().get();
    }

    /** Hands the finished activity's result back to the screen. */
    private void close(Activity child) throws InterruptedException {
        // The child must have called finish, otherwise its result code and intent are not final.
        assertTrue(child.isFinishing());
        // receiveResult delivers the code and data to the screen as onActivityResult for started's
        // request.
        shadowOf(act).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        settle(300);
    }

    /** Answers the guided scenario's value dialog (request 7). */
    private void value(String text) throws InterruptedException {
        ScenarioValueActivity v = open(ScenarioValueActivity.class, 7);
        // With null the field keeps whatever the dialog filled in, and that is applied.
        if (text != null) ((EditText) v.findViewById(R.id.editValue)).setText(text);
        v.findViewById(R.id.buttonApplyValue).performClick();
        close(v);
    }

    private void menuItem(int itemId) throws InterruptedException {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener with the item found by id, so no visible tap on the menu is
        // needed.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        settle(300);
    }

    @Test
    public void prismDelayAndSpeedFromTwoGatesFromOneGateTwiceAndAtAFixedSpeed() throws Exception {
        // The comments on these picks name what the simulator's sample and probe rows hold; t_pr
        // is in hundredths of a microsecond here, as 3.0 µs on the probe is checked as 300.
        select(R.id.sim_sample_selector, 1); // SO-3
        select(R.id.sim_probe_selector, 1); // 45°, prism delay 3.0 µs, shear wave 3230 m/s
        tab(MenuTab.CALIBRATION);
        select(R.id.spinnerSample_cal, 1); // SO-3: R55 / R165 and the gate preset
        // The calibration sample preset sets the gates on the screen side; the asserts check that
        // the device received the same gate begins.
        DeviceParams.par_us_t mine = act.dev_par.par_trk.takts[0].uss[0];
        assertEquals(mine.strb[0].beg, us().strb[0].beg);
        assertEquals(mine.strb[1].beg, us().strb[1].beg);

        // Two-gate calibration: both echoes are measured at once and give the probe's delay and
        // shear speed within the tolerances.
        click(R.id.buttonCalibrationTpr);
        assertEquals(300, us().t_pr, 50);
        assertEquals(3230, us().cc, 60);

        // One gate: first press on the R55 echo, second on the R165 echo.
        edit(4194305, "0");
        edit(4194306, "5900");
        act.findViewById(R.id.gate0).performLongClick();
        menuItem(R.id.gate_number_is_1);
        // In one-gate mode the first press only records the R55 echo: Finish appears and the speed
        // stays at the 5900 just entered.
        click(R.id.buttonCalibrationTpr);
        assertEquals(View.VISIBLE, act.findViewById(R.id.buttonCalibrationFinish).getVisibility());
        assertEquals(5900, us().cc);
        edit(1025, "95");
        // The second press, with the gate moved on, combines both recorded echoes and yields the
        // same result as the two-gate path.
        click(R.id.buttonCalibrationTpr);
        assertEquals(300, us().t_pr, 50);
        assertEquals(3230, us().cc, 60);

        // One echo and Finish: the sample's fixed speed.
        edit(1025, "17");
        click(R.id.buttonCalibrationTpr);
        click(R.id.buttonCalibrationFinish);
        // With a single recorded echo, Finish takes the sample's fixed 3260 m/s and derives the
        // delay from it, still near 300.
        assertEquals(3260, us().cc);
        assertEquals(300, us().t_pr, 50);
    }

    @Test
    public void inputAngleFromTheSideHoleOfSo2() throws Exception {
        select(R.id.sim_probe_selector, 1); // 45° on SO-2
        edit(16, "12");
        tab(MenuTab.CALIBRATION);
        click(R.id.buttonCalibrationModeAngle);
        select(R.id.spinnerSample_cal_angle, 1); // SO-2 Ø6 at 44 mm: gate 0 preset
        assertEquals(act.dev_par.par_trk.takts[0].uss[0].strb[0].beg, us().strb[0].beg);
        // The user peaks the echo of the hole with the probe.
        SimScene scene = act.scene_ctrl.Scene();
        int best = 0, bestX = 0;
        // Steps the probe from 84 to 104 by 2 and keeps where gate 0's amplitude is largest; the
        // strict comparison keeps the first of equal peaks.
        for (int x = 84; x <= 104; x += 2) {
            scene.SetProbeX(x);
            settle(120);
            if (act.getEhogram().strobData[0].ampl > best) {
                best = act.getEhogram().strobData[0].ampl;
                bestX = x;
            }
        }
        // The probe goes back to the peak before calibrating, as a user would hold it there.
        scene.SetProbeX(bestX);
        settle(200);
        // No prism delay yet: one toast, the one that says so.
        int toasts = ShadowToast.shownToastCount();
        click(R.id.buttonCalibrationAngle);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(act.getString(R.string.calibration_toast_calibrate_tpr_first), ShadowToast.getTextOfLatestToast());
        // Entering a delay and speed by hand is enough to let the angle calibration through.
        edit(4194305, "3");
        edit(4194306, "3230");
        click(R.id.buttonCalibrationAngle);
        // alpha is in tenths of a degree, so 450 is 45.0°; the screen's cosine is compared with
        // the device's angle, so both sides agree.
        assertEquals(450, us().alpha, 20);
        assertEquals(Math.cos(Math.toRadians(us().alpha * 0.1)), act.dev_par.curr_cos_alpha, 1e-3);
    }

    @Test
    public void inputAngleIsRefusedWhileItsGateMissesTheHole() throws Exception {
        select(R.id.sim_sample_selector, 5); // V2
        select(R.id.sim_probe_selector, 1); // 45°
        tab(MenuTab.CALIBRATION);
        select(R.id.spinnerSample_cal, 2); // V2: R50 / R125, gates 0 and 1
        // The delay is calibrated first, so the refusal below can only come from the empty gate.
        click(R.id.buttonCalibrationTpr);
        click(R.id.buttonCalibrationModeAngle);
        select(R.id.spinnerSample_cal_angle, 3); // V2 Ø5 at 20 mm: gate 0 alone over the hole
        // The V2 hole preset leaves one gate only.
        assertEquals(1, us().num_strb);
        act.scene_ctrl.Scene().SetProbeX(-10); // off the hole: gate 0 stays empty
        settle(200);
        click(R.id.buttonCalibrationAngle);
        // The refused calibration leaves alpha at its start value of 0.
        assertEquals(0, us().alpha);
        assertEquals(act.getString(R.string.calibration_toast_place_strobe_on_signal), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tvgPointsAreAddedRemovedAndCarriedOverToDac() throws Exception {
        tab(MenuTab.TVG);
        click(R.id.tvg_on);
        assertEquals(1, us().vrch.on_vrch);
        // Start from whatever number of TVG points the default parameters hold.
        int n = us().vrch.num_p;
        click(R.id.b_add_point);
        click(R.id.b_add_point);
        assertEquals(n + 2, us().vrch.num_p);
        click(R.id.b_remove_point);
        DeviceParams.par_vrch_t vrch = us().vrch;
        assertEquals(n + 1, vrch.num_p);
        // After adding and removing, every time is strictly above the one before it.
        for (int i = 1; i < vrch.num_p; i++) assertTrue(vrch.time[i] > vrch.time[i - 1]);

        // Switching to DAC turns TVG off and copies each point: time becomes (t + 4) × 10 and gain
        // becomes the point's kus plus the channel gain, e.g. a TVG point at 8 becomes 120.
        click(R.id.b_curve_mode_ark);
        DeviceParams.par_ark_t ark = device().par_dop.ark;
        assertEquals(1, ark.on_ark);
        assertEquals(0, us().vrch.on_vrch);
        assertEquals(n + 1, ark.num_p);
        for (int i = 0; i < ark.num_p; i++) {
            assertEquals((vrch.time[i] + 4) * 10, ark.time[i]);
            assertEquals(vrch.kus[i] + us().kus, ark.ark_us[i]);
        }
        // The DAC tab is shown after the switch, not only the parameters changed.
        assertTrue(act.findViewById(R.id.dac_tab).isShown());
    }

    @Test
    public void dacPointsLevelsAndTheWayBackToTvg() throws Exception {
        tab(MenuTab.TVG);
        click(R.id.b_curve_mode_ark);
        // The DAC point count before adding, taken from the device side.
        int n = device().par_dop.ark.num_p;
        click(R.id.d_add_point);
        assertEquals(n + 1, device().par_dop.ark.num_p);

        click(R.id.dac0); // the current curve again: how many curves
        menuItem(R.id.curve_number_is_3);
        assertEquals(3, device().par_dop.ark.num_lev);
        click(R.id.dac1);
        // After picking the second curve, curr_lev is 1 and the level typed lands in levels[0], so
        // levels is indexed one below curr_lev.
        edit(33554436, "-6");
        assertEquals(1, device().par_dop.ark.curr_lev);
        assertEquals(-6, device().par_dop.ark.levels[0]);
        // Editing the curve's points is off while another curve is current and back on once dac0
        // is picked.
        assertFalse(act.GetEhoPlotterForSim().dac_editing);
        click(R.id.dac0);
        assertTrue(act.GetEhoPlotterForSim().dac_editing);
        click(R.id.dac2);
        click(R.id.dac2); // fewer curves than the current one's number: the last one left is current
        menuItem(R.id.curve_number_is_2);
        assertEquals(1, device().par_dop.ark.curr_lev);

        // Going back to TVG turns DAC off and carries all n + 1 points over to the TVG curve.
        click(R.id.b_curve_mode_vrch);
        assertEquals(0, device().par_dop.ark.on_ark);
        assertEquals(1, us().vrch.on_vrch);
        assertEquals(n + 1, us().vrch.num_p);
        assertTrue(act.findViewById(R.id.tvg_on).isShown());
    }

    private static float number(TextView v) {
        // Drops every character but digits, dot and minus before parsing, e.g. "-12.5 dB" gives
        // -12.5; text with no digits left throws NumberFormatException.
        return Float.parseFloat(v.getText().toString().replaceAll("[^0-9.\\-]", ""));
    }

    @Test
    public void awsBlockLevelIsCalibratedAndACDShowEachFrame() throws Exception {
        edit(16, "6"); // the echo over the gate level, below the top
        tab(MenuTab.AWS);
        click(R.id.calibrate_aws_button);
        assertTrue(act.scen_prov.current_scenario instanceof SemiAutoCalibrAWSScenario);
        // One Next completes the AWS scenario; awaitScenarioEnd then checks it cleared itself.
        next();
        awaitScenarioEnd();
        // The simulated device skips the AWS block of command 50: the screen keeps it.
        assertEquals(1, act.dev_par.par_dop.aws.aws_calibrated);
        // B_level is read from the screen's copy, since the device side does not hold the AWS
        // block.
        short b = act.dev_par.par_dop.aws.B_level;

        settle(200);
        float a = number(act.findViewById(R.id.aws_a_value));
        float c = number(act.findViewById(R.id.aws_c_value));
        float d = number(act.findViewById(R.id.aws_d_value));
        // The shown D must equal A minus a tenth of B_level minus C, within 0.11.
        assertEquals(a - b * 0.1f - c, d, 0.11f);
    }

    @Test
    public void dgsSetupCalibratesOnTheSo2BottomAndDrawsTheCurves() throws Exception {
        tab(MenuTab.DGS);
        click(R.id.dgs_on);
        assertEquals(1, act.dev_par.par_dop.dgs.dgs_on);
        click(R.id.lev_calibrate_dgs);
        // DGS setup is the child started with request 9.
        DGSSetupActivity setup = open(DGSSetupActivity.class, 9);
        setup.findViewById(R.id.button_dgs_setup_SO2).performClick();
        close(setup);
        value(null); // area, not diameter
        value("78.5");
        value("2.5");
        value("0.001");
        // Answering the four values leaves the DGS block in the SO-2 normal-beam mode.
        assertEquals(DGSCalculator.mode_SO2_for_normal_beam, act.dev_par.par_dop.dgs.mode);
        next(); // the reference echo: below the level the gain goes up once, and Next again
        // If the gain was raised, the scenario waits at stage 6 for a second Next; otherwise it
        // has gone on by itself.
        if (act.scen_prov.current_scenario != null && act.scen_prov.current_scenario.stage == 6) next();
        awaitScenarioEnd();
        assertEquals(1, act.dev_par.par_dop.dgs.dgs_calibrated);
        DGSPlotData curve = act.dgs_plot_data[0];
        // The curve has 256 points; its start lies inside them and it falls from the start to the
        // last point while staying positive.
        assertTrue(curve.begin_offset < 256);
        assertTrue(curve.DGS[255] > 0 && curve.DGS[255] < curve.DGS[curve.begin_offset]);
        // An echo half a point past the table's filled range reads as after the diagram (-3).
        DGSAmplValuesTable table = act.dgs_calc.AmplTable;
        assertEquals(-3.0, table.CalcAreaForAmpl(0.5, table.min_ms_val + (table.DistanceFilledNum + 0.5f) * table.Point_ms), 0);
        edit(268435460, "-1"); // the attenuation stays at 0 or above, as its ± buttons keep it
        assertEquals(0, act.dev_par.par_dop.dgs.KMM);
    }

    /** The simulated gates always hold some noise, so an empty gate (amplitude 0) is handed over directly. */
    @Test
    public void scenariosWithoutAnEchoKeepASaneGain() {
        DeviceParams d = new DeviceParams();
        DeviceParams.par_us_t us = d.par_trk.takts[0].uss[0];
        AutoCalibrSO3SO2Scenario so3 = new AutoCalibrSO3SO2Scenario(act.getResources());
        so3.start(d); // gain 0, both gates still empty
        // The stage is set directly, so AcceptUser runs as if the user had pressed Next at stage 1
        // without any echo.
        so3.stage = 1;
        so3.AcceptUser(); // Next: the gain goes up toward the first echo, at most to the device's 84 dB
        assertTrue(us.kus > 0 && us.kus <= 84);

        us.kus = 30;
        // A fresh DGS scenario gets the parameters directly instead of through start, with the
        // gain set to 30 so a change would show.
        AutoCalibrDGSScenario dgs = new AutoCalibrDGSScenario(act.getResources());
        dgs.dev_par = d;
        dgs.stage = 5;
        dgs.strob_collected = true; // the reference peak has amplitude 0
        dgs.AcceptUser();
        assertEquals(8, dgs.stage); // no echo: the scenario says so instead of raising the gain
        assertEquals(30, us.kus);
    }

    @Test
    public void generatedDacTakesTheAttenuationThereAndBackOnce() {
        DeviceParams d = new DeviceParams();
        DeviceParams.par_us_t us = d.par_trk.takts[0].uss[0];
        // The speed is set so that times convert to millimetres in the check below.
        us.cc = 5900;
        SemiAutoGenerDACScenario s = new SemiAutoGenerDACScenario(act.getResources());
        s.start(d);
        StrobData echo = new StrobData();
        echo.ampl = 200; // over the gate level
        echo.time = 400; // 14.75 mm
        DeviceParams.par_ark_t ark = d.par_dop.ark;
        int last = s.n_points - 1;
        double[] rise = new double[2]; // gain from the curve's first point to its last, dB
        // The same echo is run twice, at 0 and at 0.5 dB/mm; only that difference separates the
        // two curves.
        for (int k = 0; k < 2; k++) {
            s.delta = 0.5f * k; // 0 and 0.5 dB/mm
            s.GenerateARK(echo);
            // The rise adds the gain step between the first and last point to the amplitude ratio
            // in dB, e.g. ark_val 200 at the first and 100 at the last adds 20·log10(2) ≈ 6.02 dB.
            rise[k] = ark.ark_us[last] - ark.ark_us[0] + 20 * Math.log10((double) ark.ark_val[0] / ark.ark_val[last]);
        }
        // Span of the curve in mm from its time ticks and the speed, e.g. 1000 ticks at 5900 m/s
        // give 1000 × 0.05 × 0.001 × 5900 = 295.
        double mm = (ark.time[last] - ark.time[0]) * 0.05 * 0.001 * us.cc;
        // The extra rise must equal 0.5 dB/mm over the span counted twice, e.g. 20 mm gives 20 dB,
        // within 0.3 dB.
        assertEquals(2 * 0.5 * mm, rise[1] - rise[0], 0.3); // 0.5 dB/mm there and back
    }

    @Test
    public void guidedThicknessCalibrationRunsToItsEndAndAnotherCancelsCleanly() throws Exception {
        act.scene_ctrl.Scene().SetProbeX(150); // straight probe on SO-2, away from the holes
        row(act.getString(R.string.s_other_functions));
        click(R.id.button_semiauto_thick_calibr);
        // The first answer is the first thickness; the second, 118, is twice it.
        value("59");
        next(); // gate 0 on the first bottom echo
        value("118");
        edit(1025, "30"); // gate 0 on the second bottom echo
        edit(16, "30"); // the second bottom echo over the gate level
        next();
        awaitScenarioEnd();
        // The guided run ends near the steel speed and a 1 µs delay, within 90 m/s and 0.3 µs.
        assertEquals(5900, us().cc, 90);
        assertEquals(100, us().t_pr, 30);

        // Snapshot of the DAC before the generator starts, to prove a cancelled start leaves it
        // alone.
        int points = device().par_dop.ark.num_p, on = device().par_dop.ark.on_ark;
        click(R.id.button_semiauto_gener_dac);
        ScenarioValueActivity v = open(ScenarioValueActivity.class, 7);
        // Back on the value dialog cancels the scenario: no current scenario, Next hidden, DAC
        // points and switch as before.
        v.onBackPressed();
        close(v);
        assertNull(act.scen_prov.current_scenario);
        assertEquals(View.GONE, act.findViewById(R.id.button_scen_next).getVisibility());
        assertEquals(points, device().par_dop.ark.num_p);
        assertEquals(on, device().par_dop.ark.on_ark);
    }

    @Test
    public void autoThickFindsThePulseEndAndEndsWithTheSamplesSpeedAndPrismDelay() throws Exception {
        SimScene scene = act.scene_ctrl.Scene(); // the straight probe
        // The straight probe on a 20 mm sample, the first thickness answered below.
        scene.SetSample(SimSceneConstants.SAMPLE_BCO); // 20 mm
        scene.SetProbeX(80); // away from the holes
        row(act.getString(R.string.s_other_functions));
        click(R.id.button_auto_thick_calibr);
        next(); // the end of the initial pulse at kus 4
        value("20");
        next(); // the back wall of the first thickness
        // The scenario must reach stage 8 before the sample is swapped, so the second thickness is
        // measured on SO-3.
        await(() -> act.scen_prov.current_scenario.stage == 8);
        scene.SetSample(SimSceneConstants.SAMPLE_SO3); // R55 under the probe
        value("55");
        next();
        awaitScenarioEnd();
        // Speed and delay come out as for the guided run, within the same tolerances.
        assertEquals(5900, us().cc, 90);
        assertEquals(100, us().t_pr, 30); // the probe's 1 µs
    }

    @Test
    public void reportChainSavesAProtocolPngPerFlaw() throws Exception {
        String start = act.getString(R.string.controlling_scen_start);
        row(start);
        // A first run of the chain is stopped at its first child: backing out of the info choice
        // leaves the report scenario off.
        InfoSelectActivity info = open(InfoSelectActivity.class, 11);
        info.onBackPressed();
        close(info);
        assertFalse(act.report_proc.ScenarioState());

        row(start);
        info = open(InfoSelectActivity.class, 11);
        // The full chain then runs through requests 11 to 17 in order, each child opened by the
        // one before it closing.
        info.findViewById(R.id.button_sto_083).performClick();
        close(info);
        SetInfoGeneralActivity general = open(SetInfoGeneralActivity.class, 12);
        general.findViewById(R.id.button_info_gen_apply).performClick(); // no folder picked
        close(general);
        SetInfoWeldActivity weld = open(SetInfoWeldActivity.class, 13);
        ((EditText) weld.findViewById(R.id.edit_report_num)).setText("7.1");
        weld.findViewById(R.id.button_info_weld_apply).performClick();
        close(weld);
        QuestionDialogActivity question = open(QuestionDialogActivity.class, 10);
        question.findViewById(R.id.button_question_apply).performClick();
        close(question);
        ProbeCalibrActivity calibr = open(ProbeCalibrActivity.class, 14);
        calibr.findViewById(R.id.button_semiauto_thick_calibr).performClick();
        close(calibr);
        // The calibration choice starts the thickness scenario inside the report chain.
        assertTrue(act.scen_prov.current_scenario instanceof SemiAutoThickScenario);
        ScenarioValueActivity v = open(ScenarioValueActivity.class, 7);
        v.onBackPressed(); // the calibration is given up: the report goes on
        close(v);
        SetInfoControlActivity control = open(SetInfoControlActivity.class, 15);
        control.findViewById(R.id.button_info_contr_apply).performClick();
        close(control);
        ShowInfoUsualActivity usual = open(ShowInfoUsualActivity.class, 16);
        usual.findViewById(R.id.button_info_show_ok).performClick();
        close(usual);
        // The chain ends in control mode, where each save asks for a flaw point.
        assertTrue(act.report_proc.IsInControlMode());

        // Two saves at two coordinates are expected to give exactly two files.
        for (String coordinate : new String[] {"120", "340"}) {
            click(R.id.imageButtonSave);
            SetInfoPointActivity point = open(SetInfoPointActivity.class, 17);
            ((EditText) point.findViewById(R.id.edit_info_flaw_coordinate)).setText(coordinate);
            point.findViewById(R.id.button_apply).performClick();
            close(point);
        }
        // No folder was picked at the general info step, so the external storage root is used.
        assertEquals(android.os.Environment.getExternalStorageDirectory().getAbsolutePath(), act.save_result.absolute_save_path);
        File folder = new File(act.save_result.absolute_save_path,
                act.getString(R.string.contr_scen_report_num_deskr) + "7*1");
        File[] files = folder.listFiles();
        assertNotNull(files);
        assertEquals(2, files.length);
        for (File f : files) {
            assertTrue(f.getName(), f.getName().endsWith(".png") && !f.getName().contains(":"));
            // ISO-8859-1 maps each byte to one char, so the binary file can be checked as a
            // String.
            String png = new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
            // The file starts with the PNG signature byte and "PNG", and holds the text "paRm"
            // somewhere in it.
            assertTrue(png.startsWith("\u0089PNG") && png.contains("paRm"));
        }
    }

    /** A point of the A-scan bitmap where the plotter's own hit test says yes. */
    private float[] pointWhere(java.util.function.BiPredicate<Float, Float> hit) {
        // Scans every second pixel row by row from the top, so the hit returned is the first one
        // on that grid; it throws when none is found.
        Bitmap b = act.GetEhoPlotterForSim().bitmap;
        for (int y = 0; y < b.getHeight(); y += 2) {
            for (int x = 0; x < b.getWidth(); x += 2) {
                if (hit.test((float) x, (float) y)) return new float[] {x, y};
            }
        }
        throw new AssertionError("no such point on the A-scan");
    }

    private void touch(int action, float x, float y) throws InterruptedException {
        View v = act.findViewById(R.id.ehogram);
        // Adds the view's padding to bitmap coordinates so the event lands on the point pointWhere
        // found; down time and event time are both 0 and meta state is 0.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x + v.getPaddingLeft(), y + v.getPaddingTop(), 0));
        settle(100);
    }

    /** Dark (contour) pixels in a part of the bitmap. */
    private static int dark(Bitmap b, int x0, int y0, int w, int h) {
        int n = 0;
        // The bounds are clipped to the bitmap, so a region running past its edge counts only the
        // pixels inside.
        for (int y = y0; y < Math.min(b.getHeight(), y0 + h); y++) {
            for (int x = x0; x < Math.min(b.getWidth(), x0 + w); x++) {
                int c = b.getPixel(x, y);
                // A pixel counts as dark when red, green and blue are each below 60.
                if (((c >> 16) & 255) < 60 && ((c >> 8) & 255) < 60 && (c & 255) < 60) n++;
            }
        }
        return n;
    }

    @Test
    public void weldSimulatorSettingsReachTheDisplayAndTheJointIsDrawn() throws Exception {
        row(act.getString(R.string.s_other_functions));
        click(R.id.button_weld_simulator);
        WeldSimulatorSettingsActivity w = open(WeldSimulatorSettingsActivity.class, WeldSimulatorSettingsActivity.REQUEST_CODE);
        ((EditText) w.findViewById(R.id.editText_param_s)).setText("16");
        w.findViewById(R.id.checkBox_mirror_mode).performClick();
        w.findViewById(R.id.button_apply).performClick();
        close(w);
        assertTrue(act.OscProp.Weld_simulator_mode);
        assertEquals(16f, act.OscProp.weld_param_s, 1e-3);
        assertEquals(1.5f, act.OscProp.weld_param_c, 1e-3); // ГОСТ 16037 С8, 9–20 mm (5 mm had 0.5)
        assertTrue(act.OscProp.mirror_mode);

        // The joint, the probe and its beam under the A-scan; the probe follows a drag.
        EhogrammPlotter p = act.GetEhoPlotterForSim();
        // Only checks that the simulator area exists: pointWhere throws otherwise.
        pointWhere(p::IsInsideWeldSimulator);
        // The joint's contour (without it the same part holds a few hundred: axis labels).
        assertTrue(dark(p.bitmap, p.weld_simulator_x_b, p.weld_simulator_y_b, p.weld_simulator_width, p.weld_simulator_height) > 2000);
        // The probe is dragged 150 px to the right from a point inside it.
        float[] probe = pointWhere(p::IsInsideProbe);
        touch(MotionEvent.ACTION_DOWN, probe[0], probe[1]);
        touch(MotionEvent.ACTION_MOVE, probe[0] + 150, probe[1]);
        touch(MotionEvent.ACTION_UP, probe[0] + 150, probe[1]);
        assertEquals(probe[0] + 150, p.GetProbePosition(), 1f); // its centre under the finger
        // + keeps the beam's crossing as a point, - drops it.
        float[] plus = pointWhere(p::isPlusButtonPressed);
        touch(MotionEvent.ACTION_DOWN, plus[0], plus[1]);
        touch(MotionEvent.ACTION_UP, plus[0], plus[1]);
        assertEquals(1, p.getSavedPointsCount());
        float[] minus = pointWhere(p::isMinusButtonPressed);
        touch(MotionEvent.ACTION_DOWN, minus[0], minus[1]);
        touch(MotionEvent.ACTION_UP, minus[0], minus[1]);
        assertEquals(0, p.getSavedPointsCount());
        // «Свойства» opens the weld settings; a tap beside the buttons opens the part menu.
        float[] props = pointWhere(p::IsInsideWeldSettingsButton);
        touch(MotionEvent.ACTION_DOWN, props[0], props[1]);
        touch(MotionEvent.ACTION_UP, props[0], props[1]);
        // The open asserts the settings child was started with the weld request code; it is not
        // closed.
        open(WeldSimulatorSettingsActivity.class, WeldSimulatorSettingsActivity.REQUEST_CODE);
        float[] free = pointWhere((x, y) -> p.IsInsideWeldSimulator(x, y) && !p.IsInsideProbe(x, y)
                && !p.isPlusButtonPressed(x, y) && !p.isMinusButtonPressed(x, y) && !p.IsInsideWeldSettingsButton(x, y));
        // Height before the menu choice; the "part 25" item must leave it at half, within 2 px.
        int half = p.weld_simulator_height;
        touch(MotionEvent.ACTION_DOWN, free[0], free[1]);
        touch(MotionEvent.ACTION_UP, free[0], free[1]);
        menuItem(R.id.weld_simulator_part_25);
        assertEquals(half / 2, p.weld_simulator_height, 2);
        // Tapped just below the area's top edge, since after the resize the earlier free point may
        // lie outside it.
        touch(MotionEvent.ACTION_DOWN, free[0], p.weld_simulator_y_b + 2);
        touch(MotionEvent.ACTION_UP, free[0], p.weld_simulator_y_b + 2);
        // The "off" item ends weld simulator mode.
        menuItem(R.id.weld_simulator_part_off);
        assertFalse(act.OscProp.Weld_simulator_mode);

        WeldJointTestActivity joint = Robolectric.buildActivity(WeldJointTestActivity.class).setup().get();
        ImageView shown = (ImageView) ((ViewGroup) joint.findViewById(android.R.id.content)).getChildAt(0);
        Bitmap drawn = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        int contour = dark(drawn, 0, 0, drawn.getWidth(), drawn.getHeight());
        // The standalone joint drawing must hold over 1000 dark pixels, but under a tenth of the
        // bitmap, so it is neither empty nor filled.
        assertTrue(contour > 1000 && contour < drawn.getWidth() * drawn.getHeight() / 10);
    }

    @Test
    public void aThickJointKeepsItsThicknessAndItsFarPoints() throws Exception {
        row(act.getString(R.string.s_other_functions));
        click(R.id.button_weld_simulator);
        WeldSimulatorSettingsActivity w = open(WeldSimulatorSettingsActivity.class, WeldSimulatorSettingsActivity.REQUEST_CODE);
        ((Spinner) w.findViewById(R.id.spinner_weld_standard)).setSelection(0); // ГОСТ 5264
        settle(300);
        ((Spinner) w.findViewById(R.id.spinner_weld_joint_type)).setSelection(1); // С15, 8–100 mm; С8 only to 60
        settle(300);
        ((EditText) w.findViewById(R.id.editText_param_s)).setText("80");
        w.findViewById(R.id.button_apply).performClick();
        close(w);
        // A point at the plate's far end, over 100 mm from 1/O, stays where it was saved.
        EhogrammPlotter p = act.GetEhoPlotterForSim();
        float[] probe = pointWhere(p::IsInsideProbe);
        touch(MotionEvent.ACTION_DOWN, probe[0], probe[1]);
        // Dragging to x 0 takes the probe to the left edge of the display, far out on the plate.
        touch(MotionEvent.ACTION_MOVE, 0, probe[1]);
        touch(MotionEvent.ACTION_UP, 0, probe[1]);
        float[] plus = pointWhere(p::isPlusButtonPressed);
        touch(MotionEvent.ACTION_DOWN, plus[0], plus[1]);
        touch(MotionEvent.ACTION_UP, plus[0], plus[1]);
        settle(300);
        // Position relative to point1OX divided by the scale gives millimetres; with the beam at
        // 0° the saved point's x is that same value.
        float mm = (p.GetProbePosition() - p.point1OX) / p.getCurrentWeldScale(); // the beam goes straight down (0°)
        assertTrue(mm < -100);
        assertEquals(mm, p.getSavedPointsMm().get(0).x, 1f);
        // Reopened, the settings show the saved 80 mm of С15.
        click(R.id.button_weld_simulator);
        w = open(WeldSimulatorSettingsActivity.class, WeldSimulatorSettingsActivity.REQUEST_CODE);
        assertEquals("80", ((EditText) w.findViewById(R.id.editText_param_s)).getText().toString());
    }

    @Test
    public void calibrationRulesRefuseWhatCannotBeComputed() throws Exception {
        // No prism delay yet: the angle is refused and alpha stays.
        assertEquals(-1, act.applyInputAngleCalibration(6.0, 44.0, 3414, CalibrationAngleHelper.ANGLE_SAMPLE_SO2_44));
        assertEquals(0, act.dev_par.par_trk.takts[0].uss[0].alpha);

        // 3200 ticks give 3200 × 0.625 = 2000 hundredths of a µs; speed is 110 mm × 160000 over
        // the 5450-tick difference.
        assertTrue(act.applyTprCalibrationFromTwoPoints(55, 165, 3200, 8650, false));
        settle(300);
        assertEquals(3229, us().cc); // 110·160000 / 5450
        // −52250 × 0.625 / −110 is 296.9, checked as 296, so the result is truncated, not rounded.
        assertEquals(296, us().t_pr); // (8650·55 − 3200·165)·0.625 / −110
        // A zero time, equal distances or a zero speed are each refused, and the asserts after
        // them show nothing changed.
        assertFalse(act.applyTprCalibrationFromTwoPoints(55, 165, 3200, 0, false)); // one echo only
        assertFalse(act.applyTprCalibrationFromTwoPoints(55, 55, 3200, 8650, false));
        assertFalse(act.applySinglePointTprCalibrationBySpeed(55, 3200, 0, false));
        // 1000 × 0.625 − 100000 × 100 / 3230 = 625 − 3096 is below zero, so it is refused.
        assertFalse(act.applySinglePointTprCalibrationBySpeed(100, 1000, 3230, false)); // negative delay
        settle(300);
        assertEquals(3229, us().cc);
        assertEquals(296, us().t_pr);
        assertTrue(act.applySinglePointTprCalibrationBySpeed(55, 3200, 3260, false));
        // 2000 − 1687.1 gives 312.9, again truncated to 312.
        assertEquals(312, act.dev_par.par_trk.takts[0].uss[0].t_pr); // 2000 − 100000·55/3260

        int[] alpha = new int[1];
        // 45° probe, hole Ø6 at 44 mm: path 44/cos45 − 3 = 59.2 mm.
        assertEquals(CalibrationAngleHelper.AngleComputeStatus.OK,
                CalibrationAngleHelper.computeAlphaTenths(3414, 300, 3230, 44, 6, 1, alpha));
        assertEquals(450, alpha[0], 3);
        // (16000 × 0.625 − 2000) = 8000 hundredths of a µs, 80 µs at 1000 m/s, a path of 80 mm;
        // with the 20 mm radius the slant is 100, cos = 50/100, 60.0°.
        CalibrationAngleHelper.computeAlphaTenths(16000, 2000, 1000, 50, 40, 1, alpha);
        assertEquals(600, alpha[0]);
        // The echo not farther than the depth: 0° on SO-2, a geometry error on V2.
        assertEquals(CalibrationAngleHelper.AngleComputeStatus.OK,
                CalibrationAngleHelper.computeAlphaTenths(8000, 0, 1000, 60, 6, 1, alpha));
        assertEquals(0, alpha[0]);
        assertEquals(CalibrationAngleHelper.AngleComputeStatus.BAD_GEOMETRY,
                CalibrationAngleHelper.computeAlphaTenths(8000, 0, 1000, 60, 6, CalibrationAngleHelper.ANGLE_SAMPLE_V2, alpha));
        // 1000 × 0.625 = 625 is below the 2000 delay, so no distance remains: BAD_DISTANCE.
        assertEquals(CalibrationAngleHelper.AngleComputeStatus.BAD_DISTANCE,
                CalibrationAngleHelper.computeAlphaTenths(1000, 2000, 1000, 60, 6, 1, alpha));
    }

    @Test
    public void curveTimesStayRisingAndTvgDacConversionRoundTrips() {
        DeviceParams.par_vrch_t vrch = new DeviceParams().par_trk.takts[0].uss[0].vrch;
        vrch.num_p = 3;
        System.arraycopy(new char[] {10, 10, 5, 1}, 0, vrch.time, 0, 4);
        // Each time within num_p is raised to one above the one before, {10, 10, 5} giving {10,
        // 11, 12}; the entry past num_p is left as it was.
        act.CheckAndCorrectAllVRChTime(vrch);
        assertArrayEquals(new char[] {10, 11, 12, 1}, Arrays.copyOf(vrch.time, 4));
        System.arraycopy(new char[] {10499, 10600, 60000}, 0, vrch.time, 0, 3);
        act.CheckAndCorrectAllVRChTime(vrch);
        // Times are capped at 10500 and pushed down from the end so they keep rising: {10499,
        // 10600, 60000} gives {10498, 10499, 10500}.
        assertArrayEquals(new char[] {10498, 10499, 10500}, Arrays.copyOf(vrch.time, 3));
        DeviceParams.par_ark_t ark = new DeviceParams().par_dop.ark;
        ark.num_p = 4;
        System.arraycopy(new char[] {100, 90, 20000, 0, 7}, 0, ark.time, 0, 5);
        act.CheckAndCorrectAllDACTime(ark);
        // The DAC rule is the same: 90 is raised to 101, 20000 and 0 end as 10499 and 10500, and
        // the fifth entry stays 7.
        assertArrayEquals(new char[] {100, 101, 10499, 10500, 7}, Arrays.copyOf(ark.time, 5));

        System.arraycopy(new char[] {8, 40, 100}, 0, vrch.time, 0, 3);
        System.arraycopy(new char[] {0, 6, 12}, 0, vrch.kus, 0, 3);
        // The third argument is added to every gain: kus {0, 6, 12} become {20, 26, 32}, and times
        // {8, 40, 100} become (t + 4) × 10.
        CurveConversionHelper.ConversionResult r = CurveConversionHelper.convertVrchToArk(vrch, ark, 20);
        assertEquals(3, r.transferredCount);
        assertArrayEquals(new char[] {120, 440, 1040}, Arrays.copyOf(ark.time, 3));
        assertArrayEquals(new char[] {20, 26, 32}, Arrays.copyOf(ark.ark_us, 3));
        DeviceParams.par_vrch_t back = new DeviceParams().par_trk.takts[0].uss[0].vrch;
        // The way back undoes both steps, 120 / 10 − 4 = 8 and 20 − 20 = 0, so all three points
        // return unchanged.
        CurveConversionHelper.convertArkToVrch(ark, back, 20);
        assertEquals(3, back.num_p);
        assertArrayEquals(Arrays.copyOf(vrch.time, 3), Arrays.copyOf(back.time, 3));
        assertArrayEquals(Arrays.copyOf(vrch.kus, 3), Arrays.copyOf(back.kus, 3));
        // A DAC point at half height asks 6 dB more of the TVG; only 8 of 10 points fit.
        ark.num_p = 10;
        for (int i = 3; i < 10; i++) ark.time[i] = (char) (1100 + 10 * i);
        // ark_val 128 is half height, which the TVG point answers with 20·log10(2) ≈ 6 dB more: 6
        // becomes 12.
        ark.ark_val[1] = 128;
        r = CurveConversionHelper.convertArkToVrch(ark, back, 20);
        // Ten DAC points are more than the TVG curve takes, so only 8 are copied and the result
        // reports the trim.
        assertTrue(r.trimmed);
        assertEquals(8, back.num_p);
        assertEquals(12, back.kus[1]);
    }
}
