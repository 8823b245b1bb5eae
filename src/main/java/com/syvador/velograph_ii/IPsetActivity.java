/*
 * Small screen that edits an address string and hands it back to the caller. The incoming
 * "ip_address" extra prefills the field. Apply returns the field text under the same key with
 * RESULT_OK, while Cancel or leaving by other means keeps the RESULT_CANCELED set at start.
 */
package com.syvador.velograph_ii;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class IPsetActivity extends Activity {

    /**
     * Request code for callers that start this screen for a result.
     */
    public final static int REQUEST_IP_ADDRESS = 3;

    EditText text_IP_address;

       @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ip_set);
        // Set first so that any exit other than Apply reports cancellation.
        setResult(RESULT_CANCELED);
        text_IP_address = findViewById(R.id.editIP_address);
        text_IP_address.setText(getIntent().getStringExtra("ip_address"));
        Button button_apply = findViewById(R.id.button_ip_apply);
        button_apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("ip_address", text_IP_address.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        Button button_cancel = findViewById(R.id.button_ip_cancel);
        button_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }
}
