package com.syvador.velograph_ii;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.Key;

/**
 * Parameters of the flaw detector: the tract (par_trk) and the additional parameters (par_dop),
 * plus the names and keys that travel beside them. char fields hold unsigned 16-bit values. Every
 * nested object and array is allocated on construction.
 */
public class DeviceParams {

    /** Generator of one tact. */
    public static class par_gen_t {
        public byte on_gen;
        public byte len_imp;

        public void Copy(par_gen_t src) {
            on_gen = src.on_gen;
            len_imp = src.len_imp;
        }
    }

    /** Gate (strobe): level por 0..255, beg and len in 0.1 µs ticks. */
    public static class par_strb_t {
        public byte on_strb;
        public byte down_up;
        public byte vibro;
        public char por;
        public char beg;
        public char len;

        public void Copy(par_strb_t src) {
            on_strb = src.on_strb;
            down_up = src.down_up;
            vibro = src.vibro;
            por = src.por;
            beg = src.beg;
            len = src.len;
        }
    }

    /** Level and gain of a gate while the gates are linked. */
    public static class par_strb_link_t {
        public char link_por;
        public char link_kus;

        public void Copy(par_strb_link_t src) {
            link_por = src.link_por;
            link_kus = src.link_kus;
        }
    }

    /** TVG (VRCh) curve: up to 8 points of time and gain. */
    public static class par_vrch_t {
        public byte on_vrch;
        public byte num_p;
        public char[] time = new char[8];
        public char[] kus = new char[8];

        public void Copy(par_vrch_t src) {
            on_vrch = src.on_vrch;
            num_p = src.num_p;
            System.arraycopy(src.time, 0, time, 0, time.length);
            System.arraycopy(src.kus, 0, kus, 0, kus.length);
        }
    }

    /**
     * One ultrasound channel. alpha in 0.1°, t_pr in 0.01 µs, cc in m/s, x_offs in 0.1 mm;
     * bit 2 of on_strb_link means the gates are linked.
     */
    public static class par_us_t {
        public byte on_us;
        public char kus;
        public byte detpar;
        public byte taut;
        public byte tauv;
        public char alpha;
        public char t_pr;
        public char cc;
        public char x_offs;
        public char beg_r;
        public byte stp_r;
        public byte ots;
        public byte num_strb;
        public par_strb_t[] strb = new par_strb_t[4];
        public par_strb_link_t[] strb_link = new par_strb_link_t[4];
        public byte on_strb_link;
        public par_vrch_t vrch = new par_vrch_t();

        public par_us_t() {
            for (int k = 0; k < strb.length; k++) {
                strb[k] = new par_strb_t();
                strb_link[k] = new par_strb_link_t();
            }
        }

        public void Copy(par_us_t src) {
            on_us = src.on_us;
            kus = src.kus;
            detpar = src.detpar;
            taut = src.taut;
            tauv = src.tauv;
            alpha = src.alpha;
            t_pr = src.t_pr;
            cc = src.cc;
            x_offs = src.x_offs;
            beg_r = src.beg_r;
            stp_r = src.stp_r;
            ots = src.ots;
            num_strb = src.num_strb;
            for (int k = 0; k < strb.length; k++) {
                strb[k].Copy(src.strb[k]);
                strb_link[k].Copy(src.strb_link[k]);
            }
            on_strb_link = src.on_strb_link;
            vrch.Copy(src.vrch);
        }
    }

    /** One tact: two generators and two ultrasound channels. */
    public static class par_takt_t {
        public char len_hipow;
        public char len_tact;
        public par_gen_t[] gens = new par_gen_t[2];
        public par_us_t[] uss = new par_us_t[2];

        public par_takt_t() {
            for (int k = 0; k < gens.length; k++) gens[k] = new par_gen_t();
            for (int k = 0; k < uss.length; k++) uss[k] = new par_us_t();
        }

        public void Copy(par_takt_t src) {
            len_hipow = src.len_hipow;
            len_tact = src.len_tact;
            for (int k = 0; k < gens.length; k++) gens[k].Copy(src.gens[k]);
            for (int k = 0; k < uss.length; k++) uss[k].Copy(src.uss[k]);
        }
    }

    /** The tract: counts, generator voltage and the tacts. */
    public static class par_trk_t {
        public byte num_tacts;
        public byte num_izm;
        public byte num_us;
        public byte num_gen;
        public char pow_vol;
        public par_takt_t[] takts = new par_takt_t[1];

