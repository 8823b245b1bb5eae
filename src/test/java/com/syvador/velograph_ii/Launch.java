/*
 * Runs the app's launcher activity under Robolectric as a scripted session and prints what a user
 * would see after each step. run boots the launcher through start, which pushes an Entry on the
 * stack. It then plays each step line through play, gives the main looper time with settle, and
 * prints the screen with report. settle calls follow after every 10 ms slice, which builds
 * activities the app started and pops finishing ones, handing their results back to the caller
 * below. Every step acts on top(), so the stack must hold the launcher before any other method
 * runs. report keeps two counters so that each toast and each log line is printed once across the
 * whole run.
 */
package com.syvador.velograph_ii;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidcontext.ReceiverPerContextStandIn;
import androidkeystore.AndroidKeyStoreStandIn;
import androidkeystore.AndroidRsaStandIn;
import androidpdf.PdfDocumentStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start: the host that a device would be. It installs the device's keystore, its raw
 * "RSA" and its PDF renderer, boots the launcher activity of the manifest on a landscape tablet
 * (another device with -Dqualifiers), follows every activity the app starts (and the results they
 * return) and plays the steps of the file given by -Dsteps, one a line: click, longclick, touch,
 * drag, seek, type, select, back, menu, dialog, grant, gps, rotate, wait, shot, dump.
 * After each step it draws the screen and prints the top activity, the visible texts with their
 * view id names, open dialogs, toasts and the app's log. Not a test (no *Test name): run it with
 * mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false -Dsteps=FILE
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi", application = VelographII.class,
        shadows = {PdfDocumentStandIn.class, ReceiverPerContextStandIn.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    /** One running activity, with the request that started it and the activity that asked. */
    private static final class Entry {
        /**
         * Owns the activity's lifecycle. follow drives pause, stop and destroy, and also restart,
         * start and resume, through this controller.
         */
        final ActivityController<? extends Activity> controller;
        /**
         * Kept so a finishing activity's result reaches its caller's receiveResult together with
         * the same request intent.
         */
        final Intent intent;
        /**
         * Is -1 for the launcher and for plain starts. follow delivers a result only when this is
         * 0 or more.
         */
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }

        /**
         * The activity is read from the controller on each call and never cached, because rotate
         * recreates the activity behind the same controller.
         */
        Activity activity() {
            return controller.get();
        }
    }

    // Activities in launch order, with the top activity last. follow removes entries only while
    // more than one is left, so after the first start the stack is never empty.
    private final List<Entry> stack = new ArrayList<>();
    // Index of the first toast not yet printed. report moves it to the end of the list of shown
    // toasts.
    private int toastsSeen = 0;
    // Index of the first log item not yet printed, moved forward the same way in report.
    private int logsSeen = 0;

    // Boots the launcher and reports the start screen. Then, for each step line, it plays the
    // step, settles for 110 ms of looper time and reports.
    @Test
    public void run() throws Exception {
        // The activity's context belongs to its display, as on a device (DeviceProfileSource reads it).
        System.setProperty("robolectric.createActivityContexts", "true");
        // Frames come with the display's vsync as time passes, not time with each frame asked for.
        ShadowChoreographer.setPaused(true);
        // A qualifiers property replaces the configuration from @Config before any activity is
        // built, so the launcher is created with it.
        if (System.getProperty("qualifiers") != null) RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
        // Installed before the first activity is built, so anything the app does during setup
        // already sees them.
        AndroidKeyStoreStandIn.install();
        AndroidRsaStandIn.install();
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Asks for activities of this package that handle MAIN/LAUNCHER. An empty answer falls
        // back to the manifest, and with several matches the first one is used.
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        String launcher = found.isEmpty() ? launcherFromManifest() : found.get(0).activityInfo.name;
        main.setComponent(new ComponentName(app, launcher));
        // The request code is -1 because no caller is waiting for a result from the launcher.
        start(main, -1);
        // 200 ms gives 21 slices of 10 ms, which is 210 ms of looper time.
        settle(200);
        report("start");

        String steps = System.getProperty("steps");
        // With no steps file, only the start screen is reported.
        if (steps == null || steps.isEmpty()) return;
        for (String line : Files.readAllLines(Paths.get(steps), StandardCharsets.UTF_8)) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped, and no report is printed for
            // them.
            if (line.isEmpty() || line.startsWith("#")) continue;
            play(line);
            settle(100);
            report(line);
        }
    }

    /** The manifest names the launcher; Robolectric's package manager may not resolve it. */
    private String launcherFromManifest() throws PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        ActivityInfo[] all = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // Takes the first activity in the package info's list.
        return all[0].name;
    }

    // The intent must name a component whose class loads in this JVM. setup runs create, start,
    // resume and visible in one call.
    private void start(Intent intent, int requestCode) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // The current top is paused and stopped first, so only the new activity is resumed.
        if (!stack.isEmpty()) top().controller.pause().stop();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        stack.add(new Entry(c, intent, requestCode));
    }

    private Entry top() {
        return stack.get(stack.size() - 1);
    }

    /** Runs the main looper for the given time, following starts and finishes as they come. */
    private void settle(long ms) throws Exception {
        // The loop runs ms/10 + 1 slices. For example, 100 gives t = 0, 10, …, 100, which is 11
        // slices and 110 ms of looper time, each slice paired with a real 5 ms sleep.
        for (long t = 0; t <= ms; t += 10) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Following after every slice means a start or finish is handled within 10 ms of
            // looper time.
            follow();
        }
    }

    private void follow() throws Exception {
        // Repeats until a pass changes nothing, so chains are settled in one call, such as a start
        // followed at once by a finish, or several finishes in a row.
        for (boolean changed = true; changed; ) {
            changed = false;
            Activity act = top().activity();
            ShadowActivity.IntentForResult next = shadowOf(act).getNextStartedActivityForResult();
            // Every start is also listed application-wide: take it from there too, once.
            Intent plain = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // The for-result record is preferred because it carries the request code. A plain
            // start is given -1.
            Intent intent = next != null ? next.intent : plain;
            if (intent != null) {
                ComponentName cn = intent.getComponent();
                // Only components of this package are built. Intents without a component or aimed
                // at other packages are just printed.
                if (cn != null && cn.getPackageName().equals(act.getPackageName())) {
                    start(intent, next != null ? next.requestCode : -1);
                } else {
                    System.out.println("  outside intent: " + intent);
                }
                // Set in both branches, so the loop looks at the queues again.
                changed = true;
            }
            // Scans from the top down and stops once one entry is left, so the bottom activity is
            // never removed.
            for (int i = stack.size() - 1; i >= 0 && stack.size() > 1; i--) {
                Entry e = stack.get(i);
                if (!e.activity().isFinishing()) continue;
                // Must be decided before the removal shifts the indexes.
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i);
                // The shadow is taken before destroy, so the result code and intent set by finish
                // can still be read afterwards.
                ShadowActivity gone = shadowOf(e.activity());
                e.controller.pause().stop().destroy();
                if (wasTop) {
                    Entry caller = top();
                    // The caller is restarted and started before it gets the result and resumed
                    // only after, matching Android's order of onActivityResult before onResume.
                    caller.controller.restart().start();
                    if (e.requestCode >= 0) {
                        shadowOf(caller.activity()).receiveResult(e.intent, gone.getResultCode(), gone.getResultIntent());
                    }
                    caller.controller.resume();
                }
                changed = true;
            }
        }
    }

    private void play(String line) throws Exception {
        // Splits into at most three parts, so in "type field some text" the text keeps its spaces.
        String[] p = line.split("\\s+", 3);
        Activity act = top().activity();
        switch (p[0]) {
            case "click": {
                // Skips the six characters of "click ", so the target may be visible text with
                // spaces: "click Start ride" looks for "Start ride".
                View v = find(line.substring(6).trim());
                // A disabled view is not clicked, but the skipped press is still reported.
                if (v.isEnabled()) v.performClick();
                else System.out.println("  not pressed: " + line.substring(6).trim() + " is disabled");
                break;
            }
            case "longclick":
                // Ten characters is the length of "longclick " with its space.
                find(line.substring(10).trim()).performLongClick();
                break;
            case "touch": {
                // Takes the form "touch target x y". A single point gives finger two coordinate
                // pairs, so it sends a down and then an up at the same spot.
                String[] a = line.split("\\s+");
                float x = Float.parseFloat(a[2]), y = Float.parseFloat(a[3]);
                finger(find(a[1]), x, y, x, y);
                break;
            }
            case "drag": {
                // Down, four moves along the line (the last at its end), up there.
                String[] a = line.split("\\s+");
                float x1 = Float.parseFloat(a[2]), y1 = Float.parseFloat(a[3]);
                float x2 = Float.parseFloat(a[4]), y2 = Float.parseFloat(a[5]);
                float[] xy = new float[12];
                for (int i = 0; i < 6; i++) {
                    // The fractions for i = 0 to 5 are 0, .25, .5, .75, 1 and 1. Dragging from
                    // (0,0) to (100,40) therefore gives x values of 0, 25, 50, 75, 100 and 100.
                    xy[2 * i] = x1 + (x2 - x1) * Math.min(i, 4) / 4;
                    xy[2 * i + 1] = y1 + (y2 - y1) * Math.min(i, 4) / 4;
                }
                finger(find(a[1]), xy);
                break;
            }
            case "seek": {
                // The thumb taken, moved to the progress and let go, as from the user.
                SeekBar sb = (SeekBar) find(p[1]);
                // SeekBar's own tracking hooks are called by reflection. setProgressInternal gets
                // the progress, fromUser set to true and animate set to false.
                ReflectionHelpers.callInstanceMethod(sb, "onStartTrackingTouch");
                ReflectionHelpers.callInstanceMethod(sb, "setProgressInternal",
                        ClassParameter.from(int.class, Integer.parseInt(p[2])),
                        ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
                ReflectionHelpers.callInstanceMethod(sb, "onStopTrackingTouch");
                break;
            }
            case "grant": {
                // The user allows the permission in the dialog over the activity that asked.
                String perm = p[1].contains(".") ? p[1] : "android.permission." + p[1];
                ShadowActivity.PermissionsRequest r = shadowOf(act).getLastRequestedPermission();
                // Only the last request is checked. The step throws if the named permission was
                // not part of that request.
                if (r == null || !Arrays.asList(r.requestedPermissions).contains(perm))
                    throw new IllegalStateException("no request of " + perm);
                shadowOf(act.getApplication()).grantPermissions(perm);
                int[] results = new int[r.requestedPermissions.length];
                // Results cover every permission in the request, so those not granted here report
                // their current state.
                for (int i = 0; i < results.length; i++) results[i] = act.checkSelfPermission(r.requestedPermissions[i]);
                act.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
                break;
            }
            case "gps": {
                // One fix of the GPS provider, with the satellites extra a GNSS receiver reports.
                String[] a = line.split("\\s+");
                // Takes the form "gps lat lon accuracy satellites".
                Location l = new Location(LocationManager.GPS_PROVIDER);
                l.setLatitude(Double.parseDouble(a[1]));
                l.setLongitude(Double.parseDouble(a[2]));
                l.setAccuracy(Float.parseFloat(a[3]));
                Bundle extras = new Bundle();
                extras.putInt("satellites", Integer.parseInt(a[4]));
                l.setExtras(extras);
                // The fix goes to the location listeners registered with the application's
                // LocationManager.
                shadowOf(act.getApplication().getSystemService(LocationManager.class)).simulateLocation(l);
                break;
            }
            case "rotate": {
                // To the other orientation; the activity is recreated with its saved state.
                boolean land = act.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                // "+port" or "+land" changes only the orientation and keeps the other qualifiers.
                RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
                // visible() attaches the recreated window so report can draw it.
                top().controller.configurationChange().visible();
                break;
            }
            case "type": {
                View v = find(p[1]);
                ((EditText) v).setText(p.length > 2 ? p[2] : "");
                // The user ends the entry with the keyboard's Done key.
                ((EditText) v).onEditorAction(EditorInfo.IME_ACTION_DONE);
                break;
            }
            case "select":
                ((Spinner) find(p[1])).setSelection(Integer.parseInt(p[2]));
                break;
            case "back":
                // If the activity finishes here, follow pops it during the settle that comes after
                // this step.
                act.onBackPressed();
                break;
            case "menu": {
                // Is 0 when the name is neither an app id nor a framework id.
                int id = idOf(p[1]);
                PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
                // A showing popup menu takes precedence. Its item is performed, its click listener
                // is called directly, and then it is dismissed.
                if (popup != null && shadowOf(popup).isShowing()) {
                    popup.getMenu().performIdentifierAction(id, 0);
                    if (shadowOf(popup).getOnMenuItemClickListener() != null) {
                        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
                    }
                    popup.dismiss();
                } else if (!shadowOf(act).clickMenuItem(id)) {
                    throw new IllegalStateException("no menu item " + p[1]);
                }
                break;
            }
            case "dialog":
                // Only dialog windows are searched, never the activity. Seven characters is the
                // length of "dialog ".
                find(line.substring(7).trim(), dialogRoots()).performClick();
                break;
            case "wait":
                // This time is added on top of the usual 100 ms settle that follows every step.
                settle(Long.parseLong(p[1]));
                break;
            case "shot": {
                // Captures the last dialog root when one is open, and otherwise the activity's
                // decor view.
                View root = dialogRoots().isEmpty() ? act.getWindow().getDecorView()
                        : dialogRoots().get(dialogRoots().size() - 1);
                Bitmap bmp = draw(root);
                try (FileOutputStream out = new FileOutputStream(p[1])) {
                    // PNG is lossless, so the quality argument has no effect.
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("  shot: " + p[1]);
                break;
            }
            case "dump":
                // Prints the whole tree, including hidden views, unlike the texts printed by
                // report.
                dump(act.getWindow().getDecorView(), "  ");
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + line);
        }
    }

    /** A finger on v at the given screen points (pixels of a shot), 50 ms apart: down, moves, up. */
    private void finger(View v, float... xy) {
        // Maps screen pixels into v's local coordinates.
        Matrix toView = new Matrix();
        v.transformMatrixToLocal(toView);
        // Every event of one gesture shares this down time.
        long down = SystemClock.uptimeMillis();
        for (int i = 0, n = xy.length / 2; i < n; i++) {
            // The first point is a down, the last an up and any in between are moves. A single
            // pair would send only a down.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == n - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, xy[2 * i], xy[2 * i + 1], 0);
            ev.transform(toView);
            v.dispatchTouchEvent(ev);
            ev.recycle();
            // Advances the looper 50 ms after each event, so timers such as long-press detection
            // can fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** A window drawn as the display shows it (its views' onDraw run). */
    private static Bitmap draw(View root) {
        // At least 1×1, because createBitmap throws on a zero width or height, for example before
        // layout.
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        return bmp;
    }

    private int idOf(String name) {
        Application app = RuntimeEnvironment.getApplication();
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        // Falls back to framework ids, so "button1" finds android.R.id.button1 in alert dialogs.
        if (id == 0) id = app.getResources().getIdentifier(name, "id", "android");
        return id;
    }

    private List<View> dialogRoots() {
        List<View> roots = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // A dialog left by a finished activity went with its window.
            android.content.Context c = d.getContext();
            // Unwraps ContextWrappers until it reaches an Activity or a context that wraps
            // nothing.
            while (c instanceof android.content.ContextWrapper && !(c instanceof Activity)) {
                c = ((android.content.ContextWrapper) c).getBaseContext();
            }
            // Keeps a dialog only if it is showing and its activity, when there is one, is not
            // destroyed.
            if (d.isShowing() && !(c instanceof Activity && ((Activity) c).isDestroyed())) {
                roots.add(d.getWindow().getDecorView());
            }
        }
        return roots;
    }

    /** A view by id name, tag or visible text: open dialogs first, then the top activity. */
    private View find(String what) {
        List<View> roots = dialogRoots();
        // find walks the roots from the end of the list, so this activity window is searched
        // before the dialogs, and the dialogs are searched in reverse list order.
        roots.add(top().activity().getWindow().getDecorView());
        return find(what, roots);
    }

    private View find(String what, List<View> roots) {
        int id = idOf(what);
        for (int i = roots.size() - 1; i >= 0; i--) {
            // The id lookup is skipped when idOf gives 0.
            View v = id != 0 ? roots.get(i).findViewById(id) : null;
            if (v != null && v.isShown()) return v;
            v = roots.get(i).findViewWithTag(what);
            if (v != null && v.isShown()) return v;
            v = byText(roots.get(i), what);
            // A text inside a card acts through the card: the nearest clickable parent; a row of
            // a list through its list.
            for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
                if (c.getParent() instanceof android.widget.AdapterView) {
                    final View row = c;
                    final android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) c.getParent();
                    // The proxy view is detached from any window. Only its performClick reaches
                    // the list, as an item click on that row.
                    return new View(row.getContext()) {
                        @Override
                        public boolean performClick() {
                            // The position comes from the row view as the list currently lays it
                            // out.
                            int pos = list.getPositionForView(row);
                            return list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
                        }
                    };
                }
                // The nearest clickable view, counting the text view itself, wins.
                if (c.isClickable()) return c;
            }
            // When no ancestor is clickable, the matching text view itself is returned.
            if (v != null) return v;
        }
        // Reached when no root has a shown match by id, tag or text.
        throw new IllegalStateException("no view on screen: " + what);
    }

    private static View byText(View v, String text) {
        // Hidden subtrees are skipped, and the first match in depth-first child order wins.
        if (!v.isShown()) return null;
        // The whole text must match exactly, with case counted: "Start" does not match "Start
        // ride".
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View hit = byText(g.getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    private void report(String step) {
        Activity act = top().activity();
        System.out.println("== " + step + " -> " + act.getClass().getSimpleName());
        // The display draws the screen after each step, as a device's does every frame.
        draw(act.getWindow().getDecorView()).recycle();
        texts(act.getWindow().getDecorView(), "  ");
        for (View d : dialogRoots()) {
            draw(d).recycle();
            System.out.println("  [dialog]");
            texts(d, "    ");
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            // The toast text is read from a field of the shadow by reflection.
            System.out.println("  [toast] " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsSeen)), "text"));
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsSeen < logs.size(); logsSeen++) {
            ShadowLog.LogItem l = logs.get(logsSeen);
            // Prints INFO and above, except tags starting with "View" and the Choreographer tag.
            if (l.type >= android.util.Log.INFO && !l.tag.startsWith("View") && !l.tag.equals("Choreographer")) {
                System.out.println("  [log " + l.tag + "] " + l.msg);
            }
        }
    }

    private void texts(View v, String indent) {
        // Hidden views and their children are skipped, and empty texts are not printed.
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // Newlines become spaces, so each view prints on one line.
            if (t != null && t.length() > 0) System.out.println(indent + name(v) + t.toString().replace('\n', ' ')
                    + (v.isEnabled() ? "" : " (disabled)"));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), indent);
        }
    }

    private void dump(View v, String indent) {
        // Each line shows the class, the id name, a hidden mark and the size in pixels.
        System.out.println(indent + v.getClass().getSimpleName() + " " + name(v)
                + (v.isShown() ? "" : "(hidden)") + " " + v.getWidth() + "x" + v.getHeight());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }

    private static String name(View v) {
        // The catch covers ids missing from resources, for which getResourceEntryName throws, and
        // then no name is printed.
        if (v.getId() == View.NO_ID) return "";
        try {
            return "[" + v.getResources().getResourceEntryName(v.getId()) + "] ";
        } catch (RuntimeException e) {
            return "";
        }
    }
}
