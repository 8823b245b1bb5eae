package com.syvador.velograph_ii;

/**
 * PPP frame check sequence FCS-16 (RFC 1662): reflected polynomial 0x8408, initial value 0xFFFF,
 * complemented and sent low byte first. Every device frame ends with these two bytes; the
 * Bluetooth/USB links add HDLC escaping on top, UDP and the simulator do not.
 */
public class FCS16Calculator {

    private static final int PPPINITFCS16 = 0xFFFF;
    /** Register left over after running the check over the data and its own two FCS bytes. */
    private static final int PPPGOODFCS16 = 0xF0B8;

    private FCS16Calculator() {
    }

    /** Runs the FCS register fcs over n bytes of b starting at off. */
    private static int fcs16(int fcs, byte[] b, int off, int n) {
        for (int i = off; i < off + n; i++) {
            fcs ^= b[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                fcs = (fcs & 1) != 0 ? (fcs >>> 1) ^ 0x8408 : fcs >>> 1;
            }
        }
        return fcs;
    }

    /**
     * Computes the FCS over b[off .. off+n-1] and writes it at off+n (low byte) and off+n+1, so
     * the buffer needs room for n + 2 bytes from off.
     */
    static void addfcs16(byte[] b, int off, int n) {
        int fcs = ~fcs16(PPPINITFCS16, b, off, n) & 0xFFFF;
        b[off + n] = (byte) fcs;
        b[off + n + 1] = (byte) (fcs >>> 8);
    }

    /**
     * True when the n bytes at off are followed by their correct FCS at off+n and off+n+1, the
     * layout addfcs16 writes. n counts the data only, not the two FCS bytes. A range that does
     * not fit in b gives false.
     */
    static boolean checkfcs16(byte[] b, int off, int n) {
        if (b == null || off < 0 || n < 0 || off + n + 2 > b.length) {
            return false;
        }
        return fcs16(PPPINITFCS16, b, off, n + 2) == PPPGOODFCS16;
    }
}
