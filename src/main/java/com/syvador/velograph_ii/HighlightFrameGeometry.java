package com.syvador.velograph_ii;

// Геометрия рамки подсветки без зависимостей от Android.
// Прямоугольники задаются как int[] {left, top, right, bottom}.

final class HighlightFrameGeometry {
    private HighlightFrameGeometry() {}

    /**
     * One direction takes 1500 ms. With REVERSE, a full bright-dim-bright cycle takes 3000 ms.
     */
    static final long PULSE_MS = 1500L;

    static final float PULSE_FROM_ALPHA = 1f;
    static final float PULSE_TO_ALPHA = 0.3f;

    // Толщина обводки в dp.
    static final int STROKE_DP = 4;

    // Что сделать с пульсом: ничего, снять или вернуть.
    static final int PULSE_KEEP = 0;
    static final int PULSE_SUSPEND = 1;
    static final int PULSE_RESUME = 2;

    // Индекс группы, в которой рамка видна целиком; если такой нет, то группы
    // с наибольшей видимой площадью рамки; -1, если групп нет.
    // clips[i] == null значит, что группа не обрезает рамку.
    static int PickHost(int[][] hosts, int[][] clips, int stroke_px)
    {
        int best = -1;
        long best_area = -1;

        for (int i = 0; i < hosts.length; i++)
        {
            int[] frame = Outset(hosts[i], stroke_px);

            // The first group that fully contains the frame wins, so groups nearer the view are
            // preferred.
            if (Contains(clips[i], frame)) return i;

            long area = Area(Clamp(frame, clips[i]));
            // Strict > keeps the earlier index on ties. An area of 0 still beats -1, so any
            // non-empty chain returns an index.
            if (area > best_area)
            {
                best_area = area;
                best = i;
            }
        }

        return best;
    }

    // Рамка вокруг хоста, обрезанная по видимой части.
    static int[] FrameBounds(int[] host, int[] clip, int stroke_px)
    {
        return Clamp(Outset(host, stroke_px), clip);
    }

    // Обрезает clip по экрану, переведённому в координаты группы сдвигом shift.
    static int[] VisibleIn(int[] clip, int[] screen, int shift_x, int shift_y)
    {
        // For example, screen {0, 80, 1080, 2250} with shift (0, -500) becomes {0, 580, 1080,
        // 2750} in group coordinates.
        return Clamp(
                clip,
                new int[] {
                    screen[0] - shift_x, screen[1] - shift_y,
                    screen[2] - shift_x, screen[3] - shift_y});
    }

    // Невидимый view с пульсом: пульс снять. Видимый без пульса, но со
    // снятым ранее: вернуть.
    static int PulseAction(boolean visible, boolean was_pulsing, boolean suspended_now)
    {
        if (!visible)
        {
            return was_pulsing ? PULSE_SUSPEND : PULSE_KEEP;
        }

        if (suspended_now && !was_pulsing) return PULSE_RESUME;

        return PULSE_KEEP;
    }

    static int[] Outset(int[] rect, int by)
    {
        return new int[] { rect[0] - by, rect[1] - by, rect[2] + by, rect[3] + by };
    }

    static boolean Contains(int[] outer, int[] inner)
    {
        return (outer == null) ||
                ((outer[0] <= inner[0]) && (outer[1] <= inner[1]) &&
                (inner[2] <= outer[2]) && (inner[3] <= outer[3]));
    }

    static int[] Clamp(int[] rect, int[] clip)
    {
        // With no clip, a copy is returned, so callers never share the input array.
        if (clip == null) return rect.clone();

        return new int[] {
                Math.max(rect[0], clip[0]), Math.max(rect[1], clip[1]),
                Math.min(rect[2], clip[2]), Math.min(rect[3], clip[3]) };
    }

    static long Area(int[] rect)
    {
        // Subtraction is done in long to avoid int overflow. A clamp with no overlap gives a width
        // or height of 0 or less, and therefore an area of 0.
        long width = (long) rect[2] - rect[0];
        long height = (long) rect[3] - rect[1];

        if ((width <= 0) || (height <= 0)) return 0;

        return width * height;
    }
}
