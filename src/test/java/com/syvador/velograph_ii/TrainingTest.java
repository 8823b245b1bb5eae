/*
 * Robolectric tests of the training flow: TrainingMenuActivity's rows and dialogs, and
 * VelographII_act opened with lesson or practice extras. Helpers read the menu rows as text, press
 * buttons on the latest AlertDialog, open the screen and let it settle, step the scenario with the
 * next button, switch tabs by title, and send display settings back as PropertiesActivity would.
 * Progress marks, bookmarks, the saved scene and device memory are written by one activity and
 * read by a later one. For that reason each test resets the static app context and binds the
 * bookmark store to its own application first.
 */
package com.syvador.velograph_ii;

import static com.syvador.velograph_ii.FlawDetectorScreenTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidkeystore.AndroidRsaStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

/** Training: the lesson menu, practice and simulator lessons, tours, the settings lesson, the step badge. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi", application = VelographII.class)
public class TrainingTest {

    @Before
    public void installRsa() {
        AndroidRsaStandIn.install();
        // The app context is kept once per process; each test here has an application of its own.
        ReflectionHelpers.setStaticField(SimAppContext.class, "app", null);
        // Runs after the reset, so the bookmark store is bound to this test's application and not
        // to one kept from an earlier test.
        SimLessonBookmark.AttachContext(RuntimeEnvironment.getApplication());
    }

    private static String str(int res) {
        return RuntimeEnvironment.getApplication().getString(res);
    }

    /**
     * Assumes every child of the container is a TextView. The list keeps the children's order, and
     * tests index into it by position.
     */
    private static List<String> rows(Activity menu) {
        LinearLayout box = menu.findViewById(R.id.training_buttons_container);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < box.getChildCount(); i++) texts.add(((TextView) box.getChildAt(i)).getText().toString());
        return texts;
    }

    private static View row(Activity menu, String text) {
        LinearLayout box = menu.findViewById(R.id.training_buttons_container);
        // indexOf matches exact text. A label must therefore include any prefix, such as the check
        // mark that done lessons get.
        int at = rows(menu).indexOf(text);
        assertTrue("no row " + text, at >= 0);
        return box.getChildAt(at);
    }

    /**
     * Returns the dialog shown most recently anywhere in the test, cast to AlertDialog. press and
     * the tests below always act on that one.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int which) {
        dialog().getButton(which).performClick();
        // Runs any work the click posted to the main looper before the test looks at the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TrainingMenuActivity menu() {
        return Robolectric.buildActivity(TrainingMenuActivity.class).setup().get();
    }

    private static VelographII_act open(Intent intent) throws InterruptedException {
        VelographII_act act = Robolectric.buildActivity(VelographII_act.class, intent).setup().get();
        // settle comes from FlawDetectorScreenTest. The 1000 ms lets the screen finish its
        // start-up before the test reads it.
        settle(1000);
        return act;
    }

    /**
     * Opens the screen in simulator-lesson mode. The number picks the lesson scenario; for
     * example, 1 gives SimLessonExitPointScenario, as a later test checks.
     */
    private static VelographII_act lesson(int number) throws InterruptedException {
        return open(new Intent(RuntimeEnvironment.getApplication(), VelographII_act.class)
                .putExtra("sim_lesson_mode", true).putExtra("sim_lesson_number", number));
    }

    private static String info(Activity act) {
        return ((TextView) act.findViewById(R.id.text_scen_info)).getText().toString();
    }

    private static void next(Activity act) throws InterruptedException {
        act.findViewById(R.id.button_scen_next).performClick();
        settle(300);
    }

    private static void tab(VelographII_act act, MenuTab tab) throws InterruptedException {
        Spinner menu = act.findViewById(R.id.mode_selector);
        // Each spinner item is compared with the tab's title string. If none matches, the
        // selection stays as it was. The 300 ms settle lets the change reach the screen.
        for (int i = 0; i < menu.getCount(); i++) {
            if (str(tab.TitleRes()).equals(menu.getItemAtPosition(i))) menu.setSelection(i);
        }
        settle(300);
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals the given text. It
     * finds text inside dialog layouts without knowing their ids.
     */
    private static boolean shows(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    /**
     * Valid only while the current scenario is a SimTourScenario; otherwise the cast throws.
     */
    private static SimTourScenario tour(VelographII_act act) {
        return (SimTourScenario) act.scen_prov.current_scenario;
    }

    /** Changes the display settings as PropertiesActivity returns them. */
    private static void display(VelographII_act act, BiConsumer<EhogramProperties, IndicatorProperties> change)
            throws InterruptedException {
        // Tapping the status icon asks for PropertiesActivity for a result. That activity is never
        // run: the test takes the request's bundle, rebuilds both property objects from it, lets
        // the caller change them, and returns them as RESULT_OK.
        act.findViewById(R.id.StatusIcon).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(act).getNextStartedActivityForResult();
        Bundle b = asked.intent.getBundleExtra(PropertiesActivity.ACTION_PROPERTIES_SET);
        EhogramProperties osc = new EhogramProperties();
        IndicatorProperties ind = new IndicatorProperties();
        osc.FromBundle(b);
        ind.FromBundle(b);
        change.accept(osc, ind);
        shadowOf(act).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putExtra(PropertiesActivity.ACTION_PROPERTIES_SET, ind.ToBundle(osc.ToBundle(new Bundle()))));
        settle(300);
    }

    @Test
    public void menuListsHardwareAndSimulatorLessonsWithTheIntroSubgroupAndExtras() {
        TrainingMenuActivity m = menu();
        List<String> r = rows(m);
        int[] hardware = {R.string.lesson1_theory_title, R.string.lesson2_theory_title, R.string.lesson3_theory_title,
                R.string.lesson4_theory_title, R.string.lesson5_theory_title, R.string.lesson6_theory_title,
                R.string.lesson7_theory_title};
        // The first seven rows are the hardware lessons' theory titles in fixed order. Row 7 is
        // the simulator group header, and row 8 is the intro subgroup row.
        for (int i = 0; i < 7; i++) assertEquals(str(hardware[i]), r.get(i));
        assertEquals(str(R.string.sim_group_basics), r.get(7));
        // The subgroup row holds its title plus a trailing counter. The exact suffix ties this
        // check to an empty progress store.
        assertTrue(r.get(8), r.get(8).contains(str(R.string.sim_group_intro)) && r.get(8).endsWith("0 из 4"));
        // Everything after the subgroup row is compared as one list, so the order of the lesson
        // rows and of the checklist, reference and reset rows counts.
        assertEquals(List.of(str(R.string.sim_l0a_title), str(R.string.sim_l0b_title), str(R.string.sim_l0c_title),
                str(R.string.sim_l0p_title), str(R.string.sim_lesson1_title), str(R.string.sim_lesson2_title),
                str(R.string.sim_lesson3_title), str(R.string.sim_lesson4_title), str(R.string.sim_checklist_menu_btn),
                str(R.string.sim_ref_menu_btn), str(R.string.sim_progress_reset_title)), r.subList(9, r.size()));

        // The subgroup folds and stays folded in a new menu.
        row(m, r.get(8)).performClick();
        // A new menu activity is built here, so the folded state must come back from storage and
        // not from m's views.
        assertFalse(rows(menu()).contains(str(R.string.sim_l0a_title)));

        row(m, str(R.string.sim_checklist_menu_btn)).performClick();
        assertEquals(SimChecklistActivity.class.getName(),
                shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        row(m, str(R.string.sim_ref_menu_btn)).performClick();
        // The reference row opens a list dialog with one item per SimReference entry.
        assertEquals(SimReference.Entries().length, dialog().getListView().getCount());

        // Progress reset asks first; the dialog survives a rotation.
        SimLessonProgress.MarkDone(m, 1);
        ActivityController<TrainingMenuActivity> c = Robolectric.buildActivity(TrainingMenuActivity.class).setup();
        assertTrue(rows(c.get()).contains("\u2713 " + str(R.string.sim_lesson1_title)));
        row(c.get(), str(R.string.sim_progress_reset_title)).performClick();
        // After recreate, the latest dialog must still carry the reset message. Its positive
        // button must then clear the mark and show the plain title in the recreated activity
        // c.get().
        c.recreate();
        assertEquals(str(R.string.sim_progress_reset_msg), shadowOf(dialog()).getMessage().toString());
        press(Dialog.BUTTON_POSITIVE);
        assertFalse(SimLessonProgress.IsDone(c.get(), 1));
        assertTrue(rows(c.get()).contains(str(R.string.sim_lesson1_title)));
        // The back button finishes the menu.
        c.get().findViewById(R.id.button_back).performClick();
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void lessonRowShowsItsTheoryThenStartsTheLessonOnTheScreen() throws Exception {
        TrainingMenuActivity m = menu();
        row(m, str(R.string.sim_lesson1_title)).performClick();
        // The theory text is searched for anywhere in the dialog's view tree with shows.
        assertTrue(shows(dialog().getWindow().getDecorView(), str(R.string.sim_l1e_theory_text)));
        press(Dialog.BUTTON_POSITIVE);

        // The positive button starts the screen with sim_lesson_mode and the lesson number.
        // Robolectric only records the start, so the test launches the recorded intent itself with
        // open.
        Intent started = shadowOf(m).getNextStartedActivity();
        assertTrue(started.getBooleanExtra("sim_lesson_mode", false));
        assertEquals(1, started.getIntExtra("sim_lesson_number", -1));
        VelographII_act act = open(started);
        assertTrue(act.scen_prov.current_scenario instanceof SimLessonExitPointScenario);
        assertEquals(str(R.string.sim_l1e_step0), info(act));
        // Lesson 1 puts sample 1 on the scene.
        assertEquals(1, act.scene_ctrl.Scene().GetSample());
    }

    @Test
    public void practiceLessonStepsToItsEndWithNextAndClosesTheScreen() throws Exception {
        TrainingMenuActivity m = menu();
        // A hardware lesson row opens a dialog with three actions. Positive shows the theory text,
        // negative shows a toast, and neutral leads to a sample choice whose positive button is
        // labelled with the sample_co2 string.
        row(m, str(R.string.lesson4_theory_title)).performClick();
        press(Dialog.BUTTON_POSITIVE);
        assertTrue(shows(dialog().getWindow().getDecorView(), str(R.string.lesson4_theory_text)));
        row(m, str(R.string.lesson4_theory_title)).performClick();
        press(Dialog.BUTTON_NEGATIVE);
        assertEquals("Видео для этого урока пока недоступно", ShadowToast.getTextOfLatestToast());
        row(m, str(R.string.lesson4_theory_title)).performClick();
        press(Dialog.BUTTON_NEUTRAL);
        assertEquals(str(R.string.sample_co2), dialog().getButton(Dialog.BUTTON_POSITIVE).getText().toString());
        press(Dialog.BUTTON_POSITIVE);
        // Practice mode carries lesson_number and sample_type. Choosing the sample_co2 button
        // gives sample_type 1.
        Intent started = shadowOf(m).getNextStartedActivity();
        assertTrue(started.getBooleanExtra("practice_mode", false));
        assertEquals(4, started.getIntExtra("lesson_number", 0));
        assertEquals(1, started.getIntExtra("sample_type", 0));

        VelographII_act act = open(started);
        assertEquals(str(R.string.practice_lesson4_step1), info(act));
        // Practice lesson 4 starts with GENERATOR as its target tab.
        assertEquals(MenuTab.GENERATOR, act.targetTab);
        // Two taps of next move from step 1 to step 3, one step per tap.
        next(act);
        next(act);
        assertEquals(str(R.string.practice_lesson4_step3), info(act));
        // The screen reads the lesson's own stage (no field of the lesson hides it).
        assertEquals(4, act.currentLessonNumber);
        assertEquals(3, act.currentLessonStep);
        next(act);
        assertEquals(str(R.string.practice_lesson4_step4), info(act));
        // On the last step the next button is relabelled, and one more tap finishes the screen
        // instead of advancing.
        assertEquals(str(R.string.scen_back_to_lessons),
                ((Button) act.findViewById(R.id.button_scen_next)).getText().toString());
        next(act);
        assertTrue(act.isFinishing());
    }

    @Test
    public void simulatorLessonAdvancesOnTheSceneAndMarksItsProgress() throws Exception {
        VelographII_act act = lesson(1);
        SimScene scene = act.scene_ctrl.Scene();
        next(act);
        assertEquals(str(R.string.sim_l1e_step1), info(act));
        next(act);
        // The second tap is refused with the miss-echo note. Once the probe is at x = 0 and the
        // scene has settled, the third tap advances to step 2.
        assertEquals(str(R.string.sim_l1e_miss_echo), info(act));
        scene.SetProbeX(0);
        settle(600);
        next(act);
        assertEquals(str(R.string.sim_l1e_step2), info(act));
        // Switching to the PROBE tab advances the step by itself, without next.
        tab(act, MenuTab.PROBE);
        assertEquals(str(R.string.sim_l1e_step3), info(act));
        // Sends the lesson's own TrueArrowMm for the current probe through the input handler, with
        // code 4194308 and arg1 3. Entering that value moves the scenario to stage 4.
        act.inputHandler.obtainMessage(4194308, 3, 0,
                String.valueOf(SimLessonExitPointScenario.TrueArrowMm(scene.GetProbe()))).sendToTarget();
        settle(400);
        assertEquals(4, act.scen_prov.current_scenario.stage);
        next(act);
        assertEquals(str(R.string.sim_l1e_ask), info(act));
        tab(act, MenuTab.PROBE);
        assertEquals(str(R.string.sim_l1e_done), info(act));
        next(act);

        // Finishing the lesson writes its progress mark and shows the debrief dialog. The dialog's
        // positive button closes the screen, and a new menu then lists the lesson with the check
        // mark.
        assertTrue(SimLessonProgress.IsDone(act, 1));
        assertEquals(str(R.string.sim_debrief_title), shadowOf(dialog()).getTitle().toString());
        press(Dialog.BUTTON_POSITIVE);
        assertTrue(act.isFinishing());
        assertTrue(rows(menu()).contains("\u2713 " + str(R.string.sim_lesson1_title)));
    }

    @Test
    public void tourLeftMidwayResumesFromItsBookmark() throws Exception {
        VelographII_act act = lesson(SimLesson0bScenario.LESSON_NUMBER);
        tab(act, MenuTab.GENERATOR);
        assertEquals(str(R.string.sim_l0b_gen_fields), info(act));
        // Back drops the scenario but keeps the bookmark. Opening the lesson from the menu then
        // asks whether to resume, and yes reopens the tour at the bookmarked step.
        act.onBackPressed();
        assertNull(act.scen_prov.current_scenario);

        TrainingMenuActivity m = menu();
        row(m, str(R.string.sim_l0b_title)).performClick();
        press(Dialog.BUTTON_POSITIVE);
        assertEquals(str(R.string.sim_lesson_resume_title), shadowOf(dialog()).getTitle().toString());
        press(Dialog.BUTTON_POSITIVE);
        VelographII_act again = open(shadowOf(m).getNextStartedActivity());
        assertEquals("l0b_gen_fields", tour(again).CurrentStepKey());
        assertEquals(str(R.string.sim_l0b_gen_fields), info(again));
    }

    @Test
    public void lessonLeftWithoutKeepingFitsTheRestoredSweepToTheWeldSceneItGivesBack() throws Exception {
        // Before the lesson: the weld sample (16 mm) on the scene and a sweep too short for its
        // latest echo in the device's memory (step 1: 25.6 µs). The lesson's stand is sample 1.
        SimState weld = new SimState();
        weld.sample = 2;
        // The scene state and device memory are written straight into their preference stores
        // before the screen opens, so the lesson starts on top of them.
        new SimSceneController.PrefsStorage(RuntimeEnvironment.getApplication()).WriteSceneState(weld.ToJson());
        DeviceParams before = SimulatorConnectionService.BuildVirtualParams();
        before.par_dop.curr_step_r = 1;
        // curr_endr counts tenths of a µs, as the comments' figures show: 256 gives 25.6 µs and
        // 896 gives 89.6 µs.
        before.par_dop.curr_endr = 256;
        new SimDeviceMemory(new SimDeviceMemoryPrefs(RuntimeEnvironment.getApplication())).Save(before);
        VelographII_act act = lesson(1);
        assertEquals(1, act.scene_ctrl.Scene().GetSample());
        act.onBackPressed();
        settle(300);
        assertNull(act.scen_prov.current_scenario);
        // Back on the weld sample, the restored sweep reaches its latest echo (step 6: 89.6 µs).
        assertEquals(2, act.scene_ctrl.Scene().GetSample());
        // After the lesson ends, the sweep is refit from the saved step 1 and end 256 to begin 0,
        // step 6 and end 896.
        assertEquals(0, act.dev_par.par_dop.curr_begr);
        assertEquals(6, act.dev_par.par_dop.curr_step_r);
        assertEquals(896, act.dev_par.par_dop.curr_endr);
    }

    @Test
    public void settingsLessonRollsTheDisplaySettingsBack() throws Exception {
        VelographII_act act = lesson(SimLessonSettingsScenario.LESSON_NUMBER);
        // Records the five display values from before the lesson, so the rollback can be checked
        // against them.
        boolean x = act.IndProp().ShowXcoord;
        int step = act.IndProp().ButtonAmplifStep, color = act.OscProp.StrobColor[0].getColor();
        int columns = act.OscProp.column_number;
        float line = act.OscProp.oscillogram_width;

        display(act, (o, i) -> i.ShowXcoord = !x);
        // The first change moves the lesson to its step text formatted with 1. The other four
        // changes bring it to the done text.
        assertEquals(SimText.Format(str(R.string.sim_l0p_step), 1), info(act));
        display(act, (o, i) -> i.ButtonAmplifStep = 1);
        display(act, (o, i) -> o.StrobColor[0].setColor(0xFF00FF00));
        display(act, (o, i) -> o.column_number = columns + 2);
        display(act, (o, i) -> o.oscillogram_width = line + 1);
        assertEquals(str(R.string.sim_l0p_done), info(act));
        // The changed values stay in effect while the lesson runs.
        assertEquals(columns + 2, act.OscProp.column_number);

        // next asks ScenarioValueActivity for a value. The returned bundle has checkbox set to
        // false, and after it every recorded value must be back and the lesson marked done.
        next(act);
        ShadowActivity.IntentForResult asked = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(ScenarioValueActivity.class.getName(), asked.intent.getComponent().getClassName());
        Bundle rollBack = new Bundle();
        rollBack.putBoolean("checkbox", false);
        shadowOf(act).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putExtra(ScenarioValueActivity.ACTION_SCENARIO_VALUE, rollBack));
        settle(300);

        assertEquals(x, act.IndProp().ShowXcoord);
        assertEquals(step, act.IndProp().ButtonAmplifStep);
        assertEquals(color, act.OscProp.StrobColor[0].getColor());
        assertEquals(columns, act.OscProp.column_number);
        assertEquals(line, act.OscProp.oscillogram_width, 0f);
        assertTrue(SimLessonProgress.IsDone(act, SimLessonSettingsScenario.LESSON_NUMBER));
        // The next screen shows the settings from before the lesson too.
        assertEquals(columns, open(new Intent(act, VelographII_act.class)).OscProp.column_number);
    }

    @Test
    public void stepBadgeShowsTheStepAndItsTapShowsTheHiddenText() throws Exception {
        VelographII_act act = lesson(SimLesson0aScenario.LESSON_NUMBER);
        TextView badge = act.findViewById(R.id.main_layout).findViewWithTag(SimStepBadge.TAG);
        // The badge counts the 0a tour's steps. After next, its text only has to start with the
        // step-2 count, since more text may follow.
        assertEquals("Шаг 1/7", badge.getText().toString());
        next(act);
        assertTrue(badge.getText().toString().startsWith("Шаг 2/7"));

        View text = act.findViewById(R.id.text_scen_info);
        // Hiding the scenario text and then tapping the badge must show the text again.
        act.findViewById(R.id.button_toggle_scen_info).performClick();
        assertEquals(View.GONE, text.getVisibility());
        badge.performClick();
        assertEquals(View.VISIBLE, text.getVisibility());

        // The «?» beside it: the reference cards, the lesson marked as helped; a card opens its
        // tab and frames its views.
        act.findViewById(R.id.sim_reference_chip).performClick();
        // Opening the reference alone marks the lesson as assisted.
        assertTrue(((SimLessonScenario) tour(act)).RecallAssisted());
        // Item 1 opens a card titled with the scaning string. Its neutral button switches to the
        // SCANING tab and adds dial_units_deskr to the highlighted views.
        shadowOf(dialog().getListView()).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(str(R.string.scaning), shadowOf(dialog()).getTitle().toString());
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(MenuTab.SCANING, act.CurrentMenuTab());
        assertTrue(act.highlightedViews.contains(act.findViewById(R.id.dial_units_deskr)));
    }

    @Test
    public void tourStepsOpenOnTheirTabWaitForReadyAskTheQuizAndClearTheBookmark() throws Exception {
        VelographII_act act = lesson(SimLesson0aScenario.LESSON_NUMBER);
        next(act);
        // After the first next, the bookmark already holds the new step key, before the tour is
        // left.
        assertEquals("l0a_panel", SimLessonBookmark.Load(SimLesson0aScenario.LESSON_NUMBER));
        Spinner probe = act.findViewById(R.id.sim_probe_selector);
        // The modulo wraps to the first item, so the probe always changes. The change alone moves
        // the tour to the spinner step.
        probe.setSelection((probe.getSelectedItemPosition() + 1) % probe.getCount());
        settle(400);
        assertEquals(str(R.string.sim_l0a_spinner), info(act));
        next(act);
        assertEquals("l0a_spinner", tour(act).CurrentStepKey()); // an opening step waits for its tab
        tab(act, MenuTab.SCANING);
        assertEquals(str(R.string.sim_l0a_params), info(act));
        // An input message with code 16, arg1 3 and text "30" is the action that moves the params
        // step to the readings step.
        act.inputHandler.obtainMessage(16, 3, 0, "30").sendToTarget();
        settle(400);
        assertEquals(str(R.string.sim_l0a_readings), info(act));
        assertTrue(act.highlightedViews.contains(act.findViewById(R.id.sim_reference_chip))); // the «?» too
        next(act);
        // The quiz: a wrong tab keeps it, the right one ends the tour and its bookmark.
        assertEquals(str(R.string.sim_l0a_ask), info(act));
        tab(act, MenuTab.PROBE);
        assertEquals(str(R.string.sim_l0a_ask_wrong), info(act));
        tab(act, MenuTab.SCANING);
        assertEquals(str(R.string.sim_l0a_done), info(act));
        // The right answer clears the bookmark at once, before next is tapped.
        assertNull(SimLessonBookmark.Load(SimLesson0aScenario.LESSON_NUMBER));
        next(act);
        assertTrue(SimLessonProgress.IsDone(act, SimLesson0aScenario.LESSON_NUMBER));

        // «Готово» of a step whose condition does not hold: its note, and the step stays.
        act = lesson(SimLesson0cScenario.LESSON_NUMBER);
        // In tour 0c, switching depth on on the OBJECT tab and then running auto setup leads to
        // the l0c_auto_result step.
        tab(act, MenuTab.OBJECT);
        act.findViewById(R.id.s_depth_on_off).performClick();
        settle(400);
        act.findViewById(R.id.auto_setup_button).performClick();
        settle(400);
        assertEquals("l0c_auto_result", tour(act).CurrentStepKey());
        next(act);
        assertEquals(str(R.string.sim_l0c_find), info(act));
        next(act);
        // A refused tap puts the miss note before the unchanged step text, with a blank line
        // between them, and the step key stays l0c_find.
        assertEquals(str(R.string.sim_l0c_find_miss) + "\n\n" + str(R.string.sim_l0c_find), info(act));
        assertEquals("l0c_find", tour(act).CurrentStepKey());
    }
}
