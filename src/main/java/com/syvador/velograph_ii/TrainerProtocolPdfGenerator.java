/*
 * Renders one TrainerAttempt as a single-page A4 PDF protocol and returns the written file.
 * generatePdf builds a file name from the trainer id, probe serial number and attempt time, then
 * draws a header block and a six-column results table on one canvas page. A running y coordinate
 * moves down after each line, and addTableRow places cells at the same x offsets as the table
 * heading. Once the page is finished, the document is written to app-specific storage and closed.
 */
package com.syvador.velograph_ii;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TrainerProtocolPdfGenerator {

    /**
     * Page size is in PDF points (1/72 inch), giving an A4 sheet of 595 × 842.
     */
    private static final int A4_WIDTH = 595;
    private static final int A4_HEIGHT = 842;
    private static final int MARGIN = 40;
    private static final int LINE_HEIGHT = 16;
    private static final int FONT_SIZE_TITLE = 18;
    private static final int FONT_SIZE_HEADER = 14;
    private static final int FONT_SIZE_NORMAL = 10;
    private static final int FONT_SIZE_SMALL = 9;
    private static final int TABLE_ROW_HEIGHT = 20;
    private static final int TABLE_HEADER_HEIGHT = 24;

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
    /**
     * Locale.US keeps file-name digits ASCII whatever the device locale.
     */
    private static final SimpleDateFormat FILE_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmm", Locale.US);

    private final Context context;

    public TrainerProtocolPdfGenerator(Context context) {
        // Only the application context is kept, so the generator does not hold an Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * createdAt is epoch milliseconds. The name is not unique within a minute: two attempts with
     * the same trainer, serial and minute get the same name, and the later write replaces the
     * file. Example: serial "AB 12/3" becomes "AB_12_3".
     */
    public File generatePdf(TrainerAttempt attempt) throws IOException {
        String fileName = "trainer_protocol_" + sanitizeFilename(attempt.trainerId)
                + "_" + sanitizeFilename(attempt.serialNumber)
                + "_" + FILE_DATE_FORMAT.format(new Date(attempt.createdAt))
                + ".pdf";

        // getExternalFilesDir returns null when shared storage is unavailable, hence the fallback
        // to internal storage. The mkdirs result is not checked.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        dir.mkdirs();

        File file = new File(dir, fileName);

        PdfDocument document = new PdfDocument();
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(A4_WIDTH, A4_HEIGHT, 1).create();
        PdfDocument.Page page = document.startPage(pageInfo);
        Canvas canvas = page.getCanvas();

        Paint titlePaint = new Paint();
        titlePaint.setTextSize(FONT_SIZE_TITLE);
        titlePaint.setAntiAlias(true);
        titlePaint.setFakeBoldText(true);

        Paint headerPaint = new Paint();
        headerPaint.setTextSize(FONT_SIZE_HEADER);
        headerPaint.setAntiAlias(true);
        headerPaint.setFakeBoldText(true);

        Paint normalPaint = new Paint();
        normalPaint.setTextSize(FONT_SIZE_NORMAL);
        normalPaint.setAntiAlias(true);

        Paint smallPaint = new Paint();
        smallPaint.setTextSize(FONT_SIZE_SMALL);
        smallPaint.setAntiAlias(true);

        // drawText positions text by its baseline, so the title baseline sits 40 points from the
        // top.
        int y = MARGIN;

        canvas.drawText("Протокол тренажёра Velograph II", MARGIN, y, titlePaint);
        y += FONT_SIZE_TITLE + 6;

        canvas.drawText("Дата/время: " + DATE_FORMAT.format(new Date(attempt.createdAt)), MARGIN, y, normalPaint);
        y += LINE_HEIGHT;

        canvas.drawText("Тренажёр: " + attempt.getTrainerTitle(), MARGIN, y, normalPaint);
        y += LINE_HEIGHT;

        canvas.drawText("Серийный номер ПЭП: " + attempt.serialNumber, MARGIN, y, normalPaint);
        y += LINE_HEIGHT;

        canvas.drawText("Номинальный угол: " + String.format(Locale.getDefault(), "%.1f", attempt.nominalAngleDeg) + "°", MARGIN, y, normalPaint);
        y += LINE_HEIGHT;

        canvas.drawText("Частота: " + String.format(Locale.getDefault(), "%.1f", attempt.frequencyMHz) + " МГц", MARGIN, y, normalPaint);
        y += LINE_HEIGHT;

        // The sample line is drawn only if at least one number is non-empty. A null number prints
        // as a dash, an empty one prints as nothing.
        if ((attempt.sampleSO2Number != null && !attempt.sampleSO2Number.isEmpty()) ||
            (attempt.sampleSO3Number != null && !attempt.sampleSO3Number.isEmpty())) {
            canvas.drawText("СО-2: " + (attempt.sampleSO2Number != null ? attempt.sampleSO2Number : "—") +
                    "   СО-3: " + (attempt.sampleSO3Number != null ? attempt.sampleSO3Number : "—"), MARGIN, y, normalPaint);
            y += LINE_HEIGHT;
        }

        String resultText = attempt.result ? "ПРОЙДЕНО ✓" : "НЕ ПРОЙДЕНО ✗";
        canvas.drawText("Итог: " + resultText, MARGIN, y, headerPaint);
        // The extra 12 points leave a gap between the result line and the table.
        y += LINE_HEIGHT + 12;

        // Six 85-point columns start at x = 44, so the last column starts at 469 on the 595-point
        // page.
        int colWidth = 85;
        int col1 = MARGIN + 4;
        int col2 = col1 + colWidth;
        int col3 = col1 + colWidth * 2;
        int col4 = col1 + colWidth * 3;
        int col5 = col1 + colWidth * 4;
        int col6 = col1 + colWidth * 5;

        canvas.drawText("Параметр", col1, y, smallPaint);
        canvas.drawText("Ожид.", col2, y, smallPaint);
        canvas.drawText("Факт.", col3, y, smallPaint);
        canvas.drawText("Δ", col4, y, smallPaint);
        canvas.drawText("Допуск", col5, y, smallPaint);
        canvas.drawText("Статус", col6, y, smallPaint);
        y += TABLE_HEADER_HEIGHT;

        String soundExpected = String.format(Locale.getDefault(), "%.0f", attempt.tolerancesSoundTarget);
        String soundActual = String.format(Locale.getDefault(), "%.0f", attempt.actualSoundSpeed);
        String soundDelta = String.format(Locale.getDefault(), "%.0f", Math.abs(attempt.soundSpeedDelta));
        String soundTolerance = "±" + formatNum(attempt.tolerancesSoundPlusMinus);
        // The status is a pass when the absolute deviation is within the ± tolerance, e.g. delta
        // −12 with tolerance 20 gives ✓, while delta 25 gives ✗.
        String soundStatus = Math.abs(attempt.soundSpeedDelta) <= attempt.tolerancesSoundPlusMinus ? "✓" : "✗";
        addTableRow(canvas, MARGIN, colWidth, y, smallPaint, "Скорость (м/с)", soundExpected, soundActual, soundDelta, soundTolerance, soundStatus);
        y += TABLE_ROW_HEIGHT;

        String angleExpected = String.format(Locale.getDefault(), "%.1f", attempt.expectedAngleDeg);
        String angleActual = String.format(Locale.getDefault(), "%.1f", attempt.actualAngleDeg);
        String angleDelta = String.format(Locale.getDefault(), "%.1f", Math.abs(attempt.angleDelta));
        String angleTolerance = "±" + formatNum(attempt.tolerancesAnglePlusMinus) + "°";
        String angleStatus = Math.abs(attempt.angleDelta) <= attempt.tolerancesAnglePlusMinus ? "✓" : "✗";
        addTableRow(canvas, MARGIN, colWidth, y, smallPaint, "Угол (°)", angleExpected, angleActual, angleDelta, angleTolerance, angleStatus);
        y += TABLE_ROW_HEIGHT;

        String delayExpected = String.format(Locale.getDefault(), "%.2f", attempt.expectedDelayUs);
        String delayActual = String.format(Locale.getDefault(), "%.2f", attempt.actualDelayUs);
        String delayDelta = String.format(Locale.getDefault(), "%.2f", Math.abs(attempt.delayDelta));
        String delayTolerance = "±" + formatNum(attempt.tolerancesDelayPlusMinus) + " мкс";
        String delayStatus = Math.abs(attempt.delayDelta) <= attempt.tolerancesDelayPlusMinus ? "✓" : "✗";
        addTableRow(canvas, MARGIN, colWidth, y, smallPaint, "Задержка (мкс)", delayExpected, delayActual, delayDelta, delayTolerance, delayStatus);
        y += TABLE_ROW_HEIGHT;

        // The arrow values are optional: expected and delta are nullable, and a measured value of
        // 0 or less counts as not entered.
        String arrowExpected = attempt.expectedArrowMm != null ? String.format(Locale.getDefault(), "%.1f", attempt.expectedArrowMm) : "—";
        String arrowActual = attempt.actualArrowMm > 0 ? String.format(Locale.getDefault(), "%.1f", attempt.actualArrowMm) : "-";
        // Unlike the other rows, this delta is printed with its sign rather than as an absolute
        // value.
        String arrowDelta = attempt.arrowDelta != null ? String.format(Locale.getDefault(), "%.1f", attempt.arrowDelta) : "—";
        String arrowTolerance = "—";
        String arrowStatus;
        // A pass/fail mark appears only when expected, measured and delta are all present;
        // otherwise the row is marked as a measurement placeholder.
        if (attempt.expectedArrowMm != null && attempt.actualArrowMm > 0 && attempt.arrowDelta != null) {
            arrowStatus = Math.abs(attempt.arrowDelta) <= attempt.tolerancesArrowPlusMinus ? "✓" : "✗";
        } else {
            arrowStatus = "изм.";
        }
        addTableRow(canvas, MARGIN, colWidth, y, smallPaint, "Стрела (мм)", arrowExpected, arrowActual, arrowDelta, arrowTolerance, arrowStatus);

        // Only one page exists, so all content must fit above the bottom edge; nothing checks y
        // against A4_HEIGHT.
        document.finishPage(page);

        // The document is closed even if writing fails. The IOException still reaches the caller,
        // and a partly written file may remain.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            document.writeTo(fos);
        } finally {
            document.close();
        }

        return file;
    }

    private void addTableRow(Canvas canvas, int startX, int colWidth, int y, Paint paint,
                             String param, String expected, String actual, String delta, String tolerance, String status) {
        int x = startX + 4;
        canvas.drawText(param, x, y, paint);
        x += colWidth;
        canvas.drawText(expected, x, y, paint);
        x += colWidth;
        canvas.drawText(actual, x, y, paint);
        x += colWidth;
        canvas.drawText(delta, x, y, paint);
        x += colWidth;
        canvas.drawText(tolerance, x, y, paint);
        x += colWidth;
        canvas.drawText(status, x, y, paint);
    }

    /**
     * Whole values print without decimals, e.g. 20.0 → "20"; others keep one decimal, e.g. 0.5 →
     * "0.5" and 1.24 → "1.2".
     */
    private String formatNum(float val) {
        if (val == (long) val) {
            return String.valueOf((long) val);
        }
        return String.format(Locale.getDefault(), "%.1f", val);
    }

    /**
     * Every character outside ASCII letters, digits, underscore and hyphen, including Cyrillic
     * letters and spaces, becomes an underscore. A null input yields an empty segment, leaving two
     * adjacent underscores in the name.
     */
    private String sanitizeFilename(String input) {
        if (input == null) return "";
        return input.replaceAll("[^a-zA-Z0-9_-]", "_");
    }
}
