/*
 * Runs a step-by-step DGS calibration. Successive stages ask for probe diameter or area, then
 * frequency and an attenuation coefficient, then set up one strobe around the expected reference
 * echo and capture its peak. The stage field decides what GetValueActivityProp, ApplyValue,
 * GetDecription and AcceptUser do, and each handler moves stage forward and sets state.
 * ProcessConditions keeps the largest strobe-0 echo seen in stages 5 and 6 in curr_strob.
 * AcceptUser stores that echo as the reference and rebuilds the DGS tables. start must run first,
 * because it resets stage and rejects a bad mode or a missing DGSCalc.
 */
package com.syvador.velograph_ii;

import android.content.res.Resources;

public class AutoCalibrDGSScenario extends AbstractScenario {

	/**
	 * Must be assigned before start; if it is null, start sets state 8 and no stage runs.
	 */
	public DGSCalculator DGSCalc;

	/**
	 * Selects which reference geometry in DGSCalc places the strobe; start accepts only 1 to 4.
	 */
	public int scenario_mode = 0;

	/**
	 * The lowest amplitude stage 5 accepts without a gain correction; stage 4 sets it to 170 in
	 * modes 1 to 4.
	 */
	char selected_level = 171;// 0xAB

	AutoCalibrDGSScenario(Resources res) {
		super(res);
	}

	@Override
	public void start(DeviceParams Params) {
		super.start(Params);
		stage = 0;
		if (scenario_mode < 1 || scenario_mode > 4 || DGSCalc == null) {
			state = 8;
			return;
		}
		strob_collected = false;
		state = 3;
	}

	@Override
	public ScenarioInterface.ValueActivityProp GetValueActivityProp() {
		ScenarioInterface.ValueActivityProp prop = super.GetValueActivityProp();
		// Device params hold scaled integers, so each stage shows the stored value scaled back;
		// for example, probe_diam 125 shows as 12.5.
		switch (stage) {
		case 0:
			prop.title = resources
					.getString(R.string.scen_auto_calibr_dgs_title_st0);
			prop.MainInformation = resources
					.getString(R.string.scen_auto_calibr_dgs_value_deskr_st0);
			prop.value_enabled = false;
			prop.checkbox_enabled = true;
			// The box starts checked unless probe_set_diam is 1, so the last choice between
			// diameter and area is offered again.
			prop.default_checkbox = dev_par.par_dop.dgs.probe_set_diam == 1 ? false
					: true;
			prop.checkbox_descr = resources
					.getString(R.string.scen_auto_calibr_dgs_value2_deskr_st0);
			break;
		case 1:
			prop.title = resources
					.getString(R.string.scen_auto_calibr_dgs_title_st1);
			prop.MainInformation = resources
					.getString(R.string.scen_auto_calibr_dgs_value_deskr_st1);
			prop.value_enabled = true;
			prop.defaultValue = dev_par.par_dop.dgs.probe_diam * 0.1f;
			prop.ValueFormat = "%.1f";
			prop.ValueUnits = resources.getString(R.string.s_mm);
			break;
		case 2:
			prop.title = resources
					.getString(R.string.scen_auto_calibr_dgs_title_st2);
			prop.MainInformation = resources
					.getString(R.string.scen_auto_calibr_dgs_value_deskr_st2);
			prop.value_enabled = true;
			prop.defaultValue = dev_par.par_dop.dgs.probe_S * 0.1f;
			prop.ValueFormat = "%.1f";
			prop.ValueUnits = resources.getString(R.string.s_mm2);
			break;
		case 3:
			prop.title = resources
					.getString(R.string.scen_auto_calibr_dgs_title_st3);
			prop.MainInformation = resources
					.getString(R.string.scen_auto_calibr_dgs_value_deskr_st3);
			prop.value_enabled = true;
			prop.defaultValue = dev_par.par_dop.dgs.probe_freq * 0.1f;
			prop.ValueUnits = resources.getString(R.string.s_mhz);
			break;
		case 4:
			prop.title = resources
					.getString(R.string.scen_auto_calibr_dgs_title_st4);
			prop.MainInformation = resources
					.getString(R.string.scen_auto_calibr_dgs_value_deskr_st4);
			prop.value_enabled = true;
			prop.ValueFormat = "%.4f";
			prop.defaultValue = dev_par.par_dop.dgs.KMM * 0.0001f;
			prop.ValueUnits = resources.getString(R.string.s_dB_per_mm);
			break;
		}
		return prop;
	}

