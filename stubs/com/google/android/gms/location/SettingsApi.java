/* Stand-in for Google Play services location (it needs the Play services app); Android's LocationManager does the work. */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * The settings fit when each request has one of its providers enabled; else the settings screen
 * resolves it, unless the device has none of the request's providers, which no setting can change.
 */
public class SettingsApi {

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
            LocationSettingsRequest request) {
        LocationManager manager = LocationServices.locationManager(client);
        for (LocationRequest locationRequest : request.getLocationRequests()) {
            boolean present = false;
            boolean enabled = false;
            for (String provider : LocationServices.providers(locationRequest)) {
                present |= manager.getAllProviders().contains(provider);
                enabled |= manager.isProviderEnabled(provider);
            }
            if (!present) {
                return new PendingResult<>(new LocationSettingsResult(new Status(
                        LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE)));
            }
            if (!enabled) {
                return new PendingResult<>(new LocationSettingsResult(new Status(
                        LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "Location settings need a change",
                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))));
            }
        }
        return new PendingResult<>(new LocationSettingsResult(new Status(LocationSettingsStatusCodes.SUCCESS)));
    }
}
