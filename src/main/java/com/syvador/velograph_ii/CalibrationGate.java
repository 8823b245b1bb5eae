package com.syvador.velograph_ii;

public final class CalibrationGate
{
    private CalibrationGate()
    {
    }

    /**
     * Gate start, in 0.1 µs ticks, for the echo from a reflector at pathMm (mm) at speedMs (m/s).
     */
    public static int BegTicks(double pathMm, double speedMs)
    {
        // The cast truncates toward zero. Example: 100 mm at 5900 m/s gives 338.98,
        // returned as 338.
        return (int) (pathMm * 20_000 / speedMs);
    }

    /**
     * Gate length, in ticks after BegTicks(pathMm, maxSpeedMs), that holds the echo from pathMm
     * for any speed from minSpeedMs to maxSpeedMs (m/s) and a prism delay up to prismDelayUs (µs).
     */
    public static int LenTicks(double pathMm, double minSpeedMs, double maxSpeedMs, double prismDelayUs)
    {
        return (int) (pathMm * 20_000 * (1.0 / minSpeedMs - 1.0 / maxSpeedMs) + prismDelayUs * 20);
    }

    /**
     * Second gate's threshold for a target echo level: 0.89 of the level, less 5.
     */
    public static int SecondGatePor(int level)
    {
        // Example: level 100 gives 89 − 5 = 84.
        return (int) (level * 0.89f) - 5;
    }
}
