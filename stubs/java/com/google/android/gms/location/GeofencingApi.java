// Stand-in for Google Play services' geofencing (the Play services app is a host this machine
// lacks): geofences are kept here and checked against every fix of android.location.LocationManager.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the added geofences (a geofence replaces one with the same request id; at most 100
 * geofences and 5 PendingIntents, as Play services allows) and checks each one against every new
 * fix of the Android providers. A crossing sends the geofence's PendingIntent an Intent for
 * GeofencingEvent.fromIntent: ENTER on coming inside, EXIT on leaving, DWELL after staying inside
 * for the loitering delay, each only when the geofence asked for it; geofences crossing together
 * go in one Intent. When added, a geofence is checked against the last known fix and reports
 * only what the request's initial trigger asks for (if no fix is known yet, the first fix counts
 * as that check). Expired geofences are dropped.
 */
public class GeofencingApi {
    private static final int MAX_GEOFENCES = 100;
    private static final int MAX_PENDING_INTENTS = 5;

    private final Map<String, Fence> fences = new LinkedHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    private final android.location.LocationListener fixListener = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onFix(location);
        }
    };

    GeofencingApi() {
    }

    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request,
                                                           PendingIntent pendingIntent) {
        AndroidLocations.checkConnected(client);
        AndroidLocations.checkPermission(client.getContext(), true);
        useContext(client.getContext());

        Set<String> ids = new HashSet<>(fences.keySet());
        Set<PendingIntent> intents = new HashSet<>();
        intents.add(pendingIntent);
        for (Fence fence : fences.values()) {
            intents.add(fence.pendingIntent);
        }
        for (Geofence geofence : request.getGeofences()) {
            ids.add(geofence.getRequestId());
        }
        if (ids.size() > MAX_GEOFENCES) {
            return new PendingResult<>(new Status(GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES));
        }
        if (intents.size() > MAX_PENDING_INTENTS) {
            return new PendingResult<>(new Status(GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS));
        }

        List<Fence> added = new ArrayList<>();
        for (Geofence geofence : request.getGeofences()) {
            // A Geofence not built by Geofence.Builder fails this cast with ClassCastException,
            // while Play services rejects it with IllegalArgumentException.
            Fence fence = new Fence((CircleGeofence) geofence, pendingIntent, request.getInitialTrigger());
            Fence old = fences.put(geofence.getRequestId(), fence);
            if (old != null) {
                handler.removeCallbacksAndMessages(old);
            }
            added.add(fence);
        }
        if (fences.size() == added.size()) {
            AndroidLocations.listen(context, fixListener);
        }
        Location last = AndroidLocations.lastKnown(context);
        if (last != null) {
            check(added, last);
        }
        return new PendingResult<>(new Status(GeofenceStatusCodes.SUCCESS));
    }

    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        AndroidLocations.checkConnected(client);
        useContext(client.getContext());
        for (Fence fence : new ArrayList<>(fences.values())) {
            if (fence.pendingIntent.equals(pendingIntent)) {
                remove(fence);
            }
        }
        return new PendingResult<>(new Status(GeofenceStatusCodes.SUCCESS));
    }

    /** A new application (e.g. a new test) starts with no geofences. */
    private void useContext(Context clientContext) {
        if (context != clientContext) {
            if (context != null) {
                for (Fence fence : new ArrayList<>(fences.values())) {
                    remove(fence);
                }
            }
            context = clientContext;
        }
    }

    private void remove(Fence fence) {
        fences.remove(fence.geofence.requestId);
        handler.removeCallbacksAndMessages(fence);
        if (fences.isEmpty()) {
            AndroidLocations.stopListening(context, fixListener);
        }
    }

    private synchronized void onFix(Location fix) {
        check(new ArrayList<>(fences.values()), fix);
    }

    private void check(List<Fence> toCheck, Location fix) {
        Map<PendingIntent, Map<Integer, List<Fence>>> crossings = new LinkedHashMap<>();
        long now = SystemClock.elapsedRealtime();
        for (Fence fence : toCheck) {
            // An expired geofence is dropped only here, when a fix or an add checks it, and counts
            // toward the limit until then; Play services drops it when its time runs out.
            if (fence.expireAt <= now) {
                remove(fence);
                continue;
            }
            boolean inside = fence.geofence.contains(fix);
            Boolean before = fence.inside;
            int transition = fence.update(inside);
            fence.lastFix = fix;
            if (!inside) {
                handler.removeCallbacksAndMessages(fence);
            } else if (before == Boolean.FALSE
                    || (before == null && (fence.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_DWELL) != 0)) {
                scheduleDwell(fence);
            }
            if (transition != 0 && fence.wants(transition)) {
                crossings.computeIfAbsent(fence.pendingIntent, k -> new LinkedHashMap<>())
                        .computeIfAbsent(transition, k -> new ArrayList<>()).add(fence);
            }
        }
        for (Map.Entry<PendingIntent, Map<Integer, List<Fence>>> byIntent : crossings.entrySet()) {
            for (Map.Entry<Integer, List<Fence>> byTransition : byIntent.getValue().entrySet()) {
                fire(byIntent.getKey(), byTransition.getKey(), byTransition.getValue(), fix);
            }
        }
    }

    private void scheduleDwell(Fence fence) {
        if (!fence.wants(Geofence.GEOFENCE_TRANSITION_DWELL)) {
            return;
        }
        handler.removeCallbacksAndMessages(fence);
        handler.postAtTime(() -> {
            synchronized (GeofencingApi.this) {
                if (fences.get(fence.geofence.requestId) == fence && fence.inside == Boolean.TRUE) {
                    List<Fence> one = new ArrayList<>();
                    one.add(fence);
                    fire(fence.pendingIntent, Geofence.GEOFENCE_TRANSITION_DWELL, one, fence.lastFix);
                }
            }
        }, fence, SystemClock.uptimeMillis() + fence.geofence.loiteringDelay);
    }

    private void fire(PendingIntent pendingIntent, int transition, List<Fence> crossed, Location fix) {
        List<CircleGeofence> geofences = new ArrayList<>();
        for (Fence fence : crossed) {
            geofences.add(fence.geofence);
        }
        Intent fillIn = GeofencingEvent.toIntent(transition, geofences, fix);
        try {
            pendingIntent.send(context, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            for (Fence fence : new ArrayList<>(fences.values())) {
                if (fence.pendingIntent.equals(pendingIntent)) {
                    remove(fence);
                }
            }
        }
    }

    /** One added geofence and where the device is relative to it (null: not known yet). */
    private static final class Fence {
        final CircleGeofence geofence;
        final PendingIntent pendingIntent;
        final int initialTrigger;
        final long expireAt;
        Boolean inside;
        Location lastFix;

        Fence(CircleGeofence geofence, PendingIntent pendingIntent, int initialTrigger) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
            this.initialTrigger = initialTrigger;
            this.expireAt = geofence.expirationDuration == Geofence.NEVER_EXPIRE
                    ? Long.MAX_VALUE : SystemClock.elapsedRealtime() + geofence.expirationDuration;
        }

        boolean wants(int transition) {
            return (geofence.transitionTypes & transition) != 0;
        }

        /** Records the new side and returns the transition to report (0: none). */
        int update(boolean nowInside) {
            Boolean before = inside;
            inside = nowInside;
            if (before == null) {
                if (nowInside) {
                    return (initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0 ? Geofence.GEOFENCE_TRANSITION_ENTER : 0;
                }
                return (initialTrigger & GeofencingRequest.INITIAL_TRIGGER_EXIT) != 0 ? Geofence.GEOFENCE_TRANSITION_EXIT : 0;
            }
            if (before == nowInside) {
                return 0;
            }
            return nowInside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
        }
    }
}
