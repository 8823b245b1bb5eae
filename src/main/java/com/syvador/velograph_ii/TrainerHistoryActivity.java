/*
 * Shows the stored trainer attempts as a list and lets the user open one, sync pending attempts,
 * resend all of them, or clear the history. Every view change goes through loadAndShowAttempts,
 * which reads all attempts from TrainerAttemptStorage and rebuilds the adapter. The sync and
 * resend buttons run TrainerAttemptSyncManager on a worker thread and then reload the list on the
 * main thread. Clearing is confirmed in a dialog first. A tap on a row opens
 * TrainerAttemptDetailActivity with that attempt's id.
 */
package com.syvador.velograph_ii;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class TrainerHistoryActivity extends Activity {
    
    private ListView listAttempts;
    private TextView textEmpty;
    /**
     * Created once in onCreate and used for every load, clear and mark-unsynced call on this
     * screen.
     */
    private TrainerAttemptStorage storage;
    /**
     * Replaced by each load. The row click indexes this same list, so its positions match the
     * adapter built from it.
     */
    private List<TrainerAttempt> attempts = new ArrayList<>();
    private TrainerHistoryAdapter adapter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trainer_history);
        
        storage = new TrainerAttemptStorage(this);
        listAttempts = (ListView) findViewById(R.id.list_attempts);
        textEmpty = (TextView) findViewById(R.id.text_empty);
        
        setupBackButton();
        setupSyncButton();
        setupResyncButton();
        setupClearButton();
        loadAndShowAttempts();
        setupListClick();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Reloads whenever the screen comes back, for example from the detail screen, so changes
        // made there show up. On first start this runs after the load in onCreate, so the list is
        // read twice.
        loadAndShowAttempts();
    }
    
    private void setupBackButton() {
        Button btn = (Button) findViewById(R.id.button_back);
        if (btn != null) {
            btn.setOnClickListener(v -> finish());
        }
    }
    
    private void setupSyncButton() {
        Button btn = (Button) findViewById(R.id.button_sync);
        if (btn != null) {
            btn.setOnClickListener(v -> {
                android.util.Log.i("TrainerSync", "Manual sync clicked");
                // The sync runs in doInBackground on a worker thread. onPostExecute runs on the
                // main thread, which is why it can rebuild the list and show the toast. A new sync
                // manager is made on each click.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        TrainerAttemptSyncManager syncManager = new TrainerAttemptSyncManager(TrainerHistoryActivity.this);
                        syncManager.syncPendingAttempts();
                        return null;
                    }
                    
                    @Override
                    protected void onPostExecute(Void aVoid) {
                        loadAndShowAttempts();
                        Toast.makeText(TrainerHistoryActivity.this, "Синхронизация выполнена", Toast.LENGTH_SHORT).show();
                    }
                }.execute();
            });
        }
    }

    private void setupResyncButton() {
        Button btn = (Button) findViewById(R.id.button_resync);
        if (btn != null) {
            btn.setOnClickListener(v -> {
                android.util.Log.i("TrainerSync", "Отправить заново: markAllUnsynced + sync");
                // Runs on the main thread before the task starts, so the sync that follows treats
                // every stored attempt as pending and sends them all again.
                storage.markAllUnsynced();
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        TrainerAttemptSyncManager syncManager = new TrainerAttemptSyncManager(TrainerHistoryActivity.this);
                        syncManager.syncPendingAttempts();
                        return null;
                    }
                    @Override
                    protected void onPostExecute(Void aVoid) {
                        loadAndShowAttempts();
                        Toast.makeText(TrainerHistoryActivity.this, "Повторная отправка выполнена", Toast.LENGTH_SHORT).show();
                    }
                }.execute();
            });
        }
    }

    private void setupClearButton() {
        Button btn = (Button) findViewById(R.id.button_clear);
        if (btn != null) {
            btn.setOnClickListener(v -> showClearConfirmDialog());
        }
    }

    private void showClearConfirmDialog() {
        new AlertDialog.Builder(this)
            .setTitle("Очистить историю")
            .setMessage("Удалить все записи истории?")
            .setPositiveButton("Да", (dialog, which) -> {
                storage.clearAll();
                loadAndShowAttempts();
                Toast.makeText(this, "История очищена", Toast.LENGTH_SHORT).show();
            })
            .setNegativeButton("Отмена", null)
            .show();
    }
    
    /**
     * When the list is empty, the list is hidden and the placeholder is shown, and the old adapter
     * is left in place. When it is not empty, a new adapter is made from the fresh list each time.
     */
    private void loadAndShowAttempts() {
        attempts = storage.loadAll();
        
        if (attempts.isEmpty()) {
            listAttempts.setVisibility(android.view.View.GONE);
            textEmpty.setVisibility(android.view.View.VISIBLE);
        } else {
            listAttempts.setVisibility(android.view.View.VISIBLE);
            textEmpty.setVisibility(android.view.View.GONE);
            
            adapter = new TrainerHistoryAdapter(this, attempts);
            listAttempts.setAdapter(adapter);
        }
    }
    
    private void setupListClick() {
        listAttempts.setOnItemClickListener((parent, view, position, id) -> {
            // The position maps straight into attempts, and the detail screen gets only the
            // attempt's id under the extra "attempt_id".
            TrainerAttempt attempt = attempts.get(position);
            Intent intent = new Intent(this, TrainerAttemptDetailActivity.class);
            intent.putExtra("attempt_id", attempt.id);
            startActivity(intent);
        });
    }
}
