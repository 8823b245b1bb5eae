package com.syvador.velograph_ii;

import android.graphics.Canvas;
import android.graphics.Rect;
import java.util.Locale;

/**
 * Draws axis labels, grid lines and strobes. OscProp, x_b, y_b, width, height, x_step and y_step
 * must be set before any plot call.
 */
public class EhogrammPlotter {

    protected EhogramProperties OscProp = null;

    protected int width = 0;
    protected int height = 0;

    /**
     * Top-left corner of the plot area in pixels; lines run from y_b down to y_b + height.
     */
    protected int x_b;
    protected int y_b;

    /**
     * Pixels per grid column and per grid row.
     */
    protected float x_step;
    protected float y_step;

    public String s_mm;
    public String s_mks;
    public String s_dB;


    protected void PlotVerticalSignature(Canvas canvas, boolean top_signature) {
        float y;
        int i;
        // n is grid rows per label and is at least 1 unless y_sign_step / y_step is negative. The
        // check below keeps the division by n and the step nonzero.
        int n = (int) (OscProp.y_sign_step / y_step) + 1;
        if(n == 0) {
            n = 1;
        }

        int count = OscProp.row_number / n;
        // Percent per label. Example: row_number 10, n 2 gives proc_val 20, count 5, labels 0, 20
        // ... 100 from the bottom up.
        float proc_val =  n * 100.0f / OscProp.row_number;

        // The 0.5 makes the (int) cast round to nearest.
        float rv = (float)0.5;
        y = y_b + OscProp.frame_width/2  + height;
        // Drops the bottom "0" label and starts one label step up, so one label fewer.
        if(!top_signature) {
            rv += proc_val;
            y -= (n * y_step);
            count--;
        }

        for (i = 0; i <= count; i++) {
            // out axis_y text:
            String text = String.format("%d", (int) rv);
            OutAxisYText(canvas, text, x_b , (int) y, OscProp.frame_width, OscProp.frame_width);

            // next point:
            rv += proc_val;
            y -= (n * y_step);
        }

        // show % sign
        y = OscProp.frame_width/2 + OscProp.textDisplY;
        if(!AxisYLabelHidden(y))
            canvas.drawText("%", x_b, y, OscProp.TextColor);
    }

    void PlotLogarithmicVerticalSignature(Canvas canvas, char attenuator) {
        float y;
        int i;

        // Zero attenuator would divide by zero in every label.
        if(attenuator == 0) {
            return;
        }

        int n = (int) (OscProp.y_sign_step / y_step) + 1;
        if(n == 0) {
            n = 1;
        }

        int count = OscProp.row_number / n;
        // Labels span 0..255 over the full height.
        float proc_val =  n * 255.0f / OscProp.row_number;

        float rv = (float)0.0f;
        y = y_b + OscProp.frame_width/2 + height;

        // Bottom label is the gain of the attenuator alone. Example: attenuator 1 gives "0".
        String text = String.format("%d", (int) (20.0 * Math.log10(1.0 / attenuator)));
        OutAxisYText(canvas, text, x_b , (int) y, OscProp.frame_width, OscProp.frame_width);

        for (i = 1; i <= count; i++) {
            // next point:
            rv += proc_val;
            y -= (n * y_step);

            double d = 20 * Math.log10(rv/(float)attenuator);
            double a = Math.abs(d);

            // out axis_y text:
            double round;
            if(a <= 9.9) {
                round = d;
                text = String.format(Locale.US, "%.1f", round);
            }
            else if(a < 10.0) {
                if(d > 0) {
                    text = String.format("9.9");
                }
                else {
                    text = String.format("-9.9");
                }
            }
            else {
                round = (int)d;
                text = String.format("%d", (int)round);
            }

            OutAxisYText(canvas, text, x_b , (int) y, OscProp.frame_width, OscProp.frame_width);
        }

        // show db sign
        y = OscProp.frame_width/2 + OscProp.textDisplY;
        if(!AxisYLabelHidden(y))
            canvas.drawText(s_dB, x_b, y, OscProp.TextColor);
    }

