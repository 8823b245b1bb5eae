package com.syvador.velograph_ii.lk;

import java.util.ArrayList;
import java.util.List;

/**
 * Уведомление об автоматическом выходе из ЛК (при ответе 401).
 */
public final class LkLogoutNotifier {

    public interface OnLogoutListener {
        void onLkLogout();
    }

    /**
     * Listeners are held until removed. addListener ignores null and duplicates.
     */
    private static final List<OnLogoutListener> listeners = new ArrayList<>();
    /** Чтобы не вызывать onLkLogout несколько раз подряд при пачке 401 от разных запросов. */
    private static volatile boolean loggedOut;

    public static void addListener(OnLogoutListener listener) {
        synchronized (listeners) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public static void removeListener(OnLogoutListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /** Вызвать при успешном входе, чтобы следующий 401 снова показал уведомление. */
    public static void resetLoggedOut() {
        loggedOut = false;
    }

    /** Вызывается из LkClient при ответе 401 (токен устарел или неверный). */
    public static void notifyLogout() {
        List<OnLogoutListener> copy;
        synchronized (listeners) {
            // Only the first 401 after resetLoggedOut notifies. Later ones are dropped until the next
            // successful login.
            if (loggedOut) return;
            loggedOut = true;
            // The loop iterates a copy so a listener may remove itself during the callback. An
            // exception from one listener does not stop the others.
            copy = new ArrayList<>(listeners);
        }
        for (OnLogoutListener l : copy) {
            try {
                l.onLkLogout();
            } catch (Exception ignored) {
            }
        }
    }
}
