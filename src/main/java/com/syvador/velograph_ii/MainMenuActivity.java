/*
 * Runs the main menu screen: it wires the menu buttons to other activities, hides the optional
 * ones, and drives an organization account dialog and a certification entry flow. SimUx helpers
 * are attached in onCreate and released in onDestroy, and their dialog state is saved in
 * onSaveInstanceState. The first-run dialog is kept in a field so it can be closed on destroy.
 * Certification goes from handleCertificationEntry to a resume-or-restart dialog, then to a PIN
 * check, and ends in either AttestationResumeManager.resumeIntent or a full session reset and a
 * fresh attestation start.
 */
package com.syvador.velograph_ii;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.syvador.velograph_ii.lk.LkClient;
import com.syvador.velograph_ii.lk.LkLoginActivity;
import com.syvador.velograph_ii.lk.LkTasksActivity;
import com.syvador.velograph_ii.lk.LkTokenStorage;

import java.util.List;

public class MainMenuActivity extends Activity {
    private static final String TAG = "MainMenuActivity";
    private static final String TAG_CERT = "CERT_RESUME";
    private static final String MODULE_ATTESTATION = "attestation";
    private static final String MODULE_LAB = "lab";
    private static final String MODULE_TRAINING = "training";
    /**
     * Set from SimUx.MaybeOfferFirstRun in onCreate and reset to null in onDestroy after the
     * dialog is dismissed if it is still showing.
     */
    private Dialog simFirstRunDialog = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);
        
        Log.d(TAG, "MainMenuActivity onCreate started");
        
        // Настройка кнопок меню
        setupButtons();
        // SIM demo badge
        SimUx.AttachBadge(this, 8, 0);
        // Чип роли (режима)
        SimUx.AttachRoleChip(this);
        // SIM First Run
        simFirstRunDialog = SimUx.MaybeOfferFirstRun(this, savedInstanceState);
        
        Log.d(TAG, "MainMenuActivity onCreate completed");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The base class saves its state first, then SimUx adds the menu dialog state to the same
        // bundle.
        SimUx.SaveMenuDialog(this, outState);
    }

    @Override
    protected void onDestroy() {
        // Every dialog owned by this screen is dismissed before super.onDestroy, so none stays
        // attached to a window that is being torn down.
        SimUx.DismissMenuDialog(this);
        if (simFirstRunDialog != null && simFirstRunDialog.isShowing()) {
            simFirstRunDialog.dismiss();
        }
        simFirstRunDialog = null;
        SimUx.DismissRoleDialog();
        super.onDestroy();
    }
    
    /**
     * The layout must contain the defectoscope, training, certification, trainer and settings
     * buttons, because their listeners are set without a null check; the missing-button log and
     * toast only report the problem. The LK tasks, organization login and about-version views are
     * optional and skipped when absent.
     */
    private void setupButtons() {
        Log.d(TAG, "Setting up buttons...");
        
        View defectoscopeButton = findViewById(R.id.button_defectoscope);
        View trainingButton = findViewById(R.id.button_training);
        View certificationButton = findViewById(R.id.button_certification);
        View trainerButton = findViewById(R.id.button_trainer);
        View lkTasksButton = findViewById(R.id.button_lk_tasks);
        Button settingsButton = findViewById(R.id.button_settings);
        
        // Проверяем, что кнопки найдены
        if (defectoscopeButton == null) {
            Log.e(TAG, "defectoscopeButton is null!");
            Toast.makeText(this, "Ошибка: кнопка Дефектоскоп не найдена", Toast.LENGTH_SHORT).show();
        } else {
            Log.d(TAG, "defectoscopeButton found successfully");
        }
        
        if (trainingButton == null) {
            Log.e(TAG, "trainingButton is null!");
            Toast.makeText(this, "Ошибка: кнопка Обучение не найдена", Toast.LENGTH_SHORT).show();
        } else {
            Log.d(TAG, "trainingButton found successfully");
        }

        if (certificationButton == null) {
            Log.e(TAG, "certificationButton is null!");
            Toast.makeText(this, "Ошибка: кнопка Аттестация не найдена", Toast.LENGTH_SHORT).show();
        } else {
            Log.d(TAG, "certificationButton found successfully");
        }

        if (trainerButton == null) {
            Log.e(TAG, "trainerButton is null!");
            Toast.makeText(this, "Ошибка: кнопка Тренажёр не найдена", Toast.LENGTH_SHORT).show();
        } else {
            Log.d(TAG, "trainerButton found successfully");
        }
        
        if (settingsButton == null) {
            Log.e(TAG, "settingsButton is null!");
            Toast.makeText(this, "Ошибка: кнопка Настройки не найдена", Toast.LENGTH_SHORT).show();
        } else {
            Log.d(TAG, "settingsButton found successfully");
        }
        
        // Each plain navigation listener shows a short toast, then starts its target with an
        // explicit intent, leaving the menu on the back stack.
        defectoscopeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Defectoscope button clicked");
                Toast.makeText(MainMenuActivity.this, "Переход к дефектоскопу", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(MainMenuActivity.this, VelographII_act.class);
                startActivity(intent);
            }
        });
        
        trainingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Training button clicked");
                Toast.makeText(MainMenuActivity.this, "Переход к обучению", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(MainMenuActivity.this, TrainingMenuActivity.class);
                startActivity(intent);
            }
        });

        certificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Certification button clicked");
                // Certification does not navigate directly, because handleCertificationEntry first
                // decides between a fresh start and resuming a stored session.
                handleCertificationEntry();
            }
        });

        trainerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Trainer button clicked");
                Toast.makeText(MainMenuActivity.this, "Переход к тренажёру", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(MainMenuActivity.this, TrainerMenuActivity.class);
                startActivity(intent);
            }
        });

        // Задания кабинета организации
        if (lkTasksButton != null) {
            lkTasksButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "LK Tasks button clicked");
                    LkClient client = LkClient.getInstance(MainMenuActivity.this);
                    // The token decides the route: with a token the user goes straight to the task
                    // list, and without one to the login screen.
                    if (client.hasToken()) {
                        startActivity(new Intent(MainMenuActivity.this, LkTasksActivity.class));
                    } else {
                        startActivity(new Intent(MainMenuActivity.this, LkLoginActivity.class));
                    }
                }
            });
        }

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Settings button clicked");
                Toast.makeText(MainMenuActivity.this, "Переход к настройкам", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(MainMenuActivity.this, PropertiesActivity.class);
                startActivity(intent);
            }
        });

        Button loginOrgButton = (Button) findViewById(R.id.button_login_org);
        // The organization button is hidden right away, but it still gets a listener here and a
        // label in updateLoginButtonLabel. On click it opens the organization dialog when a token
        // exists, and the login screen otherwise.
        if (loginOrgButton != null) loginOrgButton.setVisibility(View.GONE);
        if (loginOrgButton != null) {
            loginOrgButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LkClient client = LkClient.getInstance(MainMenuActivity.this);
                    if (client.hasToken()) {
                        showOrganizationDialog();
                    } else {
                        startActivity(new Intent(MainMenuActivity.this, LkLoginActivity.class));
                    }
                }
            });
        }
        // The same gate runs again on every onResume and after logout, so the three extra buttons
        // are hidden each time the menu becomes active.
        applyModuleGate(trainerButton, certificationButton, lkTasksButton);
        View aboutVersionView = findViewById(R.id.text_about_version);
        if (aboutVersionView != null) {
            aboutVersionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String ver = "—";
                    // If the package lookup throws, the dialog shows the dash placeholder instead
                    // of "versionName (versionCode)".
                    try { ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName + " (" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + ")"; } catch (Exception e) { }
                    new AlertDialog.Builder(MainMenuActivity.this)
                            .setTitle(getString(R.string.about_version))
                            .setMessage(getString(R.string.app_name) + "\nВерсия: " + ver)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
            });
        }
        Log.d(TAG, "All buttons setup completed");
    }
    /**
     * All three passed views are hidden unconditionally; null views are skipped, so a layout
     * without any of them still works.
     */
    private void applyModuleGate(View trainerButton, View certificationButton, View lkTasksButton) {
        // Дополнительные кнопки скрыты
        setVisibilityIfNotNull(trainerButton, false);
        setVisibilityIfNotNull(certificationButton, false);
        setVisibilityIfNotNull(lkTasksButton, false);
    }

    private void setVisibilityIfNotNull(View v, boolean visible) {
        if (v != null) {
            v.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The views are looked up again because onResume also runs on returning from other screens
        // such as login, where the token state may have changed.
        applyModuleGate(findViewById(R.id.button_trainer), findViewById(R.id.button_certification), findViewById(R.id.button_lk_tasks));
        updateLoginButtonLabel();
    }

    /**
     * Shows menu_login_org when LkClient holds a token and menu_login otherwise; does nothing if
     * the layout lacks the button.
     */
    private void updateLoginButtonLabel() {
        Button loginOrgButton = (Button) findViewById(R.id.button_login_org);
        if (loginOrgButton == null) return;
        LkClient client = LkClient.getInstance(this);
        loginOrgButton.setText(client.hasToken() ? R.string.menu_login_org : R.string.menu_login);
    }

    /**
     * Builds the dialog text line by line. Modules come from the token storage, joined with ", ",
     * or a dash when the list is empty; for example, modules [a, b] give "Модули: a, b". Next
     * comes the device serial, or "не определён" when it is null or empty, and last whether
     * DeviceTokenStorage holds a device token.
     */
    private void showOrganizationDialog() {
        LkClient client = LkClient.getInstance(this);
        LkTokenStorage storage = client.getTokenStorage();
        boolean deviceLinked = new DeviceTokenStorage(this).hasToken();
        StringBuilder body = new StringBuilder();
        List<String> modules = storage.getModules();
        body.append("Модули: ").append(modules.isEmpty() ? "—" : TextUtils.join(", ", modules)).append("\n");
        body.append("Заводской номер: ");
        String serial = new DeviceInfoProvider(this).getSerialNumber();
        body.append(serial != null && !serial.isEmpty() ? serial : "не определён").append("\n");
        body.append(deviceLinked ? getString(R.string.org_device_linked) : getString(R.string.org_device_not_linked));

        // Logout also refreshes the button label and reapplies the module gate, so the menu shows
        // the logged-out state at once without waiting for onResume.
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle(R.string.org_dialog_title)
                .setMessage(body.toString())
                .setPositiveButton(R.string.org_provision_device, (d, w) -> DeviceProvisionDialogHelper.show(this))
                .setNegativeButton(R.string.org_logout, (d, w) -> {
                    client.logout();
                    updateLoginButtonLabel();
                    applyModuleGate(findViewById(R.id.button_trainer), findViewById(R.id.button_certification), findViewById(R.id.button_lk_tasks));
                    Toast.makeText(this, "Выход выполнен", Toast.LENGTH_SHORT).show();
                });
        // The send action is offered only for a linked device; sendWeldInspection still repeats
        // the token check itself.
        if (deviceLinked) {
            b.setNeutralButton(R.string.org_send_inspection, (d, w) -> sendWeldInspection());
        }
        b.show();
    }

    /**
     * Loads EhogramProperties from the "Velograph II" preferences; a load failure is ignored and
     * the newly constructed object is sent as is. The app version falls back to "unknown". The
     * current WeldDefectSession is then queued. A non-null id means it was queued (short toast),
     * and null means failure (long toast).
     */
    private void sendWeldInspection() {
        if (!new DeviceTokenStorage(this).hasToken()) {
            Toast.makeText(this, R.string.org_send_no_token, Toast.LENGTH_LONG).show();
            return;
        }
        EhogramProperties props = new EhogramProperties();
        try {
            props.FromPreferences(getSharedPreferences("Velograph II", MODE_PRIVATE));
        } catch (Exception ignored) {}
        String serial = new DeviceInfoProvider(this).getSerialNumber();
        String appVersion = "unknown";
        try { appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception ignored) {}
        String id = WeldInspectionUploader.enqueueUpload(this, WeldDefectSession.getCurrent(), props, "Velograph II", serial, appVersion);
        Toast.makeText(this, id != null ? R.string.org_send_queued : R.string.org_send_failed, id != null ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
    }

    private void handleCertificationEntry() {
        Log.i(TAG_CERT, "entry clicked, checking active session");
        AttestationActiveSessionStorage activeStorage = new AttestationActiveSessionStorage(this);
        KssDraftStorage draftStorage = new KssDraftStorage(this);
        KssTrainerSession draft = draftStorage.loadDraft();
        // A draft only counts if it is in certification mode; a training draft does not allow a
        // resume.
        boolean hasCertDraft = draft != null && draft.isCertificationMode();

        Log.i(TAG_CERT, "session loaded: activeStarted=" + activeStorage.isStarted()
                + " completed=" + activeStorage.isCompleted()
                + " uploadEnqueued=" + activeStorage.isUploadEnqueued()
                + " cancelled=" + activeStorage.isCancelled()
                + " step=" + AttestationActiveSessionStorage.stepToString(activeStorage.getStep())
                + " hasDraftCert=" + hasCertDraft
                + " attemptId=" + (activeStorage.getAttemptId() != null ? activeStorage.getAttemptId() : "-"));

        // Both conditions are required. For example, if canResume is true but there is no draft,
        // or the draft is not a certification one, the user goes straight to a new attestation.
        if (!activeStorage.canResume() || !hasCertDraft) {
            Log.i(TAG_CERT, "resume skipped reason=no resumable session, starting new");
            Toast.makeText(this, "Переход к аттестации", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, KssAttestationAuthActivity.class));
            return;
        }

        Log.i(TAG_CERT, "show unresolved session dialog");
        // Continue leads to the PIN check. Restart wipes all stored session data before opening
        // the auth screen. Cancel only logs.
        new AlertDialog.Builder(this)
                .setTitle("Незавершённая аттестация")
                .setMessage("Обнаружена незавершённая сессия аттестации. Продолжить с места остановки или начать заново?")
                .setPositiveButton("Продолжить", (d, w) -> {
                    Log.i(TAG_CERT, "user selected CONTINUE");
                    showPinDialogForResume();
                })
                .setNegativeButton("Начать заново", (d, w) -> {
                    Log.i(TAG_CERT, "user selected RESTART");
                    clearActiveCertificationSession("user_restart");
                    Intent intent = new Intent(this, KssAttestationAuthActivity.class);
                    startActivity(intent);
                })
                .setNeutralButton("Отмена", (d, w) -> Log.i(TAG_CERT, "user cancelled resume dialog"))
                .show();
    }

    private void showPinDialogForResume() {
        Log.i(TAG_CERT, "pin dialog opened");
        final android.widget.EditText input = new android.widget.EditText(this);
        // A numeric password field capped at 4 characters by the length filter; this screen does
        // not require exactly 4, since validatePin decides.
        input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(4)});
        input.setHint("PIN (4 цифры)");

        new AlertDialog.Builder(this)
                .setTitle("Введите PIN")
                .setView(input)
                .setPositiveButton("Подтвердить", (d, w) -> {
                    // A null Editable becomes an empty string, and surrounding spaces are trimmed.
                    // Only the PIN length is logged, never the PIN itself.
                    String pin = input.getText() != null ? input.getText().toString().trim() : "";
                    boolean pinOk = new AttestationActiveSessionStorage(this).validatePin(pin);
                    Log.i(TAG_CERT, "pin validation result=" + (pinOk ? "success" : "fail") + " pinLen=" + pin.length());
                    if (!pinOk) {
                        Toast.makeText(this, "Неверный PIN", Toast.LENGTH_LONG).show();
                        // A standard AlertDialog button closes the dialog after its handler, so
                        // after a wrong PIN the user must start again from the certification
                        // button.
                        return;
                    }
                    Intent resume = AttestationResumeManager.resumeIntent(this);
                    // A null intent means the stored session cannot be restored, so everything is
                    // cleared and a fresh attestation starts instead.
                    if (resume == null) {
                        Log.i(TAG_CERT, "resume skipped reason=session invalid, offering restart");
                        Toast.makeText(this, "Не удалось восстановить сессию. Начните заново.", Toast.LENGTH_LONG).show();
                        clearActiveCertificationSession("resume_invalid");
                        startActivity(new Intent(this, KssAttestationAuthActivity.class));
                        return;
                    }
                    Log.i(TAG_CERT, "resume allowed -> starting target activity");
                    startActivity(resume);
                })
                .setNegativeButton("Отмена", (d, w) -> Log.i(TAG_CERT, "pin dialog cancelled"))
                .show();
    }

    /**
     * Clears the active session, the KSS draft, the resume manager's enqueued state and the
     * attestation auth preferences together, so a later canResume or draft check finds nothing
     * left over from the abandoned attempt.
     */
    private void clearActiveCertificationSession(String reason) {
        Log.i(TAG_CERT, "active certification session cleared reason=" + reason);
        new AttestationActiveSessionStorage(this).clear();
        new KssDraftStorage(this).clearDraft();
        AttestationResumeManager.clearEnqueued(this);
        KssAttestationAuthActivity.clearAuthPrefs(this);
    }
}
