/*
 * Turns one of the app's push messages into a payload, tells JavaScript it arrived, and posts it
 * as a notification. getNotificationPayload reads the message's data map, and the other two
 * methods each take that payload. sendReceivedEvent emits it to the running React context, if
 * there is one. showNotification posts it on a high-importance channel with a tap that opens
 * MainActivity on the payload's link.
 */
package fit.cure.android.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.firebase.messaging.RemoteMessage;

import fit.cure.android.MainActivity;

import java.util.Map;

/**
 * The app's own push messages: reads their payload, reports their receipt to the JavaScript side
 * and shows them as notifications whose tap opens MainActivity with the payload's link.
 */
public class CurefitNotificationManager {

    /**
     * On API 26 and later, the builder's channel id must match the channel created in
     * showNotification, or the notification is not shown.
     */
    private static final String CHANNEL_ID = "curefit_notifications";
    private static final String CHANNEL_NAME = "Cure.fit";
    private static final String RECEIVED_EVENT = "notificationReceived";

    /**
     * A missing notificationId, body or link stays null in the payload; only the title gets a
     * fallback.
     */
    public static NotificationPayload getNotificationPayload(RemoteMessage remoteMessage, Context context) {
        Map<String, String> data = remoteMessage.getData();
        String title = data.get("title");
        if (title == null) {
            // Without a title of its own the notification shows the app's name.
            title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        return new NotificationPayload(data.get("notificationId"), title, data.get("body"), data.get("link"));
    }

    public static void sendReceivedEvent(Context context, NotificationPayload payload) {
        Context appContext = context.getApplicationContext();
        // Nothing is sent unless the application hosts React Native.
        if (!(appContext instanceof ReactApplication)) {
            return;
        }
        ReactContext reactContext = ((ReactApplication) appContext).getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext();
        // There is no current React context before the React instance has started. The event is
        // then dropped, not queued.
        if (reactContext == null) {
            return;
        }
        WritableMap event = Arguments.createMap();
        event.putString("notificationId", payload.notificationId);
        event.putString("title", payload.title);
        event.putString("body", payload.body);
        event.putString("link", payload.link);
        // JavaScript receives it as the notificationReceived event on DeviceEventEmitter, and
        // absent fields arrive as null.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(RECEIVED_EVENT, event);
    }

    public static void showNotification(Context context, NotificationPayload payload, int requestCode) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. Creating an existing channel again does not fail, so it
        // is done on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH));
        }
        // Without a link the intent has no data and simply opens MainActivity.
        Intent intent = new Intent(Intent.ACTION_VIEW, payload.link != null ? Uri.parse(payload.link) : null,
                context, MainActivity.class);
        // NEW_TASK is needed to start an activity from a context that is not an activity.
        // CLEAR_TOP brings an existing MainActivity forward instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // requestCode keeps pending intents apart: the same code reuses one pending intent, and
        // FLAG_UPDATE_CURRENT replaces its link. FLAG_IMMUTABLE is required from API 31.
        PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(payload.title)
                .setContentText(payload.body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(payload.body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .build();
        // requestCode is also the notification id, so posting twice with the same code replaces
        // the earlier notification.
        manager.notify(requestCode, notification);
    }
}
