package com.syvador.velograph_ii;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * Yes/no question. The question text comes in the extra "Deskription"; the extra "SkipEnabled"
 * shows a "skip next time" checkbox. Every result, Back included, carries an Intent with the
 * boolean "ResultDecision" (true only for Yes) and, when the checkbox is shown, "SkipNextTime".
 */
public class QuestionDialogActivity extends Activity {
    public static final String QUESTION_SKIP_ENABLED = "SkipEnabled";
    public static final String QUESTION_DESCRIPTION = "Deskription";
    public static final String QUESTION_RESULT_DECISION = "ResultDecision";
    public static final String QUESTION_SKIP_NEXT_TIME = "SkipNextTime";

    boolean skip_enabled;
    CheckBox skipCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_dialog);

        Intent intent = getIntent();
        skip_enabled = intent.getBooleanExtra(QUESTION_SKIP_ENABLED, false);

        TextView description = (TextView) findViewById(R.id.label_question_dskr);
        description.setText(intent.getStringExtra(QUESTION_DESCRIPTION));

        skipCheckBox = (CheckBox) findViewById(R.id.checkbox_skip);
        skipCheckBox.setVisibility(skip_enabled ? View.VISIBLE : View.GONE);

        // The caller reads the decision before it checks the result code, so Back also returns
        // data: a cancelled "no".
        setResult(RESULT_CANCELED, MakeResult(false));

        Button yesButton = (Button) findViewById(R.id.button_question_apply);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, MakeResult(true));
                finish();
            }
        });

        Button noButton = (Button) findViewById(R.id.button_question_cancel);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, MakeResult(false));
                finish();
            }
        });
    }

    Intent MakeResult(boolean decision) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(QUESTION_RESULT_DECISION, decision);
        if (skip_enabled)
            resultIntent.putExtra(QUESTION_SKIP_NEXT_TIME, skipCheckBox.isChecked());
        return resultIntent;
    }
}
