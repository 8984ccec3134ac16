/* Stand-in for React Native (host program; its bridge needs Android-only native libraries). */
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
