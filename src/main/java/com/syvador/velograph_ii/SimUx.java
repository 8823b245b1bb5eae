/*
 * Builds the simulator-mode screens around the device display: it fills a training-menu container
 * with lesson rows and extra buttons, opens theory, resume, reset, reference and first-run
 * dialogs, pins a SIM badge and a role chip into the activity's content frame, paints the system
 * bars with inset-sized views and shows a debrief after a lesson. Every menu dialog goes through
 * Track into the single static slot menuDialog, which the activity reads in SaveMenuDialog,
 * RestoreMenuDialog and DismissMenuDialog. The role picker lives in its own slot, roleDialog.
 * Tagged views let repeated calls replace or update what an earlier call added instead of stacking
 * copies.
 */
package com.syvador.velograph_ii;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvador.velograph_ii.phoneui.DeviceProfilePolicy;
import com.syvador.velograph_ii.phoneui.DeviceProfileSource;

import java.lang.ref.WeakReference;

/**
 * Интерфейс сим-режима вне экрана прибора: уроки и дополнения меню обучения, бейдж SIM,
 * чип роли, предложение первого запуска, профиль телефона и итог урока.
 *
 * Menu dialogs (theory card, resume offer, progress reset, reference, first-run offer) are kept
 * one at a time with their activity, so the activity can save, restore and dismiss them.
 */
public final class SimUx {

    /**
     * Log tag; only the role change is logged with it.
     */
    private static final String TAG = "SimUx";

    /** Extras of VelographII_act for a simulator lesson. */
    static final String EXTRA_SIM_LESSON_MODE = "sim_lesson_mode";
    /**
     * ShowLessonDebrief reads this extra back from the lesson activity's intent, with -1 when it
     * is absent.
     */
    static final String EXTRA_SIM_LESSON_NUMBER = "sim_lesson_number";

    /**
     * Shared preferences file that holds the first-run flag.
     */
    private static final String PREFS = "Velograph II";
    /**
     * Set to true by any answer to the first-run offer, Back included, so the offer is not made
     * again.
     */
    private static final String KEY_FIRSTRUN_DONE = "sim_firstrun_done";

    /** Saved-state keys of the menu dialog. */
    private static final String STATE_DIALOG = "sim_menu_dialog";
    /**
     * Lesson number for the theory and resume dialogs, -1 for the others.
     */
    private static final String STATE_LESSON = "sim_menu_dialog_lesson";
    /**
     * Index into SimReference.Entries() for a reference card, -1 for the others.
     */
    private static final String STATE_REF = "sim_menu_dialog_ref";
    /**
     * Whether the theory card's reference section was expanded, so a restore reopens it in the
     * same state.
     */
    private static final String STATE_THEORY_REF = "sim_menu_dialog_theory_ref";

    /**
     * Default when the bundle holds no dialog kind, so RestoreMenuDialog does nothing.
     */
    private static final int DLG_NONE = 0;
    private static final int DLG_THEORY = 1;
    private static final int DLG_RESUME = 2;
    private static final int DLG_RESET = 3;
    private static final int DLG_REF_LIST = 4;
    private static final int DLG_REF_CARD = 5;
    /**
     * Saved like the other kinds, but only MaybeOfferFirstRun acts on it; RestoreMenuDialog
     * ignores it.
     */
    private static final int DLG_FIRSTRUN = 6;

    /** Tags of the views SimUx adds, so repeated calls replace them. */
    private static final String ROW_TAG = "sim_lesson_row";
    private static final String EXTRA_TAG = "sim_menu_extra";
    private static final String CHIP_TAG = "sim_role_chip";
    /**
     * Every one of the four bar views carries this tag, so finding any one of them means the
     * window was already handled.
     */
    private static final String BAR_TAG = "sim_phone_bar_bg";

    /** Hardware lessons run on the simulated device as well, so the menu keeps them. */
    private static final boolean HARDWARE_LESSONS_VISIBLE = true;

    private static final int TEXT_COLOR = 0xFF1A1A1A;
    private static final int LINK_COLOR = 0xFF1565C0;

    private SimUx() {}

    /** Открытый диалог меню и то, что нужно, чтобы открыть его снова. */
    private static final class MenuDialog {
        /**
         * Held weakly, and OwnedBy compares identity, so the new activity instance created after
         * recreation never matches a dialog of the old instance.
         */
        final WeakReference<Activity> owner;
        final Dialog dialog;
        /**
         * One of the DLG_ kinds; RestoreMenuDialog switches on it.
         */
        final int kind;
        /**
         * Lesson number, or -1 when the kind has none.
         */
        final int lesson;
        /**
         * Reference card index, or -1 when the kind has none.
         */
        final int ref;
        /**
         * The only mutable field: the theory card's toggle flips it, and SaveMenuDialog writes it
         * out.
         */
        boolean theoryRefExpanded;

        MenuDialog(Activity owner, Dialog dialog, int kind, int lesson, int ref) {
            this.owner = new WeakReference<>(owner);
            this.dialog = dialog;
            this.kind = kind;
            this.lesson = lesson;
            this.ref = ref;
        }

        /**
         * A null activity owns nothing, so the save and dismiss paths do nothing for it.
         */
        boolean OwnedBy(Activity activity) {
            return activity != null && owner.get() == activity;
        }
    }

