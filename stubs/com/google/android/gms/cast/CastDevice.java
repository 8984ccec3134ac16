/* Stand-in for Google Cast (it needs a Cast device). */
package com.google.android.gms.cast;

/** A receiver device, known by the name people see in the Cast dialog. */
public class CastDevice {
    private final String mFriendlyName;

    public CastDevice(String friendlyName) {
        mFriendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }
}
