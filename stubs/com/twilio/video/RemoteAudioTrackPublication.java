/* Stand-in for Twilio Video (a server and native code): rooms live in this process. */
package com.twilio.video;

public class RemoteAudioTrackPublication {
    private final String trackSid;
    private final RemoteAudioTrack remoteAudioTrack;

    RemoteAudioTrackPublication(String trackSid, RemoteAudioTrack remoteAudioTrack) {
        this.trackSid = trackSid;
        this.remoteAudioTrack = remoteAudioTrack;
    }

    public String getTrackSid() {
        return trackSid;
    }

    public RemoteAudioTrack getRemoteAudioTrack() {
        return remoteAudioTrack;
    }
}
