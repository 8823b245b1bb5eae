/*
 * Runs a step-by-step calibration as a state machine on the current tact/us channel: `stage`
 * records the step, and each transition also sets `state` for the base scenario. start places two
 * gates at the 50 and 125 references. ProcessConditions keeps the peak gate readings from each
 * echogram, and AcceptUser first trims gain into a level window, then derives us.cc and us.t_pr
 * from the two gate times. After the user picks the angle range, a single gate is placed by
 * geometry, and the peak time in it yields us.alpha. Each changed device field is flagged in
 * dev_par.change_flag bits.
 */
package com.syvador.velograph_ii;

import android.content.SharedPreferences;
import android.content.res.Resources;

public class AutoCalibrV2Scenario extends AbstractScenario {
	/**
	 * Set from the checkbox in stage 2 and persisted; selects the 7.6795 reference and the 60–80
	 * degree window instead of 20.0 and 30–72 degrees.
	 */
	boolean angel_over_65;
	boolean strobs_collected;
	/**
	 * Set when gate 1 gave no time in stage 1; from then on, gain is tuned against gate 1 and the
	 * peak is tracked on gate 1 amplitude.
	 */
	boolean other_strob;
	
    /**
     * Window for gate 0 amplitude: below 201 the gain is raised toward 226, and exactly 255 counts
     * as saturation, so the gain is cut.
     */
    final int set_level = 226;
    final int min_level = 201;
    final int max_level = 255;
	/**
	 * Gate 1 window is 31..39 around 35, but only the lower bound is ever checked.
	 */
	static final int SET2_LEVEL = 35;
    final int set2_level = SET2_LEVEL;
    final int min2_level = set2_level-4;
    final int max2_level = set2_level+4;
    
    /**
     * Reference distances for gates 0 and 1; their difference of -75 is the baseline in the cc and
     * t_pr formulas.
     */
    double len1 = 50.0;
    double len2 = 125.0;
    
    double v_min = 3055.0;
    double v_max = 3455.0;
    int t_pr = 10;
    
    /**
     * Peak readings held between echograms; stage 1 uses both entries, stage 4 only entry 0.
     */
    StrobData strobData[] = {new StrobData(), new StrobData()};
    
    AutoCalibrV2Scenario(Resources resources) {
        super(resources);
    }

    public void start(DeviceParams in_dev_par) {
        super.start(in_dev_par);
        // Stage -1 makes the first ProcessConditions call move to stage 0 and select gate 0.
        stage = -1;
        
        DeviceParams.par_us_t us = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];
        DeviceParams.par_vrch_t vrch = us.vrch;
        strobs_collected = false;
        reset_ogib = true;
        other_strob = false;
        
    	us.num_strb = 2;
    	dev_par.par_dop.curr_strob = 1;
        
