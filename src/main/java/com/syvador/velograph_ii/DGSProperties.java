/*
 * Ties the DGS panel's widgets to the device's par_dgs_t settings in both directions. User edits
 * and switch changes go to the activity's inputHandler as messages with fixed codes. The Set and
 * Show methods copy stored values, kept as scaled integers, back into the widgets.
 * SetDeviceProperties raises is_changing during that copy so the switch listeners ignore the
 * setChecked calls it makes.
 */
package com.syvador.velograph_ii;

import android.content.res.Resources;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CustomEditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;

public class DGSProperties
{
	private VelographII_act a_parent;
	private Switch dgs_on;
	private LinearLayout dgs_tab;
	private CustomEditText Ampl_value;
	
	private CustomEditText plotSE_value;				//индикационное значение, мм2
	private CustomEditText plotKMM_value;
	private CustomEditText plotExtraDB_value;
	Button LevelCalibrButton;
    private TextView TextViewOptions;
	private Switch dgs_levels_mode;

	/**
	 * While true, both checked-change listeners return at once and send nothing.
	 */
	boolean is_changing = false;
	private boolean dgsSwitchBlocked = false;
	private static final float SWITCH_RIGHT_ACTIVE_MIN_PART = 0.10f;
	private static final String TAG_SWITCH_TOUCH = "DGS_SWITCH_TOUCH";
	
