/*
 * Gives JavaScript a TwilioLocalVideoView: a Twilio VideoView that CustomTwilioVideoView registers
 * as the thumbnail view once its enabled prop is true.
 */
package fit.cure.android.twilio;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.twilio.video.VideoView;

/**
 * The local camera's thumbnail.
 */
public class TwilioLocalVideoViewManager extends SimpleViewManager<VideoView> {
    @Override
    public String getName() {
        return "TwilioLocalVideoView";
    }

    @Override
    protected VideoView createViewInstance(ThemedReactContext reactContext) {
        return new VideoView(reactContext);
    }

    @ReactProp(name = "enabled")
    public void setEnabled(VideoView view, boolean enabled) {
        // Only true registers the view; setting enabled back to false does not unregister it.
        if (enabled) {
            CustomTwilioVideoView.registerThumbnailVideoView(view);
        }
    }
}
