/*
 * Builds DGS amplitude curves from device settings and copies them into plot arrays. ApplySetings
 * picks one of four parameter sets by dgs.mode and loads the scalar values into it.
 * RecalculateDGSTable then fills AmplTable for the current range, and ConvertToDGSPlots turns
 * dgs_table into 256-point screen curves. The Apply*Val methods update one value in the active set
 * and repeat those two steps only when dgs_on and dgs_calibrated are both 1. params stays null
 * until ApplySetings matches a mode, and GetA1, GetA2, GetAK and RecalculateDGSTable read it
 * without a null check.
 */
package com.syvador.velograph_ii;

public class DGSCalculator {

    /**
     * dgs is dev_par.par_dop.dgs, captured once in the constructor; every setting below is read
     * from it.
     */
    final DeviceParams dev_par;
    final DeviceParams.par_dgs_t dgs;
    public boolean setted = false;

    public static final int mode_SO2_for_normal_beam = 1;
    public static final int mode_V2_for_normal_beam = 2;
    public static final int mode_SO2_for_angle_beam = 3;
    public static final int mode_V2_for_angle_beam = 4;

    public DGSParamsNormal params_so2;
    public DGSParamsNormal params_v2;
    public DGSParamsAngleSO2 params_angle_so2;
    public DGSParamsAngleV2 params_angle_v2;

    public DGSParams params; //Указатель на активный набор параметров мод, можно считать тот же DGSParamsNormal
    public DGSAmplValuesTable AmplTable;

    DGSPlotData[] plots;

    /**
     * The two normal-beam sets get H0_refference 59.0 and 25.0. The caller's plots array must hold
     * NUM_DGS_LEVELS entries, each with at least 256 DGS slots, because ConvertToDGSPlots indexes
     * it that way.
     */
    DGSCalculator(DeviceParams _dev_par, DGSPlotData[] _plots)
    {
        this.dev_par = _dev_par;
        this.dgs = this.dev_par.par_dop.dgs;

        this.params_so2 = new DGSParamsNormal(); this.params_so2.mode = mode_SO2_for_normal_beam; this.params_so2.H0_refference = 59.0;
        this.params_v2 = new DGSParamsNormal(); this.params_v2.mode = mode_V2_for_normal_beam; this.params_v2.H0_refference = 25.0;
        this.params_angle_so2 = new DGSParamsAngleSO2(); this.params_angle_so2.mode = mode_SO2_for_angle_beam;
        this.params_angle_v2 = new DGSParamsAngleV2(); this.params_angle_v2.mode = mode_V2_for_angle_beam;

        this.params = null;
        this.AmplTable = new DGSAmplValuesTable();
        this.plots = _plots;
    }

    public boolean ParamsInited(){
        return this.params != null;
    }

    /**
     * Считываем параметры из структуры в dgs_params:
     */
    void SetValuesToParams()
    {
        // The integer fields are stored scaled; the factors here convert them to the units in the
        // trailing comments, and reffer_Pow enters negated. ApplyDeviceParams runs last, after
        // ExtraDB has been set.
        params.probe_Diam_set = dgs.probe_set_diam != 0;
        params.probe_S = dgs.probe_S * 0.1;                            //мм2
        params.probe_Diam = dgs.probe_diam * 0.1;                      //мм
        params.probe_Freq = dgs.probe_freq * 0.1;                     // МГц
        params.KMM = dgs.KMM * 0.0001;
        params.A0_refference = AmplValue.GetPowFromValPow(dgs.reffer_Val ,- dgs.reffer_Pow);    //Эталонная амплитуда, по которой определяют мощность зондирующего импульса
        params.ExtraDB = dgs.extra_db * 0.1;       //Дб - дополнительное усиление
        params.ApplyDeviceParams(this.dev_par);
    }

    /**
     * Функция производит настройки, выставленные пользователем в приложении при подготовке к работе
     * с функцией построения ЭРД
     * @return true - если настройки успешны и комплекс готов к ведению дб, false если есть ошибки
     */
    public boolean ApplySetings()
    {
        //р.1 Выбор активного набора параметров из выбранной пользователем моды
        switch (dgs.mode){
            // An unknown mode clears params and returns false before any values are loaded.
            case mode_SO2_for_normal_beam:
                params = params_so2;
                break;
            case mode_V2_for_normal_beam:
                params = params_v2;
                break;
            case mode_SO2_for_angle_beam:
                params = params_angle_so2;
                break;
            case mode_V2_for_angle_beam:
                params = params_angle_v2;
                break;
            default:
                params = null;
                return false;
        }
        //р.2 Считываем параметры из структуры в dgs_params
        this.SetValuesToParams();

        //р.3 Если ЭРД не откалибрована, вернуть управление в пользовательскую программу;
        if(dgs.dgs_calibrated != 1)
        {
            // The values were already loaded above, so an uncalibrated result still leaves params
            // filled; only setted is cleared.
            this.setted = false;
            return false;
        }
        return true;
    }

