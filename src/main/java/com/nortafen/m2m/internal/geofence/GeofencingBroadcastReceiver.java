package com.nortafen.m2m.internal.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.GeofenceConfig;
import com.nortafen.m2m.internal.data.UserLocation;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.network.LocationNotifyExitNetTask;
import com.nortafen.m2m.internal.network.LocationNotifyNetTask;
import com.nortafen.m2m.internal.util.ExecutorUtil;
import com.nortafen.m2m.internal.util.LocationUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the geofence transitions. A geofence's request id is a store's location id: entering
 * (or dwelling in) stores is reported to the server, and leaving them too when location exits are
 * enabled. Leaving the batch boundary means the store batch is refreshed around the new fix.
 */
public class GeofencingBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "inmarket." + GeofencingBroadcastReceiver.class.getSimpleName();
    static final String BATCH_BOUNDARY = "m2m-locations-batch-boundary";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The receiver may run before State has a context, so this broadcast's context is given to
        // it.
        if (State.singleton().getContext() == null) {
            State.singleton().setContext(context);
        }
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // A null event or an error ends the broadcast with only a log entry.
        if (event == null || event.hasError()) {
            Log.GEO.e(TAG, "onReceive() - " + (event == null ? "no geofencing event"
                    : LocationUtil.getErrorString(context, event.getErrorCode())));
            return;
        }
        int transition = event.getGeofenceTransition();
        Location location = event.getTriggeringLocation();
        boolean exit = transition == Geofence.GEOFENCE_TRANSITION_EXIT;
        List<String> storeIds = new ArrayList<>();
        for (Geofence geofence : event.getTriggeringGeofences()) {
            // The boundary is the SDK's own geofence, not a store, so it never enters the store
            // ids.
            if (BATCH_BOUNDARY.equals(geofence.getRequestId())) {
                // Only leaving the boundary matters; entering or dwelling in it is ignored.
                if (exit) {
                    Log.GEO.d(TAG, "onReceive() - left the batch boundary, refreshing the stores");
                    LocationManager.singleton(context).initiateLocationsFetch(context.getApplicationContext(), new UserLocation(location));
                }
            } else {
                storeIds.add(geofence.getRequestId());
            }
        }
        // Nothing to report when only the boundary triggered.
        if (storeIds.isEmpty()) {
            return;
        }
        LocationNotifyNetTask request;
        if (exit) {
            // Store exits are dropped unless enabled, but a boundary exit above has already
            // started the refresh.
            if (!GeofenceConfig.load(context).locationExitsEnabled) {
                return;
            }
            request = new LocationNotifyExitNetTask();
        } else {
            // Inside a store: the beacon sleep is reset, so beacons there are seen soon.
            State.singleton().setBeaconSleepState(State.BEACON_SLEEP_STATE.INSIDE_GEOFENCE_RESET_BEACON_SLEEP);
            request = new LocationNotifyNetTask();
        }
        // Enter and dwell both go out as a plain location notify.
        request.locationIds = storeIds;
        request.location = location;
        ExecutorUtil.executeTask(request);
    }
}
