/*
 * Builds and shows a dialog that collects one weld defect's parameters and appends the defect to
 * the shared current WeldDefectSession. The caller's points are cut down to the first two non-null
 * ones. They set the "bound points" count shown in the dialog and prefill depth Y from the first
 * point. The save button checks and parses the fields, maps the spinner position to a DefectType,
 * builds the defect with WeldDefect.createNew and adds it to the session. The dialog closes and
 * the listener fires only if the session accepts the defect; cancel just dismisses.
 */
package com.syvador.velograph_ii;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.PointF;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Диалог добавления дефекта в {@link WeldDefectSession}.
 */
public class WeldDefectDialogHelper {

    private static final String TAG = "WeldDefectDialog";

    /**
     * Callback run once, after a defect has been stored and the dialog dismissed; it is not run on
     * cancel, on failed validation or when the session refuses the defect.
     */
    public interface OnDefectSavedListener {
        void onDefectSaved();
    }

    /**
     * @param pointsMm привязанные точки в мм; берутся не более двух первых непустых,
     *                 Y первой точки подставляется в поле глубины.
     */
    public static void show(Context context,
                            List<PointF> pointsMm,
                            OnDefectSavedListener listener) {
        // The session is fetched once when the dialog opens, and the save handler adds to this
        // captured instance even if clearCurrent runs while the dialog is showing.
        WeldDefectSession session = WeldDefectSession.getCurrent();
        List<PointF> pts = new ArrayList<>();
        if (pointsMm != null) {
            for (PointF p : pointsMm) {
                // Null entries are skipped, and adding stops after two while the loop keeps going:
                // for example [null, p1, p2, p3] yields [p1, p2].
                if (p != null && pts.size() < 2) pts.add(p);
            }
        }

        // Inflated with no parent because the AlertDialog attaches the view through setView.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_weld_defect, null);

        TextView textBoundPoints = view.findViewById(R.id.text_bound_points);
        Spinner spinnerType = view.findViewById(R.id.spinner_defect_type);
        EditText editStartAlong = view.findViewById(R.id.edit_start_along);
        EditText editL = view.findViewById(R.id.edit_length_l);
        EditText editY = view.findViewById(R.id.edit_depth_y);
        EditText editA = view.findViewById(R.id.edit_amplitude_db);
        EditText editDelta = view.findViewById(R.id.edit_delta_db);
        RadioButton radioNdOk = view.findViewById(R.id.radio_nd_ok);

        // Labels follow enum declaration order, so spinner position i corresponds to
        // DefectType.values()[i], which the save handler relies on.
        List<String> labels = new ArrayList<>();
        for (WeldDefect.DefectType t : WeldDefect.DefectType.values()) {
            labels.add(t.label);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerType.setAdapter(adapter);

        textBoundPoints.setText("Точек привязано: " + pts.size());

        if (!pts.isEmpty()) {
            // Locale.US forces a dot decimal separator, so a Y of 12.34 shows as "12.3", rounded
            // to one decimal, and parses back cleanly.
            editY.setText(String.format(Locale.US, "%.1f", pts.get(0).y));
        }

        AlertDialog dialog = new AlertDialog.Builder(context, R.style.KssDialogTheme)
                .setView(view)
                .setCancelable(true)
                .create();

        view.findViewById(R.id.button_cancel).setOnClickListener(v -> dialog.dismiss());
        view.findViewById(R.id.button_save).setOnClickListener(v -> {
            // Trimming removes stray spaces and the comma is swapped for a dot, so input such as
            // "3,5" parses as 3.5.
            String sStart = editStartAlong.getText().toString().trim().replace(',', '.');
            String sL = editL.getText().toString().trim().replace(',', '.');
            String sY = editY.getText().toString().trim().replace(',', '.');
            String sA = editA.getText().toString().trim().replace(',', '.');
            String sDelta = editDelta.getText().toString().trim().replace(',', '.');

            // Required fields are checked in the order start, L, Y; the first empty one gets an
            // error and focus, and the dialog stays open with its input intact.
            if (TextUtils.isEmpty(sStart)) {
                editStartAlong.setError("Введите координату вдоль шва");
                editStartAlong.requestFocus();
                return;
            }
            if (TextUtils.isEmpty(sL)) {
                editL.setError("Введите L, мм");
                editL.requestFocus();
                return;
            }
            if (TextUtils.isEmpty(sY)) {
                editY.setError("Введите Y, мм");
                editY.requestFocus();
                return;
            }
            double startVal;
            double lengthL;
            double yMm;
            double amplitudeDb;
            double deltaDb;
            try {
                startVal = Double.parseDouble(sStart);
                lengthL = Double.parseDouble(sL);
                yMm = Double.parseDouble(sY);
                // Amplitude and delta are optional: an empty field becomes 0 rather than failing
                // the parse.
                amplitudeDb = TextUtils.isEmpty(sA) ? 0 : Double.parseDouble(sA);
                deltaDb = TextUtils.isEmpty(sDelta) ? 0 : Double.parseDouble(sDelta);
            } catch (NumberFormatException e) {
                Toast.makeText(context, "Проверьте числовые поля", Toast.LENGTH_SHORT).show();
                return;
            }
            // Negative values are rejected only for L and the start coordinate, and zero is
            // allowed; Y and the dB values may be negative.
            if (lengthL < 0) {
                editL.setError("L не может быть отрицательной");
                editL.requestFocus();
                return;
            }
            if (startVal < 0) {
                editStartAlong.setError("Координата вдоль шва не может быть отрицательной");
                editStartAlong.requestFocus();
                return;
            }

            int pos = spinnerType.getSelectedItemPosition();
            // getSelectedItemPosition returns -1 when nothing is selected, and that or any
            // out-of-range position falls back to OTHER.
            WeldDefect.DefectType type = pos >= 0 && pos < WeldDefect.DefectType.values().length
                    ? WeldDefect.DefectType.values()[pos]
                    : WeldDefect.DefectType.OTHER;
            // If the OK radio button is not checked, the defect is recorded with ndOk false.
            boolean ndOk = radioNdOk.isChecked();

            WeldDefect defect = WeldDefect.createNew(
                    type,
                    WeldDefect.pointsFromPointF(pts),
                    amplitudeDb,
                    deltaDb,
                    yMm,
                    lengthL,
                    startVal,
                    null,
                    ndOk
            );
            // add returns false once the session holds maxDefects; the dialog then stays open with
            // the entered values, so the user can still cancel.
            boolean added = session.add(defect);
            if (!added) {
                Toast.makeText(context, "Достигнут лимит дефектов (" + WeldDefectSession.maxDefects + ")", Toast.LENGTH_SHORT).show();
                return;
            }
            Log.d(TAG, "Дефект добавлен: type=" + type.code + ", points=" + pts.size());
            dialog.dismiss();
            // The listener runs after dismiss, so a caller that refreshes its screen does so with
            // the dialog already closed.
            if (listener != null) listener.onDefectSaved();
        });

        // show does not block: saving happens later in the click handler, after this method has
        // returned.
        dialog.show();
    }
}
