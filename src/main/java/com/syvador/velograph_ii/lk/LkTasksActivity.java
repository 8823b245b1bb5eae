/*
 * Shows the user's task list, filled first from the local cache and then from the network, with a
 * spinner to filter it by status. allItems holds the full list and currentFilter the chosen
 * status. applyFilter derives the shown list from both each time either changes. Only a valid
 * network response replaces allItems and rewrites the cache. Tapping a row opens the detail
 * screen. A logout, whether from the button or from the notifier, returns to the login screen and
 * closes this one.
 */
package com.syvador.velograph_ii.lk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.syvador.velograph_ii.R;
import com.syvador.velograph_ii.lk.api.ApiResponse;
import com.syvador.velograph_ii.lk.api.LkTaskItem;
import com.syvador.velograph_ii.lk.api.TaskListResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Список нарядов ЛК. Только список; клик — переход в детальный экран.
 * При logout — переход на LkLoginActivity.
 */
public class LkTasksActivity extends Activity implements LkLogoutNotifier.OnLogoutListener {

    private static final String TAG = "LkTasks";
    /**
     * Formats the last cache update time as hours and minutes in the device locale for the
     * "updated at" label.
     */
    private static final SimpleDateFormat TIME_FMT = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * When currentFilter equals STATUS_ALL, applyFilter passes every item. The other constants are
     * compared to item.status ignoring case.
     */
    private static final String STATUS_ALL = "";
    private static final String STATUS_NEW = "NEW";
    private static final String STATUS_IN_PROGRESS = "IN_PROGRESS";
    private static final String STATUS_DONE = "DONE";

