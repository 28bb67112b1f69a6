/*
 * Builds the init request that registers this app and device with the "/publisher/init" path, and
 * applies the server's reply. The constructor captures package info, carrier, battery level,
 * device uuid, location permission and the wait-for-ready flag once. The fields it does not set
 * keep null or false unless assigned before postBody runs. postBody adds these values, plus live
 * Bluetooth and notification state, to the JSON post. On success, parseJson copies the server
 * settings into M2MSvcConfig and GeofenceConfig, commits them, restarts the geofence service only
 * if the geofence settings changed, then calls postInit; onError reports the failure instead.
 */
package com.nortafen.m2m.internal.network;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import com.nortafen.m2m.M2MBeaconMonitor;
import com.nortafen.m2m.internal.M2MServiceUtil;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.GeofenceConfig;
import com.nortafen.m2m.internal.data.M2MError;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.geofence.LocationManager;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.util.LocationUtil;
import com.nortafen.m2m.internal.util.M2MUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Publisher Init, Network Task.
 */
public class PublisherInitNetTask extends PostNetworkTask {
    /**
     * The constructor does not set publisherUserId or applicationUuid; with org.json, putting a
     * null value removes the key, so an unassigned one is left out of the body.
     */
    public String publisherUserId;
    public String uuid;
    public String uuidType;
    public String applicationUuid;
    public String applicationName;
    public String packageName;
    public String versionName;
    public String versionCode;
    public String carrier;
    public boolean demoModeOn;
    public boolean enablePushMessage;
    public boolean geofencingEnabled;
    public boolean stopped;
    public boolean locationPermission = false;
    public boolean waitForReady;

    /**
     * Percentage from 0 to 100, or -1 when the battery state could not be read; captured once at
     * construction.
     */
    public float batteryLevel;
    /**
     * Kept for postBody and parseJson, which read package data, permissions and config through it
     * after construction.
     */
    public Context context;

    /**
     * Instantiates the task.
     *
     * @param context the context used to collect app and device data
     */
    public PublisherInitNetTask(Context context) {
        this.context = context;

        // If the package lookup throws, the four app fields stay null and their keys are left out
        // of the body.
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            applicationName = (String) pInfo.applicationInfo.loadLabel(context.getPackageManager());
            packageName = pInfo.packageName;
            versionName = pInfo.versionName;
            versionCode = String.valueOf(pInfo.versionCode);

        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }

        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        carrier = manager.getNetworkOperatorName();

