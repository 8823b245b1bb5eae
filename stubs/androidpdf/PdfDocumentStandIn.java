/*
 * Stand-in for the device's PDF renderer: android.graphics.pdf.PdfDocument is native on a device
 * and Robolectric has no backend for it. This shadow draws each page on a bitmap canvas and writes
 * the pages as a plain PDF, one image per page (FlateDecode RGB). The tests that write PDFs and the
 * start register it (@Config(shadows = PdfDocumentStandIn.class)).
 */
package androidpdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

@Implements(PdfDocument.class)
public class PdfDocumentStandIn {

    private final List<Bitmap> pages = new ArrayList<>();
    private final List<PdfDocument.PageInfo> infos = new ArrayList<>();
    private Bitmap current;
    private boolean closed;

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        if (closed) throw new IllegalStateException("document is closed!");
        // Starting a page while another is open replaces it without error, whereas PdfDocument
        // throws IllegalStateException.
        current = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        current.eraseColor(Color.WHITE);
        infos.add(info);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(current)),
                ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        // The argument is not checked and the last started page is added whatever is passed,
        // whereas PdfDocument throws for a page that is not the current one.
        pages.add(current);
        current = null;
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        // Infos are added at startPage, so an unfinished page is already listed, and the live list
        // is returned; PdfDocument lists finished pages only, unmodifiable.
        return infos;
    }

    @Implementation
    protected void close() {
        closed = true;
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        // An open page is not checked for, unlike PdfDocument, and its drawing is left out.
        if (closed) throw new IllegalStateException("document is closed!");
        Writer w = new Writer(out);
        int n = pages.size();
        w.object(1, "<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < n; i++) kids.append(3 + 3 * i).append(" 0 R ");
        w.object(2, "<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>");
        for (int i = 0; i < n; i++) {
            Bitmap b = pages.get(i);
            int page = 3 + 3 * i, content = page + 1, image = page + 2;
            w.object(page, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + b.getWidth() + " " + b.getHeight()
                    + "] /Contents " + content + " 0 R /Resources << /XObject << /Im" + i + " " + image
                    + " 0 R >> >> >>");
            w.stream(content, "", ("q " + b.getWidth() + " 0 0 " + b.getHeight() + " 0 0 cm /Im" + i + " Do Q")
                    .getBytes(StandardCharsets.US_ASCII));
            w.stream(image, "/Type /XObject /Subtype /Image /Width " + b.getWidth() + " /Height " + b.getHeight()
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode", rgb(b));
        }
        w.finish(2 + 3 * n);
    }

    private static byte[] rgb(Bitmap b) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(bytes)) {
            int[] row = new int[b.getWidth()];
            for (int y = 0; y < b.getHeight(); y++) {
                b.getPixels(row, 0, b.getWidth(), 0, y, b.getWidth(), 1);
                for (int p : row) {
                    z.write(Color.red(p));
                    z.write(Color.green(p));
                    z.write(Color.blue(p));
                }
            }
        }
        return bytes.toByteArray();
    }

    /** Numbered objects with their offsets, then the cross-reference table. */
    private static final class Writer {
        private final OutputStream out;
        private final List<Long> offsets = new ArrayList<>();
        private long pos;

        Writer(OutputStream out) throws IOException {
            this.out = out;
            put("%PDF-1.4\n");
        }

        private void put(String s) throws IOException {
            put(s.getBytes(StandardCharsets.US_ASCII));
        }

        private void put(byte[] b) throws IOException {
            out.write(b);
            pos += b.length;
        }

        void object(int num, String body) throws IOException {
            offsets.add(pos);
            put(num + " 0 obj\n" + body + "\nendobj\n");
        }

        void stream(int num, String dict, byte[] data) throws IOException {
            offsets.add(pos);
            put(num + " 0 obj\n<< " + dict + " /Length " + data.length + " >>\nstream\n");
            put(data);
            put("\nendstream\nendobj\n");
        }

        void finish(int last) throws IOException {
            long xref = pos;
            StringBuilder s = new StringBuilder("xref\n0 " + (last + 1) + "\n0000000000 65535 f \n");
            for (long o : offsets) s.append(String.format("%010d 00000 n \n", o));
            s.append("trailer\n<< /Size ").append(last + 1).append(" /Root 1 0 R >>\nstartxref\n")
                    .append(xref).append("\n%%EOF\n");
            put(s.toString());
            out.flush();
        }
    }
}
