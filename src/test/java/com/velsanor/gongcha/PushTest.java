/*
 * Feeds data messages straight to GongchaFirebaseMessagingService's callbacks. It checks what
 * reaches the notification shadow and, through MainScreen, the page. The tests expect a message
 * without a url to post nothing, and a later message to replace the notification of an earlier
 * one.
 */
package com.velsanor.gongcha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velsanor.gongcha.fcm.GongchaFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainScreen.Page.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Created fresh for each test, since JUnit makes a new PushTest instance per test.
     */
    private final GongchaFirebaseMessagingService service = Robolectric.setupService(GongchaFirebaseMessagingService.class);

    /** A data message as Firebase delivers it; a null value leaves its key out. */
    private static RemoteMessage message(String title, String url) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "/topics/gongcha_event");
        bundle.putString("title", title);
        bundle.putString("content", "신메뉴가 나왔어요");
        bundle.putString("contentType", "event");
        if (url != null) {
            bundle.putString("url", url);
        }
        return new RemoteMessage(bundle);
    }

    /**
     * Fails unless exactly one notification is showing, then returns it.
     */
    private Notification posted() {
        assertEquals(1, shadowOf(notifications).size());
        return shadowOf(notifications).getAllNotifications().get(0);
    }

    @Test
    public void dataMessagePostsNotification() {
        service.onMessageReceived(message("이벤트", "https://app.example/event/1"));
        Notification notification = posted();
        assertEquals(app.getString(R.string.default_notification_channel_id), notification.getChannelId());
        assertEquals("이벤트", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("신메뉴가 나왔어요", notification.extras.getString(Notification.EXTRA_TEXT));

        // An empty title is expected to fall back to the title asserted below; still only one
        // notification shows, so this one replaced the first.
        service.onMessageReceived(message("", "https://app.example/event/1"));
        assertEquals("공차", posted().extras.getString(Notification.EXTRA_TITLE));

        // Clearing first makes the zero count below depend only on the message without a url.
        notifications.cancelAll();
        service.onMessageReceived(message("이벤트", null));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void tapOpensLatestMessagesPage() {
        service.onMessageReceived(message("첫째", "https://app.example/event/1"));
        // Two messages leave one notification, and its tap intent must carry the second url.
        service.onMessageReceived(message("둘째", "https://app.example/event/2"));
        Intent tap = shadowOf(posted().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("isFromFCM", false));

        // Launching MainActivity with the saved tap intent, the page is expected to be told to
        // open the second event once home loads.
        MainScreen screen = new MainScreen(tap);
        screen.homeLoaded();

        assertTrue(screen.page.scripts.contains("setOpenPage('https://app.example/event/2');"));
    }

    @Test
    public void newTokenReachesBridge() {
        // The token the service stores is what the bridge of a freshly built screen returns.
        service.onNewToken("token-2");
        assertEquals("token-2", new MainScreen().app.getToken());
    }
}
