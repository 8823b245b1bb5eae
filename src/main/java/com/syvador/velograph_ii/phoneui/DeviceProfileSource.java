/*
 * Reads screen size, density and font scale for a context and packs them into a
 * DeviceProfilePolicy.Reading. read runs the swappable reader, which defaults to readUnlocked, and
 * passes its result through the shared classLock. On API 31 and later the size comes from the
 * maximum window metrics of an overlay window context that windowContext creates once per display
 * and caches. Below API 31 it comes from Display.getRealMetrics. The physical mode size is read
 * alongside for the aspect check, and below API 33 the window context box must be confirmed
 * through WindowContextAttach, with the last confirmed box kept on the cached Attached across
 * calls.
 */
package com.syvador.velograph_ii.phoneui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public final class DeviceProfileSource {

    public static final String SRC_REAL_METRICS = "Display.getRealMetrics";
    public static final String SRC_PHYSICAL_MODE = "Display.getMode.physical";
    public static final String SRC_WINDOW_CONTEXT =
            "WindowContext(TYPE_APPLICATION_OVERLAY).getMaximumWindowMetrics";
    /**
     * Non-final and volatile, so a new lock assigned from any thread is seen by the next read.
     */
    static volatile WindowContextAttach.ClassLock classLock = new WindowContextAttach.ClassLock();

    /**
     * Reading step used by read; defaults to readUnlocked.
     */
    static volatile Reader reader = DeviceProfileSource::readUnlocked;

    interface Reader {
        DeviceProfilePolicy.Reading read(Context context);
    }

    private DeviceProfileSource() {
    }

    public static DeviceProfilePolicy.Reading read(Context context) {
        // The reading is fully built, including its profile, before classLock.apply receives it.
        return classLock.apply(reader.read(context));
    }

    /**
     * Every path returns a Reading instead of throwing: a null context gives Reading.unavailable,
     * and any RuntimeException from a platform call becomes unavailable with the exception's
     * simple class name and message as the note.
     */
    private static DeviceProfilePolicy.Reading readUnlocked(Context context) {
        if (context == null) {
            return DeviceProfilePolicy.Reading.unavailable("context=null");

        }
        try {
            // uiDensityDpi is later compared with the metrics density, and a mismatch makes
            // DeviceProfilePolicy.classify return UNKNOWN.
            Configuration config = context.getResources().getConfiguration();
            float fontScale = config.fontScale;
            int uiDensityDpi = config.densityDpi;

            Display display = resolveDisplay(context);

            // Without a display there are no metrics, so the profile is UNKNOWN, but the
            // configuration density and font scale are still reported.
            if (display == null) {
                return new DeviceProfilePolicy.Reading(null, null, uiDensityDpi, fontScale,
                        "display=null");
            }

            Display.Mode displayMode = display.getMode();
            // A null mode leaves physical null, which also forces UNKNOWN, and the note records
            // why.
            DeviceProfilePolicy.Size physical = displayMode == null ? null
                    : new DeviceProfilePolicy.Size(SRC_PHYSICAL_MODE,
                    displayMode.getPhysicalWidth(), displayMode.getPhysicalHeight());

            String note = displayMode == null ? "Display.getMode()=null" : null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Synchronized and cached by display id, so only the first call for a display
                // creates the context and, below API 33, waits on the attach probe.
                Attached attached = windowContext(context, display, physical);
                WindowManager windowManager =
                        attached.wc.getSystemService(WindowManager.class);
                if (windowManager == null) {
                    return new DeviceProfilePolicy.Reading(null, physical, uiDensityDpi,
                            fontScale, "WindowContext WindowManager=null");
                }
                // Before API 33 the window context value is confirmed against the activity's window metrics.
                boolean preApi33 = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU;
                // Activity boxes are read once, before the retry loop, and are null when the
                // context has no WindowManager or the call throws.
                WindowContextAttach.Box activityMaxinal =
                        preApi33 ? activityBox(context, true) : null;
                WindowContextAttach.Box activityCurrent =
                        preApi33 ? activityBox(context, false) : null;
                // Three attempts at most; if the configuration changes during each of them, the
                // loop ends and the "config unstable" reading without metrics is returned.
                for (int attempt = 0; attempt < 3; attempt++) {
                    // Retry when the configuration changes while the bounds are read.
                    Configuration before = new Configuration(
                            attached.wc.getResources().getConfiguration());
                    Rect bounds = windowManager.getMaximumWindowMetrics().getBounds();
                    Configuration after = new Configuration(
                            attached.wc.getResources().getConfiguration());
                    // A change between the two configuration copies means the bounds may belong to
                    // either configuration, so this attempt is thrown away.
                    if (!before.equals(after)) {
                        continue;
                    }
                    WindowContextAttach.Box windowBox = box(bounds);
                    // Below API 33 the box that is reported is whatever confirmValue returns from
                    // the last confirmed box, the new window box, the physical size and both
                    // activity boxes, and null means unconfirmed; from API 33 the window box is
                    // used as read.
                    WindowContextAttach.Box box = preApi33 ? WindowContextAttach.confirmValue(
                            attached.confirmedBox, windowBox, physical, activityMaxinal,
                            activityCurrent) : windowBox;
                    // stable becomes displayConfirmed, so an unconfirmed box still fills the
                    // metrics but the profile is UNKNOWN.
                    boolean stable = box != null;
                    if (preApi33 && stable) {
                        // Saved on the cached Attached so that later calls for the same display
                        // start from this box.
                        attached.confirmedBox = box;
                    }
                    // Density is taken from the window context configuration captured before the
                    // bounds, not from config; classify needs it to equal uiDensityDpi.
                    DeviceProfilePolicy.Metrics metrics =
                            new DeviceProfilePolicy.Metrics(SRC_WINDOW_CONTEXT,
                                    (stable ? box : windowBox).width(), (stable ? box : windowBox).height(),
                                    before.densityDpi);
                    if (!stable) {
                        // Replaces any earlier note, such as the null-mode note, with the raw
                        // bounds and the last attach diagnostics.
                        note = "window context unconfirmed " + bounds.toShortString()
                                + " (attach " + windowContextAttachInfo + ')';
                    } else if (!box.equals(windowBox)) {
                        // The confirmed box differs from the fresh bounds: the confirmed box is
                        // reported and the drift is added to the note.
                        note = join(note, "window context drifted to window " + windowBox
                                + " act_max=" + activityMaxinal + "; last confirmed display " + box
                                + " kept");
                    }
                    return new DeviceProfilePolicy.Reading(metrics, physical, uiDensityDpi,
                            fontScale, note, stable);
                }
                return new DeviceProfilePolicy.Reading(null, physical, uiDensityDpi,
                        fontScale, "window context config unstable");
            }

            // Before API 31: real metrics with the display's own density, and the five-argument
            // constructor marks them confirmed.
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getRealMetrics(displayMetrics);
            DeviceProfilePolicy.Metrics realMetrics =
                    new DeviceProfilePolicy.Metrics(SRC_REAL_METRICS,
                            displayMetrics.widthPixels, displayMetrics.heightPixels,
                            displayMetrics.densityDpi);
            return new DeviceProfilePolicy.Reading(realMetrics, physical, uiDensityDpi, fontScale,
                    note);
        } catch (RuntimeException e) {
            return DeviceProfilePolicy.Reading.unavailable(
                    e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /**
     * One window context with the display id it was made for and a configuration copy from
     * creation, which the probe compares against; confirmedBox is written both during attach and
     * by readUnlocked.
     */
    private static final class Attached {
        final Context wc;
        final int displayId;
        final Configuration initial;
        volatile WindowContextAttach.Box confirmedBox;

        Attached(Context wc, int displayId, Configuration initial) {
            this.wc = wc;
            this.displayId = displayId;
            this.initial = initial;
        }
    }

    /**
     * Holds only one display's attachment; a call for another display replaces it.
     */
    private static volatile Attached attached;
    /** Diagnostics of the last window context attach. */
    public static volatile String windowContextAttachInfo;

    /** Creates the overlay window context once per display and caches it. */
    static synchronized Attached windowContext(Context context, Display display,
                                               DeviceProfilePolicy.Size physical) {
        int displayId = display.getDisplayId();
        Attached existing = attached;
        // Same display: the cached context is returned without probing again.
        if (existing != null && existing.displayId == displayId) {
            return existing;
        }
        // The window context is built on the application context when there is one, otherwise on
        // the given context.
        Context application = context.getApplicationContext();
        Context base = application == null ? context : application;
        long createStarted = SystemClock.uptimeMillis();
        @SuppressLint("WrongConstant")
        Context wc = base.createWindowContext(display,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null);
        long createFinished = SystemClock.uptimeMillis();
        long createElapsed = createFinished - createStarted;
        // A copy of the configuration, so later equals checks compare against the state at
        // creation.
        Attached fresh = new Attached(wc, displayId,
                new Configuration(wc.getResources().getConfiguration()));
        long probeStarted;
        String probeOutcome = "SYNC_API33";
        String probeInfo = "";
        // Below API 33 the attach is probed: activity boxes are gathered, await runs with
        // SYSTEM_CLOCK and ATTACH_WAIT_MS_API31, and confirmedBox is set only when
        // confirmed(probed) holds.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            WindowContextAttach.Box activityMaximal = activityBox(context, true);
            WindowContextAttach.Box activityCurrent = activityBox(context, false);
            // The candidate here is read before waiting and serves only the diagnostics.
            probeInfo = " cand=" + probe(fresh).candidate() + " act_max=" + activityMaximal + " act_cur="
                    + activityCurrent;
            probeStarted = SystemClock.uptimeMillis();
            WindowContextAttach.Outcome probed = WindowContextAttach.await(probe(fresh), physical,
                    activityMaximal, activityCurrent, SYSTEM_CLOCK,
                    ATTACH_WAIT_MS_API31);
            // The candidate is read again after waiting, so the stored box reflects the state
            // after the wait.
            fresh.confirmedBox = WindowContextAttach.confirmed(probed)
                    ? probe(fresh).candidate() : null;
            probeOutcome = probed.name();
        } else {
            // From API 33 there is no probe: outcome stays SYNC_API33 and both inputs_ms and
            // waited_ms come out 0.
            probeStarted = createFinished;
        }
        long probeFinished = SystemClock.uptimeMillis();
        // inputs_ms covers gathering the activity boxes and the first candidate, and waited_ms
        // covers await.
        windowContextAttachInfo = "sdk=" + Build.VERSION.SDK_INT + " create_ms=" + createElapsed
                + " inputs_ms=" + (probeStarted - createFinished)
                + " waited_ms=" + (probeFinished - probeStarted)
                + " outcome=" + probeOutcome
                + " main_thread=" + (Looper.myLooper() == Looper.getMainLooper())
                + probeInfo;
        // Published only after probing ends; the method is synchronized, so concurrent callers for
        // one display share one instance.
        attached = fresh;
        return fresh;
    }

    static final long ATTACH_WAIT_MS_API31 = 250L;

    private static WindowContextAttach.Probe probe(Attached attached) {
        return new WindowContextAttach.Probe() {
            @Override
            public boolean configChanged() {
                // True once the live configuration no longer equals the copy taken at creation.
                return !attached.initial.equals(new Configuration(
                        attached.wc.getResources().getConfiguration()));
            }

            @Override
            public WindowContextAttach.Box candidate() {
                WindowManager windowManager =
                        attached.wc.getSystemService(WindowManager.class);
                // Bounds are read fresh on every call; null when the window context has no
                // WindowManager.
                return windowManager == null ? null : DeviceProfileSource.box(
                        windowManager.getMaximumWindowMetrics().getBounds());
            }
        };
    }

    /**
     * Uptime and sleep from SystemClock for WindowContextAttach.await.
     */
    private static final WindowContextAttach.Clock SYSTEM_CLOCK = new WindowContextAttach.Clock() {
        @Override
        public long uptimeMs() {
            return SystemClock.uptimeMillis();
        }

        @Override
        public void sleepMs(long ms) {
            SystemClock.sleep(ms);
        }
    };

    /**
     * Maximum or current window bounds of the caller's own WindowManager; null on any
     * RuntimeException.
     */
    private static WindowContextAttach.Box activityBox(Context context, boolean maximum) {
        try {
            WindowManager windowManager = context.getSystemService(WindowManager.class);
            return windowManager == null ? null : box((maximum
                    ? windowManager.getMaximumWindowMetrics()
                    : windowManager.getCurrentWindowMetrics()).getBounds());
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static String join(String notes, String addition) {
        // Appends with "; " and returns the addition alone when there is no earlier note.
        return notes == null ? addition : notes + "; " + addition;
    }

    private static WindowContextAttach.Box box(Rect bounds) {
        return new WindowContextAttach.Box(bounds.left, bounds.top, bounds.right,
                bounds.bottom);
    }

    static Display resolveDisplay(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Context.getDisplay throws UnsupportedOperationException for a context not tied to a
            // display; readUnlocked catches it as a RuntimeException.
            return context.getDisplay();
        }
        // Before API 30: the default display of the window service.
        @SuppressWarnings("deprecation")
        WindowManager windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return windowManager == null ? null : windowManager.getDefaultDisplay();
    }
}
