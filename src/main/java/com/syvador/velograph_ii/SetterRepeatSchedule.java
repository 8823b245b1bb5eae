package com.syvador.velograph_ii;

/**
 * Ускоряющийся автоповтор клика при удержании кнопки.
 */
final class SetterRepeatSchedule {

    /** Пауза до первого повтора после {@code onDown}. */
    static final long FIRST_REPEAT_DELAY_MS = 400;

    /**
     * Ступени: для повтора с индексом {@code n} (второй клик → n=2) применяется интервал {@link #STAGE_INTERVAL_MS}[k],
     * если {@code n <= STAGE_LAST_REPEAT[k]}. После последней ступени — {@link #MIN_INTERVAL_MS}.
     */
    static final int[] STAGE_LAST_REPEAT = {4, 10, 20};
    /** Интервалы: ~250 мс сразу после первого повтора, затем до {@link #MIN_INTERVAL_MS}. */
    static final long[] STAGE_INTERVAL_MS = {250, 150,90};

    /** Минимальная пауза между авто-повторами (макс. частота кликов). */
    static final long MIN_INTERVAL_MS = 50;

    private SetterRepeatSchedule() {
    }

    /** Пауза до планирования следующего повтора с номером {@code completedRepeatCount} (1 = первый после {@code onDown}). */
    static long DelayBeforeRepeat(int completedRepeatCount) {
        if (completedRepeatCount <= 1) {
            return FIRST_REPEAT_DELAY_MS;
        }
        for (int s = 0; s < STAGE_LAST_REPEAT.length; s++) {
            if (completedRepeatCount <= STAGE_LAST_REPEAT[s]) {
                return Math.max(MIN_INTERVAL_MS, STAGE_INTERVAL_MS[s]);
            }
        }
        return MIN_INTERVAL_MS;
    }

    /**
     * Сколько раз сработает onClick при удержании {@code holdMs} с момента {@code onDown}:
     * первый сразу + все повторы, время которых меньше {@code holdMs}.
     */
    static int StepsForHold(long holdMs) {
        int steps = 1;
        long t = 0;
        int n = 1;
        while (true) {
            t += DelayBeforeRepeat(n);
            if (t >= holdMs) {
                break;
            }
            steps++;
            n++;
        }
        return steps;
    }

    /**
     * Указатель ушёл за границы с запасом {@code padPx} — остановить автоповтор (release).
     */
    static boolean IsOutsideButton(float x, float y, int width, int height, float padPx) {
        // Right and bottom use >= because width and height are exclusive bounds.
        return x < -padPx || y < -padPx || x >= width + padPx || y >= height + padPx;
    }
}
