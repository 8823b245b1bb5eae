package com.syvador.velograph_ii;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import java.util.Locale;

public class EhogrammPlotter {
    protected EhogramProperties OscProp = null; /** свойства для рисовнания разных элементов **/
    protected int width = 0; /** ширина зоны рисования **/
    protected int height = 0;/** высота зоны рисования **/
    protected int x_b, y_b;
    protected float plot_y_step;
    protected float plot_x_step; /** шаг отрисовки точки **/
    protected float y_step; /** шаг отрисовки горизонтальной линии**/
    public int pick_areaDim; /** зона чувствительности к нажатию **/
    public boolean vrch_relative_mode;
    public boolean dac_editing;
    protected int b_eho_width, b_eho_height; /** размеры эхограмы бегунка **/
    public String s_mks, s_mm, s_mm2, s_dB;
    protected Path curr_path;


    /**
     * Функции отрисовки DAC/АРК
     * ***************************************************************************************************************************
     */
    // рисование АРК
    void PlotARK(Canvas c, float step_x, int base_gain, DeviceParams.par_dop_t dop) {
        int i;
        int xarr[] = null;
        double yarr[] = null;
        int begin_p, end_p;
        DeviceParams.par_ark_t ark = dop.ark;
        // This clamps num_p into 2..128 in place, so the stored parameters change as well.
        if (ark.num_p < 2) ark.num_p = 2;
        if (ark.num_p > 128) ark.num_p = 128;
        int beg = 0, end = ark.num_p - 1;
        while ((ark.time[beg] < dop.curr_begr) && (beg < ark.num_p)) beg++;
        if (beg == ark.num_p) {
            // Every ARK point lies before the window, so each curve is a horizontal line at the
            // last point's level. The amplitude is scaled by the gain difference in dB
            // (10^(0.05*dB)) and divided by 255 to become a fraction of the height; ark_val 128 at
            // +6 dB gives about 1.0.
            double y = ark.ark_val[ark.num_p - 1] * Math.pow(10, 0.05 * (base_gain - ark.ark_us[ark.num_p - 1])) / 255.0;
            // levels[] are dB offsets from the main curve. Offset curves use DACColor[i+1]; the
            // main curve uses DACColor[0] and is drawn last.
            for (i = ark.num_lev - 2; i >= 0; i--) {
                int py = y_b + (int) (height * (1 - Math.pow(10, 0.05 * ark.levels[i]) * y));
                c.drawLine(x_b, py, x_b + width, py, OscProp.DACColor[i + 1]);
            }
            int py = y_b + (int) (height * (1 - y));
            c.drawLine(x_b, py, x_b + width, py, OscProp.DACColor[0]);
            return;
        }
        // This is the right edge of the visible window in ARK time units: 256 samples of
        // (curr_step_r+1)/2 each. For example, curr_begr=100 and curr_step_r=1 give 356.
        int freel = dop.curr_begr +256 * (dop.curr_step_r + 1) / 2;
        while ((end >= 0) && (ark.time[end] > freel))
            end--;
        if (end < 0) {
            double y = ark.ark_val[0] * Math.pow(10, 0.05 * (base_gain - ark.ark_us[0])) / 255.0;
            for (i = ark.num_lev - 2; i >= 0; i--) {
                int py = y_b + (int) (height * (1 - Math.pow(10, 0.05 * ark.levels[i]) * y));
                c.drawLine(x_b, py, x_b + width, py, OscProp.DACColor[i + 1]);
            }
            int py = y_b + (int) (height * (1 - y));
            c.drawLine(x_b, py, x_b + width, py, OscProp.DACColor[0]);
            return;
        }
        c.save();
        // The clip lets strokes extend oscillogram_width beyond the top and bottom of the plot.
        c.clipRect(x_b, y_b - OscProp.oscillogram_width, x_b + width, y_b + height + OscProp.oscillogram_width);

        // Two extra slots hold the neighbour point before and after the visible range, so the
        // polyline reaches both edges.
        xarr = new int[ark.num_p + 2];
        yarr = new double[ark.num_p + 2];
        float factor = 0.1f * step_x;
        i = 0;
        /** формируем точки для отображения**/
        if (beg == 0) {
            xarr[i] = 0;
            yarr[i] = ark.ark_val[i] * Math.pow(10, 0.05 * (base_gain - ark.ark_us[i])) / 255.0;
        } else {
            xarr[i] = (int) (factor * (ark.time[beg - 1] - dop.curr_begr));
            yarr[i] = ark.ark_val[beg - 1] * Math.pow(10, 0.05 * (base_gain - ark.ark_us[beg - 1])) / 255.0;
        }
        i++;
        for (int bi = beg; bi <= end; bi++, i++) {
            xarr[i] = (int) (factor * (ark.time[bi] - dop.curr_begr));
            yarr[i] = ark.ark_val[bi] * Math.pow(10, 0.05 * (base_gain - ark.ark_us[bi])) / 255.0;
        }
        if (end >= ark.num_p - 1) {
            xarr[i] = width;
            yarr[i] = ark.ark_val[ark.num_p - 1] * Math.pow(10, 0.05 * (base_gain - ark.ark_us[ark.num_p - 1])) / 255.0;
        } else {
            xarr[i] = (int) (factor * (ark.time[end + 1] - dop.curr_begr));
            yarr[i] = ark.ark_val[end + 1] * Math.pow(10, 0.05 * (base_gain - ark.ark_us[end + 1])) / 255.0;
        }
        begin_p = beg;
        end_p = end;
        // From here end holds the number of path points, i+1.
        end = i + 1;
        Paint textPaint = new Paint(OscProp.TextColor);
        for (i = ark.num_lev - 2; i >= 0; i--) {
            curr_path.reset();
            curr_path.moveTo(x_b + xarr[0], y_b + (int) (height * (1 - yarr[0] * Math.pow(10, 0.05 * ark.levels[i]))));
            for (int ki = 1; ki < end; ki++)
                curr_path.lineTo(x_b + xarr[ki], y_b + (int) (height * (1 - yarr[ki] * Math.pow(10, 0.05 * ark.levels[i]))));
            c.drawPath(curr_path, OscProp.DACColor[i + 1]);
            /** вывод площади**/
            if ((ark.ark_area_on != 0) && (ark.levels[i] < ark.ark_max_area_db)) {
                textPaint.setColor(OscProp.DACColor[i + 1].getColor());
                // ark_area_mm2 is kept in hundredths and scaled by the level ratio; for example,
                // 250 at -6 dB shows 1.25.
                c.drawText(String.format(Locale.US, "%.2f", (float) (0.01 * ark.ark_area_mm2 * Math.pow(10, 0.05 * ark.levels[i]))) + " " + s_mm2, x_b + xarr[1] - OscProp.frame_width, y_b + (int) (height * (1 - yarr[1] * Math.pow(10, 0.05 * ark.levels[i]))) - OscProp.textDisplY, textPaint);
            }
        }
        curr_path.reset();
        curr_path.moveTo(x_b + xarr[0], y_b + (int) (height * (1 - yarr[0])));
        for (int ki = 1; ki < end; ki++)
            curr_path.lineTo(x_b + xarr[ki], y_b + (int) (height * (1 - yarr[ki])));
        c.drawPath(curr_path, OscProp.DACColor[0]);
        if (ark.ark_area_on != 0) {
            textPaint.setColor(OscProp.DACColor[0].getColor());
            c.drawText(String.format(Locale.US, "%.2f", 0.01f * ark.ark_area_mm2) + " " + s_mm2, x_b + xarr[1] - OscProp.frame_width, y_b + (int) (height * (1 - yarr[1])) - OscProp.textDisplY, textPaint);
        }
        if (dac_editing) {
            // Markers skip xarr[0], which is the point before the window; the point whose index
            // equals curr_p is highlighted.
            for (i = 0; i <= (end_p - begin_p); i++)
                PlotARKPoint(c, x_b + xarr[i + 1], y_b + (int) (height * (1 - yarr[i + 1])), (i + begin_p == ark.curr_p));
        }
        c.restore();
    }

