/* Stand-in for Twilio Video (a server and native code): rooms live in this process. */
package com.twilio.video;

import java.util.List;

public class StatsReport {
    private final List<LocalAudioTrackStats> localAudioTrackStats;
    private final List<LocalVideoTrackStats> localVideoTrackStats;

    StatsReport(List<LocalAudioTrackStats> localAudioTrackStats, List<LocalVideoTrackStats> localVideoTrackStats) {
        this.localAudioTrackStats = localAudioTrackStats;
        this.localVideoTrackStats = localVideoTrackStats;
    }

    public List<LocalAudioTrackStats> getLocalAudioTrackStats() {
        return localAudioTrackStats;
    }

    public List<LocalVideoTrackStats> getLocalVideoTrackStats() {
        return localVideoTrackStats;
    }
}
