/* Stand-in for Google Cast (it needs a Cast device). */
package com.google.android.gms.cast;

import org.json.JSONObject;

/** How a receiver loads media: whether it plays at once, and from which position (ms). */
public class MediaLoadOptions {
    private boolean mAutoplay = true;
    private long mPlayPosition;
    private String mCredentials;
    private String mCredentialsType;
    private JSONObject mCustomData;

    private MediaLoadOptions() {
    }

    /**
     * Only autoplay and play position can be read back in this stub, while Cast's MediaLoadOptions
     * also returns credentials, credentials type and custom data.
     */
    public boolean getAutoplay() {
        return mAutoplay;
    }

    public long getPlayPosition() {
        return mPlayPosition;
    }

    public static class Builder {
        private final MediaLoadOptions mOptions = new MediaLoadOptions();

        public Builder setAutoplay(boolean autoplay) {
            mOptions.mAutoplay = autoplay;
            return this;
        }

        public Builder setPlayPosition(long playPosition) {
            mOptions.mPlayPosition = playPosition;
            return this;
        }

        public Builder setCredentials(String credentials) {
            mOptions.mCredentials = credentials;
            return this;
        }

        public Builder setCredentialsType(String credentialsType) {
            mOptions.mCredentialsType = credentialsType;
            return this;
        }

        public Builder setCustomData(JSONObject customData) {
            mOptions.mCustomData = customData;
            return this;
        }

        public MediaLoadOptions build() {
            return mOptions;
        }
    }
}