        public par_trk_t() {
            for (int k = 0; k < takts.length; k++) takts[k] = new par_takt_t();
        }

        /** Copies src into this object, keeping the nested objects. */
        public void Copy(par_trk_t src) {
            num_tacts = src.num_tacts;
            num_izm = src.num_izm;
            num_us = src.num_us;
            num_gen = src.num_gen;
            pow_vol = src.pow_vol;
            for (int k = 0; k < takts.length; k++) takts[k].Copy(src.takts[k]);
        }
    }

    /**
     * DAC (ARK) curve: up to 128 points; num_lev 1..4 curves, curr_lev 0..3, levels in dB.
     */
    public static class par_ark_t {
        public byte on_ark;
        public char num_p;
        public char curr_p;
        public char[] time = new char[128];
        public byte ark_area_on;
        public byte ark_max_area_db;
        public char ark_area_mm2;
        public char[] ark_val = new char[128];
        public char[] ark_us = new char[128];
        public byte num_lev;
        public byte curr_lev;
        public byte[] levels = new byte[3];

        public void Copy(par_ark_t src) {
            on_ark = src.on_ark;
            num_p = src.num_p;
            curr_p = src.curr_p;
            System.arraycopy(src.time, 0, time, 0, time.length);
            ark_area_on = src.ark_area_on;
            ark_max_area_db = src.ark_max_area_db;
            ark_area_mm2 = src.ark_area_mm2;
            System.arraycopy(src.ark_val, 0, ark_val, 0, ark_val.length);
            System.arraycopy(src.ark_us, 0, ark_us, 0, ark_us.length);
            num_lev = src.num_lev;
            curr_lev = src.curr_lev;
            System.arraycopy(src.levels, 0, levels, 0, levels.length);
        }
    }

    /** Thickness gauge: thick_val in 0.1 mm. */
    public static class par_thick_t {
        public byte on_thick;
        public char thick_val;

        public void Copy(par_thick_t src) {
            on_thick = src.on_thick;
            thick_val = src.thick_val;
        }
    }

    /**
     * DGS block. mode: 1 SO2 straight, 2 V2 straight, 3 SO2 angle, 4 V2 angle. Values are in
     * tenths (probe_freq, curr_SE, extra_db, probe_diam, probe_S), KMM in 0.0001.
     */
    public static class par_dgs_t {
        public byte dgs_on;
        public byte dgs_calibrated;
        public byte mode;
        public byte probe_set_diam;
        public byte levelsMode;
        public char probe_freq;
        public char curr_SE;
        public char reffer_Val;
        public char reffer_Pow;
        public char extra_db;
        public int probe_diam;
        public int probe_S;
        public int KMM;

        public void Copy(par_dgs_t src) {
            dgs_on = src.dgs_on;
            dgs_calibrated = src.dgs_calibrated;
            mode = src.mode;
            probe_set_diam = src.probe_set_diam;
            levelsMode = src.levelsMode;
            probe_freq = src.probe_freq;
            curr_SE = src.curr_SE;
            reffer_Val = src.reffer_Val;
            reffer_Pow = src.reffer_Pow;
            extra_db = src.extra_db;
            probe_diam = src.probe_diam;
            probe_S = src.probe_S;
            KMM = src.KMM;
        }
    }

    /** AWS block: B_level in 0.1 dB. */
    public static class par_aws_t {
        public byte aws_calibrated;
        public short B_level;

        public void Copy(par_aws_t src) {
            aws_calibrated = src.aws_calibrated;
            B_level = src.B_level;
        }
    }

    /**
     * Current cursors, sweep, DAC, thickness, DGS and AWS; curr_endr = curr_begr +
     * (curr_step_r + 1)·128.
     */
    public static class par_dop_t {
        public byte curr_chan;
        public byte curr_tact;
        public char curr_begr;
        public char curr_endr;
        public byte curr_step_r;
        public byte curr_us;
        public byte rej_osc;
        public byte curr_pvrch;
        public byte curr_strob;
        public byte curr_gen;
        public byte axis_x_mode;
        public byte axis_y_mode;
        public byte curr_nparam;
        public par_ark_t ark = new par_ark_t();
        public par_thick_t thick = new par_thick_t();
        public par_dgs_t dgs = new par_dgs_t();
        public par_aws_t aws = new par_aws_t();

