/* Stand-in for Google Play services common (it needs the Play services app), shared by the location and Cast stand-ins. */
package com.google.android.gms.common;

import android.content.Context;

/** The stand-ins do the work of Play services, so it is always available. */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
