/* Stand-in for Twilio Video (a server and native code): rooms live in this process. */
package com.twilio.video;

import android.os.SystemClock;

/** The packets a local track has sent: a fixed number a second while it is published and enabled. */
class PacketCounter {
    private final int perSecond;
    private boolean sending;
    private boolean enabled;
    private long since;
    private long millis;

    PacketCounter(int perSecond, boolean enabled) {
        this.perSecond = perSecond;
        this.enabled = enabled;
    }

    void sending(boolean sending) {
        update(sending, enabled);
    }

    void enabled(boolean enabled) {
        update(sending, enabled);
    }

    private void update(boolean sending, boolean enabled) {
        long now = SystemClock.elapsedRealtime();
        if (this.sending && this.enabled) {
            millis += now - since;
        }
        since = now;
        this.sending = sending;
        this.enabled = enabled;
    }

    long sent() {
        long running = sending && enabled ? SystemClock.elapsedRealtime() - since : 0;
        return (millis + running) * perSecond / 1000;
    }
}
