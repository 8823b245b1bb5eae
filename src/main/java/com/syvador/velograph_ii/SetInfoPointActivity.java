package com.syvador.velograph_ii;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;

import java.util.Locale;

/**
 * Edits one flaw point (ControllingPointInfo) passed as a bundle under SET_INFO_POINT_DATA and
 * returns it under the same key with RESULT_OK. A point number above 0 (auto numbering) is shown
 * for editing; otherwise a checkbox lets the user give one, and without it the point stays
 * unnumbered (-1). Comment and conclusion are never null; conclusion "_" means none.
 */
public class SetInfoPointActivity extends Activity {
	public static final String SET_INFO_POINT_DATA = "com.syvador.velograph_ii.set_info_point_data";

	ControllingPointInfo point_info;
	TableRow row_set_protocol_num;
	TableRow row_curr_protocol_num;
	CheckBox checkbox_set_protocol_num;
	EditText edit_curr_protocol_num;
	EditText edit_equivalent_area;
	EditText edit_flaw_depth;
	EditText edit_flaw_dimension;
	EditText edit_flaw_coordinate;
	EditText edit_flaw_comment;
	Spinner spinner_flaw_nature;
	Spinner spinner_flaw_conclusion;
	String[] conclusions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_info_point);
		// Back and Cancel return RESULT_CANCELED with no data; only Apply replaces it.
		setResult(RESULT_CANCELED);

		point_info = new ControllingPointInfo();
		point_info.FromBundle(getIntent().getBundleExtra(SET_INFO_POINT_DATA));

		final boolean auto_number = point_info.point_number > 0;
		row_set_protocol_num = (TableRow) findViewById(R.id.row_set_protocol_num);
		row_curr_protocol_num = (TableRow) findViewById(R.id.row_curr_protocol_num);
		checkbox_set_protocol_num = (CheckBox) findViewById(R.id.checkBox_set_protocol_num);
		edit_curr_protocol_num = (EditText) findViewById(R.id.edit_curr_protocol_num);
		edit_curr_protocol_num.setText(Integer.toString(auto_number ? point_info.point_number : 1));
		// Under auto numbering the number is always given, so the checkbox row is hidden.
		row_set_protocol_num.setVisibility(auto_number ? View.GONE : View.VISIBLE);
		checkbox_set_protocol_num.setChecked(auto_number);
		row_curr_protocol_num.setVisibility(auto_number ? View.VISIBLE : View.GONE);
		checkbox_set_protocol_num.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				row_curr_protocol_num.setVisibility(checkbox_set_protocol_num.isChecked() ? View.VISIBLE : View.GONE);
			}
		});

		// Locale.US keeps '.' as the separator that ParseField reads back.
		edit_equivalent_area = (EditText) findViewById(R.id.edit_info_equivalent_area);
		edit_equivalent_area.setText(String.format(Locale.US, "%.2f", point_info.S_eq));
		edit_flaw_depth = (EditText) findViewById(R.id.edit_info_flaw_depth);
		edit_flaw_depth.setText(String.format(Locale.US, "%.1f", point_info.flaw_depth));
		edit_flaw_dimension = (EditText) findViewById(R.id.edit_info_flaw_dimension);
		edit_flaw_dimension.setText(String.format(Locale.US, "%.1f", point_info.flaw_dimension));
		edit_flaw_coordinate = (EditText) findViewById(R.id.edit_info_flaw_coordinate);
		edit_flaw_coordinate.setText(String.format(Locale.US, "%.1f", point_info.flaw_coordinate));
		edit_flaw_comment = (EditText) findViewById(R.id.edit_flaw_comment);
		edit_flaw_comment.setText(point_info.comment);

		// Positions of flaw_nature_list are the FLAW_TYPE_* codes (0 = unknown).
		spinner_flaw_nature = (Spinner) findViewById(R.id.spinner_info_flaw_nature);
		ArrayAdapter<CharSequence> nature_adapter = ArrayAdapter.createFromResource(this,
				R.array.flaw_nature_list, R.layout.setting_name2);
		nature_adapter.setDropDownViewResource(R.layout.setting_name);
		spinner_flaw_nature.setAdapter(nature_adapter);
		if (point_info.flaw_type >= 0 && point_info.flaw_type < nature_adapter.getCount())
			spinner_flaw_nature.setSelection(point_info.flaw_type);

		// The conclusion is returned as the text of the chosen item; the incoming one is selected
		// when it is in the list, else "_" (none).
		spinner_flaw_conclusion = (Spinner) findViewById(R.id.spinner_info_flaw_conclusion);
		conclusions = getResources().getStringArray(R.array.flaw_conclusion_list);
		ArrayAdapter<String> conclusion_adapter = new ArrayAdapter<String>(this, R.layout.setting_name2, conclusions);
		conclusion_adapter.setDropDownViewResource(R.layout.setting_name);
		spinner_flaw_conclusion.setAdapter(conclusion_adapter);
		int conclusion_pos = IndexOf(conclusions, point_info.conclusion);
		if (conclusion_pos < 0) conclusion_pos = IndexOf(conclusions, "_");
		if (conclusion_pos >= 0) spinner_flaw_conclusion.setSelection(conclusion_pos);

		Button apply_button = (Button) findViewById(R.id.button_apply);
		apply_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkbox_set_protocol_num.isChecked()) {
					try {
						point_info.point_number = Integer.parseInt(edit_curr_protocol_num.getText().toString().trim());
					} catch (NumberFormatException e) {
						point_info.point_number = 1;
					}
					if (point_info.point_number < 1) point_info.point_number = 1;
				} else
					point_info.point_number = -1;
				point_info.S_eq = ParseField(edit_equivalent_area, point_info.S_eq);
				point_info.flaw_depth = ParseField(edit_flaw_depth, point_info.flaw_depth);
				point_info.flaw_dimension = ParseField(edit_flaw_dimension, point_info.flaw_dimension);
				point_info.flaw_coordinate = ParseField(edit_flaw_coordinate, point_info.flaw_coordinate);
				point_info.flaw_type = Math.max(0, spinner_flaw_nature.getSelectedItemPosition());
				point_info.comment = edit_flaw_comment.getText().toString().trim();
				int pos = spinner_flaw_conclusion.getSelectedItemPosition();
				point_info.conclusion = (pos >= 0 && pos < conclusions.length) ? conclusions[pos] : "_";

				Bundle point = new Bundle();
				point = point_info.ToBundle(point);
				Intent resultIntent = new Intent();
				resultIntent.putExtra(SET_INFO_POINT_DATA, point);
				setResult(RESULT_OK, resultIntent);
				finish();
			}
		});

		Button cancel_button = (Button) findViewById(R.id.button_cancel);
		cancel_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/** The number in the field (',' read as '.'), or old_value when it does not parse. */
	static float ParseField(EditText field, float old_value) {
		try {
			return Float.parseFloat(field.getText().toString().trim().replace(',', '.'));
		} catch (NumberFormatException e) {
			return old_value;
		}
	}

	static int IndexOf(String[] items, String value) {
		if (value == null) return -1;
		for (int i = 0; i < items.length; i++)
			if (items[i].equals(value)) return i;
		return -1;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		point_info = null;
	}
}