    /** функция отрисовки DGS кривых **/
    void PlotDGS(Canvas c, DeviceParams gg, DGSPlotData dgs_data[]) {
        int begin_p;
        float cbase = 255;
        int dgs_level;
        boolean startFL = false;
        float factor = plot_y_step;
        int j;
        DeviceParams.par_dgs_t dgs = gg.par_dop.dgs;
        if ((dgs.dgs_on != 1) || (dgs.dgs_calibrated != 1)) return;
        Paint textPaint = new Paint(OscProp.TextColor);
        String disps;
        // Levels are drawn from 2 down to 0, so level 0 ends up on top.
        for (dgs_level = 2; dgs_level >= 0; dgs_level--) {
            begin_p = (int) dgs_data[dgs_level].begin_offset;
            // A begin_offset of 255 or more means this level has no curve.
            if (begin_p < 255) {
                startFL = true;
                curr_path.reset();
                // DGS values above 255 are off scale and break the path. Leaving the scale runs a
                // line to the top edge; re-entering starts from the top edge one sample earlier.
                if (dgs_data[dgs_level].DGS[begin_p] <= cbase)
                    curr_path.moveTo(x_b + plot_x_step * begin_p, y_b + height - factor * dgs_data[dgs_level].DGS[begin_p]);
                else startFL = false;
                for (j = begin_p + 1; j < 256; j++) {
                    if (dgs_data[dgs_level].DGS[j] <= cbase) {
                        if (startFL) curr_path.lineTo(x_b + plot_x_step * j, y_b + height - factor * dgs_data[dgs_level].DGS[j]);
                        else {
                            curr_path.moveTo(x_b + plot_x_step * j - plot_x_step, y_b);
                            curr_path.lineTo(x_b + plot_x_step * j, y_b + height - factor * dgs_data[dgs_level].DGS[j]);
                        }
                        startFL = true;
                    } else if (startFL) {
                        curr_path.lineTo(x_b + plot_x_step * j, y_b);
                        c.drawPath(curr_path, OscProp.DACColor[dgs_level]);
                        curr_path.reset();
                        startFL = false;
                    }
                }
                if (startFL) {
                    c.drawPath(curr_path, OscProp.DACColor[dgs_level]);
                    curr_path.reset();
                }
                if (dgs_data[dgs_level].is_area_curve) disps = String.format("%.1f", dgs_data[dgs_level].value) + " " + s_mm2;
                else disps = String.format("%.0f", dgs_data[dgs_level].value) + " " + s_dB;
                textPaint.setColor(OscProp.StrobColor[dgs_level].getColor());
                // The left label needs at least 50 samples after the start and an on-scale start
                // value. The right label sits at sample 255 and higher, at three times textDisplY.
                if ((dgs_data[dgs_level].begin_offset + 50 < 256) && (dgs_data[dgs_level].DGS[begin_p] < 256)) {
                    int textY = y_b + height - (int) (factor * dgs_data[dgs_level].DGS[begin_p]) - OscProp.textDisplY * 2;
                    if (textY > y_b)
                        c.drawText(disps, x_b + (int) (plot_x_step * begin_p) + OscProp.frame_width, textY, textPaint);
                }
                int textY = y_b + height - (int) (factor * dgs_data[dgs_level].DGS[255]) - OscProp.textDisplY * 3;
                if (textY > y_b)
                    c.drawText(disps, x_b + (int) (plot_x_step * 255.0f) - OscProp.frame_width, textY, textPaint);
            }
        }
    }

