package com.nortafen.m2m.internal.data;

import android.location.Location;

import java.io.Serializable;

/**
 * A location fix as the SDK keeps it. Fields are stored instead of the Location, so it can be
 * serialized; built from a null Location it holds no fix.
 */
public class UserLocation implements Serializable {
    /**
     * Serialized copies that carry a different value cannot be read back.
     */
    private static final long serialVersionUID = 20180201140501L;

    private boolean hasFix = false;
    /**
     * Left in place when there is no fix; getLocation never uses it then.
     */
    private String provider = "fused";
    private double latitude;
    private double longitude;
    private float accuracy;
    private long time;

    public UserLocation(Location location) {
        if (location != null) {
            hasFix = true;
            provider = location.getProvider();
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            accuracy = location.getAccuracy();
            time = location.getTime();
        }
    }

    /**
     * Copies every field, so the copy does not change with the source.
     */
    public UserLocation(UserLocation other) {
        hasFix = other.hasFix;
        provider = other.provider;
        latitude = other.latitude;
        longitude = other.longitude;
        accuracy = other.accuracy;
        time = other.time;
    }

    /**
     * @return a new Location with the stored fix, or null when there is none
     */
    public Location getLocation() {
        if (!hasFix) {
            return null;
        }
        // A new Location on each call, so callers cannot change the stored fix.
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    /** Time of the fix, in milliseconds since the epoch. */
    public long getTime() {
        return time;
    }

    @Override
    public String toString() {
        // Only coordinates and accuracy are printed; provider and time are left out.
        return hasFix ? "userLocation:{latLon:\"" + latitude + "," + longitude + "\",acc:" + accuracy + "}" : "userLocation:{}";
    }
}
