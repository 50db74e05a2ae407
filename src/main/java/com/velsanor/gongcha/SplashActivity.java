/*
 * Launch screen that decides whether and when the app moves on to MainActivity. onCreate first
 * checks for signs of root; if it finds any, it shows a toast and closes after two seconds.
 * Otherwise it starts an FCM token fetch, subscribes to or unsubscribes from the event topic
 * according to the saved push setting, and makes sure location and notification permissions are
 * settled. goNext then asks the server whether an upgrade is required. Every response or failure
 * of that call ends in goHome, either directly or once the update dialog is dismissed, and goHome
 * opens MainActivity after a short delay and finishes the splash.
 */
package com.velsanor.gongcha;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.velsanor.gongcha.http.APIClient;
import com.velsanor.gongcha.http.APIInterface;
import com.velsanor.gongcha.http.response.DefaultResponse;
import com.velsanor.gongcha.http.response.Update;
import com.velsanor.gongcha.ui.BasicDialogFragment;
import com.velsanor.gongcha.ui.UpdateFragment;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;

import java.io.File;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashActivity extends AppCompatActivity {

    /**
     * Created with the activity, so it is bound to the main thread's looper, and goHome's runnable
     * starts MainActivity on the UI thread.
     */
    Handler handler = new Handler(Looper.myLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // The root check runs first and returns early, so a rooted device never starts FCM work, a
        // permission prompt or the update call. finishDelay keeps the toast visible for 2000 ms
        // before the activity closes.
        if (checkRooting()) {
            Toast.makeText(getApplicationContext(), "루팅이 감지되어 앱을 종료합니다." , Toast.LENGTH_SHORT).show();
            finishDelay(2000);
            return;
        }

        // The token fetch is asynchronous and nothing below waits for it. A failed task is only
        // logged, and a null or empty token leaves any previously stored "fcm_token" value as it
        // was.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Logger.error("Fetching FCM registration token failed", task.getException());
                            return;
                        }
                        // Get new FCM registration token
                        String token = task.getResult();
                        Logger.debug("FCM Token : " + token);
                        if (token != null && !token.isEmpty()) {
                            SharedPrefData.putString(SplashActivity.this, "fcm_token", token);
                        }
                    }
                });

        // The push setting defaults to true when it was never saved, so a first launch subscribes
        // to the topic. Turning the setting off unsubscribes on the next launch, and the results
        // are only logged.
        if (SharedPrefData.getBoolean(this, "is_push", true)) {
            FirebaseMessaging.getInstance().subscribeToTopic("gongcha_event")
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (!task.isSuccessful()) {
                                Logger.debug("fail subscribe topic : gongcha_event");
                            } else {
                                Logger.debug("subscribe topic : gongcha_event");
                            }
                        }
                    });
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("gongcha_event")
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            Logger.debug("unsubscribe topic : gongcha_event");
                        }
                    });
        }

        // Runtime permissions don't exist below API 23, so older devices go straight to the update
        // check, and checkSelfPermission is only reached on API 23 and up.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            goNext();
        } else {
            if (checkPermission()) {
                goNext();
            } else {

                // Startup continues asynchronously in onRequestPermissionsResult, which matches on
                // INITIAL_REQUEST.
                requestPermissions(INITIAL_PERMS, INITIAL_REQUEST);
            }
        }
    }

    /**
     * The no-argument Handler uses the calling thread's looper, which is the main thread when
     * called from onCreate, so finish() runs there after the delay.
     */
    protected void finishDelay(int millis) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SplashActivity.this.finish();
            }
        }, millis);
    }

    /**
     * True when the app's ApplicationInfo has FLAG_DEBUGGABLE set, that is, when the installed
     * build is debuggable.
     */
    protected boolean checkDebugging() {
        return ((getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    /**
     * Three checks run in order and the first hit returns true: Build.TAGS containing "test-keys",
     * then any listed path existing, then the su exec. For example, a device with /sbin/su returns
     * at the second path without trying the exec.
     */
    protected boolean checkRooting() {
        boolean rootedDevice = false;
        int length = 0;
        String buildTags = null;

        int i = 0;

        // get buildTags
        buildTags = Build.TAGS;
        if (buildTags != null)
            rootedDevice = buildTags.contains("test-keys");
        if (!rootedDevice) {
            final String[] allpaths = new String[]{"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su",
                    "/system/xbin/su", "/system/usr/we-need-root/", "/data/local/xbin/su",
                    "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su",
                    "/su/bin/su", "/su/bin", "/system/xbin/daemonsu", "/system/bin/.ext/su",
                    "/system/xbin/mu", "/system/usr/su-backup", "/data/data/com.noshufou.android.su",
                    "/system/app/su.apk", "/system/bin/.ext", "/system/xbin/.ext"};
            length = allpaths.length;
            for (i = 0; i < length; i++) {
                String file_name = allpaths[i];
                // rootedDevice is overwritten on each pass, but a true value returns at once, so
                // it is false whenever the loop finishes.
                rootedDevice = new File(file_name).exists();
                if (rootedDevice) {
                    return rootedDevice;
                }
            }
            // A successful exec means an su binary could be started; the shell it started is ended
            // at once. Any exception counts as not rooted.
            try {
                Runtime.getRuntime().exec("su").destroy();
                rootedDevice = true;
            } catch (Exception e) {
                rootedDevice = false;
            }
        }

        return rootedDevice;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Zero animation resources suppress the transition as the splash leaves the screen,
        // matching the NO_ANIMATION flag set in goHome.
        overridePendingTransition(0, 0);
    }


    /**
     * checkPermission needs both of these granted; if either one is missing, the whole array is
     * requested again.
     */
    private static final String[] INITIAL_PERMS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS
    };

    /**
     * Request code echoed back to onRequestPermissionsResult, which ignores results carrying any
     * other code.
     */
    private static final int INITIAL_REQUEST = 1337;

    /**
     * Goes through SystemApiHelper, whose checkSelfPermission is an API 23 call; onCreate reaches
     * it only on those versions.
     */
    private boolean hasPermission(String perm) {
        return (PackageManager.PERMISSION_GRANTED == SystemApiHelper.checkSelfPermission(this,perm));
    }

    private boolean checkPermission() {
        return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) && hasPermission(Manifest.permission.POST_NOTIFICATIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // The result arrays are not read. Both branches call goNext, so the splash proceeds to the
        // update check whatever the user answered.
        if (requestCode == INITIAL_REQUEST) {
            if (checkPermission()) {
                goNext();
            } else {
                goNext();
            }
        }
    }

    private void goNext() {
        // Posts osInfo "ANDROID" and a fixed version number as JSON, and the server signals
        // success with code "0000". If the data's upgradeYn is "Y" in any case, the update dialog
        // is shown and goHome waits for its dismissal. Any other code, a null body, an exception
        // while reading it, or a network failure goes home directly.
        APIInterface api = APIClient.getClient().create(APIInterface.class);

        JsonObject jParams = new JsonObject();
        jParams.addProperty("osInfo", "ANDROID");
        jParams.addProperty("version", String.valueOf(1041));

        api.update(jParams).enqueue(new Callback<DefaultResponse<Update>>() {
            @Override
            public void onResponse(Call<DefaultResponse<Update>> call, Response<DefaultResponse<Update>> response) {
                try {
                    // Retrofit leaves body() null for non-2xx responses, so this check sends those
                    // straight home as well.
                    if (response.body() != null && response.body().getCode() != null && response.body().getCode().equals("0000")) {
                        if ("Y".equalsIgnoreCase(response.body().getData().getUpgradeYn())) {
                            UpdateFragment fragment = new UpdateFragment();
                            fragment.show(getFragmentManager(), "Update");
                            // The listener can be set after show() because it is only read when
                            // dismiss runs, which happens later on user action.
                            fragment.setOnDismissListener(new BasicDialogFragment.OnDismissListener() {
                                @Override
                                public void onDismiss() {
                                    goHome();
                                }
                            });
                        } else {
                            goHome();
                        }
                    } else {
                        goHome();
                    }
                } catch (Exception e) {
                    goHome();
                }
            }

            @Override
            public void onFailure(Call<DefaultResponse<Update>> call, Throwable t) {
                goHome();
            }
        });

    }

    private void goHome() {
        // finish() after startActivity removes the splash from the back stack, so Back from
        // MainActivity does not return here.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                SplashActivity.this.startActivity(intent);
                SplashActivity.this.finish();
            }
        }, 100);
    }
}
