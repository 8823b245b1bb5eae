/*
 * Lays out the scenario row (description toggle, back/next buttons, step badge) so it stays left
 * of the graph's right edge, and adjusts the top bar's left padding to make room for the badge.
 * Attach records the toggle's starting RIGHT_OF and BELOW rules and the bar's starting left
 * padding, then runs Apply on every global layout of the page. Apply calls Arrange, which measures
 * the views, gets a wrap level from WrapLevel against Limit, builds a Plan through Decide and
 * rewrites RelativeLayout rules through Place. It then hands the resulting padding to SetBarPad.
 * Rules, badge height and padding are written only when they differ, so a pass that finds
 * everything in place writes nothing.
 */
package com.syvador.velograph_ii;

import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Arrays;

/**
 * Раскладка ряда сценария (тумблер описания, кнопки хода, плашка шага) слева от правого края
 * графика: когда ряд не помещается, тумблер или плашка переносятся, а левый отступ верхней
 * панели подстраивается под плашку.
 */
final class ScenRowWrap {
    private static final String TAG = "SCENROW";
    private ScenRowWrap() {}

    /**
     * Converted to pixels in Arrange with the display density: at density 2.5 the gap is
     * round(10.0) = 10 px.
     */
    static final float GAP_DP = 4f;

    /**
     * Arrange finds the badge by this view tag through findViewWithTag, not by id.
     */
    static final String BADGE_TAG = "sim_step_badge";

    static final int WRAP_NONE = 0;   // всё в один ряд
    static final int WRAP_BADGE = 1;  // не помещается только плашка
    static final int WRAP_TAIL = 2;   // тумблер уходит под кнопки хода

    static final int SLOT_ROW = 0;    // плашка в ряду правее тумблера
    static final int SLOT_BAR = 1;    // плашка у левого края верхней панели
    static final int SLOT_BELOW = 2;  // плашка под тумблером

    /**
     * Место плашки по уровню переноса и отступу верхней панели (отрицательный — панель
     * плашку не вмещает).
     */
    static int BadgeSlot(int wrap, int pad) {
        if (wrap == WRAP_NONE) {
            return SLOT_ROW;
        }

        // Once the row wraps, a bar with room always wins. Otherwise a badge-only wrap drops the
        // badge under the toggle, while a tail wrap keeps it in the row after the toggle, which
        // has itself moved under the buttons. For example, (WRAP_BADGE, -1) gives SLOT_BELOW and
        // (WRAP_TAIL, -1) gives SLOT_ROW.
        if (pad >= 0) {
            return SLOT_BAR;
        }

        return (wrap == WRAP_BADGE) ? SLOT_BELOW : SLOT_ROW;
    }

    /**
     * Правая граница ряда: правый край графика, сдвинутый к левому краю вьюх поверх корня,
     * которые пересекаются с рядом по высоте, минус зазор.
     */
    static int Limit(int rightEdge, int[][] overlays, int rowTop, int rowBottom, int gap) {
        // Each overlay is {left, top, bottom} as built by Overlays, and null means there are none.
        int limit = rightEdge;
        if (overlays != null) {
            for (int[] b : overlays) {
                // The view must start above rowBottom and end below rowTop, and the leftmost such
                // edge wins. Example: rightEdge 1000, a view at left 880 spanning 0..48, a row at
                // 10..60 and gap 10 give 870.
                if ((b[1] < rowBottom) && (b[2] > rowTop) && (b[0] < limit)) {
                    limit = b[0];
                }
            }
        }

        return limit - gap;
    }

    /**
     * Левый отступ верхней панели, при котором рядом с её ячейками влезет плашка.
     * Ячейка — {ширина, сумма полей, растягивается ли}; ширина растягиваемых ячеек не в счёт.
     */
    static int BarPadFor(int contentWidth, int padEnd, int[][] cells, int tagPad, int padStart,
                         int badge) {
        // A stretching cell counts only its margins, because its weight soaks up slack. Example:
        // cells {200,10,0} and {300,0,1} give used 210 and pushed true.
        boolean pushed = false;
        int used = 0;
        for (int[] cell : cells) {
            boolean push = cell[2] != 0;
            pushed |= push;
            used += (push ? 0 : cell[0]) + cell[1];
        }

        // The starting left padding is the larger of the recorded one and the current one, so the
        // bar never shrinks below what it already has.
        int have = Math.max(tagPad, padStart);
        return BarPad(contentWidth - padEnd - used, pushed, have, badge);
    }

