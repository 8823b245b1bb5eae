/*
 * Builds and shows the add/edit form for one flaw of the current session and writes the result
 * back into that session. show inflates the form with a form-styled context, pre-fills it in edit
 * mode, wires keyboard actions, and attaches Save and Cancel handlers that reach the dialog
 * through the buttons' tags. Save validates and parses the four numbers, then either appends a new
 * defect or replaces the edited one, persists the session draft and notifies the listener. When
 * adding with a pending snapshot, Save first renders the protocol image. A dismiss hook deletes
 * the pending snapshot image when an add is closed without saving.
 */
package com.syvador.velograph_ii;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.util.Locale;

/**
 * Диалог добавления/редактирования несплошности.
 * Все диалоги КСС — общий стиль KssDialogTheme; поля ввода — стиль AppTheme_Form через inflate с contextWrap.
 */
public class KssDefectDialogHelper {

    /**
     * MODE_ADD appends a new defect on save; any other value takes the edit path on save, which
     * needs a valid editIndex.
     */
    public static final int MODE_ADD = 0;
    public static final int MODE_EDIT = 1;
    private static final String TAG = "KssDefectDialog";

    public interface OnDefectSavedListener {
        void onDefectSaved();
    }

    public static void show(Context context, int mode, int editIndex, OnDefectSavedListener listener) {
        show(context, mode, editIndex, null, listener);
    }

    /**
     * @param finalizeSnapshot при MODE_ADD — снимок замера; при сохранении его PNG перерисовывается
     *                         и снимок попадает в KssDefect.
     */
    public static void show(Context context, int mode, int editIndex, KssFreezeSnapshot finalizeSnapshot, OnDefectSavedListener listener) {
        // Without a current session there is nothing to add to or edit, so no dialog is shown.
        KssTrainerSession session = KssTrainerSessionManager.getCurrentSession();
        if (session == null) {
            Log.w(TAG, "show: currentSession is null, dialog not shown");
            return;
        }
        Log.d(TAG, "show: mode=" + mode + " editIndex=" + editIndex);

        // Inflating through a cloned inflater themed with AppTheme_Form gives the form widgets
        // that style, while the dialog window itself uses KssDialogTheme from the builder.
        ContextThemeWrapper dialogCtx = new ContextThemeWrapper(context, R.style.AppTheme_Form);
        LayoutInflater inflater = LayoutInflater.from(context).cloneInContext(dialogCtx);
        View view = inflater.inflate(R.layout.dialog_kss_defect, null);

        View scroll = view.findViewById(R.id.scroll_defect_dialog);
        if (scroll != null && context.getResources() != null && context.getResources().getDisplayMetrics() != null) {
            // The scroll area is fixed at 85% of the screen height, e.g. 1700 px on a display 2000
            // px tall, with a width of -1 (match parent).
            int height = (int) (context.getResources().getDisplayMetrics().heightPixels * 0.85f);
            scroll.setLayoutParams(new FrameLayout.LayoutParams(-1, height));
        }

        EditText editDeltaDb = view.findViewById(R.id.edit_delta_db);
        EditText editCoordZ = view.findViewById(R.id.edit_coord_z);
        EditText editLengthL = view.findViewById(R.id.edit_length_l);
        EditText editDepthY = view.findViewById(R.id.edit_depth_y);
        EditText editGost55724 = view.findViewById(R.id.edit_gost55724_label);
        RadioGroup radioGroup = view.findViewById(R.id.radio_nd);
        RadioButton radioOk = view.findViewById(R.id.radio_nd_ok);

        // Pre-fill happens only in edit mode with an index inside the list; otherwise the form
        // starts empty.
        if (mode == MODE_EDIT && editIndex >= 0 && editIndex < session.getDefects().size()) {
            KssDefect d = session.getDefects().get(editIndex);
            editDeltaDb.setText(formatDouble(d.deltaDb));
            editCoordZ.setText(formatDouble(d.coordZmm));
            editLengthL.setText(formatDouble(d.lengthLmm));
            editDepthY.setText(formatDouble(d.depthYmm));
            editGost55724.setText(d.gost55724Label != null ? d.gost55724Label : "");
            radioOk.setChecked(d.ndOk);
            ((RadioButton) view.findViewById(R.id.radio_nd_ng)).setChecked(!d.ndOk);
        }

        setupEditorActions(context, editDeltaDb, editCoordZ, editLengthL, editDepthY, editGost55724);

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.KssDialogTheme)
                .setView(view)
                .setCancelable(true);

