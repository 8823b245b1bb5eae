/*
 * Persists simulated device parameters as one versioned text record through a Storage and rebuilds
 * them on wake. Wake and Peek decode the stored record. When it is missing or rejected, they build
 * virtual parameters and overlay lesson results onto the current probe channel, and Wake also
 * saves the result. Save writes only when the encoded record differs from lastRecord, so saving
 * unchanged state does nothing. Decode rejects a record on any mismatch of version, checksum, form
 * length or counter range.
 */
package com.syvador.velograph_ii;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

public final class SimDeviceMemory {

    public interface Storage {
        String Read();

        void Write(String record);

        default SimLessonProgress.ProbeSetup LessonResults() {
            return null;
        }
    }

    public static final int VERSION = 1;

    private static final String SEP = ":";
    private static final int FIELDS = 6;

    private final Storage storage;
    /**
     * Encoded state last read from or written to storage; null makes the next Save write
     * unconditionally.
     */
    private String lastRecord = null;

    public SimDeviceMemory(Storage storage) {
        this.storage = storage;
    }

    /**
     * Returns a memory only when storage is given, none of the four flags is set and mode is 0 or
     * 2; every other combination yields null.
     */
    public static SimDeviceMemory ForScreen(int mode,
                                     boolean CDODefConfig,
                                     boolean NetworkDefConfig,
                                     boolean SensorDefConfig,
                                     boolean memory,
                                     Storage storage) {
        if (storage == null) return null;
        if (CDODefConfig || NetworkDefConfig || SensorDefConfig || memory) return null;
        if (mode == 0 || mode == 2) {
            return new SimDeviceMemory(storage);
        }
        return null;
    }

    public synchronized DeviceParams Wake() {
        return Wake(true);
    }

    public synchronized DeviceParams Peek() {
        return Wake(false);
    }

    private DeviceParams Wake(boolean persist) {
        DeviceParams fromDevice = null;
        // Read and decode failures are swallowed, so a broken store falls back to virtual
        // parameters instead of throwing.
        try { fromDevice = Decode(storage.Read()); }
        catch (RuntimeException ignored) { }
        if (fromDevice != null) {
            lastRecord = EncodeOrNull(fromDevice);
            return fromDevice;
        }
        // With no usable record, this starts from virtual parameters and copies into the current
        // channel only the fields that the lesson results flag.
        DeviceParams demo = SimulatorConnectionService.BuildVirtualParams();
        SimLessonProgress.ProbeSetup setups = null;
        try { setups = storage.LessonResults(); }
        catch (RuntimeException ignored) { }
        if (setups != null) {
            Put(CurrentUs(demo), SetupMask(setups), setups.arrowTenths, setups.speedMs,
                    setups.prismTicks, setups.angleTenths);
        }
        // Peek caches the demo encoding without writing, so a later Save of that same unchanged
        // demo is skipped.
        if (!persist) {
            lastRecord = EncodeOrNull(demo);
            return demo;
        }
        // Clearing lastRecord first guarantees that Save writes the demo even if an identical
        // record was cached.
        lastRecord = null;
        Save(demo);
        return demo;
    }

