/* Stand-in for Google Play services common (it needs the Play services app), shared by the location and Cast stand-ins. */
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The stand-ins do the work of Play services, so it is available unless the device has the Play
 * services app and it is disabled.
 */
public class GoogleApiAvailability {
    public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0).enabled
                    ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_DISABLED;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SUCCESS;
        }
    }
}
