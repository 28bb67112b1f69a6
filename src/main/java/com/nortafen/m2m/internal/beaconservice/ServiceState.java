/*
 * Holds the shared, mutable beacon bookkeeping for the beacon service: sightings recorded during
 * ranging and naked ranging, per-beacon cooldown deadlines, feral cooldown values, and the current
 * sleep interval. The getters return the live collections themselves, so any caller that changes
 * them should lock on the same map object that the methods here synchronize on.
 * beaconSeenDuringRanging checks and clears a beacon's cooldown deadline before recording the
 * sighting, while beaconSeenDuringNakedRanging records every sighting without any cooldown check.
 * Feral cooldowns last across restarts only through loadFeralBeaconCooldown and
 * saveFeralBeaconCooldown, which read and write a file in the application cache directory.
 */
package com.nortafen.m2m.internal.beaconservice;

import android.content.Context;

import com.nortafen.m2m.internal.data.IBeacon;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.util.IoUtil;
import com.nortafen.notouch.altbeacon.beacon.BeaconManager;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class to track state information for BeaconService instances.
 *
 */
public class ServiceState {
    private Map<String, IBeacon> feralBeacons = new HashMap<String, IBeacon>();
    private static final String TAG = "inmarket." + ServiceState.class.getSimpleName();
    private boolean isRanging = false;
    private boolean isNakedRanging = false;
    private List<IBeacon> nakedRanges = new ArrayList<IBeacon>();
    private Map<String, IBeacon> nakedRangedBeacons = new HashMap<String, IBeacon>(); //key is iBeaconKey, value is iBeacon
    /**
     * Deadlines are absolute times. A key whose Date is not yet in the past makes
     * beaconSeenDuringRanging drop the sighting.
     */
    private Map<String, Date> iBeaconCooldown = new HashMap<String, Date>(); //key is iBeaconKey, value is the time when the beacon should have cool down
    /**
     * The whole map is replaced by loadFeralBeaconCooldown and written out whole by
     * saveFeralBeaconCooldown; nothing else in this class reads its values.
     */
    private Map<String, Long> feralBeaconCooldown = new HashMap<String, Long>(); //key is iBeaconKey
    private final Map<String, IBeacon> iBeaconRanged = new HashMap<String, IBeacon>();
    /**
     * Starts at 30 and changes only through setCurrentSleepInterval.
     */
    private int currentSleepInterval = 30; // default is 30

    public Map<String, Date> getIBeaconCooldown() {
        return iBeaconCooldown;
    }

    public Map<String, IBeacon> getIBeaconRanged() {
        return iBeaconRanged;
    }

    /**
     * Ignores the isRanging field and asks the application-wide BeaconManager instead. It returns
     * true when at least one region is currently being ranged, so the answer follows the library's
     * state rather than anything recorded here.
     */
    public boolean isRanging(Context context) {
        return BeaconManager.getInstanceForApplication(context).getRangedRegions().size() > 0;
    }

    public Boolean isNakedRanging() {
        return isNakedRanging;
    }

    public void setNakedRanging(Boolean newValue) {
        isNakedRanging = newValue;
    }

    public Map<String, IBeacon> getNakedRangedBeacons() {
        return nakedRangedBeacons;
    }

    public List<IBeacon> getNakedRanges() {
        return nakedRanges;
    }

    public Map<String, IBeacon> getFeralBeacons() {
        return feralBeacons;
    }

    public Map<String, Long> getFeralBeaconCooldown() {
        return feralBeaconCooldown;
    }

    /**
     * The map is cleared first, so a missing or unreadable file (deserializeObject returning null)
     * leaves it empty rather than holding stale entries. The whole swap runs under the map's lock,
     * so readers that lock on the same map never see it half filled.
     */
    public void loadFeralBeaconCooldown(Context context) {
        synchronized (feralBeaconCooldown) {
            feralBeaconCooldown.clear();
            // The raw cast checks no element types, so a file holding other types is only noticed
            // later, when entries are read as Long.
            Map<String, Long> map = (Map) IoUtil
                    .deserializeObject(new File(context.getApplicationContext()
                            .getCacheDir(), "feralBeaconCoolDown"));
            if (map != null) {
                feralBeaconCooldown.putAll(map);
            }
        }
    }

