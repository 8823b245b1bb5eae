/*
 * Derives a thickness from one echogram's strobe entries and stores it in result, or sets
 * result.result false when none is found. The threshold is por of the first strobe of the channel
 * chosen by curr_tact and curr_us. If entry 1 is below that threshold, entry 0's time minus t_pr
 * is used. Otherwise up to three intervals between consecutive entries are gathered and the most
 * consistent one is chosen.
 */
package com.syvador.velograph_ii;

import java.util.Arrays;

public class ThickCalculator
{
    static void CalculateThick(DeviceParams device_params, EhogramData ehogram_data, FloatResult result)
    {
        DeviceParams.par_dop_t par_dop = device_params.par_dop;
        DeviceParams.par_us_t par_us = device_params.par_trk.takts[par_dop.curr_tact].uss[par_dop.curr_us];
        DeviceParams.par_strb_t par_strb = par_us.strb[0];
        // An amplitude exactly equal to por skips this branch, yet the loops below need
        // greater-than, so in that case the result is false.
        if(ehogram_data.strobData[1].ampl < par_strb.por)
        {
            // For example time 800 and t_pr 100 give 800 * 0.0125 - 2 = 8.
            float time = ehogram_data.strobData[0].time * 0.05f * 0.25f - par_us.t_pr * 0.02f;
            if(time <= 0)
                result.result = false;
            else
            {
                result.result = true;
                result.value = time * 0.5f * 0.001f * par_us.cc * device_params.curr_cos_alpha;
            }
            return;
        }
        final int data_size = 3;
        // i counts the filled intervals, so strobData needs at least four entries.
        int times[] = new int[data_size];
        int i = 0;
        if(ehogram_data.strobData[0].ampl > par_strb.por)
        {
            // t_pr * 1.6 equals t_pr * 0.02 / 0.0125, so d is entry 0's time minus t_pr, in raw
            // ticks.
            int d = (int)(ehogram_data.strobData[0].time - par_us.t_pr * 1.6f);
            if(d < 0 || device_params.par_dop.curr_us == device_params.par_dop.curr_gen)
            {
                for(int j = 0; j < data_size && ehogram_data.strobData[j + 1].ampl > par_strb.por; ++j, ++i)
                    times[i] = ehogram_data.strobData[j + 1].time - ehogram_data.strobData[j].time;
            }
            else
            {
                // Intervals over d + 228 ticks are skipped, but scanning continues past them.
                d += 228;
                for(int j = 1; j < (data_size + 1) && ehogram_data.strobData[j].ampl > par_strb.por; ++j)
                {
                    int val = ehogram_data.strobData[j].time - ehogram_data.strobData[j - 1].time;
                    if(val <= d)
                        times[i++] = val;
                }
            }
        }
        if(i > 0)
        {
            int thick = 0;
            switch(i)
            {
                case 1:
                    thick = times[0];
                    break;
                default:
                {
                    Arrays.sort(times, 0, i);
                    final int dtl = i - 1;
                    int dt[] = new int[dtl];
                    for(int j = 1; j < i; ++j)
                        dt[j - 1] = times[j] - times[j - 1];
                    int min = dt[0];
                    int imin = 0;
                    for(int j = 1; j < dtl; ++j)
                    {
                        int v = dt[j];
                        if(min > v)
                        {
                            imin = j;
                            min = v;
                        }
                    }
                    // imin1 is the smallest gap other than imin, or equals imin when only one gap
                    // exists.
                    int imin1 = 0;
                    if(imin == 0)
                    {
                        if(i >= 3)
                        {
                            min = dt[1];
                            imin1 = 1;
                            for(int j = 2; j < dtl; ++j)
                            {
                                int v = dt[j];
                                if(min > v)
                                {
                                    imin1 = j;
                                    min = v;
                                }
                            }
                        }
                    }
                    else
                    {
                        min = dt[0];
                        for(int j = 1; j < dtl; ++j)
                        {
                            int v = dt[j];
                            if(j == imin)
                                continue;
                            if(min > v)
                            {
                                imin1 = j;
                                min = v;
                            }
                        }
                    }
                    // A second gap over 7 ticks is ignored.
                    if(dt[imin1] > 7)
                        imin1 = imin;
                    final int delta_time_threshold = 20;
                    // Two adjacent small gaps mean three close intervals, and the shared middle
                    // one wins: sorted 400, 402, 405 give gaps 2 and 3 and thick 402.
                    if(imin1 == (imin + 1))
                        thick = times[imin1];
                    else if((imin1 + 1) == imin)
                        thick = times[imin];
                    else
                    {
                        // A lone gap of 20 or more fails: sorted 400 and 430 fail, while 400 and
                        // 410 give 400.
                        if(dt[imin] >= delta_time_threshold)
                        {
                            result.result = false;
                            return;
                        }
                        thick = times[imin];
                    }
                }
                break;
            }
            result.result = true;
            // Same scale as the single-echo path but without the t_pr term: 400 ticks give 0.0025
            // times cc and the cosine.
            result.value = thick * 0.05f * 0.25f * 0.5f * 0.001f * par_us.cc * device_params.curr_cos_alpha;
        }
        else
            result.result = false;
    }
}
