/*
 * Shows the certification menu. The back and close buttons finish the activity, and the KSS card
 * opens KssAttestationAuthActivity. Each view is null-checked, so a layout missing one of these
 * ids just leaves that action out.
 */
package com.syvador.velograph_ii;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class CertificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certification);

        // Кнопка возврата
        View buttonBack = findViewById(R.id.button_back);
        if (buttonBack != null) {
            buttonBack.setOnClickListener(v -> finish());
        }

        // Карточка КСС
        View cardKss = findViewById(R.id.card_kss);
        if (cardKss != null) {
            cardKss.setOnClickListener(v -> {
                // No extras are passed, and this screen stays on the back stack below the new one.
                Intent intent = new Intent(CertificationActivity.this, KssAttestationAuthActivity.class);
                startActivity(intent);
            });
        }

        // Кнопка закрыть
        Button buttonClose = findViewById(R.id.button_close);
        if (buttonClose != null) {
            buttonClose.setOnClickListener(v -> finish());
        }
    }
}
