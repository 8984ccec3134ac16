/* Stand-in for Google Cast (it needs a Cast device). */
package com.google.android.gms.cast.framework;

/** The receiver application to start on a device, and how sessions end and come back. */
public class CastOptions {
    private String mReceiverApplicationId;
    private boolean mEnableReconnectionService;
    private boolean mStopReceiverApplicationWhenEndingSession;

    private CastOptions() {
    }

    public static class Builder {
        private final CastOptions mOptions = new CastOptions();

        public Builder setReceiverApplicationId(String receiverApplicationId) {
            mOptions.mReceiverApplicationId = receiverApplicationId;
            return this;
        }

        public Builder setEnableReconnectionService(boolean enable) {
            mOptions.mEnableReconnectionService = enable;
            return this;
        }

        public Builder setStopReceiverApplicationWhenEndingSession(boolean stop) {
            mOptions.mStopReceiverApplicationWhenEndingSession = stop;
            return this;
        }

        public CastOptions build() {
            return mOptions;
        }
    }
}