    /**
     * Функции отрисовки вспомогательных зон
     * ***************************************************************************************************************************
     */
    /** отрисовка линии толщины **/
    void PlotThickLine(Canvas c, float base_step, float scale_h, DeviceParams.par_dop_t dop, DeviceParams.par_us_t us) {
        float zlen, dt;
        // Both values are scaled by 0.1 (1.0e-3*100); for example, thick_val 250 gives 25.
        float thick = dop.thick.thick_val * (1.0e-3f * 100.0f);
        // A near-zero thickness or scale would divide by zero below, or give a dt of zero so the
        // zigzag loop never ends.
        if ((Math.abs(thick) < 1.0e-3f) || (Math.abs(scale_h) < 1.0e-3f))
            return;
        c.save();
        c.clipRect(x_b, y_b - OscProp.oscillogram_width, x_b + width, y_b + height + OscProp.oscillogram_width);
        float beg = (float) dop.curr_begr * (1.0e-3f * 100.0f);
        float scx = base_step;
        int level = 1;
        if (dop.rej_osc == 0) scx *= 40.0f;
        // This is the round-trip time through the thickness. The zigzag alternates between y_b and
        // a third of the height every dt pixels.
        zlen = thick * 2000.0f / (us.cc * scale_h);
        beg = scx * ((float) us.t_pr * 0.02f - beg);
        dt = scx * zlen;
        if (beg > 0.0f) {
            // The start is past the right edge, so nothing is drawn, but the saved canvas state
            // still has to be restored.
            if (beg >= width) {
                c.restore();
                return;
            }
            curr_path.reset();
            curr_path.moveTo(x_b + beg, y_b);
            while (beg < width) {
                beg += dt;
                curr_path.lineTo(x_b + beg, y_b + level * height / 3);
                level ^= 1;
            }
            c.drawPath(curr_path, OscProp.ThickLineColor);
        } else {
            // The start lies left of the window, so whole periods of 2*dt are skipped. The path
            // then begins less than one period before the left edge and the zigzag keeps its
            // phase. For example, beg=-130 and dt=30 give k=2 and beg=-10.
            int k = (int) (-beg / (2 * dt));
            beg += 2 * k * dt;
            curr_path.reset();
            curr_path.moveTo(x_b + beg, y_b);
            while (beg < width) {
                beg += dt;
                curr_path.lineTo(x_b + beg, y_b + level * height / 3);
                level ^= 1;
            }
            c.drawPath(curr_path, OscProp.ThickLineColor);
        }
        c.restore();
    }

