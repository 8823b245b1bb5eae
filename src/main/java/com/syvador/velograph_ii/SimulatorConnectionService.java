/*
 * Simulates a measuring device connection without hardware. connect() moves the state to 2 and
 * starts a background thread that builds the device parameters, an identity block and a fixed
 * oscillogram frame, then switches the state to 3. In state 3, GetDataFromDevice builds a reply by
 * command code and posts a copy of it to the Handler after a short delay. PutDataToDevice applies
 * writes to the virtual parameters and posts a delayed acknowledgement. Parameters can be loaded
 * from a SimDeviceMemory, and stop() and each successful write save them back into it.
 */
package com.syvador.velograph_ii;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;

public class SimulatorConnectionService extends ConnectionService {
    private static final String TAG = "VELOGRAPH_SIM";

    /** «Время ответа» имитатора, мс. */
    private static final long CMD_RESPONSE_DELAY_MS = 20;
    /**
     * Oscillogram frames are answered after twice the command delay, which is 40 ms with the 20 ms
     * above.
     */
    private static final long OSC_FRAME_DELAY_MS = 2 * CMD_RESPONSE_DELAY_MS;

    /** Уровень батареи в последнем байте кадра осциллограммы. */
    private static final byte SIM_BATTERY_LEVEL = 3;

    /** Параметры «сигнала»: гауссов горб с центром в бине HUMP_CENTER_BIN поверх подставки 8. */
    private static final int HUMP_CENTER_BIN = 128;
    /**
     * Width of the hump in bins; with 8, a bin 8 away from the centre gets about 61% of the peak
     * height.
     */
    private static final double HUMP_SIGMA_BINS = 8.0;

    /**
     * Default pow_vol that BuildVirtualParams writes into the factory template.
     */
    static final char VIRTUAL_POW_VOL = 60;

    /**
     * These three fields are volatile because their setters write them without the monitor, while
     * the prepare thread and the reply builder read them.
     */
    private volatile OscFrameSource frame_source = null;
    private volatile int simRole = SimRole.SINGLE;
    private volatile SimDeviceMemory memory = null;

    /**
     * Identity of the current preparation: PrepareThread publishes its results only while it is
     * still this value, so stop() cancels a preparation by setting it to null.
     */
    private PrepareThread mPrepareThread = null;

    /**
     * Current virtual parameters, null until the first preparation or ReturnToMemory; params_data
     * is their binary form and must be refreshed after any change that should reach read command
     * 51.
     */
    private DeviceParams virt_par = null;
    private byte[] device_id_data = null;
    private byte[] params_data = null;
    private byte[] osc_frame = null;

    /**
     * Connection state: connect() starts only from 0, the state is 2 while the prepare thread
     * runs, and 3 once data is ready; all reads and writes require 3.
     */
    private int mState = 0;

    private final Handler mHandler;

    public SimulatorConnectionService(Handler h)
    {
        super();
        mHandler = h;
    }
    public void SetOscFrameSource(OscFrameSource the_source)
    {
        frame_source = the_source;
    }
    public void SetRole(int role_)
    {
        simRole = role_;
    }
    public void SetMemory(SimDeviceMemory mem_)
    {
        memory = mem_;
    }
    /** Параметры при пробуждении: из памяти, если она задана, иначе заводской шаблон. */
    static DeviceParams InitialParams(SimDeviceMemory memory)
    {
        if (memory != null)
        {
            return memory.Wake();
        }
        return BuildVirtualParams();
    }
    /**
     * Берёт параметры виртуального устройства из заданной памяти
     * и делает эту память текущей.
     */
    public boolean ReturnToMemory(SimDeviceMemory memory_)
    {
        // A null memory leaves the current parameters and memory unchanged and reports false.
        if (memory_ == null) return false;

        // Peek() runs before the monitor is taken; only publishing the parameters, their binary
        // form and the new memory happens under it, so readers never see virt_par and params_data
        // from different sets.
        DeviceParams params = memory_.Peek();
        synchronized (this)
        {
            // Loaded parameters are reported only in the SAMPLE role.
            params.par_loaded = (simRole == SimRole.SAMPLE);
            // Regeneration comes after the par_loaded change, so the binary form served for
            // command 51 carries the new flag.
            params.RegenerateBinaryForm();
            virt_par = params;
            params_data = virt_par.params_binary_form;
            memory = memory_;
            return true;
        }
    }
    /**
     * Both callers, stop() and applyPut, hold the monitor, so another write cannot change the
     * parameters while they are being saved.
     */
    private void RememberSettings()
    {
        // сохраняем текущие параметры в памяти SIM-цели, если она задана
        if ((memory != null) && (virt_par != null))
            memory.Save(virt_par);
    }

