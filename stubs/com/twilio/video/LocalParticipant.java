/* Stand-in for Twilio Video (a server and native code): rooms live in this process. */
package com.twilio.video;

import androidx.annotation.NonNull;

public class LocalParticipant implements Participant {
    public interface Listener {
        void onAudioTrackPublished(@NonNull LocalParticipant localParticipant, @NonNull LocalAudioTrackPublication localAudioTrackPublication);

        void onAudioTrackPublicationFailed(@NonNull LocalParticipant localParticipant, @NonNull LocalAudioTrack localAudioTrack, @NonNull TwilioException twilioException);

        void onVideoTrackPublished(@NonNull LocalParticipant localParticipant, @NonNull LocalVideoTrackPublication localVideoTrackPublication);

        void onVideoTrackPublicationFailed(@NonNull LocalParticipant localParticipant, @NonNull LocalVideoTrack localVideoTrack, @NonNull TwilioException twilioException);

        void onDataTrackPublished(@NonNull LocalParticipant localParticipant, @NonNull LocalDataTrackPublication localDataTrackPublication);

        void onDataTrackPublicationFailed(@NonNull LocalParticipant localParticipant, @NonNull LocalDataTrack localDataTrack, @NonNull TwilioException twilioException);

        void onNetworkQualityLevelChanged(@NonNull LocalParticipant localParticipant, @NonNull NetworkQualityLevel networkQualityLevel);
    }

    private static int trackCount;

    private final String identity;
    final ConnectOptions options;
    private Listener listener;
    private NetworkQualityLevel networkQualityLevel = NetworkQualityLevel.NETWORK_QUALITY_LEVEL_UNKNOWN;

    LocalParticipant(String identity, ConnectOptions options) {
        this.identity = identity;
        this.options = options;
    }

    @Override
    public String getIdentity() {
        return identity;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public NetworkQualityLevel getNetworkQualityLevel() {
        return networkQualityLevel;
    }

    /** A new level is reported only when network quality was enabled on connect. */
    void setNetworkQualityLevel(NetworkQualityLevel level) {
        if (!options.networkQualityEnabled || level == networkQualityLevel) {
            return;
        }
        networkQualityLevel = level;
        Video.post(() -> {
            if (listener != null) {
                listener.onNetworkQualityLevelChanged(this, level);
            }
        });
    }

    /** Each track gets a sid and starts sending. */
    void publish() {
        for (LocalAudioTrack track : options.audioTracks) {
            // Sids here are "MT" plus a process-wide count, so one audio and then one video track
            // get MT1 and MT2, unlike the 34-character sids Twilio's server assigns.
            track.sid = "MT" + (++trackCount);
            track.packets.sending(true);
            if (listener != null) {
                listener.onAudioTrackPublished(this, new LocalAudioTrackPublication(track.sid, track));
            }
        }
        for (LocalVideoTrack track : options.videoTracks) {
            track.sid = "MT" + (++trackCount);
            track.packets.sending(true);
            if (listener != null) {
                listener.onVideoTrackPublished(this, new LocalVideoTrackPublication(track.sid, track));
            }
        }
    }

    void unpublish() {
        for (LocalAudioTrack track : options.audioTracks) {
            track.packets.sending(false);
        }
        for (LocalVideoTrack track : options.videoTracks) {
            track.packets.sending(false);
        }
    }
}
