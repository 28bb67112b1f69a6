// Stand-in for Google Play services' LocationAvailability (the Play services app is a host this
// machine lacks). The fused stand-in always sends a LocationResult, never this.
package com.google.android.gms.location;

import android.content.Intent;

/** Whether fixes are available, as carried by a location update Intent. */
public final class LocationAvailability {
    static final String EXTRA_LOCATION_AVAILABILITY = "com.google.android.gms.location.EXTRA_LOCATION_AVAILABILITY";

    private final boolean available;

    private LocationAvailability(boolean available) {
        this.available = available;
    }

    public static boolean hasLocationAvailability(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_LOCATION_AVAILABILITY);
    }

    public static LocationAvailability extractLocationAvailability(Intent intent) {
        if (!hasLocationAvailability(intent)) {
            return null;
        }
        return new LocationAvailability(intent.getBooleanExtra(EXTRA_LOCATION_AVAILABILITY, false));
    }

    public boolean isLocationAvailable() {
        return available;
    }
}
