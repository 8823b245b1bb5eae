package com.syvador.velograph_ii;

/**
 * Hit-testing of strobes, VRCh and DAC points, axes and panels of the ehogram plot,
 * plus the B-scan distance helpers.
 */
public class EhogrammPlotter {
    protected int ampl_scan_x_b;
    protected int ampl_scan_y_b;
    protected float plot_b_eho_x_step;
    protected float plot_y_step;
    public int weld_simulator_x_b;
    public int weld_simulator_y_b;
    protected int x_b;
    protected int y_b;
    protected EhogramProperties OscProp = null;
    protected int width = 0;
    protected int height = 0;
    protected int ampl_scan_width;
    protected int ampl_scan_height;
    public int weld_simulator_width;
    public int weld_simulator_height;
    protected int b_eho_height;
    protected int weldSettingsW;
    protected int weldSettingsH;
    protected int weldSettingsX;
    protected int weldSettingsY;

    public int IsInsideStrob(DeviceParams parameters, float x, float y)
    {
        if (parameters.par_dop.rej_osc == 0)
            return -1;

        // Pixels per ten beg units. For example, width 512 and curr_step_r 0 give dx = 40, so a
        // strobe with beg 100 and curr_begr 0 starts at 100*0.1*40 = 400.
        float dx = (width)/(((parameters.par_dop.curr_step_r+1)*256)*0.05f);

        // ищем тот стробинг, в котором курсор
        int res = -1;

        int tact = parameters.par_dop.curr_tact;
        int us = parameters.par_dop.curr_us;

        DeviceParams.par_strb_t []pstrb = parameters.par_trk.takts[tact].uss[us].strb;

        // With bit 2 of on_strb_link set, only strobe 0 can be hit, whatever num_strb is.
        if ((parameters.par_trk.takts[tact].uss[us].on_strb_link & 2) != 0)
        {
            float aStart = (pstrb[0].beg - parameters.par_dop.curr_begr)*0.1f*dx;
            float aStop = aStart + (pstrb[0].len)*0.1f*dx;
            float level = y_b +  height - (pstrb[0].por)*plot_y_step;
            if (IsInsideStrob(aStart, aStop, level, x, y)) {
                return 0;
            }else{
                return -1;
            }
        }else
        {
            // The loop stops at the first hit, so with overlapping strobes the lowest index wins.
            for(int i = 0; res < 0 && i < parameters.par_trk.takts[tact].uss[us].num_strb; i++)
            {
                float aStart = (pstrb[i].beg - parameters.par_dop.curr_begr)*0.1f*dx;
                float aStop = aStart + (pstrb[i].len)*0.1f*dx;
                float level = y_b +  height - (pstrb[i].por)*plot_y_step;
                if (IsInsideStrob(aStart, aStop, level, x, y)) {
                    res = i;
                }
            }
        }
        return res;
    }

    boolean IsInsideVRChPoint(
            DeviceParams parameters,
            int no,
            float dx, float x, float y)
    {
        DeviceParams.par_us_t uss = parameters.par_trk.takts[parameters.par_dop.curr_tact].uss[parameters.par_dop.curr_us];

        float x_p = x_b + (uss.vrch.time[no] + 4 - (parameters.par_dop.curr_begr / 10.0f)) * dx;
        float y_p = GetVRChPorog(uss.vrch, no, uss.kus);

        // A point above the plot top is tested at the clamped y_b, so it stays pickable at the
        // edge.
        if (y_p < y_b)
        {
            if ((x > x_p - OscProp.VRChPtCrossDim) &&
                    (x <= x_p + OscProp.VRChPtCrossDim) &&
                    (y >= y_b - OscProp.VRChPtCrossDim) &&
                    (y <= y_b + OscProp.VRChPtCrossDim))
            {
                return true;
            }
        }else
        {
            if ((x > x_p - OscProp.VRChPtCrossDim) &&
                    (x <= x_p + OscProp.VRChPtCrossDim) &&
                    (y >= y_p - OscProp.VRChPtCrossDim) &&
                    (y <= y_p + OscProp.VRChPtCrossDim))
            {
                return true;
            }
        }
        return false;
    }

