/*
 * Lists the settings tabs, each pairing a numeric code with a title string resource and a
 * container view id, all read through the accessor methods. The code is stored separately from
 * ordinal() and does not always match it.
 */
package com.syvador.velograph_ii;

public enum MenuTab {
    GENERATOR(0,R.string.generator, R.id.generator_tab),
    SCANING(1,R.string.scaning, R.id.scaning_tab),
    PROBE(2,R.string.probe, R.id.probe_tab),
    CALIBRATION(3,R.string.calibration, R.id.calibration_tab),
    OBJECT(4,R.string.object, R.id.object_tab),
    GATES(5,R.string.gates, R.id.gates_tab),
    TVG(6,R.string.TVG_ARK,R.id.tvg_tab),
    /**
     * From here on, code and ordinal differ by one: AWS has ordinal 7 but code 8, and SETTING has
     * ordinal 9 but code 10.
     */
    AWS(8,R.string.AWS,R.id.aws_tab),
    DGS(9,R.string.DGS,R.id.dgs_tab),
    SETTING(10,R.string.setting,R.id.setting_tab);

    private final int code;
    private final int titleRes;
    private final int containerId;

    MenuTab(
        int code,
        int titleRes,
        int containerId
    ) {
        this.code = code;
        this.titleRes = titleRes;
        this.containerId = containerId;
    }

    public int Code() {
        return code;
    }

    public int TitleRes() {
        return titleRes;
    }

    public int ContainerId() {
        return containerId;
    }
}
