/*
 * Holds one process-wide OkHttp and Retrofit stack for the LK API. buildClient reads the base URL
 * and the access token once and bakes the token into an interceptor, so the client must be rebuilt
 * with refreshBaseUrl or logout after either one changes; getApi returns the proxy from the latest
 * build. Interceptors run in this order: the simulator block, debug header logging, header
 * injection, and then 401 handling. The 401 handler clears the stored token and notifies listeners
 * through LkLogoutNotifier.
 */
package com.syvador.velograph_ii.lk;

import android.content.Context;

import com.syvador.velograph_ii.ConnectionSourceFactory;
import com.syvador.velograph_ii.lk.api.LkApi;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Клиент API личного кабинета: базовый URL из настроек, заголовки Authorization и X-Api-Version.
 */
public final class LkClient {

    /**
     * The field is volatile so that double-checked locking lets other threads see a fully
     * constructed instance.
     */
    private static volatile LkClient instance;
    private static final Object lock = new Object();

    private final Context appContext;
    private final LkTokenStorage tokenStorage;
    private LkApi api;
    private String baseUrl;
    private OkHttpClient okHttpClient;

    public static LkClient getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    // The application context is stored so the singleton does not keep an activity
                    // alive; contexts passed on later calls are ignored.
                    instance = new LkClient(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private LkClient(Context context) {
        this.appContext = context.getApplicationContext();
        this.tokenStorage = new LkTokenStorage(appContext);
        this.baseUrl = LkConfig.getBaseUrl(appContext);
        buildClient();
    }

    private void buildClient() {
        String url = baseUrl != null && !baseUrl.isEmpty() ? baseUrl : "http://localhost:3001";
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        // The token is captured at build time. A token saved later is not sent until the client is
        // rebuilt, which is why login calls refreshBaseUrl after saving it.
        final String token = tokenStorage.getAccessToken();

        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS);

        // В симуляторной сборке запрещаем любой исходящий трафик к ЛК.
        builder.addInterceptor(chain -> {
            // The check runs on every request, so in a simulator build every call fails with this
            // IOException and reaches the caller's onFailure.
            if (ConnectionSourceFactory.IsSimulatorBuild()) {
                throw new IOException("simulator build: LK egress disabled");
            }
            return chain.proceed(chain.request());
        });

        // Логирование только в debug (заголовки, без тела)
        if ((appContext.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.HEADERS);
            logging.redactHeader("Authorization");
            builder.addInterceptor(logging);
        }
        builder.addInterceptor(chain -> {
            Request request = chain.request();
            Request.Builder newReq = request.newBuilder()
                    .header("X-Api-Version", "mobile-lk-1");
            // With no token, only the version header is added; header() replaces any value already
            // set on the request.
            if (token != null && !token.isEmpty()) {
                newReq.header("Authorization", "Bearer " + token);
            }
            return chain.proceed(newReq.build());
        });

        builder.addInterceptor(chain -> {
            Request request = chain.request();
            Response response = chain.proceed(request);
            // The 401 response is still returned to the caller. The stored token is cleared, but
            // the client is not rebuilt, so the captured token stays in this interceptor until the
            // next rebuild.
            if (response.code() == 401) {
                tokenStorage.clear();
                LkLogoutNotifier.notifyLogout();
            }
            return response;
        });

        okHttpClient = builder.build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(url + "/")
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        this.api = retrofit.create(LkApi.class);
    }

    /** Вызвать после изменения lk_base_url в настройках, чтобы клиент пересобрался с новым адресом. */
    public void refreshBaseUrl() {
        this.baseUrl = LkConfig.getBaseUrl(appContext);
        buildClient();
    }

    public LkApi getApi() {
        return api;
    }

    public LkTokenStorage getTokenStorage() {
        return tokenStorage;
    }

    /**
     * This reads the storage, not the token captured by the current client, so the two can differ
     * until a rebuild.
     */
    public boolean hasToken() {
        String t = tokenStorage.getAccessToken();
        return t != null && !t.isEmpty();
    }

    /** Выход: очистить токен и перестроить клиент без заголовка Authorization. */
    public void logout() {
        // The token is cleared before the rebuild so that buildClient captures no token and stops
        // sending Authorization.
        tokenStorage.clear();
        buildClient();
    }
}
