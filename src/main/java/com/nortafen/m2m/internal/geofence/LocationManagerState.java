/*
 * Keeps the geofence location manager's working state as one process-wide instance. singleton
 * creates it once and reloads the last user location from a serialized file in the app cache
 * directory. Callers change it through chained setters and then call commit, which writes the
 * whole object back to that file; nothing is saved until commit runs. The context is transient, so
 * it is replaced on every singleton call rather than serialized.
 */
package com.nortafen.m2m.internal.geofence;

import android.content.Context;

import com.nortafen.m2m.internal.data.StoreLocation;
import com.nortafen.m2m.internal.data.UserLocation;
import com.nortafen.m2m.internal.util.IoUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class LocationManagerState implements Serializable {
    private static final long serialVersionUID = 20170821104123L;

    /**
     * Shared instance, created lazily under the class lock in singleton.
     */
    private static LocationManagerState instance;

    /**
     * File name under getCacheDir(); the system may clear the cache, after which the state starts
     * over from defaults.
     */
    private static String STATE_FILE = "LocationManagerState" + ".State" + ".ser";
    private transient Context context = null;

    private StoreLocation lastBoundaryRegion = null;

    private ArrayList<StoreLocation> lastNetworkRequestedBatch = new ArrayList<>(300);

    private UserLocation lastUserLocation = null;
    private UserLocation lastSuccessfulLocationsRequestedAt = null;
    private Long lastSuccessfulLocationsRequestTime = 0L;
    private Integer locationRefreshRetryCount = 0;

    private LocationManagerState(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so that concurrent first calls build and restore just one instance. Later calls
     * only swap in the newest context, which commit uses to find the cache directory.
     */
    public static synchronized LocationManagerState singleton(Context context) {
        if (instance == null) {
            instance = new LocationManagerState(context);
            instance.restore();
        }

        instance.context = context;
        return instance;
    }

    public void commit() {
        IoUtil.serializeObject(new File(context.getCacheDir(), STATE_FILE), this);
    }

    /**
     * Only lastUserLocation is copied from the saved object. The batch, boundary region, request
     * time, request location and retry count keep their field defaults after a restart. A missing
     * file, or a null result from deserializeObject, leaves every field at its default.
     */
    private void restore() {
        File stateFile = new File(context.getCacheDir(), STATE_FILE);
        if (stateFile.exists()) {
            LocationManagerState obj = (LocationManagerState) IoUtil.deserializeObject(stateFile);
            if (obj != null) {
                lastUserLocation = obj.lastUserLocation;
            }
        }
    }

    /**
     * Returns a new list, so callers can change it without altering the stored batch; the setter,
     * by contrast, keeps the caller's own list.
     */
    public ArrayList<StoreLocation> getLastNetworkRequestedBatch() {
        return new ArrayList<StoreLocation>(lastNetworkRequestedBatch);
    }

    public LocationManagerState setLastNetworkRequestedBatch(ArrayList<StoreLocation> inLastNetworkRequestedBatch) {
        lastNetworkRequestedBatch = inLastNetworkRequestedBatch;
        return this;
    }

    public long getLastSuccessfulLocationsRequestTime() {
        return lastSuccessfulLocationsRequestTime;
    }

    public LocationManagerState setLastSuccessfulLocationsRequestTime(long lastSuccessfulLocationsRequestTime) {
        this.lastSuccessfulLocationsRequestTime = lastSuccessfulLocationsRequestTime;
        return this;
    }

    public UserLocation getLastUserLocation() {
        return lastUserLocation;
    }

    public LocationManagerState setLastUserLocation(UserLocation lastUserLocation) {
        this.lastUserLocation = lastUserLocation;
        return this;
    }

    public UserLocation getLastSuccessfulLocationsRequestedAt() {
        return lastSuccessfulLocationsRequestedAt;
    }

    public LocationManagerState setLastSuccessfulLocationsRequestedAt(UserLocation lastSuccessfulLocationsRequestedAt) {
        this.lastSuccessfulLocationsRequestedAt = lastSuccessfulLocationsRequestedAt;
        return this;
    }

    public Integer getLocationRefreshRetryCount() {
        return locationRefreshRetryCount;
    }

    public LocationManagerState setLocationRefreshRetryCount(Integer locationFetchRetryCount) {
        this.locationRefreshRetryCount = locationFetchRetryCount;
        return this;
    }

    public StoreLocation getLastBoundaryRegion() {
        return lastBoundaryRegion;
    }

    public LocationManagerState setLastBoundaryRegion(StoreLocation lastBoundaryRegion) {
        this.lastBoundaryRegion = lastBoundaryRegion;
        return this;
    }
}
