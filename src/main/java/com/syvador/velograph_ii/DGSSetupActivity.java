/*
 * Lets the user pick the calibration reflector for the DGS curve. The caller passes
 * dgs_normal_beam, true when absent, which picks the title and the V2 button text, and dgs_descr1
 * for the description. Either button returns RESULT_OK with an int under ACTION_DGS_SETUP_VALUE
 * and closes the screen: 0 for V2 and 1 for SO2.
 */
package com.syvador.velograph_ii;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

public class DGSSetupActivity extends Activity
{

	public static String ACTION_DGS_SETUP_VALUE = "com.syvador.velograph_ii.dgs_setup";

	public static final int REQUEST_DGS_SETUP_VALUE = 9;

    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		
		// Set first, so leaving without pressing a button reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.activity_dgs_setup);
		Intent intent = getIntent();

		boolean is_normal_beam = intent.getBooleanExtra("dgs_normal_beam", true);

		if(is_normal_beam){
			setTitle(R.string.s_dgs_calibration_normal);
		}
		else{
			setTitle(R.string.s_dgs_calibration_angle);
		}

			TextView tv1 = (TextView) findViewById(R.id.textDescript1);
			tv1.setText(intent.getStringExtra("dgs_descr1"));

		Button v2Button = (Button) findViewById(R.id.button_dgs_setup_V2);
		if(is_normal_beam){
			v2Button.setText(R.string.s_dgs_calibration_v2a);
		}
		else {
			v2Button.setText(R.string.s_dgs_calibration_v2);
		}
	    v2Button.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra(ACTION_DGS_SETUP_VALUE,  0 /*0 - v2*/ );
				setResult(RESULT_OK, intent);
				finish();
			}
        });
		
	    Button SO2Button = (Button) findViewById(R.id.button_dgs_setup_SO2);
	    SO2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra(ACTION_DGS_SETUP_VALUE,  1 /*1 - SO2*/ );
				setResult(RESULT_OK, intent);
				finish();
	        }
        });
    }

	/**
	 * Builds a one-line summary of the channel the calibration applies to: t_pr in hundredths (850
	 * gives 8.50), alpha in tenths of a degree (600 gives 60.0) and cc as an integer, between four
	 * resource fragments.
	 */
	public static String GetDGSParamsString(Resources res, DeviceParams.par_us_t par_us){
		String s = res.getString(R.string.s_dgs_set_applied_for_p0) + String.format(Locale.US, " %.2f ",  0.01f*  par_us.t_pr) ;

		s+= res.getString(R.string.s_dgs_set_applied_for_p1)  + String.format(Locale.US, " %.1f",  0.1f* par_us.alpha) + res.getString(R.string.s_dgs_set_applied_for_p2)  +
				String.format(Locale.US, " %d ",  (int) par_us.cc) ;
		return s +res.getString(R.string.s_dgs_set_applied_for_p3);
	}

    
}
