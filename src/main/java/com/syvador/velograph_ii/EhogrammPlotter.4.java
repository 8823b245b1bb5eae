package com.syvador.velograph_ii;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import java.util.Locale;

public class EhogrammPlotter {

    protected EhogramProperties OscProp = null;
    protected int x_b, y_b;
    protected int width = 0, height = 0;
    protected int pixmap_width;
    protected float y_step;
    protected float plot_y_step;                                  // multiplicator to plot Y value

    public EnvelopePeakProvider envelope_peak_provider;           // provider for envelope peak markers
    private final int [] peak_mk_strobe;
    private final float [] peak_mk_x;
    private final float [] peak_mk_y;
    private final int [] peak_mk_ampl;
    private final float [] peak_mk_label_x;
    private final float [] peak_mk_label_y;
    private final int [] peak_mk_group;

    // VRCh
    public boolean vrch_relative_mode;

    public boolean vrch_editing;


    public String s_dB;

    /**
     * Arrow points right when strob is true and left otherwise, with 10-pixel arms.
     */
    protected void PlotStrobArrow (Canvas canvas, int index, float x, float y, boolean strob) {
        if (strob)
        {
            canvas.drawLine(x, y, x + 10, y - 10, OscProp.StrobColor[index]);
            canvas.drawLine(x, y, x + 10, y + 10, OscProp.StrobColor[index]);
        }
        else
        {
            canvas.drawLine(x, y, x - 10, y - 10, OscProp.StrobColor[index]);
            canvas.drawLine(x, y, x - 10, y + 10, OscProp.StrobColor[index]);
        }
    }

    protected float OscTimeToX (float osc_time, float sampl_arr_dur)
    {
        // Linear time-to-pixel mapping: time 0 goes to x_b and sampl_arr_dur goes to x_b + width.
        return  x_b + width * osc_time / sampl_arr_dur;
    }

    protected void PlotStrobSignalTime (Canvas canvas, StrobData strob_data, DeviceParams.par_strb_t strob_params,
                                        char begr_mk, float sampl_arr_dur, boolean amplFilterNone, Paint paint)
    {
        // With the amplitude filter on, a strobe whose threshold is above the measured amplitude
        // is not drawn.
        if ( amplFilterNone == false && strob_params.por > strob_data.ampl ) return;
        float osc_time = TimeRawToOscTime (strob_data.time, begr_mk);
        if ( osc_time < 0 || osc_time > sampl_arr_dur ) return;
        float pic_x = OscTimeToX (osc_time, sampl_arr_dur );
        float por = (amplFilterNone ? strob_data.ampl : strob_params.por);
        // Screen y grows downward, so larger values are drawn higher above the bottom edge y_b +
        // height.
        float pic_y = y_b + height - por * plot_y_step;
        canvas.drawLine(pic_x, pic_y, pic_x, pic_y + y_b * 0.5f, paint);
    }

