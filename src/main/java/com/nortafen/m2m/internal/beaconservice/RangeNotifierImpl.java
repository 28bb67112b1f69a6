/*
 * Feeds each beacon from a ranging pass into the shared ServiceState, wrapping it as an IBeacon
 * first.
 */
package com.nortafen.m2m.internal.beaconservice;

import android.content.Context;

import com.nortafen.m2m.internal.data.IBeacon;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.notouch.altbeacon.beacon.Beacon;
import com.nortafen.notouch.altbeacon.beacon.RangeNotifier;
import com.nortafen.notouch.altbeacon.beacon.Region;

import java.util.Collection;

public class RangeNotifierImpl implements RangeNotifier {
    private static final String TAG = "inmarket." + RangeNotifierImpl.class.getSimpleName();

    private Context context;
    private ServiceState serviceState;

    public RangeNotifierImpl(Context context, ServiceState serviceState) {
        this.serviceState = serviceState;
        this.context = context.getApplicationContext();
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {

        // Every beacon goes to the general ranging record. During naked ranging it is first
        // recorded in the naked-ranging record as well, so such a beacon is reported to both. An
        // empty collection changes nothing.
        for (Beacon beacon : beacons) {
            IBeacon ib = new IBeacon(beacon);
            String beaconKey = ib.keyFor();
            Log.v(TAG, "beacon seen " + beaconKey);
            if (serviceState.isNakedRanging()) {
                serviceState.beaconSeenDuringNakedRanging(ib);
            }
            serviceState.beaconSeenDuringRanging(ib);
        }
    }
}
