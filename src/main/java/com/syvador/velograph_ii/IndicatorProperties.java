/*
 * Holds which measurement indicators are visible, plus the button amplification step, and moves
 * these settings to and from a Bundle and SharedPreferences under the same key names.
 * ApplyVisibility applies the flags to the indicator TextViews. When a second time-and-beam layout
 * exists, it picks the one that fits beside the other visible indicators and records the choice in
 * OtherTimeAndBeam.
 */
package com.syvador.velograph_ii;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class IndicatorProperties {

    public boolean ShowGateAmpl;
    public boolean ShowGateAmplDb;
    public boolean ShowTimeAndBeam;
    public boolean ShowYcoord;
    public boolean ShowXcoord;
    public boolean ShowDeltaTimeCoord;
    /**
     * Written only by ApplyVisibility; it is true when the second time-and-beam view was chosen
     * and is not among the saved keys.
     */
    public boolean OtherTimeAndBeam;
    public boolean ShowDACAmplDb;
    public int ButtonAmplifStep;

    public IndicatorProperties() {
        ShowGateAmpl = true;
        ShowGateAmplDb = true;
        ShowTimeAndBeam = true;
        ShowYcoord = true;
        ShowXcoord = true;
        ShowDeltaTimeCoord = false;
        OtherTimeAndBeam = false;
        ShowDACAmplDb = true;
        // Default step, used until a stored value replaces it.
        ButtonAmplifStep = 6;
    }

    public Bundle ToBundle(Bundle bundle) {
        bundle.putBoolean("ShowGateAmpl", this.ShowGateAmpl);
        bundle.putBoolean("ShowGateAmplDb", this.ShowGateAmplDb);
        bundle.putBoolean("ShowTimeAndBeam", this.ShowTimeAndBeam);
        bundle.putBoolean("ShowYcoord", this.ShowYcoord);
        bundle.putBoolean("ShowXcoord", this.ShowXcoord);
        bundle.putBoolean("ShowDeltaTimeCoord", this.ShowDeltaTimeCoord);
        bundle.putBoolean("ShowDACAmplDb", this.ShowDACAmplDb);
        bundle.putInt("ButtonAmplifStep", this.ButtonAmplifStep);
        return bundle;
    }

    /**
     * Missing keys read as false and 0, so a Bundle without these entries turns every indicator
     * off and sets the step to 0, unlike FromPreferences.
     */
    public void FromBundle(Bundle bundle) {
        this.ShowGateAmpl = bundle.getBoolean("ShowGateAmpl");
        this.ShowGateAmplDb = bundle.getBoolean("ShowGateAmplDb");
        this.ShowTimeAndBeam = bundle.getBoolean("ShowTimeAndBeam");
        this.ShowYcoord = bundle.getBoolean("ShowYcoord");
        this.ShowXcoord = bundle.getBoolean("ShowXcoord");
        this.ShowDeltaTimeCoord = bundle.getBoolean("ShowDeltaTimeCoord");
        this.ShowDACAmplDb = bundle.getBoolean("ShowDACAmplDb");
        this.ButtonAmplifStep = bundle.getInt("ButtonAmplifStep");
    }

    public SharedPreferences.Editor ToEditor(SharedPreferences.Editor editor) {
        editor.putBoolean("ShowGateAmpl", this.ShowGateAmpl);
        editor.putBoolean("ShowGateAmplDb", this.ShowGateAmplDb);
        editor.putBoolean("ShowTimeAndBeam", this.ShowTimeAndBeam);
        editor.putBoolean("ShowYcoord", this.ShowYcoord);
        editor.putBoolean("ShowXcoord", this.ShowXcoord);
        editor.putBoolean("ShowDeltaTimeCoord", this.ShowDeltaTimeCoord);
        editor.putBoolean("ShowDACAmplDb", this.ShowDACAmplDb);
        editor.putInt("ButtonAmplifStep", this.ButtonAmplifStep);
        return editor;
    }

    /**
     * Each current value is the fallback, so keys absent from preferences keep the defaults from
     * the constructor or from an earlier load.
     */
    public void FromPreferences(SharedPreferences preferences) {
        this.ShowGateAmpl = preferences.getBoolean("ShowGateAmpl", this.ShowGateAmpl);
        this.ShowGateAmplDb = preferences.getBoolean("ShowGateAmplDb", this.ShowGateAmplDb);
        this.ShowTimeAndBeam = preferences.getBoolean("ShowTimeAndBeam", this.ShowTimeAndBeam);
        this.ShowYcoord = preferences.getBoolean("ShowYcoord", this.ShowYcoord);
        this.ShowXcoord = preferences.getBoolean("ShowXcoord", this.ShowXcoord);
        this.ShowDeltaTimeCoord = preferences.getBoolean("ShowDeltaTimeCoord", this.ShowDeltaTimeCoord);
        this.ShowDACAmplDb = preferences.getBoolean("ShowDACAmplDb", this.ShowDACAmplDb);
        this.ButtonAmplifStep = preferences.getInt("ButtonAmplifStep", this.ButtonAmplifStep);
    }

    /**
     * Применяет текущие настройки видимости к TextView.
     * Если задан второй вариант индикатора T/L/Beam, выбирается тот, что помещается по ширине.
     */
    public void ApplyVisibility(TextView indicator_gate_ampl,
                                TextView indicator_gate_ampl_db,
                                TextView indicator_time_and_beam,
                                TextView indicator_time_and_beam_Var2,
                                TextView indicator_ycoord,
                                TextView indicator_xcoord,
                                TextView indicator_delta_time_coord,
                                TextView indicator_dac_ampl_db,
                                boolean UserIsDev,
                                int sync_menu_item_container_width_px,
                                boolean is_inspection_head_scan_for_second_mode) {
        indicator_gate_ampl.setVisibility(ShowGateAmpl ? View.VISIBLE : View.GONE);
        // Running total of the widths of the visible indicators; getWidth returns 0 for a view not
        // yet laid out, so an early call can count less than the real width.
        int summa_width = 0;
        if (ShowGateAmpl) {
            summa_width += indicator_gate_ampl.getWidth();
        }
        indicator_gate_ampl_db.setVisibility(ShowGateAmplDb ? View.VISIBLE : View.GONE);
        if (ShowGateAmplDb) {
            summa_width += indicator_gate_ampl_db.getWidth();
        }
        indicator_ycoord.setVisibility(ShowYcoord ? View.VISIBLE : View.GONE);
        if (ShowYcoord) {
            summa_width += indicator_ycoord.getWidth();
        }

        indicator_xcoord.setVisibility(ShowXcoord ? View.VISIBLE : View.GONE);
        if (ShowXcoord) {
            summa_width += indicator_xcoord.getWidth();
        }

        // Ширина дельта времени учитывается только при сканировании во втором режиме
        indicator_delta_time_coord.setVisibility(ShowDeltaTimeCoord ? View.VISIBLE : View.GONE);
        // The delta width joins the total only in the second scan mode, although the view's
        // visibility follows the flag alone.
        if (ShowDeltaTimeCoord && is_inspection_head_scan_for_second_mode) {
            summa_width += indicator_delta_time_coord.getWidth();
        }

        // Shown only for developer users, and its width is not counted in the total.
        indicator_dac_ampl_db.setVisibility((ShowDACAmplDb && UserIsDev) ? View.VISIBLE : View.GONE);

        if (indicator_time_and_beam_Var2 != null) {

            if (ShowTimeAndBeam) {
                // Strict comparison. For example, visible widths 100+80+60+60=300 and a
                // time-and-beam width of 150 give 450, which fits a 480 px container and keeps the
                // first view. In a 450 px container the second layout is used.
                if (summa_width + indicator_time_and_beam.getWidth() < sync_menu_item_container_width_px) {
                    indicator_time_and_beam.setVisibility(View.VISIBLE);
                    indicator_time_and_beam_Var2.setVisibility(View.GONE);
                    OtherTimeAndBeam = false;
                } else {
                    indicator_time_and_beam.setVisibility(View.GONE);
                    indicator_time_and_beam_Var2.setVisibility(View.VISIBLE);
                    OtherTimeAndBeam = true;
                }
            } else {
                indicator_time_and_beam.setVisibility(View.GONE);
                indicator_time_and_beam_Var2.setVisibility(View.GONE);
                OtherTimeAndBeam = false;
            }
        } else {
            // With no second layout, the flag alone decides.
            indicator_time_and_beam.setVisibility(ShowTimeAndBeam ? View.VISIBLE : View.GONE);
            OtherTimeAndBeam = false;
        }
    }
}
