/* Stand-in for React Native (host program; its bridge needs Android-only native libraries). */
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
