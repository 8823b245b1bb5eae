package com.syvador.velograph_ii;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * UDP-сервер симулятора на порту 2000.
 *
 * На каждый разобранный запрос сервер выжидает задержку
 * ({@link #CMD_RESPONSE_DELAY_MS} для обычных команд,
 * {@link #OSC_FRAME_DELAY_MS} для потоковых запросов), затем собирает
 * ответ на главном потоке через {@link Handler#post} и ждёт его через
 * {@link ArrayBlockingQueue} с таймаутом {@link #LOOPER_TIMEOUT_MS}.
 *
 * Один клиент: первый отправитель привязывается по адресу и порту,
 * запросы от других отправителей молча игнорируются. Клиент снимается,
 * если от него нет пакетов дольше {@link #CLIENT_IDLE_TIMEOUT_MS}.
 */
final class SimUdpServer {

    /**
     * Уведомление об изменении состояния клиента.
     * {@code onClientStatusChanged(true, addrHost)} — привязан новый клиент.
     * {@code onClientStatusChanged(false, null)} — клиент снят.
     */
    interface ClientStatusListener {
        void onClientStatusChanged(boolean connected, String addrHost);
    }

    private static final String TAG = "VELOGRAPH_SIM_UDP";
    private static final int    DEVICE_PORT = 2000;
    private static final int    RECV_BUF_LEN = 1024;

    /** Задержка ответа на обычные команды. */
    private static final long   CMD_RESPONSE_DELAY_MS = 20L;

    /** Задержка ответа на потоковые запросы (см. {@link #IsOscFrameRequest}). */
    private static final long   OSC_FRAME_DELAY_MS = 40L;

    /** Локальный потолок ожидания ответа UI-потока. */
    private static final long   LOOPER_TIMEOUT_MS  = 500L;

    /** Через сколько без пакетов клиент считается ушедшим, и период проверки. */
    private static final long   CLIENT_IDLE_TIMEOUT_MS = 3000L;
    private static final long   IDLE_CHECK_INTERVAL_MS = 1000L;

    private final SimulatorConnectionService core;
    private final Handler mainHandler;

    private volatile boolean           running     = false;
    private volatile DatagramSocket    socket      = null;
    private          Thread            receiverThread = null;

    /** Привязанный клиент. Адрес и порт хранятся в одном {@link ClientHolder},
     * который заменяется целиком, поэтому читающий код видит согласованную пару. */
    private volatile ClientHolder      currentClient = null;

    /** Момент последнего пакета от привязанного клиента. Пишется из receiverThread,
     * читается idle watchdog-ом в main thread. */
    private volatile long              lastClientPacketAtMs = 0L;

    /** Уведомитель статуса клиента. Вызывается в main thread. */
    private volatile ClientStatusListener statusListener = null;

    /** Текущий idle watchdog. Нужен для явной остановки при выключении сервера. */
    private Runnable idleWatchdog = null;

    /** Пустой ответ — ничего не отправлять; отличается от {@code null}. */
    private static final byte[] NO_RESPONSE = new byte[0];

    SimUdpServer(SimulatorConnectionService core, Handler mainHandler) {
        if (core == null || mainHandler == null) {
            throw new IllegalArgumentException("SimUdpServer: core/mainHandler не могут быть null");
        }
        this.core = core;
        this.mainHandler = mainHandler;
    }

    /** Открыть сокет и стартануть приёмник. Повторный вызов при работающем сервере ничего не делает. */
    synchronized void start() {
        // Repeated calls while running return at once, so only one socket and one receiver thread
        // exist at a time.
        if (running) return;
        DatagramSocket s;
        try {
            s = new DatagramSocket(DEVICE_PORT);
        } catch (IOException e) {
            // When the port cannot be opened, the server stays stopped and the failure is only
            // logged. A later start() may try again.
            Log.w(TAG, "не удалось открыть UDP-порт " + DEVICE_PORT, e);
            return;
        }
        socket = s;
        running = true;
        // The thread gets this socket directly, so it keeps a usable reference after stop() nulls
        // the field.
        final DatagramSocket sock = s;
        receiverThread = new Thread(new Runnable() {
            @Override public void run() { receiveLoop(sock); }
        }, "SimUdpServer-recv");
        receiverThread.start();
        // Раз в секунду снимаем клиента, если от него не было пакетов
        // дольше CLIENT_IDLE_TIMEOUT_MS.
        StartIdleWatchdog();
    }

    /**
     * Старт idle-watchdog: Runnable перепостает себя в mainHandler
     * через {@link #IDLE_CHECK_INTERVAL_MS}, пока сервер работает.
     */
    private void StartIdleWatchdog() {
        idleWatchdog = new Runnable() {
            @Override public void run() {
                // Returning without reposting ends the chain once the server stops.
                if (!running) return;
                ClientHolder holder = currentClient;
                if (holder != null) {
                    // elapsedRealtime is monotonic, so wall-clock changes do not affect idle time.
                    // With a 1000 ms check period and a strict > 3000 ms test, a silent client is
                    // dropped between about 3 and 4 s after its last packet.
                    long idle = android.os.SystemClock.elapsedRealtime() - lastClientPacketAtMs;
                    if (idle > CLIENT_IDLE_TIMEOUT_MS) clearClient();
                }
                // The watchdog keeps running after a client is cleared, so later clients are also
                // timed out.
                mainHandler.postDelayed(this, IDLE_CHECK_INTERVAL_MS);
            }
        };
        mainHandler.postDelayed(idleWatchdog, IDLE_CHECK_INTERVAL_MS);
    }

    /** Закрыть сокет, остановить приёмник. */
    synchronized void stop() {
        if (!running) return;
        // This must be cleared before the socket is closed. The receive loop can then treat the
        // resulting IOException as a stop and exit, not retry.
        running = false;
        Runnable wd = idleWatchdog;
        if (wd != null) {
            mainHandler.removeCallbacks(wd);
            idleWatchdog = null;
        }
        // The listener is told (false, null) even if no client was bound.
        clearClient();
        DatagramSocket s = socket;
        // Closing the socket makes a blocked receive() throw, which releases the receiver thread.
        if (s != null) s.close();
        Thread t = receiverThread;
        if (t != null) {
            // The interrupt breaks the response delay or the handoff wait. The thread then sees
            // running == false without waiting out its timeouts.
            t.interrupt();
            try { t.join(1000L); } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        receiverThread = null;
        socket = null;
    }

    /** Главный цикл приёма и ответов. {@link IOException} после закрытия
     * сокета завершает цикл, иначе датаграмма пропускается. */
    private void receiveLoop(DatagramSocket sock) {
        while (running) {
            // A new buffer is used for each packet. Datagrams longer than 1024 bytes are truncated
            // by the socket, and getLength counts only the bytes kept.
            DatagramPacket packet = new DatagramPacket(new byte[RECV_BUF_LEN], RECV_BUF_LEN);
            try {
                sock.receive(packet);
            } catch (IOException e) {
                if (!running) return;
                continue;
            }
            try {
                handlePacket(sock, packet);
            } catch (RuntimeException e) {
                Log.w(TAG, "ошибка обработки датаграммы", e);
            }
        }
    }

    private void handlePacket(DatagramSocket sock, DatagramPacket packet) {
        SimUdpProtocol.Request req = SimUdpProtocol.parse(packet.getData(), packet.getLength());
        // Unparsable packets are dropped before the client gate, so they neither bind a client nor
        // refresh its idle time.
        if (req == null) return;

        if (!AcceptClient(packet.getAddress(), packet.getPort())) return;

        // Задержка ответа — эмуляция задержки устройства.
        long delayMs = IsOscFrameRequest(req.comType) ? OSC_FRAME_DELAY_MS : CMD_RESPONSE_DELAY_MS;
        // If the sleep is interrupted, the request gets no reply and the interrupt flag stays set.
        if (!SleepQuiet(delayMs)) return;
        // stop() may have run during the delay.
        if (!running) return;

        byte[] response = BuildResponseOnLooper(req);
        // This is a reference check: only the shared NO_RESPONSE instance suppresses sending. A
        // null means the main thread gave no result in time.
        if (response == null || response == NO_RESPONSE) return;

        try {
            sock.send(new DatagramPacket(response, response.length,
                    packet.getAddress(), packet.getPort()));
        } catch (IOException e) {
            if (running) Log.w(TAG, "ошибка отправки ответа", e);
        }
    }

    /**
     * Гейт одного клиента: первый отправитель привязывается, далее
     * принимаются только пакеты с тем же адресом и портом.
     */
    private boolean AcceptClient(InetAddress addr, int port) {
        ClientHolder existing = currentClient;
        if (existing == null) {
            // The timestamp is written before the holder is published. A watchdog that sees the
            // new client then also sees a fresh time, and does not drop the client at once.
            lastClientPacketAtMs = android.os.SystemClock.elapsedRealtime();
            BindClient(new ClientHolder(addr, port));
            return true;
        }
        if (existing.matches(addr, port)) {
            lastClientPacketAtMs = android.os.SystemClock.elapsedRealtime();
            return true;
        }
        return false;
    }

    /** Привязать нового клиента и оповестить слушателя. Зовётся из {@link #AcceptClient}. */
    private void BindClient(ClientHolder holder) {
        currentClient = holder;
        String hostAttr = holder.addr != null ? holder.addr.getHostAddress() : null;
        Log.i(TAG, "клиент привязан: " + hostAttr);
        notifyStatus(true, hostAttr);
    }

    private void clearClient() {
        currentClient = null;
        notifyStatus(false, null);
    }

    /** Сбросить привязанного клиента. */
    void resetClient() { clearClient(); }

    void setClientStatusListener(ClientStatusListener listener) {
        this.statusListener = listener;
    }

    /** Нотификация слушателя в main thread. */
    private void notifyStatus(final boolean connected, final String addrHost) {
        ClientStatusListener l = statusListener;
        if (l == null) return;
        // The listener is captured now but called later on the main thread, so a listener that has
        // since been replaced can still get this event.
        mainHandler.post(new Runnable() {
            @Override public void run() {
                l.onClientStatusChanged(connected, addrHost);
            }
        });
    }

    /** Адрес + порт клиента одним неизменяемым объектом. */
    private static final class ClientHolder {
        final InetAddress addr;
        final int port;
        ClientHolder(InetAddress addr, int port) { this.addr = addr; this.port = port; }
        boolean matches(InetAddress a, int p) {
            // A holder with a null address never matches, so every packet would be refused until
            // the client is cleared.
            return port == p && addr != null && addr.equals(a);
        }
    }

    /**
     * Собрать байты ответа в main thread.
     *
     * Возвращает {@code null}, если задачу не удалось поставить или главный
     * поток не ответил за {@link #LOOPER_TIMEOUT_MS}; {@link #NO_RESPONSE},
     * если отвечать не нужно или сборка упала.
     */
    private byte[] BuildResponseOnLooper(final SimUdpProtocol.Request req) {
        // With capacity 1, the single offer never blocks. A result produced after the poll timed
        // out stays in this queue and is discarded.
        final BlockingQueue<byte[]> handoff = new ArrayBlockingQueue<byte[]>(1);

        boolean posted = mainHandler.post(new Runnable() {
            @Override public void run() {
                byte[] resp;
                try {
                    if (req.dir == SimUdpProtocol.DIR_PUT) {
                        // PUT: запись в состояние симулятора + подтверждение.
                        core.applyPut(req.comType, req.payload);
                        // The PUT acknowledgement carries no payload.
                        resp = SimUdpProtocol.buildResponse((byte) -123, req.comType, null);
                    } else {
                        byte[] payload = core.buildResponse(req.comType);
                        // If core returns a null payload, no reply is sent for this command.
                        resp = payload != null
                                ? SimUdpProtocol.buildResponse((byte) 5, req.comType, payload)
                                : NO_RESPONSE;
                    }
                } catch (RuntimeException ex) {
                    Log.w(TAG, "ошибка сборки ответа на лупере, com_type="
                            + (int) req.comType, ex);
                    resp = NO_RESPONSE;
                }
                handoff.offer(resp);
            }
        });
        // post() returns false when the main looper is quitting. The request is then dropped.
        if (!posted) return null;

        try {
            // On timeout this returns null, and the request is answered with nothing.
            return handoff.poll(LOOPER_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    private static boolean SleepQuiet(long ms) {
        // A zero or negative delay is skipped, and the request proceeds.
        if (ms <= 0L) return true;
        try {
            Thread.sleep(ms);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Потоковые запросы (0x2C, 0x2E, 0x2D) — отвечаем с задержкой {@link #OSC_FRAME_DELAY_MS}. */
    private static boolean IsOscFrameRequest(byte comType) {
        return comType == 44
                || comType == 46
                || comType == 45;
    }
}
