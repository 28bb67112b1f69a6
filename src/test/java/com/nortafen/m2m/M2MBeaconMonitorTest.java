/*
 * Exercises the SDK's public entry points on M2MBeaconMonitor the way a host app calls them, with
 * assertions reading the request bodies the server recorded. initialised() runs the shared
 * start-up: initApplication, then a wait for both the listener's onStartM2MService event and an
 * init whose reply has been applied. The tests cover what init saves, how starting and stopping
 * depend on fine-location permission and beacon scanning, the permission request flow from an
 * activity, and publisher settings that ride along on later inits.
 */
package com.nortafen.m2m;

import static com.nortafen.m2m.M2MTestSupport.APP_UUID;
import static com.nortafen.m2m.M2MTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.nortafen.m2m.internal.M2MServiceUtil;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.server.M2MServerStandIn;
import com.nortafen.notouch.altbeacon.beacon.BeaconManager;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The SDK's start-up jobs, through M2MBeaconMonitor as an app calls it. */
@RunWith(RobolectricTestRunner.class)
public class M2MBeaconMonitorTest extends M2MTestSupport {
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /** The latest init the server saw, once its reply has been applied. */
    private JSONObject appliedInit() {
        // While isInitActive is true an init is still in flight, so the last recorded body may not
        // be applied yet; returning null keeps waitFor polling.
        return M2MServiceUtil.isInitActive ? null : server.lastBody("/publisher/init");
    }

    private void initialised() throws Exception {
        M2MBeaconMonitor.initApplication(app, APP_UUID, listener);
        // Requiring both the start event and an applied init means tests read the config only
        // after init's reply has been processed.
        waitFor("onStartM2MService", () -> listener.has("onStartM2MService") && appliedInit() != null);
    }

    private boolean scanning() {
        // Beacon scanning counts as on while some consumer is bound to the application's
        // BeaconManager.
        return BeaconManager.getInstanceForApplication(app).isAnyConsumerBound();
    }

    @Test
    public void initApplication_initsWithTheServer_savesConfigAndInstance() throws Exception {
        try {
            M2MBeaconMonitor.initApplication(app, "not-a-uuid", listener);
            fail("an invalid uuid must throw");
        } catch (RuntimeException expected) {
        }
        initialised();

        // The init body carries the app UUID and stopped as the string "0"; the reply fills the
        // config with an instance id, the ad URL and the proximity UUIDs.
        JSONObject init = server.lastBody("/publisher/init");
        assertEquals(APP_UUID, init.getString("app_uuid"));
        assertEquals("0", init.getString("stopped"));
        M2MSvcConfig config = M2MSvcConfig.instance(app);
        assertNotNull(config.getInstanceId());
        assertEquals(M2MServerStandIn.AD_URL, config.getAdUrl());
        assertTrue(config.getProximityUuids().contains(M2MServerStandIn.PROXIMITY_UUID));
        // The config is persisted in the cache directory under a file named after the config
        // class's canonical name.
        assertTrue("config saved", new File(app.getCacheDir(), M2MSvcConfig.class.getCanonicalName()).exists());
    }

    @Test
    public void startService_needsFineLocation_stopServiceTellsTheServerAndStopsScanning() throws Exception {
        initialised();
        // initialised() ran without location permission, so startService returns false and nothing
        // is scanning.
        assertFalse(M2MBeaconMonitor.startService());
        assertFalse(scanning());

        shadowOf(app).grantPermissions(LOCATION);
        // Once granted, starting succeeds, and scanning begins later, hence the wait.
        assertTrue(M2MBeaconMonitor.startM2MService(listener));
        waitFor("scanning", this::scanning);

        // stopService sends a fresh init with stopped set to "1" and unbinds scanning; both are
        // polled for.
        M2MBeaconMonitor.stopService(app);
        waitFor("stopped init", () -> server.lastBody("/publisher/init").optString("stopped").equals("1"));
        waitFor("scanning stopped", () -> !scanning());
    }

    @Test
    public void locationPermission_requestedFromTheActivity_grantStarts_denialIsAnError() throws Exception {
        initialised();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(M2MBeaconMonitor.checkLocationPermission());

        // Requesting from the activity asks for fine location first; the shadow records the
        // request and its request code.
        M2MBeaconMonitor.requestLocationPermission(activity, true);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(request.requestedPermissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION));

