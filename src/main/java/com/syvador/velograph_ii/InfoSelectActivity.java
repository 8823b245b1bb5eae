/*
 * Selection screen that tells the caller how to continue: set up new parameters or resume the
 * previous setup. The first button returns resume=false with type 1, Resume returns resume=true,
 * and both finish with RESULT_OK. The caller controls whether Resume is available and supplies the
 * text describing the earlier setup.
 */
package com.syvador.velograph_ii;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class InfoSelectActivity  extends Activity {

    /**
     * Request code for callers that start this screen for a result.
     */
    public final static int SET_INFO_SELECT_DIALOG = 11;
    public static final String INFO_SELECT_TEXT_INFO = "com.syvador.velograph_ii.InfoSelectActivity.text_info";
    public static final String INFO_SELECT_RESUME = "com.syvador.velograph_ii.InfoSelectActivity.resume";
    public static final String INFO_SELECT_TYPE = "com.syvador.velograph_ii.InfoSelectActivity.type";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_select);
        // Back, or any exit without pressing a button, reports cancellation.
        setResult(RESULT_CANCELED);
        Button setINFOParamsButton = findViewById(R.id.button_sto_083);
        setINFOParamsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra(INFO_SELECT_RESUME,false);
                intent.putExtra(INFO_SELECT_TYPE,1);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        Button setResumeINFOParamsButton = findViewById(R.id.button_info_resume);
        // Resume is usable only when the caller passed true; a missing extra leaves it disabled.
        setResumeINFOParamsButton.setEnabled(getIntent().getBooleanExtra(INFO_SELECT_RESUME,false));
        setResumeINFOParamsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // No type extra is added on this path, only the resume flag.
                intent.putExtra(INFO_SELECT_RESUME,true);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        TextView textViewInfo = findViewById(R.id.text_info_prev_set);
        textViewInfo.setText(getIntent().getStringExtra(INFO_SELECT_TEXT_INFO));

    }
}