    /**
     * A single slot shared by all activities; each Track call overwrites it, so only the newest
     * menu dialog can be saved or dismissed.
     */
    private static MenuDialog menuDialog = null;
    /**
     * Held apart from menuDialog, so the role picker is neither saved nor restored, and
     * DismissMenuDialog does not close it.
     */
    private static Dialog roleDialog = null;

    /**
     * Records the dialog as the current menu dialog, then installs the dismiss listener that
     * clears it. Any dismiss listener set on the dialog before this call is replaced, so callers
     * must not rely on one.
     */
    private static MenuDialog Track(Activity owner, Dialog dialog, int kind, int lesson, int ref) {
        final MenuDialog md = new MenuDialog(owner, dialog, kind, lesson, ref);
        menuDialog = md;
        // A dialog opened from another one's button replaces it before the old one is gone.
        dialog.setOnDismissListener(d -> {
            // The identity check stops the late dismiss of a replaced dialog from clearing the
            // slot that now belongs to the newer dialog.
            if (menuDialog == md) menuDialog = null;
        });
        return md;
    }

    // ——— Меню обучения: уроки сим-режима ———

    public static boolean HardwareLessonsVisible() {
        // A constant, so callers always get true.
        return HARDWARE_LESSONS_VISIBLE;
    }

    /**
     * Adds the simulator lesson rows to the container. Rows added by an earlier call are replaced
     * in place, so rows added after them (the extras) stay below.
     */
    public static void AddSimLessons(final Activity activity, final LinearLayout container) {
        // Both arguments may be null; the call is then ignored.
        if (activity == null || container == null) return;
        int at = -1;
        // The scan runs from the end, so removing a row does not shift the children not yet
        // visited. Each removal sets at, and the last one set is the lowest index. Example: for
        // children [header, row, row, row, extra, extra], rows 1 to 3 are removed and at ends as
        // 1.
        for (int i = container.getChildCount() - 1; i >= 0; i--) {
            if (ROW_TAG.equals(container.getChildAt(i).getTag())) {
                container.removeViewAt(i);
                at = i;
            }
        }
        // No earlier rows, as on the first call, so the rows are appended at the end.
        if (at < 0) at = container.getChildCount();

        // The model turns the per-lesson done state and the stored collapse state into the flat
        // list of rows to show. The same progress and store objects go to every row so its click
        // handlers can reuse them.
        final SimLessonMenuModel.Progress progress = n -> SimLessonProgress.IsDone(activity, n);
        final SimLessonMenuModel.Store store = SimLessonMenuModel.Prefs();
        for (SimLessonMenuModel.Row row : SimLessonMenuModel.Rows(progress, store)) {
            View view = RowView(activity, container, row, progress, store);
            view.setTag(ROW_TAG);
            // at++ keeps the rows in model order, starting where the old rows stood, so the extras
            // below them keep their place.
            container.addView(view, at++);
        }
    }

    /**
     * Maps one model row to a view: a group header, a clickable subgroup title, or a lesson button
     * for any other row type.
     */
    private static View RowView(final Activity activity, final LinearLayout container,
                                final SimLessonMenuModel.Row row,
                                final SimLessonMenuModel.Progress progress,
                                final SimLessonMenuModel.Store store) {
        switch (row.type) {
            case SimLessonMenuModel.Row.GROUP: {
                TextView header = new TextView(activity);
                // Any group other than GROUP_EXTRA gets the basics header.
                header.setText(row.group == SimLessonCatalog.GROUP_EXTRA
                        ? R.string.sim_group_extra : R.string.sim_group_basics);
                header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                header.setTypeface(Typeface.DEFAULT_BOLD);
                header.setTextColor(TEXT_COLOR);
                header.setPadding(Dp(activity, 4), Dp(activity, 16), Dp(activity, 4), Dp(activity, 8));
                header.setLayoutParams(RowParams(0, 0));
                return header;
            }
            case SimLessonMenuModel.Row.SUBGROUP: {
                final SimLessonCatalog.Subgroup sub = row.subgroup;
                TextView title = new TextView(activity);
                // The title shows an expanded or collapsed marker, the subgroup name and the
                // done/total count that the model worked out for this row.
                title.setText(activity.getString(row.expanded
                                ? R.string.sim_group_expanded : R.string.sim_group_collapsed)
                        + " " + activity.getString(sub.titleRes) + "   "
                        + activity.getString(R.string.sim_group_progress, row.done, row.total));
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                title.setTypeface(Typeface.DEFAULT_BOLD);
                title.setTextColor(TEXT_COLOR);
                title.setBackgroundResource(R.drawable.bg_card_start_selector);
                title.setMinHeight(Dp(activity, 48));
                title.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                title.setPadding(Dp(activity, 12), Dp(activity, 8), Dp(activity, 12), Dp(activity, 8));
                title.setClickable(true);
                title.setFocusable(true);
                title.setOnClickListener(v -> {
                    // Свёрнутость запоминается; список строится заново
                    SimLessonMenuModel.Toggle(sub, progress, store);
                    // The rebuild removes this title view as well and puts a fresh one in its
                    // place, with new counts and with the lessons shown or hidden.
                    AddSimLessons(activity, container);
                });
                title.setLayoutParams(RowParams(0, Dp(activity, 8)));
                return title;
            }
            default: {
                final SimLessonCatalog.Lesson lesson = row.lesson;
                Button button = new Button(activity);
                String name = activity.getString(lesson.titleRes);
                // The done mark is read again from SimLessonProgress rather than taken from the
                // row.
                button.setText(SimLessonProgress.IsDone(activity, lesson.number)
                        ? "\u2713 " + name : name);
                button.setAllCaps(false);
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                button.setTextColor(TEXT_COLOR);
                button.setBackgroundResource(R.drawable.bg_card_start_selector);
                button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                button.setPadding(Dp(activity, 16), Dp(activity, 10), Dp(activity, 16), Dp(activity, 10));
                button.setMinHeight(Dp(activity, 56));
                // Lessons that are not implemented stay listed but cannot be tapped.
                button.setEnabled(lesson.implemented);
                button.setOnClickListener(v -> OnLessonTap(activity, lesson.number));
                // Уроки подгруппы — с отступом
                button.setLayoutParams(RowParams(row.subgroup != null ? Dp(activity, 24) : 0,
                        Dp(activity, 8)));
                return button;
            }
        }
    }

