/* Stand-in for Twilio Video (a server and native code): rooms live in this process. */
package com.twilio.video;

public class RemoteVideoTrackPublication {
    private final String trackSid;
    private final RemoteVideoTrack remoteVideoTrack;

    RemoteVideoTrackPublication(String trackSid, RemoteVideoTrack remoteVideoTrack) {
        this.trackSid = trackSid;
        this.remoteVideoTrack = remoteVideoTrack;
    }

    public String getTrackSid() {
        return trackSid;
    }

    public RemoteVideoTrack getRemoteVideoTrack() {
        return remoteVideoTrack;
    }
}
