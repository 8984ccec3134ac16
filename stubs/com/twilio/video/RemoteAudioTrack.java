/* Stand-in for Twilio Video (a server and native code): rooms live in this process. */
package com.twilio.video;

/** Another participant's audio track as subscribed here. */
public class RemoteAudioTrack {
    final LocalAudioTrack source;

    RemoteAudioTrack(LocalAudioTrack source) {
        this.source = source;
    }

    public boolean isEnabled() {
        return source.isEnabled();
    }
}
