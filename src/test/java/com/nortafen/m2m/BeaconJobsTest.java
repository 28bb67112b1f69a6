/*
 * Drives the beacon monitoring library end to end under Robolectric, as a device would: iBeacon
 * adverts played into the beacon manager, simulated GPS fixes and firings of the periodic alarm,
 * while the server records what the library posts. setUp grants location, seeds a fix, starts the
 * service and waits until both regions are monitored, so every test begins from a monitoring
 * service. The helpers build adverts, find and fire the beacon alarm, move the main looper's clock
 * on, read the service's static state by reflection and check which regions are ranging. The tests
 * cover sightings, the alarm's sleep decay with exit and unknown-beacon reports, survey-tagged
 * reports, ranging asked for by a web page, and tracking of the Bluetooth state.
 */
package com.nortafen.m2m;

import static com.nortafen.m2m.M2MTestSupport.APP_UUID;
import static com.nortafen.m2m.M2MTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.beaconservice.BeaconPeriodicTasksBroadcastReceiver;
import com.nortafen.m2m.internal.beaconservice.BeaconService;
import com.nortafen.m2m.internal.beaconservice.ServiceState;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.webview.M2MJsInterface;
import com.nortafen.m2m.internal.webview.M2MWebView;
import com.nortafen.m2m.internal.webview.M2MWebViewActivity;
import com.nortafen.m2m.server.M2MServerStandIn;
import com.nortafen.notouch.altbeacon.beacon.BeaconManager;
import com.nortafen.notouch.altbeacon.beacon.Region;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** The beacon jobs, driven as the device would: adverts on the radio, fixes, the alarm. */
@RunWith(RobolectricTestRunner.class)
public class BeaconJobsTest extends M2MTestSupport {
    /**
     * A UUID outside the monitored pair, whose adverts end up in the notify-wild reports.
     */
    private static final String FERAL_UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
    /**
     * The default adapter: adverts claim to come from one of its remote devices, and one test
     * switches it off.
     */
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The fix is in place before the service starts, so the reports can carry latitude 37.779.
        fix(37.7790, -122.4190);
        M2MBeaconMonitor.initApplication(app, APP_UUID, listener);
        // The start call is made only after the listener has seen onStartM2MService.
        waitFor("onStartM2MService", () -> listener.has("onStartM2MService"));
        M2MBeaconMonitor.startM2MService(listener);
        // Two monitored regions, the pair of proximity UUIDs checked by the first test, show that
        // the service is ready.
        waitFor("monitoring", () -> BeaconManager.getInstanceForApplication(app).getMonitoredRegions().size() == 2);
    }

    private void fix(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        // The fix is stamped with the current time and 10 m accuracy before the shadow location
        // manager hands it out.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** An iBeacon advert as the radio hears it. */
    private boolean advert(String uuid, int major, int minor, int rssi) {
        UUID u = UUID.fromString(uuid);
        // 30 bytes make up the advert: a fixed 9-byte prefix, the 16-byte UUID, 2-byte major and
        // minor, and a 1-byte transmit power of -59, which the notify body echoes as tx.
        ByteBuffer b = ByteBuffer.allocate(30).put(new byte[] {2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15})
                .putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) -59);
        // Every advert comes from the same device address, and the result is what the beacon
        // manager returns: false when the radio is off.
        return BeaconManager.playAdvert(b.array(), rssi, adapter.getRemoteDevice("00:11:22:33:44:55"));
    }

    /** The beacon alarm as the AlarmManager holds it (null when none). */
    private ShadowAlarmManager.ScheduledAlarm beaconAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // The beacon alarm is matched by its saved intent's action, the receiver's canonical
            // class name, and alarms with no PendingIntent are skipped.
            if (a.operation != null && BeaconPeriodicTasksBroadcastReceiver.class.getCanonicalName()
                    .equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                return a;
            }
        }
        return null;
    }

    /** Fires the beacon alarm; returns the seconds until the one it schedules next. */
    private long fireBeaconAlarm() {
        ShadowAlarmManager.ScheduledAlarm alarm = beaconAlarm();
        if (alarm == null) {
            fail("no beacon alarm");
        }
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm);
        // Idling the main looper lets the receiver run and schedule the next alarm before that
        // alarm is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Rounded to whole seconds, so 39.8 s left gives 40.
        return Math.round((beaconAlarm().triggerAtTime - System.currentTimeMillis()) / 1000.0);
    }

    private static void idleFor(int seconds) {
        // Advances the main looper's clock and runs whatever falls due, so scan windows and
        // delayed reports finish without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static ServiceState serviceState() throws Exception {
        Field state = BeaconService.class.getDeclaredField("serviceState");
        state.setAccessible(true);
        // get(null) works because serviceState is a static field of BeaconService.
        return (ServiceState) state.get(null);
    }

    private boolean ranging(String regionId) {
        // Matches by id prefix, such as m2m- or special-region-m2m, so any ranged region whose id
        // starts with it counts.
        return BeaconManager.getInstanceForApplication(app).getRangedRegions().stream().anyMatch(r -> r.getUniqueId().startsWith(regionId));
    }

    @Test
    public void ourBeacon_isMonitored_sightingReportedWithTheFix_adQueued_listenerTold() throws Exception {
        Set<String> monitored = new HashSet<>();
        for (Region r : BeaconManager.getInstanceForApplication(app).getMonitoredRegions()) {
            // Identifiers are upper-cased before they are compared with the proximity UUID
            // constants.
            monitored.add(r.getId1().toString().toUpperCase());
        }
        assertTrue(monitored.contains(M2MServerStandIn.PROXIMITY_UUID));
        assertTrue(monitored.contains(M2MServerStandIn.OTHER_PROXIMITY_UUID));

        // The first advert enters the region and starts ranging. The second, heard while ranging,
        // raises the sighting count to 2.
        assertTrue(advert(M2MServerStandIn.PROXIMITY_UUID, 100, 1, -70));
        waitFor("the entered region ranged", () -> ranging("m2m-"));
        assertTrue(advert(M2MServerStandIn.PROXIMITY_UUID, 100, 1, -70));
        ServiceState serviceState = serviceState();
        waitFor("heard again while ranging: counted", () -> {
            // The map's lock is held while its values are streamed, so the read does not
            // interleave with updates made under the same lock.
            synchronized (serviceState.getIBeaconRanged()) {
                return serviceState.getIBeaconRanged().values().stream().anyMatch(b -> b.getCount() >= 2);
            }
        });
        // Three seconds on the looper let the sighting report go out.
        idleFor(3);
        waitFor("beacon notify", () -> server.lastBody("/i-beacon/notify") != null);
        JSONObject sent = server.lastBody("/i-beacon/notify");
        // The report holds the advert's values: rssi -70 as played, tx -59 from the advert's last
        // byte, and a count of at least 2.
        JSONObject beacon = sent.getJSONArray("ibeacons").getJSONObject(0);
        assertEquals(M2MServerStandIn.PROXIMITY_UUID, beacon.getString("uuid"));
        assertEquals(100, beacon.getInt("major"));
        assertEquals(1, beacon.getInt("minor"));
        assertEquals(-70, beacon.getInt("rssi"));
        assertEquals(-59, beacon.getInt("tx"));
        assertTrue(beacon.getInt("count") >= 2);
        assertTrue(beacon.getLong("time") > 0);
        // The latitude is the one from the fix seeded in setUp.
        assertEquals(37.779, sent.getJSONObject("location").getDouble("latitude"), 1e-6);
        waitFor("onDetection", () -> listener.has("onDetection"));
        // After the report, the listener is told of the detection and an engagement becomes ready.
        waitFor("ad queued", M2MBeaconMonitor::isEngagementReady);
    }

    @Test
    public void periodicAlarm_decaysTheSleep_reportsExitsAndFeralBeacons() throws Exception {
        M2MSvcConfig.instance(app).setIBeaconCooldown(1);
        // Our beacon with minor 3 and an unmonitored one are heard once, then stay silent while
        // the ranging window closes.
        assertTrue(advert(M2MServerStandIn.PROXIMITY_UUID, 100, 3, -70));
        assertTrue(advert(FERAL_UUID, 7, 8, -80));
        idleFor(6);
        waitFor("the entered region's ranging over", () -> !ranging("m2m-"));
        Thread.sleep(1200);

        // The first alarm schedules the next for 30 + 10 = 40 s and puts sleep into decay. It also
        // sends the exit for minor 3 and a wild report that carries no survey_id.
        assertEquals(30 + 10, fireBeaconAlarm());
        assertEquals(State.BEACON_SLEEP_STATE.BEACON_SLEEP_DECAY, State.singleton().getBeaconSleepState());
        waitFor("exit", () -> server.lastBody("/i-beacon/notify-exit") != null);
        JSONObject exit = server.lastBody("/i-beacon/notify-exit");
        assertEquals(3, exit.getJSONObject("ibeacon").getInt("minor"));
        assertEquals(37.779, exit.getJSONObject("location").getDouble("latitude"), 1e-6);
        waitFor("wild", () -> server.lastBody("/i-beacon/notify-wild") != null);
        JSONObject wild = server.lastBody("/i-beacon/notify-wild");
        assertEquals(FERAL_UUID, wild.getJSONArray("ibeacons").getJSONObject(0).getString("uuid"));
        assertFalse(wild.has("survey_id"));

        // Each later alarm lengthens the sleep part, from 30 to 36 to 43, while the added 10 s
        // stays the same.
        assertEquals(36 + 10, fireBeaconAlarm());
        assertEquals(43 + 10, fireBeaconAlarm());
    }

    @Test
    public void sniffAndTell_rangesThenReportsFeralBeaconsWithTheSurvey() throws Exception {
        // Hearing our beacon starts a ranging under the special-region-m2m id within 3 s, and an
        // unknown beacon heard during it goes into the feral list.
        assertTrue(advert(M2MServerStandIn.PROXIMITY_UUID, 100, 2, -65));
        idleFor(3);
        waitFor("special ranging", () -> ranging("special-region-m2m"));
        assertTrue(advert(FERAL_UUID, 7, 9, -80));
        ServiceState serviceState = serviceState();
        waitFor("feral sighting", () -> !serviceState.getFeralBeacons().isEmpty());
        // When that ranging ends, the wild report carries SAT_SURVEY_ID, unlike the one the alarm
        // sends, and no region is left ranging.
        idleFor(6);
        waitFor("wild", () -> server.lastBody("/i-beacon/notify-wild") != null);
        JSONObject wild = server.lastBody("/i-beacon/notify-wild");
        assertEquals(M2MServerStandIn.SAT_SURVEY_ID, wild.getString("survey_id"));
        assertEquals(9, wild.getJSONArray("ibeacons").getJSONObject(0).getInt("minor"));
        assertTrue(BeaconManager.getInstanceForApplication(app).getRangedRegions().isEmpty());
    }

    @Test
    public void nakedRanging_askedByThePage_sendsTheRangedBeaconsAndTheFixBack() throws Exception {
        M2MWebViewActivity page = Robolectric.buildActivity(M2MWebViewActivity.class).setup().get();
        M2MWebView web = M2MWebView.instance(page);
        // The ad page is marked loaded first. Then the bridge registered as M2MWebView is called
        // with the beacons URI, as a page script would.
        web.getWebViewClient().onPageFinished(web, M2MServerStandIn.AD_URL);
        shadowOf(Looper.getMainLooper()).idle();
        // The page's script asks through the bridge the web view hands it.
        ((M2MJsInterface) shadowOf(web).getJavascriptInterface("M2MWebView")).callUri("m2m://beacons");
        shadowOf(Looper.getMainLooper()).idle();
        // The bridge call starts ranging at once, and both a monitored beacon and an unknown one
        // are then heard.
        assertFalse(BeaconManager.getInstanceForApplication(app).getRangedRegions().isEmpty());
        assertTrue(advert(M2MServerStandIn.PROXIMITY_UUID, 100, 5, -60));
        assertTrue(advert(FERAL_UUID, 7, 10, -90));
        idleFor(6);
        String prefix = "javascript:rangingResults(";
        waitFor("ranging results", () -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith(prefix));
        String js = shadowOf(web).getLastLoadedUrl();
        // The prefix and the closing parenthesis are cut off, leaving the JSON argument.
        JSONObject results = new JSONObject(js.substring(prefix.length(), js.length() - 1));
        assertEquals(37.779, results.getJSONObject("location").getDouble("latitude"), 1e-6);
        JSONArray beacons = results.getJSONArray("beacons");
        // Keyed as uuid/minor so that order does not matter. Both kinds of beacon come back along
        // with the fix.
        Set<String> ranged = new HashSet<>();
        for (int i = 0; i < beacons.length(); i++) {
            ranged.add(beacons.getJSONObject(i).getString("uuid") + "/" + beacons.getJSONObject(i).getInt("minor"));
        }
        assertTrue(ranged.toString(), ranged.contains(M2MServerStandIn.PROXIMITY_UUID + "/5"));
        assertTrue(ranged.toString(), ranged.contains(FERAL_UUID + "/10"));
    }

    @Test
    public void bluetoothState_followsTheAdapterOnEachAlarm() throws Exception {
        // Two alarms with the radio on give a value of 2.
        fireBeaconAlarm();
        fireBeaconAlarm();
        assertTrue(State.singleton().isBleObtainable(app));
        assertEquals(2, State.singleton().getBleLastObtained(app));

        // With the radio off, adverts are refused, and the next alarm marks Bluetooth unobtainable
        // and broken.
        shadowOf(adapter).setEnabled(false);
        assertFalse("the radio is off", advert(M2MServerStandIn.PROXIMITY_UUID, 100, 1, -70));
        fireBeaconAlarm();
        assertFalse(State.singleton().isBleObtainable(app));
        assertTrue(State.singleton().isBtBroken());
        fireBeaconAlarm();
        fireBeaconAlarm();
        // Alarms with the radio off give negative values, here -2 after three of them.
        assertEquals(-2, State.singleton().getBleLastObtained(app));

        shadowOf(adapter).setEnabled(true);
        fireBeaconAlarm();
        // One alarm after the radio is re-enabled gives 1 and clears the broken flag.
        assertEquals(1, State.singleton().getBleLastObtained(app));
        assertFalse(State.singleton().isBtBroken());
    }
}