    private RecyclerView recycler;
    private LkTaskListAdapter adapter;
    private TextView textUpdatedAt;
    private TextView textHttpDebug;
    private TextView textEmptyTasks;
    private SwipeRefreshLayout swipeRefresh;
    private LkTaskListCache cache;
    /**
     * The full, unfiltered list from the cache or the last valid response. It is replaced as a
     * whole and never edited in place.
     */
    private List<LkTaskItem> allItems = new ArrayList<>();
    private String currentFilter = STATUS_ALL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lk_tasks);
        // The cache must exist before loadFromCacheThenNetwork runs at the end of onCreate.
        cache = new LkTaskListCache(this);

        View backBtn = findViewById(R.id.button_back);
        if (backBtn != null) {
            backBtn.setOnClickListener(v -> finish());
        }
        Button logoutButton = findViewById(R.id.button_logout);
        if (logoutButton != null) {
            logoutButton.setOnClickListener(v -> {
                LkClient.getInstance(LkTasksActivity.this).logout();
                startActivity(new Intent(LkTasksActivity.this, LkLoginActivity.class));
                finish();
            });
        }

        Spinner spinnerStatus = findViewById(R.id.spinner_status);
        if (spinnerStatus != null) {
            ArrayAdapter<String> statusAdapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item,
                    new String[]{"Все", "Новая", "В работе", "Выполнена"});
            statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerStatus.setAdapter(statusAdapter);
            spinnerStatus.setSelection(0);
            spinnerStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Positions follow the order of the label array above. Any position past 2
                    // selects DONE.
                    if (position == 0) {
                        currentFilter = STATUS_ALL;
                    } else if (position == 1) {
                        currentFilter = STATUS_NEW;
                    } else if (position == 2) {
                        currentFilter = STATUS_IN_PROGRESS;
                    } else {
                        currentFilter = STATUS_DONE;
                    }
                    applyFilter();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    /* no-op */
                }
            });
        }

        textUpdatedAt = findViewById(R.id.text_updated_at);
        textHttpDebug = findViewById(R.id.text_http_debug);
        textEmptyTasks = findViewById(R.id.text_empty_tasks);
        swipeRefresh = findViewById(R.id.swipe_refresh);
        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(this::loadTasks);
        }
        recycler = findViewById(R.id.recycler_tasks);
        if (recycler != null) {
            recycler.setLayoutManager(new LinearLayoutManager(this));
            // The adapter starts empty and is filled only through applyFilter. A click passes the
            // item's id under the key task_id.
            adapter = new LkTaskListAdapter(new ArrayList<>(), item -> {
                Intent in = new Intent(LkTasksActivity.this, LkTaskDetailActivity.class);
                in.putExtra("task_id", item.id);
                startActivity(in);
            });
            recycler.setAdapter(adapter);
        }
        // Cached tasks appear before the network reply arrives. The logout listener registered
        // next is removed again in onDestroy.
        loadFromCacheThenNetwork();
        LkLogoutNotifier.addListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads each time the screen returns to the foreground, for example after coming back
        // from the detail screen.
        loadTasks();
    }

    @Override
    protected void onDestroy() {
        LkLogoutNotifier.removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onLkLogout() {
        // Navigation is posted to the UI thread, so it works whichever thread calls this method.
        runOnUiThread(() -> {
            startActivity(new Intent(LkTasksActivity.this, LkLoginActivity.class));
            finish();
        });
    }

    private void loadFromCacheThenNetwork() {
        TaskListResponse cached = cache.load();
        // A missing or empty cache leaves allItems as it is and skips applyFilter, so the screen
        // waits for the network.
        if (cached != null && cached.items != null && !cached.items.isEmpty()) {
            allItems = new ArrayList<>(cached.items);
            applyFilter();
        }
        updateSyncStatusText();
        loadTasks();
    }

    private void updateSyncStatusText() {
        if (textUpdatedAt == null) {
            return;
        }
        long ts = cache.getLastUpdateTimeMillis();
        // A non-positive timestamp hides the label. A save made at 14:05 shows "14:05" inside the
        // lk_updated_at string.
        if (ts > 0L) {
            textUpdatedAt.setText(getString(R.string.lk_updated_at, TIME_FMT.format(new Date(ts))));
            textUpdatedAt.setVisibility(View.VISIBLE);
        } else {
            textUpdatedAt.setVisibility(View.GONE);
        }
    }

    private void loadTasks() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(true);
        }
        // Called before every request, ahead of getApi.
        LkClient.getInstance(this).refreshBaseUrl();
        LkClient.getInstance(this).getApi().getTasks().enqueue(new Callback<ApiResponse<List<LkTaskItem>>>() {
            @Override
            public void onResponse(Call<ApiResponse<List<LkTaskItem>>> call, Response<ApiResponse<List<LkTaskItem>>> response) {
                runOnUiThread(() -> {
                    if (swipeRefresh != null) {
                        swipeRefresh.setRefreshing(false);
                    }
                    int code = response.code();
                    ApiResponse<List<LkTaskItem>> apiBody = response.body();
                    // A non-2xx response, a body with ok=false or a null data field all become an
                    // empty list. The shown list and the cache are then left untouched.
                    boolean valid = apiBody != null && apiBody.ok && apiBody.data != null;
                    List<LkTaskItem> items = valid ? apiBody.data : new ArrayList<>();
                    int count = items.size();
                    Log.i(TAG, "tasks count = " + count);
                    // Only a valid body replaces allItems and the cache. The cache save also moves
                    // the timestamp that updateSyncStatusText then shows.
                    if (valid) {
                        allItems = items;
                        TaskListResponse toCache = new TaskListResponse();
                        toCache.items = allItems;
                        cache.save(toCache);
                    }
                    // Reapplies the current spinner filter to whichever list is now in allItems.
                    applyFilter();
                    updateSyncStatusText();
                    if (textHttpDebug != null) {
                        // For example, "HTTP: 200, tasks: 5". The count is 0 whenever the body was
                        // not valid.
                        textHttpDebug.setText("HTTP: " + code + ", tasks: " + count);
                        textHttpDebug.setVisibility(View.VISIBLE);
                    }
                    // Checked in order: 401 first, then the server's error text, then a generic
                    // message with the code. A successful HTTP code with ok=false shows no toast.
                    if (response.code() == 401) {
                        Toast.makeText(LkTasksActivity.this, "Сессия истекла", Toast.LENGTH_SHORT).show();
                    } else if (!response.isSuccessful() && apiBody != null && !apiBody.ok && apiBody.error != null) {
                        Toast.makeText(LkTasksActivity.this, apiBody.error, Toast.LENGTH_SHORT).show();
                    } else if (!response.isSuccessful()) {
                        Toast.makeText(LkTasksActivity.this, "Ошибка загрузки: " + code, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onFailure(Call<ApiResponse<List<LkTaskItem>>> call, Throwable t) {
                // A network or parsing failure leaves the list and cache untouched. It only stops
                // the refresh indicator and reports the error.
                Log.e(TAG, "getTasks failed", t);
                runOnUiThread(() -> {
                    if (swipeRefresh != null) {
                        swipeRefresh.setRefreshing(false);
                    }
                    if (textHttpDebug != null) {
                        // A null message becomes "failure" in the label, while the toast below
                        // prints the message as it is.
                        textHttpDebug.setText("HTTP: err, " + (t.getMessage() != null ? t.getMessage() : "failure"));
                        textHttpDebug.setVisibility(View.VISIBLE);
                    }
                    Toast.makeText(LkTasksActivity.this, "Ошибка: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * Builds a new list on every call. An item with a null status appears only under "All". With
     * the IN_PROGRESS filter and statuses "in_progress", "NEW" and null, only the first item is
     * kept.
     */
    private void applyFilter() {
        List<LkTaskItem> filtered = new ArrayList<>();
        for (LkTaskItem item : allItems) {
            if (STATUS_ALL.equals(currentFilter)) {
                filtered.add(item);
            } else if (item.status != null && item.status.equalsIgnoreCase(currentFilter)) {
                filtered.add(item);
            }
        }
        if (adapter != null) {
            adapter.setItems(filtered);
        }
        if (textEmptyTasks != null) {
            // The empty-state text shows whenever the filtered result is empty, even if allItems
            // has items.
            textEmptyTasks.setVisibility(filtered.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}
