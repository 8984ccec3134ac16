package fit.cure.android.twilio;

/**
 * Operations the video room view supports. The toggle flags name the enabled state, so passing
 * true turns it on.
 */
public interface ITwilioMainView {
    /**
     * Sets up twilio parameters and connects to room
     */
    void connectToRoomWrapper(String accessToken, String roomName);
    /**
     * Disconnect from room and disable Audio/Video
     */
    void disconnect();
    /**
     * Switch between front and back camera
     */
    void switchCamera();
    /**
     * Requests room statistics
     */
    void getRoomStatistics();
    /**
     * Mute or Unmute microphone
     */
    void toggleAudio(boolean enable);

    /**
     * Turn on or off video
     */
    void toggleVideo(boolean enable);
}
