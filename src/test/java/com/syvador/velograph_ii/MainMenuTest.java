/*
 * Robolectric tests for MainMenuActivity. Each test builds and sets up a fresh activity, then
 * checks its views, dialogs and preferences through the shadows. The first test checks which
 * buttons are visible or gone, finds the SIM badge by text among the content frame's children,
 * expects a dialog to be showing right after setup, and checks that the defectoscope button starts
 * VelographII_act. The other two check that a role picked in the chip's dialog is saved and shown
 * on the chip, and that the about dialog's message holds the app name and "1.0".
 */
package com.syvador.velograph_ii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidkeystore.AndroidKeyStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The launcher: its buttons, the SIM badge, the role chip with its dialog, the first-run offer. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @Before
    public void installKeystore() {
        // Runs before each test, so it is in place before any activity below is built.
        AndroidKeyStoreStandIn.install();
    }

    @Test
    public void menuShowsItsButtonsHidesTheGatedOnesAndOffersTheFirstRun() {
        MainMenuActivity act = Robolectric.buildActivity(MainMenuActivity.class).setup().get();

        assertEquals(View.VISIBLE, act.findViewById(R.id.button_defectoscope).getVisibility());
        assertEquals(View.VISIBLE, act.findViewById(R.id.button_training).getVisibility());
        assertEquals(View.VISIBLE, act.findViewById(R.id.button_settings).getVisibility());
        assertEquals(View.GONE, act.findViewById(R.id.button_trainer).getVisibility());
        assertEquals(View.GONE, act.findViewById(R.id.button_certification).getVisibility());
        assertEquals(View.GONE, act.findViewById(R.id.button_lk_tasks).getVisibility());
        FrameLayout content = act.findViewById(android.R.id.content);
        boolean badge = false;
        // The badge has no id, so every direct child of the content frame is checked. The loop ORs
        // the results, so one matching TextView is enough.
        for (int i = 0; i < content.getChildCount(); i++) {
            View v = content.getChildAt(i);
            badge |= v instanceof TextView && act.getString(R.string.sim_badge).contentEquals(((TextView) v).getText());
        }
        assertTrue(badge);
        // Nothing has been clicked yet, so this dialog was shown by setup alone.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        act.findViewById(R.id.button_defectoscope).performClick();
        assertEquals(VelographII_act.class.getName(),
                shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void roleChosenInTheChipDialogIsSaved() {
        MainMenuActivity act = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        View chip = act.findViewById(android.R.id.content).findViewWithTag("sim_role_chip");

        chip.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // performItemClick takes a list position, so the int SimRole.SAMPLE is also the row index
        // of that role in the dialog's list.
        shadowOf(list).performItemClick(SimRole.SAMPLE);

        // The default -1 makes a missing key fail the comparison.
        assertEquals(SimRole.SAMPLE, act.getSharedPreferences("Velograph II", Context.MODE_PRIVATE)
                .getInt("sim_role", -1));
        assertTrue(((TextView) chip).getText().toString().contains(act.getString(R.string.sim_role_sample)));
    }

    @Test
    public void aboutShowsNameAndVersion() {
        MainMenuActivity act = Robolectric.buildActivity(MainMenuActivity.class).setup().get();

        act.findViewById(R.id.text_about_version).performClick();

        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(about);
        String message = shadowOf(about).getMessage().toString();
        // The message is also passed as the failure text, so a failure shows what the dialog said.
        assertTrue(message, message.contains(act.getString(R.string.app_name)) && message.contains("1.0"));
    }
}
