/*
 * Draws a pulsing highlight frame around chosen views, keeping one Frame per view in an
 * insertion-ordered map. Show adds a view and registers a single pre-draw listener on the decor
 * view. Before every draw, Track computes the visible screen area once, then Place handles each
 * frame: it syncs the view's pulse, drops the frame from its overlay while the view is not shown,
 * and picks the parent group whose overlay holds it via HighlightFrameGeometry. Place then moves
 * the drawable into that group's overlay and updates its bounds and alpha. Hide and HideAll detach
 * frames and remove the listener once none are left.
 */
package com.syvador.velograph_ii;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

// Рамка подсветки вокруг View, рисуется драуэблом R.drawable.menu_tab_highlight
// в оверлее одной из родительских групп и пересчитывается перед каждой прорисовкой.
final class HighlightFrame {
    /**
     * PulseAlpha follows only this Pulse type. A view therefore has to run this animation for its
     * frame's alpha to pulse.
     */
    static Animation NewPulse()
    {
        return new Pulse();
    }

    private static final class Frame {
        final View view;
        final Drawable drawable;
        // Группа, в оверлей которой сейчас добавлена рамка, или null.
        ViewGroup host;

        // Пульс, снятый с невидимого view до его возврата.
        Animation suspended;

        Frame(View view, Drawable drawable)
        {
            this.view = view;
            this.drawable = drawable;
            host = null;
            suspended = null;
        }
    }

    // Пульс прозрачности 1.0 -> 0.3 и обратно; запоминает текущую альфу для рамки.
    private static final class Pulse extends AlphaAnimation {
        /**
         * Starts at the "from" alpha, so a read before the first transformation gives full
         * opacity.
         */
        private float alpha = HighlightFrameGeometry.PULSE_FROM_ALPHA;

        Pulse()
        {
            super(HighlightFrameGeometry.PULSE_FROM_ALPHA,
                  HighlightFrameGeometry.PULSE_TO_ALPHA);

            setDuration(HighlightFrameGeometry.PULSE_MS);
            setInterpolator(new AccelerateDecelerateInterpolator());
            setRepeatCount(Animation.INFINITE);
            setRepeatMode(Animation.REVERSE);
        }

        @Override
        protected void applyTransformation(
                float interpolated_time,
                Transformation transformation)
        {
            super.applyTransformation(interpolated_time, transformation);
            // Saved after the superclass computes it, and read by PulseAlpha on the next pre-draw
            // pass.
            alpha = transformation.getAlpha();
        }
    }

    private final Activity act;
    private final int stroke;
    /**
     * Keyed by the highlighted view, so a second Show for the same view is ignored.
     */
    private final Map<View, Frame> frames = new LinkedHashMap<>();

    /**
     * Scratch objects reused on every pass, which holds only while all calls stay on one thread.
     */
    private final Rect tmp = new Rect();
    private final int[] loc = new int[2];
    /**
     * Keeps the pre-draw listener registered at most once and lets StopTracking remove it once.
     */
    private boolean tracking = false;

