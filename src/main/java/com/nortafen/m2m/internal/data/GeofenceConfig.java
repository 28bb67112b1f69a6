/*
 * Groups geofence and location tuning values as public fields backed by a private
 * SharedPreferences file. load creates a new instance bound to a context and fills it through
 * refresh, which uses built-in defaults for any key that is absent. Callers change the fields
 * directly and call save to write them all back. refresh saves at once when no notification secret
 * is stored yet, so the randomly generated default becomes fixed. hashCode folds every setting
 * except desiredAccuracy and desiredAccuracyTimeout into one string hash.
 */
package com.nortafen.m2m.internal.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.util.LocationUtil;

import java.util.UUID;

/**
 * Single container for all geofence configuration.
 */
public class GeofenceConfig {

    public static final String SHARED_PREFS = "inmarket.geofencing";

    private Context context;

    /**
     * The default is 300 feet converted by LocationUtil and cast to int, which drops any fraction.
     */
    public int topOppRange;//metres

    // desired accuracy of the phone if you turn on location.  the radius around the lat/long that the system
    // think that the location is in.
    public int desiredAccuracy;//metres

    // the assumed time between location updates when there's no real movement in the
    // background.  also the timeout value waiting for a desired accuracy
    public int desiredAccuracyTimeout; //seconds
    public String notificationSecret;

    public int locationUpdatePriority;
    public int minDistanceForLocationUpdate;
    public int geofenceExpiryInterval;//seconds
    public int sleepSeconds;  //seconds
    public int minDwellTimeForValidEntry;

    /**
     * Geo Dwell Improvements...
     */
    public int boundaryRegionRadius;
    public boolean locationExitsEnabled;
    public int locationUpdateFastestInterval;
    public boolean locationRefreshAccuracyCheckEnabled;

    private GeofenceConfig() {

    }

    /**
     * Each call makes a new instance. Instances share nothing but the preferences file, so one
     * instance does not see another's unsaved changes until it refreshes.
     */
    public static synchronized GeofenceConfig load(Context context) {
        GeofenceConfig c = new GeofenceConfig();
        c.context = context;
        c.refresh();
        return c;
    }

    public synchronized void refresh() {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);

        sleepSeconds = prefs.getInt("sleepSeconds", 30); //seconds
        topOppRange = prefs.getInt("topOppRange", (int)LocationUtil.convertFeetToMeters(300.0)); // metres
        desiredAccuracy = prefs.getInt("desiredAccuracy", (int)LocationUtil.convertFeetToMeters(100.0)); //metres
        desiredAccuracyTimeout = prefs.getInt("desiredAccuracyTimeout", 10); //seconds
        // A new random UUID is generated on every refresh that finds no stored key. The check
        // below saves it, so the same value is returned from the first load onward.
        notificationSecret = prefs.getString("notificationSecret", UUID.randomUUID().toString());
        locationUpdatePriority = prefs.getInt("locationUpdatePriority", 102);
        // The preference key differs from the field name, as does "dwellTime" below. save uses the
        // same keys, so the two methods must be changed together.
        minDistanceForLocationUpdate = prefs.getInt("minDistanceBeforeUpdate", 1000);//metres
        geofenceExpiryInterval = prefs.getInt("geofenceExpiryInterval", 3600); //seconds
        minDwellTimeForValidEntry = prefs.getInt("dwellTime", 0);

        // Geo Dwell Improvements...
        boundaryRegionRadius = prefs.getInt("boundaryRegionRadius", 500);   // meters
        locationExitsEnabled = prefs.getBoolean("locationExitsEnabled", false);
        locationUpdateFastestInterval = prefs.getInt("locationUpdateFastestInterval", 0);
        locationRefreshAccuracyCheckEnabled = prefs.getBoolean("locationRefreshAccuracyCheckEnabled", false);

        // persist the freshly generated secret on first load
        if (!prefs.contains("notificationSecret")) {
            save();
        }
    }

    /**
     * Writes every field under the keys that refresh reads and commits synchronously. If a key is
     * renamed on only one side, refresh falls back to its default.
     */
    public synchronized void save() {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt("sleepSeconds", sleepSeconds);
        editor.putInt("dwellTime", minDwellTimeForValidEntry);
        editor.putInt("topOppRange", topOppRange);
        editor.putInt("desiredAccuracy", desiredAccuracy);
        editor.putInt("desiredAccuracyTimeout", desiredAccuracyTimeout);
        editor.putInt("locationUpdatePriority", locationUpdatePriority);
        editor.putInt("minDistanceBeforeUpdate", minDistanceForLocationUpdate);
        editor.putInt("geofenceExpiryInterval", geofenceExpiryInterval);
        editor.putString("notificationSecret", notificationSecret);
        editor.putInt("boundaryRegionRadius", boundaryRegionRadius);
        editor.putBoolean("locationExitsEnabled", locationExitsEnabled);
        editor.putInt("locationUpdateFastestInterval", locationUpdateFastestInterval);
        editor.putBoolean("locationRefreshAccuracyCheckEnabled", locationRefreshAccuracyCheckEnabled);

        editor.commit();
    }

    @Override
    public int hashCode() {
        // The values are joined with no separators before String.hashCode is applied. Changing
        // desiredAccuracy or desiredAccuracyTimeout leaves the result unchanged because neither is
        // included.
        String hashCodeString = String.valueOf(sleepSeconds) + String.valueOf(minDwellTimeForValidEntry) + String.valueOf(topOppRange) +
        String.valueOf(locationUpdatePriority) + String.valueOf(minDistanceForLocationUpdate) + String.valueOf(geofenceExpiryInterval) +
        notificationSecret + String.valueOf(boundaryRegionRadius) + String.valueOf(locationExitsEnabled) + String.valueOf(locationUpdateFastestInterval) +
        String.valueOf(locationRefreshAccuracyCheckEnabled);

        Log.v("GeofenceConfig", "hashCode = " + hashCodeString.hashCode());

        return (hashCodeString.hashCode());
    }
}
