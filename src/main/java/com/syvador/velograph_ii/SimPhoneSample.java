package com.syvador.velograph_ii;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

/**
 * Вёрстка выборочного образца на телефоне.
 *
 * Проверяет ожидаемую иерархию {@code main_layout}; если она совпадает, прячет лишние вкладки и
 * кнопки, переносит «Авто-80%» в левый нижний угол и при нехватке ширины переносит хвост нижней
 * панели во вторую строку. Иначе оставляет прежнюю вёрстку.
 */
public final class SimPhoneSample {

    private static final String TAG = "SimPhoneSample";

    private SimPhoneSample() {}

    /**
     * Runs only on the expected main_layout tree; otherwise it logs and returns, leaving the old
     * layout. The flip button must share a parent with the overflow bar, because its index in that
     * row marks where the movable tail starts.
     */
    public static void Apply(Activity activity) {
        SimUx.DrawPhoneBarBackgroundsAsViews(activity);
        View root = activity.findViewById(R.id.main_layout);
        View bar = activity.findViewById(R.id.sim_sample_overflow);
        // Работаем только с ожидаемым деревом вёрстки.
        if (!(root instanceof RelativeLayout)
                || activity.findViewById(R.id.sim_scene_view) == null
                || bar == null || !(bar.getParent() instanceof LinearLayout)
                || !(bar.getParent().getParent() instanceof LinearLayout)
                || activity.findViewById(R.id.sim_so2_flip) == null
                || activity.findViewById(R.id.sim_so2_flip).getParent() != bar.getParent()) {
            Log.w(TAG, "unexpected hierarchy - legacy sample layout");
            return;
        }
        // Pixels per dp; at density 2.75 the 96 dp button below is round(264.0) = 264 px wide.
        float dp = activity.getResources().getDisplayMetrics().density;

        // Верхние вкладки и кнопки заморозки/сохранения не показываем.
        for (int id : new int[] {
                R.id.sub_top_tab, R.id.sub_top_tab2, R.id.imageButtonFreeze,
                R.id.imageButtonSave}) {
            Hide(activity, id);
        }

        // «Авто-80%» переезжает в левый нижний угол основной вёрстки.
        View auto = activity.findViewById(R.id.buttonAuto80);
        if (auto != null) {
            // A view that still has a parent cannot be added to another ViewGroup; Android throws
            // IllegalStateException.
            if (auto.getParent() instanceof ViewGroup) {
                ((ViewGroup) auto.getParent()).removeView(auto);
            }
            RelativeLayout.LayoutParams lp =
                    new RelativeLayout.LayoutParams(Math.round(96 * dp), Math.round(48 * dp));
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            // Start rule and start margin mirror the left ones, so the corner holds with either
            // rule set.
            lp.addRule(RelativeLayout.ALIGN_PARENT_START);
            lp.leftMargin = lp.bottomMargin = Math.round(8 * dp);
            lp.setMarginStart(lp.leftMargin);
            ((ViewGroup) root).addView(auto, lp);
        }

        Hide(activity, R.id.sub_top_tab3);
        // The hierarchy check above guarantees that both this cast and the lowerBar cast hold.
        LinearLayout so1 = (LinearLayout) bar.getParent();
        Hide(activity, R.id.sim_ray_btn);
        Hide(activity, R.id.sim_near_btn);

        // Вторая строка панели сразу под основной, пока скрыта.
        LinearLayout lowerBar = (LinearLayout) so1.getParent();
        LinearLayout so2 = new LinearLayout(activity);
        so2.setOrientation(LinearLayout.HORIZONTAL);
        so2.setGravity(Gravity.BOTTOM);
        so2.setBaselineAligned(false);
        // Copies the first row's padding so that children moved down line up with those above.
        so2.setPaddingRelative(
                so1.getPaddingStart(), so1.getPaddingTop(), so1.getPaddingEnd(), so1.getPaddingBottom());
        so2.setVisibility(View.GONE);
        // Inserted directly after so1, so the second row always sits right below the first.
        lowerBar.addView(so2, lowerBar.indexOfChild(so1) + 1,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Captured once: every child of so1 at this index or later counts as the movable tail.
        int flipIdx = so1.indexOfChild(activity.findViewById(R.id.sim_so2_flip));
        View badge = FindBadge(activity);

        // One listener serves both rows. Reflow is posted so it does not add or remove children
        // during the current layout pass. Each move triggers another layout change, and only the 1
        // dp margin and the early returns stop this from repeating.
        View.OnLayoutChangeListener onResize = (v, l, t, r, b, ol, ot, ori, ob) -> {
            // Перестраиваем после текущего прохода раскладки.
            v.post(() -> Reflow(so1, so2, flipIdx, dp));
            if (badge != null) {
                // Бейдж прижимаем под нижнюю видимую строку.
                DockBadge(activity, badge, so2.getVisibility() == View.VISIBLE ? so2 : so1, dp);
            }
        };
        so1.addOnLayoutChangeListener(onResize);
        // Следим и за второй строкой — бейдж может стоять под ней.
        so2.addOnLayoutChangeListener(onResize);

        Log.i(TAG, "sample phone layout: auto80=" + (auto != null) + " badge=" + (badge != null));
    }

    /** Переносит детей первой строки начиная с movableStart во вторую, если не помещаются, и обратно, когда места хватает. */
    private static void Reflow(LinearLayout so1, LinearLayout so2, int movableStart, float dp) {
        // Width left for children after padding; it is zero or less before the first layout.
        int inner = so1.getWidth() - so1.getPaddingLeft() - so1.getPaddingRight();
        if (inner <= 0) return; // раскладки ещё нет — считать не из чего

        // Sums both rows, so the result is the same whichever row holds the tail. Example: 120 +
        // 80 + 100 = 300 px > 280 px inner means two rows are needed.
        int need = Need(so1) + Need(so2);
        boolean compact = so2.getVisibility() == View.VISIBLE;
        if (!compact && need > inner) {
            // Хвост первой строки по порядку переезжает во вторую.
            while (so1.getChildCount() > movableStart) {
                // Always takes index movableStart, because each removal shifts the next child into
                // it; order is kept.
                View tail = so1.getChildAt(movableStart);
                // Params are taken before removal and reused, so width, weight and margins survive
                // the move.
                ViewGroup.LayoutParams lp = tail.getLayoutParams();
                so1.removeViewAt(movableStart);
                so2.addView(tail, lp);
            }
            so2.setVisibility(View.VISIBLE);
        } else if (compact && need <= inner - Math.round(dp)) {
            // Запас в 1 dp, чтобы на границе панель не прыгала между одним и двумя рядами.
            while (so2.getChildCount() > 0) {
                // Taking from the front and appending restores the original order in the first
                // row.
                View head = so2.getChildAt(0);
                ViewGroup.LayoutParams lp = head.getLayoutParams();
                so2.removeViewAt(0);
                so1.addView(head, lp);
            }
            so2.setVisibility(View.GONE);
        } else {
            return; // менять нечего
        }
        // compact is the state before the switch, so rows shows the new count.
        Log.i(TAG, "toolbar rows=" + (compact ? 1 : 2) + " need=" + need + " inner=" + inner);
    }

    /** Суммарная измеренная ширина видимых детей (кроме {@link Space}) вместе с их отступами. */
    private static int Need(LinearLayout bar) {
        int w = 0;
        for (int i = 0; i < bar.getChildCount(); i++) {
            View c = bar.getChildAt(i);
            // GONE children and Space fillers do not count toward the required width. Measured
            // widths come from the last measure pass.
            if (c.getVisibility() == View.GONE || c instanceof Space) continue;
            w += c.getMeasuredWidth();
            if (c.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) c.getLayoutParams();
                w += lp.getMarginStart() + lp.getMarginEnd();
            }
        }
        return w;
    }

