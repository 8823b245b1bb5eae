package com.syvador.velograph_ii;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

public class EhogrammPlotter {
    public int weld_simulator_x_b, weld_simulator_y_b;

    protected int x_b, y_b;
    protected float plot_x_step, plot_y_step;
    protected int b_eho_height, b_eho_width;
    protected float plot_b_eho_x_step, plot_b_eho_y_step;
    protected int ampl_scan_x_b, ampl_scan_y_b, ampl_scan_width;
    protected float plot_ampl_scan_x_step, plot_ampl_scan_y_step;
    public int weld_simulator_width, weld_simulator_height;
    protected boolean probe_visible;
    protected int b_scan_x_b, b_scan_y_b, b_scan_height;
    protected float plot_b_scan_x_step, plot_b_scan_y_step;
    volatile ScenAxisLabelMask.Band axis_y_mask;
    protected boolean b_scan_plotted;
    protected Path curr_path;
    protected int height = 0, width = 0;
    protected EhogramProperties OscProp = null;
    protected float x_step, y_step;
    protected Path curr_path_closed;
    protected int ampl_scan_height;
    protected int pixmap_height;
    protected int buttonSize;
    protected int plusButtonX, plusButtonY;
    protected int minusButtonX, minusButtonY;
    protected String popupMessage;
    protected long popupStartTime;
    protected int weldSettingsX, weldSettingsY, weldSettingsW, weldSettingsH;

    public Bitmap bitmap = null;
    public EnvelopePeakProvider envelope_peak_provider;
    public boolean dac_editing;

    protected void PlotBackground(Canvas canvas,boolean Full)
    {
        canvas.setDensity(0); //do not hidpi saling bitmap!

        if(!OscProp.B_scan_mode) {
            canvas.drawColor(OscProp.BackgroundColor.getColor());
            DrawGrid(canvas,Full);
            if (OscProp.Ampl_scan_mode) {
                // draw frame
                canvas.drawLine(ampl_scan_x_b, ampl_scan_y_b, ampl_scan_x_b + ampl_scan_width, ampl_scan_y_b, OscProp.GridColor);
                canvas.drawLine(ampl_scan_x_b, ampl_scan_y_b + ampl_scan_height, ampl_scan_x_b + ampl_scan_width, ampl_scan_y_b + ampl_scan_height, OscProp.GridColor);
                canvas.drawLine(ampl_scan_x_b, ampl_scan_y_b, ampl_scan_x_b, ampl_scan_y_b + ampl_scan_height, OscProp.GridColor);
                canvas.drawLine(ampl_scan_x_b + ampl_scan_width, ampl_scan_y_b, ampl_scan_x_b + ampl_scan_width, ampl_scan_y_b + ampl_scan_height, OscProp.GridColor);
            }
            if (OscProp.Weld_simulator_mode) {
                // draw frame
                canvas.drawLine(weld_simulator_x_b, weld_simulator_y_b, weld_simulator_x_b + weld_simulator_width, weld_simulator_y_b, OscProp.GridColor);
                canvas.drawLine(weld_simulator_x_b, weld_simulator_y_b + weld_simulator_height, weld_simulator_x_b + weld_simulator_width, weld_simulator_y_b + weld_simulator_height, OscProp.GridColor);
                canvas.drawLine(weld_simulator_x_b, weld_simulator_y_b, weld_simulator_x_b, weld_simulator_y_b + weld_simulator_height, OscProp.GridColor);
                canvas.drawLine(weld_simulator_x_b + weld_simulator_width, weld_simulator_y_b, weld_simulator_x_b + weld_simulator_width, weld_simulator_y_b + weld_simulator_height, OscProp.GridColor);
            }
        } else {
            // While a B-scan is on screen, only the area left of x_b + b_eho_width is cleared, so
            // the B-scan columns painted on earlier calls stay. Without a B-scan the whole bitmap
            // is cleared.
            if (b_scan_plotted)
                canvas.drawRect(0, 0, x_b + b_eho_width, pixmap_height, OscProp.BackgroundColor);
            else
                canvas.drawColor(OscProp.BackgroundColor.getColor());

            // draw frame
            canvas.drawLine(x_b, y_b, x_b + width, y_b, OscProp.GridColor);
            canvas.drawLine(x_b, y_b + height, x_b + width, y_b + height, OscProp.GridColor);
            canvas.drawLine(x_b, y_b, x_b, y_b + height, OscProp.GridColor);
            canvas.drawLine(x_b + width, y_b, x_b + width, y_b + height, OscProp.GridColor);

            // This separator sits one pixel left of the B-scan area so it does not overlap the
            // first column.
            canvas.drawLine(b_scan_x_b - 1, y_b, b_scan_x_b - 1, y_b + height, OscProp.GridColor);
        }
    }

