/*
 * Handles Firebase Cloud Messaging events: a new token starts a push registration call, and each
 * message with a data payload becomes a system notification. handleDataMessage reads title, text,
 * url, uuid and id from the payload, sends a trackback when a uuid is present and passes the
 * values to showNotification. That method builds a MainActivity intent carrying the uuid and, when
 * given, the url as data, and posts on a high-importance channel; the notification's tag is the
 * url, so url and id together decide which earlier notification is replaced.
 */
package com.lorlazo.app.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zenrirex.web.ApiRequest.ResponseCallback;
import com.zenrirex.web.ApiRequest.ResponseHandler;
import com.lorlazo.app.MainActivity;
import com.lorlazo.app.web.SiteApi;
import com.lorlazo.app13467.R;

import app.util.ErrorLogger;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * A missing title falls back to the app name and missing text to an empty string; without a
     * NotificationManager nothing is posted.
     */
    private static void showNotification(Context context, int id, String title,String text, String path, String uuid) {
        NotificationManager mng = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent;
        if (mng==null) {
            return;
        }

        if (title==null) {
            title=context.getString(R.string.app_name);
        }

        if (text==null) {
            text="";
        }

        if (!TextUtils.isEmpty(path))  {
            Intent notificationIntent = new Intent(context, MainActivity.class);
            if (uuid!=null) {
                notificationIntent.putExtra("uuid",uuid);
            }
            // The path becomes the intent data for MainActivity to read; REORDER_TO_FRONT brings a
            // running MainActivity forward instead of starting another.
            notificationIntent.setData(Uri.parse(path));
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        } else {
            Intent notificationIntent = new Intent(context, MainActivity.class);

            if (uuid!=null) {
                notificationIntent.putExtra("uuid",uuid);
            }
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        }

        String channelId = "push_notifications";

        // Runs on every call from Android 8 on; creating a channel whose id already exists does
        // not reset its importance or behaviour.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            int importance= NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(channelId, "Push Notifications", importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            mChannel.setShowBadge(true);
            mChannel.enableLights(true);
            mChannel.enableVibration(false);

            mng.createNotificationChannel(mChannel);
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context,channelId);

        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setSmallIcon(R.drawable.ic_info);
        } else {
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        }
        mBuilder.setContentTitle(title);
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        mBuilder.setContentText(text);
        // The ticker shows the text when it is under 200 characters, otherwise the title.
        if (text.length()<200) {
            mBuilder.setTicker(text);
        } else {
            mBuilder.setTicker(title);
        }
        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(contentIntent);

        mBuilder.setDefaults(Notification.DEFAULT_ALL);
        Notification not=mBuilder.build();
        // With the default id 99, messages with different urls show side by side, while a repeat
        // of the same url and id replaces the earlier one.
        mng.notify(path, id,not);
    }

    /**
     * Starts the push registration request and ignores its response.
     */
    public static void registerToken(Context context, String refreshedToken) {
        SiteApi.registerPush(context).executeAsync(new ResponseCallback<ResponseHandler>() {
            @Override
            public void onResult(ResponseHandler response) {
            }
        });
    }

    public void handleDataMessage(Context context, Map<String,String> data) {
        if (data==null) {
            return;
        }
        ErrorLogger.debug("MyFirebaseMessagingService",data.toString());

        String title=data.get("title");
        String message=data.get("text");
        String url=data.get("url");
        String uuid=data.get("uuid");
        // 99 is kept when id is absent, null or not an integer; a parse failure is swallowed.
        int id=99;

        if (data.containsKey("id")) {
            try {
                String idText=data.get("id");
                if (idText!=null) {
                    id = Integer.valueOf(idText);
                }
            } catch (Exception e) {
            }
        }
        // Reports delivery only for messages carrying a uuid, without waiting for or handling the
        // response.
        if (uuid!=null) {
            SiteApi.sendPushTrackBack(context,uuid,null).executeAsync(null);
        }
        showNotification(context, id, title, message, url, uuid);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        ErrorLogger.debug("MyFirebaseMessagingService", "From: " + remoteMessage.getFrom());

        // Only messages with a data payload produce a notification here.
        if (remoteMessage.getData().size()>0) {
            ErrorLogger.debug("MyFirebaseMessagingService", "Message data payload: " + remoteMessage.getData());
            handleDataMessage(this, remoteMessage.getData());
        }
    }

    @Override
    public void onNewToken(@NonNull String s) {
        super.onNewToken(s);
        ErrorLogger.debug("MyFirebaseMessagingService", "Refreshed token: " + s);
        // Each refreshed token triggers a new registration call.
        registerToken(this,s);
    }

}
