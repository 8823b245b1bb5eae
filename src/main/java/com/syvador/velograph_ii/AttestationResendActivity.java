/*
 * Lists recent attestation results from AttestationResultHistoryStorage, with one inflated row per
 * entry showing a summary, a creation time, a status and a resend button. Pressing resend asks the
 * storage to requeue that entry. The screen then either shows the returned error or reloads the
 * list so the row reflects its new status. The list is rebuilt from storage on every load, so no
 * row state is kept between loads.
 */
package com.syvador.velograph_ii;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Экран «Повторно отправить результаты прошлых аттестаций».
 * Показывает список последних попыток, для каждой кнопка «Отправить» (переотправка в очередь).
 */
public class AttestationResendActivity extends Activity {

    private static final String TAG = "AttestationResend";

    private LinearLayout containerEntries;
    private View textEmpty;
    private List<AttestationResultHistoryStorage.Entry> entries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attestation_resend);

        containerEntries = (LinearLayout) findViewById(R.id.container_entries);
        textEmpty = findViewById(R.id.text_empty);

        View header = findViewById(R.id.include_form_header);
        ((TextView) header.findViewById(R.id.form_title)).setText(getString(R.string.attestation_resend_title));
        // The shared form header supplies the title and a back button that just closes this
        // screen.
        header.findViewById(R.id.button_back).setOnClickListener(v -> finish());

        loadAndShow();
    }

    private void loadAndShow() {
        entries = AttestationResultHistoryStorage.getInstance(this).getLastResults();
        // Old rows are removed first, because loadAndShow also runs after each successful resend
        // and would otherwise duplicate them.
        containerEntries.removeAllViews();
        Log.d(TAG, "loadAndShow entriesCount=" + (entries != null ? entries.size() : 0));
        // A null or empty list shows the empty message in place of the container.
        if (entries == null || entries.isEmpty()) {
            textEmpty.setVisibility(View.VISIBLE);
            containerEntries.setVisibility(View.GONE);
            return;
        }
        textEmpty.setVisibility(View.GONE);
        containerEntries.setVisibility(View.VISIBLE);

        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());

        for (AttestationResultHistoryStorage.Entry entry : entries) {
            // Inflated with the container as parent for its layout params but not attached, so the
            // addView below adds it exactly once.
            View row = LayoutInflater.from(this).inflate(R.layout.item_attestation_resend_entry, containerEntries, false);
            TextView summary = row.findViewById(R.id.entry_summary);
            TextView date = row.findViewById(R.id.entry_date);
            TextView status = row.findViewById(R.id.entry_status);
            View btn = row.findViewById(R.id.button_resend);

            // Without a summary, the row falls back to "Attempt " plus the attempt id.
            summary.setText(entry.summary != null && !entry.summary.isEmpty() ? entry.summary : "Attempt " + entry.attemptId);
            date.setText(sdf.format(new Date(entry.createdAtMillis)));
            status.setText(formatStatus(entry));
            btn.setOnClickListener(v -> onResend(entry));

            containerEntries.addView(row);
        }
    }

    private String formatStatus(AttestationResultHistoryStorage.Entry e) {
        // A missing status shows nothing, and any unrecognized status is shown as queued.
        if (e.status == null) return "";
        switch (e.status) {
            case "QUEUED":
                return getString(R.string.attestation_resend_status_queued);
            case "SENT":
                return getString(R.string.attestation_resend_status_sent);
            case "FAILED":
                // FAILED shows the error label plus the saved error text when there is one, and
                // otherwise the plain failed label.
                if (e.lastError != null && !e.lastError.isEmpty()) {
                    return getString(R.string.attestation_resend_status_error) + " " + e.lastError;
                }
                return getString(R.string.attestation_resend_status_failed);
            default:
                return getString(R.string.attestation_resend_status_queued);
        }
    }

    private void onResend(AttestationResultHistoryStorage.Entry entry) {
        Log.i(TAG, "onResend attemptId=" + (entry != null ? entry.attemptId : "null"));
        // requeue returns null on success; otherwise it returns a message, which is shown to the
        // user in a long toast.
        String err = AttestationResultHistoryStorage.getInstance(this).requeue(this, entry);
        if (err != null) {
            Log.w(TAG, "onResend failed: " + err);
            Toast.makeText(this, err, Toast.LENGTH_LONG).show();
        } else {
            Log.i(TAG, "onResend queued successfully attemptId=" + entry.attemptId);
            Toast.makeText(this, R.string.attestation_resend_queued, Toast.LENGTH_SHORT).show();
            loadAndShow();
        }
    }
}