    void PlotNegLogarithmicVerticalSignature(Canvas canvas) {
        float y;
        int i;

        int n = (int) (OscProp.y_sign_step / y_step) + 1;
        if(n == 0) {
            n = 1;
        }

        int count = OscProp.row_number / n;
        float proc_val =  n * 255.0f / OscProp.row_number;

        float rv = (float)0.0f;
        y = y_b + OscProp.frame_width/2 + height;

        // About 48.13; the bottom label prints "48".
        double max_db = 20.0 * Math.log10(255.0);
        String text = String.format("%d", (int) max_db);
        OutAxisYText(canvas, text, x_b , (int) y, OscProp.frame_width, OscProp.frame_width);

        for (i = 1; i <= count; i++) {
            // next point:
            rv += proc_val;
            y -= (n * y_step);

            // Label is max_db divided by the running level, so it falls as the level rises.
            double d = max_db / rv;
            double a = Math.abs(d);

            // out axis_y text:
            double round;
            if(a <= 9.9) {
                round = d;
                text = String.format(Locale.US, "%.1f", round);
            }
            else if(a < 10.0) {
                if(d > 0) {
                    text = String.format("9.9");
                }
                else {
                    text = String.format("-9.9");
                }
            }
            else {
                round = (int)d;
                text = String.format("%d", (int)round);
            }

            OutAxisYText(canvas, text, x_b , (int) y, OscProp.frame_width, OscProp.frame_width);
        }

        // show db sign
        y = OscProp.frame_width/2 + OscProp.textDisplY;
        if(!AxisYLabelHidden(y))
            canvas.drawText(s_dB, x_b, y, OscProp.TextColor);
    }

