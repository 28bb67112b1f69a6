// Part of the Google Play services stand-in (the Play services app is a host this machine lacks):
// the Geofence that Geofence.Builder builds.
package com.google.android.gms.location;

import android.location.Location;

/** A circular geofence. */
final class CircleGeofence implements Geofence {
    final String requestId;
    final int transitionTypes;
    final double latitude;
    final double longitude;
    final float radius;
    final long expirationDuration;
    final int loiteringDelay;

    CircleGeofence(String requestId, int transitionTypes, double latitude, double longitude, float radius,
                   long expirationDuration, int loiteringDelay) {
        this.requestId = requestId;
        this.transitionTypes = transitionTypes;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.expirationDuration = expirationDuration;
        this.loiteringDelay = loiteringDelay;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    boolean contains(Location fix) {
        float[] distance = new float[1];
        Location.distanceBetween(latitude, longitude, fix.getLatitude(), fix.getLongitude(), distance);
        return distance[0] <= radius;
    }

    @Override
    public String toString() {
        return "Geofence[" + requestId + " " + latitude + "," + longitude + " r " + radius + " types " + transitionTypes + "]";
    }
}
