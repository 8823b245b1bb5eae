package com.syvador.velograph_ii;

import android.content.Context;

import com.syvador.velograph_ii.lk.LkTokenStorage;

/**
 * Resolves the bearer token presented in the read request headers.
 *
 * <p>Sources, in priority order:</p>
 * <ol>
 *   <li>{@code candidate} - an attestation session is active and a candidate token
 *       is stored.</li>
 *   <li>{@code lk} - a mobile LK access token.</li>
 *   <li>{@code device} - a device token (only when a serial is known).</li>
 *   <li>{@code none} - no credential.</li>
 * </ol>
 *
 * <p>The device serial is resolved regardless of the token source
 * - see {@link DeviceInfoProvider#getSerialNumber()}.</p>
 */
public final class MobileReadCredential {

    public static final String SOURCE_NONE = "none";
    public static final String SOURCE_DEVICE = "device";
    public static final String SOURCE_LK = "lk";
    public static final String SOURCE_CANDIDATE = "candidate";

    /**
     * Preferences file and key where the attestation flow keeps the candidate token.
     */
    private static final String CANDIDATE_PREFS = "KssAttestationAuth";
    private static final String CANDIDATE_KEY_TOKEN = "token";

    private final String token;
    private final String source;
    private final String deviceSerial;

    private MobileReadCredential(String token, String source, String deviceSerial) {
        this.token = token;
        this.source = source;
        this.deviceSerial = deviceSerial;
    }

    public String getToken() {
        return token;
    }

    public String getSource() {
        return source;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public boolean hasToken() {
        return token != null && !token.isEmpty();
    }

    /**
     * Never returns null. A null context or a simulator build gives SOURCE_NONE with no serial.
     */
    public static MobileReadCredential resolve(Context context) {
        if (context == null) {
            return new MobileReadCredential(null, SOURCE_NONE, null);
        }
        // Simulator builds send neither a credential nor a serial.
        if (ConnectionSourceFactory.IsSimulatorBuild()) {
            return new MobileReadCredential(null, SOURCE_NONE, null);
        }
        final Context app = context.getApplicationContext();
        // The serial is resolved before any token lookup, so every later result carries it,
        // whatever the token source. If sanitizing strips every character, the serial is null and
        // the device token is never tried.
        final String serial = sanitizeHeaderValue(resolveSerial(app));
        final String candidate = candidateToken(app);
        // candidateToken returns non-null only for a started session with a non-empty stored
        // token.
        if (candidate != null) {
            return new MobileReadCredential(candidate, SOURCE_CANDIDATE, serial);
        }
        final String lk = lkToken(app);
        // Only null moves on to the next source; the LK value is used as returned.
        if (lk != null) {
            return new MobileReadCredential(lk, SOURCE_LK, serial);
        }
        // A device token is sent only alongside a known serial.
        if (serial != null) {
            final String dts = deviceToken(app);
            if (dts != null) {
                return new MobileReadCredential(dts, SOURCE_DEVICE, serial);
            }
        }
        return new MobileReadCredential(null, SOURCE_NONE, serial);
    }

    /**
     * Same resolved serial, no token.
     */
    public MobileReadCredential withoutToken() {
        return new MobileReadCredential(null, SOURCE_NONE, deviceSerial);
    }

    private static String candidateToken(Context context) {
        // Any exception from a storage lookup counts as "no token" and lets resolution fall
        // through to the next source.
        try {
            if (!new AttestationActiveSessionStorage(context).isStarted()) {
                return null;
            }
            final String token = context.getSharedPreferences(CANDIDATE_PREFS, Context.MODE_PRIVATE)
                    .getString(CANDIDATE_KEY_TOKEN, null);
            if (token != null && !token.isEmpty()) {
                return token;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private static String lkToken(Context context) {
        try {
            return new LkTokenStorage(context).getAccessToken();
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String deviceToken(Context context) {
        try {
            return new DeviceTokenStorage(context).getToken();
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String resolveSerial(Context context) {
        try {
            final String serial = new DeviceInfoProvider(context).getSerialNumber();
            if (serial != null && !serial.isEmpty()) {
                return serial;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Makes the value safe for an HTTP header field: only the characters [A-Za-z0-9._-] are
     * kept; null if nothing remains.
     */
    private static String sanitizeHeaderValue(String value) {
        // Example: "AB 12/x" becomes "AB12x". Spaces, slashes and non-ASCII letters are dropped.
        if (value == null) {
            return null;
        }
        final StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            final char ch = value.charAt(i);
            if ((ch >= 'a' && ch <= 'z')
                    || (ch >= 'A' && ch <= 'Z')
                    || (ch >= '0' && ch <= '9')
                    || ch == '.' || ch == '_' || ch == '-') {
                out.append(ch);
            }
        }
        return out.length() > 0 ? out.toString() : null;
    }
}
