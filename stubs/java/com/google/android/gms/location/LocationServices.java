// Stand-in for Google Play services' LocationServices (the Play services app is a host this
// machine lacks).
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/** Entry points of the location APIs. */
public final class LocationServices {
    public static final Api API = new Api("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final GeofencingApi GeofencingApi = new GeofencingApi();

    private LocationServices() {
    }
}
