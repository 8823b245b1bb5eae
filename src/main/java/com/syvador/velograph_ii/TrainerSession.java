package com.syvador.velograph_ii;

/**
 * Mutable holder for one trainer run, filled by other screens and read by the result screen.
 */
public class TrainerSession {
    // Исходные данные сессии
    public String serialNumber;
    public float nominalAngleDeg;         // α_ном, градусы
    public float frequencyMHz;            // F контрольная, МГц
    public String sampleSO2Number;        // номер СО-2
    public String sampleSO3Number;        // номер СО-3

    // Ожидаемые параметры
    public float expectedDelay;           // задержка, мкс
    public float expectedAngle;           // угол ввода α, градусы
    public float expectedFrequency;       // частота F
    public Float expectedArrow;           // стрела h, мм (может быть null)

    // Фактические параметры, полученные в ходе сеанса
    public float actualDelay;             // задержка, мкс
    public float actualAngle;             // угол ввода α, градусы
    public float actualSoundSpeed;        // скорость звука, м/с
    /**
     * 0 doubles as "not measured". The result screen treats any value of 0 or less as absent.
     */
    public float actualArrow;             // стрела, мм (0 если не было)

    // Конфигурация режима (может быть null)
    public TrainerAPI.TrainerConfig config;

    // Временные метки и ID тренажёра (для сохранения попытки)
    public long startTimeMillis;          // время старта сессии (для вычисления длительности)
    public String trainerIdApi;           // ID тренажёра (по умолчанию SO2_SO3)

    /**
     * Resets every field. With config null, the result screen uses its built-in tolerances, and a
     * null trainerIdApi is saved as "SO2_SO3".
     */
    public void clear() {
        serialNumber = null;
        nominalAngleDeg = 0;
        frequencyMHz = 0;
        sampleSO2Number = null;
        sampleSO3Number = null;
        expectedDelay = 0;
        expectedAngle = 0;
        expectedFrequency = 0;
        expectedArrow = null;
        actualDelay = 0;
        actualAngle = 0;
        actualSoundSpeed = 0;
        actualArrow = 0;
        config = null;
        startTimeMillis = 0;
        trainerIdApi = null;
    }

}
