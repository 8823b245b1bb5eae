/*
 * Shows the stored KSS draft attempt's upload and verification state and offers actions on it.
 * Each onResume reloads the draft from KssDraftStorage into the session field, and render rebuilds
 * the status text from that field. Every action that changes the session saves the new copy to
 * storage first, then replaces the field and re-renders. The verification refresh and the protocol
 * PDF download run on plain background threads and post their results back with runOnUiThread, so
 * the views and the session field are only assigned on the UI thread. The cached verification JSON
 * is parsed twice: into a one-line state for the body text and into a fuller dialog.
 */
package com.syvador.velograph_ii;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class KssUploadStatusActivity extends Activity {
    /**
     * Draft reloaded on every onResume; it is null when no draft is stored, and each handler
     * checks for that before acting.
     */
    private KssTrainerSession session;
    private TextView body;

    /**
     * Only binds views and listeners; the draft is not loaded here because onResume runs after it
     * and reloads every time the screen returns, so changes made while away are picked up.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_kss_upload_status);

        body = findViewById(R.id.text_upload_status_body);
        Button close = findViewById(R.id.button_upload_close);
        Button retry = findViewById(R.id.button_upload_retry);
        Button protocolPdf = findViewById(R.id.button_open_specialist_protocol);
        Button showVerification = findViewById(R.id.button_show_verification);
        Button refreshVerification = findViewById(R.id.button_refresh_verification);

        close.setOnClickListener(v -> finish());
        retry.setOnClickListener(v -> onRetry());
        protocolPdf.setOnClickListener(v -> onOpenSpecialistProtocol());
        showVerification.setOnClickListener(v -> onShowVerification());
        refreshVerification.setOnClickListener(v -> onRefreshVerification());
    }

    @Override protected void onResume() {
        super.onResume();
        KssDraftStorage storage = new KssDraftStorage(this);
        session = storage.loadDraft();
        render();
    }

    /**
     * With no draft it shows a not-found message and stops. Otherwise it writes one "key: value"
     * line per field, printing a null upload error as "-" and counting a null defect list as 0.
     */
    private void render() {
        if (session == null) {
            body.setText("Черновик KSS не найден.");
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("attemptId: ").append(session.getAttemptId()).append("\n")
                .append("attemptCreatedAtMillis: ").append(session.getAttemptCreatedAtMillis()).append("\n")
                .append("durationSec: ").append(session.getDurationSec()).append("\n")
                .append("uploadInProgress: ").append(session.isUploadInProgress()).append("\n")
                .append("uploaded: ").append(session.isUploaded()).append("\n")
                .append("lastUploadError: ")
                .append(session.getLastUploadError() != null ? session.getLastUploadError() : "-").append("\n")
                .append("defects: ")
                .append(session.getDefects() != null ? session.getDefects().size() : 0).append("\n")
                .append("verification: ").append(getVerificationStateText(session)).append("\n")
                .append("verificationUpdatedAt: ").append(session.getLastVerificationUpdatedAt()).append("\n");

        body.setText(sb.toString());
    }

    /**
     * An uploaded attempt is refused with a toast. Otherwise the session is marked in progress,
     * not uploaded, with the error cleared, and the order is save, enqueue by attemptId, then swap
     * the field and re-render, so the screen shows what storage holds.
     */
    private void onRetry() {
        if (session == null) return;
        if (session.isUploaded()) {
            Toast.makeText(this, "Уже отправлено", Toast.LENGTH_SHORT).show();
            return;
        }

        KssTrainerSession updated = session.withUploadState(true, false, null);
        KssDraftStorage storage = new KssDraftStorage(this);
        storage.saveDraft(updated);

        KssUploadScheduler.enqueue(this, updated.getAttemptId());
        Toast.makeText(this, "Повторная отправка запущена", Toast.LENGTH_SHORT).show();
        session = updated;
        render();
    }

    /**
     * A missing or empty attemptId stops here with a toast, before any thread is started.
     */
    private void onRefreshVerification() {
        if (session == null || session.getAttemptId() == null || session.getAttemptId().isEmpty()) {
            Toast.makeText(this, "attemptId не найден", Toast.LENGTH_SHORT).show();
            return;
        }

        Toast.makeText(this, "Запрос сверки...", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            try {
                // On a failure the catch below shows the exception message, or a fallback text
                // when it is null, and the session stays unchanged.
                JSONObject resp = KssResultApi.fetchVerification(this, session.getAttemptId());
                // The cache stores the raw response text together with the device clock at
                // receipt, which render shows as verificationUpdatedAt.
                KssTrainerSession updated = session.withVerificationCache(resp.toString(), System.currentTimeMillis());
                new KssDraftStorage(this).saveDraft(updated);
                // The updated session goes to storage and to KssTrainerSessionManager before the
                // UI thread adopts it.
                KssTrainerSessionManager.setCurrentSession(updated);
                runOnUiThread(() -> {
                    session = updated;
                    render();
                    Toast.makeText(this, "Сверка обновлена", Toast.LENGTH_SHORT).show();
                });
            } catch (Exception e) {
                String msg = e.getMessage() != null ? e.getMessage() : "Ошибка запроса сверки";
                runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    /**
     * Reads only the cached JSON and makes no request, so a refresh must have succeeded at least
     * once before anything is shown.
     */
    private void onShowVerification() {
        if (session == null || session.getLastVerificationJson() == null || session.getLastVerificationJson().isEmpty()) {
            Toast.makeText(this, "Сверка еще не загружена", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            JSONObject verification = new JSONObject(session.getLastVerificationJson());
            String status = verification.optString("status", "UNKNOWN");
            // passed is a nullable Boolean so that a missing key and an explicit JSON null both
            // leave out the result line, instead of optBoolean's false default turning them into a
            // failure.
            Boolean passed = verification.has("passed") && !verification.isNull("passed") ? verification.optBoolean("passed") : null;
            JSONObject summary = verification.optJSONObject("summary");
            JSONObject details = verification.optJSONObject("details");

            StringBuilder sb = new StringBuilder();
            sb.append("Статус: ").append(status).append("\n");
            if (passed != null) {
                sb.append("Итог: ").append(passed ? "ПРОЙДЕНО" : "НЕ ПРОЙДЕНО").append("\n");
            }
            if (summary != null) {
                sb.append("Summary: ").append(summary.toString()).append("\n");
            }
            if (details != null) {
                sb.append("Details: ").append(compactDetails(details)).append("\n");
            }

            new AlertDialog.Builder(this, R.style.KssDialogTheme)
                    .setTitle("Результат сверки")
                    .setMessage(sb.toString())
                    .setPositiveButton("\u041e\u041a", null)
                    .show();
        } catch (Exception e) {
            // Reached when the cached text is not a valid JSON object, among other errors.
            Toast.makeText(this, "Ошибка чтения сверки: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Requires an uploaded attempt; the download runs on a new thread and only the opening of the
     * file is posted back to the UI thread.
     */
    private void onOpenSpecialistProtocol() {
        if (session == null || !session.isUploaded()) {
            Toast.makeText(this, "Сначала отправьте попытку", Toast.LENGTH_SHORT).show();
            return;
        }

        Toast.makeText(this, "Загрузка PDF...", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            try {
                File pdf = KssResultApi.downloadProtocolPdf(this, session.getAttemptId(), false);
                runOnUiThread(() -> openPdf(pdf));
            } catch (Exception e) {
                String msg = e.getMessage() != null ? e.getMessage() : "Ошибка загрузки PDF";
                runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    /**
     * The authority must be the package name plus ".fileprovider". FileProvider.getUriForFile
     * throws IllegalArgumentException for a file outside the provider's configured paths, which
     * lands in the generic catch. The read grant lets the viewer app open the content URI, and
     * ActivityNotFoundException means no installed app handles application/pdf.
     */
    private void openPdf(File file) {
        try {
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, "application/pdf");
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivity(i);
        } catch (ActivityNotFoundException e) {
            new AlertDialog.Builder(this, R.style.KssDialogTheme)
                    .setTitle("PDF")
                    .setMessage("Установите приложение для просмотра PDF.")
                    .setPositiveButton("\u041e\u041a", null)
                    .show();
        } catch (Exception e) {
            Toast.makeText(this, "Не удалось открыть PDF: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the cache to a short label: no cache gives "not checked", status PENDING gives
     * "checking", READY gives passed or failed (or plain "checked" when passed is absent or null),
     * and any other status is returned as is, "UNKNOWN" when the key is missing. Status matching
     * ignores case, so {"status":"ready","passed":false} yields "НЕ ПРОЙДЕНО".
     */
    private String getVerificationStateText(KssTrainerSession s) {
        if (s == null || s.getLastVerificationJson() == null || s.getLastVerificationJson().isEmpty()) {
            return "не проверено";
        }
        try {
            JSONObject verification = new JSONObject(s.getLastVerificationJson());
            String status = verification.optString("status", "UNKNOWN");
            if ("PENDING".equalsIgnoreCase(status)) {
                return "Проверяется...";
            }
            if ("READY".equalsIgnoreCase(status)) {
                if (!verification.has("passed") || verification.isNull("passed")) {
                    return "Проверено";
                }
                return verification.optBoolean("passed") ? "ПРОЙДЕНО" : "НЕ ПРОЙДЕНО";
            }
            return status;
        } catch (Exception e) {
            return "Ошибка сверки";
        }
    }

    /**
     * Lists at most the first five entries of a non-empty mismatches array, one "- " line each,
     * plus a remainder count. With 8 mismatches it prints 5 lines and "... и еще 3". With no
     * array, an empty array or any exception it returns the whole details JSON.
     */
    private String compactDetails(JSONObject details) {
        try {
            JSONArray mismatches = details.optJSONArray("mismatches");
            if (mismatches == null || mismatches.length() == 0) {
                return details.toString();
            }
            StringBuilder sb = new StringBuilder();
            int max = Math.min(5, mismatches.length());
            for (int i = 0; i < max; i++) {
                Object item = mismatches.opt(i);
                if (item != null) {
                    sb.append("- ").append(item.toString()).append("\n");
                }
            }
            if (mismatches.length() > max) {
                sb.append("... и еще ").append(mismatches.length() - max);
            }
            // trim drops the trailing newline left when there is no remainder line.
            return sb.toString().trim();
        } catch (Exception e) {
            return details.toString();
        }
    }
}
