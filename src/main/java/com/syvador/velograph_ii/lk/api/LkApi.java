/*
 * Retrofit endpoint declarations for login, task list, task detail and result upload; the relative
 * paths resolve against the Retrofit base URL, and each method returns a Call to execute or
 * enqueue.
 */
package com.syvador.velograph_ii.lk.api;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface LkApi {

    // --- Auth ---
    @POST("api/mobile/lk/auth/login")
    Call<ApiResponse<LoginData>> login(@Body LoginRequest body);

    // --- Tasks ---
    @GET("api/mobile/lk/tasks")
    Call<ApiResponse<List<LkTaskItem>>> getTasks();

    @GET("api/mobile/lk/tasks/{id}")
    Call<ApiResponse<LkTaskDetail>> getTaskDetail(@Path("id") String taskId);

    // --- Results ---
    @POST("api/mobile/lk/tasks/{id}/results")
    Call<Void> postTaskResults(@Path("id") String taskId, @Body PostResultsRequest body);
}
