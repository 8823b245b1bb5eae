/*
 * Shows the outcome of a trainer session held in TrainerSessionManager. onCreate reads the current
 * TrainerSession, replaces the default tolerances with those from its config when one is present,
 * judges pass or fail, stores one attempt record and draws a six-column table. The order matters:
 * calculateResults must run before saveAttemptToHistory because the stored attempt copies
 * overallPass. Saving writes the attempt to TrainerAttemptStorage first and then starts a
 * background sync of pending attempts. Both buttons clear the shared session before navigating
 * away.
 */
package com.syvador.velograph_ii;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.UUID;

public class TrainerResultActivity extends Activity {
    private TrainerSession session;
    /**
     * Set only by calculateResults and false until then; both saveAttemptToHistory and
     * displayResults read it.
     */
    private boolean overallPass = false;

    // ════════════════════════════════════════════════════════════════
    // Параметры проверки (берутся из config или используются значения по умолчанию)
    // ════════════════════════════════════════════════════════════════
    private float angleTolerance = 1.0f;      // градусы
    private float delayTolerance = 0.5f;      // мкс
    /**
     * Speed is judged as a band around this centre, not against an expected value from the
     * session; with the defaults the band runs from 3200 to 3300.
     */
    private float speedCenter = 3250.0f;      // м/с
    private float speedTolerance = 50.0f;     // м/с
    /**
     * Applied to the arrow only when the session has an expected arrow and a positive actual
     * arrow.
     */
    private float arrowTolerance = 1.0f;      // мм

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trainer_result);

        // Without a session there is nothing to judge, so the screen reports the problem and
        // closes before any session field is read.
        session = TrainerSessionManager.getCurrentSession();
        if (session == null) {
            Toast.makeText(this, "Ошибка: данные сессии не найдены", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // ── Извлекаем параметры из config (если он задан) ──
        if (session.config != null) {
            // All five values are replaced together from config, zeros included, so a config
            // tolerance of 0 makes that check require an exact match.
            angleTolerance = session.config.angleTolerance;
            delayTolerance = session.config.delayTolerance;
            speedCenter = session.config.soundSpeedCenter;
            speedTolerance = session.config.soundSpeedTolerance;
            arrowTolerance = session.config.arrowTolerance;
        }

        calculateResults();
        // savedInstanceState is non-null when the activity is recreated, for instance after
        // rotation. The attempt is therefore stored once per session rather than once per
        // recreation, while the result is still recalculated and redrawn each time.
        if (savedInstanceState == null) saveAttemptToHistory();
        displayResults();
        setupButtons();
    }

    private void saveAttemptToHistory() {
        // ── Вычисляем продолжительность ──
        int durationSeconds = 0;
        // A start time of 0 means none was recorded, so the duration stays 0. Otherwise
        // milliseconds are truncated to whole seconds, so 90500 ms gives 90.
        if (session.startTimeMillis > 0) {
            long durationMs = System.currentTimeMillis() - session.startTimeMillis;
            durationSeconds = (int) (durationMs / 1000);
        }

        // ── Вычисляем отклонения ──
        float deltaDelay = session.actualDelay - session.expectedDelay;
        float deltaAngle = session.actualAngle - session.expectedAngle;
        // Speed deviation is measured from speedCenter, so an actual speed of 3310 with the
        // default centre gives +60.
        float deltaSpeed = session.actualSoundSpeed - speedCenter;
        // Boxed so the record can hold null when the arrow was not expected or not measured,
        // matching the skipped arrow check.
        Float deltaArrow = null;
        if (session.expectedArrow != null && session.actualArrow > 0) {
            deltaArrow = session.actualArrow - session.expectedArrow;
        }

        // ── Создаём запись попытки ──
        TrainerAttempt attempt = new TrainerAttempt(
                UUID.randomUUID().toString(),
                session.trainerIdApi != null ? session.trainerIdApi : "SO2_SO3",
                System.currentTimeMillis(),
                durationSeconds,
                overallPass,

                // Данные приёмщика
                session.serialNumber,
                session.nominalAngleDeg,
                session.frequencyMHz,
                session.sampleSO2Number,
                session.sampleSO3Number,

                // Ожидаемые данные
                session.expectedDelay,
                session.expectedAngle,
                session.expectedFrequency,
                session.expectedArrow,

                // Фактические данные
                session.actualDelay,
                session.actualAngle,
                session.actualSoundSpeed,
                session.actualArrow,

                // Отклонения
                deltaDelay,
                deltaAngle,
                deltaSpeed,
                deltaArrow,

                // Допуски
                angleTolerance,
                delayTolerance,
                speedCenter,
                speedTolerance,
                arrowTolerance,
                false // synced

        );

        // ── Сохраняем локально ──
        TrainerAttemptStorage storage = new TrainerAttemptStorage(this);
        // The attempt is stored locally, with synced set to false, before the sync starts, so the
        // sync manager can find it among the pending attempts.
        storage.saveAttempt(attempt);

        // ── Запускаем попытку синхронизации (не блокируем UI) ──
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Runs off the main thread with the activity as context, and syncs every pending
                // attempt, not only the one just saved.
                TrainerAttemptSyncManager syncManager = new TrainerAttemptSyncManager(TrainerResultActivity.this);
                syncManager.syncPendingAttempts();
                return null;
            }
        }.execute();
    }

    private void calculateResults() {
        // Проверяем каждый параметр: фактическое значение в пределах допуска
        boolean angleOk = Math.abs(session.actualAngle - session.expectedAngle) <= angleTolerance;
        boolean delayOk = Math.abs(session.actualDelay - session.expectedDelay) <= delayTolerance;

        // Скорость звука — проверка по диапазону
        float minSpeed = speedCenter - speedTolerance;
        float maxSpeed = speedCenter + speedTolerance;
        // Both ends of the band are inclusive: with the defaults, 3200 and 3300 pass and 3300.5
        // fails.
        boolean speedOk = (session.actualSoundSpeed >= minSpeed && session.actualSoundSpeed <= maxSpeed);


        // Стрела (если была ожидаемая)
        boolean arrowOk = true;
        // When either side of the arrow is missing, arrowOk stays true, so the arrow cannot fail
        // the attempt.
        if (session.expectedArrow != null && session.actualArrow > 0) {
            arrowOk = Math.abs(session.actualArrow - session.expectedArrow) <= arrowTolerance;
        }

        // All four checks must hold; one failed parameter fails the whole attempt.
        overallPass = angleOk && delayOk && speedOk && arrowOk;
    }

    /**
     * Rebuilds the table and recomputes each row's pass flag with the same rules as
     * calculateResults. The two methods must change together, or a row could disagree with the
     * status header.
     */
    private void displayResults() {
        TextView textStatus = findViewById(R.id.text_status);
        TableLayout tableResults = findViewById(R.id.table_results);

        // ── Заголовок статуса ──
        if (overallPass) {
            textStatus.setText("РЕЗУЛЬТАТ: ПРОЙДЕНО ✓");
            textStatus.setTextColor(0xFF4CAF50); // зелёный
        } else {
            textStatus.setText("РЕЗУЛЬТАТ: НЕ ПРОЙДЕНО ✗");
            textStatus.setTextColor(0xFFF44336); // красный
        }

        // ── Таблица результатов ──
        tableResults.removeAllViews();

        // Заголовок
        TableRow headerRow = new TableRow(this);
        // Six header cells. Each row from addResultRow also has six cells, five text cells plus
        // the status cell, so the columns line up.
        addTableCell(headerRow, "Параметр", true);
        addTableCell(headerRow, "Ожидаемое", true);
        addTableCell(headerRow, "Допуск", true);
        addTableCell(headerRow, "Фактическое", true);
        addTableCell(headerRow, "Отклонение", true);
        addTableCell(headerRow, "Статус", true);
        tableResults.addView(headerRow);

        // Диапазон скорости
        float minSpeed = speedCenter - speedTolerance;
        float maxSpeed = speedCenter + speedTolerance;

        // Строка 1: УГОЛ ВВОДА
        float angleDeltaErr = session.actualAngle - session.expectedAngle;
        boolean angleOkFlag = Math.abs(angleDeltaErr) <= angleTolerance;
        // Angle and arrow show one decimal, delay two and speed none. String.format follows the
        // device's default locale, so the decimal separator may be a comma.
        addResultRow(tableResults,
                "Угол ввода (°)",
                String.format("%.1f", session.expectedAngle),
                formatToleranceAngle(),
                String.format("%.1f", session.actualAngle),
                String.format("%.1f", angleDeltaErr),
                angleOkFlag);

        // Строка 2: ЗАДЕРЖКА
        float delayDeltaErr = session.actualDelay - session.expectedDelay;
        boolean delayOkFlag = Math.abs(delayDeltaErr) <= delayTolerance;
        addResultRow(tableResults,
                "Задержка (мкс)",
                String.format("%.2f", session.expectedDelay),
                formatToleranceDelay(),
                String.format("%.2f", session.actualDelay),
                String.format("%.2f", delayDeltaErr),
                delayOkFlag);

        // Строка 3: СКОРОСТЬ ЗВУКА
        float speedDeltaErr = session.actualSoundSpeed - speedCenter;
        boolean speedOkFlag = (session.actualSoundSpeed >= minSpeed && session.actualSoundSpeed <= maxSpeed);
        // The expected column shows speedCenter and the tolerance column shows centre±tolerance,
        // because speed has no separate expected value.
        addResultRow(tableResults,
                "Скорость звука (м/с)",
                String.format("%.0f", speedCenter),
                formatToleranceSpeed(),
                String.format("%.0f", session.actualSoundSpeed),
                String.format("%.0f", speedDeltaErr),
                speedOkFlag);

        // Строка 4: СТРЕЛА (если была)
        String expectedArrowStr = session.expectedArrow != null
                ? String.format("%.1f", session.expectedArrow)
                : "—";
        // An actualArrow of 0 or less is treated as not measured, which is the same test the pass
        // check uses.
        String actualArrowStr = session.actualArrow > 0
                ? String.format("%.1f", session.actualArrow)
                : "-";
        String deltaArrowStr = session.expectedArrow != null && session.actualArrow > 0
                ? String.format("%.1f", session.actualArrow - session.expectedArrow)
                : "—";

        boolean arrowOkFlag = true;
        if (session.expectedArrow != null && session.actualArrow > 0) {
            arrowOkFlag = Math.abs(session.actualArrow - session.expectedArrow) <= arrowTolerance;
        }

        // Passing null instead of a flag makes the status cell show the grey neutral label when
        // the arrow was not both expected and measured.
        addResultRow(tableResults,
                "Стрела (мм)",
                expectedArrowStr,
                "±" + formatNum(arrowTolerance) + " мм",
                actualArrowStr,
                deltaArrowStr,
                (session.expectedArrow != null && session.actualArrow > 0) ? arrowOkFlag : null);
    }

    /**
     * Форматирует допуск угла для отображения
     */
    private String formatToleranceAngle() {
        return "±" + formatNum(angleTolerance) + "°";
    }

    /**
     * Форматирует допуск задержки для отображения
     */
    private String formatToleranceDelay() {
        return "±" + formatNum(delayTolerance) + " мкс";
    }

    /**
     * Форматирует диапазон скорости для отображения
     */
    private String formatToleranceSpeed() {
        // Shows centre and tolerance together, for example 3250±50 with the defaults.
        return String.format("%.0f±%.0f", speedCenter, speedTolerance);
    }

    /**
     * Форматирует число (убирает лишние нули после запятой)
     */
    private String formatNum(float value) {
        // Whole values print without decimals and others with one, so 1.0 gives 1 and 1.5 gives
        // 1.5. The cast to long drops the fraction, so the equality holds only for integral
        // values.
        if (value == (long) value) {
            return String.valueOf((long) value);
        } else {
            return String.format("%.1f", value);
        }
    }

    private void addResultRow(TableLayout table, String param, String expected, String tolerance,
                              String actual, String delta, Boolean passed) {
        TableRow row = new TableRow(this);
        addTableCell(row, param, false);
        addTableCell(row, expected, false);
        addTableCell(row, tolerance, false);
        addTableCell(row, actual, false);
        addTableCell(row, delta, false);

        // Ячейка статуса
        TextView cell = new TextView(this);
        // null means the parameter was not judged, which is distinct from false. passed is unboxed
        // only in the else branch, where it is known to be non-null.
        if (passed == null) {
            cell.setText("изм.");
            cell.setTextColor(0xFF757575);
        } else {
            cell.setText(passed ? "✓" : "✗");
            cell.setTextColor(passed ? 0xFF4CAF50 : 0xFFF44336);
        }
        cell.setPadding(8, 8, 8, 8);
        cell.setTextSize(16);
        cell.setGravity(Gravity.CENTER);
        row.addView(cell);
        table.addView(row);
    }

    private void addTableCell(TableRow row, String text, boolean isHeader) {
        TextView cell = new TextView(this);
        cell.setText(text);
        cell.setPadding(8, 8, 8, 8);
        cell.setTextSize(isHeader ? 16 : 14);
        cell.setTextColor(isHeader ? 0xFF333333 : 0xFF666666);
        // A null family keeps the default typeface and applies bold.
        if (isHeader) cell.setTypeface(null, android.graphics.Typeface.BOLD);
        cell.setGravity(Gravity.CENTER);
        row.addView(cell);
    }

    private void setupButtons() {
        Button buttonRepeat = findViewById(R.id.button_repeat);
        Button buttonExit = findViewById(R.id.button_exit);

        buttonRepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The session is cleared before leaving so the next run starts without old data.
                // CLEAR_TOP removes activities above an existing input screen in the task.
                TrainerSessionManager.clearSession();
                Intent intent = new Intent(TrainerResultActivity.this, TrainerInputActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

        buttonExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same clearing as the repeat button, but returning to the menu screen instead.
                TrainerSessionManager.clearSession();
                Intent intent = new Intent(TrainerResultActivity.this, TrainerMenuActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }
}
