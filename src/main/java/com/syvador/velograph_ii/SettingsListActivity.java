/*
 * Lists 200 numbered setting slots, fills in their names from broadcasts, and returns the slot the
 * user taps. The requestCode extra picks the mode. REQUEST_SAVE_PARAM shows a save row with the
 * slot number and an editable description. Any other value, or a missing extra, means load mode
 * and hides that row. One receiver takes two actions: ACTION_SETTINGS_LIST rewrites a single row,
 * and ACTION_SETTINGS_LIST_END stops the progress spinner and changes the title. A tap returns the
 * row position and, in save mode, the description text.
 */
package com.syvador.velograph_ii;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class SettingsListActivity extends Activity {
    public static final String ACTION_SETTINGS_LIST = "com.syvador.velograph_ii.settings_list";
    public static final String ACTION_SETTINGS_LIST_END = "com.syvador.velograph_ii.settings_list_end";
    public static final int settings_count = 200;
    protected ArrayAdapter<String> SettingsArrayAdapter;
    protected boolean in_saving_mode = false;
	protected EditText SettingDescription;

    // Intent request codes
    public static final int REQUEST_LOAD_PARAM = 4;
    public static final int REQUEST_SAVE_PARAM = 5;	

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this call comes first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); 

        // Set up the window layout
        setContentView(R.layout.settings_list);
        setTitle(R.string.is_loading_set);

        final boolean isPhone = SimUx.IsPhoneProfile(this);
        if (isPhone) {
            // Phone profile only: fills the window with a fixed opaque background colour.
            getWindow().setBackgroundDrawable(new ColorDrawable(0xFF212121));
        }

        // Set result CANCELED in case the user backs out
        setResult(Activity.RESULT_CANCELED);

        Intent received_intent = getIntent();
        
        if(received_intent.getIntExtra("requestCode", REQUEST_LOAD_PARAM) == REQUEST_SAVE_PARAM) {
        	in_saving_mode = true;
        } else {
        	in_saving_mode = false;
        }
        
        // The setting number is zero-based: slot 0 is shown as "1. ".
        int current_setting = received_intent.getIntExtra("setting_number", 0);
        if(in_saving_mode) {
        	TextView editSettingNum = (TextView) findViewById(R.id.editSettingNum);
        	editSettingNum.setText(Integer.toString(current_setting+1) + ". ");
        	// SettingDescription is assigned only in save mode. The click handler reads it only in
        	// that mode.
        	SettingDescription = (EditText) findViewById(R.id.SettingDescription);
        	SettingDescription.setText(received_intent.getStringExtra("setting_name"));
        } else {
    		LinearLayout lay = (LinearLayout) findViewById(R.id.save_layout);	 
    		lay.setVisibility(View.GONE);
        }
        
        // On phones list rows get a minimum touch height of 48dp
        if (isPhone) {
            // Converts 48dp to pixels; at density 2.0 this is 96 px.
            final int minRowPx = Math.round(48 * getResources().getDisplayMetrics().density);
            SettingsArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    v.setMinimumHeight(minRowPx);
                    if (v instanceof TextView) {
                        TextView tv = (TextView) v;
                        tv.setMinHeight(minRowPx);
                        tv.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    }
                    return v;
                }
            };
        } else {
            SettingsArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
        }
        // Placeholder rows "1. " to "200. " make sure every index exists before any broadcast
        // arrives, because the receiver replaces rows by index.
        for(int i = 0; i < settings_count; i++) {
        	SettingsArrayAdapter.add(Integer.toString(i+1) + ". ");
        }
        
        ListView listView = (ListView) findViewById(R.id.settings);
        listView.setAdapter(SettingsArrayAdapter);
        listView.setOnItemClickListener(mSettingsClickListener);
        listView.setSelection(current_setting);

        
        IntentFilter filter = new IntentFilter(ACTION_SETTINGS_LIST);
        // The same receiver is registered twice, on the activity for list entries and on the
        // application context for the end marker. onDestroy unregisters it from both.
        // RECEIVER_NOT_EXPORTED keeps out broadcasts from other apps.
        this.registerReceiver(mReceiver, filter, RECEIVER_NOT_EXPORTED);
        
        IntentFilter filter2 = new IntentFilter(ACTION_SETTINGS_LIST_END);
        this.getApplicationContext().registerReceiver(mReceiver, filter2, RECEIVER_NOT_EXPORTED);
        setProgressBarIndeterminateVisibility(true);        
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregister broadcast listeners
        this.unregisterReceiver(mReceiver);
        this.getApplicationContext().unregisterReceiver(mReceiver);
    }
    
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A setting entry was received
            if (ACTION_SETTINGS_LIST.equals(intent.getAction())) {
                int setting_number = intent.getIntExtra("setting_number", 0);
                String setting_name = intent.getStringExtra("setting_name");
                String probe_name = intent.getStringExtra("setting_probe");
                // Indices past the end are clamped to the last slot: 250 becomes 199.
                if(setting_number >= settings_count) setting_number = settings_count-1;

	 			// Every row text starts with its own number, so removing by value drops exactly
	 			// this row. The new text is then inserted at the same index.
	 			String old_str = SettingsArrayAdapter.getItem(setting_number);
	 			SettingsArrayAdapter.remove(old_str);
	 		
	 			if(probe_name.isEmpty()) {
	 				// With setting_number 4, name "A" and an empty probe, the row becomes "5. A".
	 				// With probe "P" it becomes "5. A", a newline, five spaces and "P".
	 				SettingsArrayAdapter.insert(Integer.toString(setting_number+1) + ". " + setting_name, setting_number);
	 			} else {
	 				SettingsArrayAdapter.insert(Integer.toString(setting_number+1) + ". " + setting_name + "\n"
	 			     + "     " + probe_name, setting_number);
	 			}
            }
            // Checked separately rather than as an else, so one intent is tested against both
            // actions.
            if (ACTION_SETTINGS_LIST_END.equals(intent.getAction())) {
            	setProgressBarIndeterminateVisibility(false);
            	setTitle(R.string.set_is_loaded);
            }
        }
    };

    private OnItemClickListener mSettingsClickListener = new OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
            TextView V = (TextView) v;
            if(V == null) {
            	return;
            }
            
            // Create the result Intent and include the setting number
            Intent intent = new Intent();
            // The list position is returned as the zero-based setting number, the same numbering
            // the caller passed in.
            intent.putExtra("setting_number", arg2);
            if(in_saving_mode) {
            	intent.putExtra("setting_name", SettingDescription.getText().toString());
            }
            
            // Set result and finish this Activity
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

}