    public void PlotEhogaram(DeviceParams dev, EhogramData eho_data, EhogramEnvel eho_envel,
                             DGSPlotData[] DAC_plot_data, EhogramCircleCollector eho_arr)
    {
        int i;
        float AscanXstep;

        // Nothing is drawn until both the bitmap and the properties are set.
        if(bitmap == null || OscProp==null)
            return;
        Canvas canvas = new Canvas(bitmap);

        // fill background
        PlotBackground(canvas,false);

        // fill screen data
        DeviceParams.par_dop_t par_dop = dev.par_dop;
        // curr_tact and curr_us must index existing entries.
        DeviceParams.par_us_t par_us = dev.par_trk.takts[par_dop.curr_tact].uss[par_dop.curr_us];
        // This is the horizontal span in the same units as strobe positions times 0.1. For
        // example, curr_step_r = 0 gives 12.8 and curr_step_r = 1 gives 25.6.
        AscanXstep=(par_dop.curr_step_r+1)*256*0.05f;

        if(!OscProp.B_scan_mode) {
            boolean both_strb=false;
            if ((par_us.on_strb_link & 2) != 0)
                both_strb=true;

            // Out vertical signature
            if (par_dop.rej_osc != 0) {
                if (dac_editing)
                    PlotNegLogarithmicVerticalSignature(canvas);
                else if (par_dop.axis_y_mode == 1)
                    PlotLogarithmicVerticalSignature(canvas, both_strb?par_us.strb[0].por:par_us.strb[par_dop.curr_strob].por);
                else
                    PlotVerticalSignature(canvas, true);
            }

            // Out horisontal (mm) signature
            PlotHorizontalSignature(canvas, dev, AscanXstep);
            // Pixels per horizontal unit. For example, width 512 and AscanXstep 12.8 give 40.
            float PlotXStep = width/AscanXstep;


            if (par_dop.rej_osc != 0) {

                // plot thickness, VRCh and ARK lines
                if (par_dop.thick.on_thick != 0)
                    PlotThickLine(canvas, PlotXStep, dev.curr_cos_alpha, par_dop, par_us);

                if(par_us.vrch.on_vrch != 0)
                    PlotVRCh(canvas, PlotXStep, par_dop, par_us);

                if (dev.par_dop.ark.on_ark != 0)
                    PlotARK(canvas, PlotXStep, par_us.kus, par_dop);

                // plot strobs
                if (both_strb) {
                    // With linked strobes (bit 1 of on_strb_link) only strobe 0 is drawn.
                    int strb = 0;
                    // The strobe start is taken relative to the displayed start curr_begr, so a
                    // strobe that begins before it gets a negative beg. For example, beg 150 and
                    // curr_begr 100 give 5.0.
                    float beg = (par_us.strb[strb].beg - par_dop.curr_begr) * 0.1f;
                    float end = par_us.strb[strb].len * 0.1f + beg;
                    float s_begy = y_b + height - par_us.strb[strb].por * plot_y_step;
                    PlotStrob(canvas, strb, PlotXStep, beg, end, s_begy, par_us.strb[strb].down_up, 4, true);
                } else {
                    // Strobes are drawn from the highest index down, so strobe 0 is painted last
                    // and ends up on top.
                    for (i = par_us.num_strb - 1; i >= 0; i--) {
                        float beg = (par_us.strb[i].beg - par_dop.curr_begr) * 0.1f;
                        float end = par_us.strb[i].len * 0.1f + beg;
                        float s_begy = y_b + height - par_us.strb[i].por * plot_y_step;
                        PlotStrob(canvas, i, PlotXStep, beg, end, s_begy, par_us.strb[i].down_up, 4, par_dop.curr_strob == i);
                    }
                }

                if (eho_envel.enabled) {
                    // Mode 2 hides the envelope curve and mode 1 hides the peak markers; any other
                    // value shows both.
                    if (OscProp.envelopeDisplayMode != 2) {
                        curr_path.reset();
                        // The path starts and ends on the baseline, so its closed copy fills the
                        // area under the envelope. The open original is stroked so the baseline
                        // itself is not outlined.
                        curr_path.moveTo(x_b, y_b + height);
                        // Every ehogram array read here must hold at least 256 samples.
                        for (i = 0; i < 256; i++)
                            curr_path.lineTo(x_b + plot_x_step * i, y_b + height - plot_y_step * eho_envel.ehogram[i]);
                        curr_path.lineTo(x_b + width, y_b + height);
                        curr_path_closed.set(curr_path);
                        curr_path_closed.close();
                        canvas.drawPath(curr_path_closed, OscProp.OscillEnvelopFillColor);
                        canvas.drawPath(curr_path, OscProp.OscillEnvelopColor);
                    }
                    if (OscProp.envelopeDisplayMode != 1 && envelope_peak_provider != null)
                        PlotEnvelopePeakMarkers(canvas, par_us, par_dop, AscanXstep, both_strb);
                }

                // Bit 0x04 of par_version enables the DGS overlay.
                if((dev.par_version & 0x04) != 0) {
                    PlotDGS(canvas, dev, DAC_plot_data);
                }
            } else {
                if (par_dop.thick.on_thick != 0)
                    PlotThickLine(canvas, PlotXStep, dev.curr_cos_alpha, par_dop, par_us);
            }

            // out ehogram
            curr_path.reset();
            // With rejection on, the trace is anchored to the baseline at both ends. Otherwise it
            // starts at the first sample and stays open.
            if(dev.par_dop.rej_osc != 0) {
                curr_path.moveTo(x_b, y_b + height);
                curr_path.lineTo(x_b, y_b + height - plot_y_step * eho_data.ehogram[0]);
            } else
                curr_path.moveTo(x_b, y_b+height - plot_y_step * eho_data.ehogram[0]);
            for(i=1; i<256; i++)
                curr_path.lineTo(x_b + plot_x_step*i, y_b+height - plot_y_step*eho_data.ehogram[i]);
            if(dev.par_dop.rej_osc != 0)
                curr_path.lineTo(x_b + width, y_b + height);
            canvas.drawPath(curr_path, OscProp.OscillogramColor);
            curr_path.reset();

            // out strobs
            if (par_dop.rej_osc != 0) {// if not rejection showd, strobs signal not shown too
                if (both_strb) {
                    // In linked mode all four strobe signals are drawn with strobe 0's parameters
                    // and colour.
                    for (i = 0; i < 4; i++)
                        PlotStrobSignalTime(canvas, eho_data.strobData[i], par_us.strb[0], par_dop.curr_begr, AscanXstep, false, OscProp.StrobColor[0]);
                } else for (i = par_us.num_strb - 1; i >= 0; i--)
                        PlotStrobSignalTime(canvas, eho_data.strobData[i], par_us.strb[i], par_dop.curr_begr, AscanXstep, dev.par_dop.dgs.dgs_on == 1, OscProp.StrobColor[i]);
            }

            //out AmplScan
            if(OscProp.Ampl_scan_mode && eho_arr!=null)
            {
                int i_begin=par_us.num_strb - 1;
                // out choosed strob dach
                if (both_strb) {
                    i_begin=0;
                }
                for(i=i_begin; i>=0; i--) {
                    float pos = (float)ampl_scan_y_b + ampl_scan_height - par_us.strb[i].por * plot_ampl_scan_y_step;
                    canvas.drawLine(ampl_scan_x_b, pos, ampl_scan_x_b + ampl_scan_width, pos, OscProp.StrobDachColor[i]);
                }
                // out all strobs amplitudes
                for(i=i_begin; i>=0; i--) {
                    curr_path.reset();
                    // next_el is the slot written next, so it holds the oldest sample; the trace
                    // starts there at the left edge and wraps through the ring to end with the
                    // newest at the right.
                    int pntrI = eho_arr.next_el;
                    curr_path.moveTo(ampl_scan_x_b, ampl_scan_y_b + ampl_scan_height - plot_ampl_scan_y_step * eho_arr.circ_array[pntrI].strobData[i].ampl);
                    for (int j = 1; j < eho_arr.circ_array.length; j++) {
                        if (++pntrI >= eho_arr.circ_array.length) pntrI = 0;
                        curr_path.lineTo(ampl_scan_x_b + plot_ampl_scan_x_step * j, ampl_scan_y_b + ampl_scan_height - plot_ampl_scan_y_step * eho_arr.circ_array[pntrI].strobData[i].ampl);
                    }
                    // A copy is recoloured so the shared OscillogramColor keeps its own colour.
                    Paint paint = new Paint(OscProp.OscillogramColor);
                    paint.setColor(OscProp.StrobColor[i].getColor());
                    canvas.drawPath(curr_path, paint);
                }
                curr_path.reset();
            }
            if (OscProp.Weld_simulator_mode) {
                PlotWeldJoint(canvas, dev, eho_data);
                if (probe_visible)
                    PlotProbe(canvas);

                // Text is never smaller than 10; the +/− buttons below use at least 14.
                float sideText = Math.max(10f, weldSettingsH * 0.3f);
                drawSimButton(canvas, weldSettingsX, weldSettingsY, weldSettingsW, weldSettingsH, "Свойства", sideText);
            }
            // Clearing the flag makes the next call in B-scan mode repaint every column, not just
            // the newest.
            b_scan_plotted=false;
        } else {
            // out strobs
            PlotBEhoTimeSignature(canvas, dev, AscanXstep);
            if(par_dop.rej_osc != 0) {
                float PlotXStep = b_eho_height /AscanXstep;
                float beg = (par_us.strb[0].beg - par_dop.curr_begr) * 0.1f;
                float end = par_us.strb[0].len * 0.1f + beg;
                // In B-scan mode the axes are swapped: amplitude runs along x and time along y,
                // which is why PlotXStep uses b_eho_height.
                float s_begx = x_b + par_us.strb[0].por * plot_b_eho_x_step;
                PlotBEhoStrob(canvas, 0, PlotXStep, beg, end, s_begx, 4, par_dop.curr_strob == 0);
                if(par_us.vrch.on_vrch != 0) {
                }
            }

            curr_path.reset();
            if (dev.par_dop.rej_osc != 0) {
                curr_path.moveTo(x_b, y_b);
                curr_path.lineTo(x_b + plot_b_eho_x_step * eho_data.ehogram[0], y_b);
            } else
                curr_path.moveTo(x_b + plot_b_eho_x_step * eho_data.ehogram[0], y_b);
            for(i=1; i<256; i++)
                curr_path.lineTo(x_b + plot_b_eho_x_step*eho_data.ehogram[i], y_b + plot_b_eho_y_step*i);
            if(dev.par_dop.rej_osc != 0)
                curr_path.lineTo(x_b, y_b+height);
            canvas.drawPath(curr_path, OscProp.OscillogramColor);
            curr_path.reset();

            // plot B_scan
            if(eho_arr!=null) {
                Rect rect= new Rect();
                // Hue starts at 280. With rejection off, saturation 0 turns the column into greys,
                // and then hue has no effect.
                float[] hsv={280, 1, 1}; //Convert Hue [0;280]  for Red-Green HSV color
                Paint paint = new Paint();
                boolean default_ehogram = dev.par_dop.rej_osc == 0;
                if(dev.par_dop.rej_osc == 0)
                    hsv[1]=0;

                // Once the full B-scan has been drawn, only the most recently written column is
                // repainted. A background bar frame_width wide is then drawn just right of it, so
                // the current write position shows as a gap.
                if(b_scan_plotted) {
                    int last_updated_el = eho_arr.next_el-1;
                    // When next_el is 0, the last write wrapped to the final slot.
                    if(last_updated_el<0) last_updated_el=eho_arr.circ_array.length-1;
                    float tmpX=b_scan_x_b+plot_b_scan_x_step*(last_updated_el+1);
                    PlotBscan(canvas, rect, default_ehogram, hsv, paint, (int)(b_scan_x_b+last_updated_el*plot_b_scan_x_step), (int)tmpX, eho_arr.circ_array[last_updated_el].ehogram, par_us.strb[0].por);
                    canvas.drawRect(tmpX, 0, tmpX+OscProp.frame_width, pixmap_height, OscProp.BackgroundColor);
                } else {
                    float tmpX=b_scan_x_b;
                    for(i=0; i<eho_arr.circ_array.length; i++) {
                        float nextX=tmpX+plot_b_scan_x_step;
                        PlotBscan(canvas, rect, default_ehogram, hsv, paint, (int)tmpX, (int)nextX, eho_arr.circ_array[i].ehogram, par_us.strb[0].por);
                        tmpX=nextX;
                    }
                    b_scan_plotted=true;
                }
            }
        }

        if (probe_visible)
            PlotProbe(canvas);

        if (OscProp.Weld_simulator_mode) {
            float btnText = Math.max(14f, buttonSize * 0.55f);
            drawSimButton(canvas, plusButtonX, plusButtonY, buttonSize, buttonSize, "+", btnText);
            drawSimButton(canvas, minusButtonX, minusButtonY, buttonSize, buttonSize, "−", btnText);
        }

        //out Popup
        if (OscProp.Weld_simulator_mode) {
            long currentTime = System.currentTimeMillis();
            // The popup is drawn only during the first 2000 ms after popupStartTime and disappears
            // on the first redraw after that. popupMessage must not be null in weld simulator
            // mode.
            if (!popupMessage.isEmpty() && (currentTime - popupStartTime < 2000)) {
                Paint bgPaint = new Paint();
                bgPaint.setColor(Color.WHITE);
                bgPaint.setStyle(Paint.Style.FILL);
                bgPaint.setAntiAlias(true);

                Paint textPaint = new Paint();
                textPaint.setColor(Color.BLACK);
                textPaint.setTextSize(24);
                textPaint.setAntiAlias(true);
                textPaint.setTextAlign(Paint.Align.CENTER);

                // buttonSize / 2 is integer division.
                float textX = plusButtonX + buttonSize / 2;
                float textY = plusButtonY - 20;

                Rect textBounds = new Rect();
                textPaint.getTextBounds(popupMessage, 0, popupMessage.length(), textBounds);

                float padding = 10;
                float rectLeft = textX - textBounds.width() / 2 - padding;
                float rectTop = textY - textBounds.height() - padding;
                float rectRight = textX + textBounds.width() / 2 + padding;
                float rectBottom = textY + padding;

                canvas.drawRect(rectLeft, rectTop, rectRight, rectBottom, bgPaint);
                canvas.drawText(popupMessage, textX, textY, textPaint);
            }
        }
    }

