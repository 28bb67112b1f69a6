package com.nortafen.m2m.internal.beaconservice;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;

import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.geofence.LocationManager;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.network.IBeaconNotifyNetTask;
import com.nortafen.m2m.internal.util.ExecutorUtil;
import com.nortafen.m2m.internal.webview.M2MWebViewActivity;
import com.nortafen.notouch.altbeacon.beacon.BeaconManager;
import com.nortafen.notouch.altbeacon.beacon.Identifier;
import com.nortafen.notouch.altbeacon.beacon.MonitorNotifier;
import com.nortafen.notouch.altbeacon.beacon.Region;
import com.nortafen.notouch.altbeacon.beacon.logging.LogManager;
import com.nortafen.notouch.altbeacon.beacon.logging.Loggers;
import com.nortafen.notouch.altbeacon.beacon.service.MonitoringStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Responsible for all beacon/AltBeacon interaction.
 */
public class BeaconService {
    private static final String TAG = "inmarket." + BeaconService.class.getSimpleName();

    /**
     * Background mode passed to the beacon manager.
     */
    public static final boolean BACKGROUND_MODE = false;

    /**
     * Sleep and scan periods, in seconds, used while ranging.
     */
    public static final int RANGING_SLEEP_SEC = 0;
    public static final int RANGING_SCAN_SEC = 6;

    /**
     * Name of the region used for naked ranging.  The region has no identifiers, so everything
     * is ranged.
     */
    public static final String NAKED_RANGING_NAME = "m2m-naked-ranging";

    /*
     * Prefix of the unique ids of the world monitoring regions
     */
    private static final String WORLD_REGION_PREFIX = "m2m-world-region-";

    /** make this only accessible via BeaconService.singleton() */
    private static BeaconService instance;

    private Context context;
    private BeaconConsumerImpl beaconConsumer;

    static ServiceState serviceState = new ServiceState();

    /**
     * Created lazily on first use. The lock makes sure only one instance is ever created.
     */
    private static synchronized BeaconService singleton() {
        if (instance == null) {
            instance = new BeaconService();
        }

        return instance;
    }

    private BeaconService() {
    }

    /**
     * Check to see if the service has been started
     * @return true if the beacon service has been started
     */
    public static synchronized boolean isStarted() {
        // All three must hold: the consumer exists, the context is set, and the manager reports a
        // bound consumer.
        return singleton().beaconConsumer != null
                && singleton().context != null
                && BeaconManager.getInstanceForApplication(singleton().context)
                .isAnyConsumerBound();
    }

    /**
     * Set the context we should use when starting the beacon service.  The BeaconService may outlive
     * any given activity.
     * @param context a context we will use, guaranteed to outlive the activity
     */
    public static synchronized void setContext(Context context) {
        // Keeps the application context so no activity is held past its lifetime.
        singleton().context = context.getApplicationContext();
    }

    /**
     * Start the beacon service (if not already started).  What actually happens when this method is called varies.  If the beacon consumer
     * is bound (a.k.a. the beacon service is started), then this method will call startMonitoring.  If the beacon consumer is not bound, we
     * will attempt to bind it.  This ensures that the listener gets called when monitoring actually starts.
     */
    public static synchronized void start(Context context) {
        setContext(context);

        BeaconService service = singleton();
        BeaconManager manager = BeaconManager.getInstanceForApplication(context);

        // The consumer must exist before isBound/bind below. stopAndUnbind() nulls it, so a later
        // start rebuilds it.
        if (service.beaconConsumer == null) {
            Log.v(TAG, "start() - beaconConsumer is null, so setting up service");
            service.setupService();
        }

        // A fresh bind makes the consumer call startMonitoring when it connects. An already bound
        // consumer will not call it again, so monitoring is started directly.
        if (!manager.isBound(service.beaconConsumer)) {
            Log.v(TAG, "start() - beaconConsumer is not bound, so binding");
            manager.bind(service.beaconConsumer);
        } else {
            Log.v(TAG, "start() - beaconConsumer is bound, so will start monitoring");
            service.startMonitoring();
        }
    }

