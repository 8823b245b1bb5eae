/*
 * Shows amplitude and the A, B, C and D decibel readouts for the device's current tact and
 * transducer, reading every value from the parent activity's dev_par. The constructor looks up the
 * views and wires the calibrate button. SetDeviceProperties fills the gain field and the stored B
 * value, and CalcAWSvalues recomputes A, C and D from each new signal sample. The button,
 * SetDeviceProperties and CalcAWSvalues all share the aws_calibrated flag in dev_par.par_dop.aws.
 */
package com.syvador.velograph_ii;

import android.view.View;
import android.widget.Button;
import android.widget.CustomEditText;
import android.widget.TextView;

import java.util.Locale;

public class AWSProperties {
	
	private VelographII_act a_parent;
	private CustomEditText Ampl_value;
	String db_str;
	private TextView TextViewBval, TextViewAval, TextViewCval, TextViewDval;
	
	AWSProperties(VelographII_act velographii_act)
	{
		a_parent = velographii_act;
		Ampl_value = (CustomEditText)a_parent.findViewById(R.id.editAmplVal_w);
		Ampl_value.SetInputHandler(a_parent.inputHandler,16);
		TextViewBval  = (TextView) a_parent.findViewById(R.id.aws_b_value);
		TextViewAval  = (TextView) a_parent.findViewById(R.id.aws_a_value);
		TextViewCval  = (TextView) a_parent.findViewById(R.id.aws_c_value);
		TextViewDval  = (TextView) a_parent.findViewById(R.id.aws_d_value);
		db_str = a_parent.getResources().getString(R.string.s_dB);
		
		Button calibr_aws_button = (Button) a_parent.findViewById(R.id.calibrate_aws_button);
	    
	    // Clearing aws_calibrated before the scenario starts makes CalcAWSvalues blank D until a
	    // new B is stored.
	    calibr_aws_button.setOnClickListener(new Button.OnClickListener() {
	        public void onClick(View v) {
	        	a_parent.dev_par.par_dop.aws.aws_calibrated = 0;
	        	TextViewBval.setText("B = _____ " + db_str);
	        	a_parent.StartCalibrAWSScenario();
	        }
	    });

	    
	}

	public void SetAmplitude()
	{
		
		Ampl_value.setText(Integer.toString(a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us].kus));
		
	}
	
	public void SetDeviceProperties()
	{
	
		SetAmplitude();
		
		//showing calibrate values
		DeviceParams.par_aws_t aws_par = a_parent.dev_par.par_dop.aws; 
		
		// B_level is held in tenths, so a value of 123 shows as "B = 12.3".
		if (aws_par.aws_calibrated == 1)	TextViewBval.setText("B = " + String.format(Locale.US, "%.1f", (float) aws_par.B_level*0.1f) + " " + db_str);
		else
			SetInitProp();
			
	}

	public void SetInitProp()
	{
		
		//showing calibrate values
		TextViewBval.setText("B = _____ " + db_str);
		TextViewAval.setText("A = _____ " + db_str);
		TextViewCval.setText("C = _____ " + db_str);
		TextViewDval.setText("D = _____ " + db_str);
			
	}

	void CalcAWSvalues(int iv, boolean vis, char depth)
	{
		//showing calibrate values
		DeviceParams.par_aws_t aws_par = a_parent.dev_par.par_dop.aws;
		// A sample of 0 or 255 blanks A, C and D instead of being used, which also keeps log10
		// away from zero.
		if (iv == 255 || iv == 0)
		{
			TextViewAval.setText("A = _____ " + db_str);
			TextViewCval.setText("C = _____ " + db_str);
			TextViewDval.setText("D = _____ " + db_str);
		}
		else
		{
			DeviceParams.par_us_t par_us = a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us]; 
			// Gain minus the sample's level relative to 127.5: with kus 40 and iv 64, 64/127.5 is
			// about 0.502, and 20·log10 of that is about -6.0, so A is about 46.0.
			double A = par_us.kus - 20.0*Math.log10((double) iv/127.5);
			TextViewAval.setText("A = " + String.format(Locale.US, "%.1f", A) + " " + db_str);
			
			if (vis == false)
			{
				TextViewCval.setText("C = _____ " + db_str);
				TextViewDval.setText("D = _____ " + db_str);
			}
			else
			{
				float fl = 0.0125f;
				float DI = (float) par_us.t_pr*0.02f;
				// Trace with depth 8000, t_pr 0 and cc 3240: 100, then 50, 0.05, 162, 136.6 and
				// 10.79, which rounds to C = 11.
				float tgf = (float)depth*fl - DI;
				tgf *= 0.5f;
				tgf *= 0.001f;
				tgf *= par_us.cc;
				tgf -= 25.4f;
				tgf *= 0.079f;
				// Rounds half away from zero, so 2.5 becomes 3 and -2.5 becomes -3.
				int tg_int = (int)(tgf >= 0 ? tgf + 0.5f : tgf - 0.5f);
				TextViewCval.setText("C = " + Integer.toString(tg_int) +".0 " + db_str);
				
				if (aws_par.aws_calibrated == 1)
				{
					// Subtracts the calibrated B, converted from tenths, and the rounded C from A.
					double D = A - aws_par.B_level*0.1f - tg_int;
					TextViewDval.setText("D = " + String.format(Locale.US, "%.1f", D) + " " + db_str);
				}
				else
				{
					TextViewDval.setText("D = _____ " + db_str);
				}
			}
		}
	}
}
