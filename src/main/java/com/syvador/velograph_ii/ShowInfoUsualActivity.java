/*
 * Shows an information screen with a skip checkbox, which starts with the boolean passed in
 * SHOW_INFO_USUAL_SKIP. The result always carries that flag under the same key.
 */
package com.syvador.velograph_ii;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;

public class ShowInfoUsualActivity extends Activity
{
	public static final int SHOW_INFO_USUAL_DIALOG = 16;	
	public static final String SHOW_INFO_USUAL_SKIP = "com.syvador.velograph_ii.show_info_usual_skip";
	CheckBox skipCheckBox;	
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_show_usual);

        Intent getIntent = getIntent();
        boolean skipUsualInfo = getIntent.getBooleanExtra(SHOW_INFO_USUAL_SKIP, false);
        
        skipCheckBox = (CheckBox) findViewById(R.id.checkbox_skip_show_usual);
        skipCheckBox.setChecked(skipUsualInfo);
        Intent backIntent = new Intent();
        backIntent.putExtra(SHOW_INFO_USUAL_SKIP, skipUsualInfo);
        // Backing out returns RESULT_CANCELED with the original flag, so the caller still receives
        // a value.
        setResult(Activity.RESULT_CANCELED, backIntent);
        
        Button okButton = (Button) findViewById(R.id.button_info_show_ok);
        okButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

            	Intent resultIntent = new Intent();
            	// OK returns the checkbox state as the user left it.
            	resultIntent.putExtra(SHOW_INFO_USUAL_SKIP, skipCheckBox.isChecked());
            	setResult(Activity.RESULT_OK, resultIntent);
                
                finish();
            }
    	});

	}

};
