/*
 * Converts a gain curve between two device parameter shapes: par_vrch_t with up to 8 points (time,
 * kus) and par_ark_t with up to 128 points (time, ark_us, ark_val). Each direction bounds the
 * source count, maps each point's time and gain into the target's ranges, writes the new count
 * into the target and returns a ConversionResult so the caller can tell whether points were
 * dropped.
 */
package com.syvador.velograph_ii;

public final class CurveConversionHelper {

    private CurveConversionHelper() {
    }

    /**
     * A null curve counts as 0 points; otherwise num_p is bounded to 0..8 before it is used as a
     * loop limit.
     */
    static int getVrchPointCount(DeviceParams.par_vrch_t vrch) {
        if (vrch == null) {
            return 0;
        }
        return Math.max(0, Math.min(vrch.num_p, 8));
    }

    /**
     * Same rule for the larger curve: null gives 0, otherwise num_p is bounded to 0..128.
     */
    static int getArkPointCount(DeviceParams.par_ark_t ark) {
        if (ark == null) {
            return 0;
        }
        return Math.max(0, Math.min(ark.num_p, 128));
    }

    static ConversionResult convertVrchToArk(DeviceParams.par_vrch_t vrch,
                                             DeviceParams.par_ark_t ark,
                                             int offset) {
        int sourcePoints = getVrchPointCount(vrch);
        int targetPoints = Math.min(sourcePoints, 128);
        boolean trimmed = sourcePoints > targetPoints;

        for (int i = 0; i < targetPoints; i++) {
            // The 0xFFFF mask reads each entry as an unsigned 16-bit value.
            int vrchTime = ((int) vrch.time[i] & 0xFFFF);
            int kusValue = ((int) vrch.kus[i] & 0xFFFF);

            // Time mapping is (time + 4) * 10, kept within 0..10500; for example 96 becomes 1000.
            // convertArkToVrch applies the inverse.
            int arkTime = (vrchTime + 4) * 10;
            if (arkTime < 0) {
                arkTime = 0;
            }
            if (arkTime > 10500) {
                arkTime = 10500;
            }

            // Gain is shifted by offset and clamped to 0..84; for example kus 80 with offset 10
            // gives 84.
            int arkUs = clamp(kusValue + offset,
                    0,
                    84);

            ark.time[i] = (char) arkTime;
            ark.ark_us[i] = (char) arkUs;
            // Every transferred point gets amplitude 0xFF, which convertArkToVrch reads as no
            // extra term, since 20*log10(255/255) is 0.
            ark.ark_val[i] = 0xFF;
        }

        // After filling, curr_p, curr_lev and ark_area_on are reset to 0.
        ark.num_p = (char) targetPoints;
        ark.curr_p = 0;
        ark.curr_lev = 0;
        ark.ark_area_on = 0;

        return new ConversionResult(sourcePoints, targetPoints, trimmed);
    }

    static ConversionResult convertArkToVrch(DeviceParams.par_ark_t ark,
                                             DeviceParams.par_vrch_t vrch,
                                             int offset) {
        int sourcePoints = getArkPointCount(ark);
        int targetPoints = Math.min(sourcePoints, 8);
        boolean trimmed = sourcePoints > targetPoints;

        for (int i = 0; i < targetPoints; i++) {
            int arkTime = ((int) ark.time[i] & 0xFFFF);
            int arkAmplValue = ((int) ark.ark_val[i] & 0xFFFF);
            int arkUsValue = ((int) ark.ark_us[i] & 0xFFFF);

            // An amplitude of 0 would make 255/amplitude infinite in the log below, so it is
            // raised to 1.
            if (arkAmplValue <= 0) {
                arkAmplValue = 1;
            }

            double kusDouble;
            // The first point takes ark_us minus offset directly; later points add
            // 20*log10(255/amplitude). Example: ark_us 50, offset 10, amplitude 127 gives 40 +
            // 6.06 = 46.06, rounded to 46.
            if (i == 0) {
                kusDouble = arkUsValue - offset;
            } else {
                kusDouble = (arkUsValue - offset)
                        + 20.0 * Math.log10(255.0 / arkAmplValue);
            }

            int kusValue = clamp((int) Math.round(kusDouble), 0, 84);
            // Inverse of the forward time map: divide by 10, round, subtract 4, then keep within
            // 0..10500; for example 1000 gives 96.
            int vrchTime = (int) Math.round(arkTime / 10.0) - 4;
            if (vrchTime < 0) {
                vrchTime = 0;
            }
            if (vrchTime > 10500) {
                vrchTime = 10500;
            }

            vrch.time[i] = (char) vrchTime;
            vrch.kus[i] = (char) kusValue;
        }

        // targetPoints is at most 8 here, so the byte cast keeps its value.
        vrch.num_p = (byte) targetPoints;
        return new ConversionResult(sourcePoints, targetPoints, trimmed);
    }

    private static int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * sourceCount is the bounded source count, transferredCount the points written, and trimmed is
     * true when the source held more than the target accepts; for example 20 points into
     * par_vrch_t gives 20, 8, true.
     */
    static final class ConversionResult {
        final int sourceCount;
        final int transferredCount;
        final boolean trimmed;

        ConversionResult(int sourceCount, int transferredCount, boolean trimmed) {
            this.sourceCount = sourceCount;
            this.transferredCount = transferredCount;
            this.trimmed = trimmed;
        }
    }
}
