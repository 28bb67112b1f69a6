// Stand-in for Google Play services' LocationRequest (the Play services app is a host this machine
// lacks).
package com.google.android.gms.location;

import android.os.SystemClock;

/**
 * What a fused location request asks for. The stand-in hands on every fix of the Android
 * LocationManager, so only the expiration is acted on; the rest is kept as given.
 */
public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_LOW_POWER = 104;
    public static final int PRIORITY_NO_POWER = 105;

    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long interval = 3600000;
    private long fastestInterval = 600000;
    private long expireAt = Long.MAX_VALUE;
    private float smallestDisplacement;

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        // A negative interval is kept as given here, while the real LocationRequest throws
        // IllegalArgumentException; setFastestInterval does the same.
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    /** The request ends this many ms after this call (like the real API, measured from now). */
    public LocationRequest setExpirationDuration(long millis) {
        long now = SystemClock.elapsedRealtime();
        expireAt = millis > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        this.smallestDisplacement = meters;
        return this;
    }

    long getExpirationTime() {
        return expireAt;
    }

    @Override
    public String toString() {
        return "LocationRequest[priority " + priority + " interval " + interval + " fastest " + fastestInterval
                + " displacement " + smallestDisplacement + "]";
    }
}
