/*
 * Signs the user in to LK: doLogin validates the email and password, rebuilds the shared LkClient
 * to pick up the current base URL, and sends the login request asynchronously. The callback checks
 * the HTTP status, the body, the ok flag, the data and the token in that order. A successful
 * response stores the token and modules, rebuilds the client so the token is sent, and opens the
 * task list. Every failure path re-enables the button and shows the message both inline and as a
 * toast.
 */
package com.syvador.velograph_ii.lk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.syvador.velograph_ii.R;
import com.syvador.velograph_ii.lk.api.ApiResponse;
import com.syvador.velograph_ii.lk.api.LoginData;
import com.syvador.velograph_ii.lk.api.LoginRequest;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Экран входа в ЛК: email и пароль. Показывает ошибки (сеть, 401, неверные данные).
 */
public class LkLoginActivity extends Activity {

    private TextInputEditText editEmail;
    private TextInputEditText editPassword;
    private Button buttonLogin;
    private View progress;
    private TextView textError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lk_login);

        editEmail = findViewById(R.id.edit_email);
        editPassword = findViewById(R.id.edit_password);
        textError = findViewById(R.id.text_lk_error);
        buttonLogin = findViewById(R.id.button_login);

        // The form header is optional; the null checks let the layout leave it out.
        View header = findViewById(R.id.include_form_header);
        if (header != null) {
            TextView title = header.findViewById(R.id.form_title);
            if (title != null) title.setText(R.string.lk_login_title);
            View back = header.findViewById(R.id.button_back);
            if (back != null) {
                back.setOnClickListener(v -> finish());
            }
        }

        buttonLogin.setOnClickListener(v -> doLogin());
    }

    private void doLogin() {
        // The email is trimmed but the password is not, so leading or trailing spaces in a
        // password are kept.
        String email = editEmail != null ? editEmail.getText().toString().trim() : "";
        String password = editPassword != null ? editPassword.getText().toString() : "";

        // Any earlier error is cleared before a new attempt so a stale message is not shown.
        if (textError != null) {
            textError.setVisibility(View.GONE);
            textError.setText("");
        }

        if (TextUtils.isEmpty(email)) {
            showError("Введите email");
            return;
        }
        if (TextUtils.isEmpty(password)) {
            showError("Введите пароль");
            return;
        }

        // The button is disabled to block duplicate submissions while a request is in flight; each
        // exit path below enables it again.
        buttonLogin.setEnabled(false);

        LkClient client = LkClient.getInstance(this);
        // The client is rebuilt before the request so it uses the current lk_base_url. The check
        // below rejects only null, because buildClient itself falls back to localhost.
        client.refreshBaseUrl();
        if (LkConfig.getBaseUrl(this) == null) {
            showError("Не задан lk_base_url в настройках");
            buttonLogin.setEnabled(true);
            return;
        }

        LoginRequest body = new LoginRequest(email, password);
        client.getApi().login(body).enqueue(new Callback<ApiResponse<LoginData>>() {
            @Override
            public void onResponse(Call<ApiResponse<LoginData>> call, Response<ApiResponse<LoginData>> response) {
                // runOnUiThread keeps the view updates on the main thread whichever thread
                // delivers the callback.
                runOnUiThread(() -> {
                    buttonLogin.setEnabled(true);
                    // A 401 gets a credentials message, and any other non-2xx response shows its
                    // code, for example "Ошибка входа: 500". A 401 also goes through LkClient's
                    // interceptor, which clears the token and notifies logout listeners.
                    if (!response.isSuccessful()) {
                        String msg = "Ошибка входа: " + (response.code() == 401 ? "неверный email или пароль" : response.code());
                        showError(msg);
                        return;
                    }
                    ApiResponse<LoginData> body = response.body();
                    if (body == null) {
                        showError("Пустой ответ сервера");
                        return;
                    }
                    // The server can report failure inside a 2xx response; its error text is
                    // shown, or a generic message if that text is empty.
                    if (!body.ok) {
                        String err = body.error != null && !body.error.isEmpty() ? body.error : "Ошибка входа";
                        showError(err);
                        return;
                    }
                    if (body.data == null) {
                        showError("Нет данных в ответе");
                        return;
                    }
                    String token = body.data.accessToken;
                    if (token == null || token.isEmpty()) {
                        showError("Нет токена в ответе");
                        return;
                    }
                    // The order matters. The token is saved, then the notifier is reset so the
                    // next 401 notifies again, then the client is rebuilt so its interceptor
                    // captures the new token; without the rebuild, later requests would go out
                    // without Authorization.
                    client.getTokenStorage().saveAccessToken(token);
                    client.getTokenStorage().saveModules(body.data.modules);
                    LkLogoutNotifier.resetLoggedOut();
                    client.refreshBaseUrl();
                    // finish() removes the login screen, so Back from the task list does not
                    // return to it.
                    startActivity(new Intent(LkLoginActivity.this, LkTasksActivity.class));
                    finish();
                });
            }

            @Override
            public void onFailure(Call<ApiResponse<LoginData>> call, Throwable t) {
                runOnUiThread(() -> {
                    buttonLogin.setEnabled(true);
                    // The throwable's message is shown, for example the simulator-build
                    // IOException text, or "unknown" when it has no message.
                    String msg = "Ошибка сети: " + (t.getMessage() != null ? t.getMessage() : "unknown");
                    showError(msg);
                });
            }
        });
    }

    private void showError(String message) {
        if (textError != null) {
            textError.setText(message);
            textError.setVisibility(View.VISIBLE);
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
