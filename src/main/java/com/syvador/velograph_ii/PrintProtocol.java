/*
 * Renders an ultrasonic inspection result as a fixed-size printable PNG page and writes it to a
 * file, together with a binary copy of the measurement inputs and a hash record. PrintToFile draws
 * the page onto one bitmap: a header, the A-scan plot from EhogrammPlotter, the device settings,
 * then the gate, DGS, AWS and conclusion blocks. It then calls WriteToOutputStream to serialise
 * the same inputs into a little-endian byte stream, which is appended to the compressed PNG as an
 * extra chunk. An MD5-based record over the whole image is transformed with the RSA private key
 * from keys when one is present, and is inserted as another chunk right after IHDR. The static
 * CRC, MD5 and Random helpers are shared by every call.
 */
package com.syvador.velograph_ii;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;
import java.util.Random;

import javax.crypto.Cipher;

public class PrintProtocol {

    /**
     * Sizes in pixels for Paint.setTextSize, and the vertical step per line. Every y position on
     * the page is built by adding these to a running cursor, so changing one moves every block
     * drawn below it.
     */
    static int header_text_size = 36;
    static int header_line_height = 45;
    static int text_size = 28;
    static int line_height = 30;

    /**
     * Shared helper instances reused by every PrintToFile call: CRC for the two chunks built
     * there, MD5 for the whole-image hash, and Random for the two sample offsets mixed into that
     * hash.
     */
    static PNGChunkCRC crc_calc = new PNGChunkCRC();
    static MD5Calculator md5_calc = new MD5Calculator();
    static Random rand = new Random();

    /**
     * Writes str as a 4-byte length followed by the bytes from String.getBytes. That call uses the
     * platform default charset, so the length counts bytes, not characters. For "AB" with a
     * little-endian buf the output is 02 00 00 00 41 42. The whole buf array is written, so buf
     * must hold exactly four bytes, and its byte order decides the byte order of the length.
     */
    public static void PutStringToStream(ByteArrayOutputStream data_out, String str, ByteBuffer buf) throws IOException {
        byte[] str_bytes = str.getBytes();
        int str_len = str_bytes.length;

        // putInt at index 0 overwrites the value left in buf by the previous field, so the buffer
        // can be reused without resetting it.
        buf.putInt(0,str_len);
        data_out.write(buf.array());
        data_out.write(str_bytes);
    }