	@Override
	public void ApplyValue(float Value, boolean flag) {
		super.ApplyValue(Value, flag);
		double h1, dh, dB;
		switch (stage) {
		case 0:
			// A checked box leads to area input in stage 2, an unchecked one to diameter in stage
			// 1; both paths go on to frequency in stage 3.
			if (flag) {
				dev_par.par_dop.dgs.probe_set_diam = 0;
				stage = 2;
			} else {
				dev_par.par_dop.dgs.probe_set_diam = 1;
				stage = 1;
			}
			state = 3;
			break;
		case 1:
			// Stored in tenths and truncated, so 12.56 becomes 125.
			dev_par.par_dop.dgs.probe_diam = (int) (10 * Value);
			stage = 3;

			state = 3;
			break;
		case 2:
			dev_par.par_dop.dgs.probe_S = (int) (10 * Value);
			stage = 3;
			state = 3;
			break;
		case 3:
			dev_par.par_dop.dgs.probe_freq = (char) (10 * Value);
			stage = 4;

			state = 3;
			break;
		case 4:
			int srb_beg, srb_len;
			// Stored in ten-thousandths; ApplySetings runs before GetA1 and GetA2 are read, so
			// those bounds reflect the new settings.
			dev_par.par_dop.dgs.KMM = (int) (10000 * Value);
			DGSCalc.ApplySetings();

			// curr_SE, held in tenths, is pulled into the range GetA1 to GetA2; with A1 = 2.0 and
			// curr_SE 15 (1.5), it becomes 20.
			dB = dev_par.par_dop.dgs.curr_SE * 0.1;
			if (DGSCalc.GetA1() > dB) {
				dev_par.par_dop.dgs.curr_SE = (char) (DGSCalc.GetA1() * 10);
			}
			if (DGSCalc.GetA2() < dB) {
				dev_par.par_dop.dgs.curr_SE = (char) (DGSCalc.GetA2() * 10);
			}

			// The current channel is reduced to one enabled strobe at index 0 with kus zeroed, so
			// the measured echo is tied to a known gain.
			DeviceParams.par_us_t us = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];
			us.num_strb = 1;
			dev_par.par_dop.curr_strob = 0;
			us.strb[0].down_up = 0;
			us.strb[0].vibro = 0;
			us.strb[0].on_strb = 1;
			us.kus = 0;
			us.strb[0].por = 128;
			switch (scenario_mode) {
			case 1:
				h1 = DGSCalc.params_so2.H0_refference;
				selected_level = 0xAA;
				break;
			case 2:
				h1 = DGSCalc.params_v2.H0_refference;
				selected_level = 0xAA;
				break;
			case 3:
				DGSParamsAngle prm = DGSCalc.params_angle_so2;
				h1 = prm.adjustedHeight / Math.cos(prm.alpha_rad_value)
						- prm.dKalibr;
				selected_level = 0xAA;
				break;
			case 4:
				DGSParamsAngle prm2 = DGSCalc.params_angle_v2;
				h1 = prm2.adjustedHeight / Math.cos(prm2.alpha_rad_value)
						- prm2.dKalibr;
				selected_level = 0xAA;
				break;
			default:
				h1 = 0;
				break;
			}
			// The strobe bounds come from depth h1 times 10000, cc and t_pr. With h1 = 5, cc = 600
			// and t_pr = 0, the start is dh = 50000/1100 ≈ 45.45, so beg = (int)(90.9 − 25) = 65.
			// The end is 50000/100 = 500, giving 1050, so len = 985.
			h1 *= 10000;
			dh = h1 / (500 + us.cc) + 0.1 * us.t_pr;
			srb_beg = (int) (dh * 2.0 - 25.0);
			// A negative start would wrap to a large value in the char cast below.
			if (srb_beg < 0)
				srb_beg = 0;
			dh = h1 / (us.cc > 550 ? us.cc - 500 : us.cc) + 0.1 * us.t_pr;
			srb_len = (int) (dh * 2.0 + 50.0);
			us.strb[0].beg = (char) srb_beg;
			// len holds the width, which is end minus begin.
			us.strb[0].len = (char) (srb_len - srb_beg);

			stage = 5;
			state = 2;

			// Disabling vrch or ark each sets its own change_flag bit; the bits in 0x10000e10 are
			// added in every case.
			if (us.vrch.on_vrch != 0) {
				us.vrch.on_vrch = 0;
				dev_par.change_flag |= 0x4000;
			}
			if (dev_par.par_dop.ark.on_ark != 0) {
				dev_par.par_dop.ark.on_ark = 0;
				dev_par.change_flag |= 0x2000000;
			}
			dev_par.change_flag |= 0x10000e10;

			break;
		}
	}

	@Override
	public boolean AcceptSetParam() {
		// Stages 5 and 6 continue with state 0, and stage 7 ends with state 8; any other stage
		// returns false.
		switch (stage) {
		case 5:
		case 6:
			state = 0;
			return true;
		case 7:
			state = 8;
			return true;
		}
		return false;
	}

	@Override
	public String GetDecription() {
		String s = super.GetDecription();
		// The stage 5 text follows dgs.mode, not scenario_mode; for modes 3 and 4 it also depends
		// on alpha exceeding 670 or 620.
		switch (stage) {
		case 5:
			switch (dev_par.par_dop.dgs.mode) {
			case 1:
				s = resources
						.getString(R.string.scen_auto_calibr_dgs_deskr0_st5);
				break;
			case 2:
				s = resources
						.getString(R.string.scen_auto_calibr_dgs_deskr1_st5);
				break;
			case 3:
				DeviceParams.par_us_t us = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];
				if (us.alpha > 670) {
					s = resources
							.getString(R.string.scen_auto_calibr_dgs_deskr2_st5a);
				} else {
					s = resources
							.getString(R.string.scen_auto_calibr_dgs_deskr2_st5);
				}
				break;
			case 4:
				DeviceParams.par_us_t usp = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];
				if (usp.alpha > 620) {
					s = resources
							.getString(R.string.scen_auto_calibr_dgs_deskr3_st5a);
				} else {
					s = resources
							.getString(R.string.scen_auto_calibr_dgs_deskr3_st5);
				}
				break;
			}
			break;
		case 6:
			switch (dev_par.par_dop.dgs.mode) {
			case 1:
			case 2:
				s = resources
						.getString(R.string.scen_auto_calibr_dgs_deskr0_st6);
				break;
			case 3:
			case 4:
				s = resources
						.getString(R.string.scen_auto_calibr_dgs_deskr1_st6);
				break;
			}
			break;
		case 8:
			s = resources.getString(R.string.scen_auto_calibr_dgs_deskr_st8);
			break;
		}
		return s;
	}

	@Override
	public void AcceptDecription() {
		switch (stage) {
		case 5:
			state = 6;
			break;

		// Clears the captured peak so the echo is measured again at the corrected gain.
		case 6:
			strob_collected = false;
			state = 6;
			break;

		case 8:
			state = 5;
			break;
		}
	}

	@Override
	public void ToggleOgibMode(boolean ogib) {
		super.ToggleOgibMode(ogib);
		// During measuring stages, switching ogib mode clears the peak so the next echo starts a
		// fresh maximum.
		switch (stage) {
		case 5:
		case 6:
			strob_collected = false;
			break;
		}
	}

	boolean strob_collected;
	StrobData curr_strob = new StrobData();

	@Override
	public void ProcessConditions(EhogramData ehodata) {
		// Peak hold: the first frame after a reset is copied, and later frames replace it only
		// when strobe 0 has a higher amplitude.
		switch (stage) {
		case 5:
		case 6:
			if (!strob_collected) {
				curr_strob.Copy(ehodata.strobData[0]);
				strob_collected = true;
			} else if (ehodata.strobData[0].ampl > curr_strob.ampl) {
				curr_strob.Copy(ehodata.strobData[0]);
			}
			break;
		}
	}

	@Override
	public void AcceptUser() {
		DeviceParams.par_us_t us = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];
		boolean exit;
		switch (stage) {
		case 5:
			exit = false;
			// Only amplitudes 1 to 254 count; no capture or any other value leads to stage 8 with
			// state 0.
			if (strob_collected && curr_strob.ampl > 0 && curr_strob.ampl < 255) {
				// An echo at or above selected_level is stored with the current gain as the
				// reference. DGSCalc then copies the values, recalculates and rebuilds its plots,
				// in that order.
				if (curr_strob.ampl >= selected_level) {
					dev_par.par_dop.dgs.reffer_Val = curr_strob.ampl;
					dev_par.par_dop.dgs.reffer_Pow = us.kus;
					dev_par.par_dop.dgs.dgs_calibrated = 1;
					DGSCalc.SetValuesToParams();
					DGSCalc.RecalculateDGSTable();
					DGSCalc.ConvertToDGSPlots();
					stage = 7;
					state = 2;
					dev_par.change_flag |= 0x10000000;
					exit = true;
				} else {
					// raise the gain so the echo reaches the selected level
					double raz = (double) curr_strob.ampl;
					// Gain rises by the decibel gap, truncated; amplitude 85 against level 170
					// gives 20·log10(2) ≈ 6.02, so kus grows by 6 and stage 6 measures again.
					double o = Math.log10((double) selected_level / raz) * 20.0;
					us.kus = (char) (us.kus + (int) o);
					strob_collected = false;
					stage = 6;
					state = 2;
					dev_par.change_flag |= 0x10;
					exit = true;
				}
			}
			if (!exit) {
				stage = 8;
				state = 0;
			}
			break;

		case 6:
			// Stage 6 takes any valid amplitude without checking selected_level, so at most one
			// gain correction is made.
			if (strob_collected && curr_strob.ampl > 0 && curr_strob.ampl < 255) {
				dev_par.par_dop.dgs.reffer_Val = curr_strob.ampl;
				dev_par.par_dop.dgs.reffer_Pow = us.kus;
				dev_par.par_dop.dgs.dgs_calibrated = 1;
				DGSCalc.SetValuesToParams();
				DGSCalc.RecalculateDGSTable();
				DGSCalc.ConvertToDGSPlots();
				stage = 7;
				state = 2;
				dev_par.change_flag |= 0x10000000;
			} else {
				stage = 8;
				state = 0;
			}
			break;
		default:
			// Any other stage ends the scenario with state 8.
			state = 8;
			break;
		}
	}
}
