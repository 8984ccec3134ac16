/* Stand-in for Twilio Video (a server and native code): rooms live in this process. */
package com.twilio.video;

public class LocalAudioTrackStats {
    public final long packetsSent;
    public final int packetsLost;

    LocalAudioTrackStats(long packetsSent, int packetsLost) {
        this.packetsSent = packetsSent;
        this.packetsLost = packetsLost;
    }
}
