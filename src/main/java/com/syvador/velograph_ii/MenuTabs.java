package com.syvador.velograph_ii;

import java.util.ArrayList;
import java.util.List;

/**
 * Single source of truth for the drawer/bottom-nav menu sets of the probe app.
 * Everything that maps between stored selection codes, tabs and adapter positions goes
 * through this module.
 */
public final class MenuTabs {

    /** Stored selection code that resolves to the TVG tab. */
    public static final int DAC_CODE = 7;

    /** Lesson code at which the combined menu gains a TVG item. */
    public static final int LESSON_WITH_TVG = 7;

    // Codes of the service rows that follow the tabs.
    public static final int MENU_VERSION_ITEM = 11;
    public static final int MENU_GEOLOCATION_ITEM = 12;
    public static final int MENU_OTHER_ITEM = 13;
    public static final int MENU_SCENARIO_ITEM = 14;

    private MenuTabs() {}

    /**
     * The ordered set of tabs available for the current device configurations.
     *
     * @param compactMenu whether to use the compact (bottom toolbar or pager) menu
     * @param lessonCode  lesson code of the device configuration
     * @param hasAws      does the device configuration support AWS
     * @param hasDgs      does the device configuration support DGS
     */
    public static List<MenuTab> VisibleTabs(boolean compactMenu, int lessonCode, boolean hasAws,
            boolean hasDgs) {
        // Capacity 10 is the full set with every optional tab: GENERATOR, SCANING, PROBE,
        // CALIBRATION, OBJECT, GATES, TVG, AWS, DGS, SETTING.
        final List<MenuTab> items = new ArrayList<>(10);
        items.add(MenuTab.GENERATOR);
        items.add(MenuTab.SCANING);
        items.add(MenuTab.PROBE);
        // The compact set has no CALIBRATION or SETTING, so OBJECT and GATES sit one slot earlier
        // than in the full set; a position is only meaningful with the same flags that built it.
        if (compactMenu) {
            items.add(MenuTab.OBJECT);
            items.add(MenuTab.GATES);
            // In the compact set TVG exists only for lesson code 7; the full set always has it,
            // whatever the lesson code.
            if (lessonCode == LESSON_WITH_TVG) {
                items.add(MenuTab.TVG);
            }
        } else {
            items.add(MenuTab.CALIBRATION);
            items.add(MenuTab.OBJECT);
            items.add(MenuTab.GATES);
            items.add(MenuTab.TVG);
            if (hasAws) {
                items.add(MenuTab.AWS);
            }
            if (hasDgs) {
                items.add(MenuTab.DGS);
            }
            items.add(MenuTab.SETTING);
        }
        return items;
    }

    /** Position of a tab in the current set, or -1 if the tab is absent. */
    public static int PositionOf(MenuTab tab, boolean compactMenu, int lessonCode, boolean hasAws,
            boolean hasDgs) {
        if (tab == null) {
            return -1;
        }
        return VisibleTabs(compactMenu, lessonCode, hasAws, hasDgs).indexOf(tab);
    }

