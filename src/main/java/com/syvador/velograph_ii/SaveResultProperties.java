/*
 * Holds where and for whom a result is saved (path, operator name, test object name) and copies
 * these three strings to and from a Bundle or a SharedPreferences editor under the same keys. The
 * kss flags and the width and height constants are never copied by these methods.
 */
package com.syvador.velograph_ii;

import android.content.SharedPreferences;
import android.os.Bundle;

public class SaveResultProperties {
    public String absolute_save_path = "";
    public String defectoskopist_name = "";
    public String test_obj_name = "";
    //флаги протокола КсС
    public boolean kssProtocolMode=false;
    public String kssNtdLine ="";
    public String kssConclusion="";
    final int width = 1338, height = 2024;
    /**
     * Returns the Bundle it was given, so the caller can chain further puts.
     */
    public Bundle ToBundle (Bundle bd) {
        bd.putString("absolute_save_path", absolute_save_path);
        bd.putString("defectoskopist_name", defectoskopist_name);
        bd.putString("test_obj_name", test_obj_name);
        return bd;
    }
    public void FromBundle (Bundle bd) {
        // Bundle.getString gives null for a missing key, so these fields can become null here.
        absolute_save_path = bd.getString("absolute_save_path");
        defectoskopist_name = bd.getString("defectoskopist_name");
        test_obj_name = bd.getString("test_obj_name");
    }
    /**
     * Only stages the values; the caller must commit or apply the returned editor.
     */
    public SharedPreferences.Editor ToEditor(SharedPreferences.Editor editor) {
        editor.putString("absolute_save_path", absolute_save_path);
        editor.putString("defectoskopist_name", defectoskopist_name);
        editor.putString("test_obj_name", test_obj_name);
        return editor;
    }
    public void FromPreferences (SharedPreferences pref) {
        // The current field value is the default, so an absent key leaves the field unchanged.
        absolute_save_path = pref.getString("absolute_save_path", absolute_save_path);
        defectoskopist_name = pref.getString("defectoskopist_name", defectoskopist_name);
        test_obj_name = pref.getString("test_obj_name", test_obj_name);
    }
}
