/*
 * Feeds RemoteMessage data to FbMessagingService under Robolectric and checks three outcomes:
 * posted notifications, CleverTap bookkeeping and events sent to JS through JsSide. In these
 * tests, messages with wzrk_ keys are posted as CleverTap notifications. Other messages are posted
 * while the process reports a background importance and are handed to JS as
 * remoteNotificationReceived while it reports foreground. New FCM tokens go to both JS and
 * CleverTap.
 */
package fit.cure.android.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.clevertap.android.sdk.CleverTapAPI;
import com.facebook.react.bridge.ReadableMap;
import com.google.firebase.messaging.RemoteMessage;

import fit.cure.android.JsSide;
import fit.cure.android.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FbMessagingServiceTest {

    private Application app;
    private JsSide js;
    private FbMessagingService service;

    @Before
    public void start() {
        Robolectric.buildActivity(MainActivity.class).setup();
        app = RuntimeEnvironment.getApplication();
        js = new JsSide();
        service = Robolectric.buildService(FbMessagingService.class).create().get();
    }

    /**
     * Takes alternating keys and values; an odd count throws ArrayIndexOutOfBoundsException
     * because the last key has no value.
     */
    private static RemoteMessage message(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    /**
     * Makes the shadow ActivityManager report a single process, named after the app's package, at
     * the given importance; the tests use it to switch the service between posting a message and
     * handing it to JS.
     */
    private void appImportance(int importance) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = importance;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
    }

    /**
     * Reads every notification the shadow NotificationManager holds so far.
     */
    private List<Notification> posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void cleverTapMessagePostsItsNotificationAndPushDeliveredWhenItHasAnId() {
        // wzrk_id carries the campaign id and nt becomes the notification title.
        service.onMessageReceived(message("wzrk_id", "campaign_7", "nt", "Flash sale", "nm", "Half off cult pass"));
        assertEquals(1, posted().size());
        assertEquals("Flash sale", posted().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        List<Map<String, Object>> delivered = CleverTapAPI.getDefaultInstance(app).getEventDetails("push_delivered");
        // push_delivered is recorded with the campaign id as utm_campaign and PN as utm_source.
        assertEquals(Map.of("utm_campaign", "campaign_7", "utm_source", "PN"), delivered.get(0));

        // Without wzrk_id the message is still posted but adds no push_delivered entry.
        service.onMessageReceived(message("wzrk_pn", "true", "nt", "No campaign"));
        assertEquals(2, posted().size());
        assertEquals(1, delivered.size());
        // Neither CleverTap message raises notificationReceived, while both raise
        // messaging_message_received.
        assertTrue(js.events("notificationReceived").isEmpty());
        assertEquals(2, js.events("messaging_message_received").size());
    }

    @Test
    public void appMessageIsShownInTheBackgroundAndHandedToJsInTheForeground() {
        // A cached process counts as background, so the message is posted rather than sent to JS.
        appImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        service.onMessageReceived(message("notificationId", "n1", "title", "Class booked",
                "body", "HRX at 7 AM", "link", "curefit://classbooking?id=42"));
        assertEquals(1, posted().size());
        Notification notification = posted().get(0);
        assertEquals("Class booked", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("HRX at 7 AM", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification opens MainActivity with the link as the Intent data.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("curefit://classbooking?id=42", tap.getDataString());
        assertTrue(js.events("remoteNotificationReceived").isEmpty());

        // In the foreground the message is not posted, so the count stays 1, and JS gets
        // remoteNotificationReceived instead.
        appImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        service.onMessageReceived(message("notificationId", "n2", "body", "Your trainer is here"));
        assertEquals(1, posted().size());
        ReadableMap handled = (ReadableMap) js.events("remoteNotificationReceived").get(0);
        assertEquals("Your trainer is here", handled.getString("body"));

        // notificationReceived fires for app messages in both states; n2 had no title, so its
        // title falls back to Cure.fit.
        List<Object> received = js.events("notificationReceived");
        assertEquals("n1", ((ReadableMap) received.get(0)).getString("notificationId"));
        assertEquals("Cure.fit", ((ReadableMap) received.get(1)).getString("title"));
        assertEquals(2, js.events("messaging_message_received").size());
    }

    @Test
    public void newTokenReachesTheParentAndCleverTap() {
        // The token goes to JS as messaging_token_refresh and to CleverTap as its FCM registration
        // id.
        service.onNewToken("fcm-token-1");
        assertEquals("fcm-token-1", ((ReadableMap) js.events("messaging_token_refresh").get(0)).getString("token"));
        assertEquals("fcm-token-1", CleverTapAPI.getDefaultInstance(app).getFcmRegistrationId());
    }
}
