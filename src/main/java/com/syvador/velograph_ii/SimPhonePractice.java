package com.syvador.velograph_ii;

import android.app.Activity;
import android.content.Context;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CustomEditText;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.syvador.velograph_ii.phoneui.DeviceProfilePolicy;
import com.syvador.velograph_ii.phoneui.DeviceProfileSource;
import com.syvador.velograph_ii.phoneui.LessonAreaPolicy;
import com.syvador.velograph_ii.phoneui.LessonStepToken;
import com.syvador.velograph_ii.phoneui.PhoneEhogramSink;
import com.syvador.velograph_ii.phoneui.PhonePracticeGeometry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Rearranges the simulated practice screen for phones: controls or trainer
 * on one side, the A-scan beside it, and a compact top strip.
 */
public final class SimPhonePractice {

    private static final String TAG = "SimPhonePractice";

    /**
     * Package-visible room, in dp, kept around a frame.
     */
    static final int FRAME_ROOM_DP = 4;

    /**
     * Key of the nested Bundle that SaveState writes and RestoreState reads, so this class's
     * entries stay apart from the activity's own state.
     */
    private static final String STATE_KEY = "sim_phone_practice";
    /**
     * Number of posted retries ScrollToLessonTarget may make while the target scroll view is still
     * being laid out; each retry costs one post.
     */
    private static final int LESSON_SCROLL_ATTEMPTS = 8;


    private final Activity act;
    private final float density;
    /**
     * True when CreateIfPhone was called with type 1; then no scene view, no work slot and no
     * switch button are built.
     */
    private final boolean sceneless;
    /**
     * Receives every bitmap size chosen in ApplyEhogramFromSlot and the 1x1 fallback in
     * OnLegacyEhogramInit.
     */
    private PhoneEhogramSink sink;

    private ViewGroup mainLayout;
    private View modeSelector;
    private LinearLayout row;
    private LinearLayout topTab;
    private LinearLayout panel;
    private LinearLayout controlsSlot;
    private ScrollView controlsScroll;
    private FrameLayout workSlot;
    private LinearLayout sampleParams;
    private ScrollView sampleScroll;
    private FrameLayout ascanSlot;
    private ReadoutsFlow readouts;
    private final ArrayList<TextView> readoutTexts = new ArrayList<>();
    /**
     * Last RowsSignature of the sample column; starts at -1 so the column's first layout change
     * queues a pass.
     */
    private int sampleParamsSig = -1;
    private FrameLayout plotSlot;
    private RelativeLayout scenOverlay;
    private View chip;
    private View badge;
    private View sceneView;
    private TextView scenBack;
    private TextView scenNext;
    private TextView scenToggle;

    /**
     * Root padding captured before any insets, so ApplyInsets adds the current insets to this base
     * instead of piling insets on top of earlier ones.
     */
    private int basePadL;
    private int basePadT;
    private int basePadR;
    private int basePadB;

    /**
     * Null until the first ApplyCompactTop; the boxed value lets that first call always apply,
     * after which the narrow-only work reruns only when the narrow flag flips.
     */
    private Boolean compact;

    /**
     * Set by OnLegacyEhogramInit; until then ApplyEhogramFromSlot sends nothing to the sink.
     */
    private boolean legacyInitDone;

    /**
     * Last bitmap width and height sent to the sink; -1 means none sent yet, so any positive size
     * differs.
     */
    private int appliedBmpW = -1;

    private int appliedBmpH = -1;
    /**
     * Keyboard height beyond the system bottom inset, used as the bottom margin of the plot and
     * scenario overlay and as extra bottom padding of the controls slot.
     */
    private int imeExtraPx;
    /**
     * Bottom system inset from the last ApplyInsets, subtracted in the pre-R branch of CheckIme.
     */
    private int systemBottomPx;
    /**
     * True while a posted OnRowLayout is pending, so many layout callbacks in one frame cost a
     * single pass.
     */
    private boolean layoutQueued;

    /**
     * Readout text size in sp now applied; 14 matches the size Apply gives every readout, and
     * FitReadoutsFont only rewrites sizes when its result differs.
     */
    private float readoutsSp = 14f;

    /** Inputs of the last readout font fit. */
    private int fitAvail = -1;
    /**
     * fitFixed, fitViews and fitWorst complete the cached fit inputs; fitWorst holds one
     * worst-case template per entry of fitViews, in the same order.
     */
    private int fitFixed = -1;
    private TextView[] fitViews = new TextView[0];
    private String[] fitWorst = new String[0];
    private final TextPaint fitPaint = new TextPaint();
    private TextView scenCard;
    /**
     * Callback run at the end of every CancelGestures, after the scene and ehogram gestures are
     * aborted.
     */
    private Runnable setterCanceller;
    /**
     * Scene gesture state: sceneTracking marks a gesture in progress, sceneAborted makes the
     * listener swallow its remaining events, and the time and last position build the synthetic
     * ACTION_UP.
     */
    private boolean sceneAborted;
    private boolean sceneTracking;
    private long sceneDownTime;
    private float sceneLastX;
    private float sceneLastY;
    /**
     * Ehogram gesture state mirrors the scene's, but the wrapped base listener receives a
     * synthetic ACTION_CANCEL instead.
     */
    private View ehoView;
    private View.OnTouchListener ehoBase;
    private boolean ehoAborted;
    private long ehoDownTime;
    private float ehoLastX;
    private float ehoLastY;
    private boolean ehoTracking;
    /**
     * True from RestoreState until FinishRestore ends; while set, focus changes don't scroll the
     * focused field to the top.
     */
    private boolean restoringState;
    /**
     * Tracked fields, split by type; a field sits in one list at most and UniqueField searches
     * both.
     */
    private final ArrayList<CustomEditText> phoneFields = new ArrayList<>();
    /**
     * Per field, the text and selection the user last typed; RewriteDrafts writes them back over
     * text replaced by a refresh.
     */
    private final HashMap<EditText, Draft> drafts = new HashMap<>();
    private final ArrayList<EditText> textFields = new ArrayList<>();
    /**
     * Id of the last focused edit field inside the controls slot, saved as the field to refocus
     * after recreation.
     */
    private int lastFieldId = View.NO_ID;
    /**
     * Non-null only between RestoreState and FinishRestore; while set, the draft watchers keep
     * drafts when a field's Editable is replaced.
     */
    private Bundle pendingState;
    /**
     * Set while RewriteDrafts writes, so the watchers ignore those writes instead of recording
     * them as new drafts.
     */
    private boolean writingDraft;
    /**
     * Nesting depth of BeginLegacyRefresh and EndLegacyRefresh calls; drafts are rewritten when it
     * returns to zero.
     */
    private int legacyRefreshDepth;
    /**
     * Reused buffers for the pre-R keyboard check in CheckIme, so the pre-draw listener allocates
     * nothing.
     */
    private final Rect visibleFrame = new Rect();
    private final int[] decorLocation = new int[2];
    private boolean trainerOpen;
    private Button switchButton;
    private Runnable sideListener;
    /**
     * Original top-tab children that BuildTop hid; IsHiddenByComposition counts their invisibility
     * as caused by this class.
     */
    private final ArrayList<View> topHidden = new ArrayList<>();

    /**
     * Chip height measured before GrowChipTouch added padding, used by DockBadge to centre the
     * badge on the visible pill.
     */
    private int chipPillPx;

    /**
     * Last level and card top chosen by ArrangeScenario; -1 makes the first call apply its rules.
     */
    private int scenLevel = -1;
    private int scenCardTop = -1;

    private SimPhonePractice(Activity act, boolean sceneless) {
        this.act = act;
        // Density is read once and used by Dp for every size conversion.
        this.density = act.getResources().getDisplayMetrics().density;
        this.sceneless = sceneless;
    }

    public static SimPhonePractice CreateIfPhone(Activity act, int type, boolean startedByUser) {
        // The lesson-screen flag is cleared before any check, so a null result leaves it off;
        // Apply turns it on only after a successful build with a scene.
        SimLessonPhoneTexts.NoteLessonScreen(false);
        // Only types 0 and 1 started by the user qualify; type 1 becomes the sceneless variant
        // below.
        if (act == null || (type != 0 && type != 1) || !startedByUser) return null;
        DeviceProfilePolicy.Reading reading = SimUx.ReadPhoneProfile(act);
        Log.i(TAG, "profile=" + reading.profile()
                + " confirmed=" + reading.displayConfirmed
                + " attach=" + DeviceProfileSource.windowContextAttachInfo);
        return reading.profile() == DeviceProfilePolicy.Profile.PHONE
                ? new SimPhonePractice(act, type == 1) : null;
    }

