/*
 * Publishes the running Application through a static accessor, which returns null until onCreate
 * has run. The Firebase call there happens before any activity starts.
 */
package com.velsanor.gongcha;

import android.app.Application;

import com.google.firebase.FirebaseApp;

/**
 * Sets up Firebase and names the site that the WebView shows.
 */
public class GongChaApplication extends Application {

    private static GongChaApplication instance;

    public static GongChaApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Returns the default app where Firebase's own provider has already made it.
        FirebaseApp.initializeApp(this);
    }

    public String getURL() {
        return "https://app.example";
    }
}