    public static synchronized void stop() {
        Log.v(TAG, "stop() - stopping beacon service");
        // Monitoring and ranging are stopped and the consumer unbound before the periodic tasks
        // are cancelled.
        stopAndUnbind();

        // cancel the periodic tasks
        BeaconService service = singleton();
        BeaconPeriodicTasksBroadcastReceiver.cancel(service.context);
    }

    public static synchronized void stopAndUnbind() {
        BeaconService service = singleton();
        BeaconManager manager = BeaconManager.getInstanceForApplication(service.context);
        // Regions are stopped while the consumer is still bound.
        service.stopMonitoringAndRanging();
        if (service.beaconConsumer != null) {
            manager.unbind(service.beaconConsumer);
            // Cleared so isStarted() reports false and start() sets up the service again.
            service.beaconConsumer = null;
        }
    }

    /**
     * When the app is in the foreground, restores the sleep interval from the config and puts State
     * in the REGULAR_BEACON_SLEEP state.
     */
    public static synchronized void resetSleepTime(Context context) {
        State bState = State.singleton();
        M2MSvcConfig m2mServiceConfig = M2MSvcConfig.instance(context);

        // Outside the foreground, the sleep interval and beacon sleep state are left unchanged.
        if (bState.isForeground(context)) {
            serviceState.setCurrentSleepInterval(m2mServiceConfig.getMonitorSleepInterval());
            bState.setBeaconSleepState(State.BEACON_SLEEP_STATE.REGULAR_BEACON_SLEEP);
        }
    }

    /**
     * This is a special wild ranging request.  It is started asynchronously and will range
     * for the time you specify.
     * @param context the current context of the request
     * @param sleepBefore how many seconds to sleep before beginning ranging
     * @param rangingTime how many seconds to range
     */
    public static synchronized void doSpecialRanging(Context context, int sleepBefore, int rangingTime) {

        // A new special range is refused only while the wild range count is above 1.
        if (State.singleton().getWildRangeNum() > 1) {
            Log.v(TAG, "already doing a special range");
            return;
        }

        State.singleton().incrementRangeNum();

        final int timeToRange = rangingTime;
        final BeaconService service = BeaconService.singleton();
        BeaconManager.getInstanceForApplication(service.context);
        // The region carries a freshly generated random UUID as id1, and id2 and id3 are left
        // null.
        Region specialRegion = new Region("special-region-m2m", Identifier.fromUuid(UUID.randomUUID()), null, null);

        State.singleton().setRangeStartTime(new Date().getTime());

        // Ranging starts after sleepBefore seconds on the main looper. This class's lock is not
        // held when it actually runs.
        new Handler(Looper.getMainLooper()).postAtTime(() -> {
                    service.range(specialRegion, timeToRange, () -> {
                        // The end time is stamped just before the feral beacon report.
                        State.singleton().setRangeEndTime(new Date().getTime());
                        BeaconPeriodicTasksBroadcastReceiver.reportFeralBeacons(service.context, false);
                    });

                },
                SystemClock.uptimeMillis() + TimeUnit.SECONDS.toMillis(sleepBefore));
    }

    /**
     * Naked ranging is when we record ALL ranged beacons and get a location update
     */
    public static synchronized void doNakedRanging(Context context) {
        final BeaconService service = BeaconService.singleton();
        BeaconManager.getInstanceForApplication(service.context);
        M2MSvcConfig config = M2MSvcConfig.instance(service.context);
        final int refreshLocationTimeout = config.getRefreshLocationTimeout();
        final int rangingTime = config.getSessionTime();

        // region with no properties
        Region nakedRangingRegion = new Region(NAKED_RANGING_NAME, null, null, null);

        BeaconService.serviceState.setNakedRanging(true);
        // Ranging lasts max(session time, 6) seconds, then a location update is requested before
        // results are reported.
        service.range(nakedRangingRegion, rangingTime, () -> {
            BeaconService.serviceState.setNakedRanging(false);
            LocationManager.singleton(context)
                    .getLocationUpdate(service.context, refreshLocationTimeout, location -> {
                        // Holding the nakedRanges lock keeps clear, fill and report atomic with
                        // respect to other users of that list.
                        synchronized (serviceState.getNakedRanges()) {
                            serviceState.getNakedRanges().clear();
                            serviceState.getNakedRanges().addAll(serviceState.getNakedRangedBeacons().values());
                            // The listener gets its own copy, so later clears of nakedRanges do
                            // not change what it received.
                            M2MWebViewActivity.RangingListener listener = M2MWebViewActivity.rangingListener;
                            if (listener != null) {
                                listener.onRanged(location, new ArrayList<>(serviceState.getNakedRanges()));
                            }
                            // Cleared after reporting, so the next naked range starts empty.
                            serviceState.getNakedRangedBeacons().clear();
                            BeaconService.serviceState.setNakedRanging(false);
                        }
                    });
        } );
    }

