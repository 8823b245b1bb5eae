package com.syvador.velograph_ii;

/**
 * Класс для передачи данных сессии между Activity.
 * Используется простое хранилище в виде static полей (singleton).
 */
public class TrainerSessionManager {
    /**
     * One shared session per process. It is lost if the process is killed.
     */
    private static TrainerSession currentSession;

    public static void setCurrentSession(TrainerSession session) {
        currentSession = session;
    }

    public static TrainerSession getCurrentSession() {
        return currentSession;
    }

    public static void clearSession() {
        currentSession = null;
    }
}
