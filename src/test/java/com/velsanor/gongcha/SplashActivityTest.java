/*
 * Runs SplashActivity against an UpdateServer whose latest version decides the outcome. 1041 means
 * no update for this 1041 app, 1042 forces the prompt, and a closed server makes the check fail.
 * Each test points APIClient at the server through the gongcha.api property before the splash is
 * built. It then polls the main looper until the splash starts its next activity.
 */
package com.velsanor.gongcha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.velsanor.gongcha.ui.UpdateFragment;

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
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /** Runs the main looper until found answers, for up to ten seconds. */
    static <T> T waitFor(Supplier<T> found) throws InterruptedException {
        T value = found.get();
        // 200 rounds of a 50 ms sleep give the ten seconds. Each round also runs up to 100 ms of
        // looper tasks, so Retrofit answers posted to the main thread get delivered.
        for (int i = 0; i < 200 && value == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            value = found.get();
        }
        return value;
    }

    private static String nextStarted(SplashActivity splash) throws InterruptedException {
        // If nothing starts within the wait, waitFor returns null and getComponent throws, failing
        // the test.
        return waitFor(() -> shadowOf(splash).getNextStartedActivity()).getComponent().getClassName();
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private SplashActivity launch(String api) {
        System.setProperty("gongcha.api", api);
        // Both permissions are granted up front, so the splash does not stop to ask for them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    @Test
    public void launchEndsInMainActivity() throws Exception {
        try (UpdateServer server = new UpdateServer(1041)) {
            SharedPrefData.putBoolean(app, "is_push", false);
            SplashActivity splash = launch(server.url());

            assertEquals(MainActivity.class.getName(), nextStarted(splash));
            assertTrue(splash.isFinishing());
            assertEquals(1, server.checks);
        }
    }

    @Test
    public void rootedPhoneIsBlocked() throws Exception {
        try (UpdateServer server = new UpdateServer(1041)) {
            // Build tags containing test-keys make the phone look rooted here. The splash must
            // then toast, wait about two seconds, finish, and never contact the server.
            ShadowBuild.setTags("test-keys");
            SplashActivity splash = launch(server.url());

            assertEquals("루팅이 감지되어 앱을 종료합니다.", ShadowToast.getTextOfLatestToast());
            assertFalse(splash.isFinishing());
            // Advances the paused looper two seconds so the delayed finish runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertTrue(splash.isFinishing());
            assertNull(shadowOf(splash).getNextStartedActivity());
            assertEquals(0, server.checks);
        }
    }

    @Test
    public void forcedUpdateOpensStoreThenMainActivity() throws Exception {
        try (UpdateServer server = new UpdateServer(1042)) {
            SplashActivity splash = launch(server.url());
            UpdateFragment prompt = waitFor(() -> (UpdateFragment) splash.getFragmentManager().findFragmentByTag("Update"));

            // Pressing the button starts the store view first; MainActivity is expected to follow
            // once the prompt dismisses.
            prompt.getView().findViewById(R.id.btn_update).performClick();

            Intent store = shadowOf(splash).getNextStartedActivity();
            assertEquals("market://details?id=com.velsanor.gongcha", store.getDataString());
            assertEquals(MainActivity.class.getName(), nextStarted(splash));
        }
    }

    @Test
    public void failedUpdateCheckGoesStraightOn() throws Exception {
        String closed;
        try (UpdateServer server = new UpdateServer(1042)) {
            // The URL of a server that is already closed, so the update call fails to connect.
            closed = server.url();
        }
        SplashActivity splash = launch(closed);

        assertEquals(MainActivity.class.getName(), nextStarted(splash));
        assertNull(splash.getFragmentManager().findFragmentByTag("Update"));
    }
}
