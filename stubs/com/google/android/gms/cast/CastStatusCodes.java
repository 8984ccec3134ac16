/* Stand-in for Google Cast (it needs a Cast device). */
package com.google.android.gms.cast;

/** The status codes the stand-in's device answers with. */
public final class CastStatusCodes {
    public static final int SUCCESS = 0;
    /** The device is not connected. */
    public static final int NETWORK_ERROR = 7;
    /** The device could not open the media. */
    public static final int MEDIA_ERROR = 2100;

    private CastStatusCodes() {
    }

    public static String getStatusCodeString(int statusCode) {
        switch (statusCode) {
            case SUCCESS:
                return "SUCCESS";
            case NETWORK_ERROR:
                return "NETWORK_ERROR";
            case MEDIA_ERROR:
                return "MEDIA_ERROR";
            default:
                return "unknown status code: " + statusCode;
        }
    }
}
