/* Stand-in for React Native Firebase (its native part needs Firebase and Google Play services). */
package io.invertase.firebase.messaging;

import android.content.Context;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/** Hands each message and new token to the JavaScript side, when the app runs. */
public class ReactNativeFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        WritableMap data = Arguments.createMap();
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            data.putString(entry.getKey(), entry.getValue());
        }
        // Only the data map goes into the event, while React Native Firebase's message also
        // carries fields such as messageId, from and notification.
        WritableMap message = Arguments.createMap();
        message.putMap("data", data);
        emit(getApplicationContext(), "messaging_message_received", message);
    }

    @Override
    public void onNewToken(String token) {
        WritableMap event = Arguments.createMap();
        event.putString("token", token);
        emit(getApplicationContext(), "messaging_token_refresh", event);
    }

    private static void emit(Context appContext, String eventName, Object data) {
        if (!(appContext instanceof ReactApplication)) {
            return;
        }
        ReactContext reactContext = ((ReactApplication) appContext).getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext();
        if (reactContext != null) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, data);
        }
    }
}