    protected void PlotHorizontalSignature(Canvas canvas, DeviceParams par, float left_pel) {
        float x;
        boolean grid_has_fixed = false;
        boolean scale_found = true;
        int i, num_s;
        float u_step = 1.0f;
        int u_power = 0;
        int u, su2, su = 0;

        // x_begin, mks
        float x_begin = par.par_dop.curr_begr * 0.1f;
        // length (u - value)
        float x_lengr = left_pel / width;
        // With rej_osc 0 the span is 6.4 over the width, whatever left_pel is.
        if (par.par_dop.rej_osc == 0) x_lengr = 6.4f / width;

        DeviceParams.par_us_t us = par.par_trk.takts[par.par_dop.curr_tact].uss[par.par_dop.curr_us];

        switch (par.par_dop.axis_x_mode) {
            case 0: // time
                x_begin -= 0.02f * us.t_pr;
                break;
            case 1: // Y
                // angle:
                if(par.curr_cos_alpha == 0) return;

                // length:
                x_lengr = us.cc * (par.curr_cos_alpha * 0.5f * x_lengr * 0.001f);

                // x_begin, mm
                x_begin = par.curr_cos_alpha * (0.5f * x_begin - 0.01f * us.t_pr) * 0.001f * us.cc;

                // Fixed thickness grid is used only in Y mode with thickness on.
                grid_has_fixed = (par.par_dop.thick.on_thick == 1);
                break;
            case 2: // X
                // angle:
                if(par.curr_sin_alpha == 0) return;

                // length:
                x_lengr = us.cc * (par.curr_sin_alpha * 0.5f * x_lengr * 0.001f);

                // x_begin, mm
                x_begin = par.curr_sin_alpha * (0.5f * x_begin - 0.01f * us.t_pr) * 0.001f * us.cc;
                // Only X mode shifts by x_offs.
                x_begin -= (0.1f * us.x_offs);
                break;
        }

        // define scale step
        double a = Math.log10(x_step * x_lengr);

        // Fractional part of the log picks a 1-2-5 step: above log10(5) gives 5, above log10(2)
        // gives 2. Example: 37 units per cell gives a = 1.568, u_power = 1, fraction 0.568, so su
        // = 2 * 10 = 20.
        if (a > 0.0) {
            u_power = (int) a;
            a -= u_power;
            if (a > 0.699) {
                su2 = 5;
            } else if (a > 0.301) {
                su2 = 2;
            } else {
                su2 = 1;
            }
            // 10 ^ u_power
            u = 1;
            for (i = 0; i < u_power; i++)
                u *= 10;

            su = su2 * u;
            u_step = su;
        } else if (a > -1){
            u_power = -1;
            a ++;
            if (a > 0.699) {
                u_step = 0.5f;
            } else if (a > 0.301) {
                u_step = 0.2f;
            } else {
                u_step = 0.1f;
            }
        } else {
            // scale too small: only the unit label is drawn
            scale_found = false;
        }

        if (scale_found) {
            // define x_step_pel_u
            float x_step_pel_u = u_step / x_lengr;
            float div_pro_step = x_step_pel_u;

            // out full scale labels
            if(grid_has_fixed)
            {
                float grid_x_beg = x_begin/x_lengr;
                float x_lengr_step = par.par_dop.thick.thick_val * 0.1f;
                float x_lengr_step_pel = x_lengr_step /x_lengr;
                float thick_step = 2 * x_lengr_step_pel;

                // m is the number of u_step subdivisions in one thickness step. Both inner loops
                // draw m of them, leftward and rightward, from each fixed line.
                int m = (int) (x_lengr_step_pel / div_pro_step);
                // first fixed grid line: even number of thickness steps
                float thick_num = (int) (-grid_x_beg / thick_step) * 2;
                float f = x_b + thick_num * x_lengr_step_pel - grid_x_beg;

                // When one subdivision is wider than a thickness step, fixed lines are skipped so
                // the stride covers at least one subdivision.
                if (div_pro_step > x_lengr_step_pel)
                    num_s = ((int)(div_pro_step / x_lengr_step_pel)) + 1;
                else
                    num_s = 1;

                float x2, fa;
                float val = thick_num * x_lengr_step;
                float rval, va;

                // Runs one thickness step past width, so subdivisions drawn leftward from a line
                // just beyond the edge still appear.
                for(; f < (width + x_lengr_step_pel); f += thick_step * num_s)
                {
                    // signature of 0.0:
                    if((f >= x_b) && (f <= (width + x_b)))
                    {
                        // vertical line
                        canvas.drawLine(f, y_b, f, y_b + height + 5, OscProp.GridColor);

                        if(val >= 0.0) {
                            // signature text
                            String text = String.format(Locale.US, "%.1f", val);
                            OutFrameText(canvas, text, OscProp.frame_width / 2 + (int) f,
                                    y_b + height + OscProp.frame_width,
                                    OscProp.frame_width, OscProp.frame_width);

                            text = "0";
                            OutFrameText(canvas, text, OscProp.frame_width / 2 + (int) f,
                                    y_b, OscProp.frame_width, OscProp.frame_width);
                        }
                    }

                    va = val - u_step;
                    x2 = f - x_step_pel_u;
                    fa = x_step_pel_u;

                    for (i = 0; i < m; i++, x2 -= x_step_pel_u, fa += x_step_pel_u, va -= u_step) {
                        // Moving left, nothing further can be visible once x_b is reached. Points
                        // beyond the right edge are only skipped.
                        if (x2 <= x_b)
                            break;
                        if (x2 >= (x_b + width))
                            continue;
                        if (fa >= OscProp.x_sign_step) {
                            if(va >= 0.0) {
                                // signature text
                                String text = String.format(Locale.US, "%.1f", va);
                                OutFrameText(canvas, text, OscProp.frame_width / 2 + (int) x2,
                                        y_b + height + OscProp.frame_width,
                                        OscProp.frame_width, OscProp.frame_width);

                                // The top row shows distance from the fixed line, which itself is
                                // labelled "0"; the bottom row shows the absolute value.
                                if (u_power >= 0)
                                    text = Integer.toString((i + 1) * su);
                                else
                                    text = String.format(Locale.US, "%.1f", (i + 1) * u_step);
                                OutFrameText(canvas, text, OscProp.frame_width / 2 + (int) x2,
                                        y_b, OscProp.frame_width, OscProp.frame_width);
                            }

                            // vertical line
                            canvas.drawLine(x2, y_b, x2, y_b + height + 5, OscProp.GridColor);
                            fa = 0.0f;
                        } else {
                            // vertical line
                            canvas.drawLine(x2, y_b, x2, y_b + height, OscProp.GridColor);
                        }
                    }
                    for (x2 = f + x_step_pel_u, fa = x_step_pel_u, rval = val + u_step, i = 0; (i < m) && (x2 < (x_b + width)); rval += u_step, i++, x2 += x_step_pel_u, fa += x_step_pel_u) {
                        if (x2 <= x_b)
                            continue;
                        if (fa >= OscProp.x_sign_step) {
                            // The last rightward subdivision (i == m - 1) never gets labels, only
                            // a line.
                            if(rval >= 0.0 && i < (m - 1)) {
                                // signature text
                                String text = String.format(Locale.US, "%.1f", rval);
                                OutFrameText(canvas, text, OscProp.frame_width / 2 + (int) x2,
                                        y_b + height + OscProp.frame_width,
                                        OscProp.frame_width, OscProp.frame_width);

                                if (u_power >= 0)
                                    text = Integer.toString((i + 1) * su);
                                else
                                    text = String.format(Locale.US, "%.1f", (i + 1) * u_step);
                                OutFrameText(canvas, text, OscProp.frame_width / 2 + (int) x2,
                                        y_b, OscProp.frame_width, OscProp.frame_width);
                            }

                            // vertical line
                            canvas.drawLine(x2, y_b, x2, y_b + height + 5, OscProp.GridColor);
                            fa = 0.0f;
                        } else {
                            // vertical line
                            canvas.drawLine(x2, y_b, x2, y_b + height, OscProp.GridColor);
                        }
                    }
                    val += x_lengr_step * 2 * num_s;
                }
            }
            else
            {
                if(u_power >= 0) {
                    // smallest integer:
                    int smallest_val = (int) (x_begin / u_step) * su;
                    float smallest_pos = (smallest_val - x_begin) / x_lengr;

                    if (smallest_pos < 0.0f) {
                        smallest_pos += x_step_pel_u;
                        smallest_val += su;
                    }

                    // Starting at x_sign_step labels the first non-negative line. After that a
                    // label needs at least x_sign_step pixels since the last one. Negative values
                    // get an unlabelled line and do not advance the counter.
                    float last_drawed_level = OscProp.x_sign_step;

                    for (x = x_b + smallest_pos; x < x_b + width; x += x_step_pel_u, smallest_val += su) {
                        // out full scale labels
                        if (smallest_val >= 0) {
                            if (last_drawed_level >= OscProp.x_sign_step) {
                                // signature text
                                OutFrameText(canvas, String.format("%d", smallest_val),
                                        OscProp.frame_width / 2 + (int) x, y_b + height + OscProp.frame_width,
                                        OscProp.frame_width, OscProp.frame_width);
                                // vertical line
                                canvas.drawLine(x, y_b, x, y_b + height + 5, OscProp.GridColor);

                                last_drawed_level = 0.0f;
                            } else {
                                // vertical line
                                canvas.drawLine(x, y_b, x, y_b + height, OscProp.GridColor);
                            }
                            last_drawed_level += x_step_pel_u;
                        } else {
                            // vertical line
                            canvas.drawLine(x, y_b, x, y_b + height, OscProp.GridColor);
                        }
                    }
                }
                else
                {
                    // smallest value rounded up to the step:
                    float signature_val = (int) (x_begin / u_step + 0.99999f) * u_step;
                    float last_drawed_level = OscProp.x_sign_step;

                    // out full scale labels
                    x = (signature_val - x_begin) / x_lengr + x_b;
                    for (; x < x_b + width; x += x_step_pel_u, signature_val += u_step) {
                        if (signature_val >= 0.0f) {
                            if (last_drawed_level >= OscProp.x_sign_step) {
                                // signature text
                                OutFrameText(canvas, String.format(Locale.US, "%.1f", signature_val),
                                        OscProp.frame_width / 2 + (int) x, y_b + height + OscProp.frame_width,
                                        OscProp.frame_width, OscProp.frame_width);

                                // vertical line
                                canvas.drawLine(x, y_b, x, y_b + height + 5, OscProp.GridColor);
                                last_drawed_level = 0.0f;
                            } else {
                                // vertical line
                                canvas.drawLine(x, y_b, x, y_b + height, OscProp.GridColor);
                            }
                            last_drawed_level += x_step_pel_u;
                        } else {
                            // vertical line
                            canvas.drawLine(x, y_b, x, y_b + height, OscProp.GridColor);
                        }
                    }
                }
            }
        }


        switch (par.par_dop.axis_x_mode) {
            case 0: // time
                canvas.drawText(s_mks, x_b + width + OscProp.frame_width/2,
                        y_b + height + OscProp.textDisplY, OscProp.TextColor);
                break;
            case 1: // Y
                canvas.drawText("Y", x_b + width + OscProp.frame_width/2,
                        y_b + height - 0.5f * OscProp.frame_width + OscProp.textDisplY, OscProp.TextColor);
                canvas.drawText(s_mm, x_b + width + OscProp.frame_width/2,
                        y_b + height + OscProp.textDisplY, OscProp.TextColor);
                break;
            case 2: // X
                canvas.drawText("X", x_b + width + OscProp.frame_width/2,
                        y_b + height - 0.5f * OscProp.frame_width + OscProp.textDisplY, OscProp.TextColor);
                canvas.drawText(s_mm, x_b + width + OscProp.frame_width/2,
                        y_b + height + OscProp.textDisplY, OscProp.TextColor);
                break;
        }
    }


