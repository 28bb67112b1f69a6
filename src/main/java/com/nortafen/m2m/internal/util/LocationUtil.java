/*
 * Computes distances in meters between coordinates, from raw latitude and longitude in degrees
 * with the spherical law of cosines or from location objects with the haversine formula, and
 * converts between feet and meters. It also sorts store locations nearest-first around a user
 * location, turns geofence status codes into localized messages, and hands out a location-services
 * GoogleApiClient, connecting it when needed and reporting the outcome through a listener. Apart
 * from the client the caller passes in and gets back, no state is kept.
 */
package com.nortafen.m2m.internal.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.LocationServices;
import com.nortafen.m2m.R;
import com.nortafen.m2m.internal.data.StoreLocation;
import com.nortafen.m2m.internal.data.UserLocation;
import com.nortafen.m2m.internal.log.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Contains common location-based utility methods, for example Haversine distance calculation.
 */
public final class LocationUtil {

    private LocationUtil() {
    }

    private static final String TAG = "inmarket." + LocationUtil.class.getSimpleName();

    /**
     * Calculates the distance in m between two locations.
     * @param aLat The first location's latitude.
     * @param aLon The first location's longitude.
     * @param bLat The second location's latitude.
     * @param bLon The second location's longitude.
     * @return The distance in m between the two provided coordinates.
     */
    public static double distance(double aLat, double aLon, double bLat, double bLon) {
        // Spherical law of cosines on degree inputs: the cosine of the central angle is built from
        // both latitudes and the longitude difference.
        double different = aLon - bLon;
        double distance = Math.sin(getRadians(aLat)) *
                Math.sin(getRadians(bLat)) +
                Math.cos(getRadians(aLat)) *
                        Math.cos(getRadians(bLat)) *
                        Math.cos(getRadians(different));

        // acos gives the central angle in radians. Rounding can push the cosine slightly above 1
        // for identical points, so it is capped at 1, which gives 0.
        distance = Math.acos(Math.min(distance, 1));
        distance = rad2deg(distance);
        // One degree of arc is taken as 60 nautical miles, times 1.1515 statute miles, times
        // 1.609344 km, times 1000, about 111,190 m; e.g. two equator points 1 degree of longitude
        // apart give acos(cos 1°) = 1 degree, so about 111,190 m.
        distance *= 60 * 1.1515 * 1.609344 * 1000; // convert degrees of arc to meters

        return distance;
    }

    private static double getRadians(double deg) {
        return deg * Math.PI / 180.0;
    }

    private static double rad2deg(double rad) {
        return rad * 180.0 / Math.PI;
    }

    /**
     * Uses the international foot of exactly 0.3048 m, so 10 ft gives 3.048 m; convertMetersToFeet
     * is the exact inverse.
     */
    public static double convertFeetToMeters(double feet) {
        return feet * 0.3048;
    }

    public static double convertMetersToFeet(double meters) {
        return meters / 0.3048;
    }


    /**
     * This function calculates the distance between two GPS coordinates in meters
     */
    public static double distance(final UserLocation coordinates1, final UserLocation coordinates2) {
        // Haversine formula with the earth radius in miles, scaled by 1609 m per mile, an
        // effective radius of about 6,369,629 m; one degree of arc comes out near 111,171 m,
        // slightly less than the latitude/longitude overload gives for the same points.
        final double earthRadius = 3958.7500;
        final double meterConversion = 1609;

        final double userLatitude = coordinates1.getLatitude();
        final double storeLatitude = coordinates2.getLatitude();

        final double dLat = Math.toRadians(coordinates2.getLatitude()-coordinates1.getLatitude());
        final double dLng = Math.toRadians(coordinates2.getLongitude()-coordinates1.getLongitude());

        // a is the squared half-chord between the points, in the range 0 to 1; atan2 of its root
        // against the root of 1 - a gives the central angle c and stays accurate for very close
        // points, where acos loses precision.
        final double a = Math.sin(dLat/2) * Math.sin(dLat/2) + Math.cos(Math.toRadians(userLatitude)) * Math.cos(Math.toRadians(storeLatitude)) *
                Math.sin(dLng/2) * Math.sin(dLng/2);
        final double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        final double dist = earthRadius * c;
        final double meterDist = dist * meterConversion;

        return meterDist;
    }

    /**
     * Same haversine computation as distance(UserLocation, UserLocation) with a store as the
     * second point; sortRelativeTo ranks stores by this value.
     */
    public static double distanceToUserLocation(final UserLocation userLocation, final StoreLocation coordinates2) {
        final double earthRadius = 3958.7500;
        final double meterConversion = 1609;

        final double userLatitude = userLocation.getLatitude();
        final double storeLatitude = coordinates2.getLatitude();

        final double dLat = Math.toRadians(coordinates2.getLatitude()-userLocation.getLatitude());
        final double dLng = Math.toRadians(coordinates2.getLongitude()-userLocation.getLongitude());

        final double a = Math.sin(dLat/2) * Math.sin(dLat/2) + Math.cos(Math.toRadians(userLatitude)) * Math.cos(Math.toRadians(storeLatitude)) *
                Math.sin(dLng/2) * Math.sin(dLng/2);
        final double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        final double dist = earthRadius * c;
        final double meterDist = dist * meterConversion;

        return meterDist;
    }

