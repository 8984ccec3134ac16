/* Stand-in for Google Cast (it needs a Cast device). */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/** A connection to one device, with the device's media player; it ends for good. */
public class CastSession {
    private final CastDevice mCastDevice;
    private final RemoteMediaClient mRemoteMediaClient;
    private boolean mConnected;

    CastSession(CastDevice castDevice) {
        mCastDevice = castDevice;
        mRemoteMediaClient = new RemoteMediaClient(this);
    }

    public CastDevice getCastDevice() {
        return mCastDevice;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return mRemoteMediaClient;
    }

    public boolean isConnected() {
        return mConnected;
    }

    void setConnected(boolean connected) {
        mConnected = connected;
    }

    /** A message on a namespace reaches the device while the session is connected. */
    public PendingResult<Status> sendMessage(String namespace, String message) {
        return new PendingResult<>(new Status(mConnected ? CastStatusCodes.SUCCESS : CastStatusCodes.NETWORK_ERROR));
    }
}
