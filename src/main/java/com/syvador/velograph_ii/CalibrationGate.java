package com.syvador.velograph_ii;

public final class CalibrationGate
{
    private CalibrationGate()
    {
    }

    /**
     * Хронирование 1-го ворот.
     */
    public static int BegTicks(double ascanRangeMm, double waveform)
    {
        // The cast truncates toward zero. Example: 100 mm with waveform 5900 gives 338.98,
        // returned as 338.
        return (int) (ascanRangeMm * 20_000 / waveform);
    }

    /**
     * Хронирование 2-го ворот.
     */
    public static int LenTicks(double ascanRangeMm, double vel1, double vel2, double freq)
    {
        return (int) (ascanRangeMm * 20_000 * (1.0 / vel1 - 1.0 / vel2) + freq * 20);
    }

    /**
     * Старт 2-го ворот относительно 1-го.
     */
    public static int SecondGatePor(int beg1Ticks)
    {
        // Example: beg1Ticks 100 gives 89 − 5 = 84.
        return (int) (beg1Ticks * 0.89f) - 5;
    }
}
