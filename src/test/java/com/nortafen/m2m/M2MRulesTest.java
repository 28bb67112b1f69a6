/*
 * Checks the lower-level rules the SDK's jobs rely on, each test starting from an initialised SDK:
 * building action handlers from JSON, mapping bad server replies to error codes, re-initialising
 * an expired instance and retrying, persisting request ids and survey state, reading text,
 * distance maths and store sorting, and dropping a stale engagement. Most checks call internal
 * classes directly rather than going through M2MBeaconMonitor. One test runs its own loopback HTTP
 * server to serve malformed replies.
 */
package com.nortafen.m2m;

import static com.nortafen.m2m.M2MTestSupport.APP_UUID;
import static com.nortafen.m2m.M2MTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;

import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.actions.ActionHandler;
import com.nortafen.m2m.internal.actions.ActionHandlerFactoryException;
import com.nortafen.m2m.internal.actions.DisplayInterstitialActionHandler;
import com.nortafen.m2m.internal.data.M2MError;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.data.SniffAndTellConfig;
import com.nortafen.m2m.internal.data.StoreLocation;
import com.nortafen.m2m.internal.data.UserLocation;
import com.nortafen.m2m.internal.network.DeviceInitNetTask;
import com.nortafen.m2m.internal.network.RequestID;
import com.nortafen.m2m.internal.util.LocationUtil;
import com.nortafen.m2m.internal.util.StringUtil;
import com.nortafen.m2m.server.M2MServerStandIn;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The rules the jobs rest on: building actions, the server's error replies, engagement expiry. */
@RunWith(RobolectricTestRunner.class)
public class M2MRulesTest extends M2MTestSupport {
    @Before
    public void setUp() throws Exception {
        M2MBeaconMonitor.initApplication(app, APP_UUID, listener);
        waitFor("onStartM2MService", () -> listener.has("onStartM2MService"));
    }

    @Test
    public void actionFactory_buildsKnownTypes_rejectsUnknownOnes() throws Exception {
        // factoryObject builds a DisplayInterstitialActionHandler for display_interstitial;
        // factory returns a single JSONObject itself, and for an array it returns one entry per
        // element.
        JSONObject display = new JSONObject().put("type", "display_interstitial");
        assertTrue(ActionHandler.Type.factoryObject(display) instanceof DisplayInterstitialActionHandler);
        assertSame("kept for later as it is", display, ActionHandler.Type.factory((Object) display));
        assertEquals(2, ActionHandler.Type.factory(new JSONArray().put(display)
                .put(new JSONObject().put("type", "queue_interstitial"))).size());
        // Each must throw ActionHandlerFactoryException: an unknown type, an array holding an
        // element with no type, and a bare string.
        for (Object bad : new Object[] {new JSONObject().put("type", "teleport"),
                new JSONArray().put(display).put(new JSONObject()), "display_interstitial"}) {
            try {
                ActionHandler.Type.factory(bad);
                fail("accepted " + bad);
            } catch (ActionHandlerFactoryException expected) {
            }
        }
    }

    @Test
    public void expiredInstance_reinitsAndRetries() throws Exception {
        // With a wrong instance signature saved, the check-in must lead the SDK to re-init and
        // retry, ending in engagementNotAvailable with no error event.
        M2MSvcConfig.instance(app).setInstanceIdSignature("forged");
        M2MBeaconMonitor.checkInToOpp(String.valueOf(M2MServerStandIn.STORE_WITHOUT_AD));
        waitFor("the retried check-in", () -> listener.has("engagementNotAvailable"));

        List<String> paths = new java.util.ArrayList<>();
        for (M2MServerStandIn.Request r : server.requests()) paths.add(r.path);
        // From the first check-in on an init appears, and the last request recorded is a check-in,
        // so the retry followed the re-init.
        int firstCheckIn = paths.indexOf("/location/check-in");
        assertTrue(paths.subList(firstCheckIn, paths.size()).contains("/publisher/init"));
        assertEquals(paths.lastIndexOf("/location/check-in"), paths.size() - 1);
        assertFalse(listener.events.toString(), listener.events.stream().anyMatch(e -> e.startsWith("onError")));
    }

