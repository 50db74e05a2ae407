/*
 * The cached instance is replaced whenever the property's value no longer equals the current base
 * URL as text. Setting a new address between launches therefore takes effect on the next getClient
 * call. Response bodies are parsed by Gson.
 */
package com.velsanor.gongcha.http;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One Retrofit on the API address: the system property gongcha.api where it is set, else the
 * app's server.
 */
public final class APIClient {

    private static Retrofit retrofit;

    public static Retrofit getClient() {
        String url = System.getProperty("gongcha.api", "https://app.example/");
        if (retrofit == null || !retrofit.baseUrl().toString().equals(url)) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(url)
                    .addConverterFactory(GsonConverterFactory.create())
                    // Answers reach the UI thread, as on a phone.
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build();
        }
        return retrofit;
    }
}
