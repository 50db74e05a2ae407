/*
 * Static wrappers around version-specific framework calls. Callers check the SDK level first: API
 * 23 for checkSelfPermission and API 26 for NotificationChannel.
 */
package com.velsanor.gongcha;

import android.app.NotificationChannel;

public final class SystemApiHelper {

    public static int checkSelfPermission(SplashActivity context, String perm) {
        return context.checkSelfPermission(perm);
    }

    public static NotificationChannel createChannel(String channelId, CharSequence channelName, int importance) {
        return new NotificationChannel(channelId, channelName, importance);
    }

    public static void requestPermissions(SplashActivity context, String[] perms, int initialRequest) {
        context.requestPermissions(perms, initialRequest);
    }
}