    // возвращает номер точки ВРЧ под курсором или -1
    public int IsInsideVRChPoint(DeviceParams parameters, float x, float y)
    {
        DeviceParams.par_vrch_t vrch = parameters.par_trk.takts[parameters.par_dop.curr_tact].uss[parameters.par_dop.curr_us].vrch;
        if ((parameters.par_dop.rej_osc == 0) || (vrch.on_vrch == 0) || !vrch_editing) {
            return -1;
        }

        float dx = width / (((parameters.par_dop.curr_step_r + 1) * 256) * 0.05f);

        // Searches from the last point down, so later points win when markers overlap. The result
        // is -1 when the loop runs out.
        int no = vrch.num_p - 1;
        boolean f = true;
        while (f && (no >= 0)) {
            if (IsInsideVRChPoint(parameters, no, dx, x, y))
            {
                f = false;
            }else
            {
                no--;
            }
        }

        return no;
    }
    public int IsInsideDACPoint(DeviceParams parameters, int click, float x, float y)
    {
        if(!dac_editing)
            return -1;
        // Unlike the other hit tests, this dx includes the 0.1 factor, so x/dx is already in
        // curr_begr units. For example, width 512 and curr_step_r 0 give dx = 4, and x = 200 maps
        // to curr_begr + 50.
        float dx = width*0.1f / (((parameters.par_dop.curr_step_r + 1) * 256) * 0.05f);

        DeviceParams.par_ark_t ark = parameters.par_dop.ark;

        // позиция мыши во времени
        float xm = parameters.par_dop.curr_begr + x/dx;

        float mics = 0; // время текущей точки DAC
        float radius = OscProp.VRChPtCrossDim/dx; // радиус во времени
        int k = 0; // точка из DAC крайняя в этом радиусе
        boolean done = false;
        boolean in = false;
        // Relies on ark.time being ascending. Points left of the time window are skipped, and the
        // scan stops at the first point past it.
        while(k < ark.num_p && !done && !in)
        {
            mics = ark.time[k];
            if(mics < xm - radius)
                k++;
            else if(mics > xm + radius)
                done = true;
            else
                in = true;
        }
        if(k == ark.num_p || done)
            return -1;
        else
        {
            int yy; // координата точки ARK/DAC по Y
            int yy_next; // координата следующей точки ARK/DAC по Y
            float my_dist; //дистанция до себя
            float next_dist; //дистанция до следующей точки

            // Amplitude is scaled by a gain of 10^((click - ark_us)/20) and divided by 255 for
            // full height. For example, ark_val 255 with click equal to ark_us gives the top edge
            // y_b.
            yy = y_b + (int) (height * (1 - ark.ark_val[k] * Math.pow(10, (click - ark.ark_us[k]) * 0.05) / 255));
            // If the nearest-in-time point misses vertically, later points inside the window are
            // tried, and the first vertical match wins.
            if ((y < yy - OscProp.VRChPtCrossDim) || (y > yy + OscProp.VRChPtCrossDim))
            {
                k++;
                while ((k < ark.num_p) && (ark.time[k] <= (xm + radius)))
                {
                    yy= y_b + (int) (height * (1 - ark.ark_val[k] * Math.pow(10, (click - ark.ark_us[k]) * 0.05) / 255));
                    if ((y >= yy - OscProp.VRChPtCrossDim) &&
                            (y <= yy + OscProp.VRChPtCrossDim))
                    {
                        return k;
                    } else
                        k++;
                }
                return -1;
            }else
            {
                // When the next point also lies inside the window, the closer of k and k+1 by
                // summed squared offsets is returned. A tie goes to k.
                if( ((k < ark.num_p - 1) && (ark.time[k + 1] <= (xm + radius))))
                {
                    yy_next= y_b + (int) (height * (1 - ark.ark_val[k+1] * Math.pow(10, (click - ark.ark_us[k]) * 0.05) / 255));
                    my_dist = (ark.time[k] - xm)*(ark.time[k] - xm) +
                            ((yy - y)*(yy - y));
                    next_dist = (ark.time[k + 1] - xm)*(ark.time[k + 1] - xm) +
                            ((yy_next - y)*(yy_next - y));
                    return (next_dist < my_dist) ? k + 1 : k;
                }
                return k;
            }
        }
    }

    public boolean IsInsideAxisY(float x, float y)
    {
        // No left bound: everything left of the plot within its height counts as the Y axis.
        if (
                (x <= x_b) &&
                        (y >= y_b) &&
                        (y <= y_b + height))
            return true;
        else
            return false;
    }

    /**
     * Strip of frame_width pixels right of the plot.
     */
    public boolean IsInsideAxisYvrch(float x, float y)
    {
        if (
                (x > x_b+ width) &&
                        (x <= (x_b + width + OscProp.frame_width)) &&
                        (y >= y_b) &&
                        (y <= y_b + height))
            return true;
        else
            return false;
    }

    /**
     * Strip of frame_width pixels below the plot.
     */
    public boolean IsInsideAxisX(float x, float y)
    {
        if (
                (y >= y_b + height) &&
                        (y <= y_b + height + OscProp.frame_width) &&
                        (x >= x_b) &&
                        (x <= x_b + width))
            return true;
        else
            return false;
    }

    public  boolean IsInsideMainOscillogramPlot(float x,float y){
        //ненадежно при OscProp=null в плотере
        if(OscProp==null)
            return false;
        if(OscProp.B_scan_mode) // исключаем B-скан
            return  false;
        // Zero size means the plot has no area yet, so nothing can be inside it.
        if((width<=0)||(height<=0))
            return false;
        // Strict bounds exclude the border itself; the expanded variant below is inclusive.
        return  (x>x_b)&&(x<x_b+width)&&(y>y_b)&&(y<y_b+height);
    }

