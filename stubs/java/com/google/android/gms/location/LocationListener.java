// Stand-in for Google Play services' fused LocationListener (the Play services app is a host this
// machine lacks).
package com.google.android.gms.location;

import android.location.Location;

/** Receives fixes from FusedLocationApi.requestLocationUpdates. */
public interface LocationListener {
    void onLocationChanged(Location location);
}
