// Stand-in for the repackaged beacon-scanning library's BeaconManager. The Bluetooth radio is a
// device this machine lacks, so nothing scans: playAdvert(...) plays the radio instead.
package com.nortafen.notouch.altbeacon.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.nortafen.notouch.altbeacon.beacon.logging.LogManager;
import com.nortafen.notouch.altbeacon.beacon.service.MonitoringStatus;
import com.nortafen.notouch.altbeacon.beacon.service.scanner.NonBeaconLeScanCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps the bound consumers, the monitored regions (in MonitoringStatus, locked like the library
 * does), the ranged regions, the scan periods and the notifiers of one application.
 *
 * <p>bind() connects the consumer: onBeaconServiceConnect() runs on the main looper. The radio
 * "scans" while a consumer is connected, some region is monitored or ranged, and the Bluetooth
 * adapter is on. {@link #playAdvert} hands one heard advert to the manager: an advert that the
 * manager's own parser (the library's default AltBeacon layout) reads is delivered to the range
 * notifiers of the matching ranged regions; every other advert, iBeacons included, goes to the
 * NonBeaconLeScanCallback, as the library does.
 */
public class BeaconManager {
    private static final String TAG = "BeaconManager";
    private static final String ALTBEACON_LAYOUT = "m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25";

    private static BeaconManager instance;
    private static boolean androidLScanningDisabled;

    private final Context context;
    /** Bound consumers; the value says whether the consumer has been connected yet. */
    private final Map<BeaconConsumer, Boolean> consumers = new LinkedHashMap<>();
    private final Set<Region> rangedRegions = new LinkedHashSet<>();
    private final Set<RangeNotifier> rangeNotifiers = new CopyOnWriteArraySet<>();
    private final Set<MonitorNotifier> monitorNotifiers = new CopyOnWriteArraySet<>();
    private final List<BeaconParser> beaconParsers = new ArrayList<>();
    private volatile NonBeaconLeScanCallback nonBeaconLeScanCallback;

    private long foregroundScanPeriod = 1100;
    private long foregroundBetweenScanPeriod = 0;
    private long backgroundScanPeriod = 10000;
    private long backgroundBetweenScanPeriod = 300000;
    private boolean backgroundMode = false;
    private boolean scheduledScanJobsEnabled = false;

    private BeaconManager(Context context) {
        this.context = context;
        beaconParsers.add(new BeaconParser("altbeacon").setBeaconLayout(ALTBEACON_LAYOUT));
    }