    /**
     * <pre>
     * This method will range for the specified duration for the specified region.
     * When it is done ranging it will run the runnable (specified by andThen).
     * </pre>
     * @param region The region to range for.
     * @param duration The duration, in seconds, to range for.  Must be at least 6 seconds (or will default to 6 seconds).
     * @param andThen what to do when ranging is complete
     */
    public static synchronized void rangeRegion(Region region, int duration, Runnable andThen) {

        // When the service is not started, the request is dropped and andThen never runs.
        if (!BeaconService.isStarted()) {
            Log.w(TAG, "BeaconService is not started.  Will not rangeRegion()");
        } else {
            final BeaconService service = BeaconService.singleton();
            service.range(region, duration, andThen);
        }
    }

    /**
     * <pre>
     * Processes all the iBeacons that were ranged.  If any were ranged, they are sent to the
     * /i-beacon/notify network endpoint together with a location update.
     * </pre>
     */
    static synchronized void processRangedBeacons() {

        // The ranged map is copied and then cleared under its lock. Beacons added after the copy
        // stay in the map for the next call and are not lost.
        synchronized (serviceState.getIBeaconRanged()) {
            // send the iBeacons
            if (serviceState.getIBeaconRanged().size() > 0) {
                Log.BT.d(TAG, "onReceive() - Calling /i-beacon/notify with " + serviceState.getIBeaconRanged().size() + " iBeacons");
                M2MSvcConfig config = M2MSvcConfig.instance();
                IBeaconNotifyNetTask request = new IBeaconNotifyNetTask();
                request.ibeacons = new ArrayList<>(serviceState.getIBeaconRanged().values());
                serviceState.getIBeaconRanged().clear();

                // now do the network call
                final int refreshLocationTimeout = config.getRefreshLocationTimeout();
                // The request is only sent once the location callback fires, carrying that
                // location.
                LocationManager.singleton(BeaconService.singleton().context)
                        .getLocationUpdate(BeaconService.singleton().context, refreshLocationTimeout, location -> {
                            request.location = location;
                            ExecutorUtil.executeTask(request);
                        });
            } else {
                Log.BT.d(TAG, "onReceive() - No iBeacons ranged, so not calling /i-beacon/notify");
            }
        } // end synchronized (serviceState.iBeaconRanged)
    }

    /**
     * Gets all monitored regions from the beacon manager, as a copy.  The original lists (getMonitoredRegions() and getRangedRegions()) are not thread safe in the SDK.
     */
    static List<Region> getMonitoredRegionsCopy() {
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(BeaconService.singleton().context);
        MonitoringStatus monitoringStatus =
                MonitoringStatus.getInstanceForApplication(BeaconService.singleton().context);
        // Locks the same MonitoringStatus object the SDK uses, so the copy is not taken while the
        // region list is being changed.
        synchronized (monitoringStatus) {
            return new ArrayList<Region>(beaconManager.getMonitoredRegions());
        }
    }

    /**
     * Applies the given scan and sleep periods, in seconds, to both the background and foreground settings.
     */
    static synchronized void updateScanAndSleep(BeaconManager manager, long newBackgroundBetweenScanSec, long newBackgroundScanPeriodSec) {
        // todo only call manager.applySettings() when it is necessary
        Log.d(TAG, "updateScanAndSleep() - new scan sleep: " + newBackgroundBetweenScanSec + "s, and new scan session: " + newBackgroundScanPeriodSec + "s");
        // Foreground and background get identical values. Settings only take effect once
        // applySettings() runs.
        manager.setBackgroundScanPeriod(TimeUnit.SECONDS.toMillis(newBackgroundScanPeriodSec));
        manager.setBackgroundBetweenScanPeriod(TimeUnit.SECONDS.toMillis(newBackgroundBetweenScanSec));
        manager.setForegroundScanPeriod(TimeUnit.SECONDS.toMillis(newBackgroundScanPeriodSec));
        manager.setForegroundBetweenScanPeriod(TimeUnit.SECONDS.toMillis(newBackgroundBetweenScanSec));
        manager.applySettings();
    }

