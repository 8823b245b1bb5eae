package com.syvador.velograph_ii;

import android.content.res.Resources;

/**
 * Block-level scenario. Stage 0 measures on strobe 0; stage 1 exists only when start had to switch
 * the strobe.
 */
public class SemiAutoCalibrAWSScenario extends AbstractScenario {

    StrobData strobData=new StrobData();

    SemiAutoCalibrAWSScenario(Resources resources) {
        super(resources);
    }

    @Override
    public void start(DeviceParams the_dev_par) {
        // When the strobe is not the first, switch to strobe 0, clear aws_calibrated and wait in
        // stage 1; AcceptSetParam later returns to stage 0.
        super.start(the_dev_par);
        //переделаем строб на 1-й
        if (dev_par.par_dop.curr_strob != 0) {
            //стробы надо переключить
            stage = 1;
            dev_par.par_dop.curr_strob=0;
            dev_par.par_dop.aws.aws_calibrated=0;
            state = 2;
            dev_par.change_flag |= 0x200;
            dev_par.change_flag |= 0x8000000;
        } else {
            state = 0;
        }
    }

    @Override
    public String GetDecription() {
        String retval = super.GetDecription();
        switch (stage) {
            case 0: {
                retval = resources.getString(R.string.scen_semi_auto_calibr_aws_iiw_deskr_st0);
            }; break;
        }
        return retval;
    }

    @Override
    public void AcceptDecription() {
        switch (stage) {
            case 0: {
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
            } break;
        }
    }

    @Override
    public void ToggleOgibMode(boolean newOgibMode) {
        super.ToggleOgibMode(newOgibMode);
        switch (stage) {
            case 0: {
                //В зависимости от состояния, перейти на другое состояние
                if (newOgibMode) {
                    if (state == 5) {
                        ResetMaxValue();
                        state = 7;
                    }
                } else {
                    if (state == 7) {
                        state = 5;
                    }
                }
            } break;
        }
    }

    //Оценка и запись Блок-уровня по данным строба
    void CalcAndSetBlevel(StrobData sd) {
        // An amplitude of 255 or 0 is skipped: nothing is written and state is left as it was.
        if (sd.ampl==(char)255 || sd.ampl==0) {
            return;
        }
        // 127.5 maps to 0 dB. Example: ampl 64 gives about +6.0 dB, and kus is added on top.
        double db_level = -20.0 * Math.log10((double) sd.ampl/127.5);
        db_level += dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us].kus;
        //Запишем значение в параметры строба
        dev_par.par_dop.aws.B_level = (short)(db_level * 10.0);
        //аус скалиброван
        dev_par.par_dop.aws.aws_calibrated=1;
        // Every successful write sets state 2 and the change flag, both from the envelope path and
        // from live conditions.
        state = 2;
        dev_par.change_flag |= 0x8000000;
    }

    @Override
    public void AcceptUser() {
        if (state == 7) {
            switch (stage) {
                case 0: {
                    CalcAndSetBlevel(strobData);
                } break;
            }
        } else {
            switch (stage) {
                case 0: {
                    state = 1;
                } break;
            }
        }
    }

    //Пришли новые условия
    @Override
    public void ProcessConditions(EhogramData ehogramData) {
        switch (stage) {
            case 0: {
                //Оценка и запись Блок-уровня по данным строба
                CalcAndSetBlevel(ehogramData.strobData[dev_par.par_dop.curr_strob]);
            } break;
        }
    }


    //Коллекционирование максимального значения параметра для выбора будущего значения
    @Override
    public void CollectMaxValue(EhogramData ehogramData) {
        switch (stage) {
            case 0: {
                if (!val_collected) {
                    // The first frame is taken as is; after that only a higher amplitude replaces
                    // it, until val_collected is cleared.
                    strobData.Copy(ehogramData.strobData[dev_par.par_dop.curr_strob]);
                    val_collected = true;
                } else {
                    //Относительное значение выше?
                    if (ehogramData.strobData[dev_par.par_dop.curr_strob].ampl > strobData.ampl) {
                        strobData.Copy(ehogramData.strobData[dev_par.par_dop.curr_strob]);
                    }
                }
            } break;
        }
    }

    @Override
    public boolean AcceptSetParam() {
        switch (stage) {
            case 0: {
                state = 8;
                return true;
            }
            // Stage 1 only restores the normal flow: back to stage 0, state 0.
            case 1: {
                //Вернем все как было и закончим сценарий
                stage = 0;
                state = 0;
                return true;
            }
        }
        return false;
    }
}
