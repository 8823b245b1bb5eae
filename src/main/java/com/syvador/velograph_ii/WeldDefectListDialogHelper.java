/*
 * Shows the current session's defects as a single-choice list with three buttons. Add opens
 * WeldDefectDialogHelper using points from a PointsProvider. Delete removes the checked row from
 * the session, and close dismisses. The rows are a snapshot taken when the dialog opens, and row i
 * maps to session index i. refreshAfter runs after a successful save or a removal so the caller
 * can redraw; the points provider is notified only when a defect was actually saved.
 */
package com.syvador.velograph_ii;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Список дефектов текущей сессии с кнопками «Добавить», «Удалить», «Закрыть».
 */
public class WeldDefectListDialogHelper {

    /**
     * Source of the points to bind to a new defect, plus a notice once those points have gone into
     * a saved defect.
     */
    public interface PointsProvider {
        /** Текущие привязанные точки в мм. */
        List<PointF> getCurrentPointsMm();

        /**
         * Called only after the defect dialog saved successfully, not on cancel or when the defect
         * limit is reached.
         */
        void onPointsConsumed();
    }

    public static void show(Context context, PointsProvider pointsProvider, Runnable refreshAfter) {
        WeldDefectSession session = WeldDefectSession.getCurrent();
        // The session's live list is read here to build the rows once; the ListView is not updated
        // afterwards.
        List<WeldDefect> list = session.getDefects();
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            WeldDefect d = list.get(i);

            // A missing height shows as "-" instead of failing the %.1f format on null.
            String heightPart = d.heightMm != null ? String.format(Locale.US, "%.1f", d.heightMm) : "-";

            // Rows are numbered from 1 but kept in session order, so list position equals session
            // index for deletion.
            lines.add(String.format(Locale.US,
                    "%d. %s | вдоль=%.1f, L=%.1f, Y=%.1f мм | A=%.1f дБ, ΔA=%.1f | H=%s | %s | точек:%d",
                    i + 1,
                    d.type.label,
                    d.startAlongWeldMm,
                    d.lengthLmm,
                    d.depthYmm,
                    d.amplitudeDb,
                    d.deltaDb,
                    heightPart,
                    d.ndOk ? "годен" : "не годен",
                    d.points.size()));
        }

        ListView listView = new ListView(context);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, lines);
        listView.setAdapter(adapter);
        // With no defects the list is hidden, and the title shows a count of 0.
        if (lines.isEmpty()) {
            listView.setVisibility(View.GONE);
        }
        // Single-choice mode is what makes getCheckedItemPosition report the user's pick in the
        // delete handler.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setBackgroundColor(Color.WHITE);

        boolean listEmpty = list.isEmpty();
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.KssDialogTheme)
                .setTitle("Дефекты шва (" + list.size() + ")")
                .setView(listView)
                .setCancelable(true);

        // The list dialog closes before the defect dialog opens and is not reopened afterwards;
        // refreshAfter is the caller's hook to update its display.
        builder.setPositiveButton("Добавить", (dlg, w) -> {
            dlg.dismiss();
            // Without a provider, null is passed, and the defect dialog then binds zero points.
            List<PointF> pts = pointsProvider != null ? pointsProvider.getCurrentPointsMm() : null;
            WeldDefectDialogHelper.show(context, pts, () -> {
                if (pointsProvider != null) pointsProvider.onPointsConsumed();
                if (refreshAfter != null) refreshAfter.run();
            });
        });

        // The delete button exists only when the snapshot had defects.
        if (!listEmpty) {
            builder.setNeutralButton("Удалить", (dlg, w) -> {
                dlg.dismiss();
                // Returns -1 when no row is checked, which leads to the "choose a defect" toast.
                int checked = listView.getCheckedItemPosition();
                // The index is checked against the session's current size, which may differ from
                // the snapshot if the session changed meanwhile.
                if (checked >= 0 && checked < session.size()) {
                    WeldDefect removed = session.removeAt(checked);
                    if (removed != null) {
                        Toast.makeText(context, "Дефект удалён", Toast.LENGTH_SHORT).show();
                    }
                    if (refreshAfter != null) refreshAfter.run();
                } else {
                    Toast.makeText(context, "Выберите дефект из списка", Toast.LENGTH_SHORT).show();
                }
            });
        }

        builder.setNegativeButton("Закрыть", (dlg, w) -> dlg.dismiss());

        builder.create().show();
    }
}