        // These values are snapshots taken when the task is created, so later changes to the state
        // or config are not reflected in this request.
        batteryLevel = getBatteryLevel(context);
        uuid = State.singleton().getDeviceUuid();
        uuidType = State.singleton().getDeviceUuidSource();
        locationPermission = M2MBeaconMonitor.checkLocationPermission(context);
        waitForReady = M2MSvcConfig.instance(context).isWaitForReady();
    }

    /**
     * Adds keys to the object it is given and returns that same object rather than a new one.
     */
    @Override
    public JSONObject postBody(JSONObject post) throws JSONException {
        post.put("uuid", uuid);
        post.put("uuid_type", uuidType);
        post.put("platform", "android");
        post.put("device_model", Build.MODEL);
        // Sends the API level as a string, e.g. "28", not the release name.
        post.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
        post.put("carrier", carrier);
        // Float formatted as text, e.g. 87.5 becomes "87.5" and an unknown level becomes "-1.0".
        post.put("battery_level", String.valueOf(batteryLevel));

        M2MUtil instance = new M2MUtil(context);
        post.put("remote_notifications_enabled", String.valueOf(instance.areNotificationsEnabled()));
        // The result is reported as its own key and also decides whether the adapter is queried
        // below.
        int permissionCheck = ContextCompat.checkSelfPermission(context.getApplicationContext(), Manifest.permission.BLUETOOTH);
        post.put("bluetooth_permission", String.valueOf(permissionCheck == PackageManager.PERMISSION_GRANTED));

        // bluetooth_enabled is present only when permission is granted and a default adapter
        // exists; if isEnabled throws SecurityException the key is still sent as "false".
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                String btOn = "false";
                try {
                    // a bluetooth adapter was found, let's call isEnabled() to see if it is turned on
                    btOn = String.valueOf(bluetoothAdapter.isEnabled());
                } catch (SecurityException e) {
                    // ignore
                }

                post.put("bluetooth_enabled", btOn);
            }
        }




        post.put("app_uuid", applicationUuid);
        post.put("pub_uid", publisherUserId);
        // Booleans go out as the strings "1" and "0" here, while the earlier permission flags use
        // "true" and "false".
        post.put("enable_local_push", enablePushMessage ? "1" : "0");
        post.put("demo_mode", demoModeOn ? "1" : "0");
        post.put("geofencing_enabled", geofencingEnabled ? "1" : "0");
        post.put("stopped", stopped ? "1" : "0");
        post.put("m2m_rels", "309");
        post.put("app_name", applicationName);
        post.put("app_pkg", packageName);
        post.put("app_build", versionName);
        post.put("app_rels", versionCode);
        // Whole seconds since the epoch, with milliseconds dropped by integer division, e.g. 5999
        // ms gives "5".
        post.put("client_timestamp", String.valueOf(new Date().getTime() / 1000));
        // Only two values are ever sent, so a denied permission is also reported as
        // "notDetermined".
        post.put("location_permission", locationPermission ? "always" : "notDetermined");
        post.put("limit_ad_tracking", State.singleton().getLimitAdTracking() ? "1" : "0");
        post.put("wait_for_ready", waitForReady ? "1" : "0");

        return post;
    }

    @Override
    public String urlPath() {
        return "/publisher/init";
    }

    /**
     * Gets the remaining battery percentage.
     *
     * @return The current percentage of battery that is remaining (max value is 100%), or -1 if unknown.
     */
    public float getBatteryLevel(Context context) {
        // Registering a null receiver for this sticky broadcast returns the latest battery intent
        // without keeping a registration.
        IntentFilter batIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        Intent batteryStatus = context.getApplicationContext().registerReceiver(null, batIntentFilter);

        int level = -1;
        int scale = -1;
        if (batteryStatus != null) {
            level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        }

        // Both extras must be present; e.g. level 45 and scale 50 give (45 / 50) * 100 = 90.0.
        if (level != -1 && scale != -1) {
            return ((float) level / (float) scale) * 100.0f;
        }
        return -1.0f;
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        Log.NETWORK.v(TAG, "parseJson() - Parsing json for Publisher Init: " + json.toString());

        // The init time is stored in seconds before anything is parsed, so it is kept even if a
        // later getJSONObject or getJSONArray throws.
        State.setInitIntervalPreference(context, System.currentTimeMillis() / 1000);

        M2MSvcConfig config = M2MSvcConfig.instance(context.getApplicationContext());
        GeofenceConfig geofenceConfig = GeofenceConfig.load(context.getApplicationContext());
        // The hash is taken before any change and compared after the update to decide whether the
        // geofence service must restart.
        int originalHashCode = geofenceConfig.hashCode();

        // Without a "config" object both configs keep their current values; each absent key falls
        // back to the default given in its optInt call, and a flag is true only for exactly 1, so
        // 2 means false.
        if (json.has("config")) {
            JSONObject jsonConfig = json.getJSONObject("config");
            config.setBeaconOptin(jsonConfig.optInt("beacon_optin", 1) == 1);
            config.setForeground(jsonConfig.optInt("foreground", 1) == 1);
            config.setBackground(jsonConfig.optInt("background", 1) == 1);
            config.setSessionTime(jsonConfig.optInt("session_time", 15));
            config.setDecisionInterval(jsonConfig.optInt("decision_interval", 5));
            config.setIBeaconCooldown(jsonConfig.optInt("ibeacon_cooldown", 120));
            config.setFeralBeaconCooldown(jsonConfig.optInt("feral_beacon_cooldown", 120));
            config.setMonitorSessionTime(jsonConfig.optInt("monitor_session_time", 10));
            config.setMonitorSleepInterval(jsonConfig.optInt("monitor_sleep_interval", 60));
            config.setMonitorMaxSleepInterval(jsonConfig.optInt("monitor_max_sleep_interval", 180));
            config.setMonitorPercentageDecay(jsonConfig.optInt("monitor_decay_percentage", 20));
            config.setMonitorExpireSeconds(jsonConfig.optInt("monitor_expire_seconds", 30));
            config.setInitInterval(jsonConfig.optInt("init_interval", 600));
            config.setDemoModeOn(jsonConfig.optInt("demo_mode", 0) == 1);
            config.setWebviewDebugging(jsonConfig.optInt("webview_debugging", 0) == 1);
            config.setOptInForPush(jsonConfig.optInt("local_push_optin", 1) == 1);
            config.setOptInForGeofencing(jsonConfig.optInt("geofence_optin", 1) == 1);
            config.setGeofenceLocRefreshRetries(jsonConfig.optInt("geofence_loc_refresh_retries", 3));
            // No default is given, so an absent key sets 0.
            config.setRefreshLocationTimeout(jsonConfig.optInt("beacon_location_refresh_timeout"));
            config.setWaitForReady(jsonConfig.optInt("wait_for_ready", 0) == 1);
            config.setMoatEnabled(jsonConfig.optInt("enable_moat", 0) == 1);
            config.setScanSyncEnabled(jsonConfig.optInt("scan_sync_enabled", 1) == 1);
            config.setScheduledScanJobsEnabled(jsonConfig.optInt("scheduled_scan_jobs_enabled", 0) == 1);
            config.setAndroidLScanningDisabled(jsonConfig.optInt("android_l_scanning_disabled", 1) == 1);
            config.setLocationLogInterval(jsonConfig.optInt("location_log_interval", 1200));
            // Passing the current value as the fallback keeps the existing ad URL when the key is
            // absent.
            config.setAdUrl(jsonConfig.optString("ad_url", config.getAdUrl()));
            State.singleton().setPublisherSettings(jsonConfig.optString("publisher_link", null),
                    jsonConfig.optString("publisher_notify_title", null), jsonConfig.optString("publisher_notify", null),
                    jsonConfig.optInt("ad_notify", 0) == 1);

            // Split on commas without trimming, e.g. "a, b" gives "a" and " b"; an absent key
            // gives a single empty entry.
            String[] types = jsonConfig.optString("device_log_types", "").split(",");
            ArrayList<String> typeList = new ArrayList<>();
            Collections.addAll(typeList, types);
            config.setDeviceLogTypes(typeList);

            geofenceConfig.sleepSeconds = jsonConfig.optInt("geofence_normal_sleep", 300);
            // The converted metres are truncated toward zero by the int cast, so fractions are
            // lost.
            geofenceConfig.topOppRange = (int) LocationUtil.convertFeetToMeters(jsonConfig.optDouble("geofence_topopps_dist", 300.0));
            geofenceConfig.desiredAccuracy = (int) LocationUtil.convertFeetToMeters(jsonConfig.optInt("geofence_desired_accuracy", 100));
            geofenceConfig.desiredAccuracyTimeout = (int) jsonConfig.optDouble("geofence_desired_accuracy_timeout", 10);
            geofenceConfig.locationRefreshAccuracyCheckEnabled = jsonConfig.optInt("location_refresh_accuracy_check_enabled", 0) == 1;
            geofenceConfig.locationUpdatePriority = jsonConfig.optInt("location_update_priority", 102);
            geofenceConfig.minDistanceForLocationUpdate = jsonConfig.optInt("min_distance_location_update", 1000);
            geofenceConfig.geofenceExpiryInterval = jsonConfig.optInt("geofence_expiry_interval", 3600);
            geofenceConfig.minDwellTimeForValidEntry = jsonConfig.optInt("dwell_time", 0);
            geofenceConfig.boundaryRegionRadius = jsonConfig.optInt("boundary_region_radius", 500);
            geofenceConfig.locationExitsEnabled = jsonConfig.optInt("location_exits_enabled", 0) == 1;
            geofenceConfig.locationUpdateFastestInterval = jsonConfig.optInt("fastest_update_interval", 0);

            // Geofence settings are saved only when a "config" object arrived; otherwise the hash
            // comparison below finds no change.
            geofenceConfig.save();
        }

        if (json.has("instance")) {
            JSONObject jsonInst = json.getJSONObject("instance");
            Log.v(TAG, "parseJson() - PublisherInit: Got instance object: " + jsonInst.toString());
            config.setInstanceId(jsonInst.optString("id"));
            config.setInstanceIdSignature(jsonInst.optString("signature"));
        }

        // The list from getProximityUuids is cleared and refilled before commit, upper-cased, e.g.
        // "ab12" becomes "AB12"; an empty array leaves it empty.
        if (json.has("proximity_uuids")) {
            JSONArray jsonUuids = json.getJSONArray("proximity_uuids");
            List<String> uuids = config.getProximityUuids();
            uuids.clear();
            for (int i = 0; i < jsonUuids.length(); i++) {
                uuids.add(jsonUuids.getString(i).toUpperCase());  // stored in upper case
            }
        }

        // Settings are persisted before the success callback runs, so onInitSuccess sees the
        // committed values.
        config.commit(context);
        config.onInitSuccess(context);

        Log.PUB_INFO.i("inmarket.M2M", "Successful PublisherInit");

        // Restarts only when the geofence hash differs from the one taken before parsing.
        if (originalHashCode != geofenceConfig.hashCode()) {
            // Restart the geofence service so that the changed geofence config takes effect
            LocationManager.restartService(context);
        }

        // Runs last, after config is committed and any geofence restart has been requested.
        M2MServiceUtil.postInit(context);
    }

    @Override
    public void onError(M2MError error) {
        // The superclass handles the error first; the config is then looked up through the State
        // singleton's context, while postInitFailure uses this task's own context.
        super.onError(error);

        M2MSvcConfig config = M2MSvcConfig.instance(State.singleton().getContext());
        config.onInitFailed(State.singleton().getContext());
        M2MServiceUtil.postInitFailure(context);
    }
}