    /** вывод оцифровки бегунка **/
    protected void PlotBEhoTimeSignature(Canvas c, DeviceParams gg, float scx) {
        int j, p, deg, mcd;
        float dy, dcounter, mark;
        float factor = gg.par_dop.curr_begr;
        float zbeg = scx;
        double ff;
        factor = factor * 0.1f;
        zbeg = zbeg / b_eho_height;
        // With rej_osc 0 the span is fixed at 6.4 units over the echogram height instead of using
        // scx.
        if (gg.par_dop.rej_osc == 0) zbeg = 6.4f / b_eho_height;
        DeviceParams.par_us_t us = gg.par_trk.takts[gg.par_dop.curr_tact].uss[gg.par_dop.curr_us];
        // Mode 0 labels time minus the probe delay, mode 1 gives Y through cos, and mode 2 gives X
        // through sin less x_offs. A zero cos or sin gives no scale, so nothing is drawn.
        switch (gg.par_dop.axis_x_mode) {
            case 0:
                factor -= (float) us.t_pr * 0.02f;
                break;
            case 1:
                if (gg.curr_cos_alpha == 0.0f) return;
                scx = 0.5f * gg.curr_cos_alpha * zbeg * 1.0e-3f;
                zbeg = us.cc * scx;
                scx = (0.5f * factor - (float) us.t_pr * 0.01f);
                factor = us.cc * (gg.curr_cos_alpha * scx * 1.0e-3f);
                break;
            case 2:
                if (gg.curr_sin_alpha == 0.0f) return;
                scx = 0.5f * gg.curr_sin_alpha * zbeg * 1.0e-3f;
                zbeg = us.cc * scx;
                scx = (0.5f * factor - (float) us.t_pr * 0.01f);
                factor = gg.curr_sin_alpha * scx * 1.0e-3f * us.cc - us.x_offs * (1.0e-3f * 100.0f);
                break;
        }


        // The grid step is 1, 2 or 5 times a power of ten, chosen from the value spanned by y_step
        // pixels; 0.301 and 0.699 are log10 of 2 and 5. For example, 37 units gives log 1.568, deg
        // 1 and fraction 0.568, so mcd=20.
        ff = Math.log10(y_step * zbeg);
        if (ff > 0.0) {
            deg = (int) ff;
            ff -= (float) deg;
            if (ff > 0.699) mcd = 5;
            else if (ff > 0.301) mcd = 2;
            else mcd = 1;
            for (j = 0; j < deg; j++) mcd *= 10;
            // шаг сетки в пикселях
            scx = mcd / zbeg;
            // p becomes the first multiple of mcd that is not below factor.
            p = (int) (factor / mcd) * mcd;
            dy = (float) p - factor;
            dy = dy / zbeg;
            if (dy < 0) {
                p += mcd;
                dy += scx;
            }
            dy += y_b;
            // The counter starts full, so the first non-negative line gets a label. After that, a
            // label needs y_sign_step pixels since the previous one. Negative values get plain
            // lines and do not advance the counter.
            dcounter = OscProp.y_sign_step;
            while (dy < y_b + b_eho_height) {
                if (p >= 0) {
                    if (dcounter >= OscProp.y_sign_step) {
                        OutFrameText(c, String.format("%d", p), x_b, (int) (OscProp.frame_width / 2 + dy), OscProp.frame_width, OscProp.frame_width);
                        c.drawLine(x_b - 5, dy, x_b + b_eho_width, dy, OscProp.GridColor);
                        dcounter = 0;
                    } else c.drawLine(x_b, dy, x_b + b_eho_width, dy, OscProp.GridColor);
                    dcounter += scx;
                } else c.drawLine(x_b, dy, x_b + b_eho_width, dy, OscProp.GridColor);
                p += mcd;
                dy += scx;
            }
        } else if (ff > -1) {
            ff += 1.0;
            if (ff > 0.699) mcd = 5;
            else if (ff > 0.301) mcd = 2;
            else mcd = 1;
            // шаг сетки в пикселях
            scx = mcd * 0.1f / zbeg;
            dcounter = OscProp.y_sign_step;
            mark = (float) ((int) (factor / (mcd * 0.1f) + 0.99999f)) * (mcd * 0.1f);
            dy = mark - factor;
            dy = dy / zbeg;
            dy += y_b;
            while (dy < y_b + b_eho_height) {
                if (mark >= 0.0f) {
                    if (dcounter >= OscProp.y_sign_step) {
                        OutFrameText(c, String.format(Locale.US, "%.1f", mark), x_b, (int) (OscProp.frame_width / 2 + dy), OscProp.frame_width, OscProp.frame_width);
                        c.drawLine(x_b - 5, dy, x_b + b_eho_width, dy, OscProp.GridColor);
                        dcounter = 0;
                    } else c.drawLine(x_b, dy, x_b + b_eho_width, dy, OscProp.GridColor);
                    dcounter += scx;
                } else c.drawLine(x_b, dy, x_b + b_eho_width, dy, OscProp.GridColor);

                mark += mcd * 0.1f;
                dy += scx;
            }
        }


        switch (gg.par_dop.axis_x_mode) {
            case 0:
                c.drawText(s_mks, x_b, OscProp.frame_width / 2 + OscProp.textDisplY, OscProp.TextColor);
                break;
            case 1:
                c.drawText("Y, " + s_mm, x_b, OscProp.frame_width / 2 + OscProp.textDisplY, OscProp.TextColor);
                break;
            case 2:
                c.drawText("X, " + s_mm, x_b, OscProp.frame_width / 2 + OscProp.textDisplY, OscProp.TextColor);
                break;
        }
    }