        // A one-element array lets the lambdas below set and read the flag; it tells the dismiss
        // hook whether an add completed.
        final boolean[] savedOk = new boolean[]{false};
        view.findViewById(R.id.button_cancel).setOnClickListener(v -> {
            // The button reaches its dialog through its tag, which is set once the dialog exists;
            // without a tag the click does nothing.
            if (v.getTag() instanceof Dialog) ((Dialog) v.getTag()).dismiss();
        });
        view.findViewById(R.id.button_save).setOnClickListener(v -> {
            KssFreezeSnapshot snapshotTemp = finalizeSnapshot;
            // Fields are trimmed and a comma decimal separator becomes a point, so "2,5" parses as
            // 2.5.
            String t1 = editDeltaDb.getText().toString().trim().replace(',', '.');
            String t2 = editCoordZ.getText().toString().trim().replace(',', '.');
            String t3 = editLengthL.getText().toString().trim().replace(',', '.');
            String t4 = editDepthY.getText().toString().trim().replace(',', '.');
            // Fields are checked top to bottom; the first empty one gets an error and focus, and
            // the save stops there with the dialog left open.
            if (TextUtils.isEmpty(t1)) {
                editDeltaDb.setError("Введите ΔA, дБ");
                editDeltaDb.requestFocus();
                return;
            }
            if (TextUtils.isEmpty(t2)) {
                editCoordZ.setError("Введите Z, мм");
                editCoordZ.requestFocus();
                return;
            }
            if (TextUtils.isEmpty(t3)) {
                editLengthL.setError("Введите L, мм");
                editLengthL.requestFocus();
                return;
            }
            if (TextUtils.isEmpty(t4)) {
                editDepthY.setError("Введите Y, мм");
                editDepthY.requestFocus();
                return;
            }
            double deltaDb, coordZ, lengthL, depthY;
            try {
                deltaDb = Double.parseDouble(t1);
                coordZ = Double.parseDouble(t2);
                lengthL = Double.parseDouble(t3);
                depthY = Double.parseDouble(t4);
            } catch (NumberFormatException e) {
                Toast.makeText(context, "Проверьте числовые поля", Toast.LENGTH_SHORT).show();
                return;
            }
            boolean ndOk = radioOk.isChecked();
            String gost55724Label = editGost55724.getText().toString().trim();
            if (gost55724Label.isEmpty()) gost55724Label = null;

            // The session is read again at click time, so the change goes into whichever session
            // is current then; if there is none, the click does nothing and the dialog stays open.
            KssTrainerSession current = KssTrainerSessionManager.getCurrentSession();
            if (current == null) return;
            if (mode == MODE_ADD) {
                // A session holds at most 10 defects; with 10 already stored the add is refused
                // and savedOk stays false, so closing the dialog later deletes the pending image.
                if (current.getDefects().size() >= 10) {
                    Toast.makeText(context, "Можно внести максимум 10 несплошностей", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The protocol image is rendered and the snapshot finalized only when a snapshot
                // is pending and the context is a VelographII_act; otherwise the snapshot,
                // possibly null, is stored as passed in.
                if (finalizeSnapshot != null && context instanceof VelographII_act) {
                    VelographII_act act = (VelographII_act) context;
                    DeviceParams params = act.getSavedDevPar() != null ? act.getSavedDevPar() : act.dev_par;
                    String ntd = current.getKss() != null ? current.getKss().ntd : null;
                    String ntdForProtocol = (ntd != null && !ntd.isEmpty()) ? ("НТД: " + ntd) : null;
                    // Протокол рисуется по текущей эхограмме: поверх PNG снимка, если он есть, иначе в новый файл
                    String pngPath = finalizeSnapshot.pngPath;
                    if (pngPath != null) {
                        act.generateControlProtocolPngToPath(params, act.getEhogram(), ntdForProtocol, ndOk, pngPath);
                    } else {
                        pngPath = act.generateControlProtocolPngInternal(params, act.getEhogram(), ntdForProtocol, ndOk);
                    }
                    snapshotTemp = finalizeSnapshot.withFinalizedData(pngPath, ndOk, ntd, ntd);
                    KssSnapshotCollector.exportSnapshotDebugCopy(act, snapshotTemp);
                }
                // The flag is raised before the add, so the dismiss hook, which runs after the
                // dismiss below, keeps the image now referenced by the new defect.
                savedOk[0] = true;
                KssDefect defect = KssDefect.createNew(deltaDb, coordZ, lengthL, depthY, ndOk, gost55724Label, snapshotTemp);
                current.getDefects().add(defect);
            } else if (editIndex >= 0 && editIndex < current.getDefects().size()) {
                // An edit replaces the entry at the same index with a copy that keeps its id,
                // creation time and snapshot; an out-of-range index changes nothing, but the draft
                // below is still saved.
                KssDefect defect = current.getDefects().get(editIndex).withUpdated(deltaDb, coordZ, lengthL, depthY, ndOk, gost55724Label);
                current.getDefects().set(editIndex, defect);
            }
            // Each completed save persists the whole current session as a draft before the dialog
            // closes and the listener runs.
            new KssDraftStorage(context.getApplicationContext()).saveDraft(current);
            if (v.getTag() instanceof Dialog) ((Dialog) v.getTag()).dismiss();
            if (listener != null) listener.onDefectSaved();
        });

        AlertDialog dialog = builder.create();
        // Закрытие без сохранения в MODE_ADD — удаляем PNG снимка
        dialog.setOnDismissListener(dlg -> {
            // Only an unsaved add cleans up, and edits never touch files; a failed delete is
            // silently ignored.
            if (mode == MODE_ADD && !savedOk[0]) {
                if (finalizeSnapshot != null && finalizeSnapshot.pngPath != null) {
                    java.io.File f = new java.io.File(finalizeSnapshot.pngPath);
                    if (f.exists()) {
                        if (f.delete()) {
                            Log.d(TAG, "Cancel: deleted pending PNG " + finalizeSnapshot.pngPath);
                        }
                    }
                }
            }
        });
        // The tags must be set before show so the Save and Cancel handlers can dismiss this
        // dialog.
        view.findViewById(R.id.button_cancel).setTag(dialog);
        view.findViewById(R.id.button_save).setTag(dialog);
        dialog.show();
    }

    private static String formatDouble(double v) {
        // Locale.US forces a point separator, so pre-filled text parses back with
        // Double.parseDouble; values are rounded to two decimals, e.g. 3.14159 shows as "3.14",
        // and saving unchanged stores 3.14.
        return String.format(Locale.US, "%.2f", v);
    }

    private static void setupEditorActions(Context context, EditText etDeltaDb, EditText etCoordZ, EditText etLengthL, EditText etDepthY, EditText etGost55724) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        setImeListener(etDeltaDb, false, imm);
        setImeListener(etCoordZ, false, imm);
        setImeListener(etLengthL, false, imm);
        setImeListener(etDepthY, false, imm);
        setImeListener(etGost55724, true, imm);
    }

    /**
     * Next moves focus to the next view below, if there is one; Done clears focus and hides the
     * keyboard; both consume the action, and any other action returns false for default handling.
     */
    private static void setImeListener(EditText editText, boolean lastInForm, InputMethodManager imm) {
        editText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                View nextView = v.focusSearch(View.FOCUS_DOWN);
                if (nextView != null) {
                    nextView.requestFocus();
                }
                return true;
            }
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                v.clearFocus();
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return true;
            }
            return false;
        });
    }
}