        /** Copies src into this object, keeping the nested objects. */
        public void Copy(par_dop_t src) {
            curr_chan = src.curr_chan;
            curr_tact = src.curr_tact;
            curr_begr = src.curr_begr;
            curr_endr = src.curr_endr;
            curr_step_r = src.curr_step_r;
            curr_us = src.curr_us;
            rej_osc = src.rej_osc;
            curr_pvrch = src.curr_pvrch;
            curr_strob = src.curr_strob;
            curr_gen = src.curr_gen;
            axis_x_mode = src.axis_x_mode;
            axis_y_mode = src.axis_y_mode;
            curr_nparam = src.curr_nparam;
            ark.Copy(src.ark);
            thick.Copy(src.thick);
            dgs.Copy(src.dgs);
            aws.Copy(src.aws);
        }
    }

    /**
     * Length of the binary form: tract 226 (6 + tact 220: 4 + gens 4 + 2 × us 106), additional
     * parameters 574 (15 + ark 526 + thick 3 + dgs 27 + aws 3) and par_version 1, 801 bytes in
     * all. ark_val and ark_us go as one byte each, as the device keeps them.
     */
    static final int FORM_LENGTH = 801;

    public par_trk_t par_trk = new par_trk_t();
    public par_dop_t par_dop = new par_dop_t();

    /** Change bits of parameters not yet sent to the device. */
    public int change_flag = 0;
    public boolean any_change = false;
    public boolean freeze_mode = false;
    public boolean par_loaded = false;
    /** Pending command; 57 sends the probe name. */
    public int curr_mode = 0;
    /** (par_version & 2): the AWS block is present, (par_version & 4): the DGS block is present. */
    public int par_version = 0;

    public String setting_name = "";
    public String probe_name = "";

    public float curr_cos_alpha = 1;
    public float curr_sin_alpha = 0;

    public char device_number = 0;
    public int curr_loaded_param_num = 0;

    /** Signing key built from the device's p and q; null when there is none. */
    public Key privateKey = null;
    /** Device id data, as the command 48 reply gives it; PrintProtocol reads bytes 133..134. */
    public byte[] key_data = new byte[265];

    /** Binary form of par_trk, par_dop and par_version, served as the command 51 reply. */
    public byte[] params_binary_form = new byte[FORM_LENGTH];

    /** Refills params_binary_form from the current parameters. */
    public void RegenerateBinaryForm() {
        ByteArrayOutputStream out = new ByteArrayOutputStream(FORM_LENGTH);
        ToArrayStream(out);
        params_binary_form = out.toByteArray();
    }

