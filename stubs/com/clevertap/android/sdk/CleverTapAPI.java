/* Stand-in for the CleverTap SDK (a messaging and ad service). */
package com.clevertap.android.sdk;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tells CleverTap's messages (their keys start with "wzrk_") from others and posts them as plain
 * notifications; the app's instance keeps the events and the FCM token it is given.
 */
public class CleverTapAPI {
    private static final String CHANNEL_ID = "clevertap";
    private static CleverTapAPI sDefaultInstance;

    private final Context mContext;
    private final Map<String, List<Map<String, Object>>> mEvents = new HashMap<>();
    private String mFcmRegistrationId;

    private CleverTapAPI(Context context) {
        mContext = context;
    }

    public static synchronized CleverTapAPI getDefaultInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (sDefaultInstance == null || sDefaultInstance.mContext != appContext) {
            sDefaultInstance = new CleverTapAPI(appContext);
        }
        return sDefaultInstance;
    }

    public static NotificationInfo getNotificationInfo(Bundle extras) {
        boolean fromCleverTap = false;
        if (extras != null) {
            for (String key : extras.keySet()) {
                fromCleverTap |= key.startsWith("wzrk_");
            }
        }
        return new NotificationInfo(fromCleverTap);
    }

    /** Posts the message's title ("nt") and text ("nm"); a tap opens the app with the message. */
    public static void createNotification(Context context, Bundle extras) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "CleverTap", NotificationManager.IMPORTANCE_DEFAULT));
        }
        int id = (int) System.currentTimeMillis();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(extras.getString("nt"))
                .setContentText(extras.getString("nm"))
                .setAutoCancel(true);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            launch.putExtras(extras);
            builder.setContentIntent(PendingIntent.getActivity(context, id, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(id, builder.build());
    }

    /**
     * Events are only kept in memory for this instance in this stub, unlike CleverTap, which
     * queues them for upload to its servers.
     */
    public void pushEvent(String eventName, Map<String, Object> eventActions) {
        List<Map<String, Object>> events = mEvents.get(eventName);
        if (events == null) {
            events = new ArrayList<>();
            mEvents.put(eventName, events);
        }
        events.add(new HashMap<>(eventActions));
    }

    /** The details of each event of that name pushed so far, in order. */
    public List<Map<String, Object>> getEventDetails(String eventName) {
        List<Map<String, Object>> events = mEvents.get(eventName);
        return events != null ? events : new ArrayList<>();
    }

    /**
     * The token is only stored on this instance in this stub, while CleverTap sends it to its
     * servers; passing register as false clears it here.
     */
    public void pushFcmRegistrationId(String fcmId, boolean register) {
        mFcmRegistrationId = register ? fcmId : null;
    }

    public String getFcmRegistrationId() {
        return mFcmRegistrationId;
    }
}
