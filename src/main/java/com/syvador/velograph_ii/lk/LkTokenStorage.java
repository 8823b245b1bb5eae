/*
 * Keeps the access token and the list of enabled module names in an encrypted preferences file.
 * Keys are encrypted with AES-256-SIV and values with AES-256-GCM under a master key from
 * MasterKeys. Every method reads or writes the preferences directly, so separate instances see the
 * same data, and all writes use apply.
 */
package com.syvador.velograph_ii.lk;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Хранилище данных авторизации ЛК на EncryptedSharedPreferences.
 * Хранит access_token и список включённых модулей.
 */
public final class LkTokenStorage {

    private static final String PREFS_NAME = "lk_encrypted_prefs";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_MODULES = "modules_csv";

    private final SharedPreferences prefs;

    /**
     * Uses the application context. A crypto or I/O failure is rethrown unchecked, so construction
     * fails instead of yielding an unusable object.
     */
    public LkTokenStorage(Context context) {
        try {
            prefs = EncryptedSharedPreferences.create(
                    PREFS_NAME,
                    MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                    context.getApplicationContext(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (GeneralSecurityException | IOException e) {
            throw new RuntimeException("LkTokenStorage init failed", e);
        }
    }

    public void saveAccessToken(@Nullable String token) {
        // Null is stored as an empty string, and getAccessToken maps empty back to null, so a
        // cleared token and a missing token read the same.
        prefs.edit().putString(KEY_ACCESS_TOKEN, token != null ? token : "").apply();
    }

    @Nullable
    public String getAccessToken() {
        String v = prefs.getString(KEY_ACCESS_TOKEN, null);
        return (v != null && !v.isEmpty()) ? v : null;
    }

    /** Модули сохраняются как CSV-строка для простоты хранения в prefs. */
    public void saveModules(@Nullable List<String> modules) {
        StringBuilder sb = new StringBuilder();
        if (modules != null) {
            for (String m : modules) {
                // Entries are trimmed, and null or blank ones are skipped. For example, [" a",
                // null, "", "b"] is stored as "a,b". A name that contains a comma reads back as
                // two names.
                if (m == null) continue;
                String trimmed = m.trim();
                if (trimmed.isEmpty()) continue;
                if (sb.length() > 0) sb.append(',');
                sb.append(trimmed);
            }
        }
        prefs.edit().putString(KEY_MODULES, sb.toString()).apply();
    }

    @NonNull
    public List<String> getModules() {
        String raw = prefs.getString(KEY_MODULES, null);
        if (raw == null || raw.isEmpty()) {
            return Collections.emptyList();
        }
        // The LinkedHashSet drops repeats but keeps the first order, so "b,a, b" yields [b, a].
        Set<String> set = new LinkedHashSet<>();
        for (String s : raw.split(",")) {
            String trimmed = s.trim();
            if (!trimmed.isEmpty()) {
                set.add(trimmed);
            }
        }
        return new ArrayList<>(set);
    }

    public boolean hasModule(@Nullable String module) {
        if (module == null || module.isEmpty()) {
            return false;
        }
        // Exact, case-sensitive match. It parses the stored string again on every call.
        return getModules().contains(module);
    }

    /** Полностью очистить данные авторизации ЛК. */
    public void clear() {
        // Removes every key in this file, both the token and the modules.
        prefs.edit().clear().apply();
    }
}
