/*
 * Runs a two-stage semi-automatic calibration as a state machine over the stage and state fields
 * inherited from AbstractScenario. Stage 0 derives the sound speed cc and the delay t_pr of the
 * current transducer from the times of strobes 0 and 1. AcceptSetParam then moves straight to
 * stage 1, where a checkbox sets angel_over_65 and ApplyValue restarts the stage before alpha is
 * derived from strobe 0 and the stored values. Data comes from the live frame in ProcessConditions
 * or, in state 7, from the highest-amplitude frame kept by CollectMaxValue. Each write sets bit
 * 0x400000 in change_flag, and angel_over_65 is kept in SharedPreferences.
 */
package com.syvador.velograph_ii;

import android.content.SharedPreferences;
import android.content.res.Resources;

//Полуавтоматическая настройка по СО V2 - измеряем задержку. затем считаем и ждем уточнения угла ввода
public class SemiAutoCalibrV2Scenario extends AbstractScenario {

    /**
     * Two buffers, for strobes 0 and 1, filled by CollectMaxValue and reused across calls.
     */
    StrobData strobData[];
    /**
     * Set by the stage 1 checkbox; it picks numerator 7.6795 instead of 20.0 in CalcAndSetAngel
     * and the stage 1 text.
     */
    boolean angel_over_65;

    SemiAutoCalibrV2Scenario(Resources resources) {
        super(resources);
        strobData = new StrobData[2];
        strobData[0] = new StrobData();
        strobData[1] = new StrobData();
    }

    public void start(DeviceParams the_dev_par) {
        super.start(the_dev_par);
        stage = 0;
        // Reset here, so a restarted scenario always begins with the delay measurement.
        state = 0;
    }


    public String GetDecription() {
        String retval = super.GetDecription();
        switch (stage) {
            case 0: {
                retval = resources.getString(R.string.scen_semi_auto_calibr_v2_deskr_st0);
            }; break;
            case 1: {

                // The stage 1 text follows angel_over_65; any other stage keeps the base class
                // description.
                if (!angel_over_65)
                    retval = resources.getString(R.string.scen_semi_auto_calibr_v2_deskr_st1);
                else {
                    retval = resources.getString(R.string.scen_semi_auto_calibr_v2_deskr_st1a);
                }
            }; break;
        }
        return retval;
    }

    public void AcceptDecription() {
        switch (stage) {
            case 0:
            // Envelope mode goes straight to state 7, where AcceptUser uses the collected maximum;
            // otherwise state 5.
            case 1: {
                //Перейдем на следующий этап
                //Проверим режим огибающней
                if (ogib_state) {
                    //перейдем сразу сразу в ожидание Enter
                    ResetMaxValue();
                    state = 7;
                } else {
                    //Окно для выбора переключения сигналов
                    state = 5;
                }
            }; break;
        }
    }

    public void ToggleOgibMode(boolean newOgibMode) {
        super.ToggleOgibMode(newOgibMode);
        switch (stage) {
            case 0:
            case 1: {
                //В зависимости от состояния, перейти на другое состояние
                if (newOgibMode) {
                    // Only moves between states 5 and 7; any other state is left unchanged.
                    if (state == 5) {
                        ResetMaxValue();
                        state = 7;
                    }
                } else {
                    if (state == 7) {
                        state = 5;
                    }
                }
            }; break;
        }
    }

