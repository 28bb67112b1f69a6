/*
 * Keeps one process-wide service configuration that is saved by Java serialization to a file in
 * the app cache directory. instance(ctx) loads it once, adopts a stored copy if the file
 * deserializes to this class, and otherwise builds defaults. After that, instance() returns the
 * same object. Changes stay in memory until commit(ctx) rewrites the whole object under the same
 * class lock. shouldStart combines the stopped flag, didEverStart and instanceId to decide whether
 * the service should run.
 */
package com.nortafen.m2m.internal.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nortafen.m2m.M2MConfig;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.util.IoUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class M2MSvcConfig implements Serializable, M2MConfig {
//region STATIC PROPERTIES
	public static final long serialVersionUID = 20180201140500L;
	private static final transient String TAG = M2mConstants.TAG_PREFIX + M2MSvcConfig.class.getSimpleName();
	private static final transient String M2M_CONFIG_FILE = M2MSvcConfig.class.getCanonicalName();
	/**
	 * Stays null until instance(ctx) runs, so instance() returns null before that.
	 */
	private static transient M2MSvcConfig config = null;
//endregion STATIC PROPERTIES

//region PROPERTIES
	private M2MSvcConfig lastInitConfig = null;
	private String applicationUuid = null;
	private String publisherUserId = null;
	private boolean beaconOptin = true;
	private boolean foreground = true;
	private boolean background = true;
	private boolean didEverStart = false;
	private int sessionTime = 15;
	private int decisionInterval = 5;
	private int iBeaconCooldown = 60;
	private int feralBeaconCooldown = 120;
	private int locationFeralCooldown = 120;
	private boolean webviewDebugging = false;
	private int locationLogInterval = 1200;
	/**
	 * These lists are written out with the config on each commit, so their contents outlive a
	 * restart.
	 */
	private List<String> proximityUuids = new LinkedList<String>();
	private List<IBeacon> beaconsList = new LinkedList<IBeacon>();
	private List<UserLocation> locationsList = new LinkedList<UserLocation>();
	private String instanceId = null;
	private String instanceIdSignature = null;
	private int initInterval = 600;
	private long server_time_offset = 0;
    private int monitorSessionTime = 10;
    private int monitorSleepInterval = 60;
    private int monitorMaxSleepInterval = 180;
    private int monitorPercentageDecay = 20;
    private int monitorExpireSeconds = 30;
    private boolean scanSyncEnabled = false;
    private int refreshLocationTimeout = 4;
    private int notificationDrawableId = android.R.drawable.star_on;
    private String notificationChannelId = null;

	/*
	 * Geofencing Attributes
	 */
	private boolean geofencingEnabled = true;
	private int geofencingLocationFetchRetries = 3;

	private boolean enableLocalPushes = true;

	private boolean stopped = false;
	private boolean demoModeOn = false;
	private boolean waitForReady = false;
    private boolean moatEnabled = false;
    private String adUrl = null;
    private boolean enableDebugLog = false;

	private String strategyType = "original";
	/**
	 * A random value is made for each newly built default config. Because it is serialized, a
	 * committed config keeps it across loads, and no setter replaces it.
	 */
	private String notificationSecret = UUID.randomUUID().toString();
    private boolean androidLScanningDisabled = true;
    private boolean scheduledScanJobsEnabled = false;

    /**
     * Deserialization does not run field initializers, so a stored config from before this field
     * existed comes back with null here. instance(ctx) uses that null to detect such files.
     */
    private String lastUpdatedVersion = "309";

    private List<String> deviceLogTypes = new ArrayList<String>();

	/**
	 * Private, so new objects come only from instance(ctx).
	 */
	private M2MSvcConfig() {
	}

	public int getLocationFeralCooldown() {
		return locationFeralCooldown;
	}

	public void setLocationFeralCooldown(int locationFeralCooldown) {
		this.locationFeralCooldown = locationFeralCooldown;
	}

	public String getAdUrl() {
		return adUrl;
	}

	public void setAdUrl(String adUrl) {
		this.adUrl = adUrl;
	}

	public boolean isEnableDebugLog() {
		return enableDebugLog;
	}

	public void setEnableDebugLog(boolean enableDebugLog) {
		this.enableDebugLog = enableDebugLog;
	}

	//endregion PROPERTIES

//region CONSTRUCTORS
	static synchronized public M2MSvcConfig instance() {
		return config;
	}

	/**
	 * Holds the class lock, so two threads cannot both load the file or both create defaults.
	 */
	static synchronized public M2MSvcConfig instance(Context ctx) {
		if (config == null) {
			File file = getConfigFile(ctx.getApplicationContext());
			if (file.exists()) {
				// Any result that is not this class, including null, leaves config null so that
				// defaults are built below.
				Object tconf = IoUtil.deserializeObject(file);
				if (tconf instanceof M2MSvcConfig) {
					config = (M2MSvcConfig) tconf;
				}
                if (config != null) {
                    // A pre-existing file without this field gets stopped cleared and the version
                    // filled in. This change is in memory only until the next commit.
                    if (config.lastUpdatedVersion == null) {
                        Log.PUB_INFO.i(M2mConstants.M2M_TAG, "does not have lastUpdatedVersion");
                        config.stopped = false;
                        config.lastUpdatedVersion = "309";
                    } else {
                        Log.PUB_INFO.i(M2mConstants.M2M_TAG, "lastUpdatedVersion :"+ config.lastUpdatedVersion);
                    }
                } else {
                    Log.PUB_INFO.i(M2mConstants.M2M_TAG, "Incompatible  M2MSvcConfig Class");
                }
			}
			if (config == null) {
				// The new default config is not written to disk here. It is persisted only by a
				// later commit.
				config = new M2MSvcConfig();
			}
		}
		return config;
	}

	public M2MSvcConfig commit(Context ctx) {
		// Uses the same monitor as the static synchronized instance methods, so a write cannot
		// overlap the first load. It writes this object, which need not be the cached singleton.
		synchronized (M2MSvcConfig.class) {
            Log.PUB_INFO.i(M2mConstants.M2M_TAG, "Stop Flag is " + stopped);
			File file = getConfigFile(ctx.getApplicationContext());
			IoUtil.serializeObject(file, this);
			return this;
		}
	}
//endregion CONSTRUCTORS

//region ACCESSORS
	public void setInitInterval(int initInterval) {
		this.initInterval = initInterval;
	}

	public int getInitInterval() {
		return this.initInterval;
	}

	public boolean getBeaconOptin() {
		return beaconOptin;
	}

	/**
	 * Returns this so setter calls can be chained. Some setters further down return void instead.
	 */
	public M2MSvcConfig setBeaconOptin(boolean beaconOptin) {
		this.beaconOptin = beaconOptin;
		return this;
	}

	public boolean monitorInForeground() {
		return foreground;
	}

	public M2MSvcConfig setForeground(boolean foreground) {
		this.foreground = foreground;
		return this;
	}

	public boolean monitorInBackground() {
		return background;
	}

	public M2MSvcConfig setBackground(boolean background) {
		this.background = background;
		return this;
	}

	public int getSessionTime() {
		return sessionTime;
	}

	public M2MSvcConfig setSessionTime(int sessionTime) {
		this.sessionTime = sessionTime;
		return this;
	}

	public int getDecisionInterval() {
		return decisionInterval;
	}

	public M2MSvcConfig setDecisionInterval(int decisionInterval) {
		this.decisionInterval = decisionInterval;
		return this;
	}

	public int getIBeaconCooldown() {
		return iBeaconCooldown;
	}

	public M2MSvcConfig setIBeaconCooldown(int iBeaconCooldown) {
		this.iBeaconCooldown = iBeaconCooldown;
		return this;
	}

	public int getFeralBeaconCooldown() {
		return feralBeaconCooldown;
	}

	public void setFeralBeaconCooldown(int feralBeaconCooldown) {
		this.feralBeaconCooldown = feralBeaconCooldown;
	}

	/**
	 * Returns the live list. Changes to it alter this config and are saved on the next commit.
	 */
	public List<String> getProximityUuids() {
		return proximityUuids;
	}

	public M2MSvcConfig setProximityUuids(List<String> proximityUuids) {
		this.proximityUuids = proximityUuids;
		return this;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public M2MSvcConfig setInstanceId(String instanceId) {
		this.instanceId = instanceId;
		return this;
	}

	public String getInstanceIdSignature() {
		return instanceIdSignature;
	}

	public M2MSvcConfig setInstanceIdSignature(String instanceIdSignature) {
		this.instanceIdSignature = instanceIdSignature;
		return this;
	}

    public int getMonitorSessionTime() {
        return this.monitorSessionTime;
    }

    public void setMonitorSessionTime(int monitorSessionTime) {
        this.monitorSessionTime = monitorSessionTime;
    }

    public int getMonitorSleepInterval() {
        return this.monitorSleepInterval;
    }

    public void setMonitorSleepInterval(int monitorSleepInterval) {
        this.monitorSleepInterval = monitorSleepInterval;
    }

	public int getGeofenceLocRefreshRetries() {
		return geofencingLocationFetchRetries;
	}

	public void setGeofenceLocRefreshRetries(int geofence_loc_refresh_retries) {
		this.geofencingLocationFetchRetries = geofence_loc_refresh_retries;
	}

	public int getNotificationDrawableId() {
		return notificationDrawableId;
	}

	public void setNotificationDrawableId(int notificationDrawableId) {
		this.notificationDrawableId = notificationDrawableId;
	}

	public boolean isOptedInForGeofencing() {
		return geofencingEnabled;
	}
	
	public void setOptInForGeofencing(boolean geofencingEnabled) {
		this.geofencingEnabled = geofencingEnabled;
	}

	public boolean isOptedInForPush() {
		return enableLocalPushes;
	}

	public void setOptInForPush(boolean enableLocalPushes) {
		this.enableLocalPushes = enableLocalPushes;
	}

	public boolean isWaitForReady() {
		return waitForReady;
	}

	public void setWaitForReady(boolean waitForReady) {
		this.waitForReady = waitForReady;
	}

	public boolean isStopped() {
		return this.stopped;
	}

	public void setStopped(boolean stop) {
		this.stopped = stop;
	}
	
	public boolean isDemoModeOn() {
		return demoModeOn;
	}
	
	public void setDemoModeOn(boolean demoModeOn) {
		this.demoModeOn = demoModeOn;
	}

	public String getPublisherUserId() {
		return publisherUserId;
	}

	public void setPublisherUserId(String publisherUserId) {
		this.publisherUserId = publisherUserId;
	}

	public String getApplicationUuid() {
		return applicationUuid;
	}

	public void setApplicationUuid(String applicationUuid) {
		this.applicationUuid = applicationUuid;
	}
	//endregion ACCESSORS

	public void onInitSuccess(Context ctx) {

    }

    /**
     * Returns true at the first network in CONNECTED state. It returns false if the service or its
     * network array is null, or if none is connected.
     */
    public boolean isNetworkAvailable(final Context context) {
        final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        if (connectivityManager != null) {
            NetworkInfo[] infos = connectivityManager.getAllNetworkInfo();
            if (infos != null) {
                for (int i = 0; i < infos.length; i++) {
                    if (infos[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

	public void onInitFailed(Context ctx) {

	}

	public long getServer_time_offset() {
		return server_time_offset;
	}

	public void setServer_time_offset(long server_time_offset) {
		this.server_time_offset = server_time_offset;
	}

	public String getStrategyType() {
		return strategyType;
	}

	public void setStrategyType(String strategyType) {
		this.strategyType = strategyType;
	}

	public List<IBeacon> getBeaconsList() {
		return beaconsList;
	}

	public void setBeaconsList(List<IBeacon> beaconsList) {
		this.beaconsList = beaconsList;
	}

	public List<UserLocation> getLocationsList() {
		return locationsList;
	}

	public void setLocationsList(List<UserLocation> locationsList) {
		this.locationsList = locationsList;
	}

	public String getNotificationSecret() {
		return notificationSecret;
	}

	private static File getConfigFile(Context context) {
		// Normalizes to the application context even when callers already did so.
		context = context.getApplicationContext();
		File cacheDir = context.getCacheDir();
		// The system may delete cache-directory files when storage runs low, and the next
		// instance(ctx) then starts from defaults.
		return new File(cacheDir, M2MSvcConfig.M2M_CONFIG_FILE);
	}

	public int getMonitorExpireSeconds() {
		return monitorExpireSeconds;
	}

	public void setMonitorExpireSeconds(int monitorExpireSeconds) {
		this.monitorExpireSeconds = monitorExpireSeconds;
	}

	public int getRefreshLocationTimeout(){
	    return refreshLocationTimeout;
    }

    public void setRefreshLocationTimeout(int refresh){
        refreshLocationTimeout = refresh;
    }

	public boolean getDidEverStart() {
		return didEverStart;
	}

	public void setDidEverStart(boolean did) {
		didEverStart = did;
	}

	public boolean shouldStart() {
		String reason = null;
		// Each clause sets reason and compares it to null, and the && stops at the first failure,
		// so reason names the first failed check. For example, stopped false, didEverStart true
		// and instanceId null gives false with "instance id is null".
		boolean rc = (reason = stopped ? "stopped" : null) == null &&
				(reason = didEverStart ? null : "never started") == null &&
				(reason = (instanceId != null) ? null : "instance id is null") == null;
		String display =
				new StringBuilder()
						.append("shouldStart() - M2M Service Config SHOULD START?  ")
						.append(rc ? "YES" : "NO (" + reason + ")")
						.toString();
		Log.v(TAG, display);
		return rc;
	}

    public int getMonitorMaxSleepInterval() {
        return monitorMaxSleepInterval;
    }
    public void setMonitorMaxSleepInterval(int monitorMaxSleepInterval) {
        this.monitorMaxSleepInterval = monitorMaxSleepInterval;
    }
    public int getMonitorPercentageDecay() {
            return monitorPercentageDecay;
    }
    public void setMonitorPercentageDecay(int monitorPercentageDecay) {
        this.monitorPercentageDecay = monitorPercentageDecay;
    }

    public boolean isWebviewDebugging() {
        return this.webviewDebugging;
    }

    public void setWebviewDebugging(boolean webviewDebugging) {
        this.webviewDebugging = webviewDebugging;
    }

    public void setNotificationChannelId(String channelId) {
        notificationChannelId = channelId;
    }

    public String getNotificationChannelId() {
        return notificationChannelId;
    }

    /**
     * Auto-boxes the field. Passing null to the setter below throws NullPointerException on
     * unboxing.
     */
    public Boolean isScanSyncEnabled() {
        return scanSyncEnabled;
    }

    public void setScanSyncEnabled(Boolean scanSyncEnabled) {
        this.scanSyncEnabled = scanSyncEnabled;
    }

    public boolean isMoatEnabled() {
        return moatEnabled;
    }

    public void setMoatEnabled(boolean enabled) {
        moatEnabled = enabled;
    }

    public boolean isAndroidLScanningDisabled() {
        return androidLScanningDisabled;
    }

    public void setAndroidLScanningDisabled(boolean androidLScanningDisabled) {
        this.androidLScanningDisabled = androidLScanningDisabled;
    }

    public void setScheduledScanJobsEnabled(boolean scheduledScanJobsEnabled) {
        this.scheduledScanJobsEnabled = scheduledScanJobsEnabled;
    }

    public boolean isScheduledScanJobsEnabled() {
        return scheduledScanJobsEnabled;
    }

    public void setLocationLogInterval(int locationLogInterval) {
        this.locationLogInterval = locationLogInterval;
    }

    public int getLocationLogInterval() {
        return this.locationLogInterval;
    }

    public void setDeviceLogTypes(List<String> deviceLogTypes) {
        this.deviceLogTypes = deviceLogTypes;
    }

    /**
     * Returns the live list, like getProximityUuids.
     */
    public List<String> getDeviceLogTypes() {
        return this.deviceLogTypes;
    }

}
