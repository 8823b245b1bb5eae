/*
 * Tests the device protocol end to end against the simulator: parameters saved through
 * SimDeviceMemory and read back by command 51, a change packet applied by PutDataToDevice, FCS-16
 * frame parsing, and UDPConnectionService talking over loopback either to a SimUdpServer or to a
 * bare socket. Replies reach the test through the shared handler, which copies matching messages
 * into the replies list. awaitReply drives the Robolectric main looper and scans that list.
 * connectedSimulator must return a simulator in state 3 before a test issues commands, so those
 * calls follow it.
 */
package com.syvador.velograph_ii;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The device protocol: the parameter block, its memory, FCS-16 framing and the UDP exchange. */
@RunWith(RobolectricTestRunner.class)
public class DeviceProtocolTest {

    /**
     * Filled only by the handler on the main looper and read by awaitReply; entries are never
     * removed, so a later wait for the same command would find the earlier reply.
     */
    private final List<Message> replies = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Only messages with what 3 and arg1 5 are kept, and each is copied with
            // Message.obtain because the looper recycles the original after dispatch.
            if (msg.what == 3 && msg.arg1 == 5) replies.add(Message.obtain(msg));
        }
    };

    /** Runs the main looper until a reply to cmd arrives (or fails after a few seconds). */
    private byte[] awaitReply(int cmd) throws InterruptedException {
        // Up to 400 rounds of 20 ms looper time plus 10 ms real sleep, so the wait gives up after
        // about 4 s of wall time and 8 s of looper time.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            for (Message m : replies) {
                // The first stored message whose arg2 equals cmd wins, and its obj is taken as the
                // reply bytes.
                if (m.arg2 == cmd) return (byte[]) m.obj;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no reply to command " + cmd);
    }

    /**
     * A null memory is passed through unchanged to SetMemory, as the change-packet and UDP tests
     * do.
     */
    private static SimulatorConnectionService connectedSimulator(Handler h, SimDeviceMemory memory)
            throws InterruptedException {
        SimulatorConnectionService sim = new SimulatorConnectionService(h);
        sim.SetMemory(memory);
        sim.connect();
        // Polls up to 500 times, idling the looper so messages posted during connect are
        // delivered, then asserts state 3 rather than returning a half-connected simulator.
        for (int i = 0; i < 500 && sim.getState() != 3; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(3, sim.getState());
        return sim;
    }

    /**
     * Keeps the saved record in one field, so Read returns null until the first Write.
     */
    private static final class MemoryStorage implements SimDeviceMemory.Storage {
        String record;

        @Override public String Read() { return record; }
        @Override public void Write(String r) { record = r; }
    }

    @Test
    public void savedParametersWakeTheSimulatorAndAreReadBackAsTheFullBlock() throws Exception {
        DeviceParams p = SimulatorConnectionService.BuildVirtualParams();
        DeviceParams.par_us_t us = p.par_trk.takts[0].uss[0];
        us.kus = 47;
        us.strb[1].beg = 321;
        us.strb[1].on_strb = 1;
        us.vrch.time[3] = 77;
        p.par_dop.ark.num_p = 3;
        p.par_dop.ark.time[2] = 555;
        p.par_dop.thick.thick_val = 123;
        MemoryStorage storage = new MemoryStorage();
        // One SimDeviceMemory saves and a second one over the same storage feeds the simulator, so
        // the values must survive the string record.
        new SimDeviceMemory(storage).Save(p);
        assertNotNull(storage.record);

        connectedSimulator(handler, new SimDeviceMemory(storage)).GetDataFromDevice((byte) 51);
        DeviceParams back = new DeviceParams();
        back.FromArray(awaitReply(51));

        DeviceParams.par_us_t got = back.par_trk.takts[0].uss[0];
        assertEquals(47, got.kus);
        assertEquals(321, got.strb[1].beg);
        assertEquals(1, got.strb[1].on_strb);
        assertEquals(77, got.vrch.time[3]);
        assertEquals(3, back.par_dop.ark.num_p);
        assertEquals(555, back.par_dop.ark.time[2]);
        assertEquals(123, back.par_dop.thick.thick_val);
        assertEquals(2 | 4, back.par_version); // the device's AWS and DGS parts
        // Rebuilding both binary forms and comparing them checks the whole block, not only the
        // fields asserted above.
        p.RegenerateBinaryForm();
        back.RegenerateBinaryForm();
        assertArrayEquals(p.params_binary_form, back.params_binary_form);
    }

    @Test
    public void changePacketOfTheScreenIsAppliedByTheSimulator() throws Exception {
        SimulatorConnectionService sim = connectedSimulator(handler, null);
        DeviceParams edited = SimulatorConnectionService.BuildVirtualParams();
        DeviceParams.par_us_t us = edited.par_trk.takts[0].uss[0];
        us.kus = 33;
        us.strb[0].beg = 200;
        us.strb[0].len = 300;
        us.strb[0].por = 150;
        us.vrch.on_vrch = 1;
        us.vrch.time[2] = 90;
        edited.par_dop.ark.on_ark = 1;
        edited.par_dop.ark.num_p = 2;
        edited.par_dop.ark.time[1] = 400;
        edited.par_dop.ark.ark_val[1] = 60;
        edited.par_dop.thick.on_thick = 1;
        edited.par_dop.thick.thick_val = 250;
        // The OR of these five bits is 0x06010410; BuildChangePacket receives this mask together
        // with the edited block.
        int flags = 0x10 | 0x400 | 0x10000 | 0x2000000 | 0x4000000;

        sim.PutDataToDevice((byte) 50, VelographII_act.BuildChangePacket(edited, flags));

        // Read back without running the looper, so the test expects the packet to be applied
        // within PutDataToDevice itself.
        DeviceParams got = sim.GetVirtualParams();
        DeviceParams.par_us_t gus = got.par_trk.takts[0].uss[0];
        assertEquals(33, gus.kus);
        assertEquals(200, gus.strb[0].beg);
        assertEquals(300, gus.strb[0].len);
        assertEquals(150, gus.strb[0].por);
        assertEquals(1, gus.vrch.on_vrch);
        assertEquals(90, gus.vrch.time[2]);
        assertEquals(400, got.par_dop.ark.time[1]);
        assertEquals(60, got.par_dop.ark.ark_val[1]);
        assertEquals(250, got.par_dop.thick.thick_val);
        // curr_endr was not edited, so it must arrive unchanged.
        assertEquals(edited.par_dop.curr_endr, got.par_dop.curr_endr);
    }

    @Test
    public void fcs16FramedWriteIsAcceptedAndACorruptedOneRefused() {
        byte[] data = "probe".getBytes(StandardCharsets.UTF_8);
        // The frame holds a 4-byte header, then the payload, then 2 bytes for the FCS; for "probe"
        // that is 4 + 5 + 2 = 11 bytes.
        byte[] frame = new byte[4 + data.length + 2];
        frame[0] = 3;
        frame[1] = 57;
        frame[2] = (byte) data.length;
        System.arraycopy(data, 0, frame, 4, data.length);
        // The FCS covers the first 9 bytes here: header and payload, with byte 3 left zero.
        FCS16Calculator.addfcs16(frame, 0, 4 + data.length);

        SimUdpProtocol.Request req = SimUdpProtocol.parse(frame, frame.length);
        assertNotNull(req);
        assertEquals(3, req.dir);
        assertEquals(57, req.comType);
        assertArrayEquals(data, req.payload);

        byte[] bad = Arrays.copyOf(frame, frame.length);
        // Flips one bit in the second payload byte, so the checksum no longer matches and parse
        // must return null.
        bad[5] ^= 0x10;
        assertNull(SimUdpProtocol.parse(bad, bad.length));
    }

    @Test
    public void udpClientGetsTheSampleSideAnswerOverLoopback() throws Exception {
        // This handler has no handleMessage override, so the server side's messages are dropped
        // and only the client's replies reach replies.
        Handler serverSide = new Handler(Looper.getMainLooper());
        SimulatorConnectionService core = connectedSimulator(serverSide, null);
        SimUdpServer server = new SimUdpServer(core, serverSide);
        server.start();
        UDPConnectionService client = new UDPConnectionService(handler);
        try {
            client.SetIPaddr("127.0.0.1");
            client.start();
            for (int i = 0; i < 300 && client.getState() != 3; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            client.GetDataFromDevice((byte) 58);
            byte[] info = awaitReply(58);
            // The reply carries its text length in byte 2 and the ASCII text from byte 3.
            assertEquals("SIM 1.0", new String(info, 3, info[2], StandardCharsets.US_ASCII));
        } finally {
            // Stopped in reverse order of start, so the client closes before the server and core
            // it talks to.
            client.stop();
            server.stop();
            core.stop();
        }
    }

    @Test
    public void udpClientStoppedDuringSetupStaysStopped() throws Exception {
        UDPConnectionService client = new UDPConnectionService(handler);
        client.SetIPaddr("127.0.0.1");
        client.start();
        client.stop();
        // The pause lets any setup thread finish, so a late transition to state 3 would show up in
        // the assertion.
        Thread.sleep(300);
        assertEquals(0, client.getState());
        assertFalse(client.PutDataToDevice((byte) 50, new byte[]{1}));
    }

    @Test
    public void udpRequestsIssuedBackToBackLeaveAsIntactFramesInOrder() throws Exception {
        UDPConnectionService client = new UDPConnectionService(handler);
        // A plain socket on port 2000 stands in for the device; the 2 s timeout makes a missing
        // datagram fail the test instead of blocking it.
        try (DatagramSocket device = new DatagramSocket(2000, InetAddress.getByName("127.0.0.1"))) {
            device.setSoTimeout(2000);
            client.SetIPaddr("127.0.0.1");
            client.start();
            for (int i = 0; i < 300 && client.getState() != 3; i++) Thread.sleep(10);
            assertTrue(client.PutDataToDevice((byte) 50, new byte[]{1, 2, 3}));
            assertTrue(client.PutDataToDevice((byte) 54, new byte[]{4}));
            client.GetDataFromDevice((byte) 58);
            // Each row lists direction, command, then the expected payload; the read request is
            // expected to carry direction 4 and an empty payload.
            byte[][] sent = {{3, 50, 1, 2, 3}, {3, 54, 4}, {4, 58}};
            for (byte[] want : sent) {
                DatagramPacket p = new DatagramPacket(new byte[64], 64);
                // Received one at a time in the order issued, so reordered or merged datagrams
                // fail the per-row assertions.
                device.receive(p);
                SimUdpProtocol.Request req = SimUdpProtocol.parse(p.getData(), p.getLength());
                assertNotNull(req);
                assertEquals(want[0], req.dir);
                assertEquals(want[1], req.comType);
                assertArrayEquals(Arrays.copyOfRange(want, 2, want.length), req.payload);
            }
        } finally {
            client.stop();
        }
    }
}
