/*
 * Lets the user edit one ControllingInfo record that arrives in the launching Intent, then hands
 * it back as the activity result. onCreate unpacks the bundle into controlling_info, fills the
 * widgets, and attaches listeners that write each edit straight back into that shared object.
 * Changes to the reflector type, hole diameter, notch sizes or N value call
 * RecalculateRejectionArea, which stores the computed area and shows it in the rejection-area
 * field. The result stays RESULT_CANCELED unless the apply button reads the remaining fields,
 * packs the record under SET_INFO_CONTROL_DATA and sets RESULT_OK.
 */
package com.syvador.velograph_ii;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Locale;

public class SetInfoControlActivity extends Activity {
	public static final int SET_INFO_CONTROL_DIALOG = 15;
	/**
	 * Extra key used both for the incoming bundle and for the bundle returned on apply.
	 */
	public static final String SET_INFO_CONTROL_DATA = "com.syvador.velograph_ii.set_info_control_data";
	/**
	 * Extra key for a string that is shown in the probe information view and never written back.
	 */
	public static final String SET_INFO_CONTROL_PROBE = "com.syvador.velograph_ii.set_info_control_probe";
	
	/**
	 * Working copy built from the incoming bundle; listeners change it in place and apply
	 * serializes it.
	 */
	ControllingInfo controlling_info;
	TableRow row_next_protocol_num;
	CheckBox checkbox_auto_protocol_num;
	EditText edit_next_protocol_num;
	EditText edit_probe_name;
	EditText edit_normative_document;
	EditText edit_test_block;
	EditText edit_flat_hole_diam;
	EditText edit_notch_width;
	EditText edit_notch_height;
	EditText edit_correction_extr_sens;
	EditText edit_rejection_area;
	TableRow row_flat_hole_diam;
	TableRow row_notch_width;
	TableRow row_notch_height;
	private Spinner reflector_selector;
	private ArrayAdapter<String> reflector_sel_adapter;