    static int BarPad(int free, boolean push, int opening, int badge) {
        // A badge of zero width, or one wider than all the free space, gives -1, which means the
        // bar cannot take it.
        if ((badge <= 0) || (badge > free)) {
            return -1;
        }

        // With centred content, a left padding p puts the cells at (free + p) / 2, so they clear
        // the badge once p >= 2 * badge - free. Example: free 770, badge 400, opening 16 gives
        // max(16, 30) = 30, and (770 + 30) / 2 = 400. With a stretching cell the slack is
        // absorbed, so p must equal the badge itself. The result is capped at free.
        return Math.min(free, Math.max(opening, push ? badge : (badge * 2) - free));
    }

    /** Сколько места плашка занимает от левого края верхней панели. */
    static int BadgeOuter(int parentPadLeft, int badgeLeftMargin, int badgeW, int gap, int barLeft) {
        // This is the badge's right edge plus the gap, in bar coordinates. Example: pad 16, margin
        // 8, width 120, gap 10, bar at 0 gives 154.
        return (parentPadLeft + badgeLeftMargin + badgeW + gap) - barLeft;
    }

    /** Уровень переноса по суммарной ширине ряда, кнопок хода, тумблера и плашки. */
    static int WrapLevel(int row, int nav, int toggleOuter, int badgeOuter, int limit) {
        // row is the x where the row starts. Example: row 300, nav 200, toggle 100, badge 150,
        // limit 700: 600 + 150 > 700 but 600 fits, so the result is WRAP_BADGE. If even 600
        // exceeded the limit and buttons existed, the result would be WRAP_TAIL. An overflow with
        // no buttons and no badge stays WRAP_NONE.
        int followers = row + nav + toggleOuter;
        if ((followers + badgeOuter) <= limit) {
            return WRAP_NONE;
        }

        if ((followers > limit) && (nav != 0)) {
            return WRAP_TAIL;
        }

        if (badgeOuter > 0) {
            return WRAP_BADGE;
        }

        return WRAP_NONE;
    }

    /**
     * План размещения плашки и карточки описания для данного уровня переноса.
     */
    static Plan Decide(int wrap, boolean badge, int pad, int rowId, int toggleId, int badgeId, int topBarId) {
        // The bar padding is kept only when the row wraps and a badge is shown, so BadgeSlot can
        // return SLOT_BAR only in that case.
        if (wrap == WRAP_NONE) {
            pad = -1;
        }
        else if (!badge) {
            pad = -1;
        }

        int slot = BadgeSlot(wrap, pad);
        boolean below = (slot == SLOT_BELOW);
        boolean bar = (slot == SLOT_BAR);

        // In the below slot the badge sits right of the row anchor, under the toggle, takes the
        // toggle's height, and the card goes under the badge. In the bar slot it aligns with the
        // top bar and the parent's left edge. In the row slot it sits right of the toggle, aligned
        // with it. A 0 in a rule field clears that rule when Place writes it.
        return new Plan(slot,
                        below ? rowId : (bar ? 0 : toggleId),
                        below ? toggleId : 0,
                        below ? 0 : (bar ? topBarId : toggleId),
                        bar,
                        below,
                        below && badge ? badgeId : toggleId,
                        pad);
    }

    /**
     * Раскладка плашки:
     *   • leftOf/below/alignTo/alignParent — правила её размещения в RelativeLayout;
     *   • height — брать ли высоту тумблера;
     *   • cardBelow — под чем встаёт карточка описания;
     *   • barPad — левый паддинг верхней панели, -1 не трогать.
     */
    static final class Plan {
        /**
         * leftOf is written into both the RIGHT_OF and END_OF rules by Place.
         */
        final int slot;
        final int leftOf, below, alignTo;
        final boolean alignParent;
        final boolean height;
        final int cardBelow;
        final int barPad;

        Plan(int slot, int leftOf, int below, int alignTo, boolean alignParent,
             boolean height, int cardBelow, int barPad) {
            this.slot = slot;
            this.leftOf = leftOf;
            this.below = below;
            this.alignTo = alignTo;
            this.alignParent = alignParent;
            this.height = height;
            this.cardBelow = cardBelow;
            this.barPad = barPad;
        }
    }

