/* Stand-in for Google Cast (it needs a Cast device). */
package com.google.android.gms.cast.framework;

public interface CastStateListener {
    void onCastStateChanged(int newState);
}