    /**
     * Returns false, with the activity's views left where they were, when the hierarchy isn't the
     * expected one; on true the views have been moved and all listeners installed.
     */
    public boolean Apply(PhoneEhogramSink sink) {
        View rootView = act.findViewById(R.id.main_layout);
        View topTab = act.findViewById(R.id.top_tab);
        View ehogram = act.findViewById(R.id.ehogram);
        View scene = act.findViewById(R.id.sim_scene_view);
        View params = act.findViewById(R.id.params_layout);
        View seek = act.findViewById(R.id.seekbar_direction_container);
        View spaceBar = act.findViewById(R.id.space_set_bar1);
        View connect = act.findViewById(R.id.connect_button);
        modeSelector = act.findViewById(R.id.mode_selector);
        // The scene's presence must match the sceneless flag, the ehogram's parent must be a row
        // directly under the root, the scene's parent panel must sit directly in that row, and
        // params, seek bar and connect button must have the parents listed here.
        if (sink == null || !(rootView instanceof RelativeLayout) || !(topTab instanceof LinearLayout)
                || ehogram == null || (scene == null) != sceneless || !(params instanceof ViewGroup)
                || seek == null || spaceBar == null || connect == null || modeSelector == null
                || !(ehogram.getParent() instanceof LinearLayout)
                || ehogram.getParent().getParent() != rootView
                || (!sceneless && (!(scene.getParent() instanceof LinearLayout)
                || scene.getParent().getParent() != ehogram.getParent()))
                || params.getParent() != rootView
                || seek.getParent() != rootView || connect.getParent() != topTab) {
            Log.w(TAG, "unexpected hierarchy - legacy layout");
            return false;
        }
        this.sink = sink;
        mainLayout = (ViewGroup) rootView;
        // Flattening the wide variant first lets the moves below see the same params structure in
        // both layouts.
        NormalizeWideVariant(mainLayout, (ViewGroup) params);
        this.topTab = (LinearLayout) topTab;
        row = (LinearLayout) ehogram.getParent();
        panel = sceneless ? null : (LinearLayout) scene.getParent();

        ViewGroup.LayoutParams rootLp = mainLayout.getLayoutParams();
        rootLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        rootLp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        mainLayout.setLayoutParams(rootLp);
        // Captured after the root is stretched and before the insets listener runs, so later
        // padding is always base plus insets.
        basePadL = mainLayout.getPaddingLeft();
        basePadT = mainLayout.getPaddingTop();
        basePadR = mainLayout.getPaddingRight();
        basePadB = mainLayout.getPaddingBottom();
        // The insets are returned unconsumed so children still receive them.
        mainLayout.setOnApplyWindowInsetsListener((v, insets) -> {
            ApplyInsets(insets);
            return insets;
        });
        SimUx.DrawPhoneBarBackgroundsAsViews(act);
        spaceBar.setVisibility(View.GONE);
        // The original row now fills the root and hosts the new slots side by side.
        ViewGroup.LayoutParams rowLp = row.getLayoutParams();
        rowLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        rowLp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        row.setLayoutParams(rowLp);

        // Controls slot layout: a 48dp seek-bar column, then a weighted settings column holding
        // the params scroll above a 48dp action row.
        controlsSlot = new LinearLayout(act);
        controlsSlot.setId(R.id.sim_phone_settings_slot);
        controlsSlot.setOrientation(LinearLayout.HORIZONTAL);
        controlsSlot.setPadding(Dp(4), Dp(4), Dp(6), Dp(4));
        Park(seek, controlsSlot, new LinearLayout.LayoutParams(Dp(48),
                ViewGroup.LayoutParams.MATCH_PARENT));
        View seekBar = seek.findViewById(R.id.seekBar);
        if (seekBar != null && seekBar.getLayoutParams() != null) {
            SetWidth(seekBar, ViewGroup.LayoutParams.MATCH_PARENT);
            if (seekBar.getContentDescription() == null)
                seekBar.setContentDescription(act.getText(R.string.sim_phone_seek_cd));
        }
        LinearLayout settings = new LinearLayout(act);
        settings.setOrientation(LinearLayout.VERTICAL);
        controlsSlot.addView(settings, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 1));
        controlsScroll = new ScrollView(act);
        controlsScroll.setId(R.id.sim_phone_settings_scroll);
        // fillViewport stays off so the params keep their wrapped height and scroll when taller
        // than the slot.
        controlsScroll.setFillViewport(false);
        Park(params, controlsScroll, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 gives the scroll all the height the fixed 48dp action row
        // leaves.
        settings.addView(controlsScroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout actionRow = new LinearLayout(act);
        actionRow.setGravity(Gravity.CENTER_VERTICAL);
        // Action buttons that exist share the row in equal thirds of its width; a missing id is
        // skipped.
        int[] actions = { R.id.buttonAuto80, R.id.imageButtonFreeze, R.id.imageButtonSave };
        for (int id : actions) {
            View button = act.findViewById(id);
            if (button != null) {
                Park(button, actionRow, new LinearLayout.LayoutParams(0, Dp(48), 1));
            }
        }
        settings.addView(actionRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Dp(48)));
        // Both run before the ehogram moves; PrepareInputs walks the whole params tree,
        // registering draft tracking and raising touch sizes.
        FitPanelWidths();
        PrepareInputs(params);

        // The ehogram goes into plotSlot at wrap size, anchored top-start; plotSlot's own size,
        // not the ehogram's, decides the bitmap size in ApplyEhogramFromSlot.
        Detach(ehogram);
        ascanSlot = (FrameLayout) act.getLayoutInflater()
                .inflate(R.layout.sim_phone_ascan_slot, row, false);
        plotSlot = new FrameLayout(act);
        plotSlot.addView(ehogram, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.START | Gravity.TOP));
        ascanSlot.addView(plotSlot, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        readouts = new ReadoutsFlow(act);
        // Each sub top tab becomes one flow group in the readouts; spacers are hidden and every
        // text view is collected in order into readoutTexts for font fitting.
        int[] subs = { R.id.sub_top_tab, R.id.sub_top_tab2, R.id.sub_top_tab3 };
        for (int sid : subs) {
            View sub = act.findViewById(sid);
            if (!(sub instanceof ViewGroup)) continue;
            ViewGroup sbg = (ViewGroup) sub;
            for (int i = 0; i < sbg.getChildCount(); i++) {
                View st = sbg.getChildAt(i);
                if (st instanceof Space) st.setVisibility(View.GONE);
                if (st instanceof TextView) {
                    TextView tv = (TextView) st;
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
                    st.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    st.setPadding(Dp(4), 0, Dp(8), 0);
                    readoutTexts.add(tv);
                }
            }
            Park(sub, readouts, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Readouts overlay the top of the A-scan slot; OnRowLayout sets the plot's top margin to
        // their height so the plot starts below them.
        ascanSlot.addView(readouts, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP));

        // With a scene, its panel is rebuilt and parked in the work slot, which stays hidden until
        // ShowTrainer.
        if (!sceneless) {
            Detach(panel);
            workSlot = (FrameLayout) act.getLayoutInflater()
                    .inflate(R.layout.sim_phone_work_slot, row, false);
            BuildScenePanel(scene);
            workSlot.addView(panel, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            workSlot.setVisibility(View.GONE);
        }
        // Row order is controls at index 0, A-scan slot taking the remaining width, then the work
        // slot; the 280dp widths hold until OnRowLayout applies the geometry width.
        row.addView(controlsSlot, 0, new LinearLayout.LayoutParams(Dp(280),
                ViewGroup.LayoutParams.MATCH_PARENT));
        row.addView(ascanSlot, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 1));
        if (workSlot != null)
            row.addView(workSlot, new LinearLayout.LayoutParams(Dp(280),
                    ViewGroup.LayoutParams.MATCH_PARENT));

        BuildTop(connect);
        // The badge and chip are parked on the A-scan slot's top-end corner; DockBadge and
        // OnRowLayout later move them below the readouts.
        badge = FindBadge();
        if (badge != null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.END | Gravity.TOP);
            lp.rightMargin = Dp(4);
            Park(badge, ascanSlot, lp);
            if (badge instanceof TextView)
                ((TextView) badge).setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
        }
        chip = act.findViewById(R.id.sim_reference_chip);
        if (chip != null) {
            Park(chip, ascanSlot, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.END | Gravity.TOP));
            GrowChipTouch();
        }
        BuildScenarioOverlay();