    /* Handle a range request */
    void range(Region region, int duration, Runnable andThen) {

        try {
            final BeaconManager manager = BeaconManager.getInstanceForApplication(context);
            // Ranging lasts at least RANGING_SCAN_SEC seconds. For example, a duration of 3
            // becomes 6, and 10 stays 10.
            int rangeSec = duration > RANGING_SCAN_SEC ? duration : RANGING_SCAN_SEC;
            // The current periods are saved in whole seconds so they can be restored afterwards.
            // Any sub-second part is dropped, so 1500 ms is restored as 1 s.
            final long originalBetweenScanSec = TimeUnit.MILLISECONDS.toSeconds(manager.getBackgroundBetweenScanPeriod());
            final long originalScanPeriodSec = TimeUnit.MILLISECONDS.toSeconds(manager.getBackgroundScanPeriod());
            // While ranging, scanning runs back to back: 6 s scans with 0 s sleep, for both
            // foreground and background.
            updateScanAndSleep(manager, RANGING_SLEEP_SEC, RANGING_SCAN_SEC);
            manager.setBackgroundMode(BACKGROUND_MODE);
            manager.startRangingBeaconsInRegion(region);

            // after 'rangeSec' seconds is up, we need to run andThen and stop the ranging
            new Handler(Looper.getMainLooper())
                    .postAtTime(() -> {
                        try {
                            try {
                                // andThen runs before the settings are restored and ranging stops,
                                // so it still sees the ranged data. An exception from it is logged
                                // and does not skip the cleanup in finally.
                                andThen.run();
                            } catch (Exception e) {
                                Log.e(TAG, "exception", e);
                            } finally {
                                // Puts back the periods captured before this range started.
                                // Overlapping ranges each restore whatever they saw at their own
                                // start.
                                updateScanAndSleep(manager, originalBetweenScanSec, originalScanPeriodSec);
                                manager.setBackgroundMode(BACKGROUND_MODE);
                                manager.stopRangingBeaconsInRegion(region);
                            }
                        } catch (RemoteException re) {
                            Log.e(TAG, "remote exception", re);
                        }
                    },
                    SystemClock.uptimeMillis() + TimeUnit.SECONDS.toMillis(rangeSec));

        } catch (RemoteException re) {
            Log.e(TAG, "remote exception", re);
        }
    }

    /*
    Configures the beacon manager and creates the beaconConsumer.
    Private because the beacon service should start itself.
     */
    private void setupService() {
        BeaconManager manager = BeaconManager.getInstanceForApplication(context);
        manager.setBackgroundMode(BACKGROUND_MODE);

        // Scheduled scan jobs are used only when the config enables them and the device runs API
        // 26 or later.
        boolean useAltBeaconScheduledJobs = M2MSvcConfig.instance(context)
                .isScheduledScanJobsEnabled() && Build.VERSION.SDK_INT >= 26;
        manager.setEnableScheduledScanJobs(useAltBeaconScheduledJobs);

        BeaconManager.setAndroidLScanningDisabled(M2MSvcConfig.instance(context).isAndroidLScanningDisabled());

        // this causes the SDK to log messages
        if (Log.BT.isEnabled()) {
            LogManager.setLogger(Loggers.verboseLogger());
        }

        // a no-op range notifier
        M2MSvcConfig config = M2MSvcConfig.instance();
        manager.addRangeNotifier((beacons, region) -> {
        });

        manager.addMonitorNotifier(new MonitorNotifier() {
            @Override
            public void didEnterRegion(Region region) {
            }

            @Override
            public void didExitRegion(Region region) {
            }

            @Override
            public void didDetermineStateForRegion(int state, Region region) {
            }
        });
        long sessionSec = config.getMonitorSessionTime();
        long sleepSec = config.getMonitorSleepInterval();
        updateScanAndSleep(manager, sleepSec, sessionSec);

        // startMonitoring is handed to the consumer, which calls it when it connects to the
        // BeaconManager.
        beaconConsumer = new BeaconConsumerImpl(context, serviceState, this::startMonitoring);
        // The consumer also receives the manager's non-beacon LE scan callbacks.
        manager.setNonBeaconLeScanCallback(beaconConsumer);
    }