	/*==============================================================================================
	Скрыть мягкую алфавитно-цифровую клавитатуру
	----------------------------------------------------------------------------------------------*/	
	protected TextView.OnEditorActionListener softinput_closer = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Hardware Enter (event is non-null only then) or IME Done/Next hides the keyboard;
			// returning true for every action marks it handled, so the editor's default action
			// does not run.
			if ((event!= null&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
				actionId == EditorInfo.IME_ACTION_DONE ||
				actionId == EditorInfo.IME_ACTION_NEXT) {
				InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
			return true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_set_info_control);
		// Set first so that the back key or the cancel button returns RESULT_CANCELED with no
		// data.
		setResult(RESULT_CANCELED);
		
		Intent launched_for_call = getIntent();
		// Every field read below comes from the bundle loaded on the next line.
		controlling_info= new ControllingInfo(1);
		controlling_info.FromBundle(launched_for_call.getBundleExtra(SetInfoControlActivity.SET_INFO_CONTROL_DATA));
		
		checkbox_auto_protocol_num= (CheckBox)findViewById(R.id.checkBox_auto_protocol_num);
		checkbox_auto_protocol_num.setChecked(controlling_info.auto_protocol_number);
		row_next_protocol_num= (TableRow)findViewById(R.id.row_next_protocol_num);
		// The next-number row is shown only while automatic numbering is on.
		row_next_protocol_num.setVisibility(controlling_info.auto_protocol_number?View.VISIBLE:View.GONE);
		edit_next_protocol_num= (EditText)findViewById(R.id.edit_next_protocol_num);
		if(controlling_info.auto_protocol_number)
		{
			// Values below 1 are clamped before display, e.g. 0 or -5 shows as 1.
			if(controlling_info.next_protocol_number<1)
				controlling_info.next_protocol_number= 1;
			edit_next_protocol_num.setText(Integer.toString(controlling_info.next_protocol_number));
		}
		checkbox_auto_protocol_num.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				controlling_info.auto_protocol_number= checkbox_auto_protocol_num.isChecked();
				row_next_protocol_num.setVisibility(controlling_info.auto_protocol_number?View.VISIBLE:View.GONE);
				// The field is filled only when empty, so a number the user typed survives turning
				// the checkbox off and on.
				if(controlling_info.auto_protocol_number && edit_next_protocol_num.getText().toString().isEmpty())
				{
					if(controlling_info.next_protocol_number<1)
						controlling_info.next_protocol_number= 1;
					edit_next_protocol_num.setText(Integer.toString(controlling_info.next_protocol_number));
				}
			}
		});

		TextView probe_information= (TextView)findViewById(R.id.contr_scen_probe_information);
		probe_information.setText(launched_for_call.getStringExtra(SET_INFO_CONTROL_PROBE));

		edit_probe_name= (EditText)findViewById(R.id.edit_probe_name);
		edit_probe_name.setText(controlling_info.probe_deskr2);
		
		edit_normative_document= (EditText)findViewById(R.id.edit_normative_document);
		edit_normative_document.setText(controlling_info.standard_name);
		
		edit_test_block= (EditText)findViewById(R.id.edit_test_block);
		edit_test_block.setText(controlling_info.test_block);

		reflector_selector= (Spinner)this.findViewById(R.id.spinner_reflector_shape);
		Resources resources= this.getResources();
		// Insertion order fixes the positions: 0 is the flat-bottom hole and 1 is the notch, the
		// same values SetReflectorType and RecalculateRejectionArea test.
		reflector_sel_adapter= new ArrayAdapter<String>(SetInfoControlActivity.this,R.layout.setting_name2);
		reflector_sel_adapter.add(resources.getString(R.string.contr_scen_shape_flat_bottom_hole_deskr));
		reflector_sel_adapter.add(resources.getString(R.string.contr_scen_shape_notch_deskr));
		reflector_sel_adapter.setDropDownViewResource(R.layout.setting_name);
		reflector_selector.setAdapter(reflector_sel_adapter);
		reflector_selector.setSelection(controlling_info.reflector_type);
		reflector_selector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The spinner reports the initial selection too; since it equals the stored type,
				// this guard keeps that callback from overwriting the rejection area loaded from
				// the bundle.
				if(controlling_info.reflector_type!= position)
				{
					controlling_info.reflector_type= position;
					SetReflectorType();
					RecalculateRejectionArea();
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		row_flat_hole_diam= (TableRow)findViewById(R.id.row_flat_hole_diam);
		edit_flat_hole_diam= (EditText)findViewById(R.id.edit_flat_hole_diam);
		// Locale.US gives a decimal point, which Float.parseFloat accepts. The text is set before
		// the watcher is attached, so filling the field does not trigger a recalculation.
		edit_flat_hole_diam.setText(String.format(Locale.US, "%.1f",controlling_info.hole_diam));
		edit_flat_hole_diam.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence text, int start, int count, int after) {
				try
				{
					controlling_info.hole_diam= Float.parseFloat(text.toString());
				}
				catch(NumberFormatException e)
				{
					// An empty or partial entry such as "" or "." fails to parse and counts as 0,
					// so the area drops to 0 while the field is being retyped.
					controlling_info.hole_diam= 0;
				}
				RecalculateRejectionArea();
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		row_notch_width= (TableRow)findViewById(R.id.row_notch_width);
		edit_notch_width= (EditText)findViewById(R.id.edit_notch_width);
		edit_notch_width.setText(String.format(Locale.US, "%.1f",controlling_info.notch_width));
		edit_notch_width.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				try
				{
					controlling_info.notch_width= Float.parseFloat(s.toString());
				}
				catch(NumberFormatException e)
				{
					controlling_info.notch_width= 0;
				}
				RecalculateRejectionArea();
			}
		});
		row_notch_height= (TableRow)findViewById(R.id.row_notch_height);
		edit_notch_height= (EditText)findViewById(R.id.edit_notch_height);
		edit_notch_height.setText(String.format(Locale.US, "%.1f",controlling_info.notch_height));
		edit_notch_height.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				try
				{
					controlling_info.notch_height= Float.parseFloat(s.toString());
				}
				catch(NumberFormatException e)
				{
					controlling_info.notch_height= 0;
				}
				RecalculateRejectionArea();
			}
		});
		
		// Called only after all three rows are looked up, because it reads them.
		SetReflectorType();
		
		edit_correction_extr_sens= (EditText)findViewById(R.id.edit_correction_extr_sens);
		// Correction factor; when positive it multiplies the computed area.
		edit_correction_extr_sens.setText(String.format(Locale.US, "%.2f",controlling_info.N_value));
		edit_correction_extr_sens.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence text, int start, int count, int after) {
				try
				{
					controlling_info.N_value= Float.parseFloat(text.toString());
				}
				catch(NumberFormatException e)
				{
					controlling_info.N_value= 0;
				}
				// edit_rejection_area is looked up only further down, which works because this
				// watcher fires only on user edits made after onCreate.
				RecalculateRejectionArea();
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		edit_rejection_area= (EditText)findViewById(R.id.edit_rejection_area);
		// Shows the stored area as is. The user may overwrite it by hand, and apply reads this
		// field, so a typed value wins over the computed one.
		edit_rejection_area.setText(String.format(Locale.US, "%.2f",controlling_info.rejection_area));
		
		Button apply_button= (Button)findViewById(R.id.button_info_contr_apply);
		apply_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				controlling_info.auto_protocol_number= checkbox_auto_protocol_num.isChecked();
				try
				{
					// Parsed even when automatic numbering is off; an empty or non-numeric entry
					// becomes 1.
					controlling_info.next_protocol_number= Integer.parseInt(edit_next_protocol_num.getText().toString());
				}
				catch(NumberFormatException e)
				{
					controlling_info.next_protocol_number= 1;
				}
				
				controlling_info.probe_deskr2= edit_probe_name.getText().toString();
				controlling_info.standard_name= edit_normative_document.getText().toString();
				controlling_info.test_block= edit_test_block.getText().toString();
				controlling_info.reflector_type= reflector_selector.getSelectedItemPosition();
				try
				{
					// The saved area comes from the field text, so a manual edit made after the
					// last recalculation is kept; unparseable text saves 0.
					controlling_info.rejection_area= Float.parseFloat(edit_rejection_area.getText().toString());
				}
				catch(NumberFormatException e)
				{
					controlling_info.rejection_area= 0;
				}
				Bundle create_operation_result= new Bundle();
				// ToBundle's return value is the bundle placed in the result.
				create_operation_result= controlling_info.ToBundle(create_operation_result);
				Intent reg_result= new Intent();
				reg_result.putExtra(SET_INFO_CONTROL_DATA, create_operation_result);
				setResult(RESULT_OK, reg_result);
				finish();
			}
		});
		
		Button cancel_button= (Button)findViewById(R.id.button_info_contr_cancel);
		cancel_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaves with the RESULT_CANCELED set in onCreate, discarding every edit.
				finish();
			}
		});
	}
	
	/*==============================================================================================
	Освободить память
	----------------------------------------------------------------------------------------------*/
	@Override
	protected void onDestroy() {
		super.onDestroy();
		controlling_info= null;
	}

	void SetReflectorType()
	{
		// Type 0 shows only the diameter row, type 1 shows both notch rows, and any other value
		// hides all three.
		row_flat_hole_diam.setVisibility(controlling_info.reflector_type==0?View.VISIBLE:View.GONE);
		row_notch_width.setVisibility(controlling_info.reflector_type==1?View.VISIBLE:View.GONE);
		row_notch_height.setVisibility(controlling_info.reflector_type==1?View.VISIBLE:View.GONE);
	}
	
	void RecalculateRejectionArea()
	{
		// Flat-bottom hole with diameter 2: N ≤ 0 gives π·2·2/4 ≈ 3.14, and N = 2 gives ≈ 6.28.
		// Notch 2 × 1.5: N ≤ 0 gives 3.00, and N = 2 gives 6.00. Other types keep the old area.
		switch(controlling_info.reflector_type)
		{
		case 0: // Плоскодонное отверстие
			if(controlling_info.N_value>0)
				controlling_info.rejection_area= (float) (controlling_info.N_value*Math.PI*controlling_info.hole_diam*controlling_info.hole_diam/4);
			else
				controlling_info.rejection_area= (float) (controlling_info.hole_diam*Math.PI*controlling_info.hole_diam/4);
			break;

		case 1: // Вырез
			if(controlling_info.N_value>0)
				controlling_info.rejection_area= controlling_info.N_value*controlling_info.notch_width*controlling_info.notch_height;
			else
				controlling_info.rejection_area= controlling_info.notch_width*controlling_info.notch_height;
			break;

		}
		// Writing the result here does not start another recalculation, since this field has no
		// text watcher.
		edit_rejection_area.setText(String.format(Locale.US, "%.2f",controlling_info.rejection_area));
	}
}