    /**
     * Запоминает исходные правила тумблера и исходный отступ верхней панели (в её теге)
     * и вешает {@link #Apply} на каждый layout главного экрана.
     */
    static void Attach(VelographII_act act) {
        if (act == null) {
            return;
        }

        try {
            View page = act.findViewById(R.id.main_layout);
            View toggle = act.findViewById(R.id.button_toggle_scen_info);
            if (!(page instanceof RelativeLayout) || (toggle == null)
                    || !(toggle.getLayoutParams() instanceof RelativeLayout.LayoutParams)) {
                return;
            }

            // The toggle's starting rules are read once and captured by the listener, so Arrange
            // can restore them whenever the row is not tail-wrapped.
            int[] rules = ((RelativeLayout.LayoutParams) toggle.getLayoutParams()).getRules();
            int toggleAlign = rules[RelativeLayout.RIGHT_OF];
            int toggleBelow = rules[RelativeLayout.BELOW];

            View bar = act.findViewById(R.id.top_tab);
            // The padding is stored only if no Integer is there yet, so a second Attach keeps the
            // first recorded value rather than one Apply has already changed.
            if ((bar != null) && !(bar.getTag(R.id.top_tab) instanceof Integer)) {
                bar.setTag(R.id.top_tab, Integer.valueOf(bar.getPaddingLeft()));
            }

            ViewTreeObserver.OnGlobalLayoutListener onLayout =
                    () -> Apply(act, toggleAlign, toggleBelow);

            // The listener runs on every layout pass of the page tree, including passes caused by
            // its own rule changes.
            page.getViewTreeObserver().addOnGlobalLayoutListener(onLayout);
        }
        catch (Throwable ignored) {
            Log.w(TAG, "перенос ряда не подключился: " + ignored);
        }
    }

    /**
     * Раскладка ряда и отступ верхней панели; сбой одного не мешает другому.
     */
    static void Apply(VelographII_act act, int toggleAlign, int toggleBelow) {
        int barPad;
        try {
            barPad = Arrange(act, toggleAlign, toggleBelow);
        }
        catch (Throwable ignored) {
            Log.w(TAG, "перенос ряда не применился: " + ignored);
            // -1 makes SetBarPad fall back to the padding recorded in the tag.
            barPad = -1;
        }

        try {
            SetBarPad(act.findViewById(R.id.top_tab), barPad);
        }
        catch (Throwable ignored) {
            Log.w(TAG, "поле верхней панели не применилось: " + ignored);
        }
    }

    /**
     * Returns the bar padding the plan asks for, or -1 when the views are missing, not yet
     * measured, or the toggle is gone.
     */
    private static int Arrange(VelographII_act act, int toggleAlign, int toggleBelow) {
        View page = act.findViewById(R.id.main_layout);
        View toggle = act.findViewById(R.id.button_toggle_scen_info);
        if (!(page instanceof RelativeLayout) || (toggle == null)
                || (toggle.getVisibility() == View.GONE)) {
            return -1;
        }

        RelativeLayout parent = (RelativeLayout) page;
        View anchor = parent.findViewWithTag("scen_axis_anchor");
        View ehogram = act.findViewById(R.id.ehogram);
        if ((anchor == null) || (ehogram == null) || (ehogram.getWidth() <= 0)) {
            return -1;
        }

        View back = act.findViewById(R.id.button_scen_back);
        View next = act.findViewById(R.id.button_scen_next);
        // The back button is preferred over next as the view the toggle wraps under.
        View tail = Shown(back) ? back : (Shown(next) ? next : null);
        View badge = parent.findViewWithTag(BADGE_TAG);
        View card = act.findViewById(R.id.text_scen_info);
        View bar = act.findViewById(R.id.top_tab);

        int[] parentLoc = new int[2];
        parent.getLocationInWindow(parentLoc);
        int[] ehoLoc = new int[2];
        ehogram.getLocationInWindow(ehoLoc);
        int gap = Math.round(GAP_DP * act.getResources().getDisplayMetrics().density);

        // высоту ряда задаёт кнопка хода, а без неё — тумблер
        View tailTop = (tail != null) ? tail : toggle;
        // This is the graph's right edge in parent coordinates: its window x, minus the parent's
        // window x, plus its width.
        int limit = Limit(ehoLoc[0] - parentLoc[0] + ehogram.getWidth(),
                          Overlays(act, parent, parentLoc),
                          tailTop.getTop(), tailTop.getBottom(), gap);

        int row = anchor.getRight();
        int nav = Outer(back) + Outer(next);
        int toggleOuter = Outer(toggle);
        // The reference «?» follows the badge, so it counts as part of it.
        int badge0 = Outer(badge) + Outer(act.findViewById(R.id.sim_reference_chip));

        int wrap = WrapLevel(row, nav, toggleOuter, badge0, limit);
        // без видимой кнопки хода тумблеру не под что переноситься
        if ((wrap == WRAP_TAIL) && (tail == null)) {
            wrap = WRAP_NONE;
        }

        // pinned is false for a missing or GONE badge, which skips all badge placement and the
        // padding measurement.
        boolean pinned = Shown(badge);

        if (pinned && (badge.getId() == View.NO_ID)) {
            // The rules refer to views by id, so a badge without one gets a generated id before
            // any rule points at it.
            badge.setId(View.generateViewId());
        }

        Plan plan = Decide(wrap, pinned, pinned ? MeasureBarPad(parent, bar, badge, gap) : -1,
                           anchor.getId(), toggle.getId(), pinned ? badge.getId() : -1,
                           (bar != null) ? bar.getId() : -1);

        // In a tail wrap the toggle goes right of the row anchor and under the button. Otherwise
        // it goes back to its recorded rules. Its align rules are left untouched.
        boolean changed = Place(toggle, (wrap == WRAP_TAIL) ? anchor.getId() : toggleAlign,
                                (wrap == WRAP_TAIL) ? tail.getId() : toggleBelow, false, 0,
                                false);
        if (pinned) {
            changed |= Place(badge, plan.leftOf, plan.below, true, plan.alignTo,
                             plan.alignParent);

            ViewGroup.LayoutParams height = badge.getLayoutParams();
            int want = plan.height ? toggle.getHeight() : ViewGroup.LayoutParams.WRAP_CONTENT;
            // тумблер ещё не измерен
            if (plan.height && (want <= 0)) {
                // Returning -1 here also leaves the bar at its recorded padding until a later pass
                // measures the toggle.
                return -1;
            }

            if (height.height != want) {
                height.height = want;
                badge.setLayoutParams(height);
            }
        }

        if ((card != null) && (card.getLayoutParams() instanceof RelativeLayout.LayoutParams)) {
            RelativeLayout.LayoutParams cardParams = (RelativeLayout.LayoutParams) card.getLayoutParams();
            // The card's BELOW rule follows the plan, so it sits under the badge when the badge
            // drops below the toggle.
            if (cardParams.getRules()[RelativeLayout.BELOW] != plan.cardBelow) {
                cardParams.addRule(RelativeLayout.BELOW, plan.cardBelow);
                card.setLayoutParams(cardParams);
                changed = true;
            }
        }
        if (changed) {
            Log.i(TAG, "ряд: " + wrap + ", бейдж: " + plan.slot);
        }

        return plan.barPad;
    }

