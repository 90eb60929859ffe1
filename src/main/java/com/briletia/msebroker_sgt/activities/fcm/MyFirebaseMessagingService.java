/*
 * Receives Firebase Cloud Messaging events for the app. A new device token is saved to local
 * preferences. Each incoming data message is reduced to one line of text and posted as a
 * high-priority notification. onMessageReceived picks the text from the keys the data map holds
 * and passes it to showNotification. showNotification builds a notification whose tap opens
 * MainActivity, creates the channel on Android O and later, and posts it under an id that rises
 * past the static lastId.
 */
package com.briletia.msebroker_sgt.activities.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import app.utils.PreferenceStore;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.briletia.msebroker_sgt.activities.MainActivity;
import com.briletia.msebroker_sgt.activities.R;

import java.util.Date;
import java.util.Map;
import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /** The id of the last notification posted. */
    static int lastId;

    @Override
    public void onNewToken(String token) {
        System.out.println("FCM TOKEN " + token);
        //Store the token in the local storage
        PreferenceStore.getInstance(this).preferences.edit().putString("fcm_device_id", token).apply();

    }

    public final void showNotification(String message) {
        Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service context,
        // which has no task of its own.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT reuses a matching pending intent and refreshes its extras. Recent
        // Android versions require an explicit mutability flag such as FLAG_IMMUTABLE.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The later setChannelId call replaces the channel id given to this constructor, so the
        // notification goes to MACS_NOTIFY, the channel created below.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "HLB_NOTIFY")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message))
                .setContentText(message)
                .setChannelId("MACS_NOTIFY")
                .setAutoCancel(true)
                .setSound(notificationSound)
                .setDefaults(Notification.DEFAULT_ALL)
                .setVibrate(new long[]{1000, 1000, 1000})
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O on. Creating a channel that already exists keeps the
        // settings the user chose, so repeating this on each call is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("MACS_NOTIFY", "Channel human readable title", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{1000, 1000, 1000});
            notificationManager.createNotificationChannel(notificationChannel);
        }
        Random generator = new Random();
        // notification id from the current time in seconds, above the last one so that a second
        // notification within the same second does not replace the first
        int notificationId = Math.max((int) (new Date().getTime() / 1000 % (Integer.MAX_VALUE)), lastId + 1);
        // For example, at 5000 seconds with lastId already 5000, the id becomes 5001. The modulo
        // keeps the seconds count within int range before the cast.
        lastId = notificationId;
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Map<String, String> data = null;
        String message;

        // Nothing is posted unless the data map holds notification_type. Its value matters only
        // when it equals Announcement, whose text is just the anntitle.
        if (remoteMessage.getData() != null) {
            data = remoteMessage.getData();
            if (data.get("notification_type") != null) {
                String type = data.get("notification_type").toString();
                if (type.equals("Announcement")) {
                    String title = data.get("anntitle").toString();
                    String detail = data.get("anndetail").toString();
                    String id = data.get("annid").toString();
                    String ann_time = data.get("anndatetime").toString();
                    message = title;
                    showNotification(message);
                }

                // This chain runs after the Announcement check, not instead of it, so one message
                // can post two notifications. Tests that need more keys come first: a message with
                // stockcode, stockname and targetprice would also pass the IPO test below. For
                // example, stockcode A, stockname B, matchedqty 100 and matchedprice 1.20 give "A
                // - B Matched Quantity 100 Price 1.20".
                if (data.get("matchedqty")!=null  && data.get("stockname")!=null && data.get("stockcode")!=null && data.get("matchedprice")!=null){
                    message = data.get("stockcode").toString()  + " - " +  data.get("stockname").toString() + " Matched Quantity " + data.get("matchedqty").toString() + " Price " + data.get("matchedprice").toString();
                    showNotification(message);
                }else if (data.get("stockcode")!=null  && data.get("stockname")!=null && data.get("targetprice")!=null){
                    message = "ALERT! " + data.get("stockcode").toString() + " " + data.get("stockname").toString() + " has hit MYR " + data.get("targetprice").toString();
                    showNotification(message);
                } else
                    if (data.get("entitlement")!=null  && data.get("stockname")!=null && data.get("newstitle")!=null){
                    message = data.get("entitlement").toString() + " " + data.get("stockname").toString() + " " + data.get("newstitle").toString();
                    showNotification(message);
                    }else if (data.get("stockname")!=null && data.get("stockcode")!=null){
                        message = "New IPO : " + data.get("stockcode").toString() + " - " + data.get("stockname").toString();
                        showNotification(message);
                    }else if (data.get("breakingnewsstatement")!=null){
                        message = data.get("breakingnewsstatement").toString();
                        showNotification(message);
                    }else if (data.get("newstitle")!=null){
                        message = data.get("newstitle").toString();
                        showNotification(message);
                    }

            }
        }
    }
}