    /**
     * The tab located at the position of the current set, or null if the position is invalid.
     */
    public static MenuTab TabAt(int position, boolean compactMenu, int lessonCode, boolean hasAws,
            boolean hasDgs) {
        final List<MenuTab> items = VisibleTabs(compactMenu, lessonCode, hasAws, hasDgs);
        // Out-of-range positions, negative ones included, give null instead of throwing.
        if (position < 0 || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    /** Resolves the stored selection code into a tab. TVG has a special code (see {@link #DAC_CODE}). */
    public static MenuTab From(int selectionCode) {
        // Checked before the scan, so code 7 always resolves to TVG even if another tab reports
        // code 7.
        if (selectionCode == DAC_CODE) {
            return MenuTab.TVG;
        }
        // The first tab whose code matches wins; an unknown code gives null.
        for (MenuTab tab : MenuTab.values()) {
            if (tab.Code() == selectionCode) {
                return tab;
            }
        }
        return null;
    }

    /**
     * The item position in the menu adapter that corresponds to the stored selection code of the
     * menu groups.
     *
     * <p>The adapter position is derived from the group code, not from the adapter item index.
     * If a group is absent from the current menu set, the position is shifted by the omitted
     * groups; an unknown code is returned as is. In the compact mode the first slot is returned
     * unless TVG is asked for.
     */
    public static int AdapterPosition(int selectionCode, boolean compactMenu, int lessonCode,
            boolean hasAws, boolean hasDgs) {
        if (selectionCode > MenuTab.SETTING.Code()) {
            // Codes above the last group are clamped to the settings item.
            selectionCode = MenuTab.SETTING.Code();
        }
        final MenuTab tab = From(selectionCode);
        if (tab == null) {
            // An unknown code is passed through unchanged as a full-menu position; in compact mode
            // it falls back to the first slot.
            return compactMenu ? 0 : selectionCode;
        }
        int position = PositionOf(tab, compactMenu, lessonCode, hasAws, hasDgs);
        if (position < 0) {
            // In full mode only AWS or DGS can be missing from the set. The fallback is code - 1
            // minus one per missing group: code 9 with AWS off and DGS on gives 9 - 1 - 1 = 7.
            if (compactMenu) {
                // Without a TVG page the gates page stands in for it.
                return tab == MenuTab.TVG
                        ? PositionOf(MenuTab.GATES, true, lessonCode, hasAws, hasDgs) : 0;
            }
            // The tab is missing in this set: shift by the omitted AWS/DGS groups.
            position = selectionCode - 1 - (hasAws ? 0 : 1) - (hasDgs ? 0 : 1);
        }
        return position;
    }

    /**
     * Position of the item with {@code itemId} in the adapter of the combined menu set (after all
     * tabs), or -1 if the row is absent (compact menu, unknown item, geolocation row hidden).
     *
     * <p>The service items follow the visible groups, so their positions follow the number of
     * the current tabs.
     */
    public static int MenuItemPosition(int itemId, boolean compactMenu, int lessonCode,
            boolean hasAws, boolean hasDgs, boolean hasVersions) {
        if (compactMenu) {
            return -1;
        }
        // Service rows start right after the full tab list. With AWS and DGS both off that is 8
        // tabs, so version is at 8, geolocation at 9 and other at 9 or 10.
        final int position =
                VisibleTabs(false, lessonCode, hasAws, hasDgs).size();
        if (itemId == MENU_VERSION_ITEM) {
            return position;
        }
        if (itemId == MENU_GEOLOCATION_ITEM) {
            // The geolocation row exists only when versions are present; other then moves up by
            // one.
            return hasVersions ? position + 1 : -1;
        }
        if (itemId == MENU_OTHER_ITEM) {
            return position + 1 + (hasVersions ? 1 : 0);
        }
        // MENU_SCENARIO_ITEM and any other id are not placed here and give -1.
        return -1;
    }

    /** Inverse of {@link #AdapterPosition}: the adapter position - the stored group code. */
    public static int SelectionCodeAt(int position, boolean compactMenu, int lessonCode,
            boolean hasAws, boolean hasDgs, boolean hasVersions) {
        final MenuTab tab = TabAt(position, compactMenu, lessonCode, hasAws, hasDgs);
        if (tab != null) {
            return tab.Code();
        }
        // A compact position without a tab always maps to the GENERATOR code.
        if (compactMenu) {
            return MenuTab.GENERATOR.Code();
        }
        // A negative rest, or any rest past the other row, ends at MENU_SCENARIO_ITEM.
        int rest = position - VisibleTabs(false, lessonCode, hasAws, hasDgs).size();
        // The codes of the service items (version, geolocation, other, scenario).
        if (rest-- == 0) {
            return MENU_VERSION_ITEM;
        }
        // Post-decrement walks the rows in order. Geolocation is counted only with versions,
        // matching MenuItemPosition.
        if (hasVersions && rest-- == 0) {
            return MENU_GEOLOCATION_ITEM;
        }
        if (rest-- == 0) {
            return MENU_OTHER_ITEM;
        }
        return MENU_SCENARIO_ITEM;
    }
}