    /**
     * Draws one B-scan column between FromX and ToX as 256 rows, each plot_b_scan_y_step high.
     * hsv8 and paint are changed in place.
     */
    void PlotBscan(Canvas canvas, Rect rect, boolean default_ehogram, float[] hsv8, Paint paint, int FromX, int ToX, char[] ehogram, char por) {
        float tmpY = b_scan_y_b;
        int i;
        if(default_ehogram) {
            for (i = 0; i < 256; i++) {
                // Brightness follows the sample, so a sample of 128 gives about 0.5.
                hsv8[2]=(float)ehogram[i]/255.0f;
                paint.setColor(android.graphics.Color.HSVToColor(hsv8));
                float nextY=tmpY + plot_b_scan_y_step;
                rect.set(FromX, (int) tmpY, ToX, (int) nextY);
                canvas.drawRect(rect, paint);
                tmpY = nextY;
            }
        } else {
            // A zero threshold would divide by zero below, so the column is filled with background
            // instead.
            if(por !=0) {
                // loop for strob's rects
                for (i = 0; i < 256; i++) {
                    int tmpSignalVal = ehogram[i];
                    // Samples above the threshold are drawn at hue 0. Others are scaled down from
                    // 280; for example, por 100 and sample 50 give hue 140.
                    if(tmpSignalVal>por)
                        hsv8[0]=0;
                    else
                        hsv8[0]=280-(float)tmpSignalVal*280.0f/(float)por; //Convert Hue [0;280]  for Red-Green HSV color
                    paint.setColor(android.graphics.Color.HSVToColor(hsv8));
                    float nextY=tmpY + plot_b_scan_y_step;
                    rect.set(FromX, (int) tmpY, ToX, (int)nextY);
                    canvas.drawRect(rect, paint);
                    tmpY = nextY;
                }
            } else {
                // fill strob's rect by BackgroundColor
                rect.set(FromX, b_scan_y_b, ToX, b_scan_y_b+ b_scan_height);
                canvas.drawRect(rect, OscProp.BackgroundColor);
            }
        }
    }

