/*
 * Request body for postTaskResults that wraps an already built JSON payload under the payloadJson
 * key.
 */
package com.syvador.velograph_ii.lk.api;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

public final class PostResultsRequest {
    @SerializedName("payloadJson") public JsonElement payloadJson;

    public PostResultsRequest(JsonElement payloadJson) {
        this.payloadJson = payloadJson;
    }
}
