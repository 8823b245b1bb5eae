/*
 * Opens each flow that the main menu hides in this build directly, by Intent or by building its
 * activity, then drives it to the point where the simulator build refuses network access. Shared
 * helpers are used throughout: until runs the main looper and real threads for up to 5 s, idle
 * runs only what is queued, and started checks which activity was launched and returns its Intent
 * so the next screen can be built from it. The remaining helpers find views in a tree, read the
 * latest toast and reach a form's primary button. State passes between steps through storage
 * classes on the application context (attempts, KSS drafts, attestation session, tokens), which
 * tests both seed and inspect. Each test runs with no LkClient singleton and with the keystore
 * installed before and after it.
 */
package com.syvador.velograph_ii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidkeystore.AndroidKeyStoreStandIn;
import androidpdf.PdfDocumentStandIn;

import com.google.android.material.textfield.TextInputLayout;
import com.syvador.velograph_ii.lk.LkClient;
import com.syvador.velograph_ii.lk.LkLoginActivity;
import com.syvador.velograph_ii.lk.LkTaskDetailActivity;
import com.syvador.velograph_ii.lk.LkTaskListCache;
import com.syvador.velograph_ii.lk.LkTasksActivity;
import com.syvador.velograph_ii.lk.api.LkTaskItem;
import com.syvador.velograph_ii.lk.api.TaskListResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * The flows the main menu hides in this build (trainer, KSS, attestation, cabinet, organization,
 * certification), each opened by Intent as its hidden button would, up to the simulator gate.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi", shadows = PdfDocumentStandIn.class)
public class HiddenFlowsTest {

