/*
 * Finds the vertical span of echogram rows that the scenario card covers when it overlaps the
 * Y-axis label column, and stores it in the plotter's axis_y_mask. Attach adds a pre-draw listener
 * on the root. On each pass Refresh maps the card's window position into the plot bitmap
 * (InBitmap), builds a padded Band (Of) and passes it to Sync, which writes it through a Sink and
 * posts a redraw only when it differs from the stored one. When the computation fails, the band
 * becomes null, so no labels are masked. Band.Hides says whether a label, from its top, height and
 * padding, lies strictly inside the band.
 */
package com.syvador.velograph_ii;

import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

//Скрывает подписи оси Y под карточкой сценария
final class ScenAxisLabelMask {

    //Запас полосы в долях межстрочного интервала
    static final float PAD_LINES = 0.5f;
    private static final String TAG = "SCENAXISMASK";

    private ScenAxisLabelMask() {
    }

    //Полоса строк эхограммы, закрытая карточкой, с запасом; null, если карточка не видна
    //или не заходит на подписи оси Y
    static Band Of(boolean visible, boolean shown, int left_in_plot, int top_in_plot,
                   int right_in_plot, int bottom_in_plot, float labelRight, float lineHeight, int plotHeight) {
        // No band when the card is hidden, has no area, or starts at or right of the label
        // column's end.
        if (!visible || !shown || right_in_plot <= left_in_plot
                || bottom_in_plot <= top_in_plot || left_in_plot >= labelRight) {
            return null;
        }
        // A card ending at or left of the plot's left edge covers no labels.
        if (right_in_plot <= 0) {
            return null;
        }
        // Padding is half a line, rounded up; e.g. lineHeight 25 gives pad 13.
        int pad = (int) Math.ceil(PAD_LINES * Math.max(0f, lineHeight));

        // E.g. card rows 100 to 200 with pad 13 give the band [87, 213].
        Band band = new Band(top_in_plot - pad, bottom_in_plot + pad);
        // A band lying fully above or below the plot hides nothing.
        if (band.bottom <= 0 || band.top >= plotHeight) {
            return null;
        }
        return band;
    }

    //Записывает полосу, если она изменилась, и перерисовывает эхограмму
    static boolean Sync(Sink sink, Band fresh) {
        Band old = sink.Current();
        // Null-aware comparison: an unchanged band returns at once, so the per-frame pre-draw
        // calls redraw only when the mask really moves.
        if (old == null ? fresh == null : old.equals(fresh)) {
            return false;
        }
        // The band is stored before the redraw is queued, so that redraw reads the new mask.
        sink.Set(fresh);
        sink.Redraw();
        return true;
    }



    //Пересчитывает маску перед каждой отрисовкой корневого слоя
    static void Attach(final VelographII_act act, final View root) {

        if (act == null || root == null) return;
        try {
            final View card = act.findViewById(R.id.text_scen_info);
            final View plot = act.findViewById(R.id.ehogram);
            if (card == null || plot == null) {
                return;
            }
            // Looks the plotter up on every call rather than holding one, and does nothing if
            // there is none.
            final Sink sink = new Sink() {
                @Override
                public Band Current() {
                    EhogrammPlotter ep = act.GetEhoPlotterForSim();
                    return ep == null ? null : ep.axis_y_mask;
                }

                @Override
                public void Set(Band band) {
                    EhogrammPlotter ep = act.GetEhoPlotterForSim();
                    if (ep != null) {
                        ep.axis_y_mask = band;
                    }
                }

                @Override
                public void Redraw() {
                    // Posted so the echogram is redrawn after the current pre-draw pass instead of
                    // during it.
                    root.post(new Runnable() {
                        @Override
                        public void run() {
                            act.RedrawEhogramNow();
                        }
                    });
                }
            };
            root.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            Refresh(act, card, plot, sink);
                            // Returning true lets the current frame draw.
                            return true;
                        }
                    });
        } catch (Throwable e) {
            Log.w(TAG, "маска подписей оси Y не подключилась: " + e);
        }
    }

    //Пересчитывает полосу и передает ее графику
    static void Refresh(VelographII_act act, View card, View plot, Sink sink) {
        Band now = null;
        try {
            now = Live(act, card, plot);
        } catch (Throwable e) {
            Log.w(TAG, "полоса не посчиталась, подписи оси Y все: " + e);
            // On failure the mask is cleared, so every Y-axis label is drawn.
            now = null;
        }
        try {
            Sync(sink, now);
        } catch (Throwable e) {
            Log.w(TAG, "полоса не записалась: " + e);
        }
    }

    //Строки эхограммы, которые сейчас закрыты карточкой сценария
    static Band Live(VelographII_act act, View card, View plot) {
        EhogramProperties osc = act.OscProp;
        // No band while the plot is not shown or not measured.
        if (osc == null || !plot.isShown() || plot.getHeight() <= 0) {
            return null;
        }
        int[] card_xy = new int[2];
        int[] plot_xy = new int[2];
        card.getLocationInWindow(card_xy);
        plot.getLocationInWindow(plot_xy);
        int[] rel = InBitmap(card_xy[0], card_xy[1], card.getWidth(), card.getHeight(),
                plot_xy[0], plot_xy[1], plot.getPaddingLeft(), plot.getPaddingTop());
        // Same column end as ScenAxisClearance uses, so the mask and the button inset agree on
        // where the labels stop.
        float labelRight = ScenAxisClearance.ColumnRight(osc.frame_width,
                osc.TextColor.measureText(ScenAxisClearance.PERCENT),
                osc.TextColor.measureText(ScenAxisClearance.WIDEST_LABEL));
        return Of(card.isAttachedToWindow(), card.isShown(),
                rel[0], rel[1], rel[2], rel[3],
                labelRight, osc.TextColor.getFontSpacing(), plot.getHeight());
    }

    //Границы карточки (левая, верхняя, правая, нижняя) в координатах изображения эхограммы
    static int[] InBitmap(int card_left, int card_top, int card_width, int card_height,
                          int plot_left, int plot_top, int plot_pad_left, int plot_pad_top) {
        // E.g. card at (300, 150), size 80 by 40, plot at (100, 100) with padding (10, 5) give
        // [190, 45, 270, 85].
        int dx = card_left - (plot_left + plot_pad_left);
        int dy = card_top - (plot_top + plot_pad_top);
        return new int[]{dx, dy, dx + card_width, dy + card_height};
    }

    /**
     * The three operations Sync needs, kept apart from the views so the band logic runs without
     * them.
     */
    interface Sink {

        Band Current();

        void Set(Band band);

        void Redraw();
    }

    //Полоса строк, где подписи оси Y не рисуются
    static final class Band {

        final int top;
        final int bottom;

        Band(int top, int bottom) {
            this.top = top;
            this.bottom = bottom;
        }

        boolean Hides(float top_label_in_plot, float label_height, float pad_y) {
            // Strict bounds: e.g. band [87, 213] hides a label at top 100 with height 20 and pad 4
            // (104 > 87, 120 < 213), but not one touching either edge.
            float top = top_label_in_plot + pad_y;
            float bottom = top_label_in_plot + label_height;
            return top > this.top && bottom < this.bottom;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Band)) {
                return false;
            }
            Band b = (Band) other;
            return b.top == top && b.bottom == bottom;
        }

        @Override
        public int hashCode() {
            // Built from the same two fields as equals, so equal bands hash alike.
            return top * 31 + bottom;
        }

        @Override
        public String toString() {
            return "[" + top + ", " + bottom + "]";
        }
    }
}
