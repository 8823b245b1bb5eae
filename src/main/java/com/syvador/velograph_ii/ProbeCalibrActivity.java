package com.syvador.velograph_ii;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Asks which calibration to run before control and returns its code under PROBE_CALIBR_DIALOG
 * with RESULT_OK. The main screen's StartCalibrScenario maps the code to a guided scenario;
 * CALIBR_NONE (also the reader's default) runs none. Back returns RESULT_CANCELED.
 */
public class ProbeCalibrActivity extends Activity {
    public static final String PROBE_CALIBR_DIALOG = "com.syvador.velograph_ii.probe_calibr_dialog";

    /** Calibration codes returned under PROBE_CALIBR_DIALOG. */
    public static final int CALIBR_AUTO_SO3SO2 = 0;
    public static final int CALIBR_AUTO_V2 = 1;
    public static final int CALIBR_SEMIAUTO_SO3SO2 = 2;
    public static final int CALIBR_SEMIAUTO_V2 = 3;
    public static final int CALIBR_AUTO_THICK = 4;
    public static final int CALIBR_SEMIAUTO_THICK = 5;
    public static final int CALIBR_NONE = 6;
    public static final int CALIBR_SEMIAUTO_VRCH = 7;
    public static final int CALIBR_SEMIAUTO_GENER_DAC = 8;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_probe_calibration);
        // Back returns RESULT_CANCELED with no data: the caller then goes on without calibration.
        setResult(RESULT_CANCELED);

        SetCodeButton(R.id.button_auto_so3so2, CALIBR_AUTO_SO3SO2);
        SetCodeButton(R.id.button_auto_v2, CALIBR_AUTO_V2);
        SetCodeButton(R.id.button_semiauto_so3so2, CALIBR_SEMIAUTO_SO3SO2);
        SetCodeButton(R.id.button_semiauto_v2, CALIBR_SEMIAUTO_V2);
        SetCodeButton(R.id.button_auto_thick_calibr, CALIBR_AUTO_THICK);
        SetCodeButton(R.id.button_semiauto_thick_calibr, CALIBR_SEMIAUTO_THICK);
        SetCodeButton(R.id.button_semiauto_tvg_calibr, CALIBR_SEMIAUTO_VRCH);
        SetCodeButton(R.id.button_semiauto_gener_dac, CALIBR_SEMIAUTO_GENER_DAC);
        SetCodeButton(R.id.button_finish, CALIBR_NONE);
    }

    /** A click on the button returns code with RESULT_OK and closes the screen. */
    private void SetCodeButton(int button_id, final int code) {
        Button button = (Button) findViewById(button_id);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra(PROBE_CALIBR_DIALOG, code);
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });
    }
}
