/*
 * Reads the device serial and verification details from a private SharedPreferences file, treating
 * a missing, empty or "нет данных" value as absent. Every getter reads through getStringOrNull, so
 * callers get either null or a real value. The serial prefers deviceSerial over serial, and the
 * validity date is stored as dd.MM.yyyy and turned into ISO form on request. setDeviceSerial is
 * the class's only writer.
 */
package com.syvador.velograph_ii;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DeviceInfoProvider {
    private static final String PREF_NAME = "POVERKA";
    private static final String KEY_DATE = "date";
    private static final String KEY_DEVICE_SERIAL = "deviceSerial";
    private static final String KEY_SERIAL = "serial";
    private static final String KEY_DOC = "doc";
    private static final String KEY_VALID_UNTIL = "validUntil";     // dd.MM.yyyy
    private static final String NO_DATA = "нет данных";
    private static final SimpleDateFormat DD_MM_YYYY = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
    private static final SimpleDateFormat ISO_DATE = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    private final SharedPreferences prefs;

    public DeviceInfoProvider(Context context) {
        // The application context is used so the provider keeps no reference to the Activity or
        // other context passed in.
        prefs = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /** Возвращает серийный номер: сначала deviceSerial, иначе serial. */
    @Nullable
    public String getSerialNumber() {
        String stored = getStringOrNull(KEY_DEVICE_SERIAL);
        // Falls back to serial only when deviceSerial reads as absent; with only serial "A1"
        // stored, the result is "A1".
        if (stored != null && !stored.isEmpty()) return stored;
        return getStringOrNull(KEY_SERIAL);
    }

    @Nullable
    public String getVerificationDocument() {
        return getStringOrNull(KEY_DOC);
    }

    @Nullable
    public String getVerificationValidUntilRaw() {
        return getStringOrNull(KEY_VALID_UNTIL); // dd.MM.yyyy
    }

    /** Возвращает дату в формате ISO yyyy-MM-dd, либо null. */
    @Nullable
    public String getVerificationValidUntilIso() {
        String raw = getVerificationValidUntilRaw();
        if (raw == null || raw.isEmpty()) return null;
        try {
            // A parse failure throws and is swallowed below, giving null. SimpleDateFormat is
            // lenient by default, so an out-of-range day rolls into the next month instead of
            // failing.
            Date d = DD_MM_YYYY.parse(raw);
            if (d != null) return ISO_DATE.format(d);
        } catch (Exception ignored) {
        }
        return null;
    }

    /** Возвращает строку вида "Документ: ...; Действительно до: dd.MM.yyyy" или null. */
    @Nullable
    public String getVerificationInfo() {
        String doc = getVerificationDocument();
        String validUntil = getVerificationValidUntilRaw();
        boolean hasDoc = doc != null && !doc.isEmpty() && !NO_DATA.equals(doc);
        boolean hasDate = validUntil != null && !validUntil.isEmpty() && !NO_DATA.equals(validUntil);
        // Either part may appear alone, and the "; " separator is added only when both are
        // present.
        if (!hasDoc && !hasDate) return null;
        StringBuilder sb = new StringBuilder();
        if (hasDoc) sb.append("Документ: ").append(doc);
        if (hasDoc && hasDate) sb.append("; ");
        if (hasDate) sb.append("Действительно до: ").append(validUntil);
        return sb.toString();
    }

    /** Возвращает значение по ключу и null, если отсутствует или равно "нет данных". */
    @Nullable
    private String getStringOrNull(String key) {
        String v = prefs.getString(key, null);
        if (v == null || v.isEmpty() || NO_DATA.equals(v)) return null;
        return v;
    }

    /** Сохраняет deviceSerial; null игнорируется. */
    public void setDeviceSerial(@Nullable String serial) {
        // An empty string is still stored, and the getters then read it back as absent.
        if (serial == null) return;
        prefs.edit().putString(KEY_DEVICE_SERIAL, serial).apply();
    }

    // Имя файла настроек и ключ deviceSerial
    public static String prefName() { return PREF_NAME; }
    public static String keyDeviceSerial() { return KEY_DEVICE_SERIAL; }
}
