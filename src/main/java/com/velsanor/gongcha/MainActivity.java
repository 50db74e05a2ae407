/*
 * Puts WebFragment into R.id.container and forwards platform events to it: GPS fixes, shakes read
 * from the accelerometer, and the URL of a tapped push message. That URL arrives either in the
 * launch intent or through onNewIntent while the app runs. Listeners are registered in onResume
 * and removed in onPause, so the fragment gets fixes and shakes only while this activity is in
 * front. The back key goes to the listener the fragment installed, if there is one.
 */
package com.velsanor.gongcha;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.velsanor.gongcha.web.WebFragment;

/**
 * Hosts WebFragment. It hands the back key to the fragment, passes location fixes and shakes on
 * to it, and opens the page of a tapped push message.
 */
public class MainActivity extends AppCompatActivity implements LocationListener, SensorEventListener {

    /**
     * Installed through setOnKeyBackPressedListener; while one is set, onBackPressed calls only it
     * and never the default back handling.
     */
    public interface OnKeyBackPressedListener {
        void onBack();
    }

    /**
     * In multiples of gravity; a stronger jolt counts as a shake, at most one a second.
     */
    private static final float SHAKE_G = 2.7f;

    private OnKeyBackPressedListener onKeyBackPressedListener;
    private WebFragment webFragment;
    private Location currentLocation;
    private LocationManager locationManager;
    private SensorManager sensorManager;
    /**
     * Wall-clock ms of the last reported shake; because it starts at 0, the first strong jolt
     * always passes the one-second gap.
     */
    private long lastShake;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        webFragment = WebFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.container, webFragment).commit();
        openPushPage(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent lets later getIntent calls see this push's extras instead of the
        // launch intent's.
        setIntent(intent);
        openPushPage(intent);
    }

    /**
     * Opens the page of a tapped push message once the window shows; while the home page still
     * loads, openPage keeps it for then.
     */
    private void openPushPage(final Intent intent) {
        // Intents without the isFromFCM flag, such as a plain launch, open nothing extra; a
        // missing url extra is passed on as null.
        if (intent.getBooleanExtra("isFromFCM", false)) {
            getWindow().getDecorView().post(() -> webFragment.openPage(intent.getStringExtra("url")));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Handing over the cached fix first gives the page a position before the first update
            // from requestLocationUpdates arrives.
            Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last != null) {
                onLocationChanged(last);
            }
            // Asks for fixes at most every 1000 ms with no minimum distance; without the
            // permission no location is used at all, but shakes are still registered below.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        }
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registrations in onResume, so no fixes or sensor events arrive while the
        // activity is paused.
        locationManager.removeUpdates(this);
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onBackPressed() {
        if (onKeyBackPressedListener != null) {
            onKeyBackPressedListener.onBack();
        } else {
            super.onBackPressed();
        }
    }

    public void setOnKeyBackPressedListener(OnKeyBackPressedListener listener) {
        onKeyBackPressedListener = listener;
    }

    public Location getCurrentLocation() {
        return currentLocation;
    }

    @Override
    public void onLocationChanged(Location location) {
        currentLocation = location;
        webFragment.setLocation(location);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        // Total acceleration in units of gravity; e.g. values 30, 5 and 9.8 give sqrt(900 + 25 +
        // 96.04) ≈ 31.95 m/s², about 3.26 g, which is above 2.7.
        double g = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
        long now = System.currentTimeMillis();
        // The gap must exceed 1000 ms, so a jolt exactly one second after the last shake is
        // ignored.
        if (g > SHAKE_G && now - lastShake > 1000) {
            lastShake = now;
            webFragment.onShakePhone();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