    /**  отрисовка строб на эхограмме БЕГУНКА  **/
    protected void PlotBEhoStrob(Canvas c, int stid, float scx, float t1, float t2, float pos, int d, boolean focus /** включен ли **/) {
        int y1, y2;
        boolean flag = true;
        // If the strobe starts above the top and its end is more than 2 px down, it is cut at 2 px
        // and an arrow is drawn. Otherwise it lies wholly outside, and only a double arrow is
        // drawn.
        if (t1 < 0) {
            if (t2 * scx > 2) {
                t1 = 2.0f / scx;
                PlotBEhoStrobArrow(c, stid, pos + 0.5f, y_b, true);
            } else {
                PlotBEhoStrobArrow(c, stid, pos + 0.5f, y_b, true);
                PlotBEhoStrobArrow(c, stid, pos + 0.5f, y_b + 6, true);
                flag = false;
            }
        }
        // The bottom edge is handled the same way, measured from b_eho_height.
        if (t2 * scx > b_eho_height) {
            if (t1 * scx < b_eho_height - 2) {
                t2 = (b_eho_height - 2) / scx;
                PlotBEhoStrobArrow(c, stid, pos + 0.5f, y_b + b_eho_height, false);
            } else {
                PlotBEhoStrobArrow(c, stid, pos + 0.5f, y_b + b_eho_height, false);
                PlotBEhoStrobArrow(c, stid, pos + 0.5f, y_b + b_eho_height - 6, false);
                flag = false;
            }
        }
        if (flag) {
            y1 = (int) (y_b + t1 * scx);
            y2 = (int) (y_b + t2 * scx);
            // The bar is d wide, to the left of pos. With focus on, ticks run from 2d left to d
            // right at both ends.
            c.drawRect(new Rect((int) (pos) - d, y1, (int) (pos), y2), OscProp.StrobColor[stid]);
            if (focus) {
                c.drawLine((int) (pos) - d * 2, y1, (int) (pos) + d, y1, OscProp.StrobColor[stid]);
                c.drawLine((int) (pos) - d * 2, y2, (int) (pos) + d, y2, OscProp.StrobColor[stid]);
            }
        }
    }

