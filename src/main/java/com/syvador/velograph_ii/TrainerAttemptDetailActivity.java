/*
 * Shows one stored trainer attempt, chosen by the "attempt_id" intent extra, as a status line, a
 * header with date, trainer title and serial number, an input summary and a results table, and
 * lets the user open or share a PDF protocol of it. onCreate loads the whole history through
 * TrainerAttemptStorage and keeps the match in currentAttempt. It then fills the views and wires
 * the buttons. If the extra is absent or no stored attempt has that id, the activity finishes
 * before any view is filled. The PDF button reads currentAttempt, so that field must be set before
 * setupPdfButton runs.
 */
package com.syvador.velograph_ii;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Date;

public class TrainerAttemptDetailActivity extends Activity {

    /**
     * Set once in onCreate before the buttons are wired; generateAndSharePdf reads it on each
     * click.
     */
    private TrainerAttempt currentAttempt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trainer_attempt_detail);

        // The id is later matched against TrainerAttempt.id by exact string equality.
        String attemptId = getIntent().getStringExtra("attempt_id");
        if (attemptId == null) {
            finish();
            return;
        }

        TrainerAttempt attempt = findAttemptById(attemptId);
        if (attempt == null) {
            finish();
            return;
        }
        this.currentAttempt = attempt;
        displayAttempt(attempt);
        setupBackButton();
        setupPdfButton();
    }

    /**
     * Reads the full history from disk and scans it in order, returning the first attempt whose id
     * matches. It returns null when nothing matches, and also when loadAll hit a read or parse
     * error, because loadAll then returns an empty list.
     */
    private TrainerAttempt findAttemptById(String id) {
        TrainerAttemptStorage storage = new TrainerAttemptStorage(this);
        for (TrainerAttempt a : storage.loadAll()) {
            if (id.equals(a.id)) return a;
        }
        return null;
    }

    private void displayAttempt(TrainerAttempt attempt) {
        TextView textStatus = findViewById(R.id.text_status);
        TableLayout tableResults = findViewById(R.id.table_results);

        // Статус
        if (attempt.result) {
            textStatus.setText("РЕЗУЛЬТАТ: ПРОЙДЕНО ✓");
            textStatus.setTextColor(0xFF4CAF50);
        } else {
            textStatus.setText("РЕЗУЛЬТАТ: НЕ ПРОЙДЕНО ✗");
            textStatus.setTextColor(0xFFF44336);
        }

        // Pattern is day.month.year hour:minute in the device locale; createdAt is taken as epoch
        // milliseconds by Date.
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm", java.util.Locale.getDefault());
        String dateStr = sdf.format(new Date(attempt.createdAt));
        TextView headerSub = findViewById(R.id.text_header_sub);
        // findViewById returns null when the layout has no view with this id, so the header and
        // input lines are optional.
        if (headerSub != null) {
            headerSub.setText(dateStr + "  " + attempt.getTrainerTitle() + "  " + attempt.serialNumber);
        }

        TextView textInputInfo = findViewById(R.id.text_input_info);
        if (textInputInfo != null) {
            StringBuilder inputInfo = new StringBuilder("Входные данные: угол ");
            inputInfo.append(String.format(java.util.Locale.getDefault(), "%.1f", attempt.nominalAngleDeg))
                    .append("°, частота ")
                    .append(String.format(java.util.Locale.getDefault(), "%.1f", attempt.frequencyMHz))
                    .append(" МГц");
            // SO-2 and SO-3 numbers are appended only when set; storage turns stored empty strings
            // back into null, so both the null and the empty checks are needed.
            if (attempt.sampleSO2Number != null && !attempt.sampleSO2Number.isEmpty()) {
                inputInfo.append(", СО-2: ").append(attempt.sampleSO2Number);
            }
            if (attempt.sampleSO3Number != null && !attempt.sampleSO3Number.isEmpty()) {
                inputInfo.append(", СО-3: ").append(attempt.sampleSO3Number);
            }
            textInputInfo.setText(inputInfo.toString());
        }

        // Заголовок таблицы
        TableRow headerRow = new TableRow(this);
        addCell(headerRow, "Параметр", true);
        addCell(headerRow, "Ожидаемое", true);
        addCell(headerRow, "Допуск", true);
        addCell(headerRow, "Фактическое", true);
        addCell(headerRow, "Отклонение", true);
        addCell(headerRow, "Статус", true);
        tableResults.addView(headerRow);

        // Угол ввода
        boolean okAngle = Math.abs(attempt.angleDelta) <= attempt.tolerancesAnglePlusMinus;
        // A row passes when the absolute deviation is within the ± tolerance, inclusive: tolerance
        // 1.0 with delta -1.0 gives ✓, delta 1.1 gives ✗. The check uses the raw float, while the
        // cells show rounded text.
        addResultRow(tableResults, "Угол ввода (°)",
                String.format(java.util.Locale.getDefault(), "%.1f", attempt.expectedAngleDeg),
                "±" + formatNum(attempt.tolerancesAnglePlusMinus) + "°",
                String.format(java.util.Locale.getDefault(), "%.1f", attempt.actualAngleDeg),
                String.format(java.util.Locale.getDefault(), "%.1f", attempt.angleDelta),
                okAngle);

        // Задержка
        boolean okDelay = Math.abs(attempt.delayDelta) <= attempt.tolerancesDelayPlusMinus;
        // Delay values are shown with two decimals, e.g. expected 12.345 displays as "12.35" (the
        // decimal separator follows the locale).
        addResultRow(tableResults, "Задержка (мкс)",
                String.format(java.util.Locale.getDefault(), "%.2f", attempt.expectedDelayUs),
                "±" + formatNum(attempt.tolerancesDelayPlusMinus) + " мкс",
                String.format(java.util.Locale.getDefault(), "%.2f", attempt.actualDelayUs),
                String.format(java.util.Locale.getDefault(), "%.2f", attempt.delayDelta),
                okDelay);

        // Скорость звука
        boolean okSpeed = Math.abs(attempt.soundSpeedDelta) <= attempt.tolerancesSoundPlusMinus;
        // The expected column shows the target speed and the tolerance column shows target±band,
        // e.g. "3250±50". Pass or fail depends only on soundSpeedDelta against the band.
        addResultRow(tableResults, "Скорость звука (м/с)",
                String.format(java.util.Locale.getDefault(), "%.0f", attempt.tolerancesSoundTarget),
                String.format(java.util.Locale.getDefault(), "%.0f±%.0f",
                        attempt.tolerancesSoundTarget, attempt.tolerancesSoundPlusMinus),
                String.format(java.util.Locale.getDefault(), "%.0f", attempt.actualSoundSpeed),
                String.format(java.util.Locale.getDefault(), "%.0f", attempt.soundSpeedDelta),
                okSpeed);

        // Стрела (если есть)
        String expArrow = attempt.expectedArrowMm != null
                ? String.format(java.util.Locale.getDefault(), "%.1f", attempt.expectedArrowMm) : "—";
        // A missing expected value shows an em dash, while an actual value of zero or below shows
        // a plain hyphen.
        String actArrow = attempt.actualArrowMm > 0
                ? String.format(java.util.Locale.getDefault(), "%.1f", attempt.actualArrowMm) : "-";
        String arrDeltaStr = attempt.arrowDelta != null
                ? String.format(java.util.Locale.getDefault(), "%.1f", attempt.arrowDelta) : "—";
        // The status stays null, which addResultRow shows as the grey "изм." marker, unless there
        // is both an expected value and a positive actual value.
        Boolean okArrow = null;
        if (attempt.expectedArrowMm != null && attempt.actualArrowMm > 0) {
            okArrow = Math.abs(attempt.arrowDelta) <= attempt.tolerancesArrowPlusMinus;
        }
        addResultRow(tableResults, "Стрела (мм)", expArrow,
                "±" + formatNum(attempt.tolerancesArrowPlusMinus) + " мм", actArrow, arrDeltaStr,
                okArrow);
    }

    /**
     * Whole values print without decimals and others with one: 1.0f gives "1" because it equals
     * its long cast, and 0.5f gives "0.5" (or "0,5" in some locales).
     */
    private String formatNum(float n) {
        if (n == (long) n) return String.valueOf((long) n);
        return String.format(java.util.Locale.getDefault(), "%.1f", n);
    }

    /**
     * Adds five plain text cells and a status cell. ok has three states: true gives a green ✓,
     * false gives a red ✗, and null gives a grey "изм.".
     */
    private void addResultRow(TableLayout table, String param, String expected,
                              String tolerance, String actual, String delta, Boolean ok) {
        TableRow row = new TableRow(this);
        addCell(row, param, false);
        addCell(row, expected, false);
        addCell(row, tolerance, false);
        addCell(row, actual, false);
        addCell(row, delta, false);

        TextView cellOk = new TextView(this);
        if (ok == null) {
            cellOk.setText("изм.");
            cellOk.setTextColor(0xFF757575);
        } else {
            cellOk.setText(ok ? "✓" : "✗");
            cellOk.setTextColor(ok ? 0xFF4CAF50 : 0xFFF44336);
        }
        cellOk.setPadding(8, 8, 8, 8);
        cellOk.setTextSize(16);
        cellOk.setGravity(android.view.Gravity.CENTER);
        row.addView(cellOk);

        table.addView(row);
    }

    /**
     * The bold flag marks header cells, which get larger, darker and bold text than data cells.
     */
    private void addCell(TableRow row, String text, boolean bold) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setPadding(8, 8, 8, 8);
        tv.setTextSize(bold ? 16 : 14);
        tv.setTextColor(bold ? 0xFF333333 : 0xFF666666);
        if (bold) tv.setTypeface(null, Typeface.BOLD);
        tv.setGravity(android.view.Gravity.CENTER);
        row.addView(tv);
    }

    private void setupBackButton() {
        Button buttonBack = findViewById(R.id.button_back);
        if (buttonBack != null) {
            buttonBack.setOnClickListener(v -> finish());
        }
    }

    /**
     * The listener is attached only when the layout has the button and an attempt was loaded;
     * otherwise the button does nothing.
     */
    private void setupPdfButton() {
        Button buttonPdf = findViewById(R.id.button_generate_pdf);
        if (buttonPdf != null && currentAttempt != null) {
            buttonPdf.setOnClickListener(v -> generateAndSharePdf());
        }
    }

    /**
     * Builds the PDF with TrainerProtocolPdfGenerator and exposes it as a content URI through
     * FileProvider with the authority "<package>.fileprovider". Both intents carry
     * FLAG_GRANT_READ_URI_PERMISSION so that the receiving app can read that URI. Any exception,
     * including FileProvider's IllegalArgumentException for a file outside its configured paths,
     * ends in an error toast instead of a crash.
     */
    private void generateAndSharePdf() {
        if (currentAttempt == null) return;
        try {
            TrainerProtocolPdfGenerator generator = new TrainerProtocolPdfGenerator(this);
            File pdfFile = generator.generatePdf(currentAttempt);
            if (pdfFile != null && pdfFile.exists()) {
                Uri pdfUri = FileProvider.getUriForFile(this,
                        getPackageName() + ".fileprovider", pdfFile);

                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setDataAndType(pdfUri, "application/pdf");
                viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("application/pdf");
                shareIntent.putExtra(Intent.EXTRA_STREAM, pdfUri);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // The chooser is built on the view intent, and EXTRA_INITIAL_INTENTS adds the
                // share intent as an extra choice, so one dialog offers both opening and sending.
                Intent chooser = Intent.createChooser(viewIntent, "Открыть протокол PDF");
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{shareIntent});
                startActivity(chooser);
                // Shown as soon as the chooser is launched, not after the user picks an app.
                Toast.makeText(this, "Протокол сохранён: " + pdfFile.getName(), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "Не удалось создать PDF", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Uses "unknown" when the exception has no message.
            Toast.makeText(this, "Ошибка создания PDF: " +
                    (e.getMessage() != null ? e.getMessage() : "unknown"), Toast.LENGTH_LONG).show();
        }
    }
}