    public synchronized void Save(DeviceParams state) {
        if (state == null) return;
        String record = EncodeOrNull(state);
        if (record == null || record.equals(lastRecord)) {
            return;
        }
        // lastRecord changes only after a successful write, so a failed write is retried by the
        // next Save of the same state.
        try {
            storage.Write(record);
            lastRecord = record;
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * learned is used as the field mask of Put, so 0 copies nothing. Wake stores virtual
     * parameters first when no record exists yet.
     */
    public static boolean OnLessonEnd(Storage storage,
                               boolean finished, int learned,
                               DeviceParams lesson_params) {
        if (!finished || learned == 0 || storage == null || lesson_params == null) {
            return false;
        }
        // The source channel is taken before Wake, which may first store virtual parameters; the
        // learned fields are then overlaid and saved. True is returned even when the write is
        // skipped or fails.
        DeviceParams.par_us_t src = CurrentUs(lesson_params);
        SimDeviceMemory memory = new SimDeviceMemory(storage);
        DeviceParams stored = memory.Wake();
        Put(CurrentUs(stored), learned, src.x_offs, src.cc, src.t_pr, src.alpha);
        memory.Save(stored);
        return true;
    }

    /**
     * Mask bits select fields: 0x1 arrow to x_offs, 0x2 speed to cc, 0x4 prism to t_pr, 0x8 angle
     * to alpha, so 0x5 copies x_offs and t_pr. The char cast keeps the low 16 bits, so -1 becomes
     * 0xFFFF.
     */
    private static void Put(DeviceParams.par_us_t d, int mask,
                            int arrow, int speed, int prism, int angle) {
        if ((mask & 0x1) != 0) d.x_offs = (char) arrow;
        if ((mask & 0x2) != 0) d.cc = (char) speed;
        if ((mask & 0x4) != 0) d.t_pr = (char) prism;
        if ((mask & 0x8) != 0) d.alpha = (char) angle;
    }

    /**
     * For example, arrow and angle alone give 0x1 | 0x8 = 0x9.
     */
    private static int SetupMask(SimLessonProgress.ProbeSetup setups) {
        return (setups.hasArrow ? 0x1 : 0) | (setups.hasSpeed ? 0x2 : 0)
                | (setups.hasPrism ? 0x4 : 0) | (setups.hasAngle ? 0x8 : 0);
    }

    /**
     * tact is clamped to 0..0, so takt 0 is always used; us is clamped to 0..1, so curr_us 5
     * selects channel 1.
     */
    private static DeviceParams.par_us_t CurrentUs(DeviceParams p) {
        int tact = Math.min(Math.max(p.par_dop.curr_tact & 0xFF, 0), 0);
        int us = Math.min(Math.max(p.par_dop.curr_us & 0xFF, 0), 1);
        return p.par_trk.takts[tact].uss[us];
    }


    /**
     * The layout is version:formLength:crc:hexForm:hexSettingName:hexProbeName. Hex digits never
     * contain the separator, and the CRC covers the last three fields joined by separators.
     */
    static String Encode(DeviceParams state) {
        byte[] form = Form(state);
        String body = Hex(form) + SEP + Hex(Utf8(state.setting_name))
                + SEP + Hex(Utf8(state.probe_name));
        return VERSION + SEP + form.length + SEP + Crc(body) + SEP + body;
    }

    private static String EncodeOrNull(DeviceParams state) {
        try { return Encode(state); }
        catch (RuntimeException ignored) { return null; }
    }

    static DeviceParams Decode(String record) {
        if (record == null) return null;
        try {
            // The limit -1 keeps trailing empty fields, so an empty probe name still yields six
            // parts.
            String[] parts = record.split(SEP, -1);
            if (parts.length != FIELDS) return null;
            if (!String.valueOf(VERSION).equals(parts[0])) return null;

            String body = parts[3] + SEP + parts[4] + SEP + parts[5];
            if (!Crc(body).equals(parts[2])) return null;

            byte[] form = Unhex(parts[3]);
            int declared = Integer.parseInt(parts[1]);
            // The form must match both its declared length and the length of a freshly formed
            // virtual state, so records of another layout never reach FromArray.
            if (form == null || form.length != declared || declared != FormLength()) return null;

            byte[] settingName = Unhex(parts[4]);
            byte[] probeName = Unhex(parts[5]);
            if (settingName == null || probeName == null) return null;

            DeviceParams st = new DeviceParams();
            st.FromArray(form);
            if (!CountersInRange(st)) return null;
            st.setting_name = new String(settingName, StandardCharsets.UTF_8);

            st.probe_name = new String(probeName, StandardCharsets.UTF_8);
            return st;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Each counter must lie within 0 and an inclusive bound, e.g. curr_strob 0..3 and ark.num_p
     * 0..128; one value out of range rejects the record.
     */
    static boolean CountersInRange(DeviceParams st) {
        DeviceParams.par_dop_t d = st.par_dop;
        if (!In(d.curr_tact, 0) || !In(d.curr_us, 1) || !In(d.curr_gen, 1)
                || !In(d.curr_strob, 3) || !In(d.curr_pvrch, 7)) {
            return false;
        }
        for (DeviceParams.par_takt_t takt : st.par_trk.takts) {
            for (DeviceParams.par_us_t us : takt.uss) {
                if (!In(us.vrch.num_p, 8) || !In(us.num_strb, 4)) return false;
            }
        }
        DeviceParams.par_ark_t ark = d.ark;
        return In(ark.num_p, 128) && In(ark.curr_p, 127)
                && In(ark.num_lev, 4) && In(ark.curr_lev, 3);
    }

    private static boolean In(int value, int max) {
        return value >= 0 && value <= max;
    }

    /**
     * Serialized length of a virtual state, computed once on first use; -1 means not yet computed.
     */
    private static int formLength = -1;

    private static synchronized int FormLength() {
        if (formLength < 0) {
            formLength = Form(SimulatorConnectionService.BuildVirtualParams()).length;
        }
        return formLength;
    }

    private static byte[] Form(DeviceParams state) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        state.ToArrayStream(out);
        return out.toByteArray();
    }

    private static byte[] Utf8(String name) {
        return (name == null ? "" : name).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The hex is not zero-padded, e.g. 0xABC gives "abc"; Decode uses the same function, so both
     * sides agree.
     */
    private static String Crc(String s) {
        CRC32 crc = new CRC32();
        crc.update(s.getBytes(StandardCharsets.US_ASCII));
        return Long.toHexString(crc.getValue());
    }

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * This writes two lowercase digits per byte, high nibble first. & 0xF drops sign extension, so
     * byte 0xA5 gives "a5".
     */
    private static String Hex(byte[] data) {
        char[] chars = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            chars[2 * i] = HEX[(data[i] >> 4) & 0xF];
            chars[2 * i + 1] = HEX[data[i] & 0xF];
        }
        return new String(chars);
    }

    /**
     * Returns null on odd length or any non-hex character; Character.digit also accepts uppercase
     * digits.
     */
    private static byte[] Unhex(String s) {
        if (s.length() % 2 != 0) return null;
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) return null;
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
}