    protected void PlotEnvelopePeakMarkers (Canvas canvas, DeviceParams.par_us_t us_params, DeviceParams.par_dop_t dop_params,
                                            float sampl_arr_dur, boolean filterMode)
    {
        // Filter mode shows only strobe 0; otherwise at most 4 strobes. The marker arrays are
        // indexed up to end_strob - 1.
        int end_strob = (filterMode ? 1 : Math.min(us_params.num_strb, 4));
        int mk_n = 0;
        for (int strob = 0; strob < end_strob; strob++)              // for every strobe
        {
            VrchAutoPeakTracker.PeakSnapshot peak_snap = envelope_peak_provider.getValidatedEnvelopePeak(strob); // get validated envelope peak
            if (peak_snap == null) continue;                         // undefined peak
            float osc_time = TimeRawToOscTime (peak_snap.timeRaw, dop_params.curr_begr); // to local time
            if (osc_time < 0 || osc_time > sampl_arr_dur ) continue; // out of screen range
            float pic_y = y_b + height - peak_snap.maxAmplRaw * plot_y_step; // convert amplitude to pixel
            // Only the top is clipped; a marker below the bottom edge keeps its y.
            if (pic_y < y_b) pic_y = y_b;                            // clip out of screen range parts
            peak_mk_strobe [mk_n] = strob;                           // strobe index
            peak_mk_x [mk_n]      = OscTimeToX (osc_time, sampl_arr_dur); // convert time to pixel
            peak_mk_y [mk_n]      = pic_y;                           // marker point pixel y
            peak_mk_ampl [mk_n]   = peak_snap.maxAmplRaw;            // raw amplitude
            mk_n++;
        }
        if (mk_n == 0) return;                                       // no markers were defined

        int curr_strobe = (filterMode ? 0 : dop_params.curr_strob);  // filter mode uses curr_strob=0
        int curr_idx = -1;                                           // current strobe marker index by default
        for (int idx = 0; idx < mk_n; idx++)                         // for every marker
        {
            if (peak_mk_strobe [idx] == curr_strobe) curr_idx = idx; // find current strobe marker
            else
            {                                                        // not current
                // Unselected markers are drawn in this pass and the selected one afterwards, so
                // the larger selected circle sits on top.
                canvas.drawCircle (peak_mk_x [idx], peak_mk_y [idx], 7.0f, OscProp.EnvelopePeakStrobColor [peak_mk_strobe [idx]]);   // unselected marker
            }
        }
        if (curr_idx >=0)                                            // current strobe was found
            canvas.drawCircle (peak_mk_x [curr_idx], peak_mk_y [curr_idx], 10.0f, OscProp.EnvelopePeakStrobColor[peak_mk_strobe [curr_idx]]); // selected marker

        float tw = OscProp.TextColor.getTextSize();                  // text size
        float text_step = tw * 1.2f;                                 // text line step
        float text_avoid_dist = tw * 4.0f;                           // text collision threshold in pixels
        for (int idx = 0; idx < mk_n; idx++)                         // for every marker calculate label position
        {
            float sym_size = (peak_mk_strobe [idx] == curr_strobe ? 10.0f : 7.0f);   // marker symbol size
            float text_y = peak_mk_y [idx] - sym_size - tw * 0.4f;   // default text position
            // If the label would go above the plot top, it moves below the marker instead.
            if (text_y < y_b + tw) text_y = peak_mk_y [idx] + sym_size + text_step;
            float text_x = peak_mk_x [idx];
            if (text_x < x_b + tw * 2) text_x = x_b + tw * 2;
            else if (text_x > x_b + width - tw * 2) text_x = x_b + width - tw * 2;
            peak_mk_label_x [idx] = text_x;                          // corrected text x position
            peak_mk_label_y [idx] = text_y;                          // corrected text y position
            peak_mk_group [idx] = idx;                               // single marker group
        }
        // One pass only joins direct neighbours. Repeating mk_n times spreads the smallest index
        // through chains such as A near B and B near C, so every member of a chain gets the same
        // group id.
        for (int iter = 0; iter < mk_n; iter++)                      // group iterations
            for (int idx1 = 1; idx1 < mk_n; idx1++)                  // current index of possible label collision
                for (int idx0 = 0; idx0 < idx1; idx0++)              // previous index of likely label collision
                {
                    // Only the horizontal distance is checked; labels far apart vertically still
                    // join one group.
                    if (Math.abs (peak_mk_label_x [idx1] - peak_mk_label_x [idx0]) < text_avoid_dist) // text label collision likely
                    {
                        int group = Math.min (peak_mk_group [idx0], peak_mk_group [idx1]);
                        peak_mk_group [idx0] = group;
                        peak_mk_group [idx1] = group;
                    }
                }

        for (int idx0 = 0; idx0 < mk_n; idx0++)                      // for every marker group
            if (peak_mk_group [idx0] == idx0)                        // group must be started with index0
            {
                float top_y = Float.MAX_VALUE;
                int group_size = 0;
                for (int idx1 = idx0; idx1 < mk_n; idx1++)           // find group size and topmost label
                {
                    if (peak_mk_group [idx1] != idx0) continue;      // not in this group
                    group_size++;
                    if (peak_mk_label_y [idx1] < top_y) top_y = peak_mk_label_y [idx1]; // top_y
                }
                if (group_size == 1) continue;                       // nothing to modify
                float bot_y = y_b + height - tw * 0.2f;
                float max_height = text_step * (group_size - 1);     // max required group height
                // Example: tw = 20 gives text_step = 24; a group of 3 needs 48 pixels, so top_y is
                // raised until top_y + 48 stays above the bottom limit. The top clamp comes
                // second, so it wins when the plot is too short.
                if (top_y + max_height > bot_y) top_y = bot_y - max_height; // align to avoid screen bottom overflow
                if (top_y < y_b + tw) top_y = y_b + tw;              // align to eliminate screen top overflow
                int text_idx = 0;
                for (int idx1 = idx0; idx1 < mk_n; idx1++)           // for each group item
                {
                    if (peak_mk_group [idx1] != idx0) continue;      // not in this group
                    peak_mk_label_y [idx1] = top_y + text_step * text_idx;
                    text_idx++;
                }
            }

        // Strobes are shown 1-based and amplitude as a percent: a raw value of 255 prints as 100%.
        for (int idx = 0; idx < mk_n; idx++)
            canvas.drawText(String.format(Locale.US, "%d:%.0f%%", peak_mk_strobe [idx]+1, peak_mk_ampl [idx] / 2.55f), peak_mk_label_x [idx], peak_mk_label_y [idx], OscProp.TextColor);    // output label
    }

