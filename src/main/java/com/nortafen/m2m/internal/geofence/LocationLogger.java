/*
 * Builds a rate-limited, bounded trail of location fixes. A fix is kept only if it is at least
 * location_log_interval seconds newer than the last kept one; the oldest entries are then dropped
 * above MAX_ENTRIES, the trail is committed to M2MSvcConfig, and the fix is sent as a "location"
 * device log entry.
 */
package com.nortafen.m2m.internal.geofence;

import android.content.Context;

import com.nortafen.m2m.internal.M2MServiceUtil;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.data.UserLocation;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.network.Json;

import java.util.List;

/**
 * Keeps a trail of the user's fixes, one per location_log_interval seconds, in the config (at
 * most MAX_ENTRIES), and sends each kept fix as a "location" device log entry.
 */
public class LocationLogger {
    private static final String TAG = "inmarket." + LocationLogger.class.getSimpleName();
    static final int MAX_ENTRIES = 100;

    private static LocationLogger instance;
    private Context context;

    private LocationLogger() {
    }

    public static synchronized LocationLogger logger(Context context) {
        if (instance == null) {
            instance = new LocationLogger();
        }
        // The application context is refreshed on every call, so addLocation always uses the most
        // recently supplied one.
        instance.context = context.getApplicationContext();
        return instance;
    }

    public synchronized void addLocation(UserLocation location) {
        if (location == null || location.getLocation() == null) {
            return;
        }
        M2MSvcConfig config = M2MSvcConfig.instance(context);
        List<UserLocation> trail = config.getLocationsList();
        long intervalMs = config.getLocationLogInterval() * 1000L;
        // An interval of 0 or less disables logging. With an interval of 60 s (60000 ms) and a
        // last kept fix at 1000000 ms, a fix at 1030000 ms gives 30000 < 60000 and is dropped.
        if (intervalMs <= 0 || (!trail.isEmpty() && location.getTime() - trail.get(trail.size() - 1).getTime() < intervalMs)) {
            return;
        }
        Log.GEO.v(TAG, "addLocation() - keeping " + location);
        trail.add(new UserLocation(location));
        // Removes from the front, which holds the oldest fixes, until at most MAX_ENTRIES remain.
        while (trail.size() > MAX_ENTRIES) {
            trail.remove(0);
        }
        // The trail is persisted before the log entry is sent.
        config.commit(context);
        M2MServiceUtil.sendDeviceLogEntry(context, "location", String.valueOf(Json.locationNew(location.getLocation())));
    }
}
