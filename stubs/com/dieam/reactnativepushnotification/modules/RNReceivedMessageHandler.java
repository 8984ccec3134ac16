/* Stand-in for react-native-push-notification (served only from npm). */
package com.dieam.reactnativepushnotification.modules;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/** Hands a received message's data to the JavaScript handler, when the app runs. */
public class RNReceivedMessageHandler {
    private final FirebaseMessagingService mFirebaseMessagingService;

    public RNReceivedMessageHandler(FirebaseMessagingService service) {
        mFirebaseMessagingService = service;
    }

    public void handleReceivedMessage(RemoteMessage message) {
        if (!(mFirebaseMessagingService.getApplicationContext() instanceof ReactApplication)) {
            return;
        }
        ReactContext reactContext = ((ReactApplication) mFirebaseMessagingService.getApplicationContext())
                .getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        // With no React context, this stub drops the message. The library instead starts React and
        // hands the message on once it is ready.
        if (reactContext == null) {
            return;
        }
        WritableMap data = Arguments.createMap();
        for (Map.Entry<String, String> entry : message.getData().entrySet()) {
            data.putString(entry.getKey(), entry.getValue());
        }
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("remoteNotificationReceived", data);
    }
}