    /**
     * With recalculate_params, all values are reloaded from dgs before the table and plots are
     * rebuilt.
     */
    public void ApplyNewParams(boolean recalculate_params)
    {
        if(this.params != null && dgs.dgs_on == 1 && dgs.dgs_calibrated == 1)
        {
            if(recalculate_params)
                this.SetValuesToParams();
            //а) Пересчитываем таблицу ЭРД
            this.RecalculateDGSTable();
            //б) вывод различных ЭРД для заданного режима;
            this.ConvertToDGSPlots();
        }
    }

    /**
     * curr_SE * 0.1 is applied to params even when DGS is off, so later calculations start from
     * that area.
     */
    public void ApplySEVal()
    {
        if(this.params != null)
        {
            this.params.ApplyParFor(dgs.curr_SE * 0.1);
            if(dgs.dgs_on == 1 && dgs.dgs_calibrated == 1)
            {
                this.RecalculateDGSTable();
                this.ConvertToDGSPlots();
            }
        }
    }

    /**
     * RecalcKE must follow the KMM update so params reflect the new value.
     */
    public void ApplyKMMVal()
    {
        if(this.params != null){
            this.params.KMM = dgs.KMM * 0.0001;
            this.params.RecalcKE();
            if(dgs.dgs_on == 1 && dgs.dgs_calibrated == 1)
            {
                this.RecalculateDGSTable();
                this.ConvertToDGSPlots();
            }
        }
    }

    /**
     * ApplyDeviceParams is rerun because ExtraDB feeds into it, as in SetValuesToParams.
     */
    public void ApplyExtraDBVal()
    {
        if(this.params != null)
        {
            this.params.ExtraDB = dgs.extra_db * 0.1;       //Дб - дополнительное усиление
            this.params.ApplyDeviceParams(this.dev_par);
            if(dgs.dgs_on == 1 && dgs.dgs_calibrated == 1)
            {
                this.RecalculateDGSTable();
                this.ConvertToDGSPlots();
            }
        }
    }

    /**
     * True only when params is set and the mode is one of the two angle-beam modes.
     */
    public boolean ParDependOnTprizm()
    {
        if(this.params == null)
            return false;
        return dgs.mode == mode_SO2_for_angle_beam || dgs.mode == mode_V2_for_angle_beam;
    }

    public double GetA1(){
        return this.params.A1;
    }

    public double GetA2(){
        return this.params.A2;
    }

    public double GetAK(double H){
        return this.params.AK(H);
    }


