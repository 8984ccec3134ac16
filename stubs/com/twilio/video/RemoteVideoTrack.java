/* Stand-in for Twilio Video (a server and native code): rooms live in this process. */
package com.twilio.video;

/** Another participant's video track as subscribed here. */
public class RemoteVideoTrack extends VideoTrack {
    final LocalVideoTrack source;

    RemoteVideoTrack(LocalVideoTrack source) {
        this.source = source;
    }

    public String getSid() {
        return source.sid;
    }

    @Override
    public boolean isEnabled() {
        return source.isEnabled();
    }
}
