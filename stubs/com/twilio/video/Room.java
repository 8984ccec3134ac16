/* Stand-in for Twilio Video (a server and native code): rooms live in this process. */
package com.twilio.video;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Room {
    public enum State {
        CONNECTING, CONNECTED, RECONNECTING, DISCONNECTED
    }

    /**
     * Of these callbacks, this Room calls only onConnected, onConnectFailure, onDisconnected,
     * onParticipantConnected and onParticipantDisconnected, while Twilio also reports reconnection
     * and recording through the others.
     */
    public interface Listener {
        void onConnected(@NonNull Room room);

        void onConnectFailure(@NonNull Room room, @NonNull TwilioException twilioException);

        void onReconnecting(@NonNull Room room, @NonNull TwilioException twilioException);

        void onReconnected(@NonNull Room room);

        void onDisconnected(@NonNull Room room, TwilioException twilioException);

        void onParticipantConnected(@NonNull Room room, @NonNull RemoteParticipant remoteParticipant);

        void onParticipantDisconnected(@NonNull Room room, @NonNull RemoteParticipant remoteParticipant);

        void onRecordingStarted(@NonNull Room room);

        void onRecordingStopped(@NonNull Room room);
    }

    private final ConnectOptions options;
    private final Listener listener;
    private final List<RemoteParticipant> remoteParticipants = new ArrayList<>();
    private LocalParticipant localParticipant;
    private State state = State.CONNECTING;

    Room(ConnectOptions options, Listener listener) {
        this.options = options;
        this.listener = listener;
    }

    public String getName() {
        return options.roomName;
    }

    public State getState() {
        return state;
    }

    public LocalParticipant getLocalParticipant() {
        return localParticipant;
    }

    public List<RemoteParticipant> getRemoteParticipants() {
        return Collections.unmodifiableList(new ArrayList<>(remoteParticipants));
    }

    /** One report with the packets of the local tracks, delivered on the main looper. */
    public void getStats(StatsListener statsListener) {
        Video.post(() -> {
            List<LocalAudioTrackStats> audio = new ArrayList<>();
            List<LocalVideoTrackStats> video = new ArrayList<>();
            if (localParticipant != null) {
                for (LocalAudioTrack track : options.audioTracks) {
                    audio.add(new LocalAudioTrackStats(track.packets.sent(), 0));
                }
                for (LocalVideoTrack track : options.videoTracks) {
                    video.add(new LocalVideoTrackStats(track.packets.sent(), 0));
                }
            }
            statsListener.onStats(Collections.singletonList(new StatsReport(audio, video)));
        });
    }

    /** Leaves the room: the others see this participant's tracks go and the participant leave. */
    public void disconnect() {
        if (state == State.DISCONNECTED) {
            return;
        }
        boolean joined = state == State.CONNECTED;
        state = State.DISCONNECTED;
        Video.rooms(getName()).remove(this);
        Video.post(() -> {
            if (!joined) {
                return;
            }
            localParticipant.unpublish();
            for (Room other : Video.rooms(getName())) {
                other.participantLeft(localParticipant);
            }
            listener.onDisconnected(this, null);
        });
    }

    /** Checks the access token, then joins: the others are told, and everyone's tracks are subscribed. */
    void join() {
        if (state == State.DISCONNECTED) {
            return;
        }
        String identity;
        try {
            // The token's payload is only decoded for grants.identity, while Twilio's server also
            // checks its signature and expiry, so here any well-formed JWT granting an identity
            // connects.
            identity = Video.identityOf(options.accessToken);
        } catch (IllegalArgumentException e) {
            state = State.DISCONNECTED;
            listener.onConnectFailure(this, new TwilioException(TwilioException.ACCESS_TOKEN_INVALID_EXCEPTION,
                    "Invalid Access Token", e.getMessage()));
            return;
        }
        localParticipant = new LocalParticipant(identity, options);
        List<Room> others = new ArrayList<>(Video.rooms(getName()));
        for (Room other : others) {
            remoteParticipants.add(new RemoteParticipant(other.localParticipant));
        }
        Video.rooms(getName()).add(this);
        state = State.CONNECTED;
        listener.onConnected(this);
        List<RemoteParticipant> joining = new ArrayList<>();
        for (Room other : others) {
            RemoteParticipant participant = new RemoteParticipant(localParticipant);
            other.remoteParticipants.add(participant);
            joining.add(participant);
            other.listener.onParticipantConnected(other, participant);
        }
        localParticipant.publish();
        for (RemoteParticipant participant : remoteParticipants) {
            participant.subscribe();
        }
        for (RemoteParticipant participant : joining) {
            participant.subscribe();
        }
    }

    private void participantLeft(LocalParticipant source) {
        for (RemoteParticipant participant : new ArrayList<>(remoteParticipants)) {
            if (participant.source == source) {
                participant.unsubscribe();
                remoteParticipants.remove(participant);
                listener.onParticipantDisconnected(this, participant);
            }
        }
    }
}