    /**
     * Full width and wrapped height; the margins are in pixels, so callers convert them with Dp
     * first.
     */
    private static LinearLayout.LayoutParams RowParams(int startMargin, int bottomMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMarginStart(startMargin);
        params.bottomMargin = bottomMargin;
        return params;
    }

    /** Нажатие на урок: только в роли «один телефон»; теория, затем старт. */
    private static void OnLessonTap(Activity activity, int number) {
        // Checked before anything else, so in the other roles no dialog opens and only a toast
        // appears.
        if (SimRole.Read(activity) != SimRole.SINGLE) {
            Toast.makeText(activity, R.string.sim_lessons_single_only, Toast.LENGTH_LONG).show();
            return;
        }
        SimLessonCatalog.Lesson lesson = SimLessonCatalog.ByNumber(number);
        // An unknown number is ignored silently.
        if (lesson == null) return;
        // Both paths reach OfferStart: the theory card's Start button calls it as well.
        if (lesson.theoryTextRes != 0) {
            ShowTheory(activity, lesson, false);
        } else {
            OfferStart(activity, number);
        }
    }

    /** Карточка теории: текст, картинка, подпись и сворачиваемые источники. */
    private static void ShowTheory(final Activity activity, final SimLessonCatalog.Lesson lesson,
                                   boolean referenceExpanded) {
        // The body is wrapped in a ScrollView below, so long theory text scrolls inside the
        // dialog.
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        int pad = Dp(activity, 16);
        body.setPadding(pad, Dp(activity, 8), pad, Dp(activity, 8));

        TextView text = new TextView(activity);
        text.setText(lesson.theoryTextRes);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        text.setTextColor(TEXT_COLOR);
        body.addView(text);

        // A resource id of 0 means no image. Tapping the image opens it full screen on top of the
        // card.
        if (lesson.theoryImageRes != 0) {
            ImageView image = new ImageView(activity);
            image.setImageResource(lesson.theoryImageRes);
            image.setAdjustViewBounds(true);
            image.setMaxHeight(Dp(activity, 260));
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setContentDescription(activity.getString(lesson.titleRes));
            image.setOnClickListener(v -> ShowImage(activity, lesson.theoryImageRes));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = Dp(activity, 12);
            body.addView(image, lp);
        }

        if (lesson.theoryCaptionRes != 0) {
            int captionRes = lesson.theoryCaptionRes;
            // Телефонная подпись, если она есть и экран — телефон
            int phoneRes = SimLessonPhoneTexts.Phone(captionRes);
            // Phone returns the same id when no phone variant exists; the profile is read only
            // when a variant differs.
            if (phoneRes != captionRes && IsPhoneProfile(activity)) captionRes = phoneRes;
            String caption = activity.getString(captionRes);
            if (lesson.theoryCaptionArgs != null) {
                // Args are given only by lessons whose caption holds placeholders; SimText.Format
                // fills them in.
                caption = SimText.Format(caption, lesson.theoryCaptionArgs);
            }
            TextView captionView = new TextView(activity);
            captionView.setText(caption);
            captionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            captionView.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
            captionView.setTextColor(0xFF455A64);
            captionView.setPadding(0, Dp(activity, 6), 0, 0);
            body.addView(captionView);
        }

        // Both views are created in every case so the lambdas below can capture them, but they are
        // added to the body only when there is reference text.
        final TextView toggle = new TextView(activity);
        final TextView reference = new TextView(activity);
        boolean hasReference = lesson.theoryDetailsRes != 0 || lesson.theorySourcesRes != 0;
        if (hasReference) {
            StringBuilder ref = new StringBuilder();
            if (lesson.theoryDetailsRes != 0) ref.append(activity.getString(lesson.theoryDetailsRes));
            if (lesson.theorySourcesRes != 0) {
                // The blank line goes in only when details came first, so sources alone start
                // without a gap.
                if (ref.length() > 0) ref.append("\n\n");
                ref.append(activity.getString(lesson.theorySourcesRes));
            }
            toggle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            toggle.setTextColor(LINK_COLOR);
            toggle.setPadding(0, Dp(activity, 12), 0, Dp(activity, 4));
            toggle.setMinHeight(Dp(activity, 40));
            toggle.setGravity(Gravity.CENTER_VERTICAL);
            reference.setText(ref.toString());
            reference.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            reference.setTextColor(0xFF37474F);
            body.addView(toggle);
            body.addView(reference);
        }

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(body);

        // Start may open the resume dialog instead of launching at once; Cancel just closes the
        // card.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(lesson.titleRes)
                .setView(scroll)
                .setPositiveButton(R.string.start, (d, w) -> OfferStart(activity, lesson.number))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // Tracked before show with ref -1. md is captured by the toggle so that its flag, not the
        // view, holds the expanded state that is saved.
        final MenuDialog md = Track(activity, dialog, DLG_THEORY, lesson.number, -1);
        if (hasReference) {
            // On a restore, referenceExpanded carries the saved state; from a tap it is false, so
            // the reference starts collapsed.
            md.theoryRefExpanded = referenceExpanded;
            ShowReference(toggle, reference, referenceExpanded);
            toggle.setOnClickListener(v -> {
                md.theoryRefExpanded = !md.theoryRefExpanded;
                ShowReference(toggle, reference, md.theoryRefExpanded);
            });
        }
        dialog.show();
    }

