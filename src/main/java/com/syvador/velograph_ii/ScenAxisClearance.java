/*
 * Keeps the back and next scenario buttons clear of the echogram's Y-axis labels. It adds an
 * invisible zero-size anchor just right of params_layout in the root RelativeLayout and moves the
 * buttons' RIGHT_OF and END_OF rules from params_layout to that anchor. Apply works out where the
 * label column ends in root coordinates, plus a small gap, and sets the anchor's left margin to
 * how far that passes params_layout's right edge. Attach runs Apply and, only on the call that
 * finds no anchor yet, registers layout listeners that re-run Apply after horizontal changes and
 * then hooks up the label mask. ColumnRight, Inset and LeftAfterApply hold the arithmetic and the
 * rule choice apart from the view code.
 */
package com.syvador.velograph_ii;

import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

//Отступ около текста от оси Y эхограммы
final class ScenAxisClearance {

    //Тег и видимость невидимого якоря и тег журнала
    static final String ANCHOR_TAG = "scen_axis_anchor";
    /**
     * INVISIBLE rather than GONE keeps the anchor laid out at its real position, so rules pointing
     * at it place the buttons by its margin.
     */
    static final int ANCHOR_VISIBILITY = View.INVISIBLE;
    private static final String TAG = "SCENAXIS";
    //Зазор от оси Y в dp
    static final float GAP_DP = 4f;
    //Самая широкая подпись шкалы и ее единица
    static final String WIDEST_LABEL = "100";
    /**
     * Both strings are measured with the echogram's text paint: half the percent width extends
     * past the axis offset, and the widest number ends half its width past half the offset.
     */
    static final String PERCENT = "%";
    //Кнопки перехода
    static final int[] REANCHORED = {
            R.id.button_scen_back, R.id.button_scen_next};

    private ScenAxisClearance() {
    }

    //Правая граница столбца подписей оси Y
    static float ColumnRight(int axisOffset, float percentWidth, float widestLabelWidth) {
        // Takes the rightmost of three edges: the axis offset, the percent sign centred on it, and
        // the widest label centred at half the offset.
        float end_x = axisOffset;
        end_x = Math.max(end_x, end_x + percentWidth / 2f);
        // Example: axisOffset=40, percentWidth=12 and widestLabelWidth=30 give max(46, 20+15) = 46.
        end_x = Math.max(end_x, axisOffset / 2f + widestLabelWidth / 2f);
        return end_x;
    }

    //Отступ невидимого якоря, при котором кнопки не заходят на подписи оси Y (0, если места и так хватает)
    static int Inset(int rightEdge, int axisInRoot, float labelRight, int gapPx) {
        // Example: rightEdge=500, axisInRoot=480, labelRight=30.2 and gapPx=8 give
        // ceil(510.2)+8-500 = 19.
        int right_label = (int) Math.ceil(axisInRoot + labelRight);
        int required = right_label + gapPx;
        // A shortfall of zero or less clamps to 0, leaving the anchor flush with params_layout.
        return Math.max(0, required - rightEdge);
    }

    //Правило выравнивания кнопки, как оно ляжет после применения: для кнопок, закрепленных за центром,
    //правило переходит на невидимый якорь, остальные никогда не трогаем
    static int LeftAfterApply(int viewId, int ruleValue, int oldAnchorId, int newAnchorId) {
        // Rules pointing elsewhere stay as they are, so a second pass sees the new anchor id and
        // returns it unchanged.
        if (ruleValue != oldAnchorId) {
            return ruleValue;
        }
        // Only the two navigation buttons move; e.g. button_scen_back with RIGHT_OF set to
        // params_layout's id gets the anchor's id.
        for (int id : REANCHORED) {
            if (id == viewId) {
                return newAnchorId;
            }
        }
        return ruleValue;
    }

