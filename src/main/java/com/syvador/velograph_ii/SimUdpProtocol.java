package com.syvador.velograph_ii;

/**
 * Datagram framing of the device protocol as UDPConnectionService speaks it, for SimUdpServer.
 * Every frame is [type][cmd][length u16 LE][data][FCS-16, 2 bytes], with the FCS over everything
 * before it and no HDLC escaping. Requests: read [04][cmd][00 00][FCS], write
 * [03][cmd][len][data][FCS]. Replies: data [05][cmd][len][data][FCS], write ack
 * [0x85][cmd][00 00][FCS].
 */
final class SimUdpProtocol {

    static final byte DIR_PUT = 3;
    static final byte DIR_READ = 4;

    /** Header bytes (type, cmd, length) plus the two FCS bytes. */
    private static final int FRAME_OVERHEAD = 6;

    private SimUdpProtocol() {
    }

    /** One request from the app. */
    static final class Request {
        /** 3 = write (put), 4 = read. */
        final byte dir;
        final byte comType;
        /** Data of a write; empty for a read. */
        final byte[] payload;

        Request(byte dir, byte comType, byte[] payload) {
            this.dir = dir;
            this.comType = comType;
            this.payload = payload;
        }
    }

    /**
     * Parses the first len bytes of data. Returns null when the frame is too short, fails the FCS,
     * has a type other than 3 or 4, or its length field does not match the datagram size.
     */
    static Request parse(byte[] data, int len) {
        if (data == null || len < FRAME_OVERHEAD || len > data.length) {
            return null;
        }
        if (!FCS16Calculator.checkfcs16(data, 0, len - 2)) {
            return null;
        }
        byte dir = data[0];
        if (dir != DIR_PUT && dir != DIR_READ) {
            return null;
        }
        int declared = (data[2] & 0xFF) | ((data[3] & 0xFF) << 8);
        int payloadLen = len - FRAME_OVERHEAD;
        if (declared != payloadLen) {
            return null;
        }
        byte[] payload = new byte[payloadLen];
        System.arraycopy(data, 4, payload, 0, payloadLen);
        return new Request(dir, data[1], payload);
    }

    /**
     * Builds a reply frame: type 5 with data for a read, 0x85 (-123) with no data for a write
     * acknowledgement. A null payload is sent as zero data bytes.
     */
    static byte[] buildResponse(byte type, byte cmd, byte[] payloadOrNull) {
        int n = payloadOrNull != null ? payloadOrNull.length : 0;
        byte[] out = new byte[n + FRAME_OVERHEAD];
        out[0] = type;
        out[1] = cmd;
        out[2] = (byte) n;
        out[3] = (byte) (n >>> 8);
        if (n > 0) {
            System.arraycopy(payloadOrNull, 0, out, 4, n);
        }
        FCS16Calculator.addfcs16(out, 0, n + 4);
        return out;
    }
}
