/*
 * Shows a message as a banner across the top of an activity's content view and logs it. Report
 * posts the work to the UI thread. Show finds an existing banner by its tag, so a repeated report
 * replaces the text instead of stacking another banner. Tapping the banner removes it.
 */
package com.syvador.velograph_ii;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class SimHighlightAlarm {

    private static final String TAG = "HIGHLIGHT";
    private static final String VIEW_TAG = "sim_highlight_alarm";

    private SimHighlightAlarm() { }

    public static boolean Armed() {
        return false;
    }

    public static void Report(final Activity act, final String message) {
        // Returns early unless Armed is true and both an activity and a non-empty message are
        // given; newlines are flattened only in the log line.
        if (!Armed() || act == null || message == null || message.isEmpty()) return;
        Log.w(TAG, "ПЛАШКА: " + message.replace('\n', ' '));
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any failure while building the banner is logged instead of being thrown on the
                // UI thread.
                try {
                    Show(act, message);
                } catch (Throwable t) {
                    Log.w(TAG, "плашка не показалась: " + t);
                }
            }
        });
    }

    private static void Show(Activity act, String message) {
        ViewGroup root = act.findViewById(android.R.id.content);
        if (root == null) return;
        View existing = root.findViewWithTag(VIEW_TAG);
        if (existing instanceof TextView) {
            ((TextView) existing).setText(message);
            return;
        }
        float density = act.getResources().getDisplayMetrics().density;
        TextView banner = new TextView(act);
        banner.setTag(VIEW_TAG);
        banner.setText(message);
        banner.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        banner.setTextColor(Color.WHITE);
        banner.setTypeface(Typeface.DEFAULT_BOLD);
        banner.setGravity(Gravity.CENTER_HORIZONTAL);
        // Sizes are dp scaled by density; at density 2.0, padding is 24 by 16 px, the corners are
        // 12 px and the margins are 8 px.
        int padH = (int) (12 * density);
        int padV = (int) (8 * density);
        banner.setPadding(padH, padV, padH, padV);
        GradientDrawable back = new GradientDrawable();
        back.setColor(0xF2C62828);
        back.setCornerRadius(6 * density);
        banner.setBackground(back);
        // A tap detaches the banner, so the next Show builds a new one.
        banner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewGroup parent = (ViewGroup) v.getParent();
                if (parent != null) parent.removeView(v);
            }
        });
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        int margin = (int) (4 * density);
        lp.topMargin = margin;
        lp.leftMargin = margin;
        lp.rightMargin = margin;
        root.addView(banner, lp);
    }
}