    public  boolean IsInsideMainOscillogramPlotExpanded(float x,float y,float padding){
        //ненадежно при OscProp=null в плотере
        if(OscProp==null)
            return false;
        if(OscProp.B_scan_mode) // исключаем B-скан
            return  false;
        if((width<=0)||(height<=0))
            return false;
        return  (x>=x_b-padding)&&(x<=x_b+width+padding)&&(y>=y_b-padding)&&(y<=y_b+height+padding);
    }

    public  int getMainOscillogramPlotWidth(){
        return width;
    }
    public  boolean IsInsideAmpScan(float x,float y){
        if(OscProp==null)
            return false;
        if(!OscProp.Ampl_scan_mode) {
            return  false;
        }
        if(!((x>=ampl_scan_x_b)&&(x<=ampl_scan_x_b+ampl_scan_width)))
            return  false;
        return (y>=ampl_scan_y_b)&&(y<=ampl_scan_y_b+ampl_scan_height);
    }
    public boolean IsInsideWeldSimulator(float x, float y)
    {
        if(OscProp==null)
            return false;
        if(!OscProp.Weld_simulator_mode) {
            return  false;
        }
        if(!((x>=weld_simulator_x_b)&&(x<=weld_simulator_x_b+weld_simulator_width)))
            return  false;
        return (y>=weld_simulator_y_b)&&(y<=weld_simulator_y_b+weld_simulator_height);
    }
    public boolean IsInsideWeldSettingsButton(float x, float y)
    {
        if(OscProp==null)
            return false;
        if(!OscProp.Weld_simulator_mode) {
            return  false;
        }
        if(!((x>=weldSettingsX)&&(x<=weldSettingsX+weldSettingsW)))
            return  false;
        return (y>=weldSettingsY)&&(y<=weldSettingsY+weldSettingsH);
    }
    boolean IsInsideBEhoStrob(float min, float max, float loc, float x, float y)
    {
        float yi = y_b;
        return  (x >= loc - pick_areaDim) && (x <= loc + pick_areaDim) && (y >= yi + min - pick_areaDim) && (y <= yi + max + pick_areaDim);
    }

    public int IsInsideBEhoStrob(DeviceParams parameters, float x, float y)
    {
        if (parameters.par_dop.rej_osc == 0)
            return -1;

        // The B-scan puts time on the vertical axis, so the scale uses b_eho_height instead of
        // width.
        float dy = (float)(b_eho_height)/(((parameters.par_dop.curr_step_r+1)*256)*0.05f);
        float aStart = (parameters.par_trk.takts[parameters.par_dop.curr_tact].uss[parameters.par_dop.curr_us].strb[0].beg - parameters.par_dop.curr_begr)*0.1f*dy;
        float aStop = aStart + (parameters.par_trk.takts[parameters.par_dop.curr_tact].uss[parameters.par_dop.curr_us].strb[0].len)*0.1f*dy;
        // The threshold maps to a horizontal position here; only strobe 0 is considered.
        float loc = x_b + (parameters.par_trk.takts[parameters.par_dop.curr_tact].uss[parameters.par_dop.curr_us].strb[0].por)* plot_b_eho_x_step;
        if (IsInsideBEhoStrob(aStart, aStop, loc, x, y))
            return 0;
        else
            return -1;
    }

    public int CalculateBEhoHorisontalDist(DeviceParams.par_dop_t par_dop, DeviceParams.par_us_t par_us, int no, float dist)
    {
        int res = 0;
        // Only index 1 yields a nonzero distance; every other index gives 0.
        if (no != 1)
            res = 0;
        else if (par_dop.rej_osc == 0)
            return 0;
        else
        {
            // Inverse of por*plot_b_eho_x_step with the sign flipped; the cast truncates toward
            // zero. For example, dist 25 with step 5 gives -5.
            return -(int)(dist / plot_b_eho_x_step);
        }
        return res;
    }
    public int CalculateBEhoVerticalDist(DeviceParams.par_dop_t par_dop, DeviceParams.par_us_t par_us, int no, float dist)
    {
        int res = 0;
        if (no != 1)
            res = 0;
        else if (par_dop.rej_osc == 0)
            return 0;
        else
        {
            // Inverse of the 0.1*dy scaling used in IsInsideBEhoStrob. For example, b_eho_height
            // 256, curr_step_r 0 and dist 10 give 10*256*0.5/256 = 5.
            return  (int)(( dist) * (par_dop.curr_step_r+1 ) * 256 * 0.5f / b_eho_height);
        }
        return res;
    }

    /**
     * With the default 0, a B-scan strobe is hit only exactly on its line.
     */
    public int pick_areaDim = 0; // размер области, которой выбираем стробы
    public boolean vrch_editing = false; // можно ли сейчас редактировать VRCh-точки
    public boolean dac_editing = false; // можно ли сейчас редактировать DAC-точки

}
