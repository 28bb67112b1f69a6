// Stand-in for Google Play services' GeofencingEvent (the Play services app is a host this
// machine lacks): reads the Intent that the geofencing stand-in sends to a geofence PendingIntent.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/** A geofence crossing, read from the Intent it arrived in. */
public class GeofencingEvent {
    private static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_GEOFENCE_TRANSITION";
    private static final String EXTRA_ERROR = "com.google.android.gms.location.EXTRA_GEOFENCE_ERROR";
    private static final String EXTRA_IDS = "com.google.android.gms.location.EXTRA_GEOFENCE_IDS";
    private static final String EXTRA_TYPES = "com.google.android.gms.location.EXTRA_GEOFENCE_TYPES";
    private static final String EXTRA_LATITUDES = "com.google.android.gms.location.EXTRA_GEOFENCE_LATITUDES";
    private static final String EXTRA_LONGITUDES = "com.google.android.gms.location.EXTRA_GEOFENCE_LONGITUDES";
    private static final String EXTRA_RADII = "com.google.android.gms.location.EXTRA_GEOFENCE_RADII";
    private static final String EXTRA_LOCATION = "com.google.android.gms.location.EXTRA_GEOFENCE_LOCATION";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggeringGeofences;
    private final Location triggeringLocation;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> triggeringGeofences, Location triggeringLocation) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.triggeringGeofences = triggeringGeofences;
        this.triggeringLocation = triggeringLocation;
    }

    /** The event in the intent (transition -1 and no geofences when it carries none); null for a null intent. */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        int transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        List<Geofence> geofences = null;
        String[] ids = intent.getStringArrayExtra(EXTRA_IDS);
        if (ids != null) {
            int[] types = intent.getIntArrayExtra(EXTRA_TYPES);
            double[] lats = intent.getDoubleArrayExtra(EXTRA_LATITUDES);
            double[] lngs = intent.getDoubleArrayExtra(EXTRA_LONGITUDES);
            float[] radii = intent.getFloatArrayExtra(EXTRA_RADII);
            geofences = new ArrayList<>();
            for (int i = 0; i < ids.length; i++) {
                geofences.add(new CircleGeofence(ids[i], types[i], lats[i], lngs[i], radii[i], Geofence.NEVER_EXPIRE, 0));
            }
        }
        return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR, -1), transition, geofences,
                (Location) intent.getParcelableExtra(EXTRA_LOCATION));
    }

    static Intent toIntent(int transition, List<CircleGeofence> geofences, Location location) {
        int n = geofences.size();
        String[] ids = new String[n];
        int[] types = new int[n];
        double[] lats = new double[n];
        double[] lngs = new double[n];
        float[] radii = new float[n];
        for (int i = 0; i < n; i++) {
            CircleGeofence g = geofences.get(i);
            ids[i] = g.requestId;
            types[i] = g.transitionTypes;
            lats[i] = g.latitude;
            lngs[i] = g.longitude;
            radii[i] = g.radius;
        }
        return new Intent()
                .putExtra(EXTRA_TRANSITION, transition)
                .putExtra(EXTRA_IDS, ids)
                .putExtra(EXTRA_TYPES, types)
                .putExtra(EXTRA_LATITUDES, lats)
                .putExtra(EXTRA_LONGITUDES, lngs)
                .putExtra(EXTRA_RADII, radii)
                .putExtra(EXTRA_LOCATION, location);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    /** A GeofenceStatusCodes code, or -1 when there is no error. */
    public int getErrorCode() {
        return errorCode;
    }

    /** Geofence.GEOFENCE_TRANSITION_ENTER, _EXIT or _DWELL; -1 when this is no geofence event. */
    public int getGeofenceTransition() {
        return transition;
    }

    /** The geofences crossed (their request ids name them), or null when this is no geofence event. */
    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }

    public Location getTriggeringLocation() {
        return triggeringLocation;
    }
}
