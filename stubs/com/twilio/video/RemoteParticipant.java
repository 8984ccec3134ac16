/* Stand-in for Twilio Video (a server and native code): rooms live in this process. */
package com.twilio.video;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/** Another room member as one participant sees it: its published tracks are subscribed here. */
public class RemoteParticipant implements Participant {
    /**
     * In this stub the class itself never calls onAudioTrackSubscriptionFailed,
     * onVideoTrackSubscriptionFailed, any data track method or onNetworkQualityLevelChanged,
     * because the listener is private and no method here reaches them; in Twilio Video these do
     * arrive, for failed subscriptions, data tracks and network quality changes.
     */
    public interface Listener {
        void onAudioTrackPublished(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteAudioTrackPublication remoteAudioTrackPublication);

        void onAudioTrackUnpublished(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteAudioTrackPublication remoteAudioTrackPublication);

        void onAudioTrackSubscribed(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteAudioTrackPublication remoteAudioTrackPublication, @NonNull RemoteAudioTrack remoteAudioTrack);

        void onAudioTrackSubscriptionFailed(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteAudioTrackPublication remoteAudioTrackPublication, @NonNull TwilioException twilioException);

        void onAudioTrackUnsubscribed(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteAudioTrackPublication remoteAudioTrackPublication, @NonNull RemoteAudioTrack remoteAudioTrack);

        void onVideoTrackPublished(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteVideoTrackPublication remoteVideoTrackPublication);

        void onVideoTrackUnpublished(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteVideoTrackPublication remoteVideoTrackPublication);

        void onVideoTrackSubscribed(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteVideoTrackPublication remoteVideoTrackPublication, @NonNull RemoteVideoTrack remoteVideoTrack);

        void onVideoTrackSubscriptionFailed(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteVideoTrackPublication remoteVideoTrackPublication, @NonNull TwilioException twilioException);

        void onVideoTrackUnsubscribed(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteVideoTrackPublication remoteVideoTrackPublication, @NonNull RemoteVideoTrack remoteVideoTrack);

        void onDataTrackPublished(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteDataTrackPublication remoteDataTrackPublication);

        void onDataTrackUnpublished(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteDataTrackPublication remoteDataTrackPublication);

        void onDataTrackSubscribed(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteDataTrackPublication remoteDataTrackPublication, @NonNull RemoteDataTrack remoteDataTrack);

        void onDataTrackSubscriptionFailed(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteDataTrackPublication remoteDataTrackPublication, @NonNull TwilioException twilioException);

        void onDataTrackUnsubscribed(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteDataTrackPublication remoteDataTrackPublication, @NonNull RemoteDataTrack remoteDataTrack);

        void onAudioTrackEnabled(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteAudioTrackPublication remoteAudioTrackPublication);

        void onAudioTrackDisabled(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteAudioTrackPublication remoteAudioTrackPublication);

        void onVideoTrackEnabled(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteVideoTrackPublication remoteVideoTrackPublication);

        void onVideoTrackDisabled(@NonNull RemoteParticipant remoteParticipant, @NonNull RemoteVideoTrackPublication remoteVideoTrackPublication);

        void onNetworkQualityLevelChanged(@NonNull RemoteParticipant remoteParticipant, @NonNull NetworkQualityLevel networkQualityLevel);
    }

    final LocalParticipant source;
    private final List<RemoteAudioTrackPublication> audioPublications = new ArrayList<>();
    private final List<RemoteVideoTrackPublication> videoPublications = new ArrayList<>();
    private Listener listener;

    RemoteParticipant(LocalParticipant source) {
        this.source = source;
    }

    @Override
    public String getIdentity() {
        return source.getIdentity();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** The source's published tracks: published, then subscribed. */
    void subscribe() {
        for (LocalAudioTrack track : source.options.audioTracks) {
            RemoteAudioTrackPublication publication = new RemoteAudioTrackPublication(track.sid, new RemoteAudioTrack(track));
            audioPublications.add(publication);
            if (listener != null) {
                listener.onAudioTrackPublished(this, publication);
                listener.onAudioTrackSubscribed(this, publication, publication.getRemoteAudioTrack());
            }
        }
        for (LocalVideoTrack track : source.options.videoTracks) {
            RemoteVideoTrackPublication publication = new RemoteVideoTrackPublication(track.sid, new RemoteVideoTrack(track));
            videoPublications.add(publication);
            if (listener != null) {
                listener.onVideoTrackPublished(this, publication);
                listener.onVideoTrackSubscribed(this, publication, publication.getRemoteVideoTrack());
            }
        }
    }

    void unsubscribe() {
        if (listener != null) {
            for (RemoteAudioTrackPublication publication : audioPublications) {
                listener.onAudioTrackUnsubscribed(this, publication, publication.getRemoteAudioTrack());
                listener.onAudioTrackUnpublished(this, publication);
            }
            for (RemoteVideoTrackPublication publication : videoPublications) {
                listener.onVideoTrackUnsubscribed(this, publication, publication.getRemoteVideoTrack());
                listener.onVideoTrackUnpublished(this, publication);
            }
        }
        for (RemoteVideoTrackPublication publication : videoPublications) {
            publication.getRemoteVideoTrack().removeRenderers();
        }
        audioPublications.clear();
        videoPublications.clear();
    }

    void trackChanged(Object localTrack, boolean enabled) {
        if (listener == null) {
            return;
        }
        for (RemoteAudioTrackPublication publication : audioPublications) {
            if (publication.getRemoteAudioTrack().source == localTrack) {
                if (enabled) listener.onAudioTrackEnabled(this, publication);
                else listener.onAudioTrackDisabled(this, publication);
            }
        }
        for (RemoteVideoTrackPublication publication : videoPublications) {
            if (publication.getRemoteVideoTrack().source == localTrack) {
                if (enabled) listener.onVideoTrackEnabled(this, publication);
                else listener.onVideoTrackDisabled(this, publication);
            }
        }
    }
}
