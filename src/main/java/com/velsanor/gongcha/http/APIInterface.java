/*
 * A Retrofit endpoint for the update check: a POST to update, resolved against the Retrofit base
 * URL, with the JSON object serialized as the body.
 */
package com.velsanor.gongcha.http;

import com.velsanor.gongcha.http.response.DefaultResponse;
import com.velsanor.gongcha.http.response.Update;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface APIInterface {

    /**
     * Posts {osInfo, version}; the answer says whether that version must update.
     */
    @POST("update")
    Call<DefaultResponse<Update>> update(@Body JsonObject params);
}
