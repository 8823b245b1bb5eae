package com.syvador.velograph_ii;

/**
 * Расчёт угла ввода alpha (десятые градуса) из дистанции и геометрии преобразователя:
 * cos_alpha = path_at_zero / (distance + diameter/2).
 */
public final class CalibrationAngleHelper
{
    public static final int ANGLE_SAMPLE_SO2_44 = 1;
    public static final int ANGLE_SAMPLE_SO2_15 = 2;
    public static final int ANGLE_SAMPLE_V2 = 3;

    public static final int ANGLE_SAMPLE_EMPTY = 0;

    public enum AngleComputeStatus
    {
        OK,
        /** Недопустимые входные данные или дистанция */
        BAD_DISTANCE,
        /** cos_alpha вне (0,1] */
        BAD_GEOMETRY
    }

    private CalibrationAngleHelper()
    {
    }

    /**
     * Дистанция до отражателя (мм).
     */
    public static double currDistanceMm(int u_init, int odo_step, int freq)
    {
        // Example: u_init 16000, odo_step 2000 and freq 1000 give (100 − 20) × 1000 × 0.001 = 80
        // mm. A large odo_step makes the result negative, which computeAlphaTenths rejects.
        return (u_init * 0.00625 - odo_step * 0.01) * freq * 0.001;
    }

    /**
     * @param path_at_zero_mm расстояние, соответствующее alpha=0 (мм)
     * @return статус расчёта; при OK угол в десятых градуса записан в dest[0]
     */
    public static AngleComputeStatus computeAlphaTenths(
        int u_init,
        int odo_step,
        int freq,
        double path_at_zero_mm,
        double probe_diameter_mm,
        int sample_id,
        int[] dest)
    {
        // A missing output slot is reported as BAD_DISTANCE, since there is no separate status for
        // it.
        if(dest == null || dest.length < 1)
            return AngleComputeStatus.BAD_DISTANCE;

        if(u_init <= 0 || freq <= 0 || path_at_zero_mm <= 0 || probe_diameter_mm <= 0)
            return AngleComputeStatus.BAD_DISTANCE;

        double path_mm = currDistanceMm(u_init, odo_step, freq);
        if(!Double.isFinite(path_mm) || path_mm < 0.0)
            return AngleComputeStatus.BAD_DISTANCE;

        double step_mm = path_mm + probe_diameter_mm / 2.0;
        if(!Double.isFinite(step_mm) || step_mm <= 0.0)
            return AngleComputeStatus.BAD_DISTANCE;

        // Для образца V2 угол рассчитывается всегда, для остальных при превышении пути угол равен 0
        if(sample_id != ANGLE_SAMPLE_V2 && path_at_zero_mm >= step_mm)
        {
            // For non-V2 samples, a step no longer than path_at_zero yields 0. A V2 sample with
            // cos_alpha above 1 falls through to BAD_GEOMETRY instead.
            dest[0] = 0;
            return AngleComputeStatus.OK;
        }

        double cos_alpha = path_at_zero_mm / step_mm;
        if(cos_alpha <= 0.0 || cos_alpha > 1.0)
            return AngleComputeStatus.BAD_GEOMETRY;

        double alpha_deg = Math.acos(cos_alpha) * 180.0 / Math.PI;
        // Example: path_at_zero 50 mm and step 100 mm give cos 0.5, which is 60 degrees, stored as
        // 600.
        dest[0] = (int) Math.round(alpha_deg * 10.0);
        return AngleComputeStatus.OK;
    }
}
