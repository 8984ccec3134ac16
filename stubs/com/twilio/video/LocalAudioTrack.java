/* Stand-in for Twilio Video (a server and native code): rooms live in this process. */
package com.twilio.video;

import android.content.Context;

/** The microphone's track: 20 ms audio packets while published and enabled. */
public class LocalAudioTrack {
    private final String name;
    private boolean enabled;
    private boolean released;
    final PacketCounter packets;
    String sid;

    private LocalAudioTrack(boolean enabled, String name) {
        this.enabled = enabled;
        this.name = name;
        packets = new PacketCounter(50, enabled);
    }

    public static LocalAudioTrack create(Context context, boolean enabled, String name) {
        Video.remember(context);
        return new LocalAudioTrack(enabled, name);
    }

    public String getName() {
        return name;
    }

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

    public void release() {
        released = true;
        packets.sending(false);
    }
}