    /**
     * Отступ верхней панели под плашку; -1, если панель не центрированный LinearLayout
     * этого же родителя, ещё не измерена или без запомненного исходного отступа.
     */
    private static int MeasureBarPad(RelativeLayout parent, View bar, View badge, int gap) {
        // The padding formula in BarPad assumes horizontally centred content, which is why other
        // gravities are rejected.
        if (!(bar instanceof LinearLayout) || (bar.getParent() != parent) || (bar.getWidth() <= 0)
                || !(bar.getTag(R.id.top_tab) instanceof Integer)) {
            return -1;
        }
        if ((((LinearLayout) bar).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) != Gravity.CENTER_HORIZONTAL) {
            return -1;
        }

        ViewGroup group = (ViewGroup) bar;
        // The array is sized for every child; GONE children are skipped, and copyOf trims it to
        // count.
        int[][] cells = new int[group.getChildCount()][];
        int count = 0;
        for (int index = 0; index < group.getChildCount(); index++) {
            View cell = group.getChildAt(index);
            if (cell.getVisibility() == View.GONE) {
                continue;
            }

            ViewGroup.LayoutParams layoutParams = cell.getLayoutParams();
            boolean push = (layoutParams instanceof LinearLayout.LayoutParams)
                    && (((LinearLayout.LayoutParams) layoutParams).weight > 0f);
            cells[count++] = new int[] {cell.getWidth(),
                                        Margin(cell, true) + Margin(cell, false),
                                        push ? 1 : 0};
        }

        // The badge width includes the reference chip's outer width, matching how Arrange measures
        // the badge.
        return BarPadFor(bar.getWidth(), bar.getPaddingRight(), Arrays.copyOf(cells, count),
                         ((Integer) bar.getTag(R.id.top_tab)).intValue(), bar.getPaddingLeft(),
                         BadgeOuter(parent.getPaddingLeft(), Margin(badge, true),
                                    badge.getWidth() + Outer(parent.findViewById(R.id.sim_reference_chip)),
                                    gap, bar.getLeft()));
    }