    protected float GetVRChPorog (DeviceParams.par_vrch_t p_vrch, int i, char kus) {
        if (vrch_relative_mode) {                                         // KU mode
            // 'T' equals 84, so this early return also avoids a zero divisor in 84 - kus. When
            // kus[i] is 0 the point sits at mid-height.
            return kus == 'T' ? y_b : (y_b + height * 0.5f * (1 - (float) p_vrch.kus[i] / (84 - kus)));
        }
        else {
            // Full plot height spans 84 dB. Example: kus + kus[i] = 42 puts the point at
            // mid-height, and 84 puts it at the top.
            return y_b + height * (1 - (float) (kus + p_vrch.kus[i]) / 84);
        }
    }

    void PlotVRChPoint (Canvas canvas, float x, float y) {
        canvas.drawCircle (x, y, 2, OscProp.OscillogramColor);
    }

    void PlotVRChSelectedPoint (Canvas canvas, float x, float y) {
        canvas.drawCircle (x, y, 2, OscProp.StrobColor [0]);
        canvas.drawLine(x - 6, y, x - OscProp.VRChPtCrossDim / 2, y, OscProp.StrobColor[0]);
        canvas.drawLine(x, y - 6, x, y - OscProp.VRChPtCrossDim / 2, OscProp.StrobColor[0]);
        canvas.drawLine(x + 6, y, x + OscProp.VRChPtCrossDim / 2, y, OscProp.StrobColor[0]);
        canvas.drawLine(x, y + 6, x, y + OscProp.VRChPtCrossDim / 2, OscProp.StrobColor[0]);
    }

    void PlotVRChLine (Canvas canvas, float pic_x_0, float pic_y_0, float pic_x_1, float pic_y_1, boolean edit_mode, boolean selected) {
        if (pic_y_0 < y_b + 1) {
            if (pic_y_1 < y_b + 1) {
                canvas.drawLine(pic_x_0, y_b + 1, pic_x_1, y_b + 1, OscProp.VRChColor);
            }
            else {
                // Point where the segment crosses y_b + 1. The part above the plot top is drawn
                // flat along that line.
                float x_r = pic_x_0 + (y_b + 1 - pic_y_0) / ((pic_y_1 - pic_y_0) / (pic_x_1 - pic_x_0));
                canvas.drawLine(pic_x_0, y_b + 1, x_r, y_b + 1, OscProp.VRChColor);
                canvas.drawLine(x_r, y_b + 1, pic_x_1, pic_y_1, OscProp.VRChColor);
            }
            if (edit_mode == true) {
                if (selected) PlotVRChSelectedPoint (canvas, pic_x_0, y_b + 1);
                else PlotVRChPoint (canvas, pic_x_0, y_b + 1);
            }
        }
        else {                                                                // pic_y_0 >= y_b + 1
            if (pic_y_1 < y_b + 1) {
                float x_r = pic_x_0 + (y_b + 1 - pic_y_0) / ((pic_y_1 - pic_y_0) / (pic_x_1 - pic_x_0));
                canvas.drawLine(pic_x_0, pic_y_0, x_r, y_b + 1, OscProp.VRChColor);
                canvas.drawLine (x_r, y_b + 1, pic_x_1, y_b + 1, OscProp.VRChColor);
            }
            else {
                canvas.drawLine(pic_x_0, pic_y_0, pic_x_1, pic_y_1, OscProp.VRChColor);
            }
            if (edit_mode == true) {
                if (selected) PlotVRChSelectedPoint (canvas, pic_x_0, pic_y_0);
                else PlotVRChPoint (canvas, pic_x_0, pic_y_0);
            }
        }
    }

