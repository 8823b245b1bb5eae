/*
 * Copies device settings between two DeviceParams: the two nested parameter groups go through
 * their own Copy methods, while the version, names, and current cosine and sine values are
 * assigned directly.
 */
package com.syvador.velograph_ii;

public final class DeviceParamsState {
  public static final int SETTINGS_CHANGE_FLAGS		= 0x1FEF7FFF;

  private DeviceParamsState() {
  }


  public static void CopySettings(DeviceParams dst, DeviceParams src) {
    dst.par_version = src.par_version;
    dst.par_trk.Copy(src.par_trk);
    dst.par_dop.Copy(src.par_dop);
    dst.setting_name = src.setting_name;
    dst.probe_name = src.probe_name;
    dst.curr_cos_alpha = src.curr_cos_alpha;
    dst.curr_sin_alpha = src.curr_sin_alpha;
  }
}
