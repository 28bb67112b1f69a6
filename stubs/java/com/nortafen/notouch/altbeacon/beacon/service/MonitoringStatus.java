// Stand-in for the repackaged beacon-scanning library's service.MonitoringStatus (the Bluetooth
// radio is a device this machine lacks).
package com.nortafen.notouch.altbeacon.beacon.service;

import android.content.Context;

import com.nortafen.notouch.altbeacon.beacon.Region;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The monitored regions of one application. Callers lock this object while reading or changing
 * them; the BeaconManager stand-in does the same.
 */
public class MonitoringStatus {
    private static MonitoringStatus instance;

    private final Context context;
    /**
     * Kept in memory only; the library also saves region states to a file.
     */
    private final Set<Region> regions = new LinkedHashSet<>();

    private MonitoringStatus(Context context) {
        this.context = context;
    }

    /** One instance per application; a new application (e.g. a new test) gets a fresh one. */
    public static synchronized MonitoringStatus getInstanceForApplication(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new MonitoringStatus(app);
        }
        return instance;
    }

    public synchronized void addRegion(Region region) {
        regions.remove(region);
        regions.add(region);
    }

    public synchronized void removeRegion(Region region) {
        regions.remove(region);
    }

    public synchronized Collection<Region> regions() {
        return new ArrayList<>(regions);
    }
}
