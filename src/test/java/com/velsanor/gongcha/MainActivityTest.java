/*
 * Robolectric tests of MainActivity through MainScreen, whose Page shadow records every
 * javascript: URL. Each test checks what the page was told by looking for exact script strings.
 * Permissions, the last known GPS fix and sensors are set on the shadows before the screen is
 * built, because onResume reads them.
 */
package com.velsanor.gongcha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainScreen.Page.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    /**
     * A GPS fix at the given coordinates, stamped with the current time.
     */
    private static Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void homePageGetsTokenLocationAndVersion() {
        SharedPrefData.putString(app, "fcm_token", "token-1");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Becomes the cached fix that onResume hands to the fragment before any update.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(37.5, 127.0));
        MainScreen screen = new MainScreen();
        assertEquals("https://app.example", screen.web.getUrl());
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.view_loading).getVisibility());

        // Plays the home page finishing. The test expects the stored token, the fix as
        // {'lat':37.5,'lng':127.0} and version 1041 as '1.0.41' to be pushed to the page, and the
        // loading view hidden.
        screen.homeLoaded();

        assertTrue(screen.page.scripts.contains("onDeviceToken(\"token-1\");"));
        assertTrue(screen.page.scripts.contains("didUpdateLocation({'lat':37.5,'lng':127.0});"));
        assertTrue(screen.page.scripts.contains("setVersion('1.0.41');"));
        assertEquals(View.GONE, screen.activity.findViewById(R.id.view_loading).getVisibility());
    }

    @Test
    public void backStepsBackThenAsksToExit() {
        MainScreen screen = new MainScreen();
        screen.homeLoaded();
        // Two in-site link taps go through the fragment's client, which the test expects to load
        // them into the shadow's history.
        screen.page.getWebViewClient().shouldOverrideUrlLoading(screen.web, "https://app.example/menu");
        screen.page.getWebViewClient().shouldOverrideUrlLoading(screen.web, "https://app.example/menu/1");

        screen.activity.onBackPressed();
        assertEquals("https://app.example/menu", screen.web.getUrl());

        // The test expects this second back, now on the menu page, to show the exit question; its
        // positive button finishes the activity once the looper runs.
        screen.activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("종료하시겠습니까?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.activity.isFinishing());
    }

    @Test
    public void pushTapOpensPageInRunningApp() {
        MainScreen screen = new MainScreen();
        screen.homeLoaded();

        screen.controller.newIntent(new Intent(app, MainActivity.class)
                .putExtra("isFromFCM", true).putExtra("url", "https://app.example/event/7"));
        // Runs the openPage call that openPushPage posted.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(screen.page.scripts.contains("setOpenPage('https://app.example/event/7');"));
    }

    @Test
    public void shakeOnHomePage() {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer must exist before MainScreen resumes the activity, or getDefaultSensor
        // in onResume finds none.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        MainScreen screen = new MainScreen();
        screen.homeLoaded();

        shadowOf((SensorManager) screen.activity.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{30f, 5f, 9.8f}).build());

        assertTrue(screen.page.scripts.contains("onShakePhone();"));
    }

    @Test
    public void locationFixReachesBridge() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainScreen screen = new MainScreen();
        assertEquals("", screen.app.getLocation());

        // The fix goes to the listener registered in onResume; idling delivers it, and the bridge
        // then reports it in the same lat/lng form.
        shadowOf(locations).simulateLocation(fix(37.25, 127.5));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("{'lat':37.25,'lng':127.5}", screen.app.getLocation());
    }
}
