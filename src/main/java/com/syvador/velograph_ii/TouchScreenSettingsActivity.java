/*
 * Shows a settings screen whose checkboxes and radio group mirror TouchScreenConfig. On creation
 * each control is set from the stored value, then listeners write every change straight back and
 * log it. On phone profiles every button in the layout is first grown to a 48 dp minimum height.
 * The Done button only closes the screen, since nothing is left to save.
 */
package com.syvador.velograph_ii;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

public class TouchScreenSettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_touch_screen_settings);

        // Phone-профиль: подрастянуть тап-цели под 48 dp.
        if (SimUx.IsPhoneProfile(this)) {
            // 48 dp is converted to pixels, rounded up: at density 1.5 this is 72 px, at 2.625 it
            // is 126 px.
            GrowTouchTargets(findViewById(android.R.id.content),
                    (int) Math.ceil(48 * getResources().getDisplayMetrics().density));
        }

        CheckBox cbStrobe = findViewById(R.id.checkbox_touch_strobe);
        CheckBox cbSweep = findViewById(R.id.checkbox_touch_sweep);
        CheckBox cbVrch = findViewById(R.id.checkbox_touch_vrch);
        CheckBox cbArk = findViewById(R.id.checkbox_touch_ark);
        RadioGroup rgLeftControlMode = findViewById(R.id.radio_group_left_control_mode);

        // Initial states are set before any listener is attached, so loading them neither writes
        // back nor logs a change.
        cbStrobe.setChecked(TouchScreenConfig.isStrobeEnabled(this));
        cbSweep.setChecked(TouchScreenConfig.isSweepEnabled(this));
        cbVrch.setChecked(TouchScreenConfig.isVrchEnabled(this));
        cbArk.setChecked(TouchScreenConfig.isArkEnabled(this));
        // Any stored value other than the buttons mode selects the seekbar radio, matching the
        // config's default.
        if (TouchScreenConfig.MODE_LEFT_CONTROL_BUTTONS.equals(TouchScreenConfig.getLeftControlMode(this))) {
            rgLeftControlMode.check(R.id.radio_left_control_buttons);
        } else {
            rgLeftControlMode.check(R.id.radio_left_control_seekbar);
        }

        cbStrobe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                TouchScreenConfig.setStrobeEnabled(TouchScreenSettingsActivity.this, isChecked);
                Log.d(TouchScreenConfig.LOG_TAG, "setting changed: strobe=" + isChecked);
            }
        });
        cbSweep.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                TouchScreenConfig.setSweepEnabled(TouchScreenSettingsActivity.this, isChecked);
                Log.d(TouchScreenConfig.LOG_TAG, "setting changed: sweep=" + isChecked);
            }
        });
        cbVrch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                TouchScreenConfig.setVrchEnabled(TouchScreenSettingsActivity.this, isChecked);
                Log.d(TouchScreenConfig.LOG_TAG, "setting changed: vrch=" + isChecked);
            }
        });
        cbArk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                TouchScreenConfig.setArkEnabled(TouchScreenSettingsActivity.this, isChecked);
                Log.d(TouchScreenConfig.LOG_TAG, "setting changed: ark=" + isChecked);
            }
        });
        // RadioGroup reports -1 when cleared; any id other than the buttons radio maps to the
        // seekbar mode.
        rgLeftControlMode.setOnCheckedChangeListener((group, checkedId) -> {
            String mode = checkedId == R.id.radio_left_control_buttons
                    ? TouchScreenConfig.MODE_LEFT_CONTROL_BUTTONS
                    : TouchScreenConfig.MODE_LEFT_CONTROL_SEEKBAR;
            TouchScreenConfig.setLeftControlMode(TouchScreenSettingsActivity.this, mode);
            Log.d(TouchScreenConfig.LOG_TAG, "setting changed: leftControlMode=" + mode);
        });

        Button done = findViewById(R.id.button_touch_cfg_done);
        done.setOnClickListener(v -> finish());
    }

    // Мин. высота тап-цели для всех кнопок (включая чекбоксы/радиокнопки); явно заданную
    // высоту меньше min_px увеличиваем, wrap_content/match_parent не трогаем.
    private static void GrowTouchTargets(View root, int min_px) {
        // CheckBox and RadioButton extend Button through CompoundButton, so they land here; a
        // Button is never a ViewGroup, so recursion ends at it.
        if (root instanceof Button) {
            Button btn = (Button) root;
            btn.setMinHeight(min_px);
            // TextView's setMinHeight and View's setMinimumHeight feed separate minimums, so both
            // are set.
            btn.setMinimumHeight(min_px);
            ViewGroup.LayoutParams lp = btn.getLayoutParams();
            // For example a fixed 40 px height with min_px 72 becomes 72 px.
            if (lp != null && lp.height >= 0 && lp.height < min_px) {
                lp.height = min_px;
                // Setting the params back requests a new layout with the changed height.
                btn.setLayoutParams(lp);
            }
        } else if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            // Children of every nested group are visited depth-first.
            for (int i = 0; i < group.getChildCount(); i++) {
                GrowTouchTargets(group.getChildAt(i), min_px);
            }
        }
    }
}