    /** Writes the FORM_LENGTH-byte little-endian binary form of par_trk, par_dop and par_version. */
    public void ToArrayStream(ByteArrayOutputStream out) {
        ByteBuffer buf = ByteBuffer.allocate(FORM_LENGTH);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        par_trk_t trk = par_trk;
        buf.put(trk.num_tacts);
        buf.put(trk.num_izm);
        buf.put(trk.num_us);
        buf.put(trk.num_gen);
        buf.putChar(trk.pow_vol);
        for (par_takt_t takt : trk.takts) {
            buf.putChar(takt.len_hipow);
            buf.putChar(takt.len_tact);
            for (par_gen_t gen : takt.gens) {
                buf.put(gen.on_gen);
                buf.put(gen.len_imp);
            }
            for (par_us_t us : takt.uss) {
                buf.put(us.on_us);
                buf.putChar(us.kus);
                buf.put(us.detpar);
                buf.put(us.taut);
                buf.put(us.tauv);
                buf.putChar(us.alpha);
                buf.putChar(us.t_pr);
                buf.putChar(us.cc);
                buf.putChar(us.x_offs);
                buf.putChar(us.beg_r);
                buf.put(us.stp_r);
                buf.put(us.ots);
                buf.put(us.num_strb);
                for (par_strb_t s : us.strb) {
                    buf.put(s.on_strb);
                    buf.put(s.down_up);
                    buf.put(s.vibro);
                    buf.putChar(s.por);
                    buf.putChar(s.beg);
                    buf.putChar(s.len);
                }
                for (par_strb_link_t l : us.strb_link) {
                    buf.putChar(l.link_por);
                    buf.putChar(l.link_kus);
                }
                buf.put(us.on_strb_link);
                buf.put(us.vrch.on_vrch);
                buf.put(us.vrch.num_p);
                for (char t : us.vrch.time) buf.putChar(t);
                for (char k : us.vrch.kus) buf.putChar(k);
            }
        }

        par_dop_t dop = par_dop;
        buf.put(dop.curr_chan);
        buf.put(dop.curr_tact);
        buf.putChar(dop.curr_begr);
        buf.putChar(dop.curr_endr);
        buf.put(dop.curr_step_r);
        buf.put(dop.curr_us);
        buf.put(dop.rej_osc);
        buf.put(dop.curr_pvrch);
        buf.put(dop.curr_strob);
        buf.put(dop.curr_gen);
        buf.put(dop.axis_x_mode);
        buf.put(dop.axis_y_mode);
        buf.put(dop.curr_nparam);

        par_ark_t ark = dop.ark;
        buf.put(ark.on_ark);
        buf.putChar(ark.num_p);
        buf.putChar(ark.curr_p);
        for (char t : ark.time) buf.putChar(t);
        buf.put(ark.ark_area_on);
        buf.put(ark.ark_max_area_db);
        buf.putChar(ark.ark_area_mm2);
        for (char v : ark.ark_val) buf.put((byte) v);
        for (char u : ark.ark_us) buf.put((byte) u);
        buf.put(ark.num_lev);
        buf.put(ark.curr_lev);
        buf.put(ark.levels);

        buf.put(dop.thick.on_thick);
        buf.putChar(dop.thick.thick_val);

        par_dgs_t dgs = dop.dgs;
        buf.put(dgs.dgs_on);
        buf.put(dgs.dgs_calibrated);
        buf.put(dgs.mode);
        buf.put(dgs.probe_set_diam);
        buf.put(dgs.levelsMode);
        buf.putChar(dgs.probe_freq);
        buf.putChar(dgs.curr_SE);
        buf.putChar(dgs.reffer_Val);
        buf.putChar(dgs.reffer_Pow);
        buf.putChar(dgs.extra_db);
        buf.putInt(dgs.probe_diam);
        buf.putInt(dgs.probe_S);
        buf.putInt(dgs.KMM);

        buf.put(dop.aws.aws_calibrated);
        buf.putShort(dop.aws.B_level);
        buf.put((byte) par_version);

        out.write(buf.array(), 0, buf.position());
    }

