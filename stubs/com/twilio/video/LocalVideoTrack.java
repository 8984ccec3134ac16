/* Stand-in for Twilio Video (a server and native code): rooms live in this process. */
package com.twilio.video;

import android.content.Context;

/** A capturer's track: one packet a frame, 30 frames a second, while published and enabled. */
public class LocalVideoTrack extends VideoTrack {
    private final String name;
    private boolean enabled;
    private boolean released;
    final PacketCounter packets;
    String sid;

    private LocalVideoTrack(boolean enabled, String name) {
        this.enabled = enabled;
        this.name = name;
        packets = new PacketCounter(30, enabled);
    }

    /** Null when the capturer has no format to capture in. */
    public static LocalVideoTrack create(Context context, boolean enabled, VideoCapturer videoCapturer, String name) {
        Video.remember(context);
        return videoCapturer.getSupportedFormats().isEmpty() ? null : new LocalVideoTrack(enabled, name);
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /** The room's other participants are told of a change. */
    public void enable(boolean enabled) {
        if (released || enabled == this.enabled) {
            return;
        }
        this.enabled = enabled;
        packets.enabled(enabled);
        Video.post(() -> Video.trackChanged(this, enabled));
    }

    /** Stops sending; the views showing it show nothing. */
    public void release() {
        released = true;
        packets.sending(false);
        removeRenderers();
    }
}