    // private because the beacon service should start itself
    // this method is called when beaconConsumer is connect to the BeaconManager
    // by the time this method is done executing, we should be listening for beacons
    private void startMonitoring() {
        try {
            // start the periodic tasks
            BeaconPeriodicTasksBroadcastReceiver.schedule(context, 0, false);
            // start the world regions monitoring
            updateWorldRegions();
            for (Region region: getMonitoredRegionsCopy()) {
                Log.d(TAG, "monitoring region " + region);
            }
        } catch (RemoteException re) {
            Log.e(TAG, "exception", re);
        }
    }

    private void stopMonitoringAndRanging() {
        BeaconManager manager = BeaconManager.getInstanceForApplication(context);

        try {
            // use getMonitoredRegionsCopy() for thread safety reasons
            for (Region region : getMonitoredRegionsCopy()) {
                manager.stopMonitoringBeaconsInRegion(region);
            }
        } catch (RemoteException re) {
            Log.e(TAG, "exception", re);
        }
        try {
            // copy the ranged regions for thread safety reasons
            Collection<Region> rangedRegions = new ArrayList<>(manager.getRangedRegions());
            for (Region region : rangedRegions) {
                manager.stopRangingBeaconsInRegion(region);
            }
        } catch (RemoteException re) {
            Log.e(TAG, "exception", re);
        }
    }

    /**
     * Set the world monitoring regions based on the M2M configuration.
     * Monitor regions are named WORLD_REGION_PREFIX + UUID (a unique string).
     * When identifying that a UUID is our monitor region, we must check the prefix on the
     * identifier and that id2 and id3 are null.
     */
    private void updateWorldRegions() throws RemoteException {
        Log.d(TAG, "entering updateWorldRegions()");
        M2MSvcConfig config = M2MSvcConfig.instance(context);
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(beaconConsumer.getApplicationContext());

        // no-op if no proximityUUIDS are defined
        if (config.getProximityUuids() == null || config.getProximityUuids().isEmpty()) {
            return;
        }

        List<String> desiredUUIDs = new LinkedList<>(config.getProximityUuids());
        Collection<Region> monitoredRegions = getMonitoredRegionsCopy();
        List<String> monitoredUUIDs = new LinkedList<>();

        // skip the regions we are already monitoring for, stop the world regions we no longer want
        for (Region region : monitoredRegions) {
            // Only regions with the world prefix are touched. Other monitored regions, such as
            // ranging regions, are kept.
            if (region.getUniqueId().startsWith(WORLD_REGION_PREFIX)) {
                // Region ids are upper-cased before lookup, but configured UUIDs are compared as
                // given. A configured UUID that is not upper case never matches, so its region is
                // stopped and started again on every call.
                if (desiredUUIDs.contains(region.getId1().toString().toUpperCase())
                        && (region.getId2() == null) && (region.getId3() == null)) {
                    monitoredUUIDs.add(region.getId1().toString().toUpperCase());
                } else {
                    Log.i(TAG, "stopping monitoring " + region);
                    beaconManager.stopMonitoringBeaconsInRegion(region);
                }
            }
        }

        // Now we add regions we want to monitor which aren't already being monitored for
        for (String uuid : desiredUUIDs) {
            if (!monitoredUUIDs.contains(uuid)) {
                // UUID.fromString throws IllegalArgumentException for a malformed configured UUID.
                // Regions already started in this loop stay monitored.
                Region region = new Region(WORLD_REGION_PREFIX + uuid, Identifier.fromUuid(UUID.fromString(uuid)), null, null);
                Log.i(TAG, "starting monitoring " + region);
                beaconManager.startMonitoringBeaconsInRegion(region);
            }
        }
    }
}