    /**
     * The exact message the simulator build shows when a request is refused; several tests wait
     * for it as their end point.
     */
    private static final String GATE = "Симулятор: сеть отключена";
    /**
     * The application context shared by every storage helper here, so data seeded in one step is
     * seen by the screens.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void freshCabinetClient() {
        AndroidKeyStoreStandIn.install();
        // The cabinet client is a process-wide singleton: each test starts without one.
        ReflectionHelpers.setStaticField(LkClient.class, "instance", null);
    }

    /** Runs the main looper (and the app's real worker threads) until done or 5 s. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // Checks done, then settles 20 ms, for up to 250 rounds (5000 ms of looper time). It
        // returns quietly on timeout, so each caller asserts the outcome again afterwards.
        for (int t = 0; t < 5000 && !done.getAsBoolean(); t += 20) {
            FlawDetectorScreenTest.settle(20);
        }
    }

    /** Runs what the main looper holds now (an AlertDialog button posts its click). */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String toast() {
        // String.valueOf turns a missing toast into "null", so the equals comparisons never throw.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    private static Intent started(Activity from, Class<?> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Fails with the expected class name if nothing was started, then checks that the started
        // component matches.
        assertNotNull("nothing started, expected " + expected.getSimpleName(), next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Depth-first search that may return the root itself; it returns the first match in child
        // order, or null.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T hit = find(((ViewGroup) root).getChildAt(i), type);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    private static boolean shows(View root, String text) {
        // Matches only a visible TextView with exactly this text; the visibility of its parents is
        // not checked.
        if (root instanceof TextView && root.getVisibility() == View.VISIBLE
                && text.contentEquals(((TextView) root).getText())) return true;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static void type(Activity act, int id, String text) {
        ((EditText) act.findViewById(id)).setText(text);
    }

    private static Button primary(Activity act) {
        // The primary button is looked up inside the included form-actions block rather than
        // across the whole activity.
        return act.findViewById(R.id.include_form_actions).findViewById(R.id.button_primary);
    }

    @Test
    public void trainerMenuOpensTheInputWhichChecksItsFieldsAndStopsAtTheGate() throws Exception {
        TrainerMenuActivity menu = Robolectric.buildActivity(TrainerMenuActivity.class).setup().get();
        LinearLayout box = menu.findViewById(R.id.trainer_buttons_container);
        // The menu holds seven buttons, of which only two are enabled.
        assertEquals(7, box.getChildCount());
        int enabled = 0;
        for (int i = 0; i < box.getChildCount(); i++) enabled += box.getChildAt(i).isEnabled() ? 1 : 0;
        assertEquals(2, enabled);

        box.getChildAt(0).performClick();
        TrainerInputActivity in = Robolectric.buildActivity(TrainerInputActivity.class,
                started(menu, TrainerInputActivity.class)).setup().get();
        TextInputLayout tilSerial = in.findViewById(R.id.til_serial_number);
        // With every field empty, the serial-number check comes first and shows its message as an
        // inline TextInputLayout error, not a toast.
        primary(in).performClick();
        assertEquals("Введите серийный номер ПЭП", String.valueOf(tilSerial.getError()));
        type(in, R.id.edit_serial_number, "P-121");
        type(in, R.id.edit_nominal_angle, "0");
        primary(in).performClick();
        // Once the serial is filled the inline error is cleared, and the next failure, angle 0, is
        // reported by toast instead.
        assertNull(tilSerial.getError());
        assertEquals("Угол должен быть больше 0", toast());
        type(in, R.id.edit_nominal_angle, "65");
        primary(in).performClick();
        // The checks run in order: angle must be above 0, then frequency must be present, then
        // frequency must be above 0.
        assertEquals("Введите частоту", toast());
        type(in, R.id.edit_frequency, "0");
        primary(in).performClick();
        assertEquals("Частота должна быть больше 0", toast());

        type(in, R.id.edit_frequency, "2.5");
        primary(in).performClick();
        // With every field valid, the request proceeds until it is refused. The screen stays open
        // and starts nothing.
        until(() -> GATE.equals(toast()));
        assertEquals(GATE, toast());
        assertFalse(in.isFinishing());
        assertNull(shadowOf(in).getNextStartedActivity());

        // Closed while the requests run, the screen takes its dialog along and the late answer
        // shows nothing.
        PausedExecutorService requests = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(requests);
        ActivityController<TrainerInputActivity> again = Robolectric.buildActivity(TrainerInputActivity.class).setup();
        type(again.get(), R.id.edit_serial_number, "P-121");
        type(again.get(), R.id.edit_nominal_angle, "65");
        type(again.get(), R.id.edit_frequency, "2.5");
        primary(again.get()).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        again.pause().stop().destroy();
        // Destroying the screen has to dismiss its progress dialog as well.
        assertFalse(progress.isShowing());
        int toasts = ShadowToast.shownToastCount();
        // Running the held requests and the looper afterwards must add no toast for the destroyed
        // screen.
        requests.runAll();
        idle();
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void historyListsTheStoredAttemptAndItsDetailWritesThePdf() throws Exception {
        // A single attempt is written straight into the storage file: result true, synced false,
        // and null for the arrow fields.
        Files.write(new File(ctx.getFilesDir(), "trainer_attempts.json").toPath(), ("[{\"id\":\"a1\","
                + "\"trainerId\":\"SO2_SO3\",\"createdAt\":1700000000000,\"durationSec\":95,\"result\":true,"
                + "\"serialNumber\":\"P-121\",\"nominalAngleDeg\":65,\"frequencyMHz\":2.5,\"sampleSO2Number\":\"17\","
                + "\"sampleSO3Number\":\"\",\"expectedDelayUs\":8.2,\"expectedAngleDeg\":65,\"expectedArrowMm\":null,"
                + "\"actualDelayUs\":8.4,\"actualAngleDeg\":64.5,\"actualSoundSpeed\":3240,\"delayDelta\":0.2,"
                + "\"angleDelta\":-0.5,\"soundSpeedDelta\":-10,\"arrowDelta\":null,\"synced\":false}]")
                .getBytes(StandardCharsets.UTF_8));
        TrainerMenuActivity menu = Robolectric.buildActivity(TrainerMenuActivity.class).setup().get();
        menu.findViewById(R.id.button_history).performClick();
        TrainerHistoryActivity history = Robolectric.buildActivity(TrainerHistoryActivity.class,
                started(menu, TrainerHistoryActivity.class)).setup().get();
        ListView list = history.findViewById(R.id.list_attempts);
        assertEquals(View.GONE, history.findViewById(R.id.text_empty).getVisibility());
        assertEquals(1, list.getAdapter().getCount());
        String row = ((TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1))
                .getText().toString();
        // The row shows the serial number and ends with the passed mark.
        assertTrue(row, row.contains("P-121") && row.endsWith("  ПРОЙДЕНО ✓"));

        // The sync stops at the gate: the attempt stays pending.
        history.findViewById(R.id.button_sync).performClick();
        // The sync reports completion even though the request was refused; the storage still holds
        // one pending attempt.
        until(() -> "Синхронизация выполнена".equals(toast()));
        assertEquals("Синхронизация выполнена", toast());
        assertEquals(1, new TrainerAttemptStorage(ctx).loadPendingAttempts().size());

        shadowOf(list).performItemClick(0);
        Intent open = started(history, TrainerAttemptDetailActivity.class);
        // The detail screen is opened with the attempt's id as its attempt_id extra.
        assertEquals("a1", open.getStringExtra("attempt_id"));
        TrainerAttemptDetailActivity detail =
                Robolectric.buildActivity(TrainerAttemptDetailActivity.class, open).setup().get();
        assertEquals("РЕЗУЛЬТАТ: ПРОЙДЕНО ✓", ((TextView) detail.findViewById(R.id.text_status)).getText().toString());
        // The results table has five rows.
        assertEquals(5, ((TableLayout) detail.findViewById(R.id.table_results)).getChildCount());

        // The protocol PDF is written under Documents/ and handed on through the FileProvider.
        detail.findViewById(R.id.button_generate_pdf).performClick();
        // The PDF is written to the app's external Documents folder, and it must be the only file
        // there.
        File[] pdfs = ctx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).listFiles();
        assertEquals(1, pdfs.length);
        assertTrue(new String(Files.readAllBytes(pdfs[0].toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        // The share chooser wraps an intent whose data is a FileProvider content URI built from
        // the documents path and the file name.
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData();
        assertEquals("content://com.syvador.velograph_ii.fileprovider/documents/" + pdfs[0].getName(), uri.toString());
    }

    @Test
    public void resultScreenStoresTheAttemptOnceAcrossARotationAndDashesAnUnmeasuredArrow() {
        TrainerSession run = new TrainerSession();
        run.serialNumber = "P-121";
        run.expectedDelay = 8.2f;
        run.expectedAngle = 65f;
        // expectedArrow is set but no actual arrow is, so the arrow row must show a dash in place
        // of a measured value.
        run.expectedArrow = 5f;
        run.actualDelay = 8.4f;
        run.actualAngle = 64.5f;
        run.actualSoundSpeed = 3240f;
        run.startTimeMillis = System.currentTimeMillis() - 95000;
        TrainerSessionManager.setCurrentSession(run);
        ActivityController<TrainerResultActivity> result = Robolectric.buildActivity(TrainerResultActivity.class).setup();
        // recreate() rebuilds the screen as a rotation would, yet storage must still hold one
        // attempt rather than two.
        result.recreate();
        assertEquals(1, new TrainerAttemptStorage(ctx).loadAll().size());
        ViewGroup arrowRow = (ViewGroup) ((TableLayout) result.get().findViewById(R.id.table_results)).getChildAt(4);
        assertEquals("—", ((TextView) arrowRow.getChildAt(4)).getText().toString());
        // The current session is cleared so later tests do not find a leftover run.
        TrainerSessionManager.clearSession();
    }

    @Test
    public void kssInputChecksItsFieldsStopsAtTheGateAndTheDraftIsOfferedAgain() throws Exception {
        TrainerMenuActivity menu = Robolectric.buildActivity(TrainerMenuActivity.class).setup().get();
        LinearLayout box = menu.findViewById(R.id.trainer_buttons_container);
        // The seventh menu button opens the first KSS input step.
        box.getChildAt(6).performClick();
        ActivityController<KssInput1Activity> step1 = Robolectric.buildActivity(KssInput1Activity.class,
                started(menu, KssInput1Activity.class)).setup();
        KssInput1Activity in = step1.get();
        Button next = primary(in);
        assertFalse(next.isEnabled());
        type(in, R.id.edit_kss_number, "AB");
        // "AB" with thickness 8 and a standard selected still leaves Next disabled, so the number
        // format is checked.
        type(in, R.id.edit_kss_thickness, "8");
        ((Spinner) in.findViewById(R.id.spinner_ntd)).setSelection(1);
        FlawDetectorScreenTest.settle(100);
        assertFalse(next.isEnabled());
        type(in, R.id.edit_kss_number, "12-3");
        // A valid number with thickness 0 is also refused; only "12-3" with a positive thickness
        // enables Next.
        type(in, R.id.edit_kss_thickness, "0");
        assertFalse(next.isEnabled());
        type(in, R.id.edit_kss_thickness, "8");
        assertTrue(next.isEnabled());

        next.performClick();
        // While the check runs the button shows a progress label, and it gets its label back when
        // the refusal comes in.
        assertEquals("Проверяем…", next.getText().toString());
        TextInputLayout tilKss = in.findViewById(R.id.til_kss_number);
        // The refusal appears as the KSS-number field's inline error, and no next step is started.
        until(() -> tilKss.getError() != null);
        assertEquals(GATE, String.valueOf(tilKss.getError()));
        assertEquals("Далее", next.getText().toString());
        assertNull(shadowOf(in).getNextStartedActivity());

        // Leaving the step keeps a draft; the menu offers it on the next entry.
        step1.pause().stop().destroy();
        box.getChildAt(6).performClick();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Найден черновик. Продолжить с того же шага?", shadowOf(offer).getMessage().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog button posts its click, so the looper must run before the resumed step is
        // started.
        idle();
        KssInput1Activity again = Robolectric.buildActivity(KssInput1Activity.class,
                started(menu, KssInput1Activity.class)).setup().get();
        assertEquals("12-3", ((EditText) again.findViewById(R.id.edit_kss_number)).getText().toString());
        // Thickness comes back as "8.0" because the draft holds it as a number, not as the typed
        // text.
        assertEquals("8.0", ((EditText) again.findViewById(R.id.edit_kss_thickness)).getText().toString());
        assertEquals(1, ((Spinner) again.findViewById(R.id.spinner_ntd)).getSelectedItemPosition());
    }

    @Test
    public void attestationChecksNameAndPinStopsAtTheGateAndResumesOnlyWithThePin() throws Exception {
        MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        main.findViewById(R.id.button_certification).performClick();
        KssAttestationAuthActivity auth = Robolectric.buildActivity(KssAttestationAuthActivity.class,
                started(main, KssAttestationAuthActivity.class)).setup().get();
        Button start = auth.findViewById(R.id.button_start);
        // Start is enabled only when both fields pass: a one-word name and a PIN with a letter are
        // each refused, while a two-word name with four digits passes.
        assertFalse(start.isEnabled());
        type(auth, R.id.fullNameEditText, "Иван");
        type(auth, R.id.pinEditText, "1234");
        assertFalse(start.isEnabled());
        type(auth, R.id.fullNameEditText, "Иванов Иван");
        type(auth, R.id.pinEditText, "12a4");
        assertFalse(start.isEnabled());
        type(auth, R.id.pinEditText, "1234");
        assertTrue(start.isEnabled());
        start.performClick();
        TextView error = auth.findViewById(R.id.text_error);
        until(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(GATE, error.getText().toString());
        // After the refusal the active session must not be marked started.
        assertFalse(new AttestationActiveSessionStorage(ctx).isStarted());
        auth.findViewById(R.id.link_resend_results).performClick();
        AttestationResendActivity resend = Robolectric.buildActivity(AttestationResendActivity.class,
                started(auth, AttestationResendActivity.class)).setup().get();
        // With nothing stored, the resend screen shows its empty-state text.
        assertEquals(View.VISIBLE, resend.findViewById(R.id.text_empty).getVisibility());

        // A session that can resume is offered with its PIN.
        AttestationActiveSessionStorage session = new AttestationActiveSessionStorage(ctx);
        // Seeds a resumable session with PIN 4321 at step 1, plus a draft whose attempt id matches
        // it.
        session.markStarted("att-1");
        session.setPinFromPlain("4321");
        session.setStep(1);
        new KssDraftStorage(ctx).saveDraft(new KssTrainerSession("att-1", 1L, 1, null, null, null, null,
                "att-1", 1L, 0, false, false, null, null, 0L, "c1", "t", "Иванов Иван", "CERTIFICATION"));
        // Each round accepts the resume offer, then types into the PIN dialog: first a wrong PIN,
        // then the right one.
        for (String pin : new String[]{"1111", "4321"}) {
            main.findViewById(R.id.button_certification).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            find(ask.getWindow().getDecorView(), EditText.class).setText(pin);
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        // The latest toast is still the wrong-PIN message, so the correct PIN added no toast of
        // its own.
        assertEquals("Неверный PIN", toast());
        // Leaving the resumed step 1 keeps the session's token and certification mode in the draft.
        Robolectric.buildActivity(KssInput1Activity.class, started(main, KssInput1Activity.class)).setup().pause();
        KssTrainerSession kept = new KssDraftStorage(ctx).loadDraft();
        assertEquals("t", kept.getAuthToken());
        assertTrue(kept.isCertificationMode());
    }

    @Test
    public void cabinetLoginRefusesEmptyFieldsInlineAndEndsAtTheGate() throws Exception {
        LkLoginActivity login = Robolectric.buildActivity(LkLoginActivity.class).setup().get();
        TextView error = login.findViewById(R.id.text_lk_error);
        Button button = login.findViewById(R.id.button_login);
        button.performClick();
        // An empty email is reported inline, before the password is checked.
        assertEquals("Введите email", error.getText().toString());
        assertEquals(View.VISIBLE, error.getVisibility());
        type(login, R.id.edit_email, "ivanov@example.org");
        button.performClick();
        assertEquals("Введите пароль", error.getText().toString());

        type(login, R.id.edit_password, "secret");
        button.performClick();
        // The login button stays disabled while the request runs; until waits for it to be enabled
        // again.
        assertFalse(button.isEnabled());
        until(button::isEnabled);
        assertEquals("Ошибка сети: simulator build: LK egress disabled", error.getText().toString());
        // The failed login stores no token and opens no screen.
        assertFalse(LkClient.getInstance(ctx).hasToken());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void cabinetTaskListShowsItsCacheAndFiltersByStatus() throws Exception {
        TaskListResponse cached = new TaskListResponse();
        // Two tasks differ only in the case of their NEW status, which the status filter test uses
        // below.
        cached.items = Arrays.asList(task("t1", "Шов 1", "NEW"), task("t2", "Шов 2", "new"),
                task("t3", "Шов 3", "IN_PROGRESS"));
        new LkTaskListCache(ctx).save(cached);
        LkTasksActivity tasks = Robolectric.buildActivity(LkTasksActivity.class).setup().get();
        RecyclerView recycler = tasks.findViewById(R.id.recycler_tasks);
        TextView debug = tasks.findViewById(R.id.text_http_debug);
        // The debug line appears once the refresh fails; the cached list of three stays on screen.
        until(() -> debug.getVisibility() == View.VISIBLE);
        assertEquals("HTTP: err, simulator build: LK egress disabled", debug.getText().toString());
        assertEquals(3, recycler.getAdapter().getItemCount());
        assertTrue(((TextView) tasks.findViewById(R.id.text_updated_at)).getText().toString().startsWith("Обновлено: "));

        Spinner status = tasks.findViewById(R.id.spinner_status);
        // Spinner positions 1 to 3 show 2, 1 and 0 tasks. Position 1 takes both "NEW" and "new",
        // so the status match ignores case, and position 3 leaves the empty-list text visible.
        int[] expected = {2, 1, 0};
        for (int pos = 1; pos <= 3; pos++) {
            status.setSelection(pos);
            FlawDetectorScreenTest.settle(60);
            assertEquals(expected[pos - 1], recycler.getAdapter().getItemCount());
        }
        assertEquals(View.VISIBLE, tasks.findViewById(R.id.text_empty_tasks).getVisibility());
        status.setSelection(2);
        FlawDetectorScreenTest.settle(60);
        // Position 2 leaves only the IN_PROGRESS task; tapping its row opens the detail screen
        // with task_id t3.
        View row = recycler.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Шов 3", ((TextView) row.findViewById(R.id.item_task_title)).getText().toString());
        row.performClick();
        assertEquals("t3", started(tasks, LkTaskDetailActivity.class).getStringExtra("task_id"));
    }

    private static LkTaskItem task(String id, String title, String status) {
        LkTaskItem t = new LkTaskItem();
        t.id = id;
        t.title = title;
        t.status = status;
        return t;
    }

    @Test
    public void organizationDialogQueuesNothingAndProvisioningStopsAtTheGate() throws Exception {
        new DeviceInfoProvider(ctx).setDeviceSerial("VG2-0042");
        new DeviceTokenStorage(ctx).saveToken("dev-1");
        // Seeds a device serial, a device token and a cabinet access token, so the organisation
        // dialog has something to show and send.
        LkClient.getInstance(ctx).getTokenStorage().saveAccessToken("lk-1");
        MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class).setup().get();

        main.findViewById(R.id.button_login_org).performClick();
        AlertDialog org = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's message includes the seeded device serial.
        assertTrue(shadowOf(org).getMessage().toString().contains("VG2-0042"));
        // The send keeps its draft and the scheduler returns at the gate (past it, WorkManager,
        // which this host leaves uninitialised, would throw and the send would report failure).
        org.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(ctx.getString(R.string.org_send_queued), toast());
        // After the send the draft storage holds an attempt id.
        String attempt = new WeldInspectionDraftStorage(ctx).loadAttemptId();
        assertNotNull(attempt);
        main.findViewById(R.id.button_login_org).performClick();
        // The positive button opens the provisioning dialog, whose single EditText takes the
        // organisation code.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog provision = ShadowAlertDialog.getLatestAlertDialog();
        View root = provision.getWindow().getDecorView();
        find(root, EditText.class).setText("ORG-7");
        provision.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The refusal shows as text inside the dialog. The dialog's positive button is enabled
        // again, and the stored device token is unchanged.
        until(() -> shows(root, "Нет связи с сервером"));
        assertTrue(shows(root, "Нет связи с сервером"));
        assertTrue(provision.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        assertEquals("dev-1", new DeviceTokenStorage(ctx).getToken());
    }

    @Test
    public void certificationScreensOpenAndPoverkaClosesAtOnce() {
        CertificationActivity cert = Robolectric.buildActivity(CertificationActivity.class).setup().get();
        cert.findViewById(R.id.card_kss).performClick();
        // The KSS card opens the attestation sign-in.
        started(cert, KssAttestationAuthActivity.class);

        Intent withUser = new Intent(ctx, CertificationDetailsActivity.class)
                .putExtra("cert_id", "77").putExtra("cert_name", "Иванов И.И.");
        CertificationDetailsActivity details =
                Robolectric.buildActivity(CertificationDetailsActivity.class, withUser).setup().get();
        // The name passed in cert_name is shown at the end of the name line.
        assertTrue(((TextView) details.findViewById(R.id.text_view_name)).getText().toString().endsWith(" Иванов И.И."));
        details.findViewById(R.id.button_next).performClick();
        // Next with empty fields shows a toast and keeps the screen open; after all eight fields
        // are filled it opens the flaw-detector screen and finishes.
        assertEquals("Пожалуйста, заполните все поля", toast());
        assertFalse(details.isFinishing());
        for (int id : new int[]{R.id.edit_text_sample1, R.id.edit_text_sample2, R.id.edit_text_probe_type1,
                R.id.edit_text_probe_freq1, R.id.edit_text_probe_angle1, R.id.edit_text_probe_type2,
                R.id.edit_text_probe_freq2, R.id.edit_text_probe_angle2}) {
            type(details, id, "1");
        }
        details.findViewById(R.id.button_next).performClick();
        started(details, VelographII_act.class);
        assertTrue(details.isFinishing());

        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(ctx, WebViewActivity.class).putExtra("url", "http://127.0.0.1/doc")).setup().get();
        WebView page = find(web.findViewById(android.R.id.content), WebView.class);
        // The WebView screen loads exactly the URL given in its url extra.
        assertEquals("http://127.0.0.1/doc", shadowOf(page).getLastLoadedUrl());

        // This screen finishes as soon as it is set up.
        assertTrue(Robolectric.buildActivity(WebViewPoverkaActivity.class).setup().get().isFinishing());
    }

    @Test
    public void attemptJsonKssDraftAndAttestationPinKeepTheirRules() throws Exception {
        TrainerAttempt a = new TrainerAttempt("a2", "SO2_SO3", 1700000000000L, 60, false, "P-7", 65f, 2.5f,
                null, "9", 8.2f, 65f, 2.5f, null, 8.9f, 63f, 3300f, 0f, 0.7f, -2f, 50f, null,
                1f, 0.5f, 3250f, 50f, 1f, false);
        JSONObject json = a.toJson();
        // createdAt is written as an ISO-8601 UTC string, not as the epoch milliseconds passed to
        // the constructor.
        assertEquals("2023-11-14T22:13:20.000Z", json.getString("createdAt"));
        // A null sample number is written as an empty string, and a null expected arrow as a JSON
        // null.
        assertEquals("", json.getJSONObject("input").getString("sampleSO2Number"));
        assertTrue(json.getJSONObject("expected").isNull("arrowMm"));
        // The synced flag is kept out of the exported JSON.
        assertFalse(json.has("synced"));
        TrainerAttemptStorage attempts = new TrainerAttemptStorage(ctx);
        attempts.saveAttempt(a);
        TrainerAttempt back = attempts.loadAll().get(0);
        // A round trip through storage gives identical JSON, and the empty sample number is read
        // back as null.
        assertEquals(json.toString(), back.toJson().toString());
        assertNull(back.sampleSO2Number);
        attempts.markSynced(Collections.singletonList("a2"));
        // markSynced removes the attempt from the pending list and sets synced on the stored copy.
        assertTrue(attempts.loadPendingAttempts().isEmpty());
        assertTrue(attempts.loadAll().get(0).synced);

        KssDraftStorage drafts = new KssDraftStorage(ctx);
        KssTrainerSession draft = new KssTrainerSession("s1", 5L, 3,
                new KssTrainerSession.KssData("12-3", null, KssTrainerSession.NTD_STO), null, null, null,
                "s1", 5L, 40, false, false, null, null, 0L, "c1", "tok", "Иванов Иван", "CERTIFICATION");
        drafts.saveDraft(draft);
        KssTrainerSession loaded = drafts.loadDraft();
        assertEquals(3, loaded.getStep());
        assertEquals("12-3", loaded.getKss().kssNumber);
        // A null thickness survives the draft round trip as null rather than becoming 0.
        assertNull(loaded.getKss().kssThicknessMm);
        assertEquals(KssTrainerSession.NTD_STO, loaded.getKss().ntd);
        assertTrue(loaded.isCertificationMode());
        assertEquals("tok", loaded.getAuthToken());
        // A comma decimal in deltaDb, "1,5", is parsed as 1.5.
        assertEquals(1.5, KssDefect.fromJson(new JSONObject("{\"deltaDb\":\"1,5\"}")).deltaDb, 1e-9);
        assertNull(drafts.loadDraftByAttemptId("other"));
        // Saving the draft with this upload state leaves no draft for loadDraft to return.
        drafts.saveDraft(draft.withUploadState(false, true, null));
        assertNull(drafts.loadDraft());

        AttestationActiveSessionStorage session = new AttestationActiveSessionStorage(ctx);
        // Before any session is started, even an empty PIN is rejected.
        assertFalse(session.validatePin(""));
        session.markStarted("att-2");
        session.setPinFromPlain("0427");
        assertTrue(session.canResume());
        assertTrue(session.validatePin("0427"));
        assertFalse(session.validatePin("0428"));
        // The plain PIN must not appear anywhere in the session's shared preferences.
        assertFalse(ctx.getSharedPreferences("attestation_active_session", Context.MODE_PRIVATE)
                .getAll().toString().contains("0427"));
        session.markEnqueued("att-2");
        // Once the attempt is enqueued the session can no longer resume, and clear() makes the old
        // PIN fail.
        assertFalse(session.canResume());
        session.clear();
        assertFalse(session.validatePin("0427"));
    }
}