    /**
     * Strobe ends are in units scaled by x_scale to pixels from x_b. row must index StrobColor and
     * StrobDachColor.
     */
    protected void PlotStrob(Canvas canvas, int row, float x_scale, float strob_left_pel, float strob_right_pel,
                             float y, byte up_down, int thickness, boolean show_dogs) {
        boolean draw = true;
        float left = strob_left_pel;
        float right = strob_right_pel;

        // left limit
        if (left < 0.0f) {
            // Left end off-screen: clamp to 2 px and mark with one arrow. If the whole strobe is
            // off the left, a double arrow replaces it.
            if (right * x_scale > 2.0f) {
                left = 2.0f / x_scale;
                PlotStrobArrow(canvas, row, x_b, y + 0.5f, true);
            }
            else
            {
                PlotStrobArrow(canvas, row, x_b, y + 0.5f, true);
                PlotStrobArrow(canvas, row, x_b + 6, y + 0.5f, true);
                draw = false;
            }
        }

        // right limit
        if (right * x_scale > width) {
            // Uses left as already clamped. A strobe entirely past the right edge gets a double
            // arrow and is not drawn.
            if (left * x_scale < (width - 2)) {
                right = (width - 2) / x_scale;
                PlotStrobArrow(canvas, row, x_b + width, y + 0.5f, false);
            }
            else
            {
                PlotStrobArrow(canvas, row, x_b + width, y + 0.5f, false);
                PlotStrobArrow(canvas, row, x_b + width - 6, y + 0.5f, false);
                draw = false;
            }
        }

        if (draw) {
            int y_pos = (int) (y);
            int l = (int) (x_b + x_scale * left);
            int r = (int) (x_b + x_scale * right);

            // out main strob
            Rect rect = new Rect(l, y_pos, r, y_pos + thickness);
            canvas.drawRect(rect, OscProp.StrobColor[row]);
            if (show_dogs) {
                // End marks extend one thickness above and below the bar.
                canvas.drawLine(l, y_pos - thickness, l, y_pos + 2*thickness, OscProp.StrobColor[row]);
                canvas.drawLine(r, y_pos - thickness, r, y_pos + 2*thickness, OscProp.StrobColor[row]);
            }

            // out verical lines:
            // top or under :
            if (up_down == 0) {
                // bottom :
                canvas.drawLine(l, y_pos, l, y_b + height, OscProp.StrobDachColor[row]);
                canvas.drawLine(r, y_pos, r, y_b + height, OscProp.StrobDachColor[row]);
            }
            else {
                canvas.drawLine(l, y_pos, l, y_b, OscProp.StrobDachColor[row]);
                canvas.drawLine(r, y_pos, r, y_b, OscProp.StrobDachColor[row]);
            }
        }
    }
}
