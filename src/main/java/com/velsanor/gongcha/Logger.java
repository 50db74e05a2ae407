/*
 * Static pass-throughs to android.util.Log at debug and error level. The second error form also
 * logs the throwable's stack trace.
 */
package com.velsanor.gongcha;

import android.util.Log;

/**
 * The app's log lines, under one tag. A null message is logged as "null".
 */
public final class Logger {

    private static final String TAG = "GongCha";

    public static void debug(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void error(String message, Throwable throwable) {
        Log.e(TAG, String.valueOf(message), throwable);
    }
}