    //Поддержка невидимого якоря у центра, к которому привязаны кнопки перехода
    static void Attach(final VelographII_act act) {
        if (act == null) return;
        try {
            final RelativeLayout root = Root(act);
            View anchor = root != null ? root.findViewWithTag(ANCHOR_TAG) : null;
            // Checked before Apply, which creates the anchor on its first run; true also when
            // there is no RelativeLayout root, so listeners and the mask are registered at most
            // once and never without a root.
            boolean already = root == null || anchor != null;
            Apply(act);
            if (already) return;
            final View.OnLayoutChangeListener relayout = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int l, int t, int r, int b,
                                           int ol, int ot, int orr, int ob) {
                    // The inset depends only on horizontal positions and widths, so vertical-only
                    // changes are ignored.
                    if (l == ol && r == orr) return;
                    // Posting defers Apply until after the current layout pass, since Apply may
                    // change layout params.
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            Apply(act);
                        }
                    });
                }
            };
            View plot = act.findViewById(R.id.ehogram);
            View center = act.findViewById(R.id.params_layout);
            if (plot != null) plot.addOnLayoutChangeListener(relayout);
            if (center != null) center.addOnLayoutChangeListener(relayout);
            ScenAxisLabelMask.Attach(act, root);
        } catch (Throwable e) {
            Log.w(TAG, "отступ от оси Y не подключился: " + e);
        }
    }

    //Расстояние невидимого якоря до центра по правому краю подписей оси Y
    static void Apply(VelographII_act act) {
        if (act == null) return;
        try {
            RelativeLayout root = Root(act);
            View center = act.findViewById(R.id.params_layout);
            // params_layout must be a direct child of the root, since the anchor and buttons are
            // positioned as its siblings.
            if (root == null || center == null || center.getParent() != root) return;
            View anchor = root.findViewWithTag(ANCHOR_TAG);
            if (anchor == null) {
                anchor = CreateAnchor(act, root, center);
            }
            int inset = CurrentInset(act, root, center);
            // A -1 from CurrentInset (plot not laid out yet) keeps the previous margin, but the
            // buttons are still moved onto the anchor.
            if (inset >= 0) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) anchor.getLayoutParams();
                // Setting params only on a real change avoids requesting a layout pass every time
                // Apply runs.
                if (lp.leftMargin != inset) {
                    lp.leftMargin = inset;
                    anchor.setLayoutParams(lp);
                }
            }
            // Reanchor changes nothing once a button already points at the anchor, so repeating
            // this on every Apply is harmless.
            for (int id : REANCHORED) {
                Reanchor(act.findViewById(id), center.getId(), anchor.getId());
            }
        } catch (Throwable e) {
            Log.w(TAG, "отступ от оси Y не применился: " + e);
        }
    }

    //Корневой слой экрана
    private static RelativeLayout Root(VelographII_act act) {
        View rootView = act.findViewById(R.id.main_layout);
        // Null when the view is missing or of another type; Attach and Apply then do nothing.
        return rootView instanceof RelativeLayout ? (RelativeLayout) rootView : null;
    }
    //Невидимый якорь у центра экрана
    private static View CreateAnchor(VelographII_act act, RelativeLayout root, View center) {
        View anchor = new View(act);
        // A generated id lets the buttons' rules refer to the anchor.
        anchor.setId(View.generateViewId());
        anchor.setTag(ANCHOR_TAG);
        anchor.setVisibility(ANCHOR_VISIBILITY);
        anchor.setClickable(false);
        anchor.setFocusable(false);
        anchor.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Zero size, placed right after params_layout and top-aligned with it; its left margin
        // alone carries the inset.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(0, 0);
        lp.addRule(RelativeLayout.RIGHT_OF, center.getId());
        lp.addRule(RelativeLayout.END_OF, center.getId());
        lp.addRule(RelativeLayout.ALIGN_TOP, center.getId());
        root.addView(anchor, lp);
        return anchor;
    }
    //Нужный отступ якоря от правого края центра, или -1, если эхограмма еще не разложена
    private static int CurrentInset(VelographII_act act, RelativeLayout root, View center) {
        View plot = act.findViewById(R.id.ehogram);
        EhogramProperties osc = act.OscProp;
        if (plot == null || osc == null
                || plot.getVisibility() != View.VISIBLE
                || plot.getWidth() <= 0 || center.getWidth() <= 0) {
            return -1;
        }
        int[] root_xy = new int[2];
        int[] plot_xy = new int[2];
        root.getLocationInWindow(root_xy);
        plot.getLocationInWindow(plot_xy);
        int centerRightMargin = 0;
        ViewGroup.LayoutParams clp = center.getLayoutParams();
        if (clp instanceof ViewGroup.MarginLayoutParams) {
            centerRightMargin = ((ViewGroup.MarginLayoutParams) clp).rightMargin;
        }
        // params_layout's right edge in root coordinates, including its right margin.
        int edge_in_root = center.getRight() + centerRightMargin;
        // The plot's left edge relative to the root, from both window positions; label offsets are
        // added to this.
        int axis_in_root = plot_xy[0] - root_xy[0];
        float text_width = osc.TextColor.measureText(PERCENT);
        float widest_label_width = osc.TextColor.measureText(WIDEST_LABEL);
        float label_right = ColumnRight(osc.frame_width, text_width, widest_label_width);
        DisplayMetrics dm = act.getResources().getDisplayMetrics();
        // The gap in pixels, e.g. 4 dp at density 2.0 gives 8.
        int gapPx = Math.round(GAP_DP * dm.density);
        return Inset(edge_in_root, axis_in_root, label_right, gapPx);
    }
    //Переносит горизонтальную привязку кнопки с центра на якорь
    private static void Reanchor(View button, int oldAnchorId, int newAnchorId) {
        if (button == null || !(button.getLayoutParams() instanceof RelativeLayout.LayoutParams)) {
            return;
        }
        RelativeLayout.LayoutParams lp =
                (RelativeLayout.LayoutParams) button.getLayoutParams();
        // getRules is indexed by the rule verb, so rules[RIGHT_OF] is the id that rule currently
        // points at, or 0 if none.
        int[] rules = lp.getRules();
        int[] sides = {RelativeLayout.RIGHT_OF, RelativeLayout.END_OF};
        boolean changed = false;
        for (int rule : sides) {
            int now = LeftAfterApply(button.getId(), rules[rule], oldAnchorId, newAnchorId);
            if (now != rules[rule]) {
                lp.addRule(rule, now);
                changed = true;
            }
        }
        // Layout params are reassigned only if a rule moved, which requests a new layout.
        if (changed) {
            button.setLayoutParams(lp);
        }
    }
}
