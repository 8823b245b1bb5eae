/*
 * Describes what one highlighting pass should point at: an optional menu tab that must be open, a
 * list of view ids to mark, whether the menu spinner is marked before the views, and whether the
 * marks blink. Both constructors replace null arguments, so callers can read the list and the name
 * without null checks. The static factories are shorthand for the common flag combinations.
 */
package com.syvador.velograph_ii;

import java.util.ArrayList;
import java.util.List;

public class HighlightSpec {

    public final MenuTab requiredMenuTab;
    public final List<Integer> viewIdsToHighlight;
    public final boolean highlightMenuSpinnerFirst;
    public final boolean blink;
    public final String debugName;

    public HighlightSpec(MenuTab requiredMenuTab,
                         List<Integer> viewIdsToHighlight,
                         boolean highlightMenuSpinnerFirst,
                         String debugName) {
        // Specs built without an explicit blink flag always blink.
        this(requiredMenuTab, viewIdsToHighlight, highlightMenuSpinnerFirst, true, debugName);
    }

    public HighlightSpec(MenuTab requiredMenuTab,
                         List<Integer> viewIdsToHighlight,
                         boolean highlightMenuSpinnerFirst,
                         boolean blink,
                         String debugName) {
        this.requiredMenuTab = requiredMenuTab;
        // The caller's list is kept by reference, not copied, so later changes to it show through
        // here; null becomes a fresh empty list.
        this.viewIdsToHighlight = viewIdsToHighlight != null
                ? viewIdsToHighlight
                : new ArrayList<Integer>();
        this.highlightMenuSpinnerFirst = highlightMenuSpinnerFirst;
        this.blink = blink;
        // A null name falls back to a fixed label, so debug output does not show null.
        this.debugName = debugName != null ? debugName : "HighlightSpec";
    }

    public static HighlightSpec none(String debugName) {
        // No tab, no views and no spinner step: a spec that marks nothing.
        return new HighlightSpec(null, null, false, debugName);
    }

    public static HighlightSpec forTabContent(MenuTab requiredMenuTab,
                                              List<Integer> viewIdsToHighlight,
                                              String debugName) {
        return new HighlightSpec(requiredMenuTab, viewIdsToHighlight, false, debugName);
    }

    public static HighlightSpec withNavigation(MenuTab requiredMenuTab,
                                               List<Integer> viewIdsToHighlight,
                                               String debugName) {
        return new HighlightSpec(requiredMenuTab, viewIdsToHighlight, true, debugName);
    }

    public static HighlightSpec forTabOnly(MenuTab requiredMenuTab, String debugName) {
        // Spinner first with an empty view list, so only the navigation to the tab is shown.
        return new HighlightSpec(requiredMenuTab, new ArrayList<Integer>(), true, debugName);
    }

    public static HighlightSpec forViews(List<Integer> viewIdsToHighlight,
                                         boolean blink,
                                         String debugName) {
        // With a null tab, only the listed views are marked, and the caller chooses whether they
        // blink.
        return new HighlightSpec(null, viewIdsToHighlight, false, blink, debugName);
    }
}
