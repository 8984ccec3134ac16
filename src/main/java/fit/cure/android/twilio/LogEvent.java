/*
 * Holds one call log entry. Every field is a String or a boxed type, so a field no setter touched
 * stays null, while the setters take primitives and box them. getNetworkQualityNumber maps
 * Twilio's quality enum to the integers that the two network-level fields hold.
 */
package fit.cure.android.twilio;

import com.twilio.video.NetworkQualityLevel;

/**
 * One log entry of the call, sent to JS as JSON. Fields left unset are left out.
 */
public class LogEvent {
    private String debugMessage;
    private String error;
    private String localMemberIdentity;
    private String localMemberConnection;
    private String remoteMemberIdentity;
    private String remoteMemberConnection;
    /**
     * Integer rather than int, so an unset level (null) stays distinct from level 0.
     */
    private Integer localNetworkQualityLevel;
    private Integer remoteNetworkQualityLevel;
    /**
     * Boolean rather than boolean, so an unset flag is null rather than false.
     */
    private Boolean showNetworkQualityBad;
    private Boolean audio;
    private Boolean video;
    private String switchCamera;
    private Integer audioFocus;
    private String audioDevice;
    private Boolean bluetooth;
    private Boolean wiredHeadset;

    public void setDebugMessage(String debugMessage) {
        this.debugMessage = debugMessage;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setLocalMemberIdentity(String localMemberIdentity) {
        this.localMemberIdentity = localMemberIdentity;
    }

    public void setLocalMemberConnection(String localMemberConnection) {
        this.localMemberConnection = localMemberConnection;
    }

    public void setRemoteMemberIdentity(String remoteMemberIdentity) {
        this.remoteMemberIdentity = remoteMemberIdentity;
    }

    public void setRemoteMemberConnection(String remoteMemberConnection) {
        this.remoteMemberConnection = remoteMemberConnection;
    }

    /**
     * Autoboxed, so a -1 from getNetworkQualityNumber is stored as a value like any other, not as
     * unset.
     */
    public void setLocalNetworkQualityLevel(int localNetworkQualityLevel) {
        this.localNetworkQualityLevel = localNetworkQualityLevel;
    }

    public void setRemoteNetworkQualityLevel(int remoteNetworkQualityLevel) {
        this.remoteNetworkQualityLevel = remoteNetworkQualityLevel;
    }

    public void setShowNetworkQualityBad(boolean showNetworkQualityBad) {
        this.showNetworkQualityBad = showNetworkQualityBad;
    }

    public void setAudio(boolean audio) {
        this.audio = audio;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    public void setSwitchCamera(String switchCamera) {
        this.switchCamera = switchCamera;
    }

    public void setAudioFocus(int audioFocus) {
        this.audioFocus = audioFocus;
    }

    public void setAudioDevice(String audioDevice) {
        this.audioDevice = audioDevice;
    }

    public void setBluetooth(boolean bluetooth) {
        this.bluetooth = bluetooth;
    }

    public void setWiredHeadset(boolean wiredHeadset) {
        this.wiredHeadset = wiredHeadset;
    }

    /**
     * Levels ZERO to FIVE as 0 to 5; any other level, such as UNKNOWN, as -1.
     */
    public static int getNetworkQualityNumber(NetworkQualityLevel networkQualityLevel) {
        // A null level throws NullPointerException, because a switch on an enum reads its ordinal.
        switch (networkQualityLevel) {
            case NETWORK_QUALITY_LEVEL_ZERO:
                return 0;
            case NETWORK_QUALITY_LEVEL_ONE:
                return 1;
            case NETWORK_QUALITY_LEVEL_TWO:
                return 2;
            case NETWORK_QUALITY_LEVEL_THREE:
                return 3;
            case NETWORK_QUALITY_LEVEL_FOUR:
                return 4;
            case NETWORK_QUALITY_LEVEL_FIVE:
                return 5;
            // Every measured level maps to 0 through 5, so a negative result never stands for a
            // measured level.
            default:
                return -1;
        }
    }
}
