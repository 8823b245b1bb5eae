/*
 * Builds the trainer selection screen: onCreate inflates the layout, then adds one styled button
 * per entry from getTrainerList to a vertical container and wires the history and back buttons. A
 * trainer button leads to startTrainer, which opens the input screen for the SO-2/SO-3 calibration
 * or hands the KSS trainer to startKssTrainer; any other trainer only shows a toast. For KSS, a
 * saved draft decides whether the user is offered to resume at the stored step, and openKssStep
 * maps that step number to the screen that handles it.
 */
package com.syvador.velograph_ii;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class TrainerMenuActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trainer_menu);

        setupTrainerButtons();
        setupHistoryButton();
        setupBackButton();
    }

    /**
     * The button is optional in the layout; without it no history entry point is wired.
     */
    private void setupHistoryButton() {
        Button historyBtn = (Button) findViewById(R.id.button_history);
        if (historyBtn != null) {
            historyBtn.setOnClickListener(v -> {
                Intent intent = new Intent(this, TrainerHistoryActivity.class);
                startActivity(intent);
            });
        }
    }

    private void setupBackButton() {
        Button backBtn = (Button) findViewById(R.id.button_back);
        if (backBtn != null) {
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    /**
     * Buttons are created in the order of getTrainerList. The container is looked up without a
     * null check, so the layout must define trainer_buttons_container.
     */
    private void setupTrainerButtons() {
        List<TrainerItem> trainers = getTrainerList();
        LinearLayout container = (LinearLayout) findViewById(R.id.trainer_buttons_container);

        for (TrainerItem trainer : trainers) {
            Button btn = new Button(this);
            btn.setText(trainer.getTitle());
            // setTextSize(float) is in sp, while padding, minimum height and margins below are raw
            // pixels.
            btn.setTextSize(16);
            btn.setPadding(24, 20, 24, 20);
            btn.setMinHeight(56);
            btn.setBackgroundResource(R.drawable.bg_card_start_selector);
            btn.setTextColor(0xFF1A1A1A);
            btn.setGravity(android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL);

            // A disabled trainer stays visible but greyed to 60% opacity, can't be pressed, and
            // gets a suffix after its title.
            if (!trainer.isEnabled()) {
                btn.setEnabled(false);
                btn.setAlpha(0.6f);
                btn.setText(trainer.getTitle() + " (Скоро)");
            }

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The lambda reads the per-iteration trainer, so each button launches its own
                    // entry.
                    if (trainer.isEnabled()) {
                        startTrainer(trainer.getTrainerId());
                    } else {
                        Toast.makeText(TrainerMenuActivity.this, "Тренажёр пока недоступен", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // A 12 px bottom margin separates consecutive buttons.
            params.setMargins(0, 0, 0, 12);
            btn.setLayoutParams(params);
            container.addView(btn);
        }
    }

    /**
     * The list order is the on-screen order. Whether an entry is enabled comes from TrainerItem,
     * not from this list.
     */
    private List<TrainerItem> getTrainerList() {
        List<TrainerItem> list = new ArrayList<>();

        list.add(new TrainerItem(
            TrainerId.CALIBR_SO2_SO3,
            "Калибровка преобразователя на образцах СО-2 и СО-3"
        ));

        list.add(new TrainerItem(
            TrainerId.CALIBR_V2,
            "Калибровка преобразователя на образце V2"
        ));

        list.add(new TrainerItem(
            TrainerId.CONTROL_ZONE,
            "Настройка зоны контроля"
        ));

        list.add(new TrainerItem(
            TrainerId.REJECTION_LEVEL,
            "Настройка браковочного уровня"
        ));

        list.add(new TrainerItem(
            TrainerId.TVG_SETUP,
            "Настройка временной регулировки чувствительности (ВРЧ)"
        ));

        list.add(new TrainerItem(
            TrainerId.WELD_CONTROL,
            "Контроль сварного соединения"
        ));

        list.add(new TrainerItem(
            TrainerId.KSS,
            "КСС + НТД → ПЭП → настроечный образец → контроль"
        ));

        return list;
    }

    /**
     * Only two ids start a screen. The SO-2/SO-3 screen receives the numeric id under the
     * "trainer_id" extra.
     */
    private void startTrainer(TrainerId trainerId) {
        if (trainerId == TrainerId.CALIBR_SO2_SO3) {
            Intent intent = new Intent(this, TrainerInputActivity.class);
            intent.putExtra("trainer_id", trainerId.getId());
            startActivity(intent);
        } else if (trainerId == TrainerId.KSS) {
            startKssTrainer();
        } else {
            Toast.makeText(this, "Тренажёр " + trainerId.getTitle() + " пока недоступен", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A draft with step 0 or less, or no draft at all, starts at step 1 without clearing storage;
     * only the "No" answer clears it. Example: a saved step of 3 offers to resume and, on "Yes",
     * opens KssInput3Activity.
     */
    private void startKssTrainer() {
        KssDraftStorage storage = new KssDraftStorage(this);
        KssTrainerSession draft = storage.loadDraft();

        if (draft != null && draft.getStep() > 0) {
            int step = draft.getStep();
            new AlertDialog.Builder(this)
                    .setTitle("Продолжить?")
                    .setMessage("Найден черновик. Продолжить с того же шага?")
                    .setPositiveButton("Да", (dialog, which) -> {
                        openKssStep(step);
                    })
                    .setNegativeButton("Нет", (dialog, which) -> {
                        storage.clearDraft();
                        openKssStep(1);
                    })
                    .show();
        } else {
            openKssStep(1);
        }
    }

    /**
     * Steps 1–3 are the input screens. Any step of 4 or more, such as 7, opens the main
     * measurement activity in trainer mode tagged with the KSS id. A step of 0 or below starts
     * nothing.
     */
    private void openKssStep(int step) {
        if (step == 1) {
            startActivity(new Intent(this, KssInput1Activity.class));
        } else if (step == 2) {
            startActivity(new Intent(this, KssInput2Activity.class));
        } else if (step == 3) {
            startActivity(new Intent(this, KssInput3Activity.class));
        } else if (step >= 4) {
            Intent intent = new Intent(this, VelographII_act.class);
            intent.putExtra("trainer_mode", true);
            intent.putExtra("trainer_id", TrainerId.KSS.getId());
            startActivity(intent);
        }
    }
}