    /**
     * Formula and constants match distance(UserLocation, UserLocation), so both return the same
     * value for the same arguments.
     */
    public static double userDistance(final UserLocation coordinates1, final UserLocation coordinates2) {
        final double earthRadius = 3958.7500;
        final double meterConversion = 1609;

        final double userLatitude = coordinates1.getLatitude();
        final double storeLatitude = coordinates2.getLatitude();

        final double dLat = Math.toRadians(coordinates2.getLatitude()-coordinates1.getLatitude());
        final double dLng = Math.toRadians(coordinates2.getLongitude()-coordinates1.getLongitude());

        final double a = Math.sin(dLat/2) * Math.sin(dLat/2) + Math.cos(Math.toRadians(userLatitude)) * Math.cos(Math.toRadians(storeLatitude)) *
                Math.sin(dLng/2) * Math.sin(dLng/2);
        final double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        final double dist = earthRadius * c;
        final double meterDist = dist * meterConversion;

        return meterDist;
    }

    /**
     * Set custom error text on geofence error.
     */
    public static String getErrorString(final Context c, int errorCode) {
        // Maps three geofence status codes to localized resource strings; every other code,
        // success included, gets the unknown-error text.
        final Resources mResources = c.getResources();

        final String errorString;
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                errorString = mResources.getString(R.string.geofence_not_available);
                break;
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                errorString = mResources.getString(R.string.geofence_too_many_geofences);
                break;
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                errorString = mResources.getString(R.string.geofence_too_many_pending_intents);
                break;
            default:
                errorString = mResources.getString(R.string.unknown_geofence_error);
        }

        return errorString;
    }

    /**
     * Sorts the list in place, nearest first.
     */
    public static void sortRelativeTo(final List<StoreLocation> locations, final UserLocation userLocation) {
        // Mutates the list passed in, which must be modifiable; each comparison recomputes both
        // distances, and because the sort is stable, stores at equal distance keep their previous
        // order.
        Collections.sort(locations, new Comparator<StoreLocation>() {
            @Override
            public int compare(final StoreLocation lhs, final StoreLocation rhs) {
                final double dist0 = LocationUtil.distanceToUserLocation(userLocation, lhs);
                final double dist1 = LocationUtil.distanceToUserLocation(userLocation, rhs);

                return Double.compare(dist0, dist1);
            }
        });
    }

    /**
     * Receives the outcome of getApiClient: a client with a null result on success, or a null
     * client with the failure result.
     */
    public interface GAPIClientListener {
        void onClient(GoogleApiClient client, @Nullable ConnectionResult connectionResult);
    }

    /**
     * Builds a location-services client when none is passed, then reports it at once if it is
     * already connected, or else connects it and reports through one-shot callbacks. The client is
     * returned immediately, before any connection completes, so the caller should keep it and pass
     * it back on later calls.
     */
    public static GoogleApiClient getApiClient(final Context c, @Nullable GoogleApiClient mGoogleApiClient, final GAPIClientListener listener) {
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(c)
                    .addApi(LocationServices.API)
                    .build();
        }

        if (!mGoogleApiClient.isConnected()) {
            final GoogleApiClient client = mGoogleApiClient;

            // Each callback must unregister both listeners, but neither can name itself, or the
            // listener declared after it, inside its own initializer, so both reach them through
            // these references.
            final AtomicReference<GoogleApiClient.ConnectionCallbacks> successListenerRef = new AtomicReference<>();
            final AtomicReference<GoogleApiClient.OnConnectionFailedListener> failedListenerRef = new AtomicReference<>();

            GoogleApiClient.ConnectionCallbacks successListener = new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(@Nullable Bundle bundle) {
                    Log.GEO.v(TAG, "GAPI Client Connected");

                    client.unregisterConnectionCallbacks(successListenerRef.get());
                    client.unregisterConnectionFailedListener(failedListenerRef.get());

                    listener.onClient(client, null);
                }

                @Override
                public void onConnectionSuspended(int i) {
                    Log.GEO.v(TAG, "GAPI Connection Suspended");

                    // A suspension only removes the listeners; the caller's listener is not
                    // called, so it receives no result for this attempt.
                    client.unregisterConnectionCallbacks(successListenerRef.get());
                    client.unregisterConnectionFailedListener(failedListenerRef.get());
                }
            };
            GoogleApiClient.OnConnectionFailedListener failedListener = (connectionResult) -> {
                Log.GEO.e(TAG, "GAPI Connection Failure: " + connectionResult);

                client.unregisterConnectionCallbacks(successListenerRef.get());
                client.unregisterConnectionFailedListener(failedListenerRef.get());

                listener.onClient(null, connectionResult);
            };

            // The references are filled before registering and connecting, so they are set by the
            // time any callback runs.
            successListenerRef.set(successListener);
            failedListenerRef.set(failedListener);

            mGoogleApiClient.registerConnectionCallbacks(successListener);
            mGoogleApiClient.registerConnectionFailedListener(failedListener);

            mGoogleApiClient.connect();
        } else {
            // Already connected: the listener runs synchronously, before this method returns.
            listener.onClient(mGoogleApiClient, null);
        }

        return mGoogleApiClient;
    }
}
