/*
 * Routes each incoming Firebase message to one of three places. It copies the data map into a
 * Bundle. If CleverTap claims the message, CleverTap renders it and a delivery event is logged.
 * Otherwise a payload is built and its receipt recorded, then it is either shown as a system
 * notification while the app is in the background or handed to the React Native push handler while
 * in the foreground. Routing Exceptions are logged and swallowed, and the parent service gets the
 * message afterwards either way.
 */
package fit.cure.android.firebase;

import android.os.Bundle;
import android.util.Log;

import com.clevertap.android.sdk.CleverTapAPI;
import com.dieam.reactnativepushnotification.modules.RNReceivedMessageHandler;
import com.google.firebase.messaging.RemoteMessage;

import fit.cure.android.notification.CurefitNotificationManager;
import fit.cure.android.notification.NotificationPayload;

import io.invertase.firebase.common.SharedUtils;
import io.invertase.firebase.messaging.ReactNativeFirebaseMessagingService;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

public class FbMessagingService extends ReactNativeFirebaseMessagingService {

    private static final String TAG = "FSMessagingService";
    private RNReceivedMessageHandler mMessageReceivedHandler = new RNReceivedMessageHandler(this);

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Bundle extra = new Bundle();
        try {
            //Build ClevertapBundle
            for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()){
                extra.putString(entry.getKey(), entry.getValue());
            }
            // CleverTap decides from the copied key/value pairs alone, so the Bundle must be
            // filled before this check.
            if(CleverTapAPI.getNotificationInfo(extra).fromCleverTap) {
                CleverTapAPI.createNotification(this, extra);
                //Send push delivered event
                if(extra.containsKey("wzrk_id")) {
                    HashMap<String, Object> eventData = new HashMap<>();
                    eventData.put("utm_campaign", extra.getString("wzrk_id"));
                    eventData.put("utm_source", "PN");
                    // requireNonNull throws when no default CleverTap instance exists; the catch
                    // below absorbs it, so only the event is lost.
                    Objects.requireNonNull(CleverTapAPI.getDefaultInstance(getApplicationContext())).pushEvent("push_delivered", eventData);
                }
            } else {
                // Cure.fit Notification
                NotificationPayload notificationPayload = CurefitNotificationManager.getNotificationPayload(remoteMessage, this);
                CurefitNotificationManager.sendReceivedEvent(this, notificationPayload);

                // The foreground check picks the path: background shows a notification here,
                // foreground leaves display to the JS-side handler.
                boolean isForeground = SharedUtils.isAppInForeground(getApplicationContext());
                if (!isForeground) {
                    CurefitNotificationManager.showNotification(this, notificationPayload, getRequestCode());
                }
                else {
                    mMessageReceivedHandler.handleReceivedMessage(remoteMessage);
                }
            }

        } catch (Exception e){
            Log.e("CURE_FIT", "Error parsing FCM message", e);
        }
        super.onMessageReceived(remoteMessage);
    }
    private static int getRequestCode() {
        // nextInt(900000) yields 0..899999, so codes fall in 100..900099; they are random, not
        // unique.
        return new Random().nextInt(900000) + 100;
    }
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Unlike onMessageReceived, nothing here catches the exception requireNonNull throws when
        // CleverTap has no default instance.
        Objects.requireNonNull(CleverTapAPI.getDefaultInstance(getApplicationContext())).pushFcmRegistrationId(token,true);
    }

}