    /**
     * Функция, высчитывающая амплитуды во всех точках экрана для различных эквивалентных площадей
     */
    public void RecalculateDGSTable() {
        // SetRange is called first from the current tact and us. Then each of the 64 areas, spread
        // evenly from A1 to A2 with step (A2 - A1) / 63 (for example A1 1 and A2 64 give step 1),
        // is applied to params, and AK is stored for every filled line while the time advances by
        // Point_ms.
        if (dgs.dgs_on == 1 && dgs.dgs_calibrated == 1) {
            DeviceParams.par_dop_t dop = this.dev_par.par_dop;
            DeviceParams.par_us_t us = this.dev_par.par_trk.takts[dop.curr_tact].uss[dop.curr_us];

            this.AmplTable.SetRange(dop.curr_begr, dop.curr_step_r, us.t_pr);

            double Area_Start = this.GetA1();
            double Area_Step = (this.GetA2() - this.GetA1()) / (double) (DGSAmplValuesTable.AreaAmplValuesLine.AreaCountNum - 1);
            double begin_offset_mks = this.AmplTable.min_ms_val - us.t_pr * 0.02;
            // cc turns a time offset into the argument passed to AK; it includes the cosine of the
            // scaled us.alpha.
            double cc = us.cc * 0.0005000000237487257 * Math.cos(us.alpha * 0.001745329);
            for (int i = 0; i < DGSAmplValuesTable.AreaAmplValuesLine.AreaCountNum; i++) {
                // ApplyParFor changes the state of params, so each AK call below depends on the
                // area applied just before it.
                this.params.ApplyParFor(Area_Start);
                double cur_offset_mks = begin_offset_mks;

                for (int t = 0; t < this.AmplTable.DistanceFilledNum; t++) {
                    this.AmplTable.table[t].val[i].SetPow(this.params.AK(cur_offset_mks * cc));
                    this.AmplTable.table[t].val[i].Area = Area_Start;
                    cur_offset_mks += this.AmplTable.Point_ms;
                }
                Area_Start += Area_Step;
            }

            // Marks every filled line as sorted, so GetAreaForAmpl uses its binary search on these
            // lines.
            for (int t = 0; t < this.AmplTable.DistanceFilledNum; t++) {
                this.AmplTable.table[t].SortedValues = true;
            }

            double S0 = this.dgs.curr_SE * 0.1;
            this.params.ApplyParFor(S0);

            double cur_offset_mks = begin_offset_mks;

            // The curve for the current area S0 is written from index begin_osc_offset, while the
            // table lines start at 0.
            for (int t = 0; t < this.AmplTable.DistanceFilledNum; t++) {
                this.AmplTable.dgs_table[0].val[t + this.AmplTable.begin_osc_offset].SetPow(this.params.AK(cur_offset_mks * cc));
                cur_offset_mks += this.AmplTable.Point_ms;
            }

            this.AmplTable.dgs_table[0].Area = S0;
            this.AmplTable.dgs_table[0].enabled = true;

            this.AmplTable.levels_mode = this.dgs.levelsMode == 1;

            // In levels mode, levels 1 and 2 use half and a quarter of S0; a level whose
            // ApplyParFor returns false is disabled.
            if (this.AmplTable.levels_mode) {
                double level_area = S0 * 0.5;
                for (int level = 1; level < DGSAmplValuesTable.DGSAmplLevels.NUM_DGS_LEVELS; level++) {
                    if (this.params.ApplyParFor(level_area)) {
                        cur_offset_mks = begin_offset_mks;
                        for (int t = 0; t < this.AmplTable.DistanceFilledNum; t++) {
                            AmplTable.dgs_table[level].val[t + this.AmplTable.begin_osc_offset].SetPow(this.params.AK(cur_offset_mks * cc));
                            cur_offset_mks += this.AmplTable.Point_ms;
                        }
                        AmplTable.dgs_table[level].Area = level_area;
                        AmplTable.dgs_table[level].enabled = true;
                    } else {
                        AmplTable.dgs_table[level].enabled = false;
                    }
                    level_area *= 0.5;
                }
            } else {
                // Otherwise, levels are scaled copies of level 0: abs_scale = 10^-0.3, about
                // 0.501, so level 1 is about 0.501 and level 2 about 0.251 of its amplitude. An
                // Area of -1.0 marks them as non-area curves.
                double abs_scale = Math.pow(10.0, - 30.0 * 0.01);
                double scale = abs_scale;
                for (int level = 1; level < DGSAmplValuesTable.DGSAmplLevels.NUM_DGS_LEVELS; level++) {
                    for (int t = 0; t < AmplTable.DistanceFilledNum; t++) {
                        double abs_new_value = AmplTable.dgs_table[0].val[t + this.AmplTable.begin_osc_offset].abs_value * scale;
                        AmplTable.dgs_table[level].val[t + this.AmplTable.begin_osc_offset].Set(abs_new_value);
                    }
                    AmplTable.dgs_table[level].Area = -1.0;
                    AmplTable.dgs_table[level].enabled = true;
                    scale *= abs_scale;
                }
            }
            //Вновь настраиваем параметры на текущую эквивалентную площадь:
            this.params.ApplyParFor(S0);
        }
    }

    /**
     * For each enabled level, points before begin_osc_offset are set to 256 and later points to
     * 255 * 10^((pow_value + kus) * 0.05); for example, a pow_value + kus of -6 gives about 127.8.
     * A disabled level only gets begin_offset 256.
     */
    public void ConvertToDGSPlots()
    {
        DeviceParams.par_dop_t dop = this.dev_par.par_dop;
        DeviceParams.par_us_t us = this.dev_par.par_trk.takts[dop.curr_tact].uss[dop.curr_us];

        double kus = us.kus;


        // Capped at 256 so the loops stay within 256 points; the cap is written back into
        // AmplTable.
        if(AmplTable.begin_osc_offset > 256)
            AmplTable.begin_osc_offset = 256;

        for(int i = 0; i < DGSAmplValuesTable.DGSAmplLevels.NUM_DGS_LEVELS; i++){
            if(AmplTable.dgs_table[i].enabled){
                plots[i].begin_offset = AmplTable.begin_osc_offset;
                for(int j = 0; j < AmplTable.begin_osc_offset; j++){
                    plots[i].DGS[j] = 256;
                }
                for(int j = AmplTable.begin_osc_offset; j < 256; j++){
                    plots[i].DGS[j] = (float) (255.0 * Math.pow(10.0, (AmplTable.dgs_table[i].val[j].pow_value + kus) * 0.05) );
                }
                // Level 0 and all levels in levels mode are labelled by their area; the others get
                // -6.0 and -12.0, matching the 10^-0.3 scaling, since 20*log10(0.501) is about -6.
                if(AmplTable.levels_mode || (i == 0)){
                    plots[i].is_area_curve = true;
                    plots[i].value = AmplTable.dgs_table[i].Area;
                }else{
                    plots[i].is_area_curve = false;
                    plots[i].value = i * -6.0;
                }
            }else{
                plots[i].begin_offset = 256;
            }
        }
    }
}