    /**
     * Reads the binary form written by ToArrayStream into the existing nested objects, so cached
     * references to par_dop and its parts stay valid. A short array throws before anything
     * changes.
     */
    public void FromArray(byte[] data) {
        if (data.length < FORM_LENGTH)
            throw new IllegalArgumentException(
                    "parameter block of " + data.length + " bytes, need " + FORM_LENGTH);
        ByteBuffer buf = ByteBuffer.wrap(data);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        par_trk_t trk = par_trk;
        trk.num_tacts = buf.get();
        trk.num_izm = buf.get();
        trk.num_us = buf.get();
        trk.num_gen = buf.get();
        trk.pow_vol = buf.getChar();
        for (par_takt_t takt : trk.takts) {
            takt.len_hipow = buf.getChar();
            takt.len_tact = buf.getChar();
            for (par_gen_t gen : takt.gens) {
                gen.on_gen = buf.get();
                gen.len_imp = buf.get();
            }
            for (par_us_t us : takt.uss) {
                us.on_us = buf.get();
                us.kus = buf.getChar();
                us.detpar = buf.get();
                us.taut = buf.get();
                us.tauv = buf.get();
                us.alpha = buf.getChar();
                us.t_pr = buf.getChar();
                us.cc = buf.getChar();
                us.x_offs = buf.getChar();
                us.beg_r = buf.getChar();
                us.stp_r = buf.get();
                us.ots = buf.get();
                us.num_strb = buf.get();
                for (par_strb_t s : us.strb) {
                    s.on_strb = buf.get();
                    s.down_up = buf.get();
                    s.vibro = buf.get();
                    s.por = buf.getChar();
                    s.beg = buf.getChar();
                    s.len = buf.getChar();
                }
                for (par_strb_link_t l : us.strb_link) {
                    l.link_por = buf.getChar();
                    l.link_kus = buf.getChar();
                }
                us.on_strb_link = buf.get();
                us.vrch.on_vrch = buf.get();
                us.vrch.num_p = buf.get();
                for (int k = 0; k < us.vrch.time.length; k++) us.vrch.time[k] = buf.getChar();
                for (int k = 0; k < us.vrch.kus.length; k++) us.vrch.kus[k] = buf.getChar();
            }
        }

        par_dop_t dop = par_dop;
        dop.curr_chan = buf.get();
        dop.curr_tact = buf.get();
        dop.curr_begr = buf.getChar();
        dop.curr_endr = buf.getChar();
        dop.curr_step_r = buf.get();
        dop.curr_us = buf.get();
        dop.rej_osc = buf.get();
        dop.curr_pvrch = buf.get();
        dop.curr_strob = buf.get();
        dop.curr_gen = buf.get();
        dop.axis_x_mode = buf.get();
        dop.axis_y_mode = buf.get();
        dop.curr_nparam = buf.get();

        par_ark_t ark = dop.ark;
        ark.on_ark = buf.get();
        ark.num_p = buf.getChar();
        ark.curr_p = buf.getChar();
        for (int k = 0; k < ark.time.length; k++) ark.time[k] = buf.getChar();
        ark.ark_area_on = buf.get();
        ark.ark_max_area_db = buf.get();
        ark.ark_area_mm2 = buf.getChar();
        for (int k = 0; k < ark.ark_val.length; k++) ark.ark_val[k] = (char) (buf.get() & 0xFF);
        for (int k = 0; k < ark.ark_us.length; k++) ark.ark_us[k] = (char) (buf.get() & 0xFF);
        ark.num_lev = buf.get();
        ark.curr_lev = buf.get();
        buf.get(ark.levels);

        dop.thick.on_thick = buf.get();
        dop.thick.thick_val = buf.getChar();

        par_dgs_t dgs = dop.dgs;
        dgs.dgs_on = buf.get();
        dgs.dgs_calibrated = buf.get();
        dgs.mode = buf.get();
        dgs.probe_set_diam = buf.get();
        dgs.levelsMode = buf.get();
        dgs.probe_freq = buf.getChar();
        dgs.curr_SE = buf.getChar();
        dgs.reffer_Val = buf.getChar();
        dgs.reffer_Pow = buf.getChar();
        dgs.extra_db = buf.getChar();
        dgs.probe_diam = buf.getInt();
        dgs.probe_S = buf.getInt();
        dgs.KMM = buf.getInt();

        dop.aws.aws_calibrated = buf.get();
        dop.aws.B_level = buf.getShort();
        par_version = buf.get();
    }

    /** Bytes a string takes on the wire: [u8 char count][UTF-16LE chars], at most 255 chars. */
    public int GetStringByteCount(String str) {
        return 1 + 2 * WireLength(str);
    }

    /** Puts [u8 char count][UTF-16LE chars]; buf must be little-endian. */
    public void AddStringToArray(String str, ByteBuffer buf) {
        int n = WireLength(str);
        buf.put((byte) n);
        for (int k = 0; k < n; k++) buf.putChar(str.charAt(k));
    }

    /** Puts two strings one after the other, as AddStringToArray does. */
    public void AddDoubleStringsToArray(String str1, String str2, ByteBuffer buf) {
        AddStringToArray(str1, buf);
        AddStringToArray(str2, buf);
    }

    /** Reads a [u8 char count][UTF-16LE chars] string starting at data[offset]. */
    public String StringFromArray(byte[] data, int offset) {
        int n = data[offset] & 0xFF;
        char[] chars = new char[n];
        for (int k = 0; k < n; k++) {
            int p = offset + 1 + 2 * k;
            chars[k] = (char) ((data[p] & 0xFF) | ((data[p + 1] & 0xFF) << 8));
        }
        return new String(chars);
    }

    /** Reads two strings written by AddDoubleStringsToArray into strs[0] and strs[1]. */
    public void DoubleStringsFromArray(byte[] data, int offset, String[] strs) {
        String first = StringFromArray(data, offset);
        String second = StringFromArray(data, offset + 1 + 2 * first.length());
        strs[0] = first;
        strs[1] = second;
    }

    private static int WireLength(String str) {
        return str == null ? 0 : Math.min(str.length(), 255);
    }

    /** True when the device has the DGS block and DGS is on. */
    public boolean IsInDGSOn() {
        return (par_version & 4) != 0 && par_dop.dgs.dgs_on == 1;
    }

    /**
     * Level 0..255 the auto-setup gives a gate: 128 (50 %) for every gate, the gate level the
     * other auto-setups write and the one threshold ThickCalculator takes from gate 0.
     */
    public static int AutoSetupLevel(int gate) {
        return 128;
    }
}