    @Test
    public void improperReplies_areReportedWithTheirCodes() throws Exception {
        // Paired by index with the codes: a status with array data and an unparsable body both
        // give improper JSON, a body without status gives no-status, and a 500 with no body gives
        // unknown.
        String[] replies = {"{\"status\":{\"result\":1},\"data\":[]}", "{\"data\":{}}", "not json", null};
        int[] codes = {M2MClientErrorCodes.M2M_IMPROPER_JSON_ERROR_CODE, M2MClientErrorCodes.M2M_NO_STATUS_ERROR_CODE,
                M2MClientErrorCodes.M2M_IMPROPER_JSON_ERROR_CODE, M2MClientErrorCodes.M2M_UNKNOWN_ERROR_CODE};
        // Port 0 lets the system pick a free loopback port, read back from getAddress to build
        // each endpoint URL.
        HttpServer local = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        local.start();
        try {
            for (int i = 0; i < replies.length; i++) {
                String reply = replies[i];
                // Each reply gets its own path; for a null reply, status 500 with length -1 sends
                // no body.
                local.createContext("/r" + i, exchange -> {
                    byte[] bytes = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
                    exchange.sendResponseHeaders(reply == null ? 500 : 200, reply == null ? -1 : bytes.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(bytes);
                    }
                });
                // A CopyOnWriteArrayList, since the error listener may add from another thread
                // while waitFor reads it.
                List<M2MError> errors = new CopyOnWriteArrayList<>();
                DeviceInitNetTask task = new DeviceInitNetTask();
                task.setEndPointUrl("http://127.0.0.1:" + local.getAddress().getPort() + "/r" + i);
                task.setErrorListener(errors::add);
                // The task is run directly, and its first error's code is read back from the
                // error's JSON form.
                task.run();
                waitFor("error for " + reply, () -> !errors.isEmpty());
                assertEquals(reply, codes[i], errors.get(0).toJson().getJSONObject("error").getInt("error_code"));
            }
        } finally {
            local.stop(0);
        }
        // Those plain-http endpoints leave the https calls to the server as they were.
        M2MBeaconMonitor.checkInToOpp(String.valueOf(M2MServerStandIn.STORE_WITHOUT_AD));
        waitFor("the check-in's reply", () -> listener.has("engagementNotAvailable"));
    }

    @Test
    public void storage_requestIdsGoOnAfterARestart_aResetSurveyStaysReset_textIsReadWhole() throws Exception {
        // Two ids are drawn, then the cached last id is reset to -1 as in a new process; the next
        // id must still exceed the last one, so the counter resumes rather than restarting.
        RequestID.getNextRequestId();
        int last = RequestID.getNextRequestId();
        ReflectionHelpers.setStaticField(RequestID.class, "lastRequestId", -1); // a new process
        assertTrue(RequestID.getNextRequestId() > last);

        // A freshly loaded config sees no survey id after reset, so reset clears what was saved
        // too.
        SniffAndTellConfig sat = new SniffAndTellConfig(app);
        sat.setSurvey_id("survey-1");
        sat.save();
        sat.reset();
        assertNull(new SniffAndTellConfig(app).getSurvey_id());

        // 4095 ASCII bytes come before the two-byte é, so its bytes sit at offsets 4095 and 4096,
        // across a 4 KiB boundary; read must still return the text whole.
        byte[] text = (new String(new char[4095]).replace('\0', 'a') + "\u00e9t\u00e9").getBytes(StandardCharsets.UTF_8);
        assertEquals(new String(text), StringUtil.read(new ByteArrayInputStream(text)));
    }

    @Test
    public void storeDistances_samePointIsZero_storesSortNearestFirst() throws Exception {
        // Latitudes where rounding pushes the cosine of the arc above 1.
        for (double lat : new double[] {-77.78, -73.71, -69.64, -51.88}) {
            assertEquals(0, LocationUtil.distance(lat, 166.67, lat, 166.67), 0.5);
        }
        Location here = new Location("gps");
        here.setLatitude(37.779);
        here.setLongitude(-122.419);
        List<StoreLocation> stores = new java.util.ArrayList<>();
        // Stores 12, 6 and 0 decimetres north of the fix, at about 111190 m per degree of
        // latitude, are added farthest first; sorting must put id 0 first and id 12 last.
        for (int decimetres : new int[] {12, 6, 0}) {
            stores.add(new StoreLocation().setLocationId((long) decimetres).setLatitude(37.779 + decimetres / 10.0 / 111190).setLongitude(-122.419));
        }
        LocationUtil.sortRelativeTo(stores, new UserLocation(here));
        assertEquals(0L, stores.get(0).getLocationId());
        assertEquals(12L, stores.get(2).getLocationId());
    }

    @Test
    public void expiredEngagement_isAnErrorAndDropped() throws Exception {
        // A display_interstitial stamped two hours ago, in seconds since the epoch, is set
        // directly as the pending engagement; it still counts as ready until a show is tried.
        long hoursAgo = System.currentTimeMillis() / 1000 - 2 * 60 * 60;
        State.singleton().getDecisionData().setInterstitialActionHandler(new JSONObject()
                .put("type", "display_interstitial").put("impression_id", "imp-old").put("timestamp", hoursAgo));
        assertTrue(M2MBeaconMonitor.isEngagementReady());

        // Trying to show it reports the expired error and drops it, so it is no longer ready.
        M2MBeaconMonitor.readyForEngagement();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(listener.has("onError:" + M2MClientErrorCodes.M2M_ENGAGEMENT_EXPIRED_ERROR_CODE));
        assertFalse(M2MBeaconMonitor.isEngagementReady());
    }
}