    /** Ставит бейдж на 4 dp ниже указанной строки с отступом 6 dp справа. */
    private static void DockBadge(Activity activity, View badge, View bar, float dp) {
        View content = activity.findViewById(android.R.id.content);
        // The badge is moved only when its params are FrameLayout ones; otherwise it stays where
        // it is.
        if (content == null || !(badge.getLayoutParams() instanceof FrameLayout.LayoutParams)) return;

        int[] contentAt = new int[2];
        int[] barAt = new int[2];
        content.getLocationInWindow(contentAt);
        bar.getLocationInWindow(barAt);

        // Window y of the row minus window y of content, plus row height and 4 dp. Example: 1700 -
        // 80 + 120 + 8 = 1748 px at density 2.
        int topMargin = barAt[1] - contentAt[1] + bar.getHeight() + Math.round(4 * dp);
        int rightMargin = Math.round(6 * dp);

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) badge.getLayoutParams();
        // Skip unchanged values; setLayoutParams relays out and would fire the resize listener
        // again.
        if (lp.topMargin == topMargin && lp.rightMargin == rightMargin) return;
        lp.topMargin = topMargin;
        lp.rightMargin = rightMargin;

        // Применяем вне текущего прохода раскладки.
        badge.post(() -> badge.setLayoutParams(lp));
    }

    /**
     * Ids missing from the layout are ignored.
     */
    private static void Hide(Activity a, int id) {
        View v = a.findViewById(id);
        if (v != null) v.setVisibility(View.GONE);
    }

    /** У бейджа нет id — ищем среди детей content по тексту. */
    private static View FindBadge(Activity a) {
        // Only direct children of content are searched; the first id-less TextView with matching
        // text wins.
        ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
        if (content == null) return null;
        CharSequence text = a.getText(R.string.sim_badge);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof TextView && child.getId() == View.NO_ID
                    && text.toString().contentEquals(((TextView) child).getText())) {
                return child;
            }
        }
        return null;
    }
}
