/*
 * Reacts to beacon region monitoring callbacks, but only for regions whose unique id starts with
 * "m2m-"; all others are ignored. Entering such a region starts a ranging session unless one is
 * already running. Exiting it sends an exit report once a location arrives, and state changes are
 * only logged. Each handled event also goes to the device log. Feral beacon sightings are counted
 * in a map shared through ServiceState and keyed by the beacon's key.
 */
package com.nortafen.m2m.internal.beaconservice;

import android.content.Context;
import android.location.Location;

import com.nortafen.m2m.internal.M2MServiceUtil;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.IBeacon;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.geofence.LocationManager;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.network.IBeaconNotifyExitNetTask;
import com.nortafen.m2m.internal.util.ExecutorUtil;
import com.nortafen.notouch.altbeacon.beacon.Beacon;
import com.nortafen.notouch.altbeacon.beacon.BeaconManager;
import com.nortafen.notouch.altbeacon.beacon.MonitorNotifier;
import com.nortafen.notouch.altbeacon.beacon.Region;

import java.util.Date;

/**
 * Standard MonitorNotifier implementation
 */
public class MonitorNotifierImpl implements MonitorNotifier {
    private static final String TAG = "inmarket." + MonitorNotifierImpl.class.getSimpleName();

    private Context context;
    private ServiceState serviceState;

    /**
     * Keeps the application context, which lives as long as the process, rather than whatever
     * context the caller passed.
     */
    public MonitorNotifierImpl(Context context, ServiceState serviceState) {
        this.context = context.getApplicationContext();
        this.serviceState = serviceState;
    }

    /**
     * Called when a Region defined by the startMonitoringForRegion call is entered.
     *
     * @param region the entered region
     */
    @Override
    public void didEnterRegion(Region region) {
        Log.BT.v("inmarket.MONITORING", "MonitorNotifier::didEnterRegion(" + region + ")");
        BeaconManager.getInstanceForApplication(this.context);
        // Only regions with a UUID and an id prefixed "m2m-" are handled; for any other region the
        // callback does nothing beyond the verbose log.
        if (region.getId1() != null && region.getUniqueId() != null && region.getUniqueId().startsWith("m2m-"))
        {
            String logMsg = "";
            try {
                // At most one ranging session is started here at a time; an entry while ranging
                // only records that it was skipped.
                if (serviceState.isRanging(context)) {
                    logMsg = "Already ranging, so will not start another.  Entered region ";
                    Log.BT.d("inmarket.RANGING", "MonitorNotifier:: Already ranging operation for " + region);
                } else {
                    // Ranges the entered region for a session, then reports what was ranged.
                    logMsg = "Started ranging on entering region ";
                    BeaconService.rangeRegion(region, M2MSvcConfig.instance(context).getSessionTime(), BeaconService::processRangedBeacons);
                }
            }
            catch (Throwable t) {
                logMsg = "An exception occurred: " + t.getMessage() + ".  On entering region ";
                Log.e(TAG, logMsg + region, t);
            }
            finally
            {
                // Runs on every path, so a device log entry is sent even when starting the ranging
                // throws; logMsg then holds the exception text in place of the normal prefix.
                M2MServiceUtil.sendDeviceLogEntry(
                        State.singleton().getContext(),
                        "region-entry",
                        logMsg + region.toString());

            }
        }
    }

    /**
     * Called when a Region defined by the startMonitoringForRegion call is exited.
     *
     * @param region the exited region
     */
    @Override
    public void didExitRegion(final Region region) {
        Log.BT.v("inmarket.MONITORING", "MonitorNotifier::didExitRegion(" + region + ")");
        if (region.getId1() != null && region.getUniqueId() != null && region.getUniqueId().startsWith("m2m-"))
        {
            M2MServiceUtil.sendDeviceLogEntry(
                    State.singleton().getContext().getApplicationContext(),
                    "region-exit",
                    "Exited region " + region.toString());
            initiateNotifyExit(region);
        }
    }

    @Override
    public void didDetermineStateForRegion(int state, Region region) {
        if (region.getUniqueId() != null && region.getUniqueId().startsWith("m2m-")) {
            // A state of 0 is reported as outside and any other value as inside; unlike entry and
            // exit, this callback doesn't require a non-null UUID.
            M2MServiceUtil.sendDeviceLogEntry(
                    State.singleton().getContext().getApplicationContext(), "region-state",
                    "Did determine a " + (state == 0 ? "outside" : "inside") + " state for region " + region.toString());
            Log.BT.v("inmarket.MONITORING", "MonitorNotifier::didDetermineStateForRegion("
                    + state + "," + region + ")");
        }
    }

    /**
     * Records a sighting of a feral beacon, counting repeated sightings.
     *
     * @param beacon the beacon seen
     */
    public void didSeeFeralBeacon(Beacon beacon)
    {
        M2MServiceUtil.sendDeviceLogEntry(
                this.context,
                "feral-beacons-seen",
                "Did see a feral beacon" + beacon.toString());
        // Locks on the shared map itself so two sightings of the same beacon can't read the same
        // count and lose an increment; the count is only protected against code taking this same
        // lock.
        synchronized (serviceState.getFeralBeacons())
        {
            String ferbKey = new IBeacon(beacon).keyFor();
            // A repeat sighting raises the stored count by one, e.g. 3 becomes 4; a first sighting
            // stores a fresh IBeacon with whatever count its constructor sets.
            if (serviceState.getFeralBeacons().containsKey(ferbKey))
            {
                IBeacon ib = serviceState.getFeralBeacons().get(ferbKey);
                long count = ib.getCount();
                ib.setCount(++count);

                serviceState.getFeralBeacons().put(ferbKey, ib);

                Log.BT.d("inmarket.FERALBEACON", "MonitorNotifier::didSeeFeralBeacon() - " + ferbKey + "already exists, seen before " + ib.getCount());
            }
            else
            {
                Log.BT.d("inmarket.FERALBEACON", "MonitorNotifier::didSeeFeralBeacon() - adding " + ferbKey + "to feral beacon list");
                serviceState.getFeralBeacons().put(ferbKey, new IBeacon(beacon));
            }
        }
    }

    /**
     * Builds an exit report from the region's identifiers and hands it to the executor only once
     * the location manager calls back, so the request goes out with that location set. The only
     * caller, didExitRegion, has already checked that id1 is non-null.
     */
    private void initiateNotifyExit(final Region region) {

        final Context context = this.context;

        final M2MSvcConfig config = M2MSvcConfig.instance(context);
        IBeacon beacon = new IBeacon();
        beacon.setProximityUuid(region.getId1().toString());
        // Whole seconds since the epoch: the millisecond time divided by 1000, truncated.
        beacon.setTimestamp(new Date().getTime() / 1000);

        // Major and minor are copied only when both are present; a region defined by UUID alone
        // leaves them at the IBeacon defaults.
        if (region.getId2() != null && region.getId3() != null) {
            beacon.setMajor(region.getId2().toInt());
            beacon.setMinor(region.getId3().toInt());
        }

        final IBeaconNotifyExitNetTask request = new IBeaconNotifyExitNetTask();
        request.beacon = beacon;

        LocationManager locMgr = LocationManager.singleton(context);

        // the exit notification is sent once a location update arrives
        locMgr.getLocationUpdate(context, config.getRefreshLocationTimeout(), new LocationManager.LocationCallback() {
            @Override
            public void onLocation(Location location) {
                // The request is filled in before it is handed to the executor, so the network
                // task sees both the beacon and the location.
                request.location = location;

                ExecutorUtil.executeTask(request);
            }
        });
    }
}
