// Part of the Google Play services stand-in (the Play services app is a host this machine lacks):
// the fixes come from android.location.LocationManager (Robolectric's ShadowLocationManager feeds it).
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

/** Shared plumbing of the fused location and geofencing stand-ins. */
final class AndroidLocations {
    private AndroidLocations() {
    }

    static LocationManager manager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    static void checkConnected(GoogleApiClient client) {
        if (client == null || !client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }

    /** Like Play services: location calls need a location permission (geofences the fine one). */
    static void checkPermission(Context context, boolean fineOnly) {
        boolean fine = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarse = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!fine && (fineOnly || !coarse)) {
            throw new SecurityException("Client must have " + (fineOnly ? "ACCESS_FINE_LOCATION" : "ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION") + " permission to perform any location operations.");
        }
    }

    /** The newest last known fix of all providers (the more accurate one on a tie), or null. */
    static Location lastKnown(Context context) {
        LocationManager manager = manager(context);
        Location best = null;
        for (String provider : manager.getAllProviders()) {
            Location fix = manager.getLastKnownLocation(provider);
            if (fix != null && (best == null || fix.getTime() > best.getTime()
                    || (fix.getTime() == best.getTime() && fix.getAccuracy() < best.getAccuracy()))) {
                best = fix;
            }
        }
        return best;
    }

    /** Registers for every fix of every real provider (not the passive one), on the main looper. */
    static void listen(Context context, android.location.LocationListener listener) {
        LocationManager manager = manager(context);
        for (String provider : manager.getAllProviders()) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                manager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper());
            }
        }
    }

    static void stopListening(Context context, android.location.LocationListener listener) {
        manager(context).removeUpdates(listener);
    }
}
