package com.syvador.velograph_ii.lk;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.syvador.velograph_ii.lk.api.TaskListResponse;

/**
 * Кэш последнего сохранённого ответа списка заданий ЛК и времени его обновления.
 */
public final class LkTaskListCache {

    private static final String PREFS_NAME = "lk_tasks_cache";
    private static final String KEY_JSON = "task_list_json";
    private static final String KEY_LAST_UPDATE_MS = "last_update_ms";
    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    public LkTaskListCache(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Сохранить ответ списка заданий и время обновления (если ответ не null). */
    public void save(TaskListResponse response) {
        if (response == null) return;
        // The whole response is stored as one JSON string. The timestamp is the device clock at
        // save time, not a server time.
        String json = gson.toJson(response);
        prefs.edit()
                .putString(KEY_JSON, json)
                .putLong(KEY_LAST_UPDATE_MS, System.currentTimeMillis())
                .apply();
    }

    /** Время последнего успешного обновления (мс). 0, если данных нет. */
    public long getLastUpdateTimeMillis() {
        // 0 means nothing was ever saved, or the cache was cleared.
        return prefs.getLong(KEY_LAST_UPDATE_MS, 0L);
    }

    /** Загрузить кэш. Возвращает null, если кэша нет или парсинг не удался. */
    public TaskListResponse load() {
        String json = prefs.getString(KEY_JSON, null);
        if (json == null || json.isEmpty()) return null;
        try {
            // A stored string that no longer parses into TaskListResponse yields null instead of
            // throwing.
            return gson.fromJson(json, TaskListResponse.class);
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Очистить кэш. */
    public void clear() {
        // Both keys are removed together so the timestamp never outlives the data.
        prefs.edit().remove(KEY_JSON).remove(KEY_LAST_UPDATE_MS).apply();
    }
}
