/*
 * Handles incoming Firebase Cloud Messaging data messages and token refreshes. onMessageReceived
 * turns a data payload carrying title, content, contentType and url into a notification on the
 * default channel; tapping it opens MainActivity with the url and contentType values as extras.
 * Messages without a data payload, or missing any of the four keys, show nothing. onNewToken saves
 * each refreshed token to shared preferences under the same key SplashActivity writes at startup.
 */
package com.velsanor.gongcha.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.velsanor.gongcha.Logger;
import com.velsanor.gongcha.MainActivity;
import com.velsanor.gongcha.R;
import com.velsanor.gongcha.SharedPrefData;
import com.velsanor.gongcha.SystemApiHelper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class GongchaFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onCreate() {
        Logger.debug("GongchaFirebaseMessagingService created.....");
        super.onCreate();
    }

    //FCM 서버로 부터 푸시 메시지가 도착할 때 BroadCast receive 메소드
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Guards against a null message or sender before the payload is read.
        if (remoteMessage != null && remoteMessage.getFrom() != null) {
            // Check if message contains a data payload.
            if (remoteMessage.getData().size() > 0) {
                Logger.debug("From: " + remoteMessage.getFrom());
                Logger.debug("Message data payload: " + remoteMessage.getData());

                Map<String, String> messageData = remoteMessage.getData();

                // A payload missing any of the four keys is dropped without a notification.
                // Present but empty values still pass, and an empty title is handled below.
                if (!messageData.containsKey("title")
                        || !messageData.containsKey("content")
                        || !messageData.containsKey("contentType")
                        || !messageData.containsKey("url")) {
                    return;
                }

                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("isFromFCM", true);
                intent.putExtra("url", messageData.get("url"));
                intent.putExtra("contentType", messageData.get("contentType"));

                // SINGLE_TOP delivers the intent to an existing MainActivity at the top of the
                // stack instead of creating a new instance. The PendingIntent below uses request
                // code 0 and the same target each time, so all messages share one PendingIntent
                // whose extras come from the latest message.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // From API 31 the mutability flag must be stated explicitly. UPDATE_CURRENT puts this
                // message's extras in place of an earlier message's.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

                String channelId = getString(R.string.default_notification_channel_id);
                Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                // An empty title falls back to a fixed default title. On API 26 and up, the
                // channel's own settings take precedence over the sound and vibration set on this
                // builder.
                NotificationCompat.Builder notificationBuilder =
                        new NotificationCompat.Builder(this, channelId)
                                .setSmallIcon(R.mipmap.ic_launcher_round) //푸시 왼쪽 상단에 표시할 아이콘
                                .setContentTitle(messageData.get("title").isEmpty() ? "공차" : messageData.get("title"))
                                .setContentText(messageData.get("content"))
                                .setAutoCancel(true)    //클릭시 자동으로 푸시 닫음
                                .setSound(defaultSoundUri)  //소리 설정
                                .setVibrate(new long[]{100L,100L})
                                .setContentIntent(pendingIntent);  //푸시 클릭 시 intent 설정

                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                // createNotificationChannel with an id that already exists does not change that
                // channel's importance, so calling it for every message keeps the channel as first
                // created.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The user-visible name of the channel.
                    CharSequence channelName = "Channel human readable title";
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel notificationChannel = SystemApiHelper.createChannel(channelId, channelName, importance);

                    notificationManager.createNotificationChannel(notificationChannel);
                }

                // 푸시 생성
                notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        // Writes to the same "fcm_token" key as SplashActivity, so whichever path saw a token last
        // decides the stored value.
        Logger.debug("NEW Token : " + token);
        SharedPrefData.putString(this, "fcm_token", token);
        super.onNewToken(token);
    }
}