        us.strb[0].down_up = 0; // вниз
        us.strb[0].vibro = 0;
        us.strb[0].on_strb = 1;
        // Gate 1 copies gate 0's direction and on flags before its own begin, length and threshold
        // are set, so only those three values differ.
        us.strb[1].Copy(us.strb[0]);
    	us.strb[0].beg = (char) CalibrationGate.BegTicks(len1,v_max);
        us.strb[0].len = (char) CalibrationGate.LenTicks(len1,v_min,v_max,t_pr);
    	us.strb[0].por = (char) 128;
    	us.strb[1].beg = (char) CalibrationGate.BegTicks(len2,v_max);
    	us.strb[1].len = (char) CalibrationGate.LenTicks(len2,v_min,v_max,t_pr);
    	us.strb[1].por = (char) CalibrationGate.SecondGatePor(SET2_LEVEL);
    	us.kus = 0;
    	state = 2;
    	dev_par.change_flag |= 0xe10;
        // VRCH is switched off, and its change bit raised, only if it was on.
        if (vrch.on_vrch != 0) {
    	  vrch.on_vrch = 0; // выключим ВРЧ
    	  dev_par.change_flag |= 0x10000;
    	}
    }

    /**
     * Stage 3 advances straight to stage 4 here; the other stages only change state, and any stage
     * outside -1..5 returns false.
     */
    public boolean AcceptSetParam() {
    	switch (stage) {
		case -1:
			state = 1;
			return true;
		case 0:
			state = 0;
			return true;
		case 1:
			state = 0;
			return true;
		case 2:
			state = 3;
			return true;
		case 3:
			stage = 4;
			state = 6;
			return true;
		case 4:
			state = 0;
			return true;
		case 5:
			state = 8;
			return true;
		default:
			return false;
    	}
    }
    
    public String GetDecription() {
        String supstring = super.GetDecription();
        switch (stage) {
		case 0:
			return resources.getString(R.string.scen_auto_calibr_v2_deskr_st0);
		case 1:
			return resources.getString(R.string.scen_auto_calibr_v2_deskr_st1);
		case 2:
			if (angel_over_65)
				return resources.getString(R.string.scen_auto_calibr_v2_deskr_st2a);
			else
				return resources.getString(R.string.scen_auto_calibr_v2_deskr_st2);
		case 4:
			if (angel_over_65)
				return resources.getString(R.string.scen_auto_calibr_v2_deskr_st4a);
			else
				return resources.getString(R.string.scen_auto_calibr_v2_deskr_st4);
		default:
			return supstring;
        }
    }

    public void AcceptDecription() {
    	DeviceParams.par_us_t us;
        
    	// Stages 0 and 1 both end in stage 1; stage 2 replaces the two gates with one gate
    	// covering the depth expected for the chosen angle window.
    	switch (stage) {
		case 0:
		case 1:
			stage = 1;
			state = 6;
			break;
		case 2:
	        us = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];
	        stage = 3;
	        strobs_collected = false;
	        reset_ogib = true;
	        us.num_strb = 1;
	        double needBegY, needEndY;
	        if (angel_over_65) {
				// Example: with angel_over_65 set, cos 60° is 0.5, so needBegY = 15.359 - 2.5 =
				// 12.859 cm.
				double cos60 = Math.cos(60.0*2.0*Math.PI/360.0);
		        needBegY = (7.6795/cos60)-2.5; // см.
	        	double cos80 = Math.cos(80.0*2.0*Math.PI/360.0);
	        	needEndY = (7.6795/cos80)-2.5; // см.
	        } else {
				double cos30 = Math.cos(30.0*2.0*Math.PI/360.0);
		        needBegY = (20.0/cos30)-2.5; // см.
	        	double cos72 = Math.cos(72.0*2.0*Math.PI/360.0);
	        	needEndY = (20.0/cos72)-2.5; // см.
	        }
        	
        	// Begin and length scale with 1/us.cc, so this relies on stage 1 having written the
        	// measured cc and t_pr.
        	us.strb[0].beg = (char) (int) ((10000.0*needBegY/us.cc + us.t_pr*0.1)*2.0);
        	us.strb[0].len = (char)(int) ((needEndY-needBegY)*20000.0/us.cc);
        	// Gain starts at 25 for the angle search; stage 4 then trims it.
        	us.kus = 25*1;
        	state = 2;
	        dev_par.change_flag |= 0xc10;
			break;
		case 4:
			state = 6;
			break;
		default:
			break;
		}
    }

	public void ProcessConditions(EhogramData ehogramData) {
		switch(stage) {
		// The stage -1 branch here is the only path from start into stage 0.
		case -1:
			stage = 0;
	        dev_par.par_dop.curr_strob = 0;
			state = 2;
	        dev_par.change_flag |= 0x600;
			break;
		case 0:
			break;
		case 1:
	        // After a reset, the next echogram becomes the new baseline instead of being compared,
	        // so readings taken at the old gain are dropped.
	        if (strobs_collected == false) {
	        	strobData[0].Copy(ehogramData.strobData[0]);
	        	strobData[1].Copy(ehogramData.strobData[1]);
	        	strobs_collected = true;
	        	break;
	        }
	        // Both gates are copied together, so the two times always come from the same echogram
	        // for the cc formula.
	        if (other_strob) {
	        	if (ehogramData.strobData[1].ampl > strobData[1].ampl) {
		        	strobData[0].Copy(ehogramData.strobData[0]);
		        	strobData[1].Copy(ehogramData.strobData[1]);
		        	break;
	        	}
	        } else
		        if (ehogramData.strobData[0].ampl > strobData[0].ampl) {
		        	strobData[0].Copy(ehogramData.strobData[0]);
		        	strobData[1].Copy(ehogramData.strobData[1]);
		        	break;
		        }
			break;
		case 2:
			break;
		case 3:
			break;
		case 4:
	        if (strobs_collected == false) {
	        	strobData[0].Copy(ehogramData.strobData[0]);
	        	strobs_collected = true;
	        	break;
	        }
	        if (ehogramData.strobData[0].ampl > strobData[0].ampl) {
	        	strobData[0].Copy(ehogramData.strobData[0]);
	        	break;
	        }
            break;
		case 5:
            break;
		}
	}

	/**
	 * Acts on the collected peaks: each branch either changes gain, clears the peak and returns to
	 * state 2 to re-measure, or advances the stage.
	 */
	public void AcceptUser() {
		DeviceParams.par_us_t us = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];
		switch(stage) {
		case -1:
            break;
		case 0:
            break;
		case 1:
			if (other_strob) {
				// A saturated gate 1 is not caught here and goes straight to the calculation.
				if (strobData[1].ampl < min2_level) {
					// подстройка усиления по отклонению амплитуды от заданного уровня
					double ku_real = Math.log10((double) Math.max(1, strobData[1].ampl)/(double) set2_level)*20.0;
					double ku_new = us.kus-(ku_real-0.5);
					if (ku_real < -10)
						ku_new -= 1;
					if (ku_new < 0.0)
						ku_new = 0.0;
					us.kus = (char) ku_new;
					strobs_collected = false;
					reset_ogib = true;
					state = 2;	// ввод и ожидание
			        dev_par.change_flag |= 0x10;
			        break;
				}
				char T1 = strobData[0].time;
				char T2 = strobData[1].time;
				stage = 2;
				
				// Example: T1 220 and T2 520 give cc = -75/-300*160000 = 40000 and t_pr =
				// (26000-27500)/-75*0.625 = 12.5, truncated to 12.
				us.cc = (char) (int) ((len1-len2)/(T1-T2)*160000.0);
				us.t_pr = (char) (int) ((T2*len1-T1*len2)/(len1-len2)*0.625);
				
				state = 2;	// ввод и ожидание
		        dev_par.change_flag |= 0x400000;
			} else 
				if (strobData[0].ampl == max_level) {
					int sos = us.kus;
					if (us.kus != 0) {
						sos -= 5;
						if (sos >= 0)
							us.kus = (char) sos;
						else
							us.kus = 0;
				    	strobs_collected = false;
				    	reset_ogib = true;
				    	state = 2;	// ввод и ожидание
						dev_par.change_flag |= 0x10;
				    	return;
					}
		        	state = 8;
					return;
				} else
				if (strobData[0].ampl < min_level) {
					// Gain error in dB. An amplitude of 113 against 226 gives about -6.02, so ku_new
					// = kus+6.52, and the char cast truncates it: kus 10 becomes 16.
					double ku_real = Math.log10((double) Math.max(1, strobData[0].ampl)/(double) set_level)*20.0;
					double ku_new = us.kus-(ku_real-0.5);
					if (ku_real < -10)
						ku_new -= 1;
					if (ku_new < 0.0)
						ku_new = 0.0;
					us.kus = (char) ku_new;
					strobs_collected = false;
					reset_ogib = true;
					state = 2;	// ввод и ожидание
			        dev_par.change_flag |= 0x10;
				} else {
					char T1 = strobData[0].time;
					char T2 = strobData[1].time;
					// A time of 0 from gate 1 switches tuning to gate 1 and sets other_strob.
					if (T2 == 0) {
						// второй строб не сработал: настраиваемся по нему
				        other_strob = true;
						double ku_real = Math.log10((double) Math.max(1, strobData[1].ampl)/(double) set2_level)*20.0;
						double ku_new = us.kus-(ku_real-0.5);
						if (ku_real < -10)
							ku_new -= 1;
						if (ku_new < 0.0)
							ku_new = 0.0;
						us.kus = (char) ku_new;
						strobs_collected = false;
						reset_ogib = true;
						state = 2;	// ввод и ожидание
				        dev_par.change_flag |= 0x10;
				        break;
					}
					stage = 2;
					
					us.cc = (char) (int) ((len1-len2)/((double)T1-(double)T2)*160000.0);
					us.t_pr = (char) (int) (((double)T2*len1-(double)T1*len2)/(len1-len2)*0.625);
					
					state = 2;	// ввод и ожидание
			        dev_par.change_flag |= 0x400000;
				}
			break;
		case 2:
			break;
		case 3:
			break;
		case 4:
			// Same saturation and low-level handling as in stage 1, but on gate 0 only.
			if (strobData[0].ampl == max_level) {
				int sos = us.kus;
				if (us.kus != 0) {
					sos -= 5;
					if (sos >= 0)
						us.kus = (char) sos;
					else
						us.kus = 0;
			    	strobs_collected = false;
			    	reset_ogib = true;
			    	state = 2;	// ввод и ожидание
					dev_par.change_flag |= 0x10;
					break;
				}
	        	state = 8;
				break;
			} else
			if (strobData[0].ampl < min_level) {
				double ku_real = Math.log10((double) Math.max(1, strobData[0].ampl)/(double) set_level)*20.0;
				double ku_new = us.kus-(ku_real-0.5);
				if (ku_real < -10)
					ku_new -= 1;
				if (ku_new < 0.0)
					ku_new = 0.0;
				us.kus = (char) ku_new;
				strobs_collected = false;
				reset_ogib = true;
				state = 2;	// ввод и ожидание
		        dev_par.change_flag |= 0x10;
		        break;
			}
			stage = 5;
			// T is the peak time less t_pr, scaled by cc; alpha is acos(Y/(T+2.5)) in tenths of a
			// degree. Example: Y 20 and T 37.5 give acos(0.5) = 60°, stored as 600.
			double T = (strobData[0].time*0.00625-us.t_pr*0.01)*us.cc*0.001;
			double Y = (angel_over_65 ? 7.6795 : 20.0);
			us.alpha = (char)(int)(Math.acos(Y/(T+2.5))*180.0/Math.PI*10.0);
			// The cached cosine and sine convert alpha from tenths of a degree back to radians.
			dev_par.curr_cos_alpha = (float)Math.cos(us.alpha*0.001745329); // PI/1800
			dev_par.curr_sin_alpha = (float)Math.sin(us.alpha*0.001745329); // PI/1800
			state = 2;	// ждем
			dev_par.change_flag |= 0x400000;
			break;
		case 5:
			break;
		}
	}

	public ScenarioInterface.ValueActivityProp GetValueActivityProp() {
		ScenarioInterface.ValueActivityProp result = super.GetValueActivityProp();
    	// Only in stage 2 is the value input disabled and a checkbox shown, preset from
    	// angel_over_65.
    	if (stage == 2) {
    		result.title = resources.getString(R.string.scen_semi_auto_calibr_v2_title_st1);
    		result.value_enabled = false;
    		result.checkbox_enabled = true;
    		result.checkbox_descr = resources.getString(R.string.scen_auto_calibr_v2_value_deskr_st1);
    		result.default_checkbox = angel_over_65;
    	}
		return result;
	}

	public void ApplyValue(float value, boolean on) {
    	super.ApplyValue(value, on);
    	// The checkbox value is taken only in stage 2; state is then set to 0.
    	if (stage != 2)
    		return;
		angel_over_65 = on;
		state = 0;
	}

	public SharedPreferences.Editor ToEditor(SharedPreferences.Editor editor) {
		editor = super.ToEditor(editor);
		// Stored under its own key; FromPreferences reads it back and keeps the current value if
		// the key is absent.
		editor.putBoolean("AutoCalibrV2_angel_over_65", angel_over_65);
		return editor;
	}

	public void FromPreferences(SharedPreferences preferences) {
		super.FromPreferences(preferences);
		angel_over_65 = preferences.getBoolean("AutoCalibrV2_angel_over_65", angel_over_65);
	}
	
	public void ToggleOgibMode(boolean on) {
		super.ToggleOgibMode(on);
        // Clearing the flag makes the next echogram the new peak baseline after the mode change.
        strobs_collected = false;
	}
}