    //out grid
    protected void DrawGrid(Canvas canvas, boolean Full)
    {
        int i;

        // horizontal lines
        for(i=0; i<OscProp.row_number+1; i++)
            canvas.drawLine(x_b, y_b + i*y_step, x_b+width, y_b + i*y_step, OscProp.GridColor);
        // Without Full, only the left and right borders are drawn as vertical lines.
        if(Full){
            // vertical lines
            for(i=0; i<OscProp.column_number+1; i++)
                canvas.drawLine(x_b + i*x_step, y_b, x_b + i*x_step, y_b+height, OscProp.GridColor);
        } else {
            // vertical frame lines only
            canvas.drawLine(x_b, y_b, x_b, y_b+height, OscProp.GridColor);
            canvas.drawLine(x_b+width, y_b, x_b+width, y_b+height, OscProp.GridColor);
        }
    }

    // out string
    protected void OutFrameText(Canvas canvas,String text,int x,int y,int h1,int Width)
    {
        // The text is centred horizontally by half of Width; both halves use integer division.
        canvas.drawText(text, x - Width/2, y - h1/2+OscProp.textDisplY, OscProp.TextColor);
    }

    protected void OutAxisYText(Canvas canvas, String text, int x, int y, int h1, int Width) {
        // The same y formula as OutFrameText is used, so the mask is checked against where the
        // text would actually be drawn.
        float bboxTop = y - h1/2+OscProp.textDisplY;
        if (AxisYLabelHidden(bboxTop)) return;
        OutFrameText(canvas, text, x, y, h1, Width);
    }

    boolean AxisYLabelHidden(float top) {
        ScenAxisLabelMask.Band m = axis_y_mask;
        // The volatile mask is read once, so the null check and the call use the same band. With
        // no mask set, nothing is hidden.
        return m != null && m.Hides(top, OscProp.TextColor.ascent(), OscProp.TextColor.descent());
    }
}
