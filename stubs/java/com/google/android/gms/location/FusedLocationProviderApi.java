// Stand-in for Google Play services' fused location provider (the Play services app is a host this
// machine lacks): it hands on to android.location.LocationManager.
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

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * getLastLocation is the newest last known fix of the Android providers. A request registers on
 * every Android provider and hands on every fix (intervals and displacement are not applied) on
 * the main looper: to a LocationListener directly, or to a PendingIntent as an Intent carrying a
 * LocationResult (read it with LocationResult.hasResult/extractResult). A request ends when
 * removed, when its expiration passes, or when its PendingIntent has been cancelled.
 */
public class FusedLocationProviderApi {
    private final Map<Object, Registration> registrations = new HashMap<>();

    FusedLocationProviderApi() {
    }

    public Location getLastLocation(GoogleApiClient client) {
        AndroidLocations.checkConnected(client);
        AndroidLocations.checkPermission(client.getContext(), false);
        return AndroidLocations.lastKnown(client.getContext());
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                        LocationListener listener) {
        // Fixes reach the listener on the main looper whatever thread calls this, while Play
        // services calls it back on the calling thread's looper.
        return register(client, request, listener);
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                        PendingIntent callbackIntent) {
        return register(client, request, callbackIntent);
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        return remove(client, listener);
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        return remove(client, callbackIntent);
    }

    private PendingResult<Status> register(GoogleApiClient client, LocationRequest request, Object target) {
        AndroidLocations.checkConnected(client);
        AndroidLocations.checkPermission(client.getContext(), false);
        Registration registration = new Registration(client.getContext(), target, request.getExpirationTime());
        synchronized (this) {
            Registration old = registrations.put(target, registration);
            if (old != null) {
                old.stop();
            }
        }
        AndroidLocations.listen(client.getContext(), registration);
        long left = request.getExpirationTime() - SystemClock.elapsedRealtime();
        if (left < Long.MAX_VALUE / 2) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> end(registration), Math.max(left, 0));
        }
        return new PendingResult<>(new Status(0));
    }

    private PendingResult<Status> remove(GoogleApiClient client, Object target) {
        AndroidLocations.checkConnected(client);
        Registration registration;
        synchronized (this) {
            registration = registrations.remove(target);
        }
        if (registration != null) {
            registration.stop();
        }
        return new PendingResult<>(new Status(0));
    }

    private void end(Registration registration) {
        synchronized (this) {
            if (registrations.get(registration.target) == registration) {
                registrations.remove(registration.target);
            }
        }
        registration.stop();
    }

    /** One request: an Android listener that hands each fix on to the request's target. */
    private final class Registration implements android.location.LocationListener {
        final Context context;
        final Object target;
        final long expireAt;

        Registration(Context context, Object target, long expireAt) {
            this.context = context;
            this.target = target;
            this.expireAt = expireAt;
        }

        void stop() {
            AndroidLocations.stopListening(context, this);
        }

        @Override
        public void onLocationChanged(Location location) {
            if (SystemClock.elapsedRealtime() >= expireAt) {
                end(this);
            } else if (target instanceof LocationListener) {
                ((LocationListener) target).onLocationChanged(location);
            } else {
                Intent fillIn = new Intent();
                LocationResult.create(Collections.singletonList(location)).putInto(fillIn);
                try {
                    ((PendingIntent) target).send(context, 0, fillIn);
                } catch (PendingIntent.CanceledException e) {
                    end(this);
                }
            }
        }
    }
}
