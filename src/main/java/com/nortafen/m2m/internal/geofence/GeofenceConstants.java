/*
 * Shared geofencing limits: a zero dwell floor, a 1000 m movement threshold, a one-hour expiry in
 * seconds, a feet-to-meters factor and a success/error result.
 */
package com.nortafen.m2m.internal.geofence;

public class GeofenceConstants {
    public static final int MIN_DWELL_TIME_IN_SECS = 0;
    public static final int MIN_DISTANCE_FOR_LOCATION_UPDATE_IN_METERS = 1000;
    public static final int MIN_TIME_BEFORE_LOCATION_EXPIRE = 60 * 60;

    public static final double METERS_PER_FOOT = .3048;

    public enum Result { SUCCESS, ERROR }
    public GeofenceConstants() {
    }
}
