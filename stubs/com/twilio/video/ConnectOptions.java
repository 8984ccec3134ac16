/* Stand-in for Twilio Video (a server and native code): rooms live in this process. */
package com.twilio.video;

import java.util.Collections;
import java.util.List;

public class ConnectOptions {
    final String accessToken;
    final String roomName;
    final boolean networkQualityEnabled;
    final List<LocalAudioTrack> audioTracks;
    final List<LocalVideoTrack> videoTracks;

    private ConnectOptions(Builder builder) {
        accessToken = builder.accessToken;
        roomName = builder.roomName;
        networkQualityEnabled = builder.networkQualityEnabled;
        audioTracks = builder.audioTracks;
        videoTracks = builder.videoTracks;
    }

    public static class Builder {
        private final String accessToken;
        private String roomName;
        private boolean networkQualityEnabled;
        private NetworkQualityConfiguration networkQualityConfiguration;
        private String region;
        private List<LocalAudioTrack> audioTracks = Collections.emptyList();
        private List<LocalVideoTrack> videoTracks = Collections.emptyList();

        public Builder(String accessToken) {
            this.accessToken = accessToken;
        }

        public Builder roomName(String roomName) {
            this.roomName = roomName;
            return this;
        }

        public Builder enableNetworkQuality(boolean enable) {
            this.networkQualityEnabled = enable;
            return this;
        }

        /**
         * This stub keeps the configuration only in the builder and never passes it to
         * ConnectOptions, so verbosity has no effect, unlike Twilio Video, where it sets how much
         * network quality detail participants report.
         */
        public Builder networkQualityConfiguration(NetworkQualityConfiguration networkQualityConfiguration) {
            this.networkQualityConfiguration = networkQualityConfiguration;
            return this;
        }

        /** Every room is in this process, so the region changes nothing. */
        public Builder region(String region) {
            this.region = region;
            return this;
        }

        public Builder audioTracks(List<LocalAudioTrack> audioTracks) {
            this.audioTracks = audioTracks;
            return this;
        }

        public Builder videoTracks(List<LocalVideoTrack> videoTracks) {
            this.videoTracks = videoTracks;
            return this;
        }

        public ConnectOptions build() {
            return new ConnectOptions(this);
        }
    }
}
