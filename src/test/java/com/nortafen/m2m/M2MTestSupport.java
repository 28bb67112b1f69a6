package com.nortafen.m2m;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.nortafen.m2m.internal.beaconservice.ServiceState;
import com.nortafen.m2m.internal.data.M2mConstants;
import com.nortafen.m2m.internal.util.ExecutorUtil;
import com.nortafen.m2m.internal.webview.M2MWebView;
import com.nortafen.m2m.server.M2MServerStandIn;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Base of the m2m tests: a fresh SDK per test (its process-wide statics), Bluetooth on, the
 *  server stand-in; a recording listener, waiting. */
abstract class M2MTestSupport {
    static final String APP_UUID = "0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0";

    /**
     * JUnit 4 builds a new instance for each test method, so every test starts with an empty
     * Recorder.
     */
    final Recorder listener = new Recorder();
    Application app;
    M2MServerStandIn server;

    @Before
    public void setUpSdkAndServer() throws Exception {
        resetSdk();
        app = RuntimeEnvironment.getApplication();
        // The adapter belongs to this test's application, so it must be enabled again in every
        // setup.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        server = M2MServerStandIn.start();
        server.clear();
    }

    /** Robolectric keeps statics between tests, while each test has a new application. */
    static void resetSdk() throws Exception {
        // Work still running from the previous test must not reach this one.
        Field executor = ExecutorUtil.class.getDeclaredField("executor");
        executor.setAccessible(true);
        ScheduledThreadPoolExecutor old = (ScheduledThreadPoolExecutor) executor.get(null);
        // shutdownNow interrupts running tasks and drops queued ones. The awaitTermination result
        // is not checked, so setup goes on after 10 seconds even if a task is still running.
        old.shutdownNow();
        old.awaitTermination(10, TimeUnit.SECONDS);
        // The replacement pool's core size is MAX_THREAD_SIZE.
        executor.set(null, new ScheduledThreadPoolExecutor(M2mConstants.MAX_THREAD_SIZE));
        // The old executor's task bookkeeping is cleared so it does not carry over to the new
        // pool.
        Field tasks = ExecutorUtil.class.getDeclaredField("activeNetworkTasks");
        tasks.setAccessible(true);
        ((Map<?, ?>) tasks.get(null)).clear();
        set(M2MBeaconMonitor.class, "started", false);
        set(M2MBeaconMonitor.class, "startServiceOnGrant", true);
        set("com.nortafen.m2m.internal.State", "instance", null);
        set("com.nortafen.m2m.internal.data.DecisionData", "instance", null);
        set("com.nortafen.m2m.internal.data.M2MSvcConfig", "config", null);
        set("com.nortafen.m2m.internal.M2MServiceUtil", "activityLifecycleCallbacks", null);
        set("com.nortafen.m2m.internal.M2MServiceUtil", "isInitActive", false);
        set("com.nortafen.m2m.internal.geofence.LocationManager", "instance", null);
        set("com.nortafen.m2m.internal.geofence.LocationManager", "startingUpInThisProcess", false);
        set("com.nortafen.m2m.internal.geofence.LocationManagerState", "instance", null);
        set("com.nortafen.m2m.internal.geofence.LocationLogger", "instance", null);
        set("com.nortafen.m2m.internal.beaconservice.BeaconService", "instance", null);
        set("com.nortafen.m2m.internal.beaconservice.BeaconService", "serviceState", new ServiceState());
        set("com.nortafen.m2m.internal.beaconservice.data.BeaconStates", "instance", null);
        set(M2MWebView.class, "webView", null);
        set(M2MWebView.class, "state", M2MWebView.State.UNDEFINED);
        set(M2MWebView.class, "didPreload", false);
        set("com.nortafen.m2m.internal.network.OkNetworkTask", "client", null);
    }

    private static void set(String className, String field, Object value) throws Exception {
        set(Class.forName(className), field, value);
    }

    /**
     * Only static fields are written (the target object is null). A renamed or missing field
     * throws NoSuchFieldException, which makes setup fail at once.
     */
    private static void set(Class<?> type, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Idles the main looper until the condition holds (background work runs meanwhile). */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Wall-clock deadline of 20000 ms.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs every main-looper task that is due now before each check, so callbacks posted
            // to the main thread arrive.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked once more after the deadline before failing. fail throws an
            // AssertionError, which ends the loop.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // The sleep gives executor threads time to make progress between checks.
            Thread.sleep(20);
        }
    }

    /** Records every callback as its name; errors as "onError:" + code. */
    static class Recorder implements M2MListenerInterface {
        /**
         * Copy-on-write lists because callbacks can be added from other threads while the test
         * thread reads the lists.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        final List<JSONObject> payloads = new CopyOnWriteArrayList<>();

        /**
         * Tells only whether the event ever happened, not its order or how many times.
         */
        boolean has(String event) {
            return events.contains(event);
        }

        @Override
        public void engagementReceived() {
            events.add("engagementReceived");
        }

        @Override
        public void engagementShowing() {
            events.add("engagementShowing");
        }

        @Override
        public void engagementDismissed() {
            events.add("engagementDismissed");
        }

        @Override
        public void onError(JSONObject errorInfo) {
            // An error_code of 401 is recorded as "onError:401". optInt gives 0 when the code is
            // absent.
            events.add("onError:" + errorInfo.optJSONObject("error").optInt("error_code"));
        }

        @Override
        public void engagementNotAvailable() {
            events.add("engagementNotAvailable");
        }

        @Override
        public void onStartM2MService() {
            events.add("onStartM2MService");
        }

        @Override
        public void onAvailableOpps(JSONObject checkins) {
            events.add("onAvailableOpps");
            // Payloads from both data callbacks share one list, in arrival order.
            payloads.add(checkins);
        }

        @Override
        public void onDetection(JSONObject incoming) {
            events.add("onDetection");
        }

        @Override
        public void onM2mDecisionWithData(JSONObject decisionData) {
            events.add("onM2mDecisionWithData");
            payloads.add(decisionData);
        }
    }
}
