/* Stand-in for Twilio Video (a server and native code): rooms live in this process. */
package com.twilio.video;

public class LocalVideoTrackPublication {
    private final String trackSid;
    private final LocalVideoTrack localVideoTrack;

    LocalVideoTrackPublication(String trackSid, LocalVideoTrack localVideoTrack) {
        this.trackSid = trackSid;
        this.localVideoTrack = localVideoTrack;
    }
}
