/*
 * Shows every defect of the current session as a text list in one dialog and routes the user
 * onward from it. Tapping a row, or pressing Edit with a row checked, closes the list and opens
 * the edit form for that index, passing onDismissAction on as its save callback. The neutral
 * button opens the upload status screen. The negative button, when defects exist, asks for
 * confirmation, then finalizes the session, queues it for upload and ends the activity.
 */
package com.syvador.velograph_ii;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Весь список несплошностей в одном окне: тап по строке или «Редактировать» → редактирование, «Завершить» → отправка.
 */
public class KssDefectListDialogHelper {

    public static void show(Context context, Runnable onDismissAction) {
        KssTrainerSession session = KssTrainerSessionManager.getCurrentSession();
        if (session == null) return;

        List<KssDefect> defects = session.getDefects();
        List<String> items = new ArrayList<>();
        // Each row is built from the session list at show time, numbered from 1, with values
        // rounded to one decimal, e.g. a Z of 12.34 shows as 12.3.
        for (int i = 0; i < defects.size(); i++) {
            KssDefect d = defects.get(i);
            String snapStatus = d.snapshot != null ? "Snapshot: есть" : "Snapshot: нет";
            String pngStatus = (d.snapshot != null && d.snapshot.pngPath != null && !d.snapshot.pngPath.isEmpty()) ? "PNG: есть" : "PNG: нет";
            String ntdStatus = (d.snapshot != null && d.snapshot.ntdCode != null && !d.snapshot.ntdCode.isEmpty()) ? "НТД: " + d.snapshot.ntdCode : "НТД: -";
            String verdict = "Заключение: ".concat(d.ndOk ? "ГОДЕН" : "НЕ ГОДЕН");
            items.add(String.format(Locale.US, "Несплошность %d: ΔA=%.1f дБ, Z=%.1f, L=%.1f, Y=%.1f мм, %s. %s, %s, %s, %s",
                    i + 1, d.deltaDb, d.coordZmm, d.lengthLmm, d.depthYmm, d.ndOk ? "годен" : "не годен", snapStatus, pngStatus, ntdStatus, verdict));
        }

        ListView listView = new ListView(context);
        listView.setAdapter(new ArrayAdapter<>(context, R.layout.list_item_kss_defect, items));
        // With no defects the list is hidden, leaving only the title and buttons.
        if (items.isEmpty()) {
            listView.setVisibility(View.GONE);
        }
        // Single-choice mode is what lets Edit read the checked row through
        // getCheckedItemPosition.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setBackgroundColor(Color.WHITE);

        boolean hasDefects = session.getDefects().size() > 0;
        // The status is chosen in order: uploaded, then in progress, then a non-empty last error,
        // and otherwise not sent.
        String uploadStatus = session.isUploaded() ? "Отправлено"
            : session.isUploadInProgress() ? "Отправляется…"
            : (session.getLastUploadError() != null && !session.getLastUploadError().isEmpty()) ? "Ошибка отправки" : "Не отправлено";
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.KssDialogTheme)
                .setTitle("Неспл. (" + session.getDefects().size() + ") • " + uploadStatus)
                .setView(listView)
                .setCancelable(true);

        if (hasDefects) {
            listView.setOnItemClickListener((parent, view, position, id) -> {
                // The list view carries the dialog in its tag, set after creation, so a tap can
                // close the list before the form opens.
                if (parent.getTag() instanceof AlertDialog) {
                    ((AlertDialog) parent.getTag()).dismiss();
                    Log.d("KSS_DEFECT_EDIT", "selected idx=" + position + " defectId=" + (position < session.getDefects().size() ? session.getDefects().get(position).id : "?"));
                    KssDefectDialogHelper.show(context, KssDefectDialogHelper.MODE_EDIT, position, () -> {
                        if (onDismissAction != null) onDismissAction.run();
                    });
                }
            });
        }

        if (hasDefects) {
            // Edit uses the checked row; with no row checked the position is -1 and only a toast
            // appears.
            builder.setPositiveButton("Редактировать", (d, w) -> {
                d.dismiss();
                int pos = listView.getCheckedItemPosition();
                if (pos >= 0 && pos < session.getDefects().size()) {
                    Log.d("KSS_DEFECT_EDIT", "selected idx=" + pos + " defectId=" + session.getDefects().get(pos).id);
                    KssDefectDialogHelper.show(context, KssDefectDialogHelper.MODE_EDIT, pos, () -> {
                        if (onDismissAction != null) onDismissAction.run();
                    });
                } else {
                    Toast.makeText(context, "Выберите несплошность из списка", Toast.LENGTH_SHORT).show();
                }
            });
        }
        builder.setNeutralButton("Статус отправки", (d, w) -> {
            d.dismiss();
            context.startActivity(new Intent(context, KssUploadStatusActivity.class));
        });
        // Without defects this button only closes the dialog; hasDefects is fixed when the dialog
        // is built.
        builder.setNegativeButton(hasDefects ? "Завершить" : "Закрыть", (d, w) -> {
            d.dismiss();
            if (!hasDefects) return;
            new AlertDialog.Builder(context, R.style.KssDialogTheme)
                    .setTitle("Завершить")
                    .setMessage("Вы уверены?")
                    .setPositiveButton("Да", (dd, ww) -> {
                        if (!session.isUploaded()) {
                            // Duration is whole seconds since the attempt was created, clamped at
                            // 0 if the clock reads earlier, e.g. 95,800 ms gives 95 s.
                            int durationSec = (int) ((System.currentTimeMillis() - session.getAttemptCreatedAtMillis()) / 1000);
                            if (durationSec < 0) durationSec = 0;
                            // The finished copy is persisted as a draft and made current before
                            // its attempt id is queued for upload.
                            KssTrainerSession finished = session.withDurationSec(durationSec).withUploadState(true, false, null);
                            new KssDraftStorage(context.getApplicationContext()).saveDraft(finished);
                            KssTrainerSessionManager.setCurrentSession(finished);
                            KssUploadScheduler.enqueue(context, finished.getAttemptId());
                            Toast.makeText(context, "Отправка запущена", Toast.LENGTH_SHORT).show();
                        }
                        // These steps run even for an already uploaded session: KSS mode is
                        // switched off and an activity context is finished.
                        KssTrainerSessionManager.setKssActive(false);
                        if (context instanceof Activity) {
                            ((Activity) context).finish();
                        }
                    })
                    .setNegativeButton("Нет", null)
                    .show();
        });
        AlertDialog dialog = builder.create();
        listView.setTag(dialog);
        dialog.show();
    }
}