    /** One manager per application; a new application (e.g. a new test) gets a fresh one. */
    public static synchronized BeaconManager getInstanceForApplication(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new BeaconManager(app);
        }
        return instance;
    }

    /**
     * Plays the radio: hands one received advert (raw scan record, rssi, sender) to the current
     * manager as described on the class. Runs on the calling thread.
     *
     * @return true when the radio was scanning and the advert was handed on
     */
    public static boolean playAdvert(byte[] scanRecord, int rssi, BluetoothDevice device) {
        BeaconManager manager;
        synchronized (BeaconManager.class) {
            manager = instance;
        }
        return manager != null && manager.deliver(scanRecord, rssi, device);
    }

    private boolean deliver(byte[] scanRecord, int rssi, BluetoothDevice device) {
        List<Region> ranged;
        synchronized (this) {
            if (!isScanning()) {
                LogManager.getLogger().d(TAG, "not scanning, advert dropped");
                return false;
            }
            ranged = new ArrayList<>(rangedRegions);
        }
        for (BeaconParser parser : beaconParsers) {
            Beacon beacon = parser.fromScanData(scanRecord, rssi, device);
            if (beacon != null) {
                // Each advert is reported alone and at once; the library gathers what a scan cycle
                // saw and reports per cycle.
                for (Region region : ranged) {
                    if (region.matchesBeacon(beacon)) {
                        for (RangeNotifier notifier : rangeNotifiers) {
                            notifier.didRangeBeaconsInRegion(Collections.singletonList(beacon), region);
                        }
                    }
                }
                return true;
            }
        }
        NonBeaconLeScanCallback callback = nonBeaconLeScanCallback;
        if (callback != null) {
            callback.onNonBeaconLeScan(device, rssi, scanRecord);
        }
        return true;
    }

    private boolean isScanning() {
        return isAnyConsumerBound()
                && (!rangedRegions.isEmpty() || !getMonitoredRegions().isEmpty())
                && bluetoothAdapterOn();
    }

    private boolean bluetoothAdapterOn() {
        BluetoothAdapter adapter = bluetoothAdapter();
        return adapter != null && adapter.isEnabled();
    }

    private BluetoothAdapter bluetoothAdapter() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null ? manager.getAdapter() : null;
    }

    /**
     * Whether Bluetooth is on.
     *
     * @throws RuntimeException when the device has no Bluetooth adapter
     */
    public boolean checkAvailability() {
        BluetoothAdapter adapter = bluetoothAdapter();
        if (adapter == null) {
            throw new RuntimeException("Bluetooth LE not supported by this device");
        }
        return adapter.isEnabled();
    }

    /** Binds the consumer; it is connected (onBeaconServiceConnect) on the main looper. */
    public void bind(final BeaconConsumer consumer) {
        synchronized (this) {
            if (consumers.containsKey(consumer)) {
                LogManager.getLogger().v(TAG, "This consumer is already bound");
                return;
            }
            consumers.put(consumer, false);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (BeaconManager.this) {
                if (!consumers.containsKey(consumer)) {
                    return;
                }
                consumers.put(consumer, true);
            }
            consumer.onBeaconServiceConnect();
        });
    }

    /**
     * The consumer's unbindService is never called here, unlike in the library.
     */
    public synchronized void unbind(BeaconConsumer consumer) {
        consumers.remove(consumer);
    }

    public synchronized boolean isBound(BeaconConsumer consumer) {
        return Boolean.TRUE.equals(consumers.get(consumer));
    }

    public synchronized boolean isAnyConsumerBound() {
        return consumers.containsValue(true);
    }

    /**
     * The region is only recorded; no monitor notifier is ever told of entering, leaving or state,
     * unlike in the library.
     */
    public void startMonitoringBeaconsInRegion(Region region) throws RemoteException {
        MonitoringStatus status = MonitoringStatus.getInstanceForApplication(context);
        synchronized (status) {
            status.addRegion(region);
        }
    }

    public void stopMonitoringBeaconsInRegion(Region region) throws RemoteException {
        MonitoringStatus status = MonitoringStatus.getInstanceForApplication(context);
        synchronized (status) {
            status.removeRegion(region);
        }
    }

    public Collection<Region> getMonitoredRegions() {
        MonitoringStatus status = MonitoringStatus.getInstanceForApplication(context);
        synchronized (status) {
            return status.regions();
        }
    }

    public synchronized void startRangingBeaconsInRegion(Region region) throws RemoteException {
        rangedRegions.remove(region);
        rangedRegions.add(region);
    }

    public synchronized void stopRangingBeaconsInRegion(Region region) throws RemoteException {
        rangedRegions.remove(region);
    }

    public synchronized Collection<Region> getRangedRegions() {
        return new ArrayList<>(rangedRegions);
    }

    public void addRangeNotifier(RangeNotifier notifier) {
        if (notifier != null) {
            rangeNotifiers.add(notifier);
        }
    }

    public void addMonitorNotifier(MonitorNotifier notifier) {
        if (notifier != null) {
            monitorNotifiers.add(notifier);
        }
    }

    public void setNonBeaconLeScanCallback(NonBeaconLeScanCallback callback) {
        nonBeaconLeScanCallback = callback;
    }

    public synchronized void setForegroundScanPeriod(long millis) {
        foregroundScanPeriod = millis;
    }

    public synchronized void setForegroundBetweenScanPeriod(long millis) {
        foregroundBetweenScanPeriod = millis;
    }

    public synchronized void setBackgroundScanPeriod(long millis) {
        backgroundScanPeriod = millis;
    }

    public synchronized void setBackgroundBetweenScanPeriod(long millis) {
        backgroundBetweenScanPeriod = millis;
    }

    public synchronized long getBackgroundScanPeriod() {
        return backgroundScanPeriod;
    }

    public synchronized long getBackgroundBetweenScanPeriod() {
        return backgroundBetweenScanPeriod;
    }

    /** Applies the scan periods; the stand-in radio has no cycle, so this only logs them. */
    public synchronized void applySettings() {
        LogManager.getLogger().d(TAG, "scan periods: foreground %d/%d ms, background %d/%d ms",
                foregroundScanPeriod, foregroundBetweenScanPeriod, backgroundScanPeriod, backgroundBetweenScanPeriod);
    }

    /**
     * Only stored; the scan periods in use do not change, as they do in the library.
     */
    public synchronized void setBackgroundMode(boolean backgroundMode) {
        this.backgroundMode = backgroundMode;
    }

    public synchronized boolean getBackgroundMode() {
        return backgroundMode;
    }

    public synchronized void setEnableScheduledScanJobs(boolean enabled) {
        scheduledScanJobsEnabled = enabled;
    }

    public static void setAndroidLScanningDisabled(boolean disabled) {
        androidLScanningDisabled = disabled;
    }
}
