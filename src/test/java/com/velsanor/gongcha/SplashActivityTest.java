package com.velsanor.gongcha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.velsanor.gongcha.server.UpdateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /** Runs the main looper until the activity starts another, for up to ten seconds. */
    static Intent nextStarted(android.app.Activity activity) throws InterruptedException {
        for (int i = 0; i < 200 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launchEndsInMainActivity() throws Exception {
        try (UpdateServer server = new UpdateServer(1041)) {
            System.setProperty("gongcha.api", server.url());
            Application app = RuntimeEnvironment.getApplication();
            SharedPrefData.putBoolean(app, "is_push", false);
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);

            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

            assertEquals(MainActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
            assertTrue(splash.isFinishing());
            assertEquals(1, server.checks);
        }
    }

    @Test
    public void rootedPhoneIsBlocked() throws Exception {
        try (UpdateServer server = new UpdateServer(1041)) {
            System.setProperty("gongcha.api", server.url());
            ShadowBuild.setTags("test-keys");

            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

            assertEquals("루팅이 감지되어 앱을 종료합니다.", ShadowToast.getTextOfLatestToast());
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertTrue(splash.isFinishing());
            assertNull(shadowOf(splash).getNextStartedActivity());
            assertEquals(0, server.checks);
        }
    }
}
