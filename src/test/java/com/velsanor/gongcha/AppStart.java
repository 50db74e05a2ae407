/*
 * Drives the whole launch as a printed walk-through. The splash asks for permissions and the run
 * grants them. It then waits for either the update prompt or the next activity, builds
 * MainActivity from the intent the splash started, and reports the page the WebView loaded. Each
 * step is printed rather than asserted.
 */
package com.velsanor.gongcha;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import com.velsanor.gongcha.server.UpdateServer;
import com.velsanor.gongcha.ui.UpdateFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/**
 * The app's start, as a phone's launcher makes it, with Robolectric as the host:
 * mvn test -Dtest=AppStart [-Dlatest=VERSION]. The stand-in update server asks an update of
 * versions below VERSION (1041, the app's own, by default); above it the update prompt shows and
 * its button is pressed. Not a test: mvn test alone does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Integer.getInteger reads the latest system property; try-with-resources closes the
        // server once MainActivity has been checked.
        try (UpdateServer server = new UpdateServer(Integer.getInteger("latest", 1041))) {
            // Set before the splash is built, because APIClient reads this property each time a
            // client is asked for.
            System.setProperty("gongcha.api", server.url());
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            System.out.println("screen: SplashActivity");

            ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
            System.out.println("permissions asked: " + Arrays.toString(request.requestedPermissions) + ", granted");
            // Drops activities the splash started before the permission answer, so the wait below
            // only sees what follows it.
            shadowOf(splash).clearNextStartedActivities();
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            // Answers the request as the system would after the user allows everything: one
            // GRANTED entry per asked permission.
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);

            // Each poll first presses the prompt's button if it shows, which starts the store view
            // and consumes it. It then returns the next started activity, and a null return keeps
            // waitFor idling the looper.
            Intent next = SplashActivityTest.waitFor(() -> {
                UpdateFragment prompt = (UpdateFragment) splash.getFragmentManager().findFragmentByTag("Update");
                if (prompt != null && prompt.isShowing()) {
                    System.out.println("screen: UpdateFragment; its button pressed");
                    prompt.getView().findViewById(R.id.btn_update).performClick();
                    System.out.println("store page opened: " + shadowOf(splash).getNextStartedActivity().getDataString());
                }
                return shadowOf(splash).getNextStartedActivity();
            });
            System.out.println("update checks answered: " + server.checks + "; Splash finished: " + splash.isFinishing());

            Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            System.out.println("screen: " + main.getClass().getSimpleName());
            WebView web = main.findViewById(R.id.webView);
            System.out.println("WebView loaded: " + shadowOf(web).getLastLoadedUrl());
        }
    }
}
