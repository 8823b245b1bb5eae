/*
 * Reads a PNG from an absolute path into memory and returns it as base64 text, or null for a
 * missing, empty or oversized file; getPngSizeBytes gives the length without reading the file.
 */
package com.syvador.velograph_ii;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.util.Base64;

/**
 * Чтение PNG-снимков с диска.
 */
public final class KssSnapshotEncoder {

    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes, which also keeps the (int) cast of the file length in
     * range.
     */
    public static final int MAX_PNG_BYTES = 2 * 1024 * 1024;
    public static final String MIME_PNG = "image/png";

    private KssSnapshotEncoder() {}

    /**
     * Returns -1 for a null or empty path or a missing file, otherwise the length in bytes.
     */
    public static long getPngSizeBytes(String absolutePath) {
        if (absolutePath == null || absolutePath.isEmpty()) return -1;
        File f = new File(absolutePath);
        return f.exists() ? f.length() : -1;
    }

    /** Возвращает содержимое PNG в base64 или null (нет файла, пустой или больше MAX_PNG_BYTES). */
    public static String readPngToBase64(String absolutePath) {
        if (absolutePath == null || absolutePath.isEmpty()) return null;
        File f = new File(absolutePath);
        if (!f.exists() || f.length() <= 0 || f.length() > MAX_PNG_BYTES) return null;
        try {
            byte[] buf = new byte[(int) f.length()];
            try (FileInputStream fis = new FileInputStream(f)) {
                int off = 0;
                // read can return fewer bytes than asked, so the loop advances off until the
                // buffer is full or read returns no more data.
                while (off < buf.length) {
                    int r = fis.read(buf, off, buf.length - off);
                    if (r <= 0) break;
                    off += r;
                }
            }
            return Base64.getEncoder().encodeToString(buf);
        } catch (Exception e) {
            Log.w("KssSnapshotEncoder", "readPngToBase64 " + absolutePath, e);
            return null;
        }
    }
}
