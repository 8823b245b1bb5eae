/*
 * Runs a multi-stage wizard that builds a vrch curve one point at a time. The user first enters a
 * point count (2 to 8) and a target level as a percent of screen height. For each point the code
 * then adds a vrch point and steers gain from the gate 0 echo amplitude until the echo sits near
 * the target. The host calls the dialog, prompt and button methods, calls AcceptSetParam after
 * parameters are sent, and calls ProcessConditions for each echogram. The action methods share the
 * stage (wizard step) and state (result code read by the caller), and they edit dev_par in place,
 * marking each change in change_flag.
 */
package com.syvador.velograph_ii;

import android.content.SharedPreferences;
import android.content.res.Resources;

public class SemiAutoVRChScenario extends AbstractScenario {

    /**
     * Resets to stage 0 and turns vrch off on the channel selected by curr_tact and curr_us.
     * AcceptDecription turns it on again when point 0 is set up.
     */
    @Override
    public void start(DeviceParams df) {
        super.start(df);
        stage =0;
        dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us].vrch.on_vrch=0;
        dev_par.change_flag|=0x10000;
        state = 2;
    }

    /**
     * Index of the vrch point being tuned, 0 to num_points-1. Point 0 steers the overall
     * param.kus; later points steer vrch.kus[curr_point].
     */
    int curr_point=0;
    /**
     * Becomes true when AcceptSetParam confirms the point that AcceptDecription set up.
     * ProcessConditions returns state 8 while it is false.
     */
    boolean vrch_setted = false;
    /**
     * Cleared by the first in-band pass of a point, so that point advances only on a second
     * in-band pass.
     */
    boolean regulation = true;
    /**
     * Number of echograms still to skip after a per-point kus change; it is set to 3 each time.
     */
    int test_counter = 0;
    /**
     * Point count from the stage 0 dialog; ToEditor and FromPreferences store and restore it.
     */
    int num_points = 2;
    // converts percent of screen height to amplitude units (0..255)
    static final float mul_val = 255F/100F;
    /**
     * Target amplitude in 0..255 units; the default 80% gives (int)(80*2.55)=204.
     */
    int set_level = (int)(80F*mul_val);

    SemiAutoVRChScenario (Resources res) {
        super(res);
    }

    /**
     * Stage 0 asks for the point count, stage 1 for the target in percent, and stage 4 shows a
     * message with no editable value. Other stages keep the base properties.
     */
    @Override
    public ScenarioInterface.ValueActivityProp GetValueActivityProp() {
        ScenarioInterface.ValueActivityProp vap = super.GetValueActivityProp();// сначала, потом свое
        switch(stage) {
            case 0:
            {
                vap.title = resources.getString(R.string.scen_semi_auto_vrch_title_st0);
                vap.MainInformation = resources.getString(R.string.scen_semi_auto_vrch_value_deskr_st0);
                vap.value_enabled = true;
                vap.defaultValue = num_points;
                vap.ValueFormat = "%.0f";
                vap.ValueUnits = "";
                vap.limits_enabled = true;
                vap.minValue = 2;
                vap.maxValue = 8;
            }
            break;
            case 1:
            {
                vap.title = resources.getString(R.string.scen_semi_auto_vrch_title_st1);
                vap.MainInformation = resources.getString(R.string.scen_semi_auto_vrch_value_deskr_st1);
                vap.value_enabled = true;
                // Converts back to percent, e.g. 204/2.55 = 80.
                vap.defaultValue = (float)set_level/mul_val;
                vap.ValueUnits = "%";
                vap.limits_enabled = true;
                vap.minValue = 1;
                // At 89.1%, set_level is (int)(89.1*2.55)=227, so the upper band edge
                // 1.1*227≈249.7 stays below the saturated value 255.
                vap.maxValue = 89.1F;
            }
            break;
            case 4:
            {
                vap.title = resources.getString(R.string.scen_semi_auto_vrch_title_st4);
                vap.MainInformation = resources.getString(R.string.scen_semi_auto_vrch_value_deskr_st4);
                vap.value_enabled = false;
            }
            break;
        }
        return(vap);
    }

    @Override
    public void ApplyValue(float value,boolean direct) {
        super.ApplyValue(value,direct);
        switch(stage) {
            case 0: {
                num_points = (int)value;
                stage = 1;
                state = 3;
            }
            break;
            case 1: {
                // Percent to amplitude units, truncated, e.g. 50% gives (int)127.49…=127.
                set_level = (int)(value * mul_val);
                stage = 2;
                // Entering stage 2 restarts at point 0 with no point set up yet.
                curr_point = 0;
                vrch_setted = false;
                state = 0;
            }
            break;
            case 4:
                // Stage 4 returns to stage 2, so the user can lower the threshold and try again.
                stage = 2;
                state = 5;
                break;
        }
    }


    /**
     * The stage 2 text holds the 1-based point number and 90% of the target in percent, e.g. 72
     * for the default 204. Stage 3 has fixed text, and other stages use the base text.
     */
    @Override
    public String GetDecription() {
        String ret = super.GetDecription();
        switch(stage) {
            case 3:{
                ret = resources.getString(R.string.scen_semi_auto_vrch_deskr_st3);
            }
            break;
            case 2: {
                ret = resources.getString(R.string.scen_semi_auto_vrch_deskr_st2_p1);
                ret += " ";
                ret += Integer.toString(curr_point+1);
                ret += " ";
                ret += resources.getString(R.string.scen_semi_auto_vrch_deskr_st2_p2);
                ret += " ";
                ret += Integer.toString((int)((float)set_level/mul_val*0.9F));
                ret += " ";
                ret += resources.getString(R.string.scen_semi_auto_vrch_deskr_st2_p3);
            }
            break;
        }
        return ret;
    }
    @Override
    public boolean UserButtonVisible() {
        if(stage==3)
            return false;
        return true;
    }

    /**
     * Stage 2 only sets state 5. Stage 3 first caps the gate 0 threshold, then sets up the current
     * point, or returns state 8 if vrch_setted is already true.
     */
    @Override
    public void AcceptDecription() {
        switch(stage) {
            case 2:
                state = 5;
            break;
            case 3: {
                DeviceParams.par_us_t param = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];
                // e.g. (int)(204*0.9)=183.
                int kus_thold = (int)((float)set_level*0.9F);
                // threshold must stay below the target level
                if(param.strb[0].por>kus_thold) {
                    param.strb[0].por = (char) kus_thold;
                    dev_par.change_flag |= 0x400;
                }
                if(curr_point==0) {
                    DeviceParams.par_vrch_t vrch = param.vrch;
                    if (!vrch_setted) {
                        // Point 0 starts a fresh two-point curve with all eight kus entries zeroed
                        // and times 10 and 20. ProcessConditions later moves time[0] onto the
                        // echo.
                        vrch.on_vrch=1;
                        vrch.num_p = 2;
                        for (int i = 0; i < 8; i++)
                            vrch.kus[i] = 0;
                        vrch.time[0] = 10;
                        vrch.time[1] = 20;
                        dev_par.par_dop.curr_pvrch = 0;
                        state = 2;
                        dev_par.change_flag |= 0x12000;
                    }
                    else
                        state = 8;
                } else {
                    if (!vrch_setted) {
                        state = 2;
                        // A new point copies the previous kus and sits 10 time units after the
                        // previous point, so num_p grows by one per point. A curr_point past
                        // num_points-1 gives state 8.
                        if(curr_point<=num_points-1) {
                            DeviceParams.par_vrch_t vrch = param.vrch;
                            vrch.time[curr_point] = (char) (vrch.time[curr_point-1] + 10);
                            vrch.kus[curr_point] = vrch.kus[curr_point-1];
                            vrch.num_p = (byte) (curr_point + 1);
                            dev_par.par_dop.curr_pvrch = (byte) curr_point;
                            dev_par.change_flag |= 0x12000;
                        }else
                            state = 8;
                    } else
                        state = 8;
                }
            }
            break;
        }
    }

    /**
     * Acts only in stage 2. A threshold of at least 89% of the target (e.g. 181 for 204) leads to
     * the stage 4 message; otherwise stage 3 tuning starts with no echograms skipped.
     */
    @Override
    public void AcceptUser() {
        if(stage!=2)
            return;
        DeviceParams.par_us_t param = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];
        if ( param.strb[0].por>= (int)((float)set_level*0.89F) ) {
            stage = 4;
            state = 3;
        }else {
            stage = 3;
            test_counter = 0;
            state = 0;
        }
    }
    /**
     * Acts only in stage 3. Point 0 steers the overall kus until the gate 0 amplitude is between
     * 92% and 110% of the target, then places time[0] at the echo. Later points use a 91%..110%
     * band and steer their own kus.
     */
    @Override // здесь - решения, результат - в state
    public void ProcessConditions(EhogramData ehogram) {
        if(stage!=3) return;
        if(curr_point==0 ) {
            if (!vrch_setted) {
                state = 8;
                return;
            }
            regulation = true;
            DeviceParams.par_us_t param = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];
            DeviceParams.par_vrch_t vrch = param.vrch;
            state = 2;
            // 255 means the amplitude is saturated
            if (ehogram.strobData[0].ampl== 255) {
                // On saturation, kus drops by 5, clamped at 0. If kus was already 0 (ikus reaches
                // -5), it cannot go lower and the method ends with state 8.
                int ikus = param.kus;
                ikus -= 5;
                if(ikus<0) {
                    if(ikus==-5) {
                        state = 8;
                        return;
                    }
                    ikus = 0;
                }
                param.kus = (char) ikus;
                dev_par.change_flag|= 0x10;
                return;
            }
            if ( ((float)ehogram.strobData[0].ampl) >= (float)set_level*1.1F ) {
                // Gain step in dB, rounded: ampl 240 against 204 gives 20*log10(1.176)≈1.41, so
                // kus drops by (int)1.91=1.
                double l = Math.log10((double)ehogram.strobData[0].ampl/(double)set_level)*20F;
                int kus_reg = param.kus;
                kus_reg -= (int) (l +0.5);
                if ( kus_reg < 0 ) kus_reg = 0;
                param.kus = (char) kus_reg;
                dev_par.change_flag|= 0x10;
                return;
            }
            if ( ((float)ehogram.strobData[0].ampl) <= (float)set_level*0.92F) {
                // Below the band, kus rises: ampl 102 gives l≈-6.02, and (int)(-6.52)=-6 raises
                // kus by 6. Because log10(0) is -infinity, ampl 0 uses a fixed -6.
                double l = Math.log10((double)ehogram.strobData[0].ampl/(double)set_level)*20F;
                if( ehogram.strobData[0].ampl== 0 )
                    l = -6;
                int kus_reg = param.kus;
                kus_reg -= (int)(l -0.5);
                if ( kus_reg < 0 ) kus_reg = 0;
                param.kus = (char) kus_reg;
                dev_par.change_flag|= 0x10;
                return;
            }
            // strobe time converted to TVG time units
            float t = (float)ehogram.strobData[0].time*(10F*1.25F/1000F) - 4F;
            // e.g. strobe time 1000 gives 12.5-4+1=9.5, stored as 9, so time[1] becomes 19.
            t += 1;
            if(t<0)
                t=0;
            vrch.time[0] = (char)t;
            vrch.time[1] = (char)(vrch.time[0] + 10);
            // With regulation false, AcceptSetParam treats point 0 as done and moves to point 1.
            regulation = false;
            dev_par.change_flag |= 0x10000;
        }
        else {
            if(!vrch_setted ) {
                state = 8;
                return;
            }
            // wait a few frames for the device to apply the new gain
            if(test_counter>0) {
                test_counter--;
                return;
            }
            DeviceParams.par_us_t param = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];
            DeviceParams.par_vrch_t vrch = param.vrch;
            state = 2;
            boolean render_time=false;
            // The echo moves this point's time only when the echo is above the threshold and the
            // time differs by more than 1 unit. Point 7 adds 4 instead of 1.
            if (ehogram.strobData[0].ampl > param.strb[0].por) {
                float t = (float)ehogram.strobData[0].time*(10F*1.25F/1000F) - 4F;
                t += (curr_point==7)?4:1;
                if((char)t != vrch.time[curr_point]) {
                    if(Math.abs(vrch.time[curr_point]-(char)t)>1) {
                        vrch.time[curr_point] = (char) t;
                        dev_par.change_flag |= 0x8000;
                        render_time=true;
                    }
                }
            }
            if (ehogram.strobData[0].ampl== 255) {
                int ikus = vrch.kus[curr_point];
                ikus -= 5;
                if(ikus<0) {
                    if(ikus==-5) {
                        state = 8;
                        return;
                    }
                    ikus = 0;
                }
                vrch.kus[curr_point] = (char) ikus;
                dev_par.change_flag|= 0x8000;
                test_counter = 3;
            } else
            if ( ((float)ehogram.strobData[0].ampl) >= (float)set_level*1.1F ) {
                // Same rounded dB step as point 0, but it changes this point's kus and then skips
                // 3 echograms.
                double l = Math.log10((double)ehogram.strobData[0].ampl/(double)set_level)*20F;
                l+=0.5;
                int kus_reg = vrch.kus[curr_point];
                kus_reg -= (int) l;
                if ( kus_reg < 0 ) kus_reg = 0;
                vrch.kus[curr_point] = (char) kus_reg;
                dev_par.change_flag|= 0x8000;
                test_counter = 3;
            } else
            if ( ((float)ehogram.strobData[0].ampl) <= (float)set_level*0.91F) {
                double l = Math.log10((double)ehogram.strobData[0].ampl/(double)set_level)*20F;
                if( ehogram.strobData[0].ampl== 0 )
                    l = -6;
                l-=0.5;
                int kus_reg = vrch.kus[curr_point];
                kus_reg -= (int) l;
                if ( kus_reg < 0 ) kus_reg = 0;
                vrch.kus[curr_point] = (char) kus_reg;
                dev_par.change_flag|= 0x8000;
                test_counter = 3;
            } else
            if(!render_time) {
                if(regulation) {
                    state = 1;
                    regulation  = false;
                    return;
                }
                if(curr_point<num_points-1) {
                    curr_point++;
                    stage = 2;
                    state = 0;
                    vrch_setted = false;
                }
                else
                    state = 8;
            }
            // Any change or advance sets regulation again, so the next in-band pass counts as the
            // first one.
            regulation  = true;
        }
    }

    /**
     * Returns true only in stages 0 and 3. In stage 3 the first call for a point marks it set up.
     * Later calls give state 1, except that point 0 moves to point 1 once regulation has been
     * cleared.
     */
    @Override
    public boolean AcceptSetParam() {
        boolean ret = false;
        switch(stage) {
            case 0:
            {
                ret = true;
                state = 3;
                vrch_setted = false;
            }
            break;
            case 3:{
                ret = true;
                if(curr_point==0) {
                    if (!vrch_setted) {
                        vrch_setted = true;
                        state = 1;
                    }
                    else {
                        if(regulation)
                            state = 1;
                        else {
                            curr_point=1;
                            stage = 2;
                            state = 0;
                            vrch_setted = false;
                        }
                    }
                }
                else {
                    if(!vrch_setted) {
                        vrch_setted = true;
                        state = 1;
                        regulation  = true;
                    }
                    else
                        state = 1;
                }
            }
            break;
        }
        return ret;
    }

    /**
     * Only num_points is stored; set_level is not saved here.
     */
    @Override
    public SharedPreferences.Editor ToEditor(SharedPreferences.Editor ed) {
        SharedPreferences.Editor ret = super.ToEditor(ed);
        ret.putInt("SemiAutoVRCh_num_points", num_points);
        return  ret;
    }

    @Override
    public void FromPreferences(SharedPreferences dfs) {
        super.FromPreferences(dfs);
        // If the key is missing, the current num_points is kept.
        num_points= dfs.getInt("SemiAutoVRCh_num_points", num_points);
    }
}
