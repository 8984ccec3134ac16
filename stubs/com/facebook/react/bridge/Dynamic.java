/* Stand-in for React Native (host program; its bridge needs Android-only native libraries). */
package com.facebook.react.bridge;

/** A prop value of any type, as the host hands it to a view manager. */
public class Dynamic {
    private final Object mValue;

    public Dynamic(Object value) {
        mValue = value;
    }

    public boolean isNull() {
        return mValue == null;
    }

    public ReadableMap asMap() {
        return (ReadableMap) mValue;
    }
}