        // A denial under the SDK's own request code returns false and reports the no-permission
        // error to the listener.
        assertFalse(M2MBeaconMonitor.onRequestPermissionResult(request.requestCode, LOCATION,
                new int[] {PackageManager.PERMISSION_DENIED}));
        assertTrue(listener.has("onError:" + M2MClientErrorCodes.M2M_NO_LOCATION_PERMISSION_ERROR_CODE));
        // A grant under request code 1 also returns false, while the permission is still not held.
        assertFalse(M2MBeaconMonitor.onRequestPermissionResult(1, LOCATION, new int[] {PackageManager.PERMISSION_GRANTED}));

        // With the permission really held, a grant under the SDK's request code returns true,
        // marks the SDK as ever started and begins scanning.
        shadowOf(app).grantPermissions(LOCATION);
        assertTrue(M2MBeaconMonitor.checkLocationPermission());
        assertTrue(M2MBeaconMonitor.onRequestPermissionResult(request.requestCode, LOCATION,
                new int[] {PackageManager.PERMISSION_GRANTED}));
        assertTrue(M2MSvcConfig.instance(app).getDidEverStart());
        waitFor("scanning", this::scanning);

        // After stopping, asking again with false leaves the SDK stopped even though the
        // permission is already granted.
        M2MBeaconMonitor.stopService(app);
        M2MBeaconMonitor.requestLocationPermission(activity, false);
        assertTrue("granted already, but not to be started", M2MSvcConfig.instance(app).isStopped());
    }

    @Test
    public void publisherSettings_reachTheConfigAndEveryRequest() throws Exception {
        shadowOf(app).grantPermissions(LOCATION);
        initialised();
        // Tag keywords round-trip through the monitor and are later sent in the init body,
        // JSON-encoded as a string under keywords.
        HashMap<String, String> keywords = new HashMap<>();
        keywords.put("section", "rewards");
        M2MBeaconMonitor.setTagKeywords(keywords);
        assertEquals(keywords, M2MBeaconMonitor.getTagKeywords());

        // Setting a publisher user id brings a new init carrying pub_uid; the wait skips earlier
        // inits that lack it.
        M2MBeaconMonitor.setPublisherUserId("user-7");
        waitFor("init with the user id", () -> appliedInit() != null && appliedInit().has("pub_uid"));
        JSONObject init = appliedInit();
        assertEquals("user-7", init.getString("pub_uid"));
        assertEquals("rewards", new JSONObject(init.getString("keywords")).getString("section"));

        M2MBeaconMonitor.setWaitForReady(true);
        waitFor("init waiting for ready", () -> appliedInit() != null && appliedInit().optString("wait_for_ready").equals("1"));

        M2MBeaconMonitor.setNotificationDrawableId(android.R.drawable.ic_dialog_info);
        M2MBeaconMonitor.setNotificationChannelId("offers");
        M2MSvcConfig config = M2MSvcConfig.instance(app);
        // getConfig returns the very config instance the SDK keeps, so the notification settings
        // are read straight from it.
        assertSame(config, M2MBeaconMonitor.getConfig());
        assertEquals(android.R.drawable.ic_dialog_info, config.getNotificationDrawableId());
        assertEquals("offers", config.getNotificationChannelId());
        // an earlier init's reply may still be applied; the last one leaves it set
        waitFor("wait for ready kept", config::isWaitForReady);

        assertEquals("v3.09.278(2018-02-15T22:25+0000)", M2MBeaconMonitor.getVersion());
        // isM2MIntent recognises an intent whose m2m_entry extra is true; a bare intent is not
        // one.
        assertTrue(M2MBeaconMonitor.isM2MIntent(new Intent().putExtra("m2m_entry", true)));
        assertFalse(M2MBeaconMonitor.isM2MIntent(new Intent()));

        // Each permission result with an empty grant array reports an error: the extra listener,
        // unregistered between the two calls, records one event, while the main listener records
        // two.
        M2MTestSupport.Recorder other = new M2MTestSupport.Recorder();
        M2MBeaconMonitor.registerListener(other);
        M2MBeaconMonitor.onRequestPermissionResult(107, LOCATION, new int[0]);
        M2MBeaconMonitor.unregisterListener(other);
        M2MBeaconMonitor.onRequestPermissionResult(107, LOCATION, new int[0]);
        assertEquals(1, other.events.size());
        assertEquals(2, listener.events.stream().filter(e -> e.equals("onError:-11")).count());
    }
}
