/* Stand-in for Google Play services location (it needs the Play services app); Android's LocationManager does the work. */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/** Locations from the LocationManager providers that serve each request. */
public class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> mListeners = new HashMap<>();

    /** The newest last-known location of the enabled providers, or null. */
    public Location getLastLocation(GoogleApiClient client) {
        // The client need not be connected here or in the other methods, unlike Play services,
        // which throws IllegalStateException for a client that is not yet connected.
        LocationManager manager = LocationServices.locationManager(client);
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    /** Updates on the main looper, ending after the request's number of updates. */
    public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request,
            final LocationListener listener) {
        // This returns nothing, unlike Play services, which returns a PendingResult of Status.
        removeLocationUpdates(client, listener);
        final int numUpdates = request.getNumUpdates();
        android.location.LocationListener transport = new android.location.LocationListener() {
            private int mCount;

            @Override
            public void onLocationChanged(Location location) {
                if (mListeners.get(listener) != this) return;
                if (++mCount >= numUpdates) {
                    removeLocationUpdates(client, listener);
                }
                listener.onLocationChanged(location);
            }
        };
        mListeners.put(listener, transport);
        LocationManager manager = LocationServices.locationManager(client);
        for (String provider : LocationServices.providers(request)) {
            // The fastest interval is the only rate given to LocationManager, so setInterval has
            // no effect here.
            manager.requestLocationUpdates(provider, request.getFastestInterval(), 0, transport, Looper.getMainLooper());
        }
    }

    /** Updates go to the PendingIntent, as LocationManager sends them. */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent pendingIntent) {
        LocationManager manager = LocationServices.locationManager(client);
        for (String provider : LocationServices.providers(request)) {
            manager.requestLocationUpdates(provider, request.getFastestInterval(), 0, pendingIntent);
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, PendingIntent pendingIntent) {
        LocationServices.locationManager(client).removeUpdates(pendingIntent);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener transport = mListeners.remove(listener);
        if (transport != null) {
            LocationServices.locationManager(client).removeUpdates(transport);
        }
    }
}