    //оценка и запись задержки и скорости звука
    void CalcAndSetTpr(StrobData[] sd_arr) {
        // us refers into dev_par, so the writes below change the stored parameters directly.
        // Example for cc: strobe times 200 and 400 give -1.2E7 / -200 = 60000.
        DeviceParams.par_us_t us=dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];
        // Расчитаем задержку и скорость
        us.cc= (char) (-1.2E7 / (sd_arr[0].time - sd_arr[1].time));        //Скорость звука вибратора
        // With the same times, t_pr = 0.625 * (20000 - 25000) / -75 ≈ 41.7, stored as 41; the char
        // cast truncates, and values outside 0..65535 wrap to 16 bits.
        us.t_pr = (char) ((0.625*(sd_arr[1].time*50.0-sd_arr[0].time*125.0))/-75.0);    //Расчетная задержка
        //Надо выслать изменения
        dev_par.change_flag |= 0x400000;
    }

    //оценка и запись угла ввода
    void CalcAndSetAngel(StrobData[] sd_arr) {
        DeviceParams.par_us_t us=dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];
        // Расчитаем угол
        double path = (sd_arr[0].time*0.00625-us.t_pr*0.01)*us.cc*0.001;
        // path uses the t_pr and cc from stage 0, so that stage has to run first.
        double cos_alpha;
        if (angel_over_65)
            cos_alpha = 7.6795/(path+2.5);
        else
            cos_alpha = 20.0/(path+2.5);
        // Example: path 37.5 gives a divisor of 40, so 20 / 40 = 0.5 gives 60 degrees (600), or
        // with angel_over_65 7.6795 / 40 ≈ 0.192 gives about 789. A ratio above 1 makes Math.acos
        // return NaN, which the char cast turns into 0.
        double alpha = Math.acos(cos_alpha);
        us.alpha=(char) (alpha * 180.0 / Math.PI*10.0);
        //Расчитаем константы
        double alpha_rad=us.alpha*0.001745329;
        // The stored tenths of a degree are turned back into radians, so cos and sin follow the
        // rounded alpha.
        dev_par.curr_cos_alpha=(float)Math.cos(alpha_rad);
        dev_par.curr_sin_alpha=(float)Math.sin(alpha_rad);
        //Надо выслать изменения
        dev_par.change_flag |= 0x400000;
    }

    public void AcceptUser() {
        // In state 7, Enter applies the collected maximum frame; in any other state it only moves
        // to state 1.
        if (state == 7) {
            switch (stage) {
                case 0: {
                    state = 2;
                    CalcAndSetTpr(strobData);
                }; break;
                case 1: {
                    state = 2;
                    CalcAndSetAngel(strobData);
                }; break;
            }
        } else {
            switch (stage) {
                case 0:
                case 1: {
                    state = 1;
                }; break;
            }
        }
    }


    //Пришли новые условия
    public void ProcessConditions(EhogramData ehogramData) {
	    // Uses the current frame directly on every call, not the collected maximum.
	    switch (stage) {
            case 0: {
                //оценка и запись задержки и скорости звука
                state = 2;
                CalcAndSetTpr(ehogramData.strobData);
            }; break;
            case 1: {
                state = 2;
                CalcAndSetAngel(ehogramData.strobData);
            }; break;
        }
    }


    //Коллекционирование максимального значения параметра для выбора будущего значения
    public void CollectMaxValue(EhogramData ehogramData) {
	    switch (stage) {
            case 0: {
                // The first frame fills the buffers; later ones replace them only when the strobe
                // 0 amplitude is strictly higher.
                if (!val_collected) {
                    strobData[0].Copy(ehogramData.strobData[0]);
                    strobData[1].Copy(ehogramData.strobData[1]);
                    val_collected = true;
                } else {
                    //Относительное значение выше?
                    if (ehogramData.strobData[0].ampl > strobData[0].ampl) {
                        // Both strobes are copied from the same frame, which the time difference
                        // in CalcAndSetTpr needs.
                        strobData[0].Copy(ehogramData.strobData[0]);
                        strobData[1].Copy(ehogramData.strobData[1]);
                    }
                }
            }; break;
            // Stage 1 keeps only strobe 0, the only one CalcAndSetAngel reads.
            case 1: {
                if (!val_collected) {
                    strobData[0].Copy(ehogramData.strobData[0]);
                    val_collected = true;
                } else {
                    //Относительное значение выше?
                    if (ehogramData.strobData[0].ampl > strobData[0].ampl) {
                        strobData[0].Copy(ehogramData.strobData[0]);
                    }
                }
            }; break;
        }
    }

    public boolean AcceptSetParam() {
        switch (stage) {
            case 0: {
                //перейдем на режим выбора условий
                stage = 1;
                // The stage advances here, before the checkbox is asked in stage 1.
                state = 3;
                return true;
            }
            case 1: {
                state = 8;
                return true;
            }
        }
        // Any stage other than 0 or 1 reports false.
        return false;
    }

    public ScenarioInterface.ValueActivityProp GetValueActivityProp() {
        ScenarioInterface.ValueActivityProp retval = super.GetValueActivityProp();
        switch(stage) {
            // Only stage 1 asks for input: a checkbox without a number, preset to the previous
            // angel_over_65.
            case 1: {
                retval.title = resources.getString(R.string.scen_semi_auto_calibr_v2_title_st1);
                retval.value_enabled = false;
                retval.checkbox_enabled = true;
                retval.checkbox_descr = resources.getString(R.string.scen_semi_auto_calibr_v2_value_deskr_st1);
                retval.default_checkbox = angel_over_65;
            }; break;
        }
        return retval;
    }

    public void ApplyValue(float curr_value, boolean curr_checkbox) {
        super.ApplyValue(curr_value, curr_checkbox);
        switch(stage) {
            case 1: {
                if (curr_checkbox) {
                    angel_over_65 = true;
                } else {
                    angel_over_65 = false;
                }
                //Начнем этап заново
                state = 0;
            }; break;
        }
    }

    public SharedPreferences.Editor ToEditor(SharedPreferences.Editor in_editor) {
        SharedPreferences.Editor editor = super.ToEditor(in_editor);
        // FromPreferences reads this same key back.
        editor.putBoolean("SemiAutoCalibrV2_angel_over_65",angel_over_65);
        return editor;
    }

    public void FromPreferences(SharedPreferences preferences) {
        super.FromPreferences(preferences);
        // The current value is the default, so a missing key leaves angel_over_65 unchanged.
        angel_over_65 = preferences.getBoolean("SemiAutoCalibrV2_angel_over_65", angel_over_65);
    }
}
