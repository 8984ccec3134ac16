/* Stand-in for Google Play services location (it needs the Play services app). */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/** The location requests whose providers the settings check looks at. */
public class LocationSettingsRequest {
    private final List<LocationRequest> mLocationRequests;

    private LocationSettingsRequest(List<LocationRequest> locationRequests) {
        mLocationRequests = locationRequests;
    }

    public List<LocationRequest> getLocationRequests() {
        return mLocationRequests;
    }

    public static class Builder {
        private final List<LocationRequest> mLocationRequests = new ArrayList<>();

        public Builder addLocationRequest(LocationRequest request) {
            mLocationRequests.add(request);
            return this;
        }

        /** The resolution here is the system's location settings screen, shown either way. */
        public Builder setAlwaysShow(boolean show) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(new ArrayList<>(mLocationRequests));
        }
    }
}