    @Override
    synchronized protected void setState(int state)
    {
        mState = state;
        // Give the new state to the Handler so the UI Activity can update
        mHandler.obtainMessage(1, state, -1).sendToTarget();
    }
    @Override
    public synchronized int getState()
    {
        return mState;
    }
    public synchronized void connect()
    {
        // подготовка запускается только из неподключённого состояния
        if (mState != 0) return;

        // The state moves to 2 before the thread starts, because PrepareThread publishes only
        // while the state is still 2.
        setState(2);

        mPrepareThread = new PrepareThread();
        mPrepareThread.start();
    }
    @Override
    public synchronized void stop()
    {
        // Dropping the reference makes a still running PrepareThread discard its results instead
        // of switching to state 3; the thread itself is not interrupted.
        mPrepareThread = null;
        // Settings are saved even when the state is already 0, so the memory holds the last
        // applied parameters.
        RememberSettings();

        if (mState != 0)
        {
            setState(0);
        }
    }
    @Override
    public boolean PutDataToDevice(byte com_type, byte[] data)
    {
        // Writes outside state 3 are refused with false and get no acknowledgement.
        if (getState() != 3) return false;

        applyPut(com_type, data);

        // подтвердим запись позже
        Message msg = mHandler.obtainMessage(3, -123, com_type);
        mHandler.sendMessageDelayed(msg, CMD_RESPONSE_DELAY_MS);

        return true;
    }
    /** Accepting of PUT-сommands. Separated from PutDataToDevice for unit-testing. */
    void applyPut(byte com_type, byte [] data)
    {
        // The state is checked again because applyPut is also called directly, and the connection
        // may have stopped since the caller's check.
        if(getState() != 3) return;

        synchronized (this)
        {
            // Null data or parameters, and codes other than 57, 55 and 50, are ignored without a
            // log entry.
            if (virt_par != null && data != null)
                switch (com_type)
                {
                    case 57:
                        try {
                            // Command 57 carries only the probe name, read from offset 0.
                            virt_par.probe_name = virt_par.StringFromArray(data, 0);
                            RememberSettings();
                        } catch (RuntimeException ex) {
                            Log.w(TAG, "не удалось применить запись com_type=" + com_type, ex);
                        }
                        break;

                    case 55:
                        try {
                            String[] strs = new String[2];
                            // Command 55 carries both names from offset 3; the first string
                            // becomes setting_name and the second probe_name.
                            virt_par.DoubleStringsFromArray(data, 3, strs);
                            virt_par.setting_name = strs[0];
                            virt_par.probe_name = strs[1];
                            RememberSettings();
                        } catch (RuntimeException ex){
                            Log.w(TAG, "не удалось применить запись com_type=" + com_type, ex);
                        }
                        break;

                    case 50:
                        try {
                            // A packet that ends early throws BufferUnderflowException, a
                            // RuntimeException caught below; fields read before it keep their new
                            // values, and the binary form is not regenerated.
                            ApplyChangeRequest(virt_par, data);
                            // изменённые параметры сразу попадают в двоичную форму параметров
                            virt_par.RegenerateBinaryForm();
                            params_data = virt_par.params_binary_form;
                            RememberSettings();
                        } catch (RuntimeException ex) {
                            Log.w(TAG, "не удалось применить запись com_type=" + com_type, ex);
                        }
                        break;
                }
        }
    }
    public DeviceParams GetVirtualParams() { return virt_par; }
    /**
     * Применяет разобранный change-пакет к параметрам виртуального устройства.
     */
    static void ApplyChangeRequest(DeviceParams p, byte[] data)
    {
        // The packet is read strictly in order: a 2-byte length that is read and discarded, a
        // 4-byte flag word, then the fields of each set flag bit from bit 0 upward. A clear bit
        // takes no bytes, so the sender must pack exactly the flagged fields in this order.
        ByteBuffer buf = ByteBuffer.wrap(data);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.getChar(); // длина
        int flags = buf.getInt();

        DeviceParams.par_dop_t dop = p.par_dop;

        // Example: flags 0x00000005 read curr_chan and then curr_us from the next two bytes.
        if ((flags & (1 << 0)) != 0) { dop.curr_chan = buf.get(); }
        if ((flags & (1 << 1)) != 0) { dop.curr_tact = buf.get(); }
        if ((flags & (1 << 2)) != 0) { dop.curr_us = buf.get(); }

        // записи в «выбранные ультразвук/строб/генератор» относятся к тем
        // курсорам, что заданы флагами выше в том же пакете. Индексы зажаты
        // в пределах массивов, чтобы повреждённый пакет не мог
        // пройтись по несуществующим элементам.
        int tact_idx = Math.min(Math.max(dop.curr_tact & 0xff, 0), 0);
        // Example: curr_us 5 gives index 1, and a byte of -1 becomes 255 after & 0xff and is also
        // clamped to 1; the takt index above always ends up 0.
        int us_idx = Math.min(Math.max(dop.curr_us & 0xff, 0), 1);
        // The ultrasound is chosen here, so later bits in the same packet write to the one
        // selected by bits 1 and 2 of this packet or by earlier packets.
        DeviceParams.par_us_t us = p.par_trk.takts[tact_idx].uss[us_idx];

        if ((flags & (1 << 3)) != 0) { us.on_us = buf.get(); }
        if ((flags & (1 << 4)) != 0) { us.kus = FromUnsigned(buf.get()); }

        if ((flags & (1 << 5)) != 0) { dop.curr_begr = buf.getChar(); }
        if ((flags & (1 << 6)) != 0)
        {
            dop.curr_endr = buf.getChar();
            // Bit 6 sets the range end together with its step byte, 3 bytes in all.
            dop.curr_step_r = buf.get();
        }

        if ((flags & (1 << 7)) != 0) { us.taut = buf.get(); }
        if ((flags & (1 << 8)) != 0) { us.tauv = buf.get(); }

        // в связанном режиме стробов запись идёт в нулевой строб
        boolean strb_link = (us.on_strb_link & 2) != 0;

        if ((flags & (1 << 9)) != 0) { dop.curr_strob = buf.get(); }
        if ((flags & (1 << 10)) != 0)
        {
            // Link mode comes from on_strb_link as it stood before this packet's bit 12, which is
            // read later; otherwise the strobe index is clamped to 0..3.
            int strob = strb_link
                    ? 0
                    : Math.min(Math.max(dop.curr_strob & 0xff, 0), 3);
            DeviceParams.par_strb_t s = us.strb[strob];
            // Strobe block: on, threshold, direction and vibro bytes, then 16-bit start and
            // length, 8 bytes in all.
            s.on_strb = buf.get();
            s.por = FromUnsigned(buf.get());
            s.down_up = buf.get();
            s.vibro = buf.get();
            s.beg = buf.getChar();
            s.len = buf.getChar();
        }

        if ((flags & (1 << 11)) != 0) { us.num_strb = buf.get(); }

        if ((flags & (1 << 12)) != 0)
        {
            // The bit 12 block is 13 bytes: the link flag, four pairs of link threshold and gain,
            // then four strobe thresholds that overwrite any threshold written by bit 10.
            us.on_strb_link = buf.get();
            for (int k = 0; k < 4; k++)
            {
                us.strb_link[k].link_por = FromUnsigned(buf.get());
                us.strb_link[k].link_kus = FromUnsigned(buf.get());
            }
            for (int k = 0; k < 4; k++)
                us.strb[k].por = FromUnsigned(buf.get());
        }

        if ((flags & (1 << 13)) != 0) { dop.curr_pvrch = buf.get(); }

        if ((flags & (1 << 14)) != 0) { us.vrch.on_vrch = buf.get(); }
        if ((flags & (1 << 15)) != 0)
        {
            // The point index is clamped to 0..7, the bounds used for the time and kus arrays.
            int vr = Math.min(Math.max(dop.curr_pvrch & 0xff, 0), 7);
            us.vrch.time[vr] = buf.getChar();
            us.vrch.kus[vr] = FromUnsigned(buf.get());
        }

        // Bit 16 rewrites the whole curve in 26 bytes; it is read after bit 14, so its on_vrch
        // wins when both bits are set.
        if ((flags & (1 << 16)) != 0)
        {
            us.vrch.on_vrch = buf.get();
            us.vrch.num_p = buf.get();
            for (int k = 0; k < 8; k++)
                us.vrch.time[k] = buf.getChar();
            for (int k = 0; k < 8; k++)
                us.vrch.kus[k] = FromUnsigned(buf.get());
        }

        if ((flags & (1 << 17)) != 0) { dop.curr_gen = buf.get(); }

        // The generator index is computed after bit 17, so a generator selected in the same packet
        // is the one written.
        int gen = Math.min(Math.max(dop.curr_gen & 0xff, 0), 1);

        if ((flags & (1 << 18)) != 0) { p.par_trk.takts[tact_idx].gens[gen].on_gen = buf.get(); }
        if ((flags & (1 << 19)) != 0) { p.par_trk.takts[tact_idx].gens[gen].len_imp = buf.get(); }
        if ((flags & (1 << 21)) != 0) { p.par_trk.pow_vol = FromUnsigned(buf.get()); }

        if ((flags & (1 << 22)) != 0)
        {
            us.alpha = buf.getChar();
            us.t_pr = buf.getChar();
            us.cc = buf.getChar();
            us.x_offs = buf.getChar();
        }

        if ((flags & (1 << 23)) != 0) { dop.rej_osc = buf.get(); }

        if ((flags & (1 << 24)) != 0)
        {
            dop.axis_x_mode = buf.get();
            dop.axis_y_mode = buf.get();
        }

        // The bit 25 block is 776 bytes: 3 header bytes, 128 times, 4 bytes of area settings, 126
        // skipped 16-bit values, 128 values, 128 gains, 2 level bytes and 3 levels.
        if ((flags & (1 << 25)) != 0)
        {
            DeviceParams.par_ark_t ark = dop.ark;
            ark.on_ark = buf.get();
            ark.num_p = FromUnsigned(buf.get());
            ark.curr_p = FromUnsigned(buf.get());
            for (int k = 0; k < 128; k++)
                ark.time[k] = buf.getChar();
            ark.ark_area_on = buf.get();
            ark.ark_max_area_db = buf.get();
            ark.ark_area_mm2 = buf.getChar();
            // остаток 256-элементного поля пакета пропускаем
            for (int k = 130; k < 256; k++)
                buf.getChar();
            for (int k = 0; k < 128; k++)
                ark.ark_val[k] = FromUnsigned(buf.get());
            for (int k = 0; k < 128; k++)
                ark.ark_us[k] = FromUnsigned(buf.get());
            ark.num_lev = buf.get();
            ark.curr_lev = buf.get();
            for (int k = 0; k < 3; k++)
                ark.levels[k] = buf.get();
        }

        if ((flags & (1 << 26)) != 0)
        {
            dop.thick.on_thick = buf.get();
            dop.thick.thick_val = buf.getChar();
        }

        // Bits 27 and 28 carry 3 and 27 bytes that are skipped, and only when the matching bit of
        // par_version is set; the factory template sets both version bits 1 and 2.
        if (((p.par_version & (1 << 1)) != 0) && ((flags & (1 << 27)) != 0))
            buf.position(buf.position() + 3);
        if (((p.par_version & (1 << 2)) != 0) && ((flags & (1 << 28)) != 0))
            buf.position(buf.position() + 27);
    }
    @Override
    public void GetDataFromDevice(byte com_type)
    {
        // Outside state 3 nothing is posted, so the caller gets no reply message.
        if (getState() != 3) return;

        // кадр осциллограммы отдаётся с большей задержкой, чем ответ на команду
        long delay = IsOscFrameRequest(com_type)
                ? OSC_FRAME_DELAY_MS
                : CMD_RESPONSE_DELAY_MS;
        // The reply is built now and only delivered after the delay; a null reply posts nothing.
        PostReadResponse(com_type, buildResponse(com_type), delay);
    }
    byte [] buildResponse(byte com_type)
    {
        // Returns null outside state 3, and PostReadResponse then posts nothing.
        if (getState() != 3) return null;

        byte [] res = null;
        switch (com_type)
        {
            case 44:
            case 45:
            case 46:
            {
                // без источника сигнала или при пустом кадре отдаём фиксированный кадр
                OscFrameSource source = frame_source;
                // The volatile field is read once into a local, so a concurrent SetOscFrameSource
                // cannot change it between the null check and the call.
                if (source != null)
                    res = source.BuildOscFrame();
                if (res == null)
                    res = osc_frame;
                break;
            }
            case 48:
                res = device_id_data;
                break;

            // In state 3 virt_par is set, because the prepare thread publishes it before switching
            // to 3.
            case 49:
                res = BuildParNamesData();
                break;

            case 51:
                // The cached binary form, refreshed by ReturnToMemory, the prepare thread and
                // command 50.
                res = params_data;
                break;

            case 53:
                res = BuildNumParData();
                break;

            case 54:
                res = BuildNextParData();
                break;

            case 58:
                res = BuildDeviceInfoData();
                break;

            default:
                // неэмулируемые запросы получают пустой ответ
                Log.w(TAG, "buildResponse: нет эмуляции для com_type=" + com_type);
                // An empty array, unlike null, is still posted as a reply.
                res = new byte[] {};
        }
        return res;
    }
    private void PostReadResponse(byte com_type, byte [] res, long delay)
    {
        if (res == null) return;
        // отдаём копию, чтобы исходный буфер не менялся после отправки
        byte[] copy = new byte[res.length];
        System.arraycopy(res, 0, copy, 0, res.length);
        // The reply is message what=3 with arg1=5, arg2 the command code, and the copy as obj.
        Message msg = mHandler.obtainMessage(3, 5, com_type, copy);
        mHandler.sendMessageDelayed(msg, delay);
    }
    private class PrepareThread extends Thread
    {
        public void run()
        {
            // текущие параметры берём под монитором, долгую подготовку ведём без него
            DeviceParams vp;
            synchronized (SimulatorConnectionService.this)
            {
                vp = virt_par;
            }
            // Without stored parameters, the memory's waking parameters are used, or the factory
            // template when memory is null.
            if (vp == null) vp = InitialParams(memory);

            // Generating the primes for the identity block can take noticeable time, which is why
            // this runs outside the monitor.
            byte[] idd = BuildDeviceIdData();
            byte[] osc = BuildStaticOscFrame();
            synchronized (SimulatorConnectionService.this)
            {
                // Results are dropped if stop() cleared this thread, connect() replaced it, or the
                // state has left 2.
                if ((this != mPrepareThread) || (mState != 2))
                    return;

                if (virt_par != null) vp = virt_par; // если настраивали устройство, пока готовили данные
                virt_par = vp;

                virt_par.par_loaded = (simRole == SimRole.SAMPLE);

                virt_par.RegenerateBinaryForm();

                params_data = virt_par.params_binary_form;
                device_id_data = idd;
                osc_frame = osc;
                // The state becomes 3 under the monitor after all three buffers are set, so a
                // synchronized getState() that returns 3 is followed by reads that see them.
                setState(3);
            }
        }
    }
    /** Заводской шаблон параметров виртуального устройства. */
    static DeviceParams BuildVirtualParams()
    {
        DeviceParams params = new DeviceParams();
        params.par_version = 2 | 4; // the AWS and DGS blocks are present
        params.setting_name = "СИМ";
        params.probe_name = "";
        // One takt with two ultrasound channels and two generators, matching the index clamps in
        // ApplyChangeRequest.
        params.par_trk.num_tacts = 1;
        params.par_trk.num_izm = 1;
        params.par_trk.num_us = 2;
        params.par_trk.num_gen = 2;
        params.par_trk.pow_vol = VIRTUAL_POW_VOL;

        DeviceParams.par_takt_t takt = params.par_trk.takts[0];
        takt.len_hipow = 0;
        takt.len_tact = 0;
        takt.gens[0].on_gen = 1;
        takt.gens[0].len_imp = 8;
        takt.gens[1].on_gen = 0;
        takt.gens[1].len_imp = 4;
        for (int k = 0; k < 2; k++)
            FillVirtualUs(takt.uss[k], k == 0);

        DeviceParams.par_dop_t dop = params.par_dop;
        dop.curr_chan = 0;
        dop.curr_tact = 0;
        dop.curr_begr = 0;
        dop.curr_endr = 896;
        dop.curr_step_r = 6;
        dop.curr_us = 0;
        dop.rej_osc = 1;
        dop.curr_pvrch = 0;
        dop.curr_strob = 0;
        dop.curr_gen = 0;
        dop.axis_x_mode = 0;
        dop.axis_y_mode = 0;
        dop.curr_nparam = 0;
        return params;
    }
    // включён только первый ультразвук, и у него — только первый строб
    private static void FillVirtualUs(DeviceParams.par_us_t us, boolean first)
    {
        us.on_us = (byte)(first ? 1 : 0);
        us.kus = 20;
        us.detpar = 0;
        us.taut = 0;
        us.tauv = 0;
        us.alpha = 0;
        us.t_pr = 0;
        us.cc = 5900;
        us.x_offs = 0;
        us.beg_r = 0;
        us.stp_r = 6;
        us.ots = 0;
        us.num_strb = 1;
        for (int k = 0; k < 4; k++)
        {
            DeviceParams.par_strb_t s = us.strb[k];
            s.on_strb = (byte)(first && k == 0 ? 1 : 0);
            s.por = 100;
            s.down_up = 0;
            s.vibro = 0;
            if (k == 0)
            {
                s.beg = 50;
                s.len = 650;
            }
            else
            {
                s.beg = 10;
                s.len = 10;
            }
            us.strb_link[k].link_por = 100;
            us.strb_link[k].link_kus = 20;
        }
        us.on_strb_link = 0;
        us.vrch.on_vrch = 0;
        us.vrch.num_p = 2;
        for (int k = 0; k < 8; k++)
        {
            // Curve points at 0, 20 and so on up to 140, all with zero gain.
            us.vrch.time[k] = (char)(k * 20);
            us.vrch.kus[k] = 0;
        }
    }
    byte [] BuildDeviceIdData()
    {
        // The loop repeats until 65537 is coprime with (p-1)(q-1).
        SecureRandom rand = new SecureRandom();
        BigInteger p, q, phi, pub = BigInteger.valueOf(65537);
        do
        {
            p = BigInteger.probablePrime(512, rand);
            q = BigInteger.probablePrime(512, rand);
            phi = p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE));
        }
        while (! pub.gcd(phi).equals(BigInteger.ONE));

        // Layout: two zero bytes, 5 hex digits of 65537, then p and q as 128 hex digits each;
        // 2+5+128+128 = 263, so the last two of the 265 bytes stay zero.
        byte [] res = new byte[265];
        res[0] = 0; res[1] = 0;
        PutHexAscii(pub, res, 2, 5);
        PutHexAscii(p, res, 7, 128);
        PutHexAscii(q, res, 137, 128);

        return res;
    }
    // пишет заданное число как набор ASCII-цифр в hex в выходной массив заданной длины
    private static void PutHexAscii(BigInteger val, byte [] buf, int idx, int len)
    {
        // Example: val 255 with len 4 gives "ff", w=2, and writes '0','0','f','f'; a value with
        // more than len digits makes w negative, and only its last len digits are written.
        String s = val.toString(16);
        int w = len - s.length(); // ширина нулевой прокладки
        for (int k = 0; k < len; k++)
        {
            char ch = (k < w) ? '0' : s.charAt(k - w);
            buf[idx+k] = (byte)ch;
        }
    }
    private byte [] BuildParNamesData()
    {
        String setting_name = virt_par.setting_name;
        String probe_name = virt_par.probe_name;

        // The buffer holds exactly the two encoded names, sized by GetStringByteCount.
        int size = virt_par.GetStringByteCount(setting_name) +
                   virt_par.GetStringByteCount(probe_name);

        ByteBuffer buf = ByteBuffer.allocate(size);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        virt_par.AddStringToArray(setting_name, buf);
        virt_par.AddStringToArray(probe_name, buf);

        return buf.array();
    }
    private byte [] BuildDeviceInfoData()
    {
        // строка <pos> <size UNSIGN> <size> байт содержимого
        byte [] res = new byte [3 + "SIM 1.0".length()];
        // Ten bytes in all: a zero position, the length 7, then the seven ASCII characters.
        res[0] = 0; res[1] = 0; // pos
        res[2] = (byte)"SIM 1.0".length(); // size
        for (int k = 0; k < "SIM 1.0".length(); k++)
        {
            res[3+k] = (byte)"SIM 1.0".charAt(k);
        }
        return res;
    }
    private byte [] BuildNumParData()
    {
        byte [] res = new byte [2];
        // A little-endian 16-bit count of 1, meaning a single parameter set.
        res[0] = (byte)1; res[1] = (byte)0; // num_par
        return res;
    }
    private byte [] BuildNextParData()
    {
        // The size is two bytes per name character plus 5; the set number and the flag byte
        // written below take 3 of them.
        int size = 5 +
                virt_par.setting_name.length()*2 + virt_par.probe_name.length()*2;
        ByteBuffer buf = ByteBuffer.allocate(size);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        int num_par = 0;
        buf.putChar((char)num_par);
        buf.put((byte)1);

        virt_par.AddDoubleStringsToArray(virt_par.setting_name, virt_par.probe_name, buf);

        return buf.array();
    }
    private byte [] BuildStaticOscFrame()
    {
        // 16 байт шапки + 256 бинов сигнала + уровень батареи
        byte [] res = new byte [16 + 256 + 1];
        ByteBuffer buf = ByteBuffer.wrap(res);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        // Only the first 4 of the 16 header bytes are written; the rest stay zero.
        buf.putChar((char)0x00C8);
        buf.putChar((char)0x0E00);
        for (int k = 0; k < 256; k++)
        {
            double x = k - HUMP_CENTER_BIN; // смещение бина от центра
            // Bin 128 gets 192+8 = 200, bin 136 gets about 116+8 = 124, and bins far from the
            // centre get the base of 8.
            double hump = 192.0 * Math.exp(- x*x / (2 * HUMP_SIGMA_BINS * HUMP_SIGMA_BINS));
            res[16 + k] = ToUnsigned((int)Math.round(hump) + 8); // подставка
        }
        // The battery level is the final byte, at index 272.
        res[16 + 256] = SIM_BATTERY_LEVEL;

        return res;
    }
    static private boolean IsOscFrameRequest(byte com_type)
    {
        switch (com_type)
        {
            // These are the same codes that buildResponse answers with an oscillogram frame.
            case 44:
            case 46:
            case 45:
                return true;
        }
        return false;
    }

    /**
     * Источник кадров осциллограммы для имитатора.
     */
    public interface OscFrameSource {
        /**
         * Returns a full frame or null; null makes buildResponse fall back to the static frame.
         */
        byte[] BuildOscFrame();
    }
}