    /**
     * GONE also frees the space of the collapsed text, and the toggle label shows the matching
     * state.
     */
    private static void ShowReference(TextView toggle, TextView reference, boolean expanded) {
        toggle.setText(expanded
                ? R.string.sim_theory_reference_expanded : R.string.sim_theory_reference_collapsed);
        reference.setVisibility(expanded ? View.VISIBLE : View.GONE);
    }

    /** Картинка теории во весь экран. */
    private static void ShowImage(Activity activity, int imageRes) {
        // Not tracked: it is not restored after recreation, and the theory card under it stays the
        // tracked menu dialog.
        ImageView image = new ImageView(activity);
        image.setImageResource(imageRes);
        image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        new AlertDialog.Builder(activity)
                .setView(image)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Bookmark of a tour lesson worth resuming: a step after the first one. null for other
     * lessons and when there is none.
     */
    private static String ResumeKey(Activity activity, int number) {
        // No bookmark for this lesson means null, and then no resume offer.
        String key = SimLessonBookmark.Load(number);
        if (key == null) return null;
        // A throwaway scenario is built only to ask which stage the bookmark key belongs to. A
        // stage of 0 or less, or a lesson that is not a tour, gives null, so a bookmark on the
        // first step never triggers an offer.
        AbstractScenario lesson = SimLessonCatalog.Create(number, activity.getResources(),
                new SimScene(), SimLessonCatalog.ReleaseCut());
        return lesson instanceof SimTourScenario
                && ((SimTourScenario) lesson).StageForKey(key) > 0 ? key : null;
    }

    /** Старт урока; у урока-экскурсии с закладкой — предложение продолжить. */
    private static void OfferStart(final Activity activity, final int number) {
        final String key = ResumeKey(activity, number);
        if (key == null) {
            // A fresh launch clears any pending resume request before the lesson starts.
            SimLessonBookmark.ClearResumeRequest();
            Launch(activity, number);
            return;
        }
        SimLessonCatalog.Lesson lesson = SimLessonCatalog.ByNumber(number);
        // When ByNumber gives null, the message gets an empty title.
        String title = lesson != null ? activity.getString(lesson.titleRes) : "";
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.sim_lesson_resume_title)
                .setMessage(activity.getString(R.string.sim_lesson_resume_msg, title))
                .setPositiveButton(R.string.sim_lesson_resume_continue, (d, w) -> {
                    // Continue keeps the bookmark and asks for a resume at its key before
                    // launching.
                    SimLessonBookmark.RequestResume(number, key);
                    Launch(activity, number);
                })
                .setNegativeButton(R.string.sim_lesson_resume_restart, (d, w) -> {
                    // Restart drops both the bookmark and the request, so the next tap on this
                    // lesson offers no resume.
                    SimLessonBookmark.Clear(number);
                    SimLessonBookmark.ClearResumeRequest();
                    Launch(activity, number);
                })
                .create();
        // Tracked with the lesson number, so RestoreMenuDialog can check the bookmark again.
        Track(activity, dialog, DLG_RESUME, number, -1);
        dialog.show();
    }

    /**
     * Opens the lesson screen in simulator lesson mode. The calling activity is not finished, so
     * returning leads back to the menu.
     */
    private static void Launch(Activity activity, int number) {
        Intent intent = new Intent(activity, VelographII_act.class);
        intent.putExtra(EXTRA_SIM_LESSON_MODE, true);
        intent.putExtra(EXTRA_SIM_LESSON_NUMBER, number);
        activity.startActivity(intent);
    }

    // ——— Меню обучения: памятка, справочник, сброс прогресса ———

    public static void AddTrainingMenuExtras(final Activity activity, final LinearLayout container) {
        if (activity == null || container == null) return;
        // Old extras are removed from anywhere in the container and new ones are always appended
        // at the end. Lesson rows, by contrast, go back where they stood, so on the first build
        // AddSimLessons must run before this method for the extras to end up below the lessons.
        for (int i = container.getChildCount() - 1; i >= 0; i--) {
            if (EXTRA_TAG.equals(container.getChildAt(i).getTag())) container.removeViewAt(i);
        }
        // The checklist opens as a separate activity and is not a tracked dialog.
        AddExtra(activity, container, R.string.sim_checklist_menu_btn,
                v -> activity.startActivity(new Intent(activity, SimChecklistActivity.class)));
        AddExtra(activity, container, R.string.sim_ref_menu_btn, v -> ShowReferenceList(activity));
        // The container is passed on so a confirmed reset can redraw the lesson rows.
        AddExtra(activity, container, R.string.sim_progress_reset_title,
                v -> ShowResetConfirm(activity, container));
    }

