/*
 * Shows the simulator checklist layout and finishes the activity when its close button is tapped.
 */
package com.syvador.velograph_ii;

import android.app.Activity;
import android.os.Bundle;

public class SimChecklistActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sim_checklist);
        findViewById(R.id.sim_checklist_close).setOnClickListener(v -> finish());
    }
}
