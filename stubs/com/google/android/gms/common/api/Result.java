/* Stand-in for Google Play services common (it needs the Play services app), shared by the location and Cast stand-ins. */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
