/*
 * Drives geofencing end to end under Robolectric: the SDK is started with location permission,
 * fixes are fed through the shadow of Android's LocationManager, and the test polls the SDK's
 * geofence singleton and the server's last request bodies. The main test follows one timeline: a
 * first fix fetches a batch of stores, a fix inside a store sends an entry notify, a fix about 300
 * m further on sends the exit, and with the update distance set to zero a far fix forces a new
 * batch. Fix times are offsets from one start time so the kept location log can be checked by
 * time.
 */
package com.nortafen.m2m;

import static com.nortafen.m2m.M2MTestSupport.APP_UUID;
import static com.nortafen.m2m.M2MTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.nortafen.m2m.internal.data.GeofenceConfig;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.data.UserLocation;
import com.nortafen.m2m.server.M2MServerStandIn;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Geofencing as the device drives it: fixes from Android's LocationManager, stores from the server. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceJobsTest extends M2MTestSupport {
    /**
     * Delivers one GPS fix with 10 m accuracy to the listeners on the shadowed system
     * LocationManager; the caller sets its time, so the gaps between fixes do not depend on the
     * clock.
     */
    private void fix(double lat, double lon, long time) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(10);
        fix.setTime(time);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /**
     * Latitude the SDK sent in the last body to this path, or 0 when the server has none yet.
     */
    private double sentLatitude(String path) {
        JSONObject body = server.lastBody(path);
        return body == null ? 0 : body.optJSONObject("location").optDouble("latitude");
    }

    /**
     * The SDK's own geofence LocationManager, written in full because its simple name clashes with
     * Android's.
     */
    private com.nortafen.m2m.internal.geofence.LocationManager geo() {
        return com.nortafen.m2m.internal.geofence.LocationManager.singleton(app);
    }

    @Test
    public void stores_becomeGeofences_enterExitAndLeavingTheBatchAreReported() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        M2MBeaconMonitor.initApplication(app, APP_UUID, listener);
        waitFor("onStartM2MService", () -> listener.has("onStartM2MService"));
        M2MBeaconMonitor.startM2MService(listener);
        LocationManager android = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Fixes reach the SDK only once it has a listener on Android's LocationManager, so none is
        // simulated before one appears.
        waitFor("fused updates", () -> !shadowOf(android).getLocationUpdateListeners().isEmpty());

        long t = System.currentTimeMillis();
        fix(37.7700, -122.4300, t);
        waitFor("stores", () -> geo().getLastBoundaryRegion() != null);
        assertEquals(37.77, sentLatitude("/location/stores"), 1e-6);
        // The batch around the first fix holds three stores, and its boundary is centred on that
        // fix.
        assertEquals(3, geo().getLastNetworkRequestedBatch().size());
        assertEquals(37.77, geo().getLastBoundaryRegion().getLatitude(), 1e-6);

        // 61 s later and over a kilometre away, this fix is inside the store with an ad, whose id
        // leads the notify's location_ids.
        fix(37.7793, -122.4193, t + 61000);
        waitFor("store entered", () -> server.lastBody("/location/notify") != null);
        assertEquals(String.valueOf(M2MServerStandIn.STORE_WITH_AD),
                server.lastBody("/location/notify").getJSONArray("location_ids").getString(0));
        waitFor("stores around the new fix", () -> geo().getLastBoundaryRegion().getLatitude() == 37.7793);

        // 9 s later and about 300 m north, the device has left that store, and the exit notify
        // carries this fix's latitude.
        fix(37.7820, -122.4193, t + 70000);
        waitFor("store left", () -> server.lastBody("/location/notify-exit") != null);
        assertEquals(37.782, sentLatitude("/location/notify-exit"), 1e-6);

        GeofenceConfig geofences = GeofenceConfig.load(app);
        geofences.minDistanceForLocationUpdate = 0; // from here on only leaving the batch boundary refreshes
        geofences.save();
        // About 10 km south-west, well outside the last batch's boundary, this fix must bring a
        // new batch centred on it.
        fix(37.7000, -122.5000, t + 200000);
        waitFor("stores refreshed", () -> geo().getLastBoundaryRegion().getLatitude() == 37.70);

        List<Long> kept = new ArrayList<>();
        for (UserLocation l : M2MSvcConfig.instance(app).getLocationsList()) {
            kept.add(l.getTime());
        }
        // The stored location log keeps the fix at t+61 s but drops the one taken 9 s after it.
        assertTrue(kept.toString(), kept.contains(t + 61000));
        assertFalse("within the log interval", kept.contains(t + 70000));
    }

    @Test
    public void restart_whileNotRegistered_registersForFixes() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Called without initApplication; with permissions held, it must still register for fixes.
        com.nortafen.m2m.internal.geofence.LocationManager.restartService(app);
        LocationManager android = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        waitFor("fused updates", () -> !shadowOf(android).getLocationUpdateListeners().isEmpty());
    }
}
