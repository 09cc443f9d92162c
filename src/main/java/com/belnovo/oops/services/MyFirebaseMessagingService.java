/*
 * Turns each incoming Firebase Cloud Messaging message into a system notification.
 * onMessageReceived reads the title and body, builds a notification with a random id and, on
 * Android 8.0 and later, attaches it to a channel that setupChannels registers on every call. The
 * two methods share the notificationManager field. isAppIsInBackground separately reports whether
 * any foreground process belongs to this app.
 */
package com.belnovo.oops.services;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.belnovo.oops.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();

    private NotificationManager notificationManager;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e(TAG, "onMessageReceived firebase messaging service");

        // These defaults stay for data-only messages, which have no notification part; a
        // notification part without a title or body yields null here instead.
        String title = "Oops";
        String message = "";
        if (remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
            message = remoteMessage.getNotification().getBody();
        }

        // nextInt(99998) returns 0 to 99997, so ids run from 1 to 99998. Distinct ids make each
        // message a new entry rather than a replacement, though two equal draws would still
        // overwrite one another.
        int notifyId = new Random().nextInt(99998) + 1;
        Bitmap largeIcon = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_stat_ic_notification);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setPriority(4)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setLargeIcon(largeIcon)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true);
        // Must be assigned before setupChannels runs, because that method creates the channel
        // through this field.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Android 8.0 and later do not show notifications without a valid channel, so the
            // channel id is attached only on those versions.
            String NOTIFICATION_CHANNEL_ID = setupChannels();
            mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
        }
        Notification mNotification = mBuilder.build();
        mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        if (null != notificationManager)
            notificationManager.notify(notifyId, mNotification);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private String setupChannels() {
        CharSequence adminChannelName = "Oops";
        String adminChannelDescription = "Proceed notification";
        String NOTIFICATION_CHANNEL_ID = "Oops_Notification";
        NotificationChannel adminChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, adminChannelName, NotificationManager.IMPORTANCE_HIGH);
        adminChannel.setDescription(adminChannelDescription);
        adminChannel.enableLights(true);
        adminChannel.setLightColor(Color.GREEN);
        adminChannel.enableVibration(true);

        if (null != notificationManager) {
            notificationManager.createNotificationChannel(adminChannel);
        }

        return NOTIFICATION_CHANNEL_ID;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "run firebase messaging service");
    }

    /**
     * Starts from true and flips to false only on a positive match, so a missing ActivityManager
     * or a null process list both report background.
     */
    public boolean isAppIsInBackground(Context context) {
        boolean isInBackground = true;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            // From API 21 on, the foreground importance of running processes decides; older
            // versions compare the package of the top activity in the most recent task.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT_WATCH) {
                List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
                if (runningProcesses == null) {
                    isInBackground = true;
                } else {
                    for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                        if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                            // A process can host several packages, so each name in pkgList is
                            // compared with this app's package.
                            for (String activeProcess : processInfo.pkgList) {
                                if (activeProcess.equals(context.getPackageName())) {
                                    isInBackground = false;
                                }
                            }
                        }
                    }
                }

            } else {
                List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
                ComponentName componentInfo = taskInfo.get(0).topActivity;
                if (componentInfo.getPackageName().equals(context.getPackageName())) {
                    isInBackground = false;
                }
            }
        }
        return isInBackground;
    }
}