	DGSProperties(VelographII_act activity){
		a_parent = activity;
        Ampl_value = (CustomEditText) a_parent.findViewById(R.id. editAmplVal_dgs);
        // Each edit field is given its own code, so inputHandler can tell which field an input
        // came from.
        Ampl_value.SetInputHandler(a_parent.inputHandler, 16);

		dgs_on = (Switch) a_parent.findViewById(R.id.dgs_on);
		// touches on the leftmost part of the switch are swallowed
		dgs_on.setOnTouchListener((View v, MotionEvent event) -> {
			// part stays −1 for a zero-width view, so such a touch is never blocked.
			float part = -1f;
			if (v.getWidth() > 0) {
				part = event.getX() / (float) v.getWidth();
			}
			int action = event.getActionMasked();
			if (action == MotionEvent.ACTION_DOWN) {
				// Example: width 200 and x 15 give part 0.075, below 0.10, so the gesture is
				// consumed and the switch does not toggle.
				dgsSwitchBlocked = part >= 0f && part < SWITCH_RIGHT_ACTIVE_MIN_PART;
				if (dgsSwitchBlocked) {
					Log.d(TAG_SWITCH_TOUCH, "block ARD switch part=" + String.format(Locale.US, "%.2f", part));
					return true;
				}
			}
			// After a blocked ACTION_DOWN, every event up to ACTION_UP or ACTION_CANCEL is
			// consumed, and the flag is cleared there for the next gesture.
			if (dgsSwitchBlocked) {
				if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					dgsSwitchBlocked = false;
				}
				return true;
			}
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				dgsSwitchBlocked = false;
			}
			// Returning false lets the Switch handle the event normally.
			return false;
		});
        dgs_on.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(is_changing) return;


                // arg1 is 1 and arg2 carries the new state; the panel is then shown or hidden
                // locally.
                a_parent.inputHandler.sendMessage(a_parent.inputHandler.obtainMessage(268435457,
                    1, isChecked ? 1 : 0));

				// dgs_tab is found later in the constructor; this listener reads it only when the
				// switch is toggled.
				dgs_tab.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }

        });

        dgs_tab = (LinearLayout) a_parent.findViewById(R.id.dgs_main_tab);

		LevelCalibrButton = (Button) a_parent.findViewById(R.id.lev_calibrate_dgs);
		LevelCalibrButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				 //  Вывод окна kалибровки Уровня чувствительности тракта
				 a_parent.StartDGSSetupAction();
			}
		});

        plotSE_value = (CustomEditText) a_parent.findViewById(R.id.editDGSplotSEVal);
		plotSE_value.SetInputHandler(a_parent.inputHandler, 268435458);

        TextViewOptions = (TextView) a_parent.findViewById(R.id. dgs_options);

		plotKMM_value = (CustomEditText) a_parent.findViewById(R.id.editDGSplotKMMVal);
		plotKMM_value.SetInputHandler(a_parent.inputHandler, 268435460);

		dgs_levels_mode = (Switch) a_parent.findViewById(R.id.dgs_levels_mode);
		dgs_levels_mode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(is_changing) return;
				a_parent.inputHandler.sendMessage(a_parent.inputHandler.obtainMessage(268435459,
						1, isChecked ? 1 : 0));
			}
		});

		plotExtraDB_value = (CustomEditText) a_parent.findViewById(R.id.editDGSplotExtraDGSVal);
        plotExtraDB_value.SetInputHandler(a_parent.inputHandler, 268435461);


	}
	
	void ShowDGSotherProp(){
		DeviceParams.par_dgs_t dgs = a_parent.dev_par.par_dop.dgs;

	   	Resources res = a_parent.getResources();

		
		// probe_freq is stored in tenths: 50 shows as "F = 5.0".
		String nstr = "F = " + String.format(Locale.US, "%.1f", 0.1f* dgs.probe_freq) + " " 
	   					+   res.getString(R.string.s_mhz) + ", " ;
		
		// Any value but 1 shows the area; 1 shows the diameter; both are stored in tenths.
		if(dgs.probe_set_diam != 1) {	    				                                        //Площадь ПЭП
		   	nstr += ( "S" + res.getString( R.string.s_probe_sh_name) + " = " + String.format(Locale.US, "%.1f", 0.1f* dgs.probe_S) + " " +
		   					    res.getString(R.string.s_mm2));
		}
		else	{      //ДИАМЕТР ПЭП
		   	nstr += ( "D" + res.getString( R.string.s_probe_sh_name) + " = " + String.format(Locale.US, "%.1f",  0.1f* dgs.probe_diam) + " " +
		   					    res.getString(R.string.s_mm));
		}

		TextViewOptions.setText(nstr);
	}
	
	public void ShowRefferLevel(){
		DeviceParams.par_dop_t par_dop = a_parent.dev_par.par_dop;
		DeviceParams.par_dgs_t dgs = par_dop.dgs;
	    // Any value other than 1 counts as uncalibrated.
	    if(1 != dgs.dgs_calibrated){
	    	LevelCalibrButton.setText(R.string.s_dgs_not_calibrated);
	    }
	    else {
	    	Resources res = a_parent.getResources();
	    	String msg = res.getString(R.string.s_dgs_calibr_level) + " ";
	    	
	    	switch(dgs.mode) {
	    	
	    	// Mode 0 and any unlisted mode add no block name; 1 and 3 add SO2, 2 and 4 add V2.
	    	case 0:
	    		
	    		break;
	    	case 1:	
	    		msg += res.getString(R.string.s_dgs_calibr_so2) ;
	    		break;
	    	case 3:	
	    		msg += res.getString(R.string.s_dgs_calibr_so2) ;
	    		break;
			case 2:
			case 4:
				msg += res.getString(R.string.s_dgs_calibr_v2) ;
	    	}
	    	
	    	 // Shows the negated channel gain kus minus what AmplValue returns for reffer_Val and
	    	 // the negated reffer_Pow.
	    	 msg += " = " + String.format(Locale.US, "%.1f", -a_parent.dev_par.par_trk.takts[par_dop.curr_tact].uss[par_dop.curr_us].kus - AmplValue.GetPowFromValPow(dgs.reffer_Val,  -dgs.reffer_Pow)) 
	    	    + " " + res.getString(R.string.s_dB); 
	        
	    	
	            LevelCalibrButton.setText(msg);
	    }
	    
	}
	
	public void SetInitProp(){
		SetDGSon();

		// Both labels stay empty until ShowRefferLevel and ShowDGSotherProp fill them.
		LevelCalibrButton.setText("");
	    TextViewOptions.setText("");
    }
	
	public void SetDGSon(){
		DeviceParams.par_dop_t par_dop = a_parent.dev_par.par_dop;
		DeviceParams.par_dgs_t dgs = par_dop.dgs;
		dgs_on.setChecked (1 == dgs.dgs_on);
	
		// Any dgs_on other than 1 hides the panel, matching the unchecked switch.
		dgs_tab.setVisibility(1 != dgs.dgs_on ?   View.GONE :  View.VISIBLE);
	}
	
	public void SetAmplitude(){
		Ampl_value.setText(Integer.toString(a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us].kus));
		// The reference level depends on kus, so it is refreshed with the gain.
		ShowRefferLevel();
	}


	public void SetSE(){
			// curr_SE is in tenths of mm²: 125 shows as 12.5.
			plotSE_value.setText( String.format(Locale.US, "%.1f",  0.1f * a_parent.dev_par.par_dop.dgs.curr_SE));
	}

	void SetLevelMode(){
		dgs_levels_mode.setChecked(a_parent.dev_par.par_dop.dgs.levelsMode == 1);
	}

	public void SetKMM(){
		// KMM is in ten-thousandths: 250 shows as 0.0250.
		plotKMM_value.setText(String.format(Locale.US, "%.4f",  0.0001f * a_parent.dev_par.par_dop.dgs.KMM));
	}


	public void SetExtraDB(){
		// extra_db is in tenths of a dB.
		plotExtraDB_value.setText(String.format(Locale.US, "%.1f", 0.1f * a_parent.dev_par.par_dop.dgs.extra_db));
	}

	public void SetDeviceProperties(){
		// Set before the setChecked calls below so the listeners do not send these values back to
		// inputHandler; cleared at the end.
		is_changing = true;
	    SetAmplitude();
	    SetDGSon();				//СТАТУС
	    SetSE();					//индикационное значение, мм2
		ShowDGSotherProp();
		ShowRefferLevel();
		SetKMM();
		SetLevelMode();
		SetExtraDB();

		is_changing = false;
		
	}
}
