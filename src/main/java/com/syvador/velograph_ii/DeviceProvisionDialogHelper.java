/*
 * Builds, in code, a dialog that binds the device to an organization by a join code. show lays out
 * the form, and the Connect click checks the input and runs ProvisionClient.provision on a worker
 * thread. The result is posted back to the main thread for handleResult. On success, applyToken
 * saves the token only when WeldInspectionDraftStorage holds no pending attempt; otherwise it
 * queues that attempt for upload and asks the user either to wait or, through confirmOverride, to
 * discard the draft first. setBusy and showStatus share the Connect button, spinner and status
 * line across these steps.
 */
package com.syvador.velograph_ii;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public final class DeviceProvisionDialogHelper {
  private static final String TAG = "DEVICE_PROVISION";

  private DeviceProvisionDialogHelper() {}

  /**
   * Returns at once for a null activity. The device serial is read once here and captured by the
   * click handler. A serial that cannot be read still shows the dialog, with a placeholder in the
   * text, and only blocks the Connect click.
   */
  public static void show(final Activity activity) {
    if (activity == null) {
      return;
    }

    DeviceInfoProvider deviceInfoProvider = new DeviceInfoProvider(activity);
    final String deviceSerialNumber = deviceInfoProvider.getSerialNumber();

    int padding = dp(activity, 20);
    LinearLayout container = new LinearLayout(activity);
    container.setOrientation(LinearLayout.VERTICAL);
    container.setPadding(padding, padding, padding, dp(activity, 8));

    TextView descriptionView = new TextView(activity);
    descriptionView.setTextColor(0xFF000000);
    descriptionView.setText(
            "Введите код подключения, полученный в организации. "
                    + "Заводской номер прибора: "
                    + (TextUtils.isEmpty(deviceSerialNumber) ? "не определён" : deviceSerialNumber)
                    + ".");
    container.addView(descriptionView);

    final EditText codeInput = new EditText(activity);
    codeInput.setHint("Код подключения");
    codeInput.setTextColor(0xFF000000);
    codeInput.setHintTextColor(0xFF888888);
    codeInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
    codeInput.setSingleLine(true);
    LinearLayout.LayoutParams codeInputLp =
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
    codeInputLp.topMargin = dp(activity, 12);
    codeInput.setLayoutParams(codeInputLp);
    container.addView(codeInput);

    final TextView statusView = new TextView(activity);
    statusView.setTextColor(0xFF444444);
    LinearLayout.LayoutParams statusLp =
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
    statusLp.topMargin = dp(activity, 8);
    statusView.setLayoutParams(statusLp);
    statusView.setVisibility(View.GONE);
    container.addView(statusView);

    final ProgressBar progress = new ProgressBar(activity);
    LinearLayout.LayoutParams progressLp =
            new LinearLayout.LayoutParams(dp(activity, 32), dp(activity, 32));
    progressLp.topMargin = dp(activity, 8);
    progressLp.gravity = Gravity.CENTER_HORIZONTAL;
    progress.setLayoutParams(progressLp);
    progress.setVisibility(View.GONE);
    container.addView(progress);

    // The positive button gets a null listener here and its real listener is set after show().
    // AlertDialog creates its buttons only on show, so getButton returns null before then. A
    // listener set directly on the button also keeps the dialog from closing on click, so errors
    // can be shown in place.
    final AlertDialog dialog =
            new AlertDialog.Builder(activity, R.style.KssDialogTheme)
                    .setTitle(R.string.s_device_provision_title)
                    .setView(container)
                    .setPositiveButton(R.string.s_device_provision_connect, null)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setCancelable(true)
                    .create();

    dialog.show();

    final Button connectBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    // The handler is bound to the main looper so the worker's result is delivered on the UI
    // thread, where the dialog's views may be touched.
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    connectBtn.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                if (TextUtils.isEmpty(deviceSerialNumber)) {
                  Toast.makeText(activity, "Не удалось определить заводской номер прибора",
                          Toast.LENGTH_LONG).show();
                  return;
                }

                // The input is trimmed, so a code of only spaces counts as empty and gets an
                // inline error instead of being sent to the server.
                String joinCode = codeInput.getText() != null
                        ? codeInput.getText().toString().trim() : "";
                if (TextUtils.isEmpty(joinCode)) {
                  codeInput.setError("Введите код подключения");
                  codeInput.requestFocus();
                  return;
                }

                // Disabling Connect before starting the thread keeps a second tap from launching a
                // parallel provision request while one is running.
                setBusy(connectBtn, progress, statusView, true);

                Thread worker = new Thread(
                        new Runnable() {
                          @Override
                          public void run() {
                            // This runs on the worker thread and blocks it until the call returns;
                            // the application context is passed rather than the activity.
                            final ProvisionClient.Result result =
                                    ProvisionClient.provision(activity.getApplicationContext(),
                                            joinCode, deviceSerialNumber);
                            mainHandler.post(
                                    new Runnable() {
                                      @Override
                                      public void run() {
                                        // The result is dropped if the activity is finishing or
                                        // destroyed or the dialog is no longer showing, because
                                        // the views and dialogs that handleResult touches belong
                                        // to them.
                                        if (!isAlive(activity, dialog)) {
                                          return;
                                        }
                                        handleResult(activity, dialog, connectBtn, progress, statusView,
                                                result);
                                      }
                                    });
                          }
                        },
                        "device-provision");
                worker.start();
              }
            });
  }

  /**
   * Re-enables Connect and hides the spinner first, so every outcome leaves the dialog ready for
   * another try. Each failure code replaces the "Подключение..." text with its own message, while
   * SUCCESS hands the token to applyToken, which decides whether the dialog closes.
   */
  private static void handleResult(final Activity activity, final AlertDialog dialog,
                                   Button connectBtn, ProgressBar progress, TextView statusView,
                                   ProvisionClient.Result result) {
    setBusy(connectBtn, progress, statusView, false);

    switch (result.code) {
      case SUCCESS:
        applyToken(activity, dialog, statusView, result.token);
        break;
      case UNAUTHORIZED:
        showStatus(statusView, "Неверный или просроченный код");
        break;
      case RATE_LIMITED:
        showStatus(statusView, "Слишком много попыток, повторите позже");
        break;
      case NETWORK_ERROR:
        showStatus(statusView, "Нет связи с сервером");
        break;
      // Any code not matched above gets the generic retry message.
      default:
        showStatus(statusView, "Не удалось подключить прибор. Повторите позже");
        break;
    }
  }

  /**
   * The new token is saved only when no weld-draft attempt id is stored. A stored id marks a
   * result not yet uploaded under the previous binding, so the token change is held back.
   */
  private static void applyToken(final Activity activity, final AlertDialog dialog,
                                 final TextView statusView, final String token) {
    Context appCtx = activity.getApplicationContext();

    String stalePending = new WeldInspectionDraftStorage(appCtx).loadAttemptId();
    if (stalePending == null) {
      new DeviceTokenStorage(appCtx).saveToken(token);
      Toast.makeText(activity, "Прибор подключён к организации", Toast.LENGTH_LONG).show();
      dialog.dismiss();
      Log.i(TAG, "Привязка сохранена (буфер был пуст)");
      return;
    }

    Log.w(TAG, "Есть невыгруженный weld-черновик - смена привязки отложена (fail-closed)");
    // In the pending case the attempt is queued for upload and the token is not stored. The
    // provisioning dialog stays open beneath this prompt, and the user must press Connect again
    // after the upload or choose to discard.
    WeldUploadScheduler.enqueue(appCtx, stalePending);
    new AlertDialog.Builder(activity, R.style.KssDialogTheme)
            .setTitle("Есть невыгруженный результат")
            .setMessage(
                    "На приборе есть невыгруженный результат контроля под прежней привязкой. "
                            + "Идёт выгрузка. Повторите подключение через минуту.\n\n"
                            + "Если выгрузить не удаётся (например, прежняя привязка уже отозвана), "
                            + "можно подключиться, ОТБРОСИВ невыгруженные данные - они будут "
                            + "БЕЗВОЗВРАТНО потеряны.")
            .setNegativeButton("Подождать выгрузку",
                    new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface d, int which) {
                        showStatus(statusView,
                                "Идёт выгрузка прежнего результата. Повторите через минуту.");
                      }
                    })
            .setPositiveButton("Отбросить и подключить",
                    new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface d, int which) {
                        confirmOverride(activity, dialog, statusView, token);
                      }
                    })
            .setCancelable(true)
            .show();
  }

  /**
   * A second confirmation is required before data is lost. On accept, the draft is cleared before
   * the new token is saved, and only then is the provisioning dialog closed; cancelling leaves the
   * draft, the old token and the dialog unchanged.
   */
  private static void confirmOverride(final Activity activity, final AlertDialog dialog,
                                      final TextView statusView, final String token) {
    new AlertDialog.Builder(activity, R.style.KssDialogTheme)
            .setTitle("Удалить невыгруженные данные?")
            .setMessage(
                    "Невыгруженный результат контроля будет УДАЛЁН без отправки и "
                            + "восстановить его будет нельзя. Продолжить подключение к новой "
                            + "организации?")
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton("Удалить и подключить",
                    new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface d, int which) {
                        Context ctx = activity.getApplicationContext();
                        new WeldInspectionDraftStorage(ctx).clearDraft();
                        new DeviceTokenStorage(ctx).saveToken(token);
                        Toast.makeText(activity, "Прибор подключён к организации",
                                Toast.LENGTH_LONG).show();
                        Log.w(TAG, "Override: невыгруженный буфер отброшен, привязка сменена");
                        dialog.dismiss();
                      }
                    })
            .setCancelable(true)
            .show();
  }

  /**
   * Each view is null-checked. Going busy shows the status line with a connecting message. Going
   * idle only hides the spinner and leaves the status text for showStatus to overwrite.
   */
  private static void setBusy(Button connectBtn, ProgressBar progress, TextView statusView,
                              boolean busy) {
    if (connectBtn != null) {
      connectBtn.setEnabled(!busy);
    }
    if (progress != null) {
      progress.setVisibility(busy ? View.VISIBLE : View.GONE);
    }
    if (busy && statusView != null) {
      statusView.setVisibility(View.VISIBLE);
      statusView.setText("Подключение...");
    }
  }

  private static void showStatus(TextView statusView, String text) {
    if (statusView == null) {
      return;
    }
    statusView.setVisibility(View.VISIBLE);
    statusView.setText(text);
  }

  /**
   * isDestroyed is checked along with isFinishing because a posted result may arrive after the
   * activity is already gone.
   */
  private static boolean isAlive(Activity activity, AlertDialog dialog) {
    if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
      return false;
    }
    return dialog != null && dialog.isShowing();
  }

  /**
   * Converts density-independent pixels to pixels for the current screen, rounding to the nearest
   * pixel: 20 dp at density 2.625 gives 52.5, which Math.round makes 53.
   */
  private static int dp(Context ctx, int v) {
    float d = ctx.getResources().getDisplayMetrics().density;
    return Math.round(v * d);
  }
}
