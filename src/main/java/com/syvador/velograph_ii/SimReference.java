/*
 * Holds a fixed table of settings reference entries, each pairing a title string, a description
 * card string, an optional tab or menu code to navigate to, and the ids of the views the entry
 * concerns. Entries() returns the shared array itself in declared order and Count() returns its
 * length; callers pick a card text for the access level through CardRes.
 */
package com.syvador.velograph_ii;

/**
 * Справочник настроек: заголовок, карточка с описанием и связанные виды по каждому пункту.
 */
public final class SimReference {

    private SimReference() {}

    /** Пустой список видов. */
    private static final int[] NO_VIEWS = {};

    public static final class Entry {
        public final int titleRes;
        public final int cardRes;
        public final int releaseCardRes;

        /** Вкладка пункта или null. */
        public final MenuTab tab;
        /** Код пункта меню, иначе 0. */
        public final int menuItemCode;

        /** Виды, относящиеся к пункту. */
        public final int[] viewIds;

        /**
         * Uses the same card for both access levels, so CardRes gives cardRes whatever the flag.
         */
        Entry(int titleRes, int cardRes, MenuTab tab, int menuItemCode, int[] viewIds) {
            this(titleRes, cardRes, cardRes, tab, menuItemCode, viewIds);
        }

        Entry(int titleRes, int cardRes, int releaseCardRes, MenuTab tab,
                int menuItemCode, int[] viewIds) {
            this.titleRes = titleRes;
            this.cardRes = cardRes;
            this.releaseCardRes = releaseCardRes;
            this.tab = tab;
            this.menuItemCode = menuItemCode;
            this.viewIds = viewIds;
        }

        /**
         * Only the TVG and AWS/DGS entries pass a distinct release card; for the others both
         * branches yield the same resource.
         */
        public int CardRes(boolean fullAccess) {
            return fullAccess ? releaseCardRes : cardRes;
        }

        /** Есть ли у пункта вкладка или пункт меню для перехода. */
        public boolean Navigates() {
            // Every entry in the table passes 0 as the menu code, so here the result rests on the
            // tab: false only for the AWS/DGS entry, whose tab is null.
            return tab != null || menuItemCode != 0;
        }
    }

    /**
     * The AWS/DGS entry has no tab and uses the empty NO_VIEWS list, so it links to no views.
     */
    private static final Entry[] ENTRIES = {
        new Entry(R.string.generator, R.string.sim_ref_generator, MenuTab.GENERATOR, 0, new int[] {
            R.id.generator_sel, R.id.ampl_deskr_g, R.id.imp_deskr,
        }),
        new Entry(R.string.scaning, R.string.sim_ref_scaning, MenuTab.SCANING, 0, new int[] {
            R.id.dial_units_deskr, R.id.razv_beg_deskr, R.id.razv_end_deskr,
        }),
        new Entry(R.string.probe, R.string.sim_ref_probe, MenuTab.PROBE, 0, new int[] {
            R.id.alpha, R.id.x_offset, R.id.T_prizm_deskr,
        }),
        new Entry(R.string.calibration, R.string.sim_ref_calibration, MenuTab.CALIBRATION, 0, new int[] {
            R.id.buttonCalibrationModeTpr, R.id.buttonCalibrationModeAngle,
        }),
        new Entry(R.string.object, R.string.sim_ref_object, MenuTab.OBJECT, 0, new int[] {
            R.id.C_sound, R.id.s_depth_on_off, R.id.object_thick_deskr,
        }),
        new Entry(R.string.gates, R.string.sim_ref_gates, MenuTab.GATES, 0, new int[] {
            R.id.level_deskr, R.id.gate_beg_deskr, R.id.gate_len_deskr,
        }),
        new Entry(R.string.TVG_ARK, R.string.sim_ref_tvg, R.string.sim_ref_tvg_release, MenuTab.TVG, 0, new int[] {
            R.id.tvg_on, R.id.tvg_kus_deskr,
        }),
        new Entry(R.string.sim_ref_aws_dgs_title, R.string.sim_ref_aws_dgs, R.string.sim_ref_aws_dgs_release, null, 0, NO_VIEWS),
        new Entry(R.string.setting, R.string.sim_ref_setting, MenuTab.SETTING, 0, new int[] {
            R.id.current_setting_name, R.id.save_button,
        }),
    };

    public static Entry[] Entries() {
        return ENTRIES;
    }

    public static int Count() {
        return ENTRIES.length;
    }
}
