/*
 * Keeps a persisted record of when each beacon was last seen, for two separate groups, and decides
 * whether a new sighting is "cool". singleton returns one process-wide instance, taken from the
 * cache file when it can be deserialized and otherwise created empty. Each sighting and each trim
 * rewrites that file. The seen methods report coolness before overwriting the previous sighting.
 * The trim methods remove and return the entries whose last sighting has fallen outside the
 * window. Cooldown lengths, in seconds, are read from M2MSvcConfig on every call, so changes to
 * the config take effect at once.
 */
package com.nortafen.m2m.internal.beaconservice.data;

import android.content.Context;

import com.nortafen.m2m.internal.data.IBeacon;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.util.IoUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Class to track the state of beacons.
 *
 * Our beacons and feral beacons are managed separately.
 *
 * A beacon is "cool" if it has not been seen within a cooldown window,
 * expressed as seconds in the past. A beacon that was never seen is cool.
 *
 */
public class BeaconStates implements Serializable {
    public static final String BEACON_STATES_FILE = "beaconStates.ser";
    public static final long serialVersionUID = 20170838161904L;
    private static final transient String TAG = "inmarket." + BeaconStates.class.getSimpleName();
    private static transient BeaconStates instance;
    /**
     * Not serialized, so a deserialized instance has no context until singleton assigns one. save
     * and the config lookups need it to be set first.
     */
    private transient Context context;
    private HashMap<String, IBeacon> ourBeacons = new HashMap<>(); // beacons from our program
    private HashMap<String, IBeacon> feralBeacons = new HashMap<>(); // beacons from other programs

    // no one else can construct one of these
    private BeaconStates() {
    }

    /**
     * Every call overwrites the stored context with the one passed, so the most recent caller's
     * context is used for the cache path and the config lookups.
     */
    public synchronized static BeaconStates singleton(Context context) {
        if (instance == null) {
            instance = load(context);
            if (instance == null) {
                instance = new BeaconStates();
            }
            instance.context = context;
        } else
            instance.context = context;

        return instance;
    }

    /**
     * Returns whether the beacon was cool, then records it as seen now. A second call within the
     * cooldown therefore returns false.
     */
    public boolean ourBeaconSeen(IBeacon beacon) {
        M2MSvcConfig config = M2MSvcConfig.instance(instance.context);
        return _beaconSeen(config.getIBeaconCooldown(), ourBeacons, beacon);
    }

    public boolean feralBeaconSeen(IBeacon beacon) {
        M2MSvcConfig config = M2MSvcConfig.instance(instance.context);
        return _beaconSeen(config.getFeralBeaconCooldown(), feralBeacons, beacon);
    }

    public List<IBeacon> trimExpiredOurBeacons() {
        M2MSvcConfig config = M2MSvcConfig.instance(instance.context);
        return _trim(config.getIBeaconCooldown(), ourBeacons);
    }

    public List<IBeacon> trimExpiredFeralBeacons() {
        M2MSvcConfig config = M2MSvcConfig.instance(instance.context);
        return _trim(config.getFeralBeaconCooldown(), feralBeacons);
    }

    private static synchronized BeaconStates load(Context context) {
        File instanceData = new File(context.getCacheDir(), BEACON_STATES_FILE);
        return (BeaconStates) IoUtil.deserializeObject(instanceData);
    }

    private synchronized void save() {
        File instanceData = new File(context.getCacheDir(), BEACON_STATES_FILE);
        IoUtil.serializeObject(instanceData, this);
    }

    /**
     * Order matters: coolness must be computed from the previous sighting before the map entry is
     * replaced, or every sighting would look as if it had just been seen. The caller's beacon
     * object itself is stamped in milliseconds and stored, and the whole state is written to disk.
     */
    private synchronized boolean _beaconSeen(long rate, HashMap<String, IBeacon> beacons, IBeacon beacon) {
        boolean ret = isCool(rate, beacons, beacon);

        beacon.setTimestamp(new Date().getTime()); // current time in millis
        beacons.put(beacon.keyFor(), beacon);

        save();
        return ret;
    }

    private synchronized boolean isCool(long rate, HashMap<String, IBeacon> beacons, IBeacon beacon) {
        Date now = new Date();
        final Date coolIfBefore = new Date();
        // rate is in seconds and the arithmetic is done in long. Example: rate 600 at now =
        // 1,000,000 ms gives a threshold of 400,000 ms, so a last sighting at 399,999 is cool and
        // one at 400,000 is not.
        coolIfBefore.setTime(now.getTime() - 1000 * rate);

        Log.v(TAG, "entering isCool at " + now + ", and cool if last seen before " + coolIfBefore);

        boolean ret = true;
        IBeacon lastSighting = beacons.get(beacon.keyFor());        // last sighting of this beacon


        // A beacon with no recorded sighting keeps ret true, so it counts as cool.
        if (lastSighting != null) {
            if (lastSighting.getTimestamp() < coolIfBefore.getTime())     // seen before the cooldown window
                ret = true;
            else
                ret = false;
        }

        Log.v(TAG, "beacon " + beacon + " is " + (ret ? "cool" : "not cool"));
        return ret;
    }

    /**
     * Each entry is looked up by its own key, so isCool compares that entry's stored timestamp
     * with the window. The iterator's remove lets the map shrink while it is walked. The file is
     * rewritten even when nothing was removed.
     */
    private synchronized List<IBeacon> _trim(long rate, HashMap<String, IBeacon> beacons) {
        Log.v(TAG, "entering trim with " + beacons.size() + " beacons and expire at " + rate);
        List<IBeacon> nowCool = new ArrayList<>();

        Iterator<Map.Entry<String, IBeacon>> iter = beacons.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, IBeacon> entry = iter.next();
            Date seenAt = new Date(entry.getValue().getTimestamp());

            Log.v(TAG, "beacon " + entry.getValue() + " last seen at " + seenAt);

            if (isCool(rate, beacons, entry.getValue())) {
                nowCool.add(entry.getValue());
                Log.v(TAG, "beacon is now cool " + entry.getValue());
                iter.remove();
            }
        }

        save();
        Log.v(TAG, "leaving trim with " + beacons.size() + " beacons, trimming " + nowCool.size() + " beacons, and expire at " + rate);

        return nowCool;
    }
}
