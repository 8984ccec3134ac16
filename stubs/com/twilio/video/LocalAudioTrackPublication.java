/* Stand-in for Twilio Video (a server and native code): rooms live in this process. */
package com.twilio.video;

public class LocalAudioTrackPublication {
    private final String trackSid;
    private final LocalAudioTrack localAudioTrack;

    LocalAudioTrackPublication(String trackSid, LocalAudioTrack localAudioTrack) {
        this.trackSid = trackSid;
        this.localAudioTrack = localAudioTrack;
    }
}
