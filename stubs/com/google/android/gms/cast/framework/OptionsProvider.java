/* Stand-in for Google Cast (it needs a Cast device). */
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.List;

/** The app's Cast settings; the manifest names its class for CastContext. */
public interface OptionsProvider {
    CastOptions getCastOptions(Context context);

    List<SessionProvider> getAdditionalSessionProviders(Context context);
}
