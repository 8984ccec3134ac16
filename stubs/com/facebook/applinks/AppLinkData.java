/*
 * Stand-in for the Facebook SDK's deferred app links (they come from an ad service). The deferred
 * link is the one the system property "applinks.deferred" holds, or none.
 */
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;

public class AppLinkData {
    public static final String DEFERRED_LINK_PROPERTY = "applinks.deferred";

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    private final Uri mTargetUri;

    private AppLinkData(Uri targetUri) {
        mTargetUri = targetUri;
    }

    public Uri getTargetUri() {
        return mTargetUri;
    }

    /** Calls the handler once, with the deferred link or with null when there is none. */
    public static void fetchDeferredAppLinkData(Context context, CompletionHandler completionHandler) {
        String link = System.getProperty(DEFERRED_LINK_PROPERTY);
        completionHandler.onDeferredAppLinkDataFetched(
                link == null || link.isEmpty() ? null : new AppLinkData(Uri.parse(link)));
    }
}