        // Every size change ends in one queued OnRowLayout; a real size change of the row also
        // cancels running gestures, whose coordinates refer to the old geometry.
        mainLayout.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> QueueLayout());
        row.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            if (r - l != orr - ol || b - t != ob - ot)
                CancelGestures("resize");
            QueueLayout();
        });
        if (!sceneless) {
            sceneView = scene;
            scene.setOnTouchListener(this::OnSceneTouch);
        }
        ascanSlot.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> QueueLayout());
        // A plot slot layout change resizes the bitmap at once, without waiting for the queued
        // pass.
        plotSlot.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) ->
                ApplyEhogramFromSlot());
        readouts.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> QueueLayout());
        // The keyboard check runs before every draw and returns true so drawing always proceeds.
        mainLayout.getViewTreeObserver().addOnPreDrawListener(() -> {
            CheckIme();
            return true;
        });
        // Leaving the probe-name field while its text equals the device's probe_name drops that
        // field's draft; entering an edit field inside the controls slot remembers its id and
        // scrolls it to the top unless a restore is running.
        mainLayout.getViewTreeObserver().addOnGlobalFocusChangeListener((oldFocus, newFocus) -> {
            if (textFields.contains(oldFocus) && act instanceof VelographII_act
                    && ((EditText) oldFocus).getText().toString()
                    .equals(((VelographII_act) act).dev_par.probe_name))
                drafts.remove(oldFocus);
            if (newFocus instanceof EditText && IsDescendant(newFocus, controlsSlot)) {
                lastFieldId = newFocus.getId();
                if (!restoringState) controlsScroll.post(() -> ScrollFieldToTop(newFocus));
            }
        });
        // Requesting insets and queueing a pass gives the first layout correct padding and slot
        // sizes.
        mainLayout.requestApplyInsets();
        QueueLayout();
        if (!sceneless) SimLessonPhoneTexts.NoteLessonScreen(true);
        return true;
    }

    /**
     * Handles the variant whose params hold setting_tab inside a pages container: its pages are
     * moved up into params at the container's position, a curve header is added when absent, and a
     * missing sub_top_tab3 is built from readouts and action buttons.
     */
    private void NormalizeWideVariant(ViewGroup root, ViewGroup params) {
        View tabs = params.findViewById(R.id.setting_tab);
        if (tabs == null || tabs.getParent() == params) return;
        if (!(tabs.getParent() instanceof ViewGroup)
                || tabs.getParent().getParent() != params) {
            Log.w(TAG, "wide variant: unexpected tabs parent");
            return;
        }
        // Only a container that is a direct child of params is flattened; anything deeper is
        // logged and left alone.
        ViewGroup pages = (ViewGroup) tabs.getParent();
        int at = params.indexOfChild(pages);
        params.removeView(pages);
        while (pages.getChildCount() > 0) {
            View page = pages.getChildAt(0);
            ViewGroup.LayoutParams lp = page.getLayoutParams();
            pages.removeViewAt(0);
            // Each page keeps only its width and height; at++ keeps the pages in their original
            // order at the container's old index.
            params.addView(page, at++, new LinearLayout.LayoutParams(lp.width, lp.height));
        }
        if (params.findViewById(R.id.curve_common_header) == null)
            params.addView(act.getLayoutInflater()
                            .inflate(R.layout.sim_phone_curve_common_header, params, false), 0);

        View tabTwo = root.findViewById(R.id.sub_top_tab);
        View tabOne = root.findViewById(R.id.sub_top_tab2);
        View scan = params.findViewById(R.id.buttonAuto80);
        // The scan button's old parent is captured before the moves so it can be removed once they
        // leave it empty.
        ViewGroup oldScan = scan == null ? null : scan.getParent() instanceof ViewGroup
                ? (ViewGroup) scan.getParent() : null;
        // Runs only when both sub tabs are LinearLayouts and sub_top_tab3 doesn't exist yet, so
        // the readouts are redistributed once.
        if (tabTwo instanceof LinearLayout && tabOne instanceof LinearLayout
                && root.findViewById(R.id.sub_top_tab3) == null) {
            LinearLayout finish = new LinearLayout(act);
            finish.setId(R.id.sub_top_tab3);
            finish.setOrientation(LinearLayout.HORIZONTAL);
            root.addView(finish, new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            MoveInto(root, finish, R.id.depth_value, R.id.db_DAC_value);
            MoveInto(root, finish, R.id.buttonAuto80, R.id.imageButtonFreeze,
                    R.id.imageButtonSave);
            MoveInto(root, (ViewGroup) tabOne, R.id.y_value, R.id.x_value);
            MoveInto(root, (ViewGroup) tabTwo, R.id.thick_value);
        }
        // The emptied container is removed only if it is still a direct child of params.
        if (oldScan != null && oldScan.getChildCount() == 0
                && oldScan.getParent() == params) params.removeView(oldScan);
        Log.i(TAG, "wide main_activity variant normalized");
    }

    /**
     * Ids that are missing or already in the target are skipped; other layout params are replaced
     * by LinearLayout ones keeping only width and height.
     */
    private static void MoveInto(ViewGroup root, ViewGroup target, int... ids) {
        for (int id : ids) {
            View view = root.findViewById(id);
            if (view == null || view.getParent() == target) continue;
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            Detach(view);
            if (!(lp instanceof LinearLayout.LayoutParams))
                lp = new LinearLayout.LayoutParams(lp.width, lp.height);
            target.addView(view, lp);
        }
    }

    /**
     * Reorders the scene panel into a fixed-height scroll of sample parameters, the scene taking
     * the remaining height, and the ray toggle row at 48dp at the bottom.
     */
    private void BuildScenePanel(View scene) {
        int ray = R.id.sim_ray_toggle;
        View rayToggle = panel.findViewById(ray);
        // Climbs from the toggle to the panel's direct child, so the whole row containing it moves
        // as one.
        while (rayToggle != null && rayToggle.getParent() != panel
                && rayToggle.getParent() instanceof View)
            rayToggle = (View) rayToggle.getParent();
        LinearLayout column = new LinearLayout(act);
        column.setOrientation(LinearLayout.VERTICAL);
        // The index advances only on a skipped child, because Park removes the current child and
        // shifts the next one into the same index.
        for (int i = 0; i < panel.getChildCount(); ) {
            View child = panel.getChildAt(i);
            if (child == scene || child == rayToggle) {
                i += 1;
                continue;
            }
            Park(child, column, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        OwnRow(column, column.findViewById(R.id.sim_so2_flip));

        Detach(scene);
        if (rayToggle != null) Detach(rayToggle);
        // The ray row switches to a stacked layout on its first layout that splits a word.
        if (rayToggle instanceof LinearLayout) StackIfWordBreaks((LinearLayout) rayToggle);

        sampleScroll = new ScrollView(act);
        sampleScroll.setId(R.id.sim_phone_sample_scroll);
        sampleScroll.setVerticalScrollBarEnabled(true);
        sampleScroll.setScrollbarFadingEnabled(false);
        sampleParams = column;
        // Relayouts of the column queue a pass only when the visible row heights change, so
        // layouts that change nothing do not requeue.
        column.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            int sig = RowsSignature();
            if (sig != sampleParamsSig) {
                sampleParamsSig = sig;
                QueueLayout();
            }
        });
        sampleScroll.addView(column, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int pad = Dp(4);
        column.setPadding(0, pad, pad, 0);
        // Each selector's row in the column gets at least a 4dp bottom margin; the climb finds
        // that row when the selector is nested.
        int[] bottomChildren = { R.id.sim_sample_selector, R.id.sim_probe_selector,
                R.id.sim_freq_selector };
        for (int id : bottomChildren) {
            View child = column.findViewById(id);
            while (child != null && child.getParent() != column)
                child = child.getParent() instanceof View ? (View) child.getParent() : null;
            if (child != null && child.getLayoutParams()
                    instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)
                        child.getLayoutParams();
                mlp.bottomMargin = Math.max(mlp.bottomMargin, pad);
                child.setLayoutParams(mlp);
            }
        }
        panel.setClipToPadding(false);
        LinearLayout.LayoutParams wslp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Dp(112));
        // Negative margins, capped at the panel's own padding, pull the sample scroll up to 4dp
        // into the top and right padding; with clipping off it draws there. Panel top padding 8px
        // and pad 12px give a top margin of -8.
        wslp.topMargin = -Math.min(pad, panel.getPaddingTop());
        wslp.rightMargin = -Math.min(pad, panel.getPaddingRight());
        wslp.setMarginEnd(wslp.rightMargin);
        panel.addView(sampleScroll, wslp);
        // The scene takes the panel height left after the sample window and the toggle row.
        panel.addView(scene, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        if (rayToggle != null) panel.addView(rayToggle, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Dp(48)));
        // Inputs are prepared after moving so the sample column and the ray row get draft tracking
        // and 48dp touch sizes.
        PrepareInputs(column);
        if (rayToggle != null) PrepareInputs(rayToggle);
        View viewMode = column.findViewById(R.id.sim_view_mode);
        if (viewMode instanceof LinearLayout) {
            LinearLayout linearLayout = (LinearLayout) viewMode;
            linearLayout.setBaselineAligned(false);
        }
        StackViewRow(column.findViewById(R.id.sim_view_row), viewMode);
        View weldRow = column.findViewById(R.id.sim_weld_row);
        if (weldRow instanceof LinearLayout) {
            LinearLayout linearLayout = (LinearLayout) weldRow;
            linearLayout.setBaselineAligned(false);
        }
    }

    /**
     * Moves the button out of the column row containing it into its own full-width line placed
     * right after that row; a button outside the column is left alone.
     */
    private static void OwnRow(LinearLayout column, View button) {
        if (button == null || !(button.getParent() instanceof View)) return;
        View row = (View) button.getParent();
        while (row != null && row.getParent() != column)
            row = row.getParent() instanceof View ? (View) row.getParent() : null;
        if (row == null) return;
        Detach(button);
        column.addView(button, column.indexOfChild(row) + 1,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        if (button instanceof TextView) WholeWords((TextView) button);
    }

    /**
     * Acts only when modes is a direct child of modeRow: the row stacks vertically, modes fills
     * the width, and each mode sizes to its text with a 4dp end gap before the word-break watch
     * starts.
     */
    private void StackViewRow(View modeRow, View modes) {
        if (!(modeRow instanceof LinearLayout) || !(modes instanceof LinearLayout)
                || modes.getParent() != modeRow) return;
        LinearLayout row = (LinearLayout) modeRow;
        row.setOrientation(LinearLayout.VERTICAL);
        row.setGravity(Gravity.START);
        modes.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout linearLayout = (LinearLayout) modes;
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            View child = linearLayout.getChildAt(i);
            if (!(child.getLayoutParams() instanceof LinearLayout.LayoutParams)) continue;
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)
                    child.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.weight = 0;
            layoutParams.setMarginEnd(Dp(4));
            child.setLayoutParams(layoutParams);
            if (child instanceof TextView) WholeWords((TextView) child);
        }
        StackIfWordBreaks(linearLayout);
    }

    /**
     * Installs a one-shot watch: on the first layout where a shown text splits a word, it removes
     * itself and posts the switch to a vertical stack, since layout params can't change safely
     * inside the layout callback.
     */
    private void StackIfWordBreaks(LinearLayout line) {
        line.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View v, int l, int t, int r, int b,
                    int ol, int ot, int orr, int ob) {
                if (line.getOrientation() == LinearLayout.VERTICAL || !BreaksWord(line)) return;
                line.removeOnLayoutChangeListener(this);
                line.post(() -> {
                    line.setOrientation(LinearLayout.VERTICAL);
                    ViewGroup.LayoutParams lp = line.getLayoutParams();
                    if (lp != null && lp.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        line.setLayoutParams(lp);
                    }
                    // In the stacked form every child spans the full width, drops weight and start
                    // margins, and keeps a 48dp minimum height.
                    for (int i = 0; i < line.getChildCount(); i++) {
                        View child = line.getChildAt(i);
                        if (!(child.getLayoutParams() instanceof LinearLayout.LayoutParams)) continue;
                        LinearLayout.LayoutParams childLp = (LinearLayout.LayoutParams)
                                child.getLayoutParams();
                        childLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        childLp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        childLp.weight = 0;
                        childLp.leftMargin = 0;
                        childLp.setMarginStart(0);
                        child.setLayoutParams(childLp);
                        child.setMinimumHeight(Dp(48));
                    }
                });
            }
        });
    }

    private static boolean BreaksWord(LinearLayout line) {
        for (int c = 0; c < line.getChildCount(); c++)
            if (line.getChildAt(c) instanceof TextView && line.getChildAt(c).isShown()) {
                TextView text = (TextView) line.getChildAt(c);
                Layout layout = text.getLayout();
                if (layout == null) continue;
                CharSequence value = text.getText();
                // Text views without a layout yet are skipped, so before the first layout nothing
                // counts as broken.
                for (int ln = 0; ln < layout.getLineCount() - 1; ln++) {
                    int end = layout.getLineEnd(ln);
                    if (end > 0 && end < value.length()
                            && !Character.isWhitespace(value.charAt(end - 1)))
                        return true;
                }
            }
        return false;
    }

    private static void WholeWords(TextView text) {
        // Frequency 0 turns hyphenation off, so line breaks fall only between words.
        text.setHyphenationFrequency(0);
    }

    /**
     * Builds the horizontally scrolling top strip from the mode selector and the listed controls
     * at fixed 48dp-high sizes, hides every other original top-tab child except connect, and puts
     * the switch button before connect.
     */
    private void BuildTop(View connect) {
        topTab.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        HorizontalScrollView scroll = new HorizontalScrollView(act);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout strip = new LinearLayout(act);
        strip.setGravity(Gravity.CENTER_VERTICAL);
        int vPad = Dp(4);
        strip.setPadding(vPad, vPad, 0, vPad);
        scroll.addView(strip);
        int[] controls = { R.id.mode_selector, R.id.imageButtonOgib,
                R.id.buttonClrPeak, R.id.gate0, R.id.gate1, R.id.gate2, R.id.gate3,
                R.id.ampl_value, R.id.db_value };
        for (int id : controls) {
            View found = act.findViewById(id);
            if (found == null) continue;
            // The envelope button moves together with its parent.
            if (id == R.id.imageButtonOgib && found.getParent() instanceof ViewGroup)
                found = (View) found.getParent();
            // Fixed strip widths: mode selector 190dp, amplitude 67dp, dB 95dp, clear-peak sized
            // to its text, all others 48dp; ApplyCompactTop later narrows or widens them.
            int width = id == R.id.mode_selector ? Dp(190)
                    : id == R.id.ampl_value ? Dp(67)
                    : id == R.id.db_value ? Dp(95)
                    : id == R.id.buttonClrPeak ? ViewGroup.LayoutParams.WRAP_CONTENT : Dp(48);
            Park(found, strip, new LinearLayout.LayoutParams(width, Dp(48)));
        }
        // Runs before the scroll is added, so only the original children left behind, never the
        // strip, are hidden.
        for (int i = 0; i < topTab.getChildCount(); i++) {
            if (topTab.getChildAt(i) != connect) {
                topTab.getChildAt(i).setVisibility(View.GONE);
                topHidden.add(topTab.getChildAt(i));
            }
        }
        // The strip takes all width left by the switch and connect buttons, plus 4dp above and
        // below its 48dp controls.
        topTab.addView(scroll, 0, new LinearLayout.LayoutParams(0, Dp(48) + vPad * 2, 1));

        if (!sceneless) {
            switchButton = new Button(act);
            switchButton.setId(R.id.sim_phone_settings_button);
            switchButton.setAllCaps(false);
            switchButton.setText(R.string.sim_phone_trainer);
            switchButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
            switchButton.setPadding(Dp(4), 0, Dp(4), 0);
            // A tap counts as a manual side choice, so lesson replays after recreation keep it.
            switchButton.setOnClickListener(v -> {
                NoteManualSide();
                if (trainerOpen) ShowControls(); else ShowTrainer();
            });
            // The tag on the button lets the static ShowControlsForReference find this instance
            // from the activity alone.
            switchButton.setTag(R.id.sim_phone_settings_button, this);
            WholeWords(switchButton);
            topTab.addView(switchButton, topTab.indexOfChild(connect),
                    new LinearLayout.LayoutParams(Dp(122), Dp(48)));
        }
        connect.setLayoutParams(new LinearLayout.LayoutParams(Dp(56), Dp(48)));
        TextView connected = (TextView) connect;
        connected.setAllCaps(false);
        connected.setSingleLine(true);
        connected.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        connected.setPadding(Dp(2), 0, Dp(2), 0);
    }

    public void ShowTrainer() {
        // No-op without a work slot or when the trainer is already shown.
        if (workSlot == null || trainerOpen) return;
        CancelGestures("side");
        // Focus is read before hiding, so the keyboard is hidden for the field that had it and
        // that field doesn't keep focus while invisible.
        View controlFocus = controlsSlot.findFocus();
        trainerOpen = true;
        HideIme(controlFocus);
        if (controlFocus != null) controlFocus.clearFocus();
        controlsSlot.setVisibility(View.GONE);
        workSlot.setVisibility(View.VISIBLE);
        switchButton.setText(R.string.sim_phone_controls);
        switchButton.setActivated(true);
        QueueLayout();
        NotifySide();
    }

    public void ShowControls() {
        // Mirror of ShowTrainer; the keyboard is hidden for a field focused in the work slot
        // before the swap.
        if (controlsSlot == null || !trainerOpen) return;
        CancelGestures("side");
        HideIme(workSlot.findFocus());
        trainerOpen = false;
        workSlot.setVisibility(View.GONE);
        controlsSlot.setVisibility(View.VISIBLE);
        switchButton.setText(R.string.sim_phone_trainer);
        switchButton.setActivated(false);
        QueueLayout();
        NotifySide();
    }

    public boolean IsTrainerOpen() {
        return trainerOpen;
    }

    /**
     * Static entry that finds the instance through the switch button's tag; it switches to
     * controls only when the trainer is open, and records the switch as a manual choice.
     */
    public static void ShowControlsForReference(Activity activity) {
        View button = activity == null
                ? null : activity.findViewById(R.id.sim_phone_settings_button);
        Object owner = button == null
                ? null : button.getTag(R.id.sim_phone_settings_button);
        if (!(owner instanceof SimPhonePractice)) return;
        SimPhonePractice practice = (SimPhonePractice) owner;
        if (!practice.trainerOpen) return;
        practice.NoteManualSide();
        practice.ShowControls();
    }

    public void SetSideListener(Runnable listener) {
        sideListener = listener;
    }

    private void NotifySide() {
        if (sideListener == null) return;
        // A failing listener is logged and the exception swallowed, so a side switch finishes.
        try {
            sideListener.run();
        } catch (RuntimeException e) {
            Log.w(TAG, "side listener: " + e);
        }
    }

    /**
     * Walks from the view to the root: true only when at least one ancestor is invisible and every
     * invisible one is the controls slot, the work slot or a top-tab child hidden by BuildTop; any
     * other invisible ancestor, or none at all, gives false.
     */
    public boolean IsHiddenByComposition(View view) {
        if (view == null || mainLayout == null || !view.isAttachedToWindow()) return false;
        boolean composed = false;
        while (view != null) {
            if (view.getVisibility() != View.VISIBLE) {
                if (view == controlsSlot || view == workSlot || topHidden.contains(view))
                    composed = true;
                else return false;
            }
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return composed;
    }

    /**
     * Set by LessonAreaListener; without it the stage is -1 and tokens carry no scenario.
     */
    private ScenarioProvider lessonProvider;

    /**
     * Stage of the user's last manual side switch, or -1.
     */
    private int manualSideStage = -1;
    /**
     * Stage restored from saved state, consumed by the next ApplyLessonArea.
     */
    private int restoredManualStage = -1;
    /**
     * Incremented on every manual or lesson side change; pending lesson scrolls and step tokens
     * compare against it to notice they are stale.
     */
    private int areaSeq;

    public Object StepToken() {
        // The token captures scenario, stage and current areaSeq; StillCurrent also compares the
        // sequence, SameStep only scenario and stage.
        return new LessonStepToken(lessonProvider != null
                ? lessonProvider.current_scenario : null, LessonStage(), areaSeq);
    }

    public boolean SameStep(Object token) {
        AbstractScenario scenario = lessonProvider != null
                ? lessonProvider.current_scenario : null;
        return token instanceof LessonStepToken
                && !act.isFinishing() && !act.isDestroyed()
                && ((LessonStepToken) token).SameStep(scenario, LessonStage());
    }

    public boolean StillCurrent(Object token) {
        AbstractScenario scenario = lessonProvider != null
                ? lessonProvider.current_scenario : null;
        return token instanceof LessonStepToken
                && ((LessonStepToken) token).StillCurrent(scenario, LessonStage(),
                areaSeq, !act.isFinishing() && !act.isDestroyed());
    }

    public LessonAreaPolicy.Listener LessonAreaListener(
            ScenarioProvider provider) {
        lessonProvider = provider;
        return this::OnLessonArea;
    }

    /**
     * -1 when there is no provider or no current scenario.
     */
    private int LessonStage() {
        AbstractScenario scenario = lessonProvider != null
                ? lessonProvider.current_scenario : null;
        return scenario != null ? scenario.stage : -1;
    }

    private void NoteManualSide() {
        // Recording the stage and bumping the sequence makes earlier lesson scroll retries give
        // up.
        manualSideStage = LessonStage();
        areaSeq++;
    }

    private void OnLessonArea(LessonAreaPolicy.Area area, HighlightSpec spec) {
        // Errors while applying a lesson area are logged so they don't escape into the caller.
        try {
            ApplyLessonArea(area, spec);
        } catch (RuntimeException e) {
            Log.w(TAG, "lesson area " + area + ": " + e);
        }
    }

    private void ApplyLessonArea(LessonAreaPolicy.Area area, HighlightSpec spec) {
        // Nothing happens before Apply or while the activity is going away.
        if (area == null || mainLayout == null
                || act.isFinishing() || act.isDestroyed()) return;
        int stage = LessonStage();
        // The restored stage is read and cleared at once, so only the first lesson area after a
        // restore can be skipped.
        int restored = restoredManualStage;
        restoredManualStage = -1;
        // After a recreate, a side the user picked in the same step wins over
        // the replayed lesson area.
        if (restored >= 0 && restored == stage) {
            Log.i(TAG, "lesson area " + area + " stage=" + stage
                    + ": manual side kept after recreate");
            return;
        }
        // A lesson-driven side clears any manual choice, and the new sequence number ties the
        // scroll retries below to this call.
        manualSideStage = -1;
        int seq = ++areaSeq;
        switch (area) {
            case CONTROLS:
                ShowControls();
                ScrollToLessonTarget(controlsScroll, spec, seq,
                        LESSON_SCROLL_ATTEMPTS);
                break;
            // This area switches to controls without scrolling to a target.
            case CONTROLS_CONTAINER:
                ShowControls();
                break;
            case TRAINER:
                ShowTrainer();
                ScrollToLessonTarget(sampleScroll, spec, seq,
                        LESSON_SCROLL_ATTEMPTS);
                break;
            default:
                break;
        }
        Log.i(TAG, "lesson area " + area + " stage=" + stage
                + " trainer=" + trainerOpen);
    }

    /**
     * The scroll runs after a post; each retry below posts again with one fewer attempt.
     */
    private void ScrollToLessonTarget(ScrollView scroll,
                                      HighlightSpec spec, int seq, int attempts) {
        if (scroll == null || spec == null || spec.viewIdsToHighlight == null
                || spec.viewIdsToHighlight.isEmpty()) return;
        scroll.post(() -> {
            try {
                ScrollToLessonTargetNow(scroll, spec, seq, attempts);
            } catch (RuntimeException e) {
                Log.w(TAG, "lesson scroll: " + e);
            }
        });
    }

    private void ScrollToLessonTargetNow(ScrollView scroll, HighlightSpec spec,
                                         int seq, int attempts) {
        // A newer side change or a finishing activity ends the retries.
        if (seq != areaSeq || act.isFinishing() || act.isDestroyed()) return;
        // While a pass is queued or the scroll isn't laid out and shown, it retries instead of
        // measuring stale positions.
        if (layoutQueued || scroll.isLayoutRequested() || !scroll.isShown()
                || scroll.getHeight() <= 0) {
            if (attempts > 0)
                ScrollToLessonTarget(scroll, spec, seq, attempts - 1);
            return;
        }
        View view = null;
        // The first listed id found under the scroll with nonzero height and a visible chain to
        // the scroll is the target.
        for (Integer viewId : spec.viewIdsToHighlight) {
            View candidate = viewId == null ? null : scroll.findViewById(viewId);
            if (candidate == null || candidate.getHeight() <= 0) continue;
            if (!ShownWithin(candidate, scroll)) continue;
            view = candidate;
            break;
        }
        if (view == null) return;
        Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
        scroll.offsetDescendantRectToMyCoords(view, rect);
        int top = scroll.getScrollY() + scroll.getPaddingTop();
        int bottom = scroll.getScrollY() + scroll.getHeight()
                - scroll.getPaddingBottom();
        // A target already fully inside the viewport leaves the scroll where it is.
        if (rect.top >= top && rect.bottom <= bottom) return;
        // A target below the viewport that fits is scrolled until its bottom sits 4dp above the
        // viewport bottom; otherwise its top is placed 4dp below the top. Height 600, scrollY 0,
        // target 700..800 at density 1 gives 800-600+4 = 204.
        int fit = rect.top >= top && rect.height() <= bottom - top
                ? rect.bottom - scroll.getHeight() + scroll.getPaddingBottom() + Dp(4)
                : rect.top - scroll.getPaddingTop() - Dp(4);
        scroll.scrollTo(0, Math.max(0, fit));
    }

    private static boolean ShownWithin(View view, View root) {
        // The root's own visibility is not checked; reaching no parent before the root gives
        // false.
        while (view != root) {
            if (view == null || view.getVisibility() != View.VISIBLE) return false;
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return true;
    }

    public ViewGroup ControlsSlot() {
        return controlsSlot;
    }

    /**
     * Returns the saved user text, or null when the view has no draft.
     */
    public String DraftText(View view) {
        Draft saved = drafts.get(view);
        return saved == null ? null : saved.text;
    }

    public void BeginLegacyRefresh() {
        // Only the outermost begin posts; the post is a safety net that resets the depth and
        // rewrites drafts if no matching end arrived by then.
        if (legacyRefreshDepth++ != 0 || mainLayout == null) return;
        mainLayout.post(() -> {
            if (legacyRefreshDepth == 0) return;
            legacyRefreshDepth = 0;
            RewriteDrafts();
        });
    }

    public void EndLegacyRefresh() {
        // The depth never goes below zero; reaching zero writes the drafts back over whatever the
        // refresh put in the fields.
        if (legacyRefreshDepth > 0) legacyRefreshDepth -= 1;
        if (legacyRefreshDepth == 0) RewriteDrafts();
    }

    public void OnFieldSubmitted(int type) {
        // Fields of the submitted message type lose their drafts, so the refreshed value stays;
        // other drafts are restored after the refresh that follows.
        for (CustomEditText field : phoneFields)
            if (field.MessageType() == type) drafts.remove(field);
        BeginLegacyRefresh();
        if (mainLayout != null) mainLayout.post(this::EndLegacyRefresh);
    }

    public void SetSetterCanceller(Runnable canceller) {
        setterCanceller = canceller;
    }

    public void CancelGestures(String reason) {
        // The log line appears only when a gesture was in progress; the setter canceller runs in
        // every case.
        if (sceneTracking || ehoTracking)
            Log.i(TAG, "cancel gestures: " + reason);
        AbortScene();
        AbortEhogram();
        if (setterCanceller != null) setterCanceller.run();
    }

    /**
     * Returns false to let the scene handle its own touches; once aborted, the rest of the gesture
     * is consumed. A second finger aborts, ACTION_UP ends tracking, and a cancel aborts and clears
     * the flag.
     */
    private boolean OnSceneTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                sceneAborted = false;
                sceneTracking = true;
                sceneDownTime = event.getDownTime();
                sceneLastX = event.getX();
                sceneLastY = event.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                if (sceneAborted) return true;
                sceneLastX = event.getX();
                sceneLastY = event.getY();
                return false;
            case MotionEvent.ACTION_POINTER_DOWN:
                AbortScene();
                return true;
            case MotionEvent.ACTION_UP:
                // The up ending an aborted gesture is swallowed and clears the flag, so the next
                // down starts fresh.
                if (sceneAborted) { sceneAborted = false; return true; }
                sceneTracking = false;
                return false;
            case MotionEvent.ACTION_CANCEL:
                AbortScene();
                sceneAborted = false;
                return true;
            default: return sceneAborted;
        }
    }

    /**
     * Ends the scene's gesture by feeding it a synthetic ACTION_UP at the last seen position,
     * calling onTouchEvent directly so this listener doesn't swallow it.
     */
    private void AbortScene() {
        if (!sceneTracking || sceneView == null) return;
        sceneTracking = false;
        sceneAborted = true;
        MotionEvent up = MotionEvent.obtain(sceneDownTime, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, sceneLastX, sceneLastY, 0);
        sceneView.onTouchEvent(up);
        up.recycle();
    }

    /**
     * Wraps the ehogram's listener with the same tracking as the scene, remembering view and base
     * so AbortEhogram can send them a synthetic cancel.
     */
    public View.OnTouchListener WrapEhogramTouch(View view, View.OnTouchListener base) {
        ehoView = view;
        ehoBase = base;
        return (v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    ehoAborted = false;
                    ehoTracking = true;
                    ehoDownTime = event.getDownTime();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // After an abort, the gesture's real up or cancel is swallowed, since the base
                    // already got the synthetic cancel.
                    if (ehoAborted) { ehoAborted = false; return true; }
                    ehoTracking = false;
                    return base.onTouch(v, event);
                default:
                    if (ehoAborted) return true;
                    break;
            }
            // The last position is kept for the synthetic cancel; up and cancel return earlier
            // without updating it.
            ehoLastX = event.getX();
            ehoLastY = event.getY();
            return base.onTouch(v, event);
        };
    }

    private void AbortEhogram() {
        // Nothing happens when no gesture is tracked or no listener was wrapped.
        if (!ehoTracking || ehoBase == null) return;
        ehoTracking = false;
        ehoAborted = true;
        MotionEvent cancel = MotionEvent.obtain(ehoDownTime, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_CANCEL, ehoLastX, ehoLastY, 0);
        ehoBase.onTouch(ehoView, cancel);
        cancel.recycle();
    }

    private void TrackDraft(EditText field) {
        // Each field is registered once; CustomEditText fields go to phoneFields, others to
        // textFields.
        if (phoneFields.contains(field) || textFields.contains(field)) return;
        if (field instanceof CustomEditText) phoneFields.add((CustomEditText) field);
        else textFields.add(field);
        field.addTextChangedListener(new TextWatcher() {
            private Editable last = field.getText();

            @Override public void beforeTextChanged(CharSequence s, int start,
                                                    int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start,
                                                int before, int count) {}

            // An edit in place of the same Editable is user typing and becomes the draft; a
            // replaced Editable outside a refresh or restore drops the draft, while during one the
            // draft stays so RewriteDrafts can write it back.
            @Override public void afterTextChanged(Editable text) {
                boolean replaced = text != last;
                last = text;
                if (writingDraft) return;
                if (!replaced) {
                    drafts.put(field, new Draft(text.toString(),
                            Selection.getSelectionStart(text),
                            Selection.getSelectionEnd(text)));
                } else if (legacyRefreshDepth == 0 && pendingState == null) {
                    // A non-legacy replacement may be the accepted canonical form.
                    drafts.remove(field);
                }
            }
        });
    }

    /**
     * For each draft whose text differs, replaces the contents of the existing Editable, so the
     * watcher sees no replacement, then restores the selection clamped to the text length; a saved
     * "12.5" with selection 7..7 becomes 4..4.
     */
    private void RewriteDrafts() {
        if (drafts.isEmpty()) return;
        writingDraft = true;
        try {
            for (Map.Entry<EditText, Draft> entry : drafts.entrySet()) {
                EditText field = entry.getKey();
                Draft saved = entry.getValue();
                Editable text = field.getText();
                if (text == null || saved.text.contentEquals(text)) continue;
                text.replace(0, text.length(), saved.text);
                int max = saved.text.length();
                field.setSelection(Math.max(0, Math.min(saved.selStart, max)),
                        Math.max(0, Math.min(saved.selEnd, max)));
            }
        } finally {
            writingDraft = false;
        }
    }

    /**
     * Returns null for NO_ID, for an id no tracked field has, or for an id shared by two tracked
     * fields, since state saved by id can't tell those apart.
     */
    private EditText UniqueField(int id) {
        if (id == View.NO_ID) return null;
        EditText result = null;
        for (CustomEditText field : phoneFields) {
            if (field.getId() != id) continue;
            if (result != null) return null;
            result = field;
        }
        for (EditText field : textFields) {
            if (field.getId() != id) continue;
            if (result != null) return null;
            result = field;
        }
        return result;
    }

    /**
     * Does nothing before Apply; writes side, lesson stage, both scroll offsets, the field to
     * refocus, the drafts and the scenario hint state into one nested Bundle.
     */
    public void SaveState(Bundle out) {
        if (out == null || controlsScroll == null) return;
        Bundle state = new Bundle();
        state.putBoolean("trainer", trainerOpen);
        // Persist only the current step's manual side choice.
        state.putInt("lessonManualStage", manualSideStage >= 0
                && manualSideStage == LessonStage() ? manualSideStage : -1);
        state.putInt("controlsY", controlsScroll.getScrollY());
        if (sampleScroll != null) state.putInt("sampleY", sampleScroll.getScrollY());
        View focused = act.getCurrentFocus();
        // While the controls are visible and a tracked field has focus, that field is saved;
        // otherwise the last remembered id.
        state.putInt("field", trainerOpen
                || !(phoneFields.contains(focused) || textFields.contains(focused))
                ? lastFieldId : focused.getId());
        ArrayList<Integer> ids = new ArrayList<>();
        ArrayList<String> texts = new ArrayList<>();
        ArrayList<Integer> selections = new ArrayList<>();
        // Drafts go into parallel lists, with two selection entries per id (start, end); drafts
        // whose id is not unique are skipped.
        for (Map.Entry<EditText, Draft> entry : drafts.entrySet()) {
            if (UniqueField(entry.getKey().getId()) == null) continue;
            ids.add(entry.getKey().getId());
            texts.add(entry.getValue().text);
            selections.add(entry.getValue().selStart);
            selections.add(entry.getValue().selEnd);
        }
        state.putIntegerArrayList("ids", ids);
        state.putStringArrayList("texts", texts);
        state.putIntegerArrayList("sels", selections);
        // The hint state is saved only while its toggle is visible.
        if (scenToggle != null && scenToggle.getVisibility() == View.VISIBLE)
            state.putBoolean("scenHidden", scenCard.getVisibility() != View.VISIBLE);
        out.putBundle(STATE_KEY, state);
    }

    public void RestoreState(Bundle in) {
        // Restoring needs Apply to have run; without state or layout nothing is kept pending.
        pendingState = in == null ? null : in.getBundle(STATE_KEY);
        if (pendingState == null || mainLayout == null) {
            pendingState = null;
            return;
        }
        restoringState = true;
        // Both the current and the restored manual stage are set, so the next lesson area of that
        // stage keeps the saved side.
        restoredManualStage = manualSideStage
                = pendingState.getInt("lessonManualStage", -1);
        ArrayList<Integer> ids = pendingState.getIntegerArrayList("ids");
        ArrayList<String> texts = pendingState.getStringArrayList("texts");
        ArrayList<Integer> selections = pendingState.getIntegerArrayList("sels");
        // Drafts are rebuilt only when the three lists agree in size, for example 2 ids, 2 texts
        // and 4 selections; any mismatch discards all drafts.
        if (ids != null && texts != null && selections != null
                && ids.size() == texts.size() && selections.size() == ids.size() * 2)
            for (int i = 0; i < ids.size(); i++) {
                EditText field = UniqueField(ids.get(i));
                if (field != null && texts.get(i) != null)
                    drafts.put(field, new Draft(texts.get(i), selections.get(i * 2),
                            selections.get(i * 2 + 1)));
            }
        lastFieldId = pendingState.getInt("field", View.NO_ID);
        pendingScenHidden = pendingState.containsKey("scenHidden")
                ? pendingState.getBoolean("scenHidden") : null;
        // The side is restored at once; drafts, focus and scrolls wait for the post, after the
        // views have restored their own state.
        if (pendingState.getBoolean("trainer")) ShowTrainer();
        mainLayout.post(this::FinishRestore);
    }

    private void FinishRestore() {
        // Clearing pendingState first makes the watchers drop drafts again on later replacements.
        Bundle state = pendingState;
        pendingState = null;
        if (state == null || act.isFinishing() || act.isDestroyed()) {
            restoringState = false;
            return;
        }
        // Drafts are written over the text the views restored themselves.
        RewriteDrafts();
        EditText focus = UniqueField(lastFieldId);
        // Focus is restored only while the controls side is showing and the field is visible, with
        // the draft selection clamped to the current text.
        if (!trainerOpen && focus != null && focus.isShown()) {
            focus.requestFocus();
            Draft saved = drafts.get(focus);
            if (saved != null) {
                int len = focus.getText().length();
                focus.setSelection(Math.max(0, Math.min(saved.selStart, len)),
                        Math.max(0, Math.min(saved.selEnd, len)));
            }
        }
        RestoreScroll(controlsScroll, state.getInt("controlsY"), 8);
        if (sampleScroll != null) RestoreScroll(sampleScroll, state.getInt("sampleY"), 8);
        // Cleared last, so the focus change above didn't scroll the field away from the restored
        // offset.
        restoringState = false;
    }

    /** Retries until the scroll view is laid out and accepts the position. */
    private void RestoreScroll(ScrollView scroll, int y, int attempts) {
        // An unlaid or hidden scroll view waits for a layout with real height, then posts a fresh
        // attempt; after scrollTo, a clamped offset is retried on later posts while attempts
        // remain.
        if (!scroll.isShown() || scroll.getHeight() <= 0) {
            scroll.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override public void onLayoutChange(View v, int l, int t, int r, int b,
                                                     int ol, int ot, int orr, int ob) {
                    if (scroll.getHeight() <= 0) return;
                    scroll.removeOnLayoutChangeListener(this);
                    scroll.post(() -> {
                        if (!act.isDestroyed()) RestoreScroll(scroll, y, attempts);
                    });
                }
            });
            return;
        }
        scroll.scrollTo(0, y);
        if (scroll.getScrollY() != y && attempts > 0)
            scroll.post(() -> {
                if (!act.isDestroyed()) RestoreScroll(scroll, y, attempts - 1);
            });
    }

    public boolean OnBack() {
        // Returns true when back was used to leave the trainer; false lets the caller handle it.
        if (!trainerOpen) return false;
        NoteManualSide();
        ShowControls();
        return true;
    }

    private void HideIme(View field) {
        if (field == null) return;
        InputMethodManager imm = (InputMethodManager) act.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
    }

    public void OnLegacyEhogramInit() {
        // Enables bitmap sizing, then runs a full pass synchronously; if the slot still has no
        // size, the sink gets 1x1 and the applied size becomes 1, so the first real size differs
        // and is sent.
        legacyInitDone = true;
        FitPanelWidths();
        OnRowLayout();
        ApplyEhogramFromSlot();
        if (appliedBmpW > 0 && appliedBmpH > 0) return;
        // The slot has no size yet: fall back to a 1x1 bitmap.
        appliedBmpW = appliedBmpH = 1;
        sink.ApplyEhogramSize(1, 1);
    }

    /** Never returns zero. */
    public int ReadoutBudgetPx() {
        // The A-scan slot's width plus the widths of the visible gate controls; 900px of slot and
        // two visible 144px gates give 1188.
        int width = ascanSlot != null ? ascanSlot.getWidth() : 0;
        int[] gates = { R.id.gate0, R.id.gate1, R.id.gate2, R.id.gate3 };
        for (int id : gates) {
            View gate = act.findViewById(id);
            if (gate != null && gate.getVisibility() == View.VISIBLE)
                width += gate.getWidth();
        }
        return Math.max(1, width);
    }

    private void QueueLayout() {
        // Only one pass is pending at a time, and none before Apply.
        if (layoutQueued || mainLayout == null) return;
        layoutQueued = true;
        mainLayout.post(() -> {
            // The flag is cleared before the pass runs, so changes made during OnRowLayout can
            // queue the next one.
            layoutQueued = false;
            if (act.isFinishing() || act.isDestroyed()) return;
            OnRowLayout();
        });
    }

    /** Sizes the side slots, sample window, readouts, overlays and ehogram to the row. */
    private void OnRowLayout() {
        // A work width of zero or less, as before the row is measured, skips the whole pass.
        int content = row.getWidth() - row.getPaddingLeft() - row.getPaddingRight();
        int work = PhonePracticeGeometry.WorkWidthPx(content, density);
        if (work <= 0) return;
        SetWidth(controlsSlot, work);
        if (workSlot != null) SetWidth(workSlot, work);
        ApplyCompactTop();

        // The sample window gets 42% of the row height less 8dp, between a 48dp floor and what
        // leaves 48dp plus 96dp for the rest. At density 1 a 408px row gives available 400,
        // desired 168, cap 256, so 168.
        int available = Math.max(0, row.getHeight() - Dp(8));
        int plotFloor = Dp(48);
        int desired = Math.round(available * 0.42f);
        int plotMax = Math.max(plotFloor, available - plotFloor - Dp(96));
        int resultHeight = Math.max(plotFloor, Math.min(desired, plotMax));
        // The negative top margin is added back so the part of the window below the panel padding
        // still gets the whole budget.
        int sampleTop = sampleScroll != null
                && sampleScroll.getLayoutParams() instanceof ViewGroup.MarginLayoutParams
                ? Math.max(0, -((ViewGroup.MarginLayoutParams) sampleScroll.getLayoutParams()).topMargin) : 0;
        int windowHeight = WholeRowsHeight(resultHeight + sampleTop);
        if (sampleScroll != null && sampleScroll.getLayoutParams().height != windowHeight) {
            sampleScroll.getLayoutParams().height = windowHeight;
            sampleScroll.requestLayout();
            Log.i(TAG, "sample window=" + windowHeight + " budget=" + resultHeight
                    + " available=" + available);
        }
        // Flow is switched on here; nothing in this class turns it off again.
        ApplyReadoutsFlow(true);
        FitReadoutsFont();
        // The readouts' height is the top margin for the plot, the overlay and the chip, so they
        // start below the readouts.
        int top = readouts.getHeight();
        FrameLayout.LayoutParams plotLp = (FrameLayout.LayoutParams) plotSlot.getLayoutParams();
        if (plotLp.topMargin != top || plotLp.bottomMargin != imeExtraPx) {
            plotLp.topMargin = top;
            plotLp.bottomMargin = imeExtraPx;
            plotSlot.setLayoutParams(plotLp);
        }
        if (scenOverlay != null) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) scenOverlay.getLayoutParams();
            if (lp.topMargin != top || lp.bottomMargin != imeExtraPx) {
                lp.topMargin = top;
                lp.bottomMargin = imeExtraPx;
                scenOverlay.setLayoutParams(lp);
            }
            ArrangeScenario();
            ApplyPendingScenHidden();
        }
        // The controls get the keyboard height as extra bottom padding so their last field can
        // scroll above the keyboard.
        if (controlsSlot.getPaddingBottom() != Dp(4) + imeExtraPx)
            controlsSlot.setPadding(Dp(4), Dp(4), Dp(6), Dp(4) + imeExtraPx);
        if (chip != null) {
            FrameLayout.LayoutParams clp = (FrameLayout.LayoutParams) chip.getLayoutParams();
            if (clp.topMargin != top) {
                clp.topMargin = top;
                clp.rightMargin = Dp(4);
                chip.setLayoutParams(clp);
            }
        }
        DockBadge(top);
        ApplyEhogramFromSlot();
    }

    /** Docks the badge left of a visible chip, otherwise at the right edge. */
    private void DockBadge(int top) {
        if (badge == null) return;
        boolean chipVisible = chip != null && chip.getVisibility() == View.VISIBLE
                && chip.getWidth() > 0;
        // With a visible chip the badge moves left of it with a 6dp gap and is centred on the
        // pill: top 60, pill 30 and badge 20 at density 1 give a top margin of 69.
        int margin = top + Dp(4);
        int add = Dp(4);
        if (chipVisible) {
            add = Dp(4) + chip.getWidth() + Dp(6);
            margin += Math.max(0, (chipPillPx - badge.getHeight()) / 2);
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) badge.getLayoutParams();
        if (lp.topMargin != margin || lp.rightMargin != add) {
            lp.topMargin = margin;
            lp.rightMargin = add;
            badge.setLayoutParams(lp);
            Log.i(TAG, "badge docked top=" + margin + " right=" + add);
        }
    }

    /** Picks one text size for the readouts from the available width; skips work when nothing changed. */
    private void FitReadoutsFont() {
        // Only shown readouts in groups that SimPhoneReadoutsFit.FitGroup accepts take part; other
        // shown readouts are counted as rest for the log only.
        int contentAvail = readouts.getWidth()
                - readouts.getPaddingLeft() - readouts.getPaddingRight();
        if (contentAvail <= 0) return;
        ArrayList<CharSequence> values = new ArrayList<>();
        ArrayList<String> worst = new ArrayList<>();
        ArrayList<TextView> counted = new ArrayList<>();
        // Width the fitted readouts need besides their text.
        int fixedExtra = 0;
        int hidden = 0;
        for (int i = 0; i < readoutTexts.size(); i++) {
            TextView value = readoutTexts.get(i);
            if (!FitReadout(value)) {
                if (ReadoutShown(value)) hidden += 1;
                continue;
            }
            // Each fitted readout adds its padding plus one pixel to the width needed besides
            // text.
            fixedExtra += value.getPaddingLeft() + value.getPaddingRight() + 1;
            // A group's own padding counts once, with its first shown readout.
            if (FirstShownInGroup(i)) fixedExtra += ((ViewGroup) value.getParent())
                    .getPaddingLeft() + ((ViewGroup) value.getParent()).getPaddingRight();
            counted.add(value);
            values.add(value.getText());
        }
        // Unchanged layout needs no further measuring.
        boolean sameLayout = counted.size() == fitViews.length;
        // The cached fit is reused when the same views, in order, still match their stored worst
        // templates and width and fixed extra are unchanged.
        for (int i = 0; sameLayout && i < counted.size(); i++)
            sameLayout = fitViews[i] == counted.get(i)
                    && SimPhoneReadoutsFit.SameTemplate(counted.get(i).getText(), fitWorst[i]);
        if (sameLayout && contentAvail == fitAvail && fixedExtra == fitFixed) return;
        for (CharSequence value : values) worst.add(SimPhoneReadoutsFit.WorstTemplate(value));
        fitAvail = contentAvail;
        fitFixed = fixedExtra;
        fitViews = counted.toArray(new TextView[0]);
        fitWorst = worst.toArray(new String[0]);
        // With no fitted readouts the cache is updated but no size is chosen.
        if (counted.isEmpty()) return;
        // The shared paint copies the first readout's paint; only its text size changes while
        // trying sizes.
        fitPaint.set(counted.get(0).getPaint());
        DisplayMetrics metrics = act.getResources().getDisplayMetrics();
        SimPhoneReadoutsFit.TextWidth width = (text, sp) -> {
            fitPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    sp, metrics));
            return fitPaint.measureText(text);
        };
        float sp = SimPhoneReadoutsFit.ReadoutsSp(values.toArray(new CharSequence[0]),
                contentAvail, fixedExtra, width);
        // Text width at 14sp, for the log only.
        StringBuilder worstList = new StringBuilder();
        float need = 0f;
        for (String template : worst) {
            need += width.Px(template, 14f);
            worstList.append(worstList.length() == 0 ? "" : "|").append(template);
        }
        Log.i(TAG, "readouts fit avail=" + contentAvail
                + " need=" + Math.round(need + fixedExtra)
                + " (text " + Math.round(need)
                + " + fixed " + fixedExtra + ") sp=" + sp + " n=" + counted.size()
                + " rest=" + hidden + " worst=" + worstList);
        // A new size is applied to every readout, fitted or not, and the flow's remembered widths
        // are reset so rows are laid out for it.
        if (sp == readoutsSp) return;
        readoutsSp = sp;
        for (TextView value : readoutTexts) value.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        readouts.ResetSeen();
    }

    private static boolean ReadoutShown(TextView tv) {
        // INVISIBLE still counts as shown; only GONE on the text or its direct parent hides it.
        return tv.getVisibility() != View.GONE && tv.getParent() instanceof ViewGroup
                && ((ViewGroup) tv.getParent()).getVisibility() != View.GONE;
    }

    private static boolean FitReadout(TextView tv) {
        return ReadoutShown(tv) && SimPhoneReadoutsFit.FitGroup(
                ((ViewGroup) tv.getParent()).getId());
    }

    private boolean FirstShownInGroup(int index) {
        // True when no earlier shown readout has the same parent, so the group's padding is
        // counted once.
        ViewParent owner = readoutTexts.get(index).getParent();
        for (int i = 0; i < index; i++)
            if (readoutTexts.get(i).getParent() == owner && ReadoutShown(readoutTexts.get(i)))
                return false;
        return true;
    }

    private void ApplyReadoutsFlow(boolean wrap) {
        // Padding changes only when flow actually switches.
        if (!readouts.SetFlow(wrap)) return;
        for (TextView p : readoutTexts)
            p.setPadding(Dp(wrap ? 2 : 4), 0, Dp(wrap ? 6 : 8), 0);
        Log.i(TAG, "readouts flow=" + wrap);
    }

    /** Grows the chip's touch area to 48dp while its background keeps the pill size. */
    private void GrowChipTouch() {
        // Measures the chip unconstrained to get the pill height, then grows the bottom so 4dp
        // above, the pill and the growth total 48dp; a 28px pill at density 1 gets 16px of growth.
        // The inset drawable keeps the pill drawn where the padding moves the text.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        chip.measure(spec, spec);
        chipPillPx = chip.getMeasuredHeight();
        int halfHit = Dp(4);
        int pill = chipPillPx;
        int growth = Math.max(0, Dp(48) - halfHit - pill);
        int l = chip.getPaddingLeft();
        int t = chip.getPaddingTop();
        int r = chip.getPaddingRight();
        int b = chip.getPaddingBottom();
        if (chip.getBackground() != null)
            chip.setBackground(new InsetDrawable(chip.getBackground(),
                    0, halfHit, 0, growth));
        chip.setPadding(l, t + halfHit, r, b + growth);
    }

    private TextView scenStop;

    /**
     * Needs all five scenario views as text views directly under the root; otherwise they stay
     * where they are, scenOverlay stays null and OnRowLayout skips the scenario steps.
     */
    private void BuildScenarioOverlay() {
        int[] ids = { R.id.button_scen_back, R.id.button_scen_next, R.id.button_scen_stop,
                R.id.button_toggle_scen_info, R.id.text_scen_info };
        View[] controls = new View[ids.length];
        for (int i = 0; i < controls.length; i++) {
            controls[i] = act.findViewById(ids[i]);
            if (!(controls[i] instanceof TextView) || controls[i].getParent() != mainLayout) {
                Log.w(TAG, "scenario overlay: unexpected hierarchy - legacy overlay");
                return;
            }
        }
        scenBack = (TextView) controls[0];
        scenNext = (TextView) controls[1];
        scenStop = (TextView) controls[2];
        scenToggle = (TextView) controls[3];
        scenCard = (TextView) controls[4];

        scenOverlay = new RelativeLayout(act);
        // The overlay goes right above the plot, so the readouts, badge and chip, added later,
        // draw over it.
        ascanSlot.addView(scenOverlay, ascanSlot.indexOfChild(plotSlot) + 1,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        RelativeLayout.LayoutParams clp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        Park(scenCard, scenOverlay, clp);
        scenCard.setPadding(Dp(8), Dp(4), Dp(8), Dp(4));
        // The hint card consumes its touches so they don't reach the plot underneath.
        scenCard.setOnTouchListener((v, event) -> { v.onTouchEvent(event); return true; });
        // Every button gets a 48dp minimum; the stop button is anchored bottom-end here, the
        // others get their positions from ArrangeScenario.
        for (TextView control : new TextView[]{ scenBack, scenNext, scenToggle, scenStop }) {
            control.setMinHeight(Dp(48));
            control.setMinimumHeight(Dp(48));
            control.setMinWidth(Dp(48));
            control.setMinimumWidth(Dp(48));
            if (control != scenToggle)
                control.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
            control.setPadding(Dp(8), 0, Dp(8), 0);
            RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
                    control == scenBack ? Dp(48) : ViewGroup.LayoutParams.WRAP_CONTENT, Dp(48));
            if (control == scenStop) {
                layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layout.addRule(RelativeLayout.ALIGN_PARENT_END);
            }
            Park(control, scenOverlay, layout);
        }
        scenOverlay.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> QueueLayout());
        ArrangeScenario();
        Log.i(TAG, "scenario overlay moved into A-scan slot");
    }

    /**
     * Level 0 puts back, next and the toggle on one line above the card; level 1 moves the toggle
     * to its own line; level 2 also starts below the chip. Free width is the overlay width less
     * the visible chip and badge.
     */
    private void ArrangeScenario() {
        if (scenOverlay == null) return;
        int available = scenOverlay.getWidth() - scenOverlay.getPaddingLeft()
                - scenOverlay.getPaddingRight();
        int datum = Dp(4);
        int target = Dp(48);
        boolean chipVisible = chip != null && chip.getVisibility() == View.VISIBLE
                && chip.getWidth() > 0;
        boolean badgeVisible = badge != null && badge.getVisibility() == View.VISIBLE
                && badge.getWidth() > 0;
        int free = available - (chipVisible ? chip.getWidth() + datum : 0)
                - (badgeVisible ? badge.getWidth() + Dp(6) + datum : 0);
        View step = scenOverlay.findViewWithTag("sim_step_badge");
        // head is the 48dp back button, a gap and next; right is the toggle plus the step badge
        // when present.
        int head = target + datum + NaturalWidth(scenNext);
        int right = NaturalWidth(scenToggle)
                + datum + (step instanceof TextView ? Dp(4) + NaturalWidth((TextView) step) : 0);
        // Without a width the previous level (at least 0) is kept. At density 1, free 296 with
        // head 132 and tail 124 fits 256, so level 0; a head above free gives level 2.
        int level = available <= 0 ? Math.max(0, scenLevel)
                : head + right <= free ? 0 : head > free ? 2 : 1;
        // At level 2 the buttons start below the chip.
        int top = level == 2 ? (chipVisible ? chip.getHeight() : 0) + datum : 0;
        int card = level == 0 ? top : top + target + datum;
        int below = card + target + datum;
        // An unchanged result returns without touching layout params, so the overlay's layout
        // listener doesn't requeue forever.
        if (level == scenLevel && below == scenCardTop) return;
        scenLevel = level;
        scenCardTop = below;
        SetScenRules(scenBack, top, 0);
        SetScenRules(scenNext, top, R.id.button_scen_back);
        SetScenRules(scenToggle, card, level == 0 ? R.id.button_scen_next : 0);
        RelativeLayout.LayoutParams cardLayout = (RelativeLayout.LayoutParams)
                scenCard.getLayoutParams();
        cardLayout.topMargin = below;
        cardLayout.leftMargin = Dp(2);
        cardLayout.rightMargin = Dp(2);
        scenCard.setLayoutParams(cardLayout);
        Log.i(TAG, "scenario row level=" + level + " width=" + available
                + " free=" + free
                + " head=" + head + " tail=" + right);
    }

    /** Exactly one horizontal anchor pair per button in both row levels. */
    private void SetScenRules(View button, int top, int ruleAnchor) {
        RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams)
                button.getLayoutParams();
        // Old anchors are removed first; left and start rules are set together, as are right-of
        // and end-of, so the button has one horizontal anchor in either direction.
        layout.removeRule(RelativeLayout.RIGHT_OF);
        layout.removeRule(RelativeLayout.END_OF);
        layout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        if (ruleAnchor != 0) {
            layout.addRule(RelativeLayout.RIGHT_OF, ruleAnchor);
            layout.addRule(RelativeLayout.END_OF, ruleAnchor);
            layout.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layout.removeRule(RelativeLayout.ALIGN_PARENT_START);
            layout.leftMargin = Dp(4);
        } else {
            layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layout.addRule(RelativeLayout.ALIGN_PARENT_START);
            layout.leftMargin = 0;
        }
        layout.topMargin = top;
        button.setLayoutParams(layout);
    }

    /**
     * The widest text line by paint plus compound padding and 2px, at least the minimum width; it
     * needs no prior layout.
     */
    private static int NaturalWidth(TextView text) {
        float width = 0f;
        for (String line : String.valueOf(text.getText()).split("\n"))
            width = Math.max(width, text.getPaint().measureText(line));
        return Math.max(text.getMinWidth(),
                (int) Math.ceil(width) + text.getCompoundPaddingLeft()
                        + text.getCompoundPaddingRight() + 2);
    }

    /**
     * Hint state from saved state, applied once its toggle becomes visible.
     */
    private Boolean pendingScenHidden;

    private void ApplyPendingScenHidden() {
        // Applied only while the toggle is visible, then cleared; a click flips the card when it
        // differs from the saved state.
        if (pendingScenHidden == null || scenToggle == null
                || scenToggle.getVisibility() != View.VISIBLE) return;
        boolean target = pendingScenHidden;
        pendingScenHidden = null;
        if (target == (scenCard.getVisibility() == View.VISIBLE)) {
            scenToggle.callOnClick();
            Log.i(TAG, "scenario hint restored hidden=" + target);
        }
    }

    /**
     * Widest adapter item measured with the closed view's paint, or a 14sp fallback, plus paddings
     * and 2dp; 0 when the selector isn't a Spinner or has no adapter.
     */
    private int ModeSelectorWidth() {
        if (!(modeSelector instanceof Spinner)) return 0;
        Spinner selector = (Spinner) modeSelector;
        SpinnerAdapter adapter = selector.getAdapter();
        if (adapter == null) return 0;

        View closedView = selector.getSelectedView();
        TextPaint paint;
        int horizontalPadding;
        if (closedView instanceof TextView) {
            TextView closed = (TextView) closedView;
            paint = closed.getPaint();
            horizontalPadding = closed.getCompoundPaddingLeft() + closed.getCompoundPaddingRight();
        } else {
            paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f,
                    act.getResources().getDisplayMetrics()));
            horizontalPadding = Dp(4);
        }

        float longest = 0f;
        for (int p = 0; p < adapter.getCount(); p++) {
            Object item = adapter.getItem(p);
            if (item != null) longest = Math.max(longest, paint.measureText(item.toString()));
        }
        return (int) Math.ceil(longest) + horizontalPadding + selector.getPaddingLeft()
                + selector.getPaddingRight() + Dp(2);
    }

    /** Narrows the top strip controls below 720dp; readout widths follow their longest values. */
    private void ApplyCompactTop() {
        // The mode selector width is updated on every call; the rest runs only when the narrow
        // state flips at 720dp of top-tab width.
        boolean narrow = topTab.getWidth() < Dp(720);
        SetWidth(modeSelector, Math.max(Dp(narrow ? 132 : 190), ModeSelectorWidth()));
        if (compact != null && compact == narrow) return;
        compact = narrow;
        View footer = act.findViewById(R.id.imageView_battery);
        if (footer != null) {
            // Without a scene the battery icon borrows the connect button's background.
            if (sceneless && footer.getBackground() == null) {
                View connectButton = act.findViewById(R.id.connect_button);
                Drawable.ConstantState backgroundState = connectButton == null
                        || connectButton.getBackground() == null ? null
                        : connectButton.getBackground().getConstantState();
                if (backgroundState != null)
                    footer.setBackground(backgroundState.newDrawable(
                            act.getResources()).mutate());
            }
            // The battery icon gets a 48dp box and is made visible in both states.
            footer.setLayoutParams(new LinearLayout.LayoutParams(Dp(48), Dp(48)));
            footer.setPadding(Dp(16), Dp(6), Dp(16), Dp(7));
            footer.setVisibility(View.VISIBLE);
        }
        // The switch button is wide enough for either label, at least 112dp when narrow and 122dp
        // otherwise.
        if (switchButton != null)
            SetWidth(switchButton, Math.max(Dp(narrow ? 112 : 122),
                    ReadoutWidth(switchButton, act.getString(R.string.sim_phone_trainer),
                            act.getString(R.string.sim_phone_controls)) + Dp(2)));
        for (int id : new int[]{ R.id.ampl_value, R.id.db_value }) {
            TextView value = act.findViewById(id);
            // Text size is set before measuring, so the sample widths are measured at the size
            // that will be shown.
            value.setTextSize(TypedValue.COMPLEX_UNIT_SP, narrow ? 21f : 24f);
            String unit = " " + act.getString(R.string.s_dB);
            SetWidth(value, Math.max(Dp(id == R.id.ampl_value ? narrow ? 58 : 67 : narrow ? 74 : 95),
                    id == R.id.ampl_value
                            ? ReadoutWidth(value, "100%", "88.8%")
                            : ReadoutWidth(value, "+8.8" + unit, "-8.8" + unit,
                            "+88" + unit, "-88" + unit)));
        }
        // Gates keep at least 48dp and grow to their current text.
        for (int id : new int[]{ R.id.gate0, R.id.gate1, R.id.gate2, R.id.gate3 }) {
            View gate = act.findViewById(id);
            if (gate instanceof TextView)
                SetWidth(gate, Math.max(Dp(48), ReadoutWidth((TextView) gate,
                        String.valueOf(((TextView) gate).getText()))));
        }
    }

    /**
     * Widest sample by paint, rounded up, plus compound padding and 2px.
     */
    private static int ReadoutWidth(TextView text, String... samples) {
        float width = 0f;
        for (String sample : samples)
            width = Math.max(width, text.getPaint().measureText(sample));
        return (int) Math.ceil(width) + text.getCompoundPaddingLeft()
                + text.getCompoundPaddingRight() + 2;
    }

    private void FitPanelWidths() {
        // Listed tabs and fields that exist are stretched to their parent's width; this runs in
        // Apply and again in OnLegacyEhogramInit.
        int[] ids = { R.id.setting_tab, R.id.generator_tab, R.id.scaning_tab,
                R.id.probe_tab, R.id.calibration_tab, R.id.object_tab, R.id.tvg_tab,
                R.id.dac_tab, R.id.aws_tab, R.id.dgs_tab, R.id.gates_tab,
                R.id.editProbe_Name, R.id.current_setting_name, R.id.current_setting_probe };
        for (int id : ids) {
            View field = act.findViewById(id);
            if (field != null) SetWidth(field, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /** Whether the entered value fits the receiver's current range for this field's message type. */
    private boolean ReceiverFits(CustomEditText field, String entered) {
        // Outside VelographII_act every value passes; the listed message types are checked against
        // the current tact and us entries of par_trk, and any other type passes.
        DeviceParams device = act instanceof VelographII_act
                ? ((VelographII_act) act).dev_par : null;
        if (device == null) return true;
        int type = field.MessageType();
        if (type == 64) {
            DeviceParams.par_us_t receiver = device.par_trk.takts[device
                    .par_dop.curr_tact].uss[device.par_dop.curr_us];
            return NumberFieldKeyboard.EndrFits(entered,
                    device.par_dop.rej_osc, device.par_dop.axis_x_mode,
                    device.curr_cos_alpha, device.curr_sin_alpha,
                    receiver.t_pr, receiver.cc, receiver.x_offs);
        }
        if (type == 33554435)
            return NumberFieldKeyboard.ArkValFits(entered,
                    device.par_trk.takts[device.par_dop.curr_tact]
                            .uss[device.par_dop.curr_us].kus, 84);
        if (type == 1342177281 || type == 1342177282
                || type == 1342177283 || type == 1342177284)
            return NumberFieldKeyboard.RoundTenthsFitsInt(entered);
        return true;
    }

    /** Sets up phone input on text fields and grows touch targets to 48dp, recursively. */
    private void PrepareInputs(View view) {
        // The IME flags keep the keyboard from switching to a fullscreen extract editor over the
        // small screen.
        if (view instanceof EditText) {
            EditText editText = (EditText) view;
            editText.setImeOptions(editText.getImeOptions()
                    | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        }
        if (view instanceof CustomEditText) {
            CustomEditText phoneField = (CustomEditText) view;
            // Every CustomEditText gets the number guard backed by ReceiverFits; only the two DAC
            // fields get the same-text guard.
            phoneField.SetPhoneNumberGuard(true,
                    value -> ReceiverFits(phoneField, value));
            phoneField.SetPhoneSameTextGuard(phoneField.getId() == R.id.editDACvalueVal
                    || phoneField.getId() == R.id.editDACtimeVal);
            TrackDraft(phoneField);
        } else if (view instanceof EditText
                && view.getId() == R.id.editProbe_Name) {
            TrackDraft((EditText) view);
        }
        // Minimums become 48dp, and fixed sizes below 48dp are raised; match and wrap sizes stay,
        // except a SeekBar's wrapped height.
        if (IsTouchControl(view)) {
            int size = Math.round(view.getResources().getDisplayMetrics().density * 48);
            view.setMinimumHeight(size);
            view.setMinimumWidth(size);
            if (view instanceof TextView) {
                TextView wrappingText = (TextView) view;
                wrappingText.setMinHeight(size);
                wrappingText.setMinWidth(size);
            }
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp != null) {
                boolean changed = false;
                if (lp.width > 0 && lp.width < size) { lp.width = size; changed = true; }
                if (lp.height > 0 && lp.height < size) { lp.height = size; changed = true; }
                if (view instanceof SeekBar && lp.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    lp.height = size;
                    changed = true;
                }
                if (changed) view.setLayoutParams(lp);
            }
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                PrepareInputs(((ViewGroup) view).getChildAt(i));
    }

    /** Trims the sample window budget to whole rows where possible. */
    private int WholeRowsHeight(int budget) {
        // Before the column has a height, the budget is returned unchanged.
        if (sampleParams == null || sampleParams.getHeight() <= 0) return budget;
        int ceiling = budget;
        int pos = sampleParams.getPaddingTop();
        boolean fits = true;
        int rows = 0;
        int version = 0;
        int largestRow = 0;
        int wholeHeight = 0;
        for (int i = 0; i < sampleParams.getChildCount(); i++) {
            View row = sampleParams.getChildAt(i);
            if (row.getVisibility() == View.GONE) continue;
            rows++;
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)
                    row.getLayoutParams();
            int outer = lp.topMargin + row.getHeight() + lp.bottomMargin;
            largestRow = Math.max(largestRow, outer);
            // Rows are added while each fits whole under the budget; the first one that doesn't
            // stops the count but the tallest-row search goes on.
            if (fits) {
                if (pos + outer <= ceiling) {
                    pos += outer;
                    wholeHeight = pos;
                    version++;
                } else {
                    fits = false;
                }
            }
        }
        // When every row fits, the window is the content height plus bottom padding, at least 48dp
        // and at most the budget.
        if (fits && rows > 0)
            return Math.min(ceiling, Math.max(Dp(48), pos + sampleParams.getPaddingBottom()));
        // Otherwise the height of the whole rows that fit, at least 48dp; with none fitting, the
        // budget. Budget 200, padding 4 and rows 60, 60, 60, 120 give 184.
        int fittingHeight = version == 0 ? budget : Math.max(Dp(48), wholeHeight);
        if (largestRow > fittingHeight) {
            // The tallest row does not fit whole: size for it, capped by the budget,
            // and show at least 48dp of a row that is cut off.
            int height = Math.min(ceiling, sampleParams.getPaddingTop() + largestRow);
            int running = sampleParams.getPaddingTop();
            for (int i = 0; i < sampleParams.getChildCount(); i++) {
                View item = sampleParams.getChildAt(i);
                if (item.getVisibility() == View.GONE) continue;
                ViewGroup.MarginLayoutParams item_lp = (ViewGroup.MarginLayoutParams)
                        item.getLayoutParams();
                int outer = item_lp.topMargin + item.getHeight()
                        + item_lp.bottomMargin;
                if (running + outer > height) {
                    int remaining = height - running;
                    // A cut-off row showing less than 48dp is extended to show 48dp of it, still
                    // capped by the budget.
                    if (remaining > 0 && remaining < Dp(48))
                        height = Math.min(ceiling, running + Math.min(outer, Dp(48)));
                    break;
                }
                running += outer;
            }
            if (largestRow > ceiling)
                Log.w(TAG, "sample row taller than budget: row="
                        + largestRow + " budget=" + ceiling);
            return height;
        }
        return fittingHeight;
    }

    // Fingerprint of the children's heights and visibility.
    private int RowsSignature() {
        // Int overflow in the hash wraps silently in Java, which still gives a usable fingerprint.
        int h = sampleParams.getHeight();
        for (int i = 0; i < sampleParams.getChildCount(); i++)
            h = h * 31 + (sampleParams.getChildAt(i).getVisibility() == View.GONE
                    ? 0 : (i + 1) * 1009 + sampleParams.getChildAt(i).getHeight());
        return h;
    }

    /** Interactive widgets and clickable leaf views. */
    static boolean IsTouchControl(View view) {
        return view instanceof Button || view instanceof EditText
                || view instanceof Spinner || view instanceof CompoundButton
                || view instanceof ImageButton || view instanceof SeekBar
                || (!(view instanceof ViewGroup) && view.isClickable());
    }

    /** Pads the root by the system bars and the display cutout. */
    private void ApplyInsets(WindowInsets insets) {
        int left, top, right, bottom;
        // From R the combined system bar and cutout insets are read at once; before R each side
        // takes the larger of the system window inset and the cutout's safe inset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets real = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout());
            left = real.left;
            top = real.top;
            right = real.right;
            bottom = real.bottom;
        } else {
            left = insets.getSystemWindowInsetLeft();
            top = insets.getSystemWindowInsetTop();
            right = insets.getSystemWindowInsetRight();
            bottom = insets.getSystemWindowInsetBottom();
            if (insets.getDisplayCutout() != null) {
                left = Math.max(left, insets.getDisplayCutout().getSafeInsetLeft());
                top = Math.max(top, insets.getDisplayCutout().getSafeInsetTop());
                right = Math.max(right, insets.getDisplayCutout().getSafeInsetRight());
                bottom = Math.max(bottom, insets.getDisplayCutout().getSafeInsetBottom());
            }
        }
        systemBottomPx = bottom;
        // Padding is always base plus current insets, so repeated dispatches don't accumulate.
        mainLayout.setPadding(basePadL + left, basePadT + top,
                basePadR + right, basePadB + bottom);
        CheckIme();
    }

    /** Tracks the keyboard height beyond the system bars and relayouts when it changes. */
    private void CheckIme() {
        // From R the extra is the keyboard's bottom inset less the system bars; before R it is the
        // part of the decor below the visible frame less the system bottom, and 80dp or less
        // counts as no keyboard.
        int extra = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsets insets = mainLayout.getRootWindowInsets();
            if (insets == null) return;
            int keyboard = insets.isVisible(WindowInsets.Type.ime())
                    ? insets.getInsets(WindowInsets.Type.ime()).bottom : 0;
            int geometry = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout()).bottom;
            extra = Math.max(0, keyboard - geometry);
        } else {
            View decor = act.getWindow().getDecorView();
            decor.getWindowVisibleDisplayFrame(visibleFrame);
            decor.getLocationOnScreen(decorLocation);
            int hidden = decorLocation[1] + decor.getHeight()
                    - visibleFrame.bottom - systemBottomPx;
            if (hidden > Dp(80)) extra = hidden;
        }
        // On a change, gestures are cancelled, a pass is queued and, when the keyboard appears,
        // the focused control field is scrolled to the top.
        if (extra == imeExtraPx) return;
        CancelGestures("ime");
        imeExtraPx = extra;
        QueueLayout();
        View focused = controlsSlot.findFocus();
        if (extra > 0 && focused instanceof EditText)
            controlsScroll.post(() -> ScrollFieldToTop(focused));
    }

    private void ScrollFieldToTop(View field) {
        // Detached fields or fields outside the controls scroll are ignored; the offset comes from
        // screen positions and leaves the field 4dp below the viewport top.
        if (!field.isAttachedToWindow() || !IsDescendant(field, controlsScroll)) return;
        int[] fieldAt = new int[2];
        int[] viewportAt = new int[2];
        field.getLocationOnScreen(fieldAt);
        controlsScroll.getLocationOnScreen(viewportAt);
        controlsScroll.scrollTo(0, Math.max(0, controlsScroll.getScrollY()
                + fieldAt[1] - viewportAt[1] - Dp(4)));
    }

    /** Sizes the ehogram bitmap to the plot slot once the legacy init has run. */
    private void ApplyEhogramFromSlot() {
        if (!legacyInitDone || plotSlot == null) return;
        // PhonePracticeGeometry maps each slot side to a bitmap side; a zero side or an unchanged
        // size sends nothing.
        int w = PhonePracticeGeometry.BitmapSidePx(plotSlot.getWidth());
        int h = PhonePracticeGeometry.BitmapSidePx(plotSlot.getHeight());
        if (w <= 0 || h <= 0 || (w == appliedBmpW && h == appliedBmpH)) return;
        appliedBmpW = w;
        appliedBmpH = h;
        sink.ApplyEhogramSize(w, h);
    }

    private View FindBadge() {
        // Only direct children of the content frame are searched, for an id-less text view whose
        // text equals the badge string.
        ViewGroup content = act.findViewById(android.R.id.content);
        CharSequence text = act.getText(R.string.sim_badge);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof TextView && child.getId() == View.NO_ID
                    && text.toString().contentEquals(((TextView) child).getText()))
                return child;
        }
        return null;
    }

    private static boolean IsDescendant(View view, View ancestor) {
        // The view itself doesn't count as its own descendant.
        ViewParent parent = view.getParent();
        while (parent instanceof View) {
            if (parent == ancestor) return true;
            parent = parent.getParent();
        }
        return false;
    }

    private static void SetWidth(View view, int width) {
        // Layout is requested only on a real change; the view must already have layout params.
        if (view.getLayoutParams().width == width) return;
        view.getLayoutParams().width = width;
        view.requestLayout();
    }

    private static void Detach(View view) {
        if (view.getParent() instanceof ViewGroup)
            ((ViewGroup) view.getParent()).removeView(view);
    }

    /**
     * Detaching first lets a view move from any parent without the add failing.
     */
    private static void Park(View view, ViewGroup node, ViewGroup.LayoutParams lp) {
        Detach(view);
        node.addView(view, lp);
    }

    private int Dp(float dp) {
        // Rounds to the nearest pixel: 4dp at density 2.75 is 11px.
        return Math.round(dp * density);
    }

    /**
     * Vertical LinearLayout that, with flow on, wraps the readout groups into
     * rows. Each group keeps the widest width seen so far, so rows don't flip
     * back and forth; a visibility change or font change resets that memory.
     */
    private static final class ReadoutsFlow extends LinearLayout {
        private boolean flow;
        /**
         * xs and ys hold each child's position from onMeasure for onLayout; seen holds each
         * child's widest width since the last reset, and seenKey the visibility fingerprint it
         * belongs to.
         */
        private int[] xs = new int[0], ys = new int[0];
        private int[] seen = new int[0];
        private long seenKey;

        ReadoutsFlow(Activity act) {
            super(act);
            setOrientation(VERTICAL);
        }

        boolean SetFlow(boolean value) {
            // Returns true only when flow actually changes, which also clears the remembered
            // widths.
            if (flow == value) return false;
            flow = value;
            seen = new int[0];
            requestLayout();
            return true;
        }

        /** After a font change the remembered maxima would keep the old fit. */
        void ResetSeen() {
            seen = new int[0];
            requestLayout();
        }

        // Fingerprint of which groups and readouts are visible.
        private long VisibleKey() {
            // Each group adds one base-31 digit for itself and a base-3 digit per child; long
            // overflow just wraps.
            long key = 0;
            for (int g = 0; g < getChildCount(); g++) {
                View group = getChildAt(g);
                key = key * 31 + (group.getVisibility() == GONE ? 0 : 1);
                if (!(group instanceof ViewGroup)) continue;
                for (int c = 0; c < ((ViewGroup) group).getChildCount(); c++)
                    key = key * 3 + (((ViewGroup) group).getChildAt(c).getVisibility()
                            == GONE ? 0 : 1);
            }
            return key;
        }

        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (!flow) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // Groups are placed left to right and wrapped when their remembered widest width would
            // pass the inner width, but x advances by the current width. Inner 300 with groups
            // 120, 150, 100 puts the third on a new row, since 270 + 100 > 300.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int inner = Math.max(0, width - getPaddingLeft() - getPaddingRight());
            int children = getChildCount();
            if (xs.length != children) {
                xs = new int[children];
                ys = new int[children];
            }
            long key = VisibleKey();
            if (key != seenKey) {
                seen = new int[0];
                seenKey = key;
            }
            if (seen.length != children) seen = new int[children];
            int childWidth = MeasureSpec.makeMeasureSpec(inner, MeasureSpec.AT_MOST);
            int childHeight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int x = 0;
            int y = 0;
            int rowHeight = 0;
            for (int i = 0; i < children; i++) {
                View group = getChildAt(i);
                if (group.getVisibility() == GONE) continue;
                group.measure(childWidth, childHeight);
                int measuredWidth = group.getMeasuredWidth();
                int measuredHeight = group.getMeasuredHeight();
                // A zero-size group gets the current position but takes no room.
                if (measuredWidth == 0 || measuredHeight == 0) {
                    xs[i] = x;
                    ys[i] = y;
                    continue;
                }
                int reserve = Math.max(measuredWidth, seen[i]);
                seen[i] = reserve;
                if (x > 0 && x + reserve > inner) {
                    x = 0;
                    y += rowHeight;
                    rowHeight = 0;
                }
                xs[i] = x;
                ys[i] = y;
                x += measuredWidth;
                rowHeight = Math.max(rowHeight, measuredHeight);
            }
            // Height is padding plus all full rows plus the last row's height.
            setMeasuredDimension(width, resolveSize(
                    getPaddingTop() + y + rowHeight + getPaddingBottom(), heightMeasureSpec));
        }

        @Override protected void onLayout(boolean changed, int left, int top,
                                          int right, int bottom) {
            if (!flow) {
                super.onLayout(changed, left, top, right, bottom);
                return;
            }
            // Positions come only from the last measure; children beyond the stored positions are
            // not laid out.
            int children = Math.min(getChildCount(), xs.length);
            for (int i = 0; i < children; i++) {
                View group = getChildAt(i);
                if (group.getVisibility() == GONE) continue;
                int childLeft = getPaddingLeft() + xs[i];
                int childTop = getPaddingTop() + ys[i];
                group.layout(childLeft, childTop, childLeft + group.getMeasuredWidth(),
                        childTop + group.getMeasuredHeight());
            }
        }
    }

    /**
     * Text and selection from the user's last in-place edit, kept immutable so it can be written
     * back unchanged.
     */
    private static final class Draft {
        final String text;

        final int selStart;
        final int selEnd;

        Draft(String text, int selStart, int selEnd) {
            this.text = text;
            this.selStart = selStart;
            this.selEnd = selEnd;
        }
    }
}