    void PlotVRCh (Canvas canvas, final float pix_in_mks, DeviceParams.par_dop_t p_dop, DeviceParams.par_us_t p_us) {
        DeviceParams.par_vrch_t p_vrch = p_us.vrch;
        // Curve x values are in the units pix_in_mks scales to pixels, relative to the plot's left
        // edge. They can be negative when the point lies left of the visible window.
        float x_prev = p_vrch.time [0] + 4 - (float) p_dop.curr_begr / 10;
        if (x_prev > 0) {
            // The flat segment before the first point is cut at the right edge.
            if (x_prev * pix_in_mks > width) x_prev = (float) width / pix_in_mks;
            float y_prev = GetVRChPorog(p_vrch, 0, p_us.kus);
            PlotVRChLine (canvas, x_b, y_prev, x_b + x_prev * pix_in_mks, y_prev, false, false);
        }
        int idx;
        // Stops once the previous point is past the right edge. Points still left of the window
        // (x_next <= 0) draw nothing but still advance x_prev.
        for (idx = 1; idx < p_vrch.num_p; idx++) {
            float x_prev_pix = x_prev * pix_in_mks;
            if (x_prev_pix < width) {
                float x_next = p_vrch.time [idx] + 4 - (float) p_dop.curr_begr / 10;
                if (x_next > 0) {
                    if (x_prev < 0) {                                                    // x_prev < 0
                        float y_prev = GetVRChPorog (p_vrch, idx - 1, p_us.kus);
                        float y_next = GetVRChPorog (p_vrch, idx, p_us.kus);
                        float k_lin = (y_next - y_prev) / (x_next - x_prev);
                        float x_next_pix = x_next * pix_in_mks;
                        if (x_next_pix >= width) {                                       // x_next >= width
                            // y_prev - x_prev * k_lin extrapolates the segment back to x = 0, the
                            // left edge.
                            PlotVRChLine(canvas, x_b, y_prev - x_prev * k_lin,
                                    x_b + width, y_prev - x_prev * k_lin + k_lin * width / pix_in_mks, false, false);
                        }
                        else {
                            PlotVRChLine(canvas, x_b, y_prev - x_prev * k_lin, x_b + x_next_pix, y_next, false, false);
                        }
                    }
                    else {                                                              // x_prev >= 0
                        float x_next_pix = x_next * pix_in_mks;
                        if (x_next_pix >= width) {                                      // x_next >= width
                            float y_prev = GetVRChPorog (p_vrch, idx - 1, p_us.kus);
                            float y_next = GetVRChPorog (p_vrch, idx, p_us.kus);
                            float k_lin = (y_next - y_prev) / (x_next - x_prev);
                            // The segment is cut at the right edge by stepping back from the next
                            // point along the slope.
                            PlotVRChLine(canvas, x_b + x_prev_pix, y_prev, x_b + width,
                                    y_next - k_lin * (x_next - (float) width / pix_in_mks), vrch_editing, p_dop.curr_pvrch == idx - 1);
                        }
                        else {                                                          // x_next < width
                            PlotVRChLine(canvas, x_b + x_prev_pix, GetVRChPorog (p_vrch, idx - 1, p_us.kus),
                                    x_b + x_next_pix, GetVRChPorog (p_vrch, idx, p_us.kus), vrch_editing, p_dop.curr_pvrch == idx - 1);
                        }
                    }
                }
                x_prev = x_next;
            }
            else break;
        }
        // After the loop, idx names the point whose x is held in x_prev: the last point when the
        // loop ran out, or the one before the break.
        idx--;
        float x_corr_pix = x_prev * pix_in_mks;
        if (x_corr_pix < width) {
            if (x_prev < 0) {
                x_prev = 0;
            }
            float porog = GetVRChPorog (p_vrch, idx, p_us.kus);
            if (porog < y_b) {
                porog = y_b;
            }
            // With 8 points the tail drops vertically from the last point to point 0's level, then
            // runs flat to the right edge.
            if (p_vrch.num_p == 8) {
                float x_limit_pix = x_b + x_prev * pix_in_mks;
                float y_limit = GetVRChPorog (p_vrch, 0, p_us.kus);
                PlotVRChLine (canvas, x_limit_pix, porog, x_limit_pix, y_limit, vrch_editing, p_dop.curr_pvrch == idx);
                PlotVRChLine (canvas, x_limit_pix, y_limit, x_b + width, y_limit, vrch_editing, false);
            }
            else {
                PlotVRChLine (canvas, x_b + x_prev * pix_in_mks, porog, x_b + width, porog, vrch_editing, p_dop.curr_pvrch == idx);
            }
        }
        if (p_dop.thick.on_thick != 0) {
            // When thickness display is on, the background colour is painted over the strip from
            // half a frame width left of the plot's right edge to the pixmap edge, one frame width
            // tall.
            int thick_clean_rect_left = x_b + width - OscProp.frame_width / 2;
            Rect rect = new Rect (thick_clean_rect_left, 0, pixmap_width, OscProp.frame_width - 1);
            canvas.drawRect (rect, OscProp.BackgroundColor);
        }
        PlotVRChVerticalSignature (canvas, p_us.kus);
    }