    /**
     * Serializes the live HashMap under its own lock so that no put can interleave with the write.
     * The Serializable cast holds because HashMap implements it.
     */
    public void saveFeralBeaconCooldown(Context context) {
        synchronized (feralBeaconCooldown) {
            IoUtil.serializeObject(
                    new File(context.getCacheDir(), "feralBeaconCoolDown"),
                    (Serializable) feralBeaconCooldown);
        }
    }

    public int getCurrentSleepInterval() {
        return currentSleepInterval;
    }

    public void setCurrentSleepInterval(int newInterval) {
        currentSleepInterval = newInterval;
    }

    /**
     * Records a sighting with no cooldown check. The first sighting of a key stores a new IBeacon
     * stamped with the current time in whole seconds, so 12345678 ms becomes 12345. Later
     * sightings only add one to that stored entry's count, so its timestamp stays at the first
     * sighting.
     */
    public void beaconSeenDuringNakedRanging(IBeacon beacon) {
        String key = beacon.keyFor();
        synchronized (getNakedRangedBeacons()) {
            if (!getNakedRangedBeacons().containsKey(key)) {
                Log.BT.v("inmarket.RANGING", "beacon " + key + " will be sent to the /i-beacon/notify endpoint.");
                IBeacon foundIbeacon = new IBeacon(beacon);
                foundIbeacon.setTimestamp(new Date().getTime()/1000);
                getNakedRangedBeacons().put(key, foundIbeacon);
            } else {
                IBeacon ibeacon = getNakedRangedBeacons().get(key);
                long count = ibeacon.getCount();
                count = count + 1;
                ibeacon.setCount(count);
                //do we need to update the timestamp??
                getNakedRangedBeacons().put(key, ibeacon);
                Log.BT.v("inmarket.RANGING", "beacon " + key + " already to be sent to the /i-beacon/notify endpoint.");
            }
        }
    }

    /**
     * Same recording as the naked variant, but gated by iBeaconCooldown. Locks are taken ranged
     * map first, then cooldown map, and other code that takes both should keep that order.
     * Example: if the deadline is 5000 ms ahead, the sighting is dropped and nothing is counted.
     * Once the deadline has passed, the key is removed, so later sightings skip the check.
     */
    public void beaconSeenDuringRanging(IBeacon beacon) {
        String key = beacon.keyFor();
        synchronized(getIBeaconRanged()) {
            synchronized (getIBeaconCooldown()) {
                if (getIBeaconCooldown().containsKey(key)) {
                    Date date = getIBeaconCooldown().get(key);
                    Date now = new Date();
                    // Date.after is strict, so a sighting at exactly the deadline still counts as
                    // cooling down.
                    if (!now.after(date)) {
                        Log.BT.d("inmarket.RANGING", "IBeacon " + key + " has NOT cooled down yet, still " + (date.getTime() - now.getTime()) + " milliseconds to go.");
                        return;
                    }
                    Log.BT.d("inmarket.RANGING", "IBeacon " + key + " has been cool for " + (now.getTime() - date.getTime()) + " milliseconds now.");
                    getIBeaconCooldown().remove(key);
                }
            }
            if (!getIBeaconRanged().containsKey(key)) {
                Log.BT.v("inmarket.RANGING", "beacon " + key + " will be sent to the /i-beacon/notify endpoint.");
                IBeacon foundIbeacon = new IBeacon(beacon);
                foundIbeacon.setTimestamp(new Date().getTime()/1000);
                getIBeaconRanged().put(key, foundIbeacon);
            } else {
                IBeacon ibeacon = getIBeaconRanged().get(key);
                long count = ibeacon.getCount();
                count = count + 1;
                ibeacon.setCount(count);
                //do we need to update the timestamp??
                getIBeaconRanged().put(key, ibeacon);
                Log.BT.v("inmarket.RANGING", "beacon " + key + " already to be sent to the /i-beacon/notify endpoint.");
            }
        }
    }

}