    /** отрисовка стрелок на эхограмме **/
    protected void PlotBEhoStrobArrow(Canvas c, int stid, float x, float y, boolean up) {
        if (up) {
            c.drawLine(x, y, x - 10, y + 10, OscProp.StrobColor[stid]);
            c.drawLine(x, y, x + 10, y + 10, OscProp.StrobColor[stid]);
        } else {
            c.drawLine(x, y, x - 10, y - 10, OscProp.StrobColor[stid]);
            c.drawLine(x, y, x + 10, y - 10, OscProp.StrobColor[stid]);
        }
    }


    /** функции пересчета расстояния в пикселях в величины параметров **/
    /** по вертикали **/
    public int CalculateVerticalDist(DeviceParams.par_dop_t dop, DeviceParams.par_us_t us, int mode, float val) {
        switch (mode) {
            case 2: /** ВРЧ **/
                if ((dop.rej_osc == 0) || (us.vrch.on_vrch == 0)) return 0;
                // This converts pixels to dB: the full height is 84 dB, or 2*(84-kus) in relative
                // mode. For example, height 420 and val 105 give 21 dB in absolute mode.
                if (vrch_relative_mode) return (int) ((val * 2.0f * (84 - us.kus) / (float) height));
                else return (int) ((val * 84.0f / (float) height));
            case 1:
            case 3:
                if (dop.rej_osc == 0) return 0;
                return (int) (val / (float) plot_y_step);
        }
        return 0;
    }

    /** по горизонтали **/
    public int CalculateHorisontalDist(DeviceParams.par_dop_t dop, DeviceParams.par_us_t us, int mode, float val) {
        switch (mode) {
            case 2: /** ВРЧ **/
                if ((dop.rej_osc == 0) || (us.vrch.on_vrch == 0)) return 0;
                // The full width is 256*(curr_step_r+1) samples; VRCH uses 0.05 of that per width,
                // and modes 1 and 3 use 0.5. For example, curr_step_r 1, width 512 and val 100
                // give 50 in mode 1.
                return (int) ((val * (dop.curr_step_r + 1) * 256 * 0.05f / (float) width));
            case 1:
                if (dop.rej_osc == 0) return 0;
                return (int) ((val * (dop.curr_step_r + 1) * 256 * 0.5f / (float) width));
            case 3:
                if (dop.rej_osc == 0) return 0;
                return (int) ((val * (dop.curr_step_r + 1) * 256 * 0.5f / (float) width));
        }
        return 0;
    }

    /** проверка - находится ли ТОЧКА в таких-то границах **/
    boolean IsInsideStrob(float left, float right, float offs, float x, float y) {
        // left and right are offsets from x_b, while offs is absolute; the box is widened by
        // pick_areaDim on every side.
        if ((x >= x_b + left - pick_areaDim) && (x <= x_b + right + pick_areaDim) && (y >= offs - pick_areaDim) && (y <= offs + pick_areaDim))
            return true;
        return false;
    }

}
