package fit.cure.android.locationSettings;

import android.app.PendingIntent;
import android.location.Location;

import com.google.android.gms.location.LocationRequest;

/**
 * Contract for any location tracking implementations.
 */
public abstract class LocationTracker {
    /**
     * 200 ms interval, so the fastest interval below is 100 ms.
     */
    protected long UPDATE_INTERVAL_MS = 200;
    protected long MIN_DISTANCE_CHANGE_FOR_UPDATES = 1;
    protected int GPS_ACCURACY_MODE = LocationRequest.PRIORITY_HIGH_ACCURACY;
    /**
     * Number of immediate reads in each getLastKnownLocation call.
     */
    protected int GPS_RETRY_COUNT = 3;

    protected Location lastLocation;
    protected LocationRequest locationRequest;
    protected PendingIntent pendingIntent;

    /**
     * Built in the constructor from this class's field values. Subclass changes to those fields
     * made later do not reach the request unless createLocationRequest is overridden.
     */
    LocationTracker() {
        locationRequest = createLocationRequest();
    }

    protected LocationRequest createLocationRequest() {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(UPDATE_INTERVAL_MS);
        locationRequest.setFastestInterval(UPDATE_INTERVAL_MS / 2);
        locationRequest.setPriority(GPS_ACCURACY_MODE);
        // Updates end after one fix, so each startLocationUpdates yields at most one callback.
        locationRequest.setNumUpdates(1);
        return locationRequest;
    }

    /**
     * Asks the underlying location provider to connect.
     */
    public abstract void connect();

    /**
     * Return the current location for the device.
     *
     * @return A Location object for this device.
     */
    public abstract Location getLastKnownLocation() throws LocationNotFoundException;

    /**
     * Checks to see if a location can be retrieved.
     *
     * @return A boolean saying whether a location is retrievable.
     */
    public abstract boolean canGetLocation();

    /**
     * Set up the service to request for location updates.
     */
    public abstract void startLocationUpdates();

    /**
     * Called to stop location updates.
     */
    public abstract void stopLocationUpdates();


    /**
     * Disconnects connections.
     * Call if connect() is called.
     */
    public abstract void disconnect();

    /**
     * Only null is rejected. Subclasses may tighten this.
     */
    protected boolean isValidLocation(Location location) {
        return location != null;
    }

    protected void updateLastKnownLocation(Location location) {
        this.lastLocation = location;
    }

    /**
     * Returns last tracked location.
     *
     * @throws LocationNotFoundException if no location has been tracked yet
     */
    public Location getLastTrackedLocation() throws LocationNotFoundException {
        // Returns whatever was stored last, without asking the provider.
        if (lastLocation != null) {
            return lastLocation;
        }

        throw new LocationNotFoundException();
    }

    public LocationRequest getLocationRequest() {
        return locationRequest;
    }
}
