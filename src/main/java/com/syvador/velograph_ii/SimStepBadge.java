package com.syvador.velograph_ii;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Плашка «Шаг N/M» учебного урока: TextView с тегом {@code sim_step_badge} в main_layout, рядом
 * с ней значок справочника «?» (sim_reference_chip).
 * Which step and whether it is unseen is decided by StepBadge in ScenarioProvider; this class
 * only draws the badge and announces step changes.
 */
final class SimStepBadge {

    static final String TAG = ScenRowWrap.BADGE_TAG;

    /** Unseen change mark appended to the badge text. */
    private static final String DOT = "\u00a0\u25cf";

    /** Плашка включена. */
    private static final boolean ARMED = true;

    private SimStepBadge() {}

    static boolean Armed() { return ARMED; }

    /** The badge view, or null when the layout has none. */
    private static TextView Find(Activity activity) {
        if (activity == null) return null;
        View root = activity.findViewById(R.id.main_layout);
        View badge = root != null ? root.findViewWithTag(TAG) : null;
        // A phone layout may move the overlay out of main_layout.
        if (badge == null && activity.getWindow() != null) {
            badge = activity.getWindow().getDecorView().findViewWithTag(TAG);
        }
        return badge instanceof TextView ? (TextView) badge : null;
    }

    static void Hide(Activity activity, TextView info) {
        TextView badge = Find(activity);
        if (badge == null) return;
        badge.setOnClickListener(null);
        badge.setClickable(false);
        badge.setVisibility(View.GONE);
        View chip = activity.findViewById(R.id.sim_reference_chip);
        if (chip != null) chip.setVisibility(View.GONE);
    }

    /** A new step text is read out by accessibility services while announcing is on. */
    static void AnnounceChanges(TextView info, boolean on) {
        if (info == null) return;
        info.setAccessibilityLiveRegion(on
                ? View.ACCESSIBILITY_LIVE_REGION_POLITE
                : View.ACCESSIBILITY_LIVE_REGION_NONE);
    }

    /** Короткий импульс плашки: шаг сменился. */
    static void SignalChange(TextView info) {
        if (info == null) return;
        View badge = info.getRootView().findViewWithTag(TAG);
        if (badge == null || badge.getVisibility() != View.VISIBLE) return;
        badge.animate().cancel();
        badge.setScaleX(1f);
        badge.setScaleY(1f);
        badge.animate().scaleX(1.15f).scaleY(1.15f).setDuration(120)
                .withEndAction(() -> badge.animate().scaleX(1f).scaleY(1f).setDuration(120))
                .start();
    }

    /**
     * Shows «Шаг step/count» (without a total when count is not positive); dot marks a step text
     * not yet seen. A tap runs onTap.
     */
    static void Show(Activity activity, TextView info, int step, int count, boolean dot,
                     Runnable onTap) {
        TextView badge = Find(activity);
        if (badge == null) return;
        String text = count > 0
                ? activity.getString(R.string.sim_step_badge, step, count)
                : activity.getString(R.string.sim_step_badge_no_total, step);
        badge.setText(dot ? text + DOT : text);
        badge.setContentDescription(text + ". " + activity.getString(R.string.sim_step_badge_hint));
        if (onTap != null) {
            badge.setOnClickListener(v -> onTap.run());
        } else {
            badge.setOnClickListener(null);
            badge.setClickable(false);
        }
        badge.setVisibility(View.VISIBLE);
        // The reference «?» stands right of the badge wherever ScenRowWrap puts it (a phone layout
        // parks both itself).
        View chip = activity.findViewById(R.id.sim_reference_chip);
        if (chip == null) return;
        if (chip.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            if (badge.getId() == View.NO_ID) badge.setId(View.generateViewId());
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) chip.getLayoutParams();
            lp.addRule(RelativeLayout.RIGHT_OF, badge.getId());
            lp.addRule(RelativeLayout.ALIGN_TOP, badge.getId());
            lp.addRule(RelativeLayout.ALIGN_BOTTOM, badge.getId());
            chip.setLayoutParams(lp);
        }
        chip.setVisibility(View.VISIBLE);
    }
}
