/* Stand-in for Twilio Video (a server and native code): rooms live in this process. */
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

public abstract class VideoTrack {
    private final List<VideoView> renderers = new ArrayList<>();

    public abstract boolean isEnabled();

    public void addRenderer(VideoView videoView) {
        renderers.add(videoView);
        videoView.show(this);
    }

    void removeRenderers() {
        for (VideoView videoView : renderers) {
            if (videoView.getVideoTrack() == this) {
                videoView.show(null);
            }
        }
        renderers.clear();
    }
}
