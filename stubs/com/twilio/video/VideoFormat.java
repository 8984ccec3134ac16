/* Stand-in for Twilio Video (a server and native code): rooms live in this process. */
package com.twilio.video;

public class VideoFormat {
    public final int width;
    public final int height;

    public VideoFormat(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
