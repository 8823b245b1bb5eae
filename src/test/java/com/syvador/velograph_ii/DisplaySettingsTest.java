/*
 * Drives two display-settings screens under Robolectric and checks what each stores. The first
 * test reads the stored EhogramProperties from the "Velograph II" shared preferences. It then
 * picks a grid colour by touching the colour dialog's square, sets a column count and applies, and
 * reads the preferences again to compare. The second test flips a touch-screen checkbox and reads
 * TouchScreenConfig straight back, with no apply step.
 */
package com.syvador.velograph_ii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Display settings from the main menu: the colour picker, the grid, the touch-screen switches. */
@RunWith(RobolectricTestRunner.class)
public class DisplaySettingsTest {

    @Test
    public void pickedColourAndGridAreSavedOnApply() {
        PropertiesActivity act = Robolectric.buildActivity(PropertiesActivity.class).setup().get();
        EhogramProperties before = new EhogramProperties();
        // The stored colour is read before any change, so the later assertNotEquals compares
        // against what was saved rather than against a fresh object's default.
        before.FromPreferences(act.getSharedPreferences("Velograph II", Context.MODE_PRIVATE));

        act.findViewById(R.id.button_grid).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        View square = picker.findViewById(R.id.ambilwarna_viewSatBri);
        // The square is measured and laid out at 200x200 by hand, so the touch at (190, 10) lands
        // at a known spot near its right and top edges.
        square.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        square.layout(0, 0, 200, 200);
        square.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 190, 10, 0));
        square.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 190, 10, 0));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the OK click posted to the main looper before the grid column field is
        // filled.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) act.findViewById(R.id.editText_X)).setText("30");
        act.findViewById(R.id.button_pr_apply).performClick();

        EhogramProperties saved = new EhogramProperties();
        saved.FromPreferences(act.getSharedPreferences("Velograph II", Context.MODE_PRIVATE));
        assertEquals(30, saved.column_number);
        assertNotEquals(before.GridColor.getColor(), saved.GridColor.getColor());
        // The apply click both saves and closes the screen.
        assertTrue(act.isFinishing());
    }

    @Test
    public void touchScreenSwitchesAreKeptAtOnce() {
        TouchScreenSettingsActivity act = Robolectric.buildActivity(TouchScreenSettingsActivity.class).setup().get();
        CheckBox strobe = act.findViewById(R.id.checkbox_touch_strobe);
        boolean was = TouchScreenConfig.isStrobeEnabled(act);

        // Inverting the current state keeps the test independent of whichever default was stored.
        strobe.setChecked(!strobe.isChecked());

        assertEquals(!was, TouchScreenConfig.isStrobeEnabled(act));
        // Unlike the properties screen, this one stays open, because each switch is stored as it
        // changes.
        assertFalse(act.isFinishing());
    }
}
