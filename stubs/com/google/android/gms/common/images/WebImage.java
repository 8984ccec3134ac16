/* Stand-in for Google Play services common (it needs the Play services app): an image on the web, for Cast metadata. */
package com.google.android.gms.common.images;

import android.net.Uri;

public class WebImage {
    private final Uri mUrl;

    public WebImage(Uri url) {
        mUrl = url;
    }
}