    /**
     * Serialises the measurement inputs in a fixed order that a reader must follow field by field.
     * The order is: a leading count, three strings, the device block, angles, oscillogram layout,
     * four gate readings, 256 A-scan samples, the envelope, names, indicator flags and location,
     * and the two control records last when both are present. Returns false on any exception, in
     * which case data_out may already hold a partial record. Only cont_info and pont_info are
     * tested for null.
     */
    public static boolean WriteToOutputStream(ByteArrayOutputStream data_out, String operator, String tested_place,
                                       String file_tag, DeviceParams device_params, EhogramProperties osc_properties,
                                       boolean vrch_mode, EhogramData ehogram_data, EhogramEnvel ehogram_envel,
                                       SaveResultProperties save_properties, IndicatorProperties indicator_properties,
                                       LocationProcessor.CurrLocation curr_location, ControllingInfo cont_info, ControllingPointInfo pont_info ) {
        try {
            // One 4-byte little-endian scratch buffer is reused for every field. Two-byte and
            // one-byte fields write only its first bytes, so the stale bytes after them are never
            // output.
            ByteBuffer buf = ByteBuffer.allocate(4);
            buf.order(ByteOrder.LITTLE_ENDIAN);

            // A value of 5 tells a reader that the controlling and point records follow at the
            // end. Both must be non-null, and the same test at the end decides whether they are
            // written.
            int str_count = 4;
            if( cont_info != null && pont_info != null )
                str_count = 5;

            buf.putInt(0,str_count);
            data_out.write(buf.array());

            PutStringToStream(data_out,operator,buf);
            PutStringToStream(data_out,tested_place,buf);
            PutStringToStream(data_out,file_tag,buf);

            // The device parameters write their own block here, before the scalar device fields
            // below; its layout is defined by DeviceParams.
            device_params.ToArrayStream(data_out);

            // A char field is written as 2 little-endian bytes: putChar fills the first two bytes
            // and only those are written.
            buf.putChar(0,device_params.device_number);
            data_out.write(buf.array(),0,2);

            buf.putFloat(0,device_params.curr_cos_alpha);
            data_out.write(buf.array());
            buf.putFloat(0,device_params.curr_sin_alpha);
            data_out.write(buf.array());

            buf.putInt(0,device_params.curr_loaded_param_num);
            data_out.write(buf.array());

            buf.putInt(0,osc_properties.row_number);
            data_out.write(buf.array());
            buf.putInt(0,osc_properties.column_number);
            data_out.write(buf.array());
            buf.putFloat(0,osc_properties.oscillogram_width);
            data_out.write(buf.array());
            // Booleans are stored as one byte, 1 for true and 0 for false; the envelope and
            // indicator flags below use the same pattern.
            buf.put(0,(byte)(vrch_mode ? 1 : 0));
            data_out.write(buf.array(),0,1);

            // Exactly four gate records are written, amplitude then time for each, 16 bytes in
            // total, however many gates are active on the device.
            for(int i = 0; i < 4; ++i ) {
                buf.putChar(0, ehogram_data.strobData[i].ampl);
                data_out.write(buf.array(),0,2);
                buf.putChar(0, ehogram_data.strobData[i].time);
                data_out.write(buf.array(),0,2);
            }

            // 256 samples of 2 bytes each, 512 bytes; the envelope below uses the same fixed size
            // after its one-byte enabled flag.
            for(int i = 0; i < 256; ++i ) {
                buf.putChar(0, ehogram_data.ehogram[i]);
                data_out.write(buf.array(),0,2);
            }

            data_out.write(ehogram_data.batarey);

            buf.put(0,(byte)(ehogram_envel.enabled ? 1 : 0));
            data_out.write(buf.array(),0,1);
            for(int i = 0; i < 256; ++i ) {
                buf.putChar(0, ehogram_envel.ehogram[i]);
                data_out.write(buf.array(),0,2);
            }

            // The inspector and object names, then the probe and setting names, use the same
            // length-prefixed form as the three leading strings.
            PutStringToStream(data_out,save_properties.defectoskopist_name,buf);
            PutStringToStream(data_out,save_properties.test_obj_name,buf);

            PutStringToStream(data_out,device_params.probe_name,buf);
            PutStringToStream(data_out,device_params.setting_name,buf);

            buf.put(0,(byte)(indicator_properties.ShowGateAmpl ? 1 : 0));
            data_out.write(buf.array(),0,1);
            buf.put(0,(byte)(indicator_properties.ShowGateAmplDb ? 1 : 0));
            data_out.write(buf.array(),0,1);
            buf.put(0,(byte)(indicator_properties.ShowTimeAndBeam ? 1 : 0));
            data_out.write(buf.array(),0,1);
            buf.put(0,(byte)(indicator_properties.ShowYcoord ? 1 : 0));
            data_out.write(buf.array(),0,1);
            buf.put(0,(byte)(indicator_properties.ShowXcoord ? 1 : 0));
            data_out.write(buf.array(),0,1);
            buf.put(0,(byte)(indicator_properties.ShowDeltaTimeCoord ? 1 : 0));
            data_out.write(buf.array(),0,1);
            buf.put(0,(byte)(indicator_properties.OtherTimeAndBeam ? 1 : 0));
            data_out.write(buf.array(),0,1);

            buf.put(0,(byte)(curr_location.location_set ? 1 : 0));
            data_out.write(buf.array(),0,1);

            // Coordinates need 8 bytes, so a separate little-endian buffer is used; accuracy and
            // satellite count go back through the 4-byte buffer.
            ByteBuffer buf_double = ByteBuffer.allocate(8);
            buf_double.order(ByteOrder.LITTLE_ENDIAN);
            buf_double.putDouble(0,curr_location.latitude);
            data_out.write(buf_double.array());
            buf_double.putDouble(0,curr_location.longitude);
            data_out.write(buf_double.array());

            buf.putFloat(0,curr_location.accuracy);
            data_out.write(buf.array());

            buf.putInt(0,curr_location.satellite);
            data_out.write(buf.array());

            // Written last, so a reader that sees the leading count of 5 knows these two records
            // follow the location fields.
            if (cont_info != null && pont_info != null) {
                cont_info.ToArrayStream(data_out);
                pont_info.ToArrayStream(data_out);
            }
        }
        catch(Exception ex) {
            // The exception is only logged. The caller sees false and drops the data chunk but
            // still writes the image.
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Draws the page top to bottom with a running y cursor, so each block's position depends on
     * how many optional lines were printed above it. It then builds the PNG, appends the
     * serialised data as a chunk, inserts a hash chunk after IHDR and writes the file. Returns
     * false if the encoding or writing stage throws. Exceptions raised while drawing are not
     * caught here and reach the caller.
     */
    public static boolean PrintToFile(File out_file, Resources res,
                               String operator, String tested_place, String file_tag,
                               DeviceParams device_params, EhogramProperties osc_properties,
                               boolean vrch_mode, EhogramData ehogram_data, EhogramEnvel ehogram_envel,
                               DGSPlotData[] plot_data, SaveResultProperties save_properties,
                               IndicatorProperties indicator_properties, DeviceParams keys,
                               DGSCalculator dgs_calculator, LocationProcessor.CurrLocation curr_location,
                               ControllingInfo cont_info, ControllingPointInfo pont_info)
    {
        // The device number is the text after the last underscore of file_tag, so "probe_1234"
        // gives "1234". A tag with no underscore, or whose last underscore is its first character
        // such as "_5", is used whole. An empty tag gives "0".
        String device_number;
        if( !file_tag.isEmpty() ) {
            int pos_sep = file_tag.lastIndexOf("_");
            device_number = pos_sep > 0 ? file_tag.substring(pos_sep+1) : file_tag;
        }
        else device_number = "0";

        // The page is 1338 by 2024 pixels; 669 below is its horizontal centre and 1338 the anchor
        // for right-aligned text. DENSITY_NONE keeps drawing on the canvas from being scaled for a
        // screen density.
        Bitmap print_map = Bitmap.createBitmap(1338,2024, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(print_map);
        canvas.setDensity(Bitmap.DENSITY_NONE);

        canvas.drawColor(Color.WHITE);

        Paint paint = new Paint();
        paint.setARGB(255,0,0,0);
        paint.setAntiAlias(true);

        paint.setTextSize(header_text_size);
        paint.setTextAlign(Paint.Align.CENTER);

        int y = header_line_height;

        // With both control records, the header shows the report number, preceded by the point
        // number when that number is above zero. Otherwise the fixed header string is drawn.
        if( cont_info != null && pont_info != null ) {
            String header_text;
            if( pont_info.point_number > 0 ) {
                header_text = res.getString(R.string.print_header_report_p1) + " ";
                header_text += pont_info.point_number + " ";
                header_text += res.getString(R.string.print_header_report_p2) + " ";
                header_text += cont_info.report_num;
            }
            else {
                header_text = res.getString(R.string.print_header_report) + " ";
                header_text += cont_info.report_num;
            }

            canvas.drawText(header_text, 669, y, paint);
        }
        else canvas.drawText(res.getString(R.string.print_header), 669, y, paint);

        // The header line is followed by one blank line before the smaller body text starts.
        y += 2*line_height;

        paint.setTextSize(text_size);
        paint.setTextAlign(Paint.Align.LEFT);

        // Without a private key the page is labelled as an example in place of the device number,
        // and later no RSA output is written into the hash chunk.
        if( keys.privateKey == null )
            canvas.drawText(res.getString(R.string.print_example_protocol), 0,y,paint);
        else canvas.drawText(res.getString(R.string.print_device_name) + " " + device_number,0,y,paint);

        // Operator in the centre and tested place right-aligned share this line with the left-hand
        // label.
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(operator, 669, y, paint);

        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(tested_place,1338,y,paint);

        // In control mode, up to two extra lines are printed, each field only if non-empty. y
        // still advances for both lines, so blank fields leave gaps rather than shifting later
        // text.
        if( cont_info != null && pont_info != null ) {
            y += line_height;
            if( !cont_info.tested_object.isEmpty() ) {
                paint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(res.getString(R.string.print_test_object) + " " + cont_info.tested_object, 0, y, paint);
            }
            if( !cont_info.quality_level.isEmpty() ) {
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(res.getString(R.string.contr_scen_quality_level_deskr) + ": " + cont_info.quality_level, 669, y, paint);
            }
            if( !cont_info.pipeline_name.isEmpty() ) {
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(res.getString(R.string.contr_scen_pipeline_name_deskr) + ": " + cont_info.pipeline_name, 1338, y, paint);
            }

            y += line_height;
            if( !cont_info.weld_id_number.isEmpty() ) {
                paint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(res.getString(R.string.print_weld_number) + " " + cont_info.weld_id_number, 0, y, paint);
            }
            if( !cont_info.kilometrage.isEmpty() ) {
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(res.getString(R.string.contr_scen_kilometrage_deskr) + ": " + cont_info.kilometrage, 1338, y, paint);
            }
        }
        else {
            y += line_height;
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(res.getString(R.string.print_test_object) + " " + save_properties.test_obj_name,0,y,paint);
        }

        // The coordinates are drawn right-aligned on the current line, which is the second control
        // line or the test-object line. Locale.US keeps the decimal separator a dot whatever the
        // device locale is.
        if( curr_location != null && curr_location.location_set ) {
            String coord_text = String.format(Locale.US, "WGS-84 %.8f, %.8f", curr_location.latitude, curr_location.longitude);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(coord_text, 1338, y, paint);
        }

        y += line_height;

        // A separate properties object copies the layout and gets scaling index 1.4, so the
        // caller's osc_properties is left unchanged.
        EhogramProperties osc_print_properties = new EhogramProperties();
        osc_print_properties.row_number = osc_properties.row_number;
        osc_print_properties.column_number = osc_properties.column_number;
        osc_print_properties.oscillogram_width = osc_properties.oscillogram_width;
        osc_print_properties.SetScalingIndex(1.4f);

        int plotter_width = 1338;
        int plotter_height = 1012;

        EhogrammPlotter plotter = new EhogrammPlotter();
        plotter.s_mks = res.getString(R.string.s_mks);
        plotter.s_mm = res.getString(R.string.s_mm);
        plotter.s_mm2 = res.getString(R.string.s_mm2);
        plotter.s_dB = res.getString(R.string.s_dB);
        plotter.SetOscProperties(osc_print_properties);
        plotter.SetBitmapSize(plotter_width,plotter_height);
        plotter.vrch_relative_mode = vrch_mode;
        // The plot goes into the plotter's own 1338 by 1012 bitmap, which is then copied onto the
        // page at the cursor.
        plotter.PlotEhogaram(device_params, ehogram_data, ehogram_envel, plot_data, null);

        canvas.drawBitmap(plotter.bitmap,0,y,null);

        // clear is called only after drawBitmap has copied the plot pixels, and y then skips the
        // full plot height.
        plotter.clear();

        y += plotter_height;

        int[] x_draw = new int[3];

        // Settings of the current tact and receive channel. All later gate, probe, TVG and
        // coordinate values come from this one record.
        DeviceParams.par_us_t par_us = device_params.par_trk.takts[device_params.par_dop.curr_tact].uss[device_params.par_dop.curr_us];

        // Three text columns at x = 0, 432 and 864.
        x_draw[0] = 0;
        for( int i = 1; i < x_draw.length; ++i ) {
            x_draw[i] = x_draw[i-1] + 432;
        }
        paint.setTextAlign(Paint.Align.LEFT);

        y += 2*line_height;

        canvas.drawText(res.getString(R.string.print_device_settings),x_draw[0],y,paint);
        // The parameter number is stored zero-based and printed one-based, so curr_nparam 0 prints
        // as 1; the generator and receive channels below do the same.
        canvas.drawText(res.getString(R.string.s_number) + " " + Integer.toString(device_params.par_dop.curr_nparam + 1)
                                 + " '" + device_params.setting_name + "'",x_draw[1],y,paint);

        y += line_height;
        canvas.drawText(res.getString(R.string.print_generator_chanal) + "  " + Integer.toString(device_params.par_dop.curr_gen+1), x_draw[0], y, paint);

        // Rounds len_imp times 12.5 to the nearest integer by adding 0.5 and truncating: len_imp 4
        // gives 50.5 and prints 50.
        int imp_len = (int)(device_params.par_trk.takts[device_params.par_dop.curr_tact].gens[device_params.par_dop.curr_gen].len_imp*12.5f + 0.5f);
        canvas.drawText(res.getString(R.string.print_impulse_duration) + "  " + Integer.toString(imp_len) + " " + res.getString(R.string.s_ns),x_draw[1],y,paint);

        String[] power_volt_list = res.getStringArray(R.array.voltage_list);
        // The voltage label is looked up in the voltage_list array at the index that PowerVolToPos
        // returns for pow_vol.
        canvas.drawText(res.getString(R.string.print_generator_voltage) + "  " + power_volt_list[GeneratorProperties.PowerVolToPos(device_params.par_trk.pow_vol)],x_draw[2],y,paint);

        y += 2*line_height;
        canvas.drawText(res.getString(R.string.print_receiving_chanal) + "  " + Integer.toString(device_params.par_dop.curr_us+1),x_draw[0],y,paint);
        canvas.drawText(res.getString(R.string.print_gain) + "  " + Integer.toString(par_us.kus) + " " + res.getString(R.string.s_dB),x_draw[1],y,paint);

        // The scan range depends on axis_x_mode. Mode 0 prints a time range, mode 1 a depth along
        // Y using the cosine, and mode 2 a distance along X using the sine minus the probe offset.
        // A zero cosine or sine prints a question mark in place of the range.
        switch( device_params.par_dop.axis_x_mode ) {
            case 0:
                // Worked example: curr_begr 500 and t_pr 1000 give (500 - 200) * 0.1 = 30.0. When
                // rej_osc is 0, the end is start plus 6.4 rather than a value taken from
                // curr_endr.
                float start_delay = (device_params.par_dop.curr_begr - par_us.t_pr * 0.2f) * 0.1f;
                float end_delay = (device_params.par_dop.curr_endr - par_us.t_pr * 0.2f) * 0.1f;
                if( device_params.par_dop.rej_osc == 0 ) end_delay = start_delay + 6.4f;
                canvas.drawText(res.getString(R.string.print_scaning) + "  " + String.format(Locale.US, "%.1f ... %.1f", start_delay, end_delay) + " " + res.getString(R.string.s_mks), x_draw[2], y, paint);
                break;
            case 1:
                if( device_params.curr_cos_alpha == 0 ) canvas.drawText(res.getString(R.string.print_scaning_along) + " Y   ? " + res.getString(R.string.s_mm),x_draw[2],y,paint);
                else {
                    // Half of curr_begr minus a tenth of t_pr, scaled by 0.001 and speed cc, then
                    // by the cosine times 0.1. When rej_osc is 0, the end instead adds a fixed
                    // window built from 0.5 * 0.025 * 256.
                    float start_y = device_params.curr_cos_alpha * 0.1f * (device_params.par_dop.curr_begr * 0.5f - par_us.t_pr * 0.1f) * 0.001f * par_us.cc;
                    float end_y = device_params.curr_cos_alpha * 0.1f * (device_params.par_dop.curr_endr * 0.5f - par_us.t_pr * 0.1f) * 0.001f * par_us.cc;
                    if( device_params.par_dop.rej_osc == 0 ) end_y = start_y + device_params.curr_cos_alpha * 0.1f*0.50f*0.025f*256 * 0.001f * par_us.cc;
                    canvas.drawText(res.getString(R.string.print_scaning_along) + " Y  " + String.format(Locale.US, "%.1f ... %.1f", start_y, end_y) + " " + res.getString(R.string.s_mm), x_draw[2], y, paint);
                }
                break;
            case 2:
                if( device_params.curr_sin_alpha == 0 ) canvas.drawText(res.getString(R.string.print_scaning_along) + " X   ? " + res.getString(R.string.s_mm),x_draw[2],y,paint);
                else {
                    float start_x = device_params.curr_sin_alpha * 0.1f * (device_params.par_dop.curr_begr * 0.5f - par_us.t_pr * 0.1f) * 0.001f * par_us.cc - par_us.x_offs * 0.1f;
                    float end_x = device_params.curr_sin_alpha * 0.1f * (device_params.par_dop.curr_endr * 0.5f - par_us.t_pr * 0.1f) * 0.001f * par_us.cc - par_us.x_offs * 0.1f;
                    if( device_params.par_dop.rej_osc == 0 ) end_x = start_x + device_params.curr_sin_alpha * 0.1f*0.50f*0.025f*256 * 0.001f * par_us.cc;
                    canvas.drawText(res.getString(R.string.print_scaning_along) + " X  " + String.format(Locale.US, "%.1f ... %.1f", start_x, end_x) + " " + res.getString(R.string.s_mm), x_draw[2], y, paint);
                }
                break;
        }

        y += line_height;
        // When rej_osc is 0, a note line is added. The gate lists and most measurement blocks
        // below are printed only when rej_osc is 1.
        if( device_params.par_dop.rej_osc == 0 ) {
            canvas.drawText(res.getString(R.string.print_signal_undetected),x_draw[0],y,paint);
            y += line_height;
        }

        // TVG block: with a zero cosine only placeholders are printed; otherwise each point is
        // printed as gain at depth. Depth example: time 96, t_pr 0, cosine 1 and cc 3000 give (96
        // + 4) * 0.5 * 0.001 * 3000 = 150.0.
        if( par_us.vrch.on_vrch == 1 ) {

            if( device_params.curr_cos_alpha == 0 ) {
                canvas.drawText(res.getString(R.string.print_TVG) + " " + "? " + res.getString(R.string.s_dB) + " " + res.getString(R.string.print_TVG_at) + " ? " + res.getString(R.string.s_mm),x_draw[0],y,paint);
                y += line_height;
            }
            else {
                canvas.drawText(res.getString(R.string.print_TVG),x_draw[0],y,paint);
                y += line_height;
                // A num_p of 0 makes max_index -1, so the loop is skipped and only the indent is
                // drawn.
                int max_index = par_us.vrch.num_p - 1;
                String full_vrch_text = "        ";
                for( int i = 0; i <= max_index; ++i ) {
                    full_vrch_text += Integer.toString(par_us.vrch.kus[i]) + " " + res.getString(R.string.s_dB) + " " + res.getString(R.string.print_TVG_at) + " " + String.format(Locale.US,"%.1f",par_us.cc * (((par_us.vrch.time[i]+4)*0.5f - par_us.t_pr*0.01f) * device_params.curr_cos_alpha * 0.001f)) + " " + res.getString(R.string.s_mm);
                    if( i != max_index ) full_vrch_text += ", ";
                    // the first four points go on their own line
                    if( i == 3 ) {
                        canvas.drawText(full_vrch_text,x_draw[0],y,paint);
                        y += line_height;
                        full_vrch_text = "        ";
                    }
                }
                // Draws the points left after the first four, or all of them when there are four
                // or fewer.
                canvas.drawText(full_vrch_text,x_draw[0],y,paint);
                y += line_height;
            }
        }
        // A blank line separates the settings from the probe lines whether or not TVG was printed.
        y += line_height;

        canvas.drawText(res.getString(R.string.print_probe) + "  " + device_params.probe_name,x_draw[0],y,paint);
        // Angle and prism delay are stored scaled: alpha 450 prints 45.0 and t_pr 1250 prints
        // 12.50.
        canvas.drawText(res.getString(R.string.print_probe_angle) + "  " + String.format(Locale.US, "%.1f", par_us.alpha*0.1f) + res.getString(R.string.s_degree), x_draw[1], y, paint);
        canvas.drawText(res.getString(R.string.print_probe_t_prizm) + "  " + String.format(Locale.US, "%.2f", par_us.t_pr*0.01f) + " " + res.getString(R.string.s_mks), x_draw[2], y, paint);

        y += line_height;
        canvas.drawText(res.getString(R.string.print_object_c_sound) + "  " + Integer.toString(par_us.cc) + " " + res.getString(R.string.print_object_c_sound_unit), x_draw[0], y, paint);
        canvas.drawText(res.getString(R.string.print_probe_x_offset) + "  " + String.format(Locale.US, "%.1f", par_us.x_offs*0.1f) + " " + res.getString(R.string.s_mm), x_draw[2], y, paint);

        // When thickness is on, its line is added here, and the signal lines later also get a
        // folded depth.
        boolean on_thick = device_params.par_dop.thick.on_thick == 1;
        if( on_thick ) {
            y += line_height;
            canvas.drawText(res.getString(R.string.print_object_thick) + "  " + String.format(Locale.US, "%.1f", device_params.par_dop.thick.thick_val*0.1f) + " " + res.getString(R.string.s_mm),x_draw[0],y,paint);
        }

        y += line_height;
        // Bit value 2 of on_strb_link selects linked mode. When it is clear, each gate is listed
        // on its own; when it is set, only gate 0 is described, as a thickness gate.
        boolean on_strb_link_free = (par_us.on_strb_link & 2) == 0;

        boolean dgs_enabled = false;

        // The DGS line is printed only when par_version has bit 4 set and DGS is both on and
        // calibrated. dgs_enabled then also enables the per-gate area text.
        if( device_params.par_dop.rej_osc == 1 ) {
            if( (device_params.par_version & 4) != 0 ) {
                DeviceParams.par_dgs_t par_dgs = device_params.par_dop.dgs;
                if( par_dgs.dgs_on == 1 && par_dgs.dgs_calibrated == 1 ) {
                    dgs_enabled = true;
                    String full_text = res.getString(R.string.DGS) + ": ";

                    // Mode 1 or 3 picks one calibration label and mode 2 or 4 the other; any other
                    // mode leaves only the prefix.
                    switch (par_dgs.mode) {
                        case 1:
                        case 3:
                            full_text += res.getString(R.string.print_DGS_calibr_SO2);
                            break;
                        case 2:
                        case 4:
                            full_text += res.getString(R.string.print_DGS_calibr_V2);
                            break;
                    }

                    full_text += " ";
                    // The reference value is the negated gain minus the value GetPowFromValPow
                    // derives from the stored reference pair.
                    full_text += String.format(Locale.US, "%.1f",
                            (double) (-par_us.kus - AmplValue.GetPowFromValPow(par_dgs.reffer_Val, -par_dgs.reffer_Pow)));
                    full_text += " ";
                    full_text += res.getString(R.string.s_dB);
                    full_text += ", ";

                    full_text += "F ";
                    // Stored in tenths: probe_freq 25 prints 2.5 and probe_S or probe_diam 100
                    // prints 10.0. KMM is in ten-thousandths, so 15 prints 0.0015.
                    full_text += String.format(Locale.US, "%.1f", par_dgs.probe_freq*0.1f);
                    full_text += " ";
                    full_text += res.getString(R.string.s_mhz);
                    full_text += ", ";

                    // probe_set_diam 1 prints the diameter; any other value prints the area.
                    if (par_dgs.probe_set_diam != 1) {
                        full_text += 'S';
                        full_text += res.getString(R.string.s_probe_sh_name);
                        full_text += " ";
                        full_text += String.format(Locale.US, "%.1f", par_dgs.probe_S*0.1f);
                        full_text += " ";
                        full_text += res.getString(R.string.s_mm2);
                        full_text += ", ";
                    } else {
                        full_text += 'D';
                        full_text += res.getString(R.string.s_probe_sh_name);
                        full_text += " ";
                        full_text += String.format(Locale.US, "%.1f", par_dgs.probe_diam*0.1f);
                        full_text += " ";
                        full_text += res.getString(R.string.s_mm);
                        full_text += ", ";
                    }

                    full_text += "K ";
                    full_text += String.format(Locale.US, "%.4f", par_dgs.KMM*0.0001f);
                    full_text += " ";
                    full_text += res.getString(R.string.s_dB_per_mm);

                    // A positive extra_db is shown as a negative offset, so 30 prints as -3.0.
                    if( par_dgs.extra_db > 0 ) {
                        full_text += ", -";
                        full_text += String.format(Locale.US, "%.1f", par_dgs.extra_db*0.1f);
                        full_text += " ";
                        full_text += res.getString(R.string.s_dB);
                    }

                    canvas.drawText(full_text,x_draw[0],y,paint);
                    y += line_height;

                }
            }

            // Gate lines are printed only in rej_osc 1 mode, one line below the DGS text or the
            // probe lines.
            y += line_height;
            // Unlinked mode prints one line per active gate with begin, width, level and trigger
            // direction. The gate number is added only when there is more than one gate.
            if( on_strb_link_free ) {
                for( int i = 0; i < par_us.num_strb; ++i ) {
                    String str_gate = res.getString(R.string.print_gate);
                    int ngate = par_us.num_strb;

                    if(ngate>1) str_gate += " " + Integer.toString(i+1)+":"+" ";
                    else str_gate += ":"+" ";

                    // These defaults remain when mode 1 or 2 has a zero cosine or sine, since no
                    // projection is computed then.
                    String begin_delay = "? " + res.getString(R.string.s_mm);
                    String width = "? " + res.getString(R.string.s_mm);

                    switch( device_params.par_dop.axis_x_mode ) {
                        case 0:
                            // Begin uses the same conversion as the scan range: beg 500 and t_pr
                            // 1000 give 30.0. Width is len * 0.1, so len 50 prints 5.0.
                            begin_delay = String.format(Locale.US, "%.1f", (par_us.strb[i].beg - par_us.t_pr*0.2f) * 0.1f);
                            begin_delay += " ";
                            begin_delay += res.getString(R.string.s_mks);

                            width = String.format(Locale.US, "%.1f", par_us.strb[i].len*0.1f);
                            width += " ";
                            width += res.getString(R.string.s_mks);
                            break;
                        case 1:
                            if( device_params.curr_cos_alpha != 0 ) {
                                begin_delay = String.format(Locale.US, "%.1f", device_params.curr_cos_alpha * 0.1f*(par_us.strb[i].beg*0.5f - par_us.t_pr*0.1f) * 0.001f*par_us.cc);
                                begin_delay += " ";
                                begin_delay += res.getString(R.string.s_mm);

                                // The width in mm is half the time width times the speed,
                                // projected: cosine * 0.05 * len * 0.001 * cc.
                                width = String.format(Locale.US, "%.1f", device_params.curr_cos_alpha*0.05f*par_us.strb[i].len*0.001f*par_us.cc);
                                width += " ";
                                width += res.getString(R.string.s_mm);
                            }
                            break;
                        case 2:
                            if( device_params.curr_sin_alpha != 0 ) {
                                begin_delay = String.format(Locale.US, "%.1f", device_params.curr_sin_alpha * 0.1f*(par_us.strb[i].beg*0.5f - par_us.t_pr*0.1f) * 0.001f*par_us.cc - par_us.x_offs*0.1f);
                                begin_delay += " ";
                                begin_delay += res.getString(R.string.s_mm);

                                width = String.format(Locale.US, "%.1f", device_params.curr_sin_alpha*0.05f*par_us.strb[i].len*0.001f*par_us.cc);
                                width += " ";
                                width += res.getString(R.string.s_mm);
                            }
                            break;
                    }

                    String level;
                    // The level is a percentage of 255: 255 prints exactly 100, and 128 prints 50
                    // because 128 / 2.55 = 50.2 is formatted without decimals.
                    if(par_us.strb[i].por == 255) level = "100";
                    else level = String.format(Locale.US,  "%.0f", par_us.strb[i].por/2.55f);

                    str_gate += res.getString(R.string.print_begin) + " " + begin_delay + ", "
                                + res.getString(R.string.print_width) + " " + width + ", "
                                + res.getString(R.string.print_level) + " " + level + res.getString(R.string.s_persent) + " ";

                    // down_up 0 labels the gate as triggering on excess; any other value labels it
                    // as triggering on loss of signal.
                    if (par_us.strb[i].down_up == 0)
                        str_gate += res.getString(R.string.print_gate_excess);
                    else str_gate += res.getString(R.string.print_gate_signal_loss);

                    if (dgs_enabled && indicator_properties.ShowDACAmplDb) {
                        str_gate += ",  ";

                        // The gain of kus dB is removed before the DGS lookup: kus 20 gives a
                        // factor of 0.1, so amplitude 255 becomes an input of 0.1. The time is
                        // converted with the same 0.0125 scale as elsewhere.
                        double k_atten = Math.pow(10, -0.05 * par_us.kus);

                        double area = (double) ehogram_data.strobData[i].ampl * k_atten / 255.0;
                        float delay_time = ehogram_data.strobData[i].time * 0.0125f;

                        double area_res = dgs_calculator.AmplTable.CalcAreaForAmpl(area, delay_time);

                        // The lookup returns negative codes instead of an area. -1 is unknown, -2
                        // or -3 is outside the diagram, and -5 or -6 means below the minimum or
                        // above the maximum area at this time, printed as bounds. A positive area
                        // with a saturated amplitude of 255 is printed as a lower bound, and any
                        // other result as unknown.
                        if (area_res == -1.0) {
                            str_gate += res.getString(R.string.s_area_DGS_is);
                            str_gate += " ?";
                        } else if (area_res == -2.0 || area_res == -3.0)
                            str_gate += res.getString(R.string.print_DGS_outside);
                        else if (area_res == -5.0) {
                            str_gate += res.getString(R.string.s_area_DGS_is);
                            str_gate += " < ";
                            str_gate += String.format(Locale.US, " %.1f ", dgs_calculator.AmplTable.GetMinArea(delay_time));
                            str_gate += " ";
                            str_gate += res.getString(R.string.s_mm2);
                        } else if (area_res == -6.0) {
                            str_gate += res.getString(R.string.s_area_DGS_is);
                            str_gate += " > ";
                            str_gate += String.format(Locale.US, " %.1f ", dgs_calculator.AmplTable.GetMaxArea(delay_time));
                            str_gate += " ";
                            str_gate += res.getString(R.string.s_mm2);
                        } else if (area_res > 0.0) {
                            if (ehogram_data.strobData[i].ampl >= 255) {
                                str_gate += res.getString(R.string.s_area_DGS_is);
                                str_gate += " > ";
                                str_gate += String.format(Locale.US, " %.1f ", area_res);
                                str_gate += " ";
                                str_gate += res.getString(R.string.s_mm2);
                            } else {
                                str_gate += res.getString(R.string.s_area_DGS_is);
                                str_gate += " ";
                                str_gate += String.format(Locale.US, " %.1f ", area_res);
                                str_gate += " ";
                                str_gate += res.getString(R.string.s_mm2);
                            }
                        } else {
                            str_gate += res.getString(R.string.s_area_DGS_is);
                            str_gate += " ?";
                        }
                    }

                    canvas.drawText(str_gate, x_draw[0], y, paint);
                    y += line_height;
                }
            }
            else {
                // Linked mode describes only gate 0, labelled as the thickness gate, with no
                // direction or DGS text.
                String begin_delay = "? " + res.getString(R.string.s_mm);
                String width = "? " + res.getString(R.string.s_mm);
                String str_gate = res.getString(R.string.s_thick_gate) + ": ";
                DeviceParams.par_strb_t strb = par_us.strb[0];

                switch( device_params.par_dop.axis_x_mode ) {
                    case 0:
                        begin_delay = String.format(Locale.US, "%.1f", (strb.beg - par_us.t_pr*0.2f) * 0.1f);
                        begin_delay += " ";
                        begin_delay += res.getString(R.string.s_mks);

                        width = String.format(Locale.US, "%.1f", strb.len*0.1f);
                        width += " ";
                        width += res.getString(R.string.s_mks);
                        break;
                    case 1:
                        if( device_params.curr_cos_alpha != 0 ) {
                            begin_delay = String.format(Locale.US, "%.1f", device_params.curr_cos_alpha * 0.1f*(strb.beg*0.5f - par_us.t_pr*0.1f) * 0.001f*par_us.cc);
                            begin_delay += " ";
                            begin_delay += res.getString(R.string.s_mm);

                            width = String.format(Locale.US, "%.1f", device_params.curr_cos_alpha*0.05f*strb.len*0.001f*par_us.cc);
                            width += " ";
                            width += res.getString(R.string.s_mm);
                        }
                        break;
                    case 2:
                        if( device_params.curr_sin_alpha != 0 ) {
                            begin_delay = String.format(Locale.US, "%.1f", device_params.curr_sin_alpha * 0.1f*(strb.beg*0.5f - par_us.t_pr*0.1f) * 0.001f*par_us.cc - par_us.x_offs*0.1f);
                            begin_delay += " ";
                            begin_delay += res.getString(R.string.s_mm);

                            width = String.format(Locale.US, "%.1f", device_params.curr_sin_alpha*0.05f*strb.len*0.001f*par_us.cc);
                            width += " ";
                            width += res.getString(R.string.s_mm);
                        }
                        break;
                }

                String level;
                if(strb.por == 255) level = "100";
                else level = String.format(Locale.US,  "%.0f", strb.por/2.55f);

                str_gate += res.getString(R.string.print_begin) + " " + begin_delay + ", "
                        + res.getString(R.string.print_width) + " " + width + ", "
                        + res.getString(R.string.print_level) + " " + level + res.getString(R.string.s_persent) + " ";

                canvas.drawText(str_gate, x_draw[0], y, paint);
                y += line_height;
            }
        }

        // One blank line before the measured-values block.
        y += line_height;

        // on_DGS is broader than dgs_enabled: DGS switched on is enough even when it is not
        // calibrated. In the unlinked lists it forces time and coordinates to print even when the
        // amplitude is not above the gate level.
        boolean on_DGS = dgs_enabled || ((device_params.par_version & 4) != 0 && device_params.par_dop.dgs.dgs_on == 1);
        // The measurement block is skipped unless rej_osc is 1 and at least one listed indicator,
        // or thickness, is on. The gate-difference option is handled separately below.
        if( device_params.par_dop.rej_osc == 1 && (indicator_properties.ShowGateAmpl || indicator_properties.ShowGateAmplDb || indicator_properties.ShowTimeAndBeam || indicator_properties.ShowYcoord || indicator_properties.ShowXcoord || on_thick)  ) {
            if( on_strb_link_free ) {
                for( int i = 0; i < par_us.num_strb; ++i ) {
                    String str_gate = res.getString(R.string.print_gate);
                    int ngate = par_us.num_strb;

                    if(ngate>1) str_gate += " " + Integer.toString(i+1)+":"+" ";
                    else str_gate += ":"+" ";

                    boolean on_signal = false;

                    // Each enabled value appends text ending in ", " and sets on_signal. The last
                    // two characters are cut before drawing, and a gate with nothing to show
                    // prints no line.
                    if (indicator_properties.ShowGateAmpl) {
                        str_gate += res.getString(R.string.print_amplitude) + " ";

                        if( ehogram_data.strobData[i].ampl == 255 )
                            str_gate += "100%, ";
                        else str_gate += String.format(Locale.US, "%.1f", ehogram_data.strobData[i].ampl/2.55f) + "%, ";
                        on_signal = true;
                    }
                    // The excess over the gate level in dB is 20 * log10(ampl / por), with por 0
                    // treated as 1. Amplitude 200 against por 100 gives 6.02, printed +6.0; 255
                    // against 20 gives 22.1, printed +22, because values of 10 dB or more in size
                    // drop the decimals. Zero amplitude is skipped.
                    if( indicator_properties.ShowGateAmplDb && ehogram_data.strobData[i].ampl != 0 ) {
                        char gate_level = par_us.strb[i].por;
                        if( gate_level == 0 ) gate_level = 1;
                        double d_ampl = (double)ehogram_data.strobData[i].ampl/gate_level;
                        d_ampl = 20.0*Math.log10(d_ampl);
                        str_gate += res.getString(R.string.print_level_excess) + " ";

                        if( d_ampl >= 0.0f ) {
                            if( d_ampl >= 10.0f ) str_gate += String.format(Locale.US, "+%d ", (int)d_ampl);
                            else str_gate += String.format(Locale.US, "+%.1f ", d_ampl);
                        }
                        else {
                            if( d_ampl <= -10.0f ) str_gate += String.format(Locale.US, "%d ", (int)d_ampl);
                            else str_gate += String.format(Locale.US, "%.1f ", d_ampl);
                        }

                        str_gate += " " + res.getString(R.string.s_dB) + ", ";
                        on_signal = true;
                    }
                    // Time and coordinates are printed only for a signal above the gate level, or
                    // whenever on_DGS is set.
                    if( par_us.strb[i].por < ehogram_data.strobData[i].ampl || on_DGS ) {
                        // timeA subtracts the prism delay: time 2000 and t_pr 500 give 25.0 - 10.0
                        // = 15.0. A negative timeA suppresses the time or beam value.
                        float timeA = (ehogram_data.strobData[i].time * 0.0125f - par_us.t_pr * 0.02f);
                        if (indicator_properties.ShowTimeAndBeam) {
                            if( device_params.par_dop.axis_x_mode == 0 ) {
                                if( timeA >= 0.0f ) {
                                    str_gate += res.getString(R.string.print_signal_time) + " " + String.format(Locale.US, "%.1f", timeA) + " " + res.getString(R.string.s_mks) + ", ";
                                    on_signal = true;
                                }
                            }
                            else {
                                if( timeA >= 0.0f ) {
                                    str_gate += res.getString(R.string.print_beam) + " " + String.format(Locale.US, "%.1f", timeA*0.5f*0.001f*par_us.cc) + " " + res.getString(R.string.s_mm) + ", ";
                                    on_signal = true;
                                }
                            }
                        }
                        // The path length is half the time times the speed: timeA 20 and cc 3260
                        // give 20 * 0.5 * 0.001 * 3260 = 32.6. Y is its cosine projection; X is
                        // its sine projection minus the probe offset and is printed only when not
                        // negative.
                        float mm_path = timeA*0.5f*0.001f*par_us.cc;

                        if( mm_path >= 0.0f ) {
                            if (indicator_properties.ShowYcoord) {
                                float y_coord = device_params.curr_cos_alpha * mm_path;
                                str_gate += "Y = " + String.format(Locale.US, "%.1f ", y_coord) + res.getString(R.string.s_mm) + ", ";
                                on_signal = true;
                            }
                            // The depth is folded for a plate of the set thickness. y_thick is
                            // twice the thickness, the depth is taken modulo y_thick and mirrored
                            // past its middle. With thick_val 200 (20 mm), y_thick is 40: a depth
                            // of 53 becomes 13, and 75 becomes 35 and then 40 - 35 = 5.
                            if( on_thick ) {
                                float y_coord = device_params.curr_cos_alpha * mm_path;
                                float y_thick = device_params.par_dop.thick.thick_val*2*0.1f;
                                y_coord = y_coord - ((int) (y_coord / y_thick)) * y_thick;
                                if (y_coord > y_thick / 2.0f) {
                                    y_coord = y_thick - y_coord;
                                }
                                str_gate += res.getString(R.string.s_depth_is) + String.format(Locale.US, " %.1f ", y_coord) + res.getString(R.string.s_mm) + ", ";
                                on_signal = true;
                            }
                        }
                        if (indicator_properties.ShowXcoord) {
                            float x_coord = mm_path * device_params.curr_sin_alpha - par_us.x_offs*0.1f;
                            if( x_coord >= 0.0f ) {
                                str_gate += "X = " + String.format(Locale.US, "%.1f ", x_coord) + res.getString(R.string.s_mm) + ", ";
                                on_signal = true;
                            }
                        }
                    }

                    if( on_signal ) {
                        str_gate = str_gate.substring(0,str_gate.length()-2);
                        canvas.drawText(str_gate, x_draw[0], y, paint);
                        y += line_height;
                    }
                }
            }
            else {
                // Linked mode compares up to four signal readings against gate 0's level.
                DeviceParams.par_strb_t strb = par_us.strb[0];
                // up to four signals in the linked gate, listed until one stays below the gate level
                for( int i = 0; i < 4; ++i ) {
                    // Listing stops at the first signal below the level, so later readings are not
                    // shown even if they are above it.
                    if( ehogram_data.strobData[i].ampl < strb.por ) break;

                    String str_gate = res.getString(R.string.print_signal);
                    // A number is added only when the second reading also reaches the level, so a
                    // single signal is printed unnumbered.
                    if( ehogram_data.strobData[1].ampl >= strb.por ) str_gate += " " + Integer.toString(i+1)+":"+" ";
                    else str_gate += ":"+" ";

                    char ampl = ehogram_data.strobData[i].ampl;
                    boolean on_signal = false;

                    if (indicator_properties.ShowGateAmpl) {
                        str_gate += res.getString(R.string.print_amplitude) + " ";

                        if( ampl == 255 )
                            str_gate += "100%, ";
                        else str_gate += String.format(Locale.US, "%.1f", ampl/2.55f) + "%, ";
                        on_signal = true;
                    }
                    if( indicator_properties.ShowGateAmplDb && ampl != 0 ) {
                        char gate_level = strb.por;
                        if( gate_level == 0 ) gate_level = 1;
                        double d_ampl = (double)ampl/gate_level;
                        d_ampl = 20.0*Math.log10(d_ampl);
                        str_gate += res.getString(R.string.print_level_excess) + " ";

                        if( d_ampl >= 0.0f ) {
                            if( d_ampl >= 10.0f ) str_gate += String.format(Locale.US, "+%d ", (int)d_ampl);
                            else str_gate += String.format(Locale.US, "+%.1f ", d_ampl);
                        }
                        else {
                            if( d_ampl <= -10.0f ) str_gate += String.format(Locale.US, "%d ", (int)d_ampl);
                            else str_gate += String.format(Locale.US, "%.1f ", d_ampl);
                        }

                        str_gate += " " + res.getString(R.string.s_dB) + ", ";
                        on_signal = true;
                    }
                    // Unlike the unlinked branch, on_DGS does not force these values; the reading
                    // must exceed the level.
                    if( strb.por < ampl ) {
                        float timeA = (ehogram_data.strobData[i].time * 0.0125f - par_us.t_pr * 0.02f);
                        if (indicator_properties.ShowTimeAndBeam) {
                            if( device_params.par_dop.axis_x_mode == 0 ) {
                                if( timeA >= 0.0f ) {
                                    str_gate += res.getString(R.string.print_signal_time) + " " + String.format(Locale.US, "%.1f", timeA) + " " + res.getString(R.string.s_mks) + ", ";
                                    on_signal = true;
                                }
                            }
                            else {
                                if( timeA >= 0.0f ) {
                                    str_gate += res.getString(R.string.print_beam) + " " + String.format(Locale.US, "%.1f", timeA*0.5f*0.001f*par_us.cc) + " " + res.getString(R.string.s_mm) + ", ";
                                    on_signal = true;
                                }
                            }
                        }
                        float mm_path = timeA*0.5f*0.001f*par_us.cc;

                        if( mm_path >= 0.0f ) {
                            if (indicator_properties.ShowYcoord) {
                                float y_coord = device_params.curr_cos_alpha * mm_path;
                                str_gate += "Y = " + String.format(Locale.US, "%.1f ", y_coord) + res.getString(R.string.s_mm) + ", ";
                                on_signal = true;
                            }
                            if (on_thick) {
                                float y_coord = device_params.curr_cos_alpha * mm_path;
                                float y_thick = device_params.par_dop.thick.thick_val*2*0.1f;
                                y_coord = y_coord - ((int) (y_coord / y_thick)) * y_thick;
                                if (y_coord > y_thick / 2.0f) {
                                    y_coord = y_thick - y_coord;
                                }
                                str_gate += res.getString(R.string.s_depth_is) + String.format(Locale.US, " %.1f ", y_coord) + res.getString(R.string.s_mm) + ", ";
                                on_signal = true;
                            }
                        }
                        if (indicator_properties.ShowXcoord) {
                            float x_coord = mm_path * device_params.curr_sin_alpha - par_us.x_offs*0.1f;
                            if( x_coord >= 0.0f ) {
                                str_gate += "X = " + String.format(Locale.US, "%.1f ", x_coord) + res.getString(R.string.s_mm) + ", ";
                                on_signal = true;
                            }
                        }
                    }

                    if( on_signal ) {
                        str_gate = str_gate.substring(0,str_gate.length()-2);
                        canvas.drawText(str_gate, x_draw[0], y, paint);
                        y += line_height;
                    }
                }
            }
        }

        if( indicator_properties.ShowDeltaTimeCoord ) {
            if( on_strb_link_free ) {
                // The difference needs at least two gates and both signals above their levels, or
                // on_DGS. The difference is absolute, so gate order does not matter: times 2000
                // and 1200 give 800 * 0.0125 = 10.0. Modes 1 and 2 turn it into a half-path
                // distance projected by cosine or sine, without the probe offset.
                if( par_us.num_strb >= 2 && ((par_us.strb[0].por < ehogram_data.strobData[0].ampl && par_us.strb[1].por < ehogram_data.strobData[1].ampl) || on_DGS) ) {
                    String str_out = "";
                    float time_delay = Math.abs(ehogram_data.strobData[0].time - ehogram_data.strobData[1].time)*0.0125f;

                    switch( device_params.par_dop.axis_x_mode ) {
                        case 0:
                            str_out = res.getString(R.string.print_gates_1_2_delay) + " " + res.getString(R.string.s_delta) + "t = " + String.format(Locale.US, "%.1f", time_delay) + " " + res.getString(R.string.s_mks); break;
                        case 1:
                            str_out = res.getString(R.string.print_gates_1_2_distance) + " " + res.getString(R.string.s_delta) + "Y = " + String.format(Locale.US, "%.1f", time_delay*0.5f*device_params.curr_cos_alpha*0.001f*par_us.cc) + " " + res.getString(R.string.s_mm); break;
                        case 2:
                            str_out = res.getString(R.string.print_gates_1_2_distance) + " " + res.getString(R.string.s_delta) + "X = " + String.format(Locale.US, "%.1f", time_delay*0.5f*device_params.curr_sin_alpha*0.001f*par_us.cc) + " " + res.getString(R.string.s_mm); break;
                    }

                    canvas.drawText(str_out,x_draw[0],y,paint);
                    y += line_height;
                }
            }
            else {
                // In linked mode, the same option prints a thickness from ThickCalculator instead,
                // and only when it reports a result.
                FloatResult thick_result = new FloatResult();
                ThickCalculator.CalculateThick(device_params, ehogram_data, thick_result);
                if( thick_result.result ) {
                    y += line_height;
                    String output_text = res.getString(R.string.print_thick) + String.format(Locale.US, " = %.1f ", thick_result.value) + res.getString(R.string.s_mm);
                    canvas.drawText(output_text,x_draw[0],y,paint);
                    y += line_height;
                }
            }
        }

        // One blank line precedes the AWS line or the conclusion block.
        y += line_height;

        // The AWS line is printed only when par_version has bit 2 set and aws_calibrated is
        // non-zero. It uses the reading of the gate selected by curr_strob.
        if( (device_params.par_version & 2) != 0 ) {
            DeviceParams.par_aws_t par_aws = device_params.par_dop.aws;

            if( par_aws.aws_calibrated != 0 ) {
                double o_atten;
                float delta_level;

                // A is the gain plus the dB level of the amplitude against 127.5: amplitude 255
                // with kus 40 gives -6.02 + 40 = 34.0.
                o_atten = -20.0f*Math.log10(ehogram_data.strobData[device_params.par_dop.curr_strob].ampl/127.5) + (double)par_us.kus;
                // C is the path beyond 25.4 times 0.079, rounded half away from zero by adding
                // ±0.5 and truncating. A path of 50.8 gives 2.0066, then 2.5066, so C = 2. D is A
                // minus B (stored in tenths of a dB) minus C.
                delta_level = (ehogram_data.strobData[device_params.par_dop.curr_strob].time * 0.0125f - par_us.t_pr * 0.02f)*0.5f*0.001f*par_us.cc - 25.4f;
                delta_level = 0.079f*delta_level;
                if(delta_level<0.0) delta_level=delta_level-0.5f; else delta_level=delta_level+0.5f;
                int ai_Level=(int)delta_level;
                double d_level = o_atten - par_aws.B_level*0.1f - ai_Level;

                String full_text = "AWS:   A = ";
                full_text += String.format(Locale.US, "%.1f", o_atten);
                full_text += " ";
                full_text += res.getString(R.string.s_dB);

                full_text += "   B = ";
                full_text += String.format(Locale.US, "%.1f", par_aws.B_level*0.1f);
                full_text += " ";
                full_text += res.getString(R.string.s_dB);

                full_text += "   C = ";
                full_text += Integer.toString(ai_Level)+".0";
                full_text += " ";
                full_text += res.getString(R.string.s_dB);

                full_text += "   D = ";
                full_text += String.format(Locale.US, "%.1f", d_level);
                full_text += " ";
                full_text += res.getString(R.string.s_dB);

                // Two line steps follow so the conclusion block starts after a blank line.
                canvas.drawText(full_text,x_draw[0],y,paint);
                y += 2*line_height;

            }
        }

        // In control mode the conclusion comes from pont_info: equivalent area, depth and size on
        // one line, then flaw nature, coordinate and conclusion text, then laboratory, inspector
        // and certificate lines.
        if( cont_info != null && pont_info != null ) {

            String equivalent_area_text = res.getString(R.string.contr_scen_info_equivalent_area_deskr);
            // The description resources are cut by a fixed number of trailing characters, five
            // here and four below, before the value is appended. Each resource must be at least
            // that long.
            equivalent_area_text = equivalent_area_text.substring(0,equivalent_area_text.length()-5);
            equivalent_area_text += " ";
            equivalent_area_text += String.format(Locale.US, "%.2f", pont_info.S_eq);
            equivalent_area_text += " ";
            equivalent_area_text += res.getString(R.string.s_mm2);
            equivalent_area_text += "    ";

            String flaw_depth_text = res.getString(R.string.contr_scen_info_flaw_depth_deskr);
            flaw_depth_text = flaw_depth_text.substring(0,flaw_depth_text.length()-4);
            flaw_depth_text += " ";
            flaw_depth_text += String.format(Locale.US, "%.1f", pont_info.flaw_depth);
            flaw_depth_text += " ";
            flaw_depth_text += res.getString(R.string.s_mm);
            flaw_depth_text += "    ";

            String flaw_dim_text = res.getString(R.string.contr_scen_info_flaw_dimension_deskr);
            flaw_dim_text = flaw_dim_text.substring(0,flaw_dim_text.length()-4);
            flaw_dim_text += " ";
            flaw_dim_text += String.format(Locale.US, "%.1f", pont_info.flaw_dimension);
            flaw_dim_text += " ";
            flaw_dim_text += res.getString(R.string.s_mm);

            String conslusion_text = equivalent_area_text + flaw_depth_text + flaw_dim_text;

            canvas.drawText(conslusion_text,x_draw[0],y,paint);

            String flaw_nature_text = "";
            // A flaw_type of 0, or one beyond the array, prints no nature text, and the line
            // starts with the coordinate.
            if( pont_info.flaw_type > 0 && pont_info.flaw_type < res.getStringArray(R.array.flaw_nature_list).length ) {
                flaw_nature_text = res.getString(R.string.contr_scen_info_flaw_nature_deskr);
                flaw_nature_text += ": ";
                flaw_nature_text += res.getStringArray(R.array.flaw_nature_list)[pont_info.flaw_type];
                flaw_nature_text += "    ";
            }

            String flaw_coord_text = res.getString(R.string.contr_scen_info_flaw_coordinate_deskr);
            flaw_coord_text = flaw_coord_text.substring(0,flaw_coord_text.length()-4);
            flaw_coord_text += " ";
            flaw_coord_text += String.format(Locale.US, "%.1f", pont_info.flaw_coordinate);
            flaw_coord_text += " ";
            flaw_coord_text += res.getString(R.string.s_mm);

            // A conclusion of "_" is treated like an empty one and left out.
            if( !pont_info.conclusion.isEmpty() && !pont_info.conclusion.equals("_") ) {
                flaw_coord_text += "    ";
                flaw_coord_text += res.getString(R.string.contr_scen_info_flaw_conclusion_deskr);
                flaw_coord_text += ": ";
                flaw_coord_text += pont_info.conclusion;
            }

            conslusion_text = flaw_nature_text + flaw_coord_text;

            y += line_height;
            canvas.drawText(conslusion_text,x_draw[0],y,paint);

            y += 2*line_height;
            // The laboratory line is skipped when the name is empty, but its line slot is still
            // used.
            if( !cont_info.laboratory_name.isEmpty() ) {
                canvas.drawText(res.getString(R.string.contr_scen_laboratory_name_deskr) + ": " + cont_info.laboratory_name,x_draw[0],y,paint);
            }
            y += line_height;

            canvas.drawText(res.getString(R.string.print_defectoskopist) + " " + cont_info.defectoskopist,x_draw[0],y,paint);

            // The certificate line adds a line only when the text is non-empty.
            if( !cont_info.qualification_sertif.isEmpty() ) {
                y += line_height;
                canvas.drawText(res.getString(R.string.contr_scen_qualification_sertif_deskr) + ": " + cont_info.qualification_sertif,x_draw[0],y,paint);
            }
        }

        else if( save_properties.kssProtocolMode ) {
            // This mode prints the standards line when set, a conclusion line with a fixed
            // fallback text when none is given, and the inspector line with a signature rule.
            // Exactly one of the three endings is drawn.
            if( save_properties.kssNtdLine != null && !save_properties.kssNtdLine.isEmpty() ) {
                canvas.drawText(save_properties.kssNtdLine, x_draw[0], y, paint);
                y += line_height;
            }

            // строка заключения
            String conclusion = "Заключение: ";
            if( save_properties.kssConclusion != null && !save_properties.kssConclusion.isEmpty() )
                conclusion += save_properties.kssConclusion;
            else conclusion += "НЕ УКАЗАНО";

            canvas.drawText(conclusion, x_draw[0], y, paint);
            canvas.drawText("______________________________________________________", x_draw[1], y, paint);

            y += 2*line_height;
            canvas.drawText(res.getString(R.string.print_defectoskopist),x_draw[0],y,paint);
            canvas.drawText(save_properties.defectoskopist_name, x_draw[1], y, paint);
            canvas.drawText("_____________________",x_draw[2],y,paint);
        }
        else {
            // The default ending leaves two ruled lines for a handwritten summary, then the
            // inspector name and a signature rule.
            canvas.drawText(res.getString(R.string.print_summary),x_draw[0],y,paint);
            canvas.drawText("______________________________________________________",x_draw[1],y,paint);
            y += line_height;

            canvas.drawText("______________________________________________________",x_draw[1],y,paint);

            y += 2*line_height;
            canvas.drawText(res.getString(R.string.print_defectoskopist),x_draw[0],y,paint);
            canvas.drawText(save_properties.defectoskopist_name, x_draw[1], y, paint);
            canvas.drawText("_____________________",x_draw[2],y,paint);
        }

        try {

            // This buffer keeps the default big-endian order for the chunk length, type and CRC
            // fields, unlike the little-endian payload.
            ByteBuffer buf = ByteBuffer.allocate(4);
            ByteArrayOutputStream data_bytes = new ByteArrayOutputStream();

            // The chunk type is written first, so data_bytes holds the type followed by the
            // payload.
            buf.putInt(0,0x7061526D);
            data_bytes.write(buf.array());

            boolean good_stream = WriteToOutputStream(data_bytes, operator, tested_place, file_tag, device_params, osc_properties, vrch_mode, ehogram_data, ehogram_envel, save_properties, indicator_properties, curr_location, cont_info, pont_info);

            ByteArrayOutputStream png_bytes = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect. The result is a complete
            // PNG stream that ends with its IEND chunk.
            print_map.compress(Bitmap.CompressFormat.PNG,100,png_bytes);

            // On success, the data chunk is appended after IEND: its length excludes the 4-byte
            // type, followed by the type and payload, then the CRC. A 1000-byte payload gives 1004
            // bytes of data and a length field of 1000. On failure the partial stream is dropped
            // and only the image is kept.
            if( good_stream ) {
                data_bytes.close();
                byte[] data = data_bytes.toByteArray();
                int data_size = data_bytes.size() - 4;
                int chunk_crc = crc_calc.GetChunkCRC(data, -4, data_size);
                buf.putInt(0,data_size);
                png_bytes.write(buf.array());
                png_bytes.write(data);
                buf.putInt(0,chunk_crc);
                png_bytes.write(buf.array());
            }
            else {
                data_bytes.close();
            }

            // png_data now holds the image plus any data chunk; the hash below covers all of it.
            byte[] png_data = png_bytes.toByteArray();
            png_bytes.close();

            // the signature chunk goes right after the IHDR chunk
            int split_pos = 0;
            // For a standard IHDR, the length bytes at offsets 8 to 11 are 0, 0, 0, 13, which
            // gives 13. Adding 20 covers the 8-byte signature and the length, type and CRC fields,
            // so split_pos becomes 33, the offset just past IHDR.
            for( int i = 0; i < 4; ++i ) {
                split_pos += png_data[8 + i] << 3 - i;
            }
            split_pos += 20;

            // 142 bytes: 4 length, 4 type, 2 key bytes, 128 transformed bytes and 4 CRC. The
            // length field is 130, counting the 2 + 128 data bytes, and putInt writes it
            // big-endian.
            ByteBuffer secret_buf = ByteBuffer.allocate(142);
            secret_buf.position(0);
            secret_buf.putInt(142 - 12);
            secret_buf.putInt(0x6368436B);

            // Two bytes from key_data starting at index 133 fill positions 8 and 9, so key_data
            // must hold at least 135 bytes.
            secret_buf.put(keys.key_data, 133, 2);

            // The 32-byte input is the MD5 of the whole PNG in bytes 0 to 15, then two random
            // offsets each followed by the four image bytes found there. The offsets go
            // little-endian at 16 and 24, and the copied bytes at 20 and 28.
            byte[] md5_hash = new byte[32];
            md5_calc.calcMD5(png_data, 0, png_data.length, md5_hash, 0);

            ByteBuffer data_buf = ByteBuffer.wrap(md5_hash);
            data_buf.order(ByteOrder.LITTLE_ENDIAN);

            // nextInt(length - 5) yields 0 to length - 6, so the four bytes copied from seed
            // always lie inside png_data.
            int seed = rand.nextInt( png_data.length - 5 );
            data_buf.position(16);
            data_buf.putInt(seed);
            System.arraycopy(png_data,seed,md5_hash,20,4);

            seed = rand.nextInt( png_data.length - 5 );
            data_buf.position(24);
            data_buf.putInt(seed);
            System.arraycopy(png_data,seed,md5_hash,28,4);

            // With a private key, the 32 bytes go through the cipher in DECRYPT_MODE, and the
            // first 128 output bytes fill positions 10 to 137. Without a key those bytes stay zero
            // from allocate, while the length, type and key bytes are still written.
            if( keys.privateKey != null ) {
                Cipher rsa = Cipher.getInstance("RSA");
                rsa.init(Cipher.DECRYPT_MODE, keys.privateKey);

                byte[] secret_data = rsa.doFinal(md5_hash);
                System.arraycopy(secret_data,0,secret_buf.array(),10,128);
            }

            // The CRC fills the last four bytes and leaves the position at 142, so the write below
            // outputs the full chunk.
            secret_buf.position(138);
            secret_buf.putInt( crc_calc.GetChunkCRC( secret_buf.array(), 0, 142 - 12 ) );

            // The file holds the PNG up to the end of IHDR, then the hash chunk, then the rest
            // including the data chunk. The hash was computed before the insertion, so it covers
            // the file minus its own chunk. finally closes the stream even if a write fails, and
            // the exception still reaches the catch below.
            FileOutputStream file_out = new FileOutputStream(out_file);
            try {
                file_out.write(png_data,0,split_pos);
                file_out.write(secret_buf.array(),0,secret_buf.position());
                file_out.write(png_data,split_pos,png_data.length-split_pos);
            }
            finally {
                file_out.close();
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
            return false;
        }

        return true;
    }

}
