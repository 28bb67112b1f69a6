/*
 * Serves as the beacon library's consumer and as a raw BLE scan callback. Binding goes through the
 * application context, and a completed service connection runs the supplied callback. Each raw
 * advertisement is parsed against a fixed layout. A parsed beacon that matches a region whose id
 * starts with "m2m-" updates the shared ServiceState, hands entry and range events to the
 * notifiers on executor threads, and starts one main-thread timer per session that calls
 * BeaconService.processRangedBeacons. A beacon matching no such region is treated as feral and
 * reported through the monitor notifier, as decided by BeaconStates.
 */
package com.nortafen.m2m.internal.beaconservice;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.beaconservice.data.BeaconStates;
import com.nortafen.m2m.internal.data.IBeacon;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.util.ExecutorUtil;
import com.nortafen.notouch.altbeacon.beacon.Beacon;
import com.nortafen.notouch.altbeacon.beacon.BeaconConsumer;
import com.nortafen.notouch.altbeacon.beacon.BeaconManager;
import com.nortafen.notouch.altbeacon.beacon.BeaconParser;
import com.nortafen.notouch.altbeacon.beacon.Region;
import com.nortafen.notouch.altbeacon.beacon.service.scanner.NonBeaconLeScanCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class BeaconConsumerImpl
        implements BeaconConsumer, NonBeaconLeScanCallback {
    private static final String TAG = "inmarket." + BeaconConsumerImpl.class.getSimpleName();
    /**
     * Non-null only while a processRangedBeacons timer is pending, which limits scheduling to one
     * timer per session.
     */
    private Handler rangingHandler;
    private Context context;
    private Runnable callback;
    private ServiceState serviceState;
    private MonitorNotifierImpl monitorNotifier;
    private RangeNotifierImpl rangeNotifier;

    private BeaconParser beaconParser;


    public BeaconConsumerImpl(Context context, ServiceState serviceState,
                              Runnable callback) {
        // Binding and unbinding go through this application context, so both calls use the same
        // context.
        this.context = context.getApplicationContext();
        this.callback = callback;

        this.serviceState = serviceState;
        // Both notifiers share the same ServiceState instance that this class updates before
        // firing events.
        this.monitorNotifier = new MonitorNotifierImpl(context, serviceState);
        this.rangeNotifier = new RangeNotifierImpl(context, serviceState);

        this.beaconParser =
                new BeaconParser("m2m-ibeacon")
                        .setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");
    }

    @Override
    public void onBeaconServiceConnect() {
        // The caller decides what to start once the beacon service is connected.
        this.callback.run();
    }

    @Override
    public Context getApplicationContext() {
        return this.context;
    }

    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        Log.w(TAG, "unbinding service connection");
        context.unbindService(serviceConnection);
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int flags) {
        Log.w(TAG, "binding service connection");
        return context.bindService(intent, serviceConnection, flags);
    }

    @Override
    public void onNonBeaconLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] bytes) {
        // Returns null when the bytes do not fit the layout; then the method does nothing at all.
        Beacon beacon = beaconParser.fromScanData(bytes, rssi, bluetoothDevice);
        if (beacon != null) {

            Log.d(TAG, "beacon " + beacon);

            BeaconManager bm = BeaconManager.getInstanceForApplication(context);

            boolean feralBecon = true;
            IBeacon ib = new IBeacon(beacon);

            // Monitored and ranged regions are merged; a region present in both lists, as one
            // ranged on entry, is visited once below.
            List<Region> rlist = BeaconService.getMonitoredRegionsCopy();
            // Copied into a new list so the removeAll and addAll below never change the manager's
            // own collection.
            List<Region> ranged = new ArrayList<>(bm.getRangedRegions());

            rlist.removeAll(ranged);
            rlist.addAll(ranged);

            // First pass only decides whether the beacon is ours; events are fired in the second
            // pass.
            for (Region r : rlist) {
                if (r.getUniqueId().startsWith("m2m-") && r.matchesBeacon(beacon)) {
                    feralBecon = false;
                }
            }

            if (!feralBecon) {
                for (Region r : rlist) {
                    if (r.getUniqueId().startsWith("m2m-") && r.matchesBeacon(beacon)) {

                        Log.d(TAG, "beacon " + beacon + " matches region " + r);

                        boolean shouldFire;

                        // While the naked ranging region is actively ranged it never triggers
                        // entry handling, though it can still produce the range callback below.
                        if (r.getUniqueId().equalsIgnoreCase(BeaconService.NAKED_RANGING_NAME)
                                && ranged.contains(r)) {
                            shouldFire = false;
                        } else {
                            // BeaconStates decides whether this sighting should fire.
                            shouldFire = BeaconStates.singleton(context).ourBeaconSeen(ib);
                        }

                        // The same IBeacon object is reused for every matching region, so each
                        // pass overwrites the region it carries.
                        ib.setRegion(r);

                        // push on executor threads so as not to block us:
                        if (shouldFire) {
                            serviceState.loadFeralBeaconCooldown(context);

                            if (serviceState.isNakedRanging()) {
                                serviceState.beaconSeenDuringNakedRanging(ib);
                            }

                            serviceState.beaconSeenDuringRanging(ib);

                            ExecutorUtil.executeTask(() -> monitorNotifier.didEnterRegion(r));

                            M2MSvcConfig sdkConfig = M2MSvcConfig.instance(context);
                            // Only the first firing in a session schedules processing. For
                            // example, with a session time of 30, processRangedBeacons runs on the
                            // main thread 30 s of uptime after that firing. The runnable then
                            // clears the handler, so the next firing starts a new session.
                            if (rangingHandler == null) {
                                int sessionTime = sdkConfig.getSessionTime();

                                rangingHandler = new Handler(Looper.getMainLooper());
                                rangingHandler.postAtTime(() -> {
                                    rangingHandler = null;
                                    BeaconService.processRangedBeacons();
                                }, SystemClock.uptimeMillis() + TimeUnit.SECONDS.toMillis(sessionTime));
                            }
                        }

                        // The range callback depends on ranging being active, not on shouldFire,
                        // so beacons that did not fire still reach the range notifier.
                        if (serviceState.isRanging(context)) {

                            ArrayList<Beacon> seenBeacons = new ArrayList<>();
                            seenBeacons.add(beacon);
                            ExecutorUtil
                                    .executeTask(() -> rangeNotifier.didRangeBeaconsInRegion(seenBeacons, r));
                        }
                    }
                }
            }

            // Expired feral entries are trimmed before feralBeaconSeen, so a beacon whose entry
            // has expired is again treated as new.
            BeaconStates.singleton(context).trimExpiredFeralBeacons();

            // wild beacon
            if (feralBecon) {

                // A true result means BeaconStates treats this as a new feral sighting, so it is
                // reported unconditionally.
                boolean forceShouldFire = BeaconStates.singleton(context).feralBeaconSeen(ib);
                if (forceShouldFire) {
                    ExecutorUtil
                            .executeTask(() -> monitorNotifier.didSeeFeralBeacon(beacon));

                } else {
                    // beacon has been seen before; still report it while the wild range count is above one
                    int rangeNum = State.singleton().getWildRangeNum();

                    if (rangeNum > 1 ) {
                        ExecutorUtil.executeTask(() -> monitorNotifier.didSeeFeralBeacon(beacon));
                    }
                }
            }
        }
    }
}
