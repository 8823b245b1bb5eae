/*
 * Binds the probe-settings widgets of the parent activity. The constructor finds each field and
 * routes numeric edits through the activity's input handler with a per-field code, while the name
 * field saves its text on Enter, Done or Next. The Set methods copy values from the current tact
 * and US channel of the device parameters into the widgets, scaling stored integers for display;
 * SetDeviceProperties refreshes all five.
 */
package com.syvador.velograph_ii;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CustomEditText;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

public class ProbeProperties {
	private VelographII_act a_parent;
	private CustomEditText Ampl_value;
	private EditText probe_name;
	private CustomEditText Tpr_value;
	private CustomEditText Alpha_value;
	private CustomEditText Xoffset_value;
	
	ProbeProperties(VelographII_act action) {
		a_parent = action;
		Ampl_value = (CustomEditText)a_parent.findViewById(R.id.editAmplVal_p);    
		Ampl_value.SetInputHandler(a_parent.inputHandler,16);
		probe_name = (EditText)a_parent.findViewById(R.id.editProbe_Name);
		probe_name.setOnEditorActionListener(new TextView.OnEditorActionListener() {     
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
	        	// event is null for IME actions, hence the null check; the listener returns true
	        	// either way, so every editor action is consumed, even one that saves nothing.
	        	if( (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) 
	        			|| (actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT)) {
		    		InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		    		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		    		a_parent.dev_par.probe_name=v.getText().toString();
		    		a_parent.dev_par.curr_mode=57;
		    		// After the name is saved, focus moves to the amplitude field and a code-16
		    		// message is posted, the same code that field's handler was given.
		    		Ampl_value.requestFocus();
	    			a_parent.inputHandler.sendMessage(a_parent.inputHandler.obtainMessage(16,0,0,Integer.valueOf(0)));
		        }
	        	return true; 
	        }
	     });
		Tpr_value = (CustomEditText)a_parent.findViewById(R.id.editTprVal);    
		Tpr_value.SetInputHandler(a_parent.inputHandler,4194305);
		Alpha_value = (CustomEditText)a_parent.findViewById(R.id.editAlphaVal);    
		Alpha_value.SetInputHandler(a_parent.inputHandler,4194307);
		Xoffset_value = (CustomEditText)a_parent.findViewById(R.id.editXoffsetVal);    
		Xoffset_value.SetInputHandler(a_parent.inputHandler,4194308);
	}
	
	public void SetAmplitude() {
		Ampl_value.setText(Integer.toString(a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us].kus));
	}
	
	public void SetProbeName() {
		probe_name.setText(a_parent.dev_par.probe_name);
	}
	
	public void SetTPrizm() {
		// t_pr is stored in hundredths, so 1234 shows as "12.34"; Locale.US keeps a dot as the
		// decimal separator on any device locale.
		Tpr_value.setText(String.format(Locale.US, "%.2f",a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us].t_pr*0.01f));
	}
	
	public void SetAlpha() {
		// alpha is stored in tenths, so 455 shows as "45.5".
		Alpha_value.setText(String.format(Locale.US, "%.1f",a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us].alpha*0.1f));
	}
	
	public void SetXoffset() {
		// x_offs is also in tenths, so -25 shows as "-2.5".
		Xoffset_value.setText(String.format(Locale.US, "%.1f",a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us].x_offs*0.1f));
	}
	
	public void SetDeviceProperties() {
		SetAmplitude();
		SetProbeName();
		SetTPrizm();
		SetAlpha();
		SetXoffset();
	}
}
