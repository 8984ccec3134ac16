/*
 * Provides locations from the fused provider through a GoogleApiClient and reports connection
 * outcomes and accepted updates to a FusedLocationListener. GoogleApiClient.connect() is
 * asynchronous, so the methods that call it only act when the client is already connected.
 * Otherwise the caller must wait for onConnect and call again. The location settings check uses a
 * request built from the inherited locationRequest and hands its result to the caller's
 * ResultCallback. Accepted locations, whether read from the cache or received as updates, are
 * stored in the inherited lastLocation.
 */
package fit.cure.android.locationSettings;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;

/**
 * An implementation of LocationTracker using Google Play Services Fused Location Provider.
 *
 * Two primary methods of getting coordinates are supported:
 * 1. Using getLastLocation(). Tries to get an already known location or relatively recent location from Google Play Service's cache.
 * 2. Using an update. Calls the listener's onLocationUpdated when it receives the update.
 */

public class FusedLocationTracker extends LocationTracker implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private GoogleApiClient mGoogleApiClient;
    private LocationSettingsRequest.Builder settingsRequestBuilder;
    private ResultCallback<LocationSettingsResult> settingsResultCallback;
    private FusedLocationListener listener;

    public FusedLocationTracker(Context applicationContext, ResultCallback<LocationSettingsResult> resultCallback,
            FusedLocationListener listener) {
        mGoogleApiClient = new GoogleApiClient.Builder(applicationContext).addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // locationRequest is already set here because the LocationTracker constructor runs before
        // this body.
        settingsRequestBuilder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        settingsRequestBuilder.setAlwaysShow(true);

        this.settingsResultCallback = resultCallback;
        this.listener = listener;
    }

    /**
     * @param pendingIntent delivered when updates are available
     */
    public FusedLocationTracker(Context applicationContext, ResultCallback<LocationSettingsResult> resultCallback,
            FusedLocationListener listener, PendingIntent pendingIntent) {
        this(applicationContext, resultCallback, listener);
        // With a pendingIntent, updates are delivered to it instead of to onLocationChanged.
        this.pendingIntent = pendingIntent;
    }

    @Override
    public void connect() {
        mGoogleApiClient.connect();
    }

    @Override
    public void disconnect() {
        mGoogleApiClient.disconnect();
    }

    @Override
    public Location getLastKnownLocation() throws LocationNotFoundException {
        if (!mGoogleApiClient.isConnected()) {
            // connect() returns before the connection is made, so on a first call the check below
            // usually still fails and no cache read happens.
            mGoogleApiClient.connect();
        }

        if (mGoogleApiClient.isConnected()) {
            // Up to GPS_RETRY_COUNT (3) reads are made; the loop stops at the first non-null
            // location.
            for (int i = 0; i < GPS_RETRY_COUNT; i++) {
                Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

                if (isValidLocation(location)) {
                    updateLastKnownLocation(location);
                    break;
                }
            }
        }

        // A location stored by an earlier call or update is returned even when no read happened
        // now; this throws only when none was ever stored.
        if (!isValidLocation(lastLocation)) {
            throw new LocationNotFoundException();
        } else {
            return lastLocation;
        }
    }

    @Override
    public boolean canGetLocation() {
        return mGoogleApiClient.isConnected();
    }

    public void checkLocationSettings() {
        // When the client is not connected, nothing is checked and the callback never runs.
        if (mGoogleApiClient.isConnected()) {
            LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, settingsRequestBuilder.build())
                    .setResultCallback(settingsResultCallback);
        }
    }


    @Override
    public void startLocationUpdates() {
        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }

        if (mGoogleApiClient.isConnected()) {
            // Registration and removal must use the same target, which is why both branches test
            // pendingIntent.
            if (pendingIntent == null) {
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
            } else {
                LocationServices.FusedLocationApi
                        .requestLocationUpdates(mGoogleApiClient, locationRequest, pendingIntent);
            }
        }
    }

    @Override
    public void stopLocationUpdates() {
        if (mGoogleApiClient.isConnected()) {
            if (pendingIntent == null) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            } else {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, pendingIntent);
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        listener.onConnect();
    }

    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // After reconnecting, onConnected runs again, and so does the listener's onConnect.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        listener.onConnectFailed();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Null updates are dropped without reaching the listener.
        if (isValidLocation(location)) {
            updateLastKnownLocation(location);
            listener.onLocationUpdated(location);
        }
    }
}
