/*
 * Binds the parent VelographII_act's settings panel views and refreshes them from its dev_par
 * state. The constructor looks up the views and shows setting number 1 with empty name and probe.
 * It wires load and save buttons that call StartSettingsAction(false) or
 * StartSettingsAction(true), but only while currState is 3 and freeze_mode is off.
 * SetDeviceProperties redraws the amplitude and setting labels and keeps is_changing true for the
 * length of that refresh.
 */
package com.syvador.velograph_ii;

import android.view.View;
import android.widget.Button;
import android.widget.CustomEditText;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SettingProperties {
    private CustomEditText Ampl_value;
    private TextView Setting_number;
	private TextView Setting_name;
	private TextView Probe_name;
	private FrameLayout Probe_frame;
	boolean is_changing = false;

	private VelographII_act a_parent;


    SettingProperties(VelographII_act parent) {
		a_parent = parent;
		Ampl_value = (CustomEditText)a_parent.findViewById(R.id.editAmplVal_s);
    	// The value 16 is passed through to CustomEditText as given.
    	Ampl_value.SetInputHandler(a_parent.inputHandler, 16);

		Setting_number = (TextView)a_parent.findViewById(R.id.current_setting_num);
		Setting_number.setText(a_parent.getResources().getString(R.string.s_number) + " 1");
		Setting_name = (TextView)a_parent.findViewById(R.id.current_setting_name);
		Setting_name.setText("");
		Probe_name = (TextView)a_parent.findViewById(R.id.current_setting_probe);
		Probe_name.setText("");
		Probe_frame = (FrameLayout)a_parent.findViewById(R.id.current_setting_probe_frame);

		Button loadButton = (Button) a_parent.findViewById(R.id.load_button);
		loadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(a_parent.currState == 3 && !a_parent.dev_par.freeze_mode) {
					a_parent.StartSettingsAction(false);
				}
			}
		});

		Button saveButton = (Button) a_parent.findViewById(R.id.save_button);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(a_parent.currState == 3 && !a_parent.dev_par.freeze_mode) {
					a_parent.StartSettingsAction(true);
				}
			}
		});

	}
    public void SetAmplitude() {
		// Shows kus from takts[curr_tact].uss[curr_us], the entry picked by the current tact and
		// us indices in par_dop.
		Ampl_value.setText(Integer.toString(a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us].kus));
	}

    public void SetCurrSetting() {
	// curr_nparam is zero-based, so it is shown plus one. When any_change is set, the label is
	// wrapped in asterisks: curr_nparam 4 gives "*<s_number> 5*".
	if(a_parent.dev_par.any_change) {
		Setting_number.setText("*" + a_parent.getResources().getString(R.string.s_number) + " " + Integer.toString(a_parent.dev_par.par_dop.curr_nparam + 1) + "*");
	} else {
		Setting_number.setText(a_parent.getResources().getString(R.string.s_number) + " " + Integer.toString(a_parent.dev_par.par_dop.curr_nparam + 1));
	}
	Setting_name.setText(a_parent.dev_par.setting_name);
	// An empty probe name hides the whole frame. The old Probe_name text stays but is not visible.
	if(a_parent.dev_par.probe_name.isEmpty()) {
		Probe_frame.setVisibility(View.GONE);
	} else {
		Probe_name.setText(a_parent.dev_par.probe_name);
		Probe_frame.setVisibility(View.VISIBLE);
	}
    }



	public void SetDeviceProperties() {
    	is_changing = true;
    	SetAmplitude();
    	SetCurrSetting();
    	is_changing = false;
	}


}
