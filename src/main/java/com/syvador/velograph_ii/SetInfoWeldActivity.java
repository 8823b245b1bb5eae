/*
 * Lets the user edit nine text fields of a ControllingInfo passed in as a bundle extra, then hands
 * the edited values back to the caller. onCreate unpacks the bundle stored under
 * SET_INFO_WELD_DATA, fills the text fields and remembers the incoming report number. The apply
 * button copies the fields back into the same object, packs it into a new bundle under the same
 * key and finishes with RESULT_OK. It also adds SET_INFO_NEW_REPORT when the report number text
 * changed. Cancel and the back key leave the RESULT_CANCELED that was set at start.
 */
package com.syvador.velograph_ii;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class SetInfoWeldActivity extends Activity {
public static final String SET_INFO_WELD_DATA = "com.syvador.velograph_ii.set_info_weld_data";
public static final String SET_INFO_NEW_REPORT = "com.syvador.velograph_ii.set_info_new_report";
public static final int SET_INFO_WELD_DIALOG = 13;
EditText edit_report_num, edit_welding_technolog_map, edit_welding_method, edit_testing_technolog_map, edit_weld_id_number,
		 edit_pipe_params, edit_brigade_code, edit_defectoskopist, edit_qualification_sertif;
String old_report_number = "";	
ControllingInfo controlling_info;

@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_set_info_weld);
    // Set as the default result before any UI work, so finishing through cancel or back returns
    // RESULT_CANCELED with no data.
    setResult(RESULT_CANCELED);
    Intent received_intent = getIntent();
    controlling_info = new ControllingInfo(1);
    Bundle bundle = received_intent.getBundleExtra(SET_INFO_WELD_DATA);
    controlling_info.FromBundle(bundle);
    
    // Kept so the apply handler can tell whether the report number was edited.
    old_report_number = controlling_info.report_num;
    // A null report number becomes "", so the equals check on apply cannot throw. An empty field
    // left untouched then counts as unchanged: "" equals "".
    if(old_report_number == null) {
    	old_report_number = "";
    }
    
    
    edit_report_num = (EditText)findViewById(R.id.edit_report_num);
    edit_report_num.setText(controlling_info.report_num);
	edit_welding_technolog_map = (EditText)findViewById(R.id.edit_welding_technolog_map);
	edit_welding_technolog_map.setText(controlling_info.welding_technolog_map);
	edit_welding_method = (EditText)findViewById(R.id.edit_welding_method); 
	edit_welding_method.setText(controlling_info.welding_method);
	edit_testing_technolog_map = (EditText)findViewById(R.id.edit_testing_technolog_map); 
	edit_testing_technolog_map.setText(controlling_info.testing_technolog_map);
	edit_weld_id_number = (EditText)findViewById(R.id.edit_weld_id_numb); 
	edit_weld_id_number.setText(controlling_info.weld_id_number);
	edit_pipe_params = (EditText)findViewById(R.id.edit_pipe_params); 
	edit_pipe_params.setText(controlling_info.pipe_params);
	edit_brigade_code = (EditText)findViewById(R.id.edit_brigade_code); 
	edit_brigade_code.setText(controlling_info.brigade_code);
	edit_defectoskopist = (EditText)findViewById(R.id.edit_defectoskopist); 
	edit_defectoskopist.setText(controlling_info.defectoskopist);
	edit_qualification_sertif = (EditText)findViewById(R.id.edit_qualification_sertif); 
	edit_qualification_sertif.setText(controlling_info.qualification_sertif);

	Button applyButton = (Button) findViewById(R.id.button_info_weld_apply);
	applyButton.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
            // When button is clicked, set return result and close.
        	
        	
        	controlling_info.report_num = edit_report_num.getText().toString(); 
        	controlling_info.welding_technolog_map = edit_welding_technolog_map.getText().toString(); 
        	controlling_info.welding_method = edit_welding_method.getText().toString(); 
        	controlling_info.testing_technolog_map = edit_testing_technolog_map.getText().toString(); 
        	controlling_info.weld_id_number =  edit_weld_id_number.getText().toString();
        	controlling_info.pipe_params = edit_pipe_params.getText().toString();
        	controlling_info.brigade_code =  edit_brigade_code.getText().toString();
        	controlling_info.defectoskopist =  edit_defectoskopist.getText().toString();
        	controlling_info.qualification_sertif =  edit_qualification_sertif.getText().toString();
        	
        	Bundle bundle = new Bundle();
            // ToBundle's return value is used as the extra rather than the fresh Bundle passed in.
            bundle = controlling_info.ToBundle(bundle);
         
        	Intent resultIntent = new Intent();
        	resultIntent.putExtra(SET_INFO_WELD_DATA, bundle);
        	// The flag is added only on a change. For example, "12" edited to "12a" adds true, and
        	// "12" left as "12" adds nothing. A caller reading the extra therefore gets its own
        	// default when the number is unchanged.
        	if(!old_report_number.equals(controlling_info.report_num)) {
        		resultIntent.putExtra(SET_INFO_NEW_REPORT, true);
        	}
            setResult(Activity.RESULT_OK, resultIntent);
            
            finish();
        }
	});
	
	Button cancelButton = (Button) findViewById(R.id.button_info_weld_cancel);
	cancelButton.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
          // When button is clicked, set return result and close.
          finish();
      }
	});
	
}

/**
 * Hides the soft keyboard when the Enter key, IME Done or IME Next arrives. It returns true for
 * every action, matching or not, so the editor's default handling for that action does not run.
 */
protected TextView.OnEditorActionListener softinput_closer = new TextView.OnEditorActionListener() {    
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    	if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || 
    			(actionId == EditorInfo.IME_ACTION_DONE) ||
    			(actionId == EditorInfo.IME_ACTION_NEXT)) {     	
    		InputMethodManager in = (InputMethodManager) v.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
			in.hideSoftInputFromWindow(v.getWindowToken(), 0);
    	}
    	return true;
    }
};

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Drops the reference to the edited object once the activity is destroyed.
        controlling_info = null;
    }
}
