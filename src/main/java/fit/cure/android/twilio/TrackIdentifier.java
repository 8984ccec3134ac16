package fit.cure.android.twilio;

/**
 * Names the participant whose video track a view shows.
 */
public class TrackIdentifier {
    private final String participantIdentity;

    public TrackIdentifier(String participantIdentity) {
        this.participantIdentity = participantIdentity;
    }

    public String getParticipantIdentity() {
        return participantIdentity;
    }
}