    void PlotVRChVerticalSignature (Canvas canvas, char kus) {
        int i, k;
        // Grid rows per label. The + 1 before truncation makes this at least 1 for any
        // non-negative ratio; the next line covers a negative or NaN ratio, which truncates to 0
        // or below.
        int y_sign_step = (int) (OscProp.y_sign_step / y_step + 1);
        if (y_sign_step == 0) y_sign_step = 1;
        k = OscProp.row_number / y_sign_step;
        // x of the signature is fixed to x_sign
        // y changes by y_step * y_sign_step
        float x_sign = x_b + width + OscProp.frame_width;
        // Example: 8 rows labelled every 2 rows gives 21 dB per label. Labels start at -kus, and
        // only non-negative values are printed.
        float amp_step = 84.0f * y_sign_step / OscProp.row_number;
        float amp = -kus;
        float y_sign = y_b + OscProp.frame_width / 2 + height;
        if (vrch_relative_mode) {                                         // KU mode
            // 'T' equals 84, the same case where GetVRChPorog pins the curve to the top.
            if (kus == 'T') return;
            amp_step = (84 - kus) * 2 * (float) y_sign_step / OscProp.row_number;
            // Starting at minus half the span makes the middle label 0. Only the upper half, with
            // non-negative values, is printed.
            amp = -0.5f * k * amp_step;
            y_sign = y_b + OscProp.frame_width / 2 + height;
        }
        for (i = 1; i <= k; i++) {
            amp += amp_step;
            y_sign -= y_step * y_sign_step;
            if (vrch_relative_mode) {                                         // KU mode
                if (i >= k / 2 && amp >= 0)
                    OutFrameText(canvas, String.format("%d", (int)(0.5f + amp)), (int)x_sign, (int)y_sign, OscProp.frame_width, OscProp.frame_width);
            }
            else {
                if (amp >= 0)
                    OutFrameText(canvas, String.format("%d", (int)amp), (int)x_sign, (int)y_sign, OscProp.frame_width, OscProp.frame_width);
            }
        }
        canvas.drawText(s_dB, x_b + width, OscProp.frame_width / 2 + OscProp.textDisplY, OscProp.TextColor);  // KU measured in dB
    }

    void PlotARKPoint (Canvas canvas, float x, float y, boolean selected) {
        if (selected) {
            canvas.drawCircle (x, y, 2, OscProp.VRChColor);
            canvas.drawLine(x - 6, y, x - OscProp.VRChPtCrossDim / 2, y, OscProp.VRChColor);
            canvas.drawLine(x, y - 6, x, y - OscProp.VRChPtCrossDim / 2, OscProp.VRChColor);
            canvas.drawLine(x + 6, y, x + OscProp.VRChPtCrossDim / 2, y, OscProp.VRChColor);
            canvas.drawLine(x, y + 6, x, y + OscProp.VRChPtCrossDim / 2, OscProp.VRChColor);
        } else {
            canvas.drawCircle (x, y, 2, OscProp.VRChColor);
        }
    }

}