    private static void AddExtra(Activity activity, LinearLayout container, int textRes,
                                 View.OnClickListener onClick) {
        Button button = new Button(activity);
        button.setText(textRes);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        button.setTextColor(LINK_COLOR);
        button.setBackgroundResource(R.drawable.bg_card_start_selector);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setPadding(Dp(activity, 16), Dp(activity, 8), Dp(activity, 16), Dp(activity, 8));
        button.setMinHeight(Dp(activity, 48));
        button.setOnClickListener(onClick);
        LinearLayout.LayoutParams params = RowParams(0, Dp(activity, 8));
        // Only the first extra after a non-extra child gets a 16 dp gap. Example: after a lesson
        // button the first extra gets topMargin 16 dp; the second sees an extra as the last child
        // and gets none.
        if (container.getChildCount() > 0
                && !EXTRA_TAG.equals(container.getChildAt(container.getChildCount() - 1).getTag())) {
            params.topMargin = Dp(activity, 16);
        }
        button.setLayoutParams(params);
        button.setTag(EXTRA_TAG);
        container.addView(button);
    }

    /** The release cards describe the tabs the lessons of the release cut do not cover. */
    private static boolean ReferenceFullAccess() {
        // The same release-cut switch that the catalog uses picks which card text SimReference
        // returns.
        return SimLessonCatalog.ReleaseCut();
    }

    /** The reference cards: from the training menu and from the lesson screen's «?». */
    static void ShowReferenceList(final Activity activity) {
        // The titles follow the order of Entries(), and the card is looked up by the tapped
        // position, so both calls must return the entries in the same order.
        SimReference.Entry[] entries = SimReference.Entries();
        CharSequence[] titles = new CharSequence[entries.length];
        for (int i = 0; i < entries.length; i++) titles[i] = activity.getString(entries[i].titleRes);
        // Tracked as the list kind; tapping an item closes the list, and the card's Track then
        // takes over the slot.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.sim_ref_title)
                .setItems(titles, (d, which) -> ShowReferenceCard(activity, which))
                .setNegativeButton(R.string.sim_ref_close, null)
                .create();
        Track(activity, dialog, DLG_REF_LIST, -1, -1);
        dialog.show();
    }

    private static void ShowReferenceCard(final Activity activity, int index) {
        SimReference.Entry[] entries = SimReference.Entries();
        // An out-of-range index, including the -1 read from a bundle with no card index, shows
        // nothing.
        if (index < 0 || index >= entries.length) return;
        SimReference.Entry entry = entries[index];
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(entry.titleRes)
                .setMessage(entry.CardRes(ReferenceFullAccess()))
                .setPositiveButton(R.string.sim_ref_card_ok, null)
                .setNegativeButton(R.string.sim_ref_back, (d, w) -> ShowReferenceList(activity));
        // On the lesson screen a card leads to its tab or menu item.
        if (activity instanceof VelographII_act && entry.Navigates())
            builder.setNeutralButton(R.string.sim_ref_open, (d, w) -> ((VelographII_act) activity).OpenReferenceEntry(entry));
        AlertDialog dialog = builder.create();
        // Tracked with the card index in ref, so a restore reopens the same card.
        Track(activity, dialog, DLG_REF_CARD, -1, index);
        dialog.show();
    }

