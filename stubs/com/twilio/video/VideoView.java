/* Stand-in for Twilio Video (a server and native code): rooms live in this process. */
package com.twilio.video;

import android.content.Context;
import android.view.View;

/** Shows the video track it was added to as a renderer. */
public class VideoView extends View {
    private VideoTrack videoTrack;

    public VideoView(Context context) {
        super(context);
    }

    /** Mirrors the picture left to right. */
    public void setMirror(boolean mirror) {
        setScaleX(mirror ? -1 : 1);
    }

    /** The track this view shows, or null. */
    public VideoTrack getVideoTrack() {
        return videoTrack;
    }

    void show(VideoTrack videoTrack) {
        this.videoTrack = videoTrack;
    }
}