    // Перед каждой прорисовкой пересчитываем положение рамок.
    private final ViewTreeObserver.OnPreDrawListener tracker = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw()
        {
            Track();
            // Returning true lets the pending draw go ahead with the updated bounds.
            return true;
        }
    };

    HighlightFrame(Activity act)
    {
        this.act = act;
        // Stroke in pixels = 4 dp × density. For example, a density of 2.75 gives 11.
        stroke = Math.round(HighlightFrameGeometry.STROKE_DP *
                act.getResources().getDisplayMetrics().density);
    }

    void Show(View view)
    {
        if (view == null) return;
        if (frames.containsKey(view)) return;

        Drawable drawable = act.getDrawable(R.drawable.menu_tab_highlight);
        if (drawable == null) return;

        // mutate() gives this frame its own drawable state, so its bounds and alpha do not leak
        // into other drawables loaded from the same resource.
        frames.put(view, new Frame(view, drawable.mutate()));

        if (!tracking)
        {
            act.getWindow().getDecorView().getViewTreeObserver()
                    .addOnPreDrawListener(tracker);

            tracking = true;
        }

        // Places the frame at once rather than waiting for the next pre-draw. The invalidate then
        // asks for a draw.
        Track();

        view.invalidate();
    }

    void Hide(View view)
    {
        Frame frame = frames.remove(view);
        if (frame != null) Detach(frame);

        // The listener stays registered while any frame remains.
        if (frames.isEmpty()) StopTracking();
    }

    void HideAll()
    {
        for (Frame frame : frames.values()) Detach(frame);
        frames.clear();

        StopTracking();
    }

    int Count()
    {
        return frames.size();
    }

    private void StopTracking()
    {
        if (!tracking) return;

        ViewTreeObserver observer =
                act.getWindow().getDecorView().getViewTreeObserver();

        // Снимать слушателя можно только с живого наблюдателя.
        if (observer.isAlive()) observer.removeOnPreDrawListener(tracker);
        // Cleared even when the observer is no longer alive, so the next Show registers afresh.
        tracking = false;
    }

    private static void Detach(Frame frame)
    {
        // A null host means the drawable is in no overlay, so there is nothing to remove.
        if (frame.host != null)
        {
            frame.host.getOverlay().remove(frame.drawable);
            frame.host = null;
        }
    }

    private void Track()
    {
        // Computed once per pass and shared by all frames. It may be null, and then groups are not
        // clipped to the screen.
        int[] screen = VisibleOnScreen();

        for (Frame frame : frames.values()) Place(frame, screen);
    }

    // Часть окна на экране без системных панелей; null, если окно ещё не готово.
    private int[] VisibleOnScreen()
    {
        View decor = act.getWindow().getDecorView();

        WindowInsets insets = decor.getRootWindowInsets();
        if ((insets == null) || (decor.getWidth() <= 0) || (decor.getHeight() <= 0)) return null;

        decor.getLocationOnScreen(loc);

        // For example, a decor view at (0, 0) sized 1080×2400 with a top inset of 80 and a bottom
        // inset of 130 gives {0, 80, 1080, 2270}.
        return new int[] {
                loc[0] + insets.getSystemWindowInsetLeft(),
                loc[1] + insets.getSystemWindowInsetTop(),
                loc[0] + decor.getWidth() - insets.getSystemWindowInsetRight(),
                loc[1] + decor.getHeight() - insets.getSystemWindowInsetBottom() };
    }

    private void Place(Frame frame, int[] screen)
    {
        View view = frame.view;
        // Runs before the visibility check, so a hidden view's pulse is still suspended.
        SyncPulse(frame);

        // The frame stays in the map, so it returns once the view is shown again.
        if (!view.isAttachedToWindow() || !view.isShown() ||
                (view.getWidth() <= 0) || (view.getHeight() <= 0))
        {
            Detach(frame);
            return;
        }

        // Родительские группы вверх до первого скроллера включительно.
        ArrayList<ViewGroup> chain = new ArrayList<>();
        // Ordered from the nearest parent outward. PickHost prefers the earliest group that fits,
        // so the frame sits as close to the view as possible.
        for (ViewParent p = view.getParent(); p instanceof ViewGroup; p = p.getParent())
        {
            ViewGroup group = (ViewGroup) p;
            chain.add(group);

            if (IsScroller(group)) break;
        }

        int count = chain.size();
        int[][] host_rects = new int[count][];
        int[][] clip_rects = new int[count][];

        for (int i = 0; i < count; i++)
        {
            ViewGroup group = chain.get(i);

            // Видимая часть view в координатах группы.
            tmp.set(view.getScrollX(), view.getScrollY(),
                    view.getScrollX() + view.getWidth(),
                    view.getScrollY() + view.getHeight());
            group.offsetDescendantRectToMyCoords(view, tmp);

            host_rects[i] = new int[] { tmp.left, tmp.top, tmp.right, tmp.bottom };

            // У скроллера обрезки нет, у обычной группы это её видимая область,
            // дополнительно обрезанная по экрану.
            clip_rects[i] = IsScroller(group) ? null :
                    new int[] { group.getScrollX(), group.getScrollY(),
                                group.getScrollX() + group.getWidth(),
                                group.getScrollY() + group.getHeight() };

            if (clip_rects[i] != null && screen != null)
            {
                group.getLocationOnScreen(loc);

                // Screen bounds are moved into the group's content coordinates. A group at screen
                // x = 100 with scrollX 0 turns screen left 0 into -100.
                clip_rects[i] = HighlightFrameGeometry.VisibleIn(
                        clip_rects[i], screen,
                        loc[0] - group.getScrollX(),
                        loc[1] - group.getScrollY());
            }
        }

        // Returns the first group whose clip holds the whole outset rectangle, otherwise the group
        // with the largest visible area. It returns -1 only when the chain is empty.
        int picked = HighlightFrameGeometry.PickHost(host_rects, clip_rects, stroke);
        if (picked < 0)
        {
            // Групп нет, сажать рамку некуда.
            Detach(frame);
            return;
        }

        ViewGroup host = chain.get(picked);
        // The drawable leaves its old overlay before joining the new one, so it is never in two
        // overlays at once.
        if (frame.host != host)
        {
            Detach(frame);
            host.getOverlay().add(frame.drawable);
            frame.host = host;
        }

        int[] bounds = HighlightFrameGeometry.FrameBounds(
                host_rects[picked], clip_rects[picked], stroke);

        Rect current = frame.drawable.getBounds();
        // Bounds are set and invalidated only on change, avoiding a redraw request on every
        // pre-draw pass.
        if ((current.left != bounds[0]) || (current.top != bounds[1]) ||
                (current.right != bounds[2]) || (current.bottom != bounds[3]))
        {
            frame.drawable.setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
            frame.drawable.invalidateSelf();
        }

        // Альфа рамки идёт за пульсом view.
        int alpha = PulseAlpha(view);
        // For example, a pulse alpha of 0.3 gives round(76.5) = 77.
        if (frame.drawable.getAlpha() != alpha) frame.drawable.setAlpha(alpha);
    }

    // Пульс невидимого view снимаем и возвращаем, когда view снова видим.
    private static void SyncPulse(Frame frame)
    {
        View view = frame.view;

        Animation animation = view.getAnimation();
        // Suspend when the view is not VISIBLE but still pulses. Resume when it is visible, not
        // pulsing, and a pulse is stored. Otherwise keep.
        int action = HighlightFrameGeometry.PulseAction(view.getVisibility() == View.VISIBLE,
                animation instanceof Pulse,
                frame.suspended != null);

        if (action == HighlightFrameGeometry.PULSE_SUSPEND)
        {
            frame.suspended = animation;
            view.setAnimation(null);

            ViewParent parent = view.getParent();
            // The parent is invalidated so that the area the view covers is redrawn once the pulse
            // is cleared.
            if (parent instanceof View) ((View) parent).invalidate();
        }
        else if (action == HighlightFrameGeometry.PULSE_RESUME)
        {
            // Cleared before the check below, so if another animation is running, the stored pulse
            // is dropped and not kept.
            Animation suspended = frame.suspended;
            frame.suspended = null;

            // Только если view не занят другой анимацией.
            if (animation == null) view.startAnimation(suspended);
        }
    }

    // Прокручиваемые контейнеры: на них цепочка групп обрывается.
    private static boolean IsScroller(ViewGroup group)
    {
        if (group instanceof ScrollView ||
                group instanceof HorizontalScrollView ||
                group instanceof AbsListView) return true;

        // Matches by class-name suffix, so nested scroll views and recycler views count as
        // scrollers without a compile-time dependency on their classes.
        String name = group.getClass().getName();

        return name.endsWith("NestedScrollView") ||
                name.endsWith("RecyclerView");
    }

    private static int PulseAlpha(View view)
    {
        Animation animation = view.getAnimation();
        // A finished pulse or any other animation leaves the frame fully opaque.
        if ((animation instanceof Pulse) && !animation.hasEnded()) return Math.round(255f * ((Pulse) animation).alpha);

        return 255;
    }
}