    private static void ShowResetConfirm(final Activity activity, final LinearLayout container) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.sim_progress_reset_title)
                .setMessage(R.string.sim_progress_reset_msg)
                .setPositiveButton(R.string.sim_progress_reset_ok, (d, w) -> {
                    // Progress is reset first, then the toast shows and the rows are redrawn.
                    SimLessonProgress.Reset(activity);
                    Toast.makeText(activity, R.string.sim_progress_reset_done,
                            Toast.LENGTH_SHORT).show();
                    // Отметки пройденных уроков снимаются сразу
                    AddSimLessons(activity, container);
                })
                .setNegativeButton(R.string.sim_progress_reset_cancel, null)
                .create();
        Track(activity, dialog, DLG_RESET, -1, -1);
        dialog.show();
    }

    // ——— Диалог меню при пересоздании экрана ———

    public static void SaveMenuDialog(Activity activity, Bundle out) {
        // The field is read once into a local, so the checks and the writes all use the same
        // dialog.
        MenuDialog md = menuDialog;
        // Nothing is written unless this activity owns a dialog that is still showing; the bundle
        // then has no kind, and RestoreMenuDialog finds DLG_NONE.
        if (out == null || md == null || !md.OwnedBy(activity) || !md.dialog.isShowing()) return;
        out.putInt(STATE_DIALOG, md.kind);
        out.putInt(STATE_LESSON, md.lesson);
        out.putInt(STATE_REF, md.ref);
        out.putBoolean(STATE_THEORY_REF, md.theoryRefExpanded);
    }

    /** Opens again the menu dialog saved by SaveMenuDialog. */
    public static void RestoreMenuDialog(Activity activity, LinearLayout container, Bundle saved) {
        if (activity == null || saved == null) return;
        // -1 when absent; ByNumber and ResumeKey then find nothing to reopen.
        int lesson = saved.getInt(STATE_LESSON, -1);
        switch (saved.getInt(STATE_DIALOG, DLG_NONE)) {
            case DLG_THEORY: {
                SimLessonCatalog.Lesson l = SimLessonCatalog.ByNumber(lesson);
                if (l != null && l.theoryTextRes != 0) {
                    // The theory card is reopened with the saved state of its reference section.
                    ShowTheory(activity, l, saved.getBoolean(STATE_THEORY_REF, false));
                }
                break;
            }
            case DLG_RESUME:
                // Offered again only while the bookmark is still there.
                if (ResumeKey(activity, lesson) != null) {
                    // Without the check above, OfferStart would find no key and launch the lesson
                    // at once instead of showing a dialog again.
                    OfferStart(activity, lesson);
                }
                break;
            case DLG_RESET:
                // The reset dialog takes the container of the new activity, so its confirm redraws
                // the rows that are currently visible.
                ShowResetConfirm(activity, container);
                break;
            case DLG_REF_LIST:
                ShowReferenceList(activity);
                break;
            case DLG_REF_CARD:
                // A missing index reads as -1, which ShowReferenceCard rejects.
                ShowReferenceCard(activity, saved.getInt(STATE_REF, -1));
                break;
            // DLG_FIRSTRUN arrives here too; MaybeOfferFirstRun checks the same bundle for it.
            default:
                break;
        }
    }

    /** Dismisses the menu dialog of this activity while its window still exists. */
    public static void DismissMenuDialog(Activity activity) {
        // A dialog that belongs to another activity is left alone, both open and tracked.
        MenuDialog md = menuDialog;
        if (md == null || !md.OwnedBy(activity)) return;
        // The slot is cleared before dismiss, so the listener set by Track finds the slot already
        // empty.
        menuDialog = null;
        if (md.dialog.isShowing()) md.dialog.dismiss();
    }

    // ——— Главное меню: бейдж, роль, первый запуск ———

    /**
     * Adds the SIM badge: an id-less TextView directly under android.R.id.content, at the top
     * right corner with the given margins in dp.
     */
    public static void AttachBadge(Activity activity, int topDp, int rightDp) {
        // Only a FrameLayout content view can hold the badge at a gravity corner; anything else
        // leaves the screen unchanged.
        if (activity == null) return;
        View contentView = activity.findViewById(android.R.id.content);
        if (!(contentView instanceof FrameLayout)) return;
        FrameLayout content = (FrameLayout) contentView;
        // A repeated call finds the existing badge and only updates its margins, so at most one
        // badge is added.
        TextView badge = FindBadge(activity, content);
        if (badge == null) {
            badge = new TextView(activity);
            badge.setText(R.string.sim_badge);
            badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            badge.setTypeface(Typeface.DEFAULT_BOLD);
            badge.setTextColor(Color.WHITE);
            badge.setBackground(Pill(activity, 0xE02E7D32, 0));
            badge.setPadding(Dp(activity, 8), Dp(activity, 3), Dp(activity, 8), Dp(activity, 3));
            badge.setClickable(false);
            badge.setFocusable(false);
            content.addView(badge, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.RIGHT));
        }
        // The margins are applied on every call, so later calls can move a badge that is already
        // there.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) badge.getLayoutParams();
        lp.topMargin = Dp(activity, topDp);
        lp.rightMargin = Dp(activity, rightDp);
        badge.setLayoutParams(lp);
    }

    /**
     * Looks only at direct children and returns the first TextView with no id whose text equals
     * the badge string, or null when there is none.
     */
    private static TextView FindBadge(Activity activity, ViewGroup content) {
        String text = activity.getString(R.string.sim_badge);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof TextView && child.getId() == View.NO_ID
                    && text.contentEquals(((TextView) child).getText())) {
                return (TextView) child;
            }
        }
        return null;
    }

    /** Чип роли телефона в левом верхнем углу; нажатие открывает выбор роли. */
    public static void AttachRoleChip(final Activity activity) {
        if (activity == null) return;
        View contentView = activity.findViewById(android.R.id.content);
        if (!(contentView instanceof FrameLayout)) return;
        FrameLayout content = (FrameLayout) contentView;
        // An existing chip gets only its text refreshed; its click listener still holds the chip
        // it was created with.
        View old = content.findViewWithTag(CHIP_TAG);
        if (old instanceof TextView) {
            ((TextView) old).setText(RoleChipText(activity, SimRole.Read(activity)));
            return;
        }
        final TextView chip = new TextView(activity);
        chip.setTag(CHIP_TAG);
        chip.setText(RoleChipText(activity, SimRole.Read(activity)));
        chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        chip.setTextColor(0xFF0D47A1);
        chip.setBackground(Pill(activity, 0xFFE3F2FD, 0xFF1565C0));
        chip.setGravity(Gravity.CENTER_VERTICAL);
        chip.setMinHeight(Dp(activity, 32));
        chip.setPadding(Dp(activity, 12), Dp(activity, 4), Dp(activity, 12), Dp(activity, 4));
        chip.setClickable(true);
        chip.setFocusable(true);
        // The chip is handed to the dialog so that a choice can relabel it right away.
        chip.setOnClickListener(v -> ShowRoleDialog(activity, chip));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.LEFT);
        lp.topMargin = Dp(activity, 8);
        lp.leftMargin = Dp(activity, 8);
        content.addView(chip, lp);
    }

    /**
     * Puts the role's name into the chip's label string.
     */
    private static String RoleChipText(Context context, int role) {
        return context.getString(R.string.sim_role_chip, context.getString(RoleNameRes(role)));
    }

    /**
     * Any value other than the defectoscope and sample roles is shown as the single-phone role.
     */
    private static int RoleNameRes(int role) {
        switch (role) {
            case SimRole.DEFECTOSCOPE:
                return R.string.sim_role_defectoscope;
            case SimRole.SAMPLE:
                return R.string.sim_role_sample;
            default:
                return R.string.sim_role_single;
        }
    }

    private static void ShowRoleDialog(final Activity activity, final TextView chip) {
        // Any role dialog still open is closed first, so at most one is showing.
        DismissRoleDialog();
        // Порядок пунктов совпадает со значениями SimRole
        CharSequence[] names = {
                activity.getString(R.string.sim_role_single),
                activity.getString(R.string.sim_role_defectoscope),
                activity.getString(R.string.sim_role_sample),
        };
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.sim_role_title)
                .setSingleChoiceItems(names, SimRole.Read(activity), (d, which) -> {
                    // The list index is stored directly as the role value.
                    SimRole.Write(activity, which);
                    chip.setText(RoleChipText(activity, which));
                    Log.i(TAG, "role=" + which);
                    // The dialog closes as soon as a role is picked; Cancel closes it without
                    // changes.
                    d.dismiss();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.setOnDismissListener(d -> {
            // The identity check stops an older dialog's dismiss from clearing a newer one.
            if (roleDialog == d) roleDialog = null;
        });
        // Kept out of menuDialog, so a recreation drops the picker.
        roleDialog = dialog;
        dialog.show();
    }

    public static void DismissRoleDialog() {
        // The slot is cleared before dismiss, so the listener finds it empty. Calling this with
        // nothing open does nothing.
        Dialog dialog = roleDialog;
        roleDialog = null;
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    /**
     * Offers the lessons once, on the first start in the single-phone role. After a recreation
     * the offer comes back only if it was open. Returns the dialog, or null when none is shown.
     */
    public static Dialog MaybeOfferFirstRun(final Activity activity, Bundle saved) {
        if (activity == null) return null;
        // All three answer handlers capture the same preferences object.
        final SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // After a recreation, only whether the offer was open decides; the flag and the role are
        // not checked. Example: a bundle saved with a theory card open gives no offer, even when
        // the flag is still unset.
        boolean show = saved != null
                ? saved.getInt(STATE_DIALOG, DLG_NONE) == DLG_FIRSTRUN
                : !prefs.getBoolean(KEY_FIRSTRUN_DONE, false)
                        && SimRole.Read(activity) == SimRole.SINGLE;
        if (!show) return null;
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.sim_firstrun_title)
                .setMessage(R.string.sim_firstrun_msg)
                .setPositiveButton(R.string.sim_firstrun_start, (d, w) -> {
                    // The flag is saved before the training menu opens.
                    prefs.edit().putBoolean(KEY_FIRSTRUN_DONE, true).apply();
                    activity.startActivity(new Intent(activity, TrainingMenuActivity.class));
                })
                .setNegativeButton(R.string.sim_firstrun_later,
                        (d, w) -> prefs.edit().putBoolean(KEY_FIRSTRUN_DONE, true).apply())
                .create();
        // Back counts as an answer too; a dismiss by the activity's end does not.
        dialog.setOnCancelListener(d -> prefs.edit().putBoolean(KEY_FIRSTRUN_DONE, true).apply());
        // Tracked like the menu dialogs, so SaveMenuDialog stores DLG_FIRSTRUN. A
        // DismissMenuDialog close sets no flag, so the offer can come back on a later start.
        Track(activity, dialog, DLG_FIRSTRUN, -1, -1);
        dialog.show();
        return dialog;
    }

    // ——— Профиль телефона ———

    public static boolean IsPhoneProfile(Context context) {
        // True only for the PHONE profile of the current reading.
        return DeviceProfileSource.read(context).profile() == DeviceProfilePolicy.Profile.PHONE;
    }

    public static DeviceProfilePolicy.Reading ReadPhoneProfile(Activity activity) {
        // The full reading from DeviceProfileSource, for callers that need more than the profile.
        return DeviceProfileSource.read(activity);
    }

    /**
     * The window no longer paints the status and navigation bars; views behind the content, each
     * sized to its bar's inset, paint them in the screen's colour. Runs once per window.
     */
    public static void DrawPhoneBarBackgroundsAsViews(Activity activity) {
        // A missing window, or a decor that is not a FrameLayout, leaves the bars as the system
        // draws them.
        if (activity == null || activity.getWindow() == null) return;
        Window window = activity.getWindow();
        View decorView = window.getDecorView();
        if (!(decorView instanceof FrameLayout)) return;
        FrameLayout decor = (FrameLayout) decorView;
        if (decor.findViewWithTag(BAR_TAG) != null) return;

        // 0 means main_layout has no plain colour, and the window's current bar colours are kept.
        // A plain colour whose value is 0 falls back the same way.
        int screen = ScreenColor(activity);
        int statusColor = screen != 0 ? screen : window.getStatusBarColor();
        int navigationColor = screen != 0 ? screen : window.getNavigationBarColor();
        // The window must draw bar backgrounds for the bar colour calls to take effect.
        // Transparent bars then let the views placed behind show through.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        // Contrast enforcement exists from Android Q on; it is turned off so the system adds no
        // scrim over the transparent bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }
        // Index 0: drawn below the content and given the insets before the content uses them.
        decor.addView(BarView(activity, statusColor, Gravity.TOP), 0);
        decor.addView(BarView(activity, navigationColor, Gravity.BOTTOM), 0);
        // The side views take the navigation colour.
        decor.addView(BarView(activity, navigationColor, Gravity.LEFT), 0);
        decor.addView(BarView(activity, navigationColor, Gravity.RIGHT), 0);
    }

    /** Colour of main_layout when it is a plain colour, else 0. */
    private static int ScreenColor(Activity activity) {
        // Null when the activity has no main_layout, and then 0.
        View root = activity.findViewById(R.id.main_layout);
        Drawable background = root != null ? root.getBackground() : null;
        return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : 0;
    }

    /**
     * The getSystemWindowInset calls below are deprecated; the suppression covers them.
     */
    @SuppressWarnings("deprecation")
    private static View BarView(Activity activity, int color, final int side) {
        View bar = new View(activity);
        bar.setTag(BAR_TAG);
        bar.setBackgroundColor(color);
        // Each bar starts with zero thickness and spans its side; the inset listener sets the
        // thickness later.
        boolean horizontal = side == Gravity.TOP || side == Gravity.BOTTOM;
        bar.setLayoutParams(new FrameLayout.LayoutParams(
                horizontal ? ViewGroup.LayoutParams.MATCH_PARENT : 0,
                horizontal ? 0 : ViewGroup.LayoutParams.MATCH_PARENT, side));
        bar.setOnApplyWindowInsetsListener((v, insets) -> {
            int size;
            switch (side) {
                // Each view reads only the inset of its own side.
                case Gravity.TOP: size = insets.getSystemWindowInsetTop(); break;
                case Gravity.BOTTOM: size = insets.getSystemWindowInsetBottom(); break;
                case Gravity.LEFT: size = insets.getSystemWindowInsetLeft(); break;
                default: size = insets.getSystemWindowInsetRight(); break;
            }
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            // Only the thickness changes. Example: a top inset of 63 px gives height 63 and keeps
            // width MATCH_PARENT; a right inset of 0 keeps the right view at width 0.
            int width = side == Gravity.TOP || side == Gravity.BOTTOM ? lp.width : size;
            int height = side == Gravity.TOP || side == Gravity.BOTTOM ? size : lp.height;
            // Layout params are set only when the size changes, so insets that come again
            // unchanged trigger no new layout.
            if (lp.width != width || lp.height != height) {
                lp.width = width;
                lp.height = height;
                // Applied after the inset pass.
                v.post(() -> v.setLayoutParams(lp));
            }
            // The insets go on unchanged to the content.
            return insets;
        });
        return bar;
    }

    // ——— Итог урока ———

    /**
     * Shows the lesson debrief; onDone runs once when it closes, whichever way. The checklist
     * button opens the checklist first.
     */
    public static void ShowLessonDebrief(final Activity activity, final Runnable onDone) {
        // A one-element array gives the lambda a flag it can change, so onDone runs once even when
        // once is called more than once.
        final boolean[] ran = {false};
        final Runnable once = () -> {
            if (ran[0]) return;
            ran[0] = true;
            if (onDone != null) onDone.run();
        };
        // With no activity, or one that is finishing, no dialog is shown and onDone runs at once.
        if (activity == null || activity.isFinishing()) {
            once.run();
            return;
        }
        // Without an intent or the extra, the number is -1; when ByNumber then gives null, the
        // title is empty.
        int number = activity.getIntent() != null
                ? activity.getIntent().getIntExtra(EXTRA_SIM_LESSON_NUMBER, -1) : -1;
        SimLessonCatalog.Lesson lesson = SimLessonCatalog.ByNumber(number);
        String title = lesson != null ? activity.getString(lesson.titleRes) : "";
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.sim_debrief_title)
                .setMessage(activity.getString(R.string.sim_debrief_msg, title))
                .setPositiveButton(R.string.sim_debrief_ok, null)
                .setNeutralButton(R.string.sim_debrief_checklist, (d, w) ->
                        activity.startActivity(new Intent(activity, SimChecklistActivity.class)))
                .create();
        // OK, the checklist button, Back and a touch outside all end in a dismiss, so this one
        // listener covers every way out. The debrief is not tracked in menuDialog.
        dialog.setOnDismissListener(d -> once.run());
        dialog.show();
    }

    // ——— Общее ———

    private static int Dp(Context context, float dp) {
        // Converts dp to whole pixels. Example: 16 dp at density 2.625 gives 42 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * A rounded shape with 16 dp corners. A stroke of 0 means no border, so the badge has none and
     * the role chip gets a 1 dp blue border.
     */
    private static GradientDrawable Pill(Context context, int fill, int stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(Dp(context, 16));
        if (stroke != 0) d.setStroke(Dp(context, 1), stroke);
        return d;
    }
}
