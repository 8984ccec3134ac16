package fit.cure.android.locationSettings;

import android.location.Location;

/**
 * Callbacks for connecting to GoogleApiClient and for location updates
 */
public interface FusedLocationListener {
    /**
     * Called each time the Google API client finishes connecting.
     */
    public void onConnect();

    /**
     * Called when the Google API client fails to connect.
     */
    public void onConnectFailed();

    /**
     * Called only with non-null locations from an update.
     */
    public void onLocationUpdated(Location location);
}