    private static void SetBarPad(View bar, int barPad) {
        if ((bar == null) || !(bar.getTag(R.id.top_tab) instanceof Integer)) {
            return;
        }

        // без своего отступа возвращается исходный из тега
        int pad = BarPadChange(barPad, (Integer) bar.getTag(R.id.top_tab), bar.getPaddingLeft());
        // -1 means the padding already equals the target, so setPadding and the layout it requests
        // are skipped.
        if (pad < 0) {
            return;
        }

        bar.setPadding(pad, bar.getPaddingTop(), bar.getPaddingRight(), bar.getPaddingBottom());
        Log.i(TAG, "левое поле верхней панели: " + pad);
    }

    /**
     * Example: barPad -1, tag 16, current 30 gives 16; barPad 30 with current 30 gives -1.
     */
    static int BarPadChange(int barPad, int tagPad, int current) {
        if (barPad < 0) {
            barPad = tagPad;
        }
        return barPad == current ? -1 : barPad;
    }

    /**
     * Compares only RIGHT_OF, BELOW and, when align is set, ALIGN_TOP, ALIGN_BOTTOM and
     * ALIGN_PARENT_LEFT. It writes the START/END twins alongside them and returns true only when
     * it wrote.
     */
    private static boolean Place(View v, int leftOf, int below, boolean align, int alignTo,
                                 boolean alignLeft) {
        if (!(v.getLayoutParams() instanceof RelativeLayout.LayoutParams)) {
            return false;
        }

        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) v.getLayoutParams();
        int[] rules = layoutParams.getRules();
        boolean changed =
                (rules[RelativeLayout.RIGHT_OF] != leftOf)
                || (rules[RelativeLayout.BELOW] != below)
                || (align && ((rules[RelativeLayout.ALIGN_TOP] != alignTo)
                              || (rules[RelativeLayout.ALIGN_BOTTOM] != alignTo)
                              || (rules[RelativeLayout.ALIGN_PARENT_LEFT] != (alignLeft ? RelativeLayout.TRUE : 0))));
        if (!changed) {
            return false;
        }

        layoutParams.addRule(RelativeLayout.RIGHT_OF, leftOf);
        layoutParams.addRule(RelativeLayout.END_OF, leftOf);
        layoutParams.addRule(RelativeLayout.BELOW, below);
        if (align) {
            layoutParams.addRule(RelativeLayout.ALIGN_TOP, alignTo);
            layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, alignTo);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, alignLeft ? RelativeLayout.TRUE : 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START, alignLeft ? RelativeLayout.TRUE : 0);
        }

        v.setLayoutParams(layoutParams);

        return true;
    }

    private static boolean Shown(View v) {
        return (v != null) && (v.getVisibility() != View.GONE);
    }

    /**
     * Missing or GONE views count as 0, so absent buttons or chips drop out of the width sums.
     */
    private static int Outer(View v) {
        return Shown(v) ? (v.getWidth() + Margin(v, true) + Margin(v, false)) : 0;
    }

    private static int Margin(View v, boolean leading) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        // Layout params without margins count as zero margin.
        if (!(lp instanceof ViewGroup.MarginLayoutParams)) {
            return 0;
        }

        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) lp;

        return leading ? margins.leftMargin : margins.rightMargin;
    }

    /** Видимые вьюхи поверх корня, не содержащие parent: {левый край, верх, низ} относительно корня. */
    private static int[][] Overlays(VelographII_act act, View parent, int[] rootLoc) {
        // Each entry is offset from rootLoc, which Arrange passes as the parent's window location,
        // so the entries share Limit's coordinates.
        View rootView = act.findViewById(android.R.id.content);
        if (!(rootView instanceof ViewGroup)) {
            return new int[0][];
        }

        ViewGroup root = (ViewGroup) rootView;
        int[][] bars = new int[root.getChildCount()][];
        int count = 0;
        int[] loc = new int[2];
        for (int index = 0; index < root.getChildCount(); index++) {
            View child = root.getChildAt(index);
            if ((child.getVisibility() != View.VISIBLE) || (child.getWidth() <= 0)) {
                continue;
            }

            // Skips the root child that holds the page itself, which would otherwise always
            // overlap the row.
            if (Contains(child, parent)) {
                continue;
            }

            child.getLocationInWindow(loc);
            bars[count++] = new int[] {loc[0] - rootLoc[0],
                                       loc[1] - rootLoc[1],
                                       loc[1] - rootLoc[1] + child.getHeight()};
        }

        return Arrays.copyOf(bars, count);
    }

    private static boolean Contains(View container, View candidate) {
        // Walks up from candidate, so a view counts as containing itself.
        for (View current = candidate; current != null; ) {
            if (current == container) {
                return true;
            }

            ViewParent viewParent = current.getParent();
            current = (viewParent instanceof View) ? (View) viewParent : null;
        }

        return false;
    }
}
