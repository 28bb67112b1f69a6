/*
 * Reacts to each new user position by saving it, finding the nearest known store through
 * LocationManager and deciding whether to start a new fetch of store locations. The constructor
 * loads the geofence config and the shared LocationManagerState. It also seeds the manager's
 * polling interval from the config when none is set yet. onLocationChange is synchronized, so
 * overlapping updates run one at a time against the same persisted state. Each pass that gets past
 * the null check ends by committing the position to disk.
 */
package com.nortafen.m2m.internal.geofence;

import android.content.Context;

import com.nortafen.m2m.internal.data.GeofenceConfig;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.data.StoreLocation;
import com.nortafen.m2m.internal.data.UserLocation;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.util.LocationUtil;

public class LocationUpdatedHandler {
    private static String LOG_TAG = "inmarket."+LocationUpdatedHandler.class.getSimpleName();

    private Context context;
    private LocationManager mService = null;
    private LocationManagerState persistentState;
    private GeofenceConfig geofenceConfig;


    public LocationUpdatedHandler(Context appContext, LocationManager service) {
        context = appContext;
        mService = service;
        geofenceConfig = GeofenceConfig.load(context);
        persistentState = LocationManagerState.singleton(context);


        // An interval of 0 means none has been chosen, and only then is the configured
        // sleepSeconds applied. A value already set elsewhere is kept.
        if (LocationManager.singleton(context).getCurrentInterval(context) == 0) {

            LocationManager.singleton(context).setCurrentInterval(context, geofenceConfig.sleepSeconds);
        }
    }

    public synchronized void onLocationChange(UserLocation inLocation) {
        final String logPrefix = "onLocationChange() - ";

        if (inLocation == null) {
            Log.GEO.d(LOG_TAG, logPrefix + "no inLocation at onLocationChange");
            return;
        }

        Log.GEO.d(LOG_TAG, logPrefix + "onLocationChange lat/lon " + inLocation.getLatitude() + "," + inLocation.getLongitude());
        Log.PUB_INFO.i("inmarket.M2M", logPrefix + "Actively Monitoring for Location Changes");
        if (context == null) {
            Log.PUB_INFO.i("inmarket.M2M", logPrefix + "Need to close the Location Updates or give it a new context");
        }

        geofenceConfig.refresh();

        UserLocation newLocation = new UserLocation(inLocation);

        persistentState.setLastUserLocation(inLocation).commit();

        StoreLocation closestLocation = LocationManager.singleton(context).getClosestTo(context, inLocation);

        // Falls back to 1,000,000 when no store is known; the value is used only in the debug log
        // below.
        final double closestDist;
        if (closestLocation != null) {
            closestDist = LocationUtil.distanceToUserLocation(inLocation, closestLocation);
        } else {
            closestDist = 1000000;
        }

        if (closestLocation != null) {
            Log.GEO.d(LOG_TAG, logPrefix + "Closest Location is lat/lon " + closestLocation.getLatitude() + "," + closestLocation.getLongitude() + "; dist=" + closestDist);
        }

        // There are three branches. With no known store or no saved position, the retry budget is
        // reset and a fetch starts at once. If a store is known but no request location has been
        // recorded, nothing happens. Otherwise LocationManager decides whether the move justifies
        // a refresh.
        if (closestLocation == null || persistentState.getLastUserLocation() == null) {
            // We don't know anything of interest yet so fetch locations
            resetRetryCount();
            Log.GEO.d(LOG_TAG, logPrefix + "Rest Kicking off first location fetch with lat/lon " + newLocation.getLatitude() + "," + newLocation.getLongitude());
            mService.initiateLocationsFetch(context, newLocation);
        } else if (persistentState.getLastSuccessfulLocationsRequestedAt() == null) {
            Log.GEO.d(LOG_TAG, logPrefix + "No action will be taken at lat/lon " + newLocation.getLatitude() + "," + newLocation.getLongitude());
        } else {
            Log.GEO.d(LOG_TAG, logPrefix + "Evaluating whether we should refresh locations at lat/lon " + newLocation.getLatitude() + "," + newLocation.getLongitude());
            if (mService.evaluateLocationRefreshRequirement(newLocation)) {
                Log.GEO.d(LOG_TAG, logPrefix + "intending now to refresh locations");
                mService.initiateLocationsFetch(context, newLocation);
            } else {
                Log.GEO.d(LOG_TAG, logPrefix + "new location did not meet requirements for refresh");
            }
        }
        // Commits a second time so that the stored last position is the same object that was
        // handed to any fetch above.
        persistentState.setLastUserLocation(newLocation).commit();
    }

    /**
     * Reloads the retry budget from the service configuration and persists it at once, so a new
     * fetch cycle starts with the full count even if the process dies right after.
     */
    private void resetRetryCount() {
        final int availableRefreshRetries = M2MSvcConfig.instance(context.getApplicationContext()).getGeofenceLocRefreshRetries();
        persistentState.setLocationRefreshRetryCount(availableRefreshRetries).commit();
    }

}
