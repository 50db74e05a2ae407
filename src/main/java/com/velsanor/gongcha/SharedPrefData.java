/*
 * Static getters and setters over the private preferences file gongcha, looked up again on every
 * call. Writes go through apply, so a new value can be read at once while the disk write finishes
 * in the background.
 */
package com.velsanor.gongcha;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings (fcm_token, is_push, open_url), kept in one SharedPreferences file.
 */
public final class SharedPrefData {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("gongcha", Context.MODE_PRIVATE);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        // defValue comes back when the key was never written or has been removed.
        return prefs(context).getString(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
