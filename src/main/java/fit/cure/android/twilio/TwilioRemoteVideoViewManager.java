/*
 * Gives JavaScript a TwilioRemoteVideoView: a Twilio VideoView that is registered with
 * CustomTwilioVideoView as the primary view for the participant its prop names.
 */
package fit.cure.android.twilio;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.twilio.video.VideoView;

/**
 * A remote participant's video: the view shows the track of the participant it names.
 */
public class TwilioRemoteVideoViewManager extends SimpleViewManager<VideoView> {
    @Override
    public String getName() {
        return "TwilioRemoteVideoView";
    }

    @Override
    protected VideoView createViewInstance(ThemedReactContext reactContext) {
        return new VideoView(reactContext);
    }

    @ReactProp(name = "participantIdentity")
    public void setParticipantIdentity(VideoView view, String participantIdentity) {
        // Runs on every change of the prop and registers the same view again with a new
        // identifier. A null identity is wrapped as it is.
        CustomTwilioVideoView.registerPrimaryVideoView(view, new TrackIdentifier(participantIdentity));
    }
}
