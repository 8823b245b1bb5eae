/*
 * Implements the journal storage in one private preferences file that holds the flag, a saved
 * marker and the settings that osc and ind write through ToEditor. Every write uses commit, so it
 * is on disk when the call returns. With osc or ind null, the snapshot is neither saved nor
 * restored.
 */
package com.syvador.velograph_ii;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public final class SimInterfaceSnapshotStore implements SimInterfaceJournal.Storage {

    static final String KEY_FLAG = "sim_ui_journal";
    static final String KEY_SAVED = "sim_ui_journal_saved";
    static final String PREFS_NAME = "Velograph II ui rollback";

    private final Context context;
    private final EhogramProperties osc;
    private final IndicatorProperties ind;

    SimInterfaceSnapshotStore(Context context, EhogramProperties osc, IndicatorProperties ind) {
        this.context = context;
        this.osc = osc;
        this.ind = ind;
    }

    private SharedPreferences Prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void SaveSnapshot() {
        if (osc == null || ind == null) return;
        SharedPreferences.Editor ed = Prefs().edit();
        // clear() wipes the whole file, including the flag, so the flag has to be set after this
        // call, as Open does.
        ed.clear();
        ed = osc.ToEditor(ed);
        ed = ind.ToEditor(ed);
        ed.putInt(KEY_SAVED, 1);
        ed.commit();
    }

    @Override
    public boolean RestoreSnapshot() {
        if (osc == null || ind == null) return false;
        SharedPreferences p = Prefs();
        // The marker value 1 tells a written snapshot from an empty file; read errors are logged
        // and reported as not restored.
        if (p.getInt(KEY_SAVED, 0) != 1) return false;
        try {
            osc.FromPreferences(p);
            ind.FromPreferences(p);
            return true;
        } catch (Exception e) {
            Log.w("SIM_UI_JOURNAL", "снимок не прочитан", e);
            return false;
        }
    }

    @Override
    public void EraseSnapshot() {
        // Clears every key, including the flag.
        Prefs().edit().clear().commit();
    }

    @Override
    public int Flag() {
        try {
            return Prefs().getInt(KEY_FLAG, SimInterfaceJournal.CLOSED);
        } catch (ClassCastException e) {
            return SimInterfaceJournal.CLOSED;
        }
    }

    @Override
    public void SetFlag(int flag) {
        SharedPreferences.Editor ed = Prefs().edit();
        if (flag == SimInterfaceJournal.CLOSED) {
            // CLOSED is stored as an absent key, which matches the default that Flag returns.
            ed.remove(KEY_FLAG);
        } else {
            ed.putInt(KEY_FLAG, flag);
        }
        ed.commit();
    }
}
