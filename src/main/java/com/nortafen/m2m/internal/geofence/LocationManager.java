/*
 * Keeps one process-wide manager that asks the fused location provider for periodic fixes, fetches
 * nearby store locations from the network when needed, and registers geofences around those stores
 * and an exit boundary around the user. The static startService, stopService and restartService
 * methods send broadcasts to the nested receiver, and its onReceive routes every intent into
 * handleIntent. That method registers or unregisters a location PendingIntent, or passes delivered
 * fixes to a LocationUpdatedHandler. Whether updates are registered is not kept in a field; it is
 * read back from whether that PendingIntent exists. Google API clients arrive asynchronously
 * through LocationUtil.getApiClient and are cached in googleApiClient, while fixes, store batches
 * and the boundary are persisted through LocationManagerState.
 */
package com.nortafen.m2m.internal.geofence;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.nortafen.m2m.M2MBeaconMonitor;
import com.nortafen.m2m.internal.M2MServiceUtil;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.GeofenceConfig;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.data.StoreLocation;
import com.nortafen.m2m.internal.data.UserLocation;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.network.GetLocationsNetTask;
import com.nortafen.m2m.internal.util.ExecutorUtil;
import com.nortafen.m2m.internal.util.LocationUtil;
import com.nortafen.m2m.internal.util.UiUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class LocationManager {
    /**
     * Also used as the SharedPreferences file name by getCurrentInterval and setCurrentInterval.
     */
    static final String LOG_TAG = "inmarket." + LocationManager.class.getSimpleName();

    /**
     * Each action is prefixed with the canonical class name so it is distinct from other actions.
     * The start, stop and restart actions are sent by the static methods. IM_LFP_ACTION is the
     * action of the PendingIntent through which fused location updates arrive.
     */
    public static final String LOCATION_REQUEST_ACTION = LocationManager.class.getCanonicalName() + ".LOCATION_REQUEST_ACTION";
    public static final String LOCATION_STOP_SERVICE = LocationManager.class.getCanonicalName() + ".LOCATION_STOP_SERVICE";
    public static final String LOCATION_RESTART_SERVICE = LocationManager.class.getCanonicalName() + ".LOCATION_RESTART_SERVICE";
    public static final String IM_LFP_ACTION = LocationManager.class.getCanonicalName() + ".IM_LFP_ACTION";

    private static LocationManager instance;
    /**
     * Static guard set when startService sends its start broadcast, so a second call made before
     * registration finishes sends nothing. It is cleared by stopService and by the failure paths
     * in registerForLocationUpdates (no permission, or no client). After a successful registration
     * it stays set, and later calls are stopped earlier by the registration check.
     */
    private static boolean startingUpInThisProcess = false;
    /**
     * Cached client passed back into LocationUtil.getApiClient and replaced whenever a callback
     * hands over a non-null client. updateGeofences uses it directly, relying on
     * removeAllGeofences having just set it.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Rebound to an application context on every singleton call, and again in
     * initiateLocationsFetch and handleIntent.
     */
    private Context context;

    /**
     * Geofences last sent for registration. removeAllGeofences clears it and updateGeofences
     * refills it. getGeofencingRequest reads this field, so it must be filled before addGeofences
     * is called.
     */
    private ArrayList<Geofence> geofenceList;
    /**
     * Handed out without copying, so callers share and may change this list.
     */
    private ArrayList<Geofence> enteredGeofenceList = new ArrayList<>();

    /**
     * Reassigned on each singleton call from the context passed in.
     */
    LocationManagerState persistentState;
    /**
     * Created lazily in handleIntent with the context current at the time of the first intent.
     */
    LocationUpdatedHandler locationUpdatedHandler;

    /**
     * Shared by both the geofence removal request and the addition request. On success it shows a
     * toast and logs; on failure it logs the text LocationUtil maps from the status code.
     */
    private ResultCallback<Status> resultCallback = status -> {
        if (status.isSuccess()) {
            UiUtil. toast(context, "geofence Added");
            Log.GEO.d(LOG_TAG, "Success on ResultCallback, geofence added");
        } else {
            String errorMessage = LocationUtil.getErrorString(context, status.getStatusCode());
            Log.GEO.e(LOG_TAG, errorMessage);
        }
    };

    /**
     * Set by initiateLocationsFetch before it waits for a fix or the network, and cleared by the
     * network task's success or error listener. While it is true, initiateLocationsFetch returns
     * at once and evaluateLocationRefreshRequirement answers false.
     */
    private boolean locationFetchRunning = false;

    /**
     * Only singleton constructs the manager.
     */
    private LocationManager() {
        geofenceList = new ArrayList<>();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. Every call rebinds
     * persistentState and context from the caller's context, so the most recent caller's
     * application context is the one the manager uses.
     */
    public static synchronized LocationManager singleton(Context context) {
        if (instance == null) {
            instance = new LocationManager();
        }

        instance.persistentState = LocationManagerState.singleton(context);
        instance.context = context.getApplicationContext();

        return instance;
    }

    List<Geofence> getGeofenceList() {
        // Returns a copy, so callers cannot change the list that getGeofencingRequest reads.
        return new ArrayList<>(geofenceList);
    }

    List<Geofence> getEnteredGeofenceList() {
        return enteredGeofenceList;
    }

    public UserLocation lastUserLocation() {
        return persistentState.getLastUserLocation();
    }

    public List<StoreLocation> getLastNetworkRequestedBatch() {
        return persistentState.getLastNetworkRequestedBatch();
    }

    public UserLocation getLastSuccessfulLocationsRequestedAt() {
        return persistentState.getLastSuccessfulLocationsRequestedAt();
    }

    public long getLastSuccessfulLocationsRequestTime() {
        return persistentState.getLastSuccessfulLocationsRequestTime();
    }

    public StoreLocation getLastBoundaryRegion() {
        return persistentState.getLastBoundaryRegion();
    }

    /**
     * The interval is stored in seconds under "currentInterval" and reads as 0 until
     * registerForLocationUpdates first writes sleepSeconds.
     */
    public int getCurrentInterval(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(LOG_TAG, Context.MODE_PRIVATE);
        return prefs.getInt("currentInterval", 0);
    }

    void setCurrentInterval(Context context, int delay) {
        SharedPreferences prefs = context.getSharedPreferences(LOG_TAG, Context.MODE_PRIVATE);
        prefs.edit().putInt("currentInterval", delay).apply();
    }

    /**
     * Sends the restart action only when permission is granted. handleIntent answers it by
     * removing geofences, unregistering, and then registering again. Unlike startService, this
     * method checks neither the opt-in setting nor startingUpInThisProcess.
     */
    public static void restartService(Context context) {
        // We may not yet have a context set in State
        if (State.singleton().getContext() == null) {
            State.singleton().setContext(context);
        }

        if (M2MBeaconMonitor. checkLocationPermission()) {
            Intent intent = new Intent(context, LocationManagerBroadcastReceiver.class);
            intent.setPackage(context.getPackageName());
            intent.setAction(LOCATION_RESTART_SERVICE);
            context.sendBroadcast(intent);
        }

    }

    /**
     * The checks run in a fixed order. Opting out wins over everything and tears the service down
     * even when it is registered. After that come the already-registered check, the permission
     * check and the per-process guard. Only when all of them pass is the start broadcast sent.
     */
    public static void startService(Context context) {
        // We may not yet have a context set in State
        if (State.singleton().getContext() == null) {
            State.singleton().setContext(context);
        }

        M2MSvcConfig config = M2MSvcConfig.instance(context);
        if (!config.isOptedInForGeofencing()) {
            Log.GEO.w(LOG_TAG, "startService() - isOptedInForGeofencing==false, so not actually starting service");
            stopService(context);
        } else if (LocationManager.singleton(context).isRegisteredForLocationUpdates()) {
            Log.GEO.v(LOG_TAG, "startService() - location fix service already kicked off... returning");
        } else if (!M2MBeaconMonitor. checkLocationPermission()) {
            Log.GEO.w(LOG_TAG, "startService() - location permissions are not yet granted");
        } else if (startingUpInThisProcess)  {
            Log.GEO.w(LOG_TAG, "startService() - already doing this for this process");
        } else {
            // Set before the broadcast so that a repeat call arriving before the receiver has run
            // is ignored.
            startingUpInThisProcess = true;
            Log.GEO.v(LOG_TAG, "startService() - kicking off the location fix service");
            Intent intent = new Intent(context, LocationManagerBroadcastReceiver.class);
            intent.setPackage(context.getPackageName());
            intent.setAction(LOCATION_REQUEST_ACTION);
            intent.putExtra("fromStartService", true);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Clears the start guard whatever else happens. The stop broadcast, which makes handleIntent
     * remove all geofences and cancel the location PendingIntent, is sent only when updates are
     * registered and permission is granted.
     */
    public static void stopService(Context context)  {
        // We may not yet have a context set in State
        if (State.singleton().getContext() == null) {
            State.singleton().setContext(context);
        }

        // Set this flag to false
        // so in the subsequence start, it can be spawned further
        startingUpInThisProcess = false;

        if (!LocationManager.singleton(context).isRegisteredForLocationUpdates()) {
            Log.GEO.v(LOG_TAG, "stopService() - location fix service already stopped... returning");
        } else if (M2MBeaconMonitor. checkLocationPermission()) {
            // We don't actually stop the service...just unregister for location intents
            Intent intent = new Intent(context, LocationManagerBroadcastReceiver.class);
            intent.setPackage(context.getPackageName());
            intent.setAction(LOCATION_STOP_SERVICE);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Used both by outside callers of getLocationUpdate and by the whenWeHaveLocation lambdas
     * inside this class.
     */
    public interface LocationCallback { void onLocation(Location location);}

    /**
     * Uses 50 as the desired accuracy. That value is compared against Location.getAccuracy, which
     * is in meters.
     */
    public void getLocationUpdate(Context appContext, int timeout, LocationCallback callback) {
        getLocationUpdate(appContext, timeout, 50, callback);
    }
    /**
     * A timeout of 0 delivers only the last known fix and never calls back if none exists. Any
     * other timeout starts a high-accuracy request that expires after timeout*1000 ms and falls
     * back to a last-known location. The fallback, or a missing API client, may pass null to the
     * callback.
     */
    public void getLocationUpdate(Context appContext, int timeout, long desiredAccuracy, LocationCallback callback) {
        Log.GEO.v(LOG_TAG, "location update for side service");
        // Built once and captured by every nested lambda below, so all log lines for one request
        // share the same parameters.
        String logPrefix = "getLocationUpdate(appContext," + timeout + "," + desiredAccuracy + "," + callback + ") - ";

        // getApiClient is handed the cached client and calls back with a client or an error.
        // Everything below runs inside that callback.
        LocationUtil.getApiClient(appContext, googleApiClient, (client, error) -> {
            if (client != null) {
                googleApiClient = client;

                if(timeout == 0) {
                    // Fused last-known fix first, then the persisted last user location. If
                    // neither exists, the callback is never called on this path.
                    Location location = LocationServices.FusedLocationApi.getLastLocation(client);
                    if (location == null) {
                        UserLocation userLoc = persistentState.getLastUserLocation();
                        if (userLoc != null) location = userLoc.getLocation();
                    }
                    if (location == null) {
                        Log.GEO.w(LOG_TAG, "last location avail from neither our state nor fused api");
                    } else {
                        Log.GEO.v(LOG_TAG, logPrefix + "location update :Using Last Location");
                        callback.onLocation(location);
                    }
                }else {
                    Log.GEO.v(LOG_TAG, logPrefix + "timeout in Secs: " + timeout);

                    // High-accuracy request with a 100 ms fastest interval that expires
                    // timeout*1000 ms after it starts. For example, timeout 10 gives an expiration
                    // of 10000 ms.
                    LocationRequest locationRequest = new LocationRequest();
                    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    locationRequest.setFastestInterval(100);
                    locationRequest.setExpirationDuration(timeout * 1000);

                    //i am using Atomic Boolean to make sure that callback.onLocation() is called only once.
                    //It can get called twice or more if one less than desired accuracy and other one with correct accuracy shows up.
                    AtomicBoolean gotLocation = new AtomicBoolean(false);
                    // Captured so the listener can tell whether an accurate fix arrived inside the
                    // timeout window.
                    long startLocationRequestTime = System.currentTimeMillis();
                    // The listener form of requestLocationUpdates delivers callbacks on the
                    // calling thread's looper, so registration is posted to the main thread and
                    // the listener runs there.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            // we create a listener that looks for a location with desired accuracy (or less)
                            // and will abort.... if it doesn't find one, it will fall back to the last one

                            LocationListener locationListener = new LocationListener() {
                                @Override
                                public void onLocationChanged(Location location) {
                                    Log.GEO.v(LOG_TAG, logPrefix + "location update :onLocationChanged");
                                    // The first fix of any accuracy seeds the persisted location
                                    // if none exists yet, so the fallback below has something to
                                    // use.
                                    if (persistentState.getLastUserLocation() == null){
                                        persistentState.setLastUserLocation(new UserLocation(location)).commit();
                                    }

                                    // A smaller accuracy value means a better fix, and the test is
                                    // strict. With desiredAccuracy 50, a fix at 35 is accepted and
                                    // a fix at 80 is only logged while updates keep coming.
                                    if(location.getAccuracy()<desiredAccuracy){
                                        // Updates stop once an accurate fix arrives, and that fix
                                        // replaces the persisted location even if it comes too
                                        // late to be delivered.
                                        LocationServices.FusedLocationApi.removeLocationUpdates(client, this);
                                        persistentState.setLastUserLocation(new UserLocation(location)).commit();
                                        Log.PUB_INFO.i("inmarket.M2M", logPrefix + "onLocationChanged:Accuracy is " + location.getAccuracy());
                                        long ct = System.currentTimeMillis();
                                        // For example, with timeout 10 a fix arriving 12000 ms
                                        // after the start is saved but not delivered. Delivery is
                                        // then left to the delayed fallback task, which checks
                                        // gotLocation.
                                        if(ct-startLocationRequestTime < (timeout*1000)) {
                                            Log.PUB_INFO.i("inmarket.M2M", logPrefix + "callback.onLocation - got desired accuracy");
                                            gotLocation.set(true);
                                            callback.onLocation(location);
                                        }else{
                                            Log.PUB_INFO.i("inmarket.M2M", logPrefix + "Fetch Location is taking longer than a second.");
                                        }
                                    }else {
                                        // A poor fix leaves gotLocation false, so the delayed
                                        // fallback is free to deliver.
                                        gotLocation.set(false);
                                        Log.PUB_INFO.i("inmarket.M2M", logPrefix + "Accuracy is " + location.getAccuracy());
                                    }
                                }
                            };

                            // Without permission a SecurityException is caught and logged and no
                            // updates start. The fallback task below is still scheduled.
                            try {
                                LocationServices.FusedLocationApi.requestLocationUpdates(client, locationRequest, locationListener);
                            }catch(SecurityException se){
                                Log.PUB_INFO.w("inmarket.M2M", logPrefix + "Location service security exception", se);
                            }

                            // Scheduled with timeout as its delay. When it runs without an
                            // accurate delivery, it falls back to the fused last location and then
                            // to the persisted one, and always calls back, possibly with null. The
                            // listener request itself ends through its expiration duration.
                            ExecutorUtil.executeTask(() -> {
                                if (gotLocation.get()) {
                                    Log.PUB_INFO.i("inmarket.M2M", logPrefix + "No Callback.Check if we just fired one");
                                } else {
                                    Location location = null;

                                    // fallback to getLastLocation()
                                    try {
                                        location = LocationServices.FusedLocationApi.getLastLocation(client);
                                    }catch(SecurityException se){
                                        Log.PUB_INFO.w("inmarket.M2M", logPrefix + "Location service security exception", se);
                                    }

                                    // fall back to last M2M location
                                    if (location == null) {
                                        Log.PUB_INFO.d("inmarket.M2M", logPrefix + "accuracy not achieved.  falling back to State.singleton().getLatestLocation");
                                        UserLocation userLoc = persistentState.getLastUserLocation();
                                        if (userLoc != null) {
                                            location = userLoc.getLocation();
                                        }
                                    }

                                    Log.GEO.v(LOG_TAG, logPrefix + "using Last Location, accuracy:" + (location != null ? location.getAccuracy() : null));
                                    Log.PUB_INFO.i("inmarket.M2M", logPrefix + "callback.onLocation - Using last location with acc " + (location != null ? location.getAccuracy() : null));
                                    callback.onLocation(location);
                                }
                            }, timeout);
                        }
                    });
                }
            } else if (timeout != 0) {
                // Without a client no fix can be asked for; the caller still hears back, with no
                // location, as when the fallback finds none.
                callback.onLocation(null);
            }
        });
    }

    /**
     * Returns null for an empty persisted batch. Otherwise it sorts the batch relative to
     * newUserLocation and returns its first entry, which is the closest one.
     */
    StoreLocation getClosestTo(Context context, UserLocation newUserLocation) {
        StoreLocation ret = null;
        List<StoreLocation> lastLocations;

        synchronized(persistentState.getLastNetworkRequestedBatch()) {
            lastLocations = persistentState.getLastNetworkRequestedBatch();
        }

        if (lastLocations.size() > 0) {
            LocationUtil.sortRelativeTo(lastLocations, newUserLocation);

            ret = lastLocations.get(0);

            if (lastLocations.size() == 1 || newUserLocation != null) {
                LocationUtil.distanceToUserLocation(newUserLocation, ret);
            }
        }

        return ret;
    }

    /**
     * Starts one store-locations fetch at a time. It first decides whether the given fix is
     * accurate enough or whether a better one must be fetched, then hands the chosen fix to a
     * GetLocationsNetTask. The net task's listeners store the results, rebuild the geofences and
     * clear locationFetchRunning.
     */
    void initiateLocationsFetch(Context appContext, UserLocation _imLocation){
        String logPrefix = "initiateLocationsFetch() - ";

        if (locationFetchRunning) {
            Log.GEO.w(LOG_TAG, logPrefix + "already running");
            return;
        }

        Log.GEO.v(LOG_TAG, logPrefix + "kicking off a new location refresh");

        if (appContext == null) {
            Log.GEO.v(LOG_TAG, logPrefix + "context is null, so returning");
            return;
        } else {
            Log.GEO.v(LOG_TAG, logPrefix + "context is " + appContext);
            this.context = appContext;
        }

        GeofenceConfig geoConf = GeofenceConfig.load(context);
        // Set only after the null-context return, so a call that returns early never leaves the
        // flag set.
        locationFetchRunning = true;

        // Builds and queues the network request for whatever fix it receives, which may be a
        // better fix than _imLocation.
        LocationCallback whenWeHaveLocation = location -> {
            String logPrefixWWHL = logPrefix + " - whenWeHaveLocation - ";
            Log.GEO.v(LOG_TAG, logPrefixWWHL + "entering");

            UserLocation imLocation = new UserLocation(location);
            final GetLocationsNetTask request = new GetLocationsNetTask(imLocation);

            // On success the retry count resets to -1 and the location and time of this request
            // are saved. evaluateLocationRefreshRequirement later measures distance and expiry
            // from these two values.
            request.setSuccessListener(() -> {
                locationFetchRunning = false;

                Context ctx = this.context;

                // we are done previous failure retries
                persistentState.setLocationRefreshRetryCount(-1).
                        setLastSuccessfulLocationsRequestedAt(imLocation).
                        setLastSuccessfulLocationsRequestTime(System.currentTimeMillis()).commit();

                // Only a non-empty result replaces the stored batch and the geofences. An empty
                // result keeps the old geofences but still counts as a success for the timing
                // above.
                if(      (request.locations != null)
                        && (request.locations.size() > 0)
                        ) {
                    Log.GEO.v(LOG_TAG, logPrefixWWHL + "locations have size " + request.locations.size());
                    // Stored first. The stored copy holds the same StoreLocation objects whose
                    // zero radii buildGeofenceList then replaces.
                    setLocations(context, request.locations);
                    updateGeofences(imLocation, request.locations);
                }
                else {
                    Log.GEO.v(LOG_TAG, logPrefixWWHL + "locations apparently unavailable");
                }

                // Registers again for location updates in case they were unregistered while the
                // fetch ran.
                if (!isRegisteredForLocationUpdates()) {
                    Log.GEO.v(LOG_TAG, logPrefixWWHL + "we are not registered for location updates, so STARTING LOCATION SERVICE FROM RECEIVER");
                    LocationManager.startService(ctx.getApplicationContext()); // we may have unregistered for location updates
                } else {
                    Log.GEO.v(LOG_TAG, logPrefixWWHL + "already registered for location updates");
                }

            });

            // Only the running flag is cleared, so the saved request time and location stay as
            // they were and the next evaluation still sees the old values.
            request.setErrorListener(error -> {
                Log.GEO.v(LOG_TAG, logPrefixWWHL + "there was an error in the locations fetch request " + error.toString());
                locationFetchRunning = false;
            });

            // Queued with a delay of 0.
            ExecutorUtil.executeTask(request, 0);
        };

        // A better fix is fetched only when the check is enabled, both the desired accuracy and
        // the timeout are positive, and the current fix is worse than desired. With
        // desiredAccuracy 50 and timeout 10, a fix at 120 triggers a 10-second high-accuracy
        // request, while a fix at 30 goes straight to the fetch.
        if (geoConf.locationRefreshAccuracyCheckEnabled && geoConf.desiredAccuracy > 0 && geoConf.desiredAccuracyTimeout > 0 && _imLocation.getAccuracy() > geoConf.desiredAccuracy) {
            Log.GEO.v(LOG_TAG, logPrefix + _imLocation.getAccuracy() + " accuracy was less than desired " + geoConf.desiredAccuracy + ", so fetching high accuracy fix ");
            // The non-zero timeout means this path always calls back, possibly with a null
            // location from the fallback.
            getLocationUpdate(context, geoConf.desiredAccuracyTimeout, geoConf.desiredAccuracy, location -> whenWeHaveLocation.onLocation(location));
        } else {
            Log.GEO.v(LOG_TAG, logPrefix + "accuracy was fine, so moving forward");
            whenWeHaveLocation.onLocation(_imLocation.getLocation());
        }
    }

    /**
     * Returns true when there was no earlier successful request, when the user has moved more than
     * minDistanceForLocationUpdate (if that is positive), or when geofenceExpiryInterval seconds
     * have passed since the last success. A fetch in progress overrides any of these to false. The
     * method does not start a fetch itself.
     */
    public boolean evaluateLocationRefreshRequirement(UserLocation imLocation) {
        GeofenceConfig geofenceConfig = GeofenceConfig.load(context);

        boolean refreshLocations = false;
        long now = System.currentTimeMillis();

        String logPrefix = "evaluateLocationRefreshRequirement(" + imLocation + ") - ";

        if (persistentState.getLastSuccessfulLocationsRequestedAt() == null) {
            Log.GEO.d(LOG_TAG, logPrefix + "there is no last successful locations request location, so returning true");
            refreshLocations = true;
        } else {
            double distanceFromLastUserLocation = LocationUtil.userDistance(imLocation, persistentState.getLastSuccessfulLocationsRequestedAt());
            Log.GEO.d(LOG_TAG, logPrefix + "distance from previous location " + distanceFromLastUserLocation);

            // For example, with a minimum of 500 a move of 800 from the last request point
            // triggers a refresh. A move of 200 falls through to the time check.
            if (geofenceConfig.minDistanceForLocationUpdate > 0 && geofenceConfig.minDistanceForLocationUpdate < distanceFromLastUserLocation) {
                Log.GEO.d(LOG_TAG, logPrefix + "distance from last location " + distanceFromLastUserLocation + " is greater than minDistanceForLocationUpdate " + geofenceConfig.minDistanceForLocationUpdate);
                refreshLocations = true;
            } else if (persistentState.getLastSuccessfulLocationsRequestTime() + (geofenceConfig.geofenceExpiryInterval * 1000) < now) {
                long lastTime = persistentState.getLastSuccessfulLocationsRequestTime() + (geofenceConfig.geofenceExpiryInterval * 1000);
                Log.GEO.d(LOG_TAG, logPrefix + "locations refresh last at " + lastTime + " is greater than now, at " + now);
                refreshLocations = true;
            }
        }

        // Checked after the distance and time decision so that it can veto it. Both this manager's
        // flag and any active GetLocationsNetTask count as running.
        if (locationFetchRunning || ExecutorUtil.isNetworkTaskActive(GetLocationsNetTask.class)) {
            UiUtil. toast(context, logPrefix + "STOPPED.  Last location refresh is still running.");
            Log.GEO.d(LOG_TAG, logPrefix + "STOPPED.  Last location refresh is still running.");
            refreshLocations = false;
        } else {
            Log.GEO.d(LOG_TAG, logPrefix + "GOGOGO.  Last location refresh is NOT running.");
            // The location is logged only when no refresh is running.
            LocationLogger.logger(context).addLocation(imLocation);
        }

        return refreshLocations;
    }

    /**
     * Dispatches on the intent action. Start registers for updates. Stop removes geofences and
     * cancels the location PendingIntent. Restart does both and then registers again.
     * IM_LFP_ACTION carries a fix or an availability change from the fused provider, and any other
     * action is only logged.
     */
    private void handleIntent(Intent intent) {
        final Context appContext = context.getApplicationContext();
        String deviceLogSuffix = " - " + intent;
        this.context = appContext;

        if (intent == null) {
            Log.GEO.d(LOG_TAG, "handleIntent() - Received null intent" + deviceLogSuffix);
            sendDeviceLogEntry("Received null intent" + deviceLogSuffix);
            return;
        }

        if (locationUpdatedHandler == null) {
            locationUpdatedHandler = new LocationUpdatedHandler(context, this);
        }

        if (intent.getAction() != null && intent.getAction().equals(LOCATION_REQUEST_ACTION)) {
            Log.GEO.d(LOG_TAG, "handleIntent() - Interpreting as a start intent; registered for loc: " + isRegisteredForLocationUpdates() + deviceLogSuffix);
            sendDeviceLogEntry("Interpreting as a start intent; registered for loc: "+isRegisteredForLocationUpdates() + deviceLogSuffix);
            registerForLocationUpdates();
        } else if (intent.getAction() != null && intent.getAction().equals(LOCATION_STOP_SERVICE)) {
            Log.GEO.d(LOG_TAG, "handleIntent() - Interpreting as a stop intent; registered for loc: " + isRegisteredForLocationUpdates()  + deviceLogSuffix);
            sendDeviceLogEntry("Interpreting as a stop intent; registered for loc: "+isRegisteredForLocationUpdates() + deviceLogSuffix);

            // Cancelling the PendingIntent inside unregisterForLocationUpdates is what makes
            // isRegisteredForLocationUpdates report false afterwards.
            removeAllGeofences(null);
            unregisterForLocationUpdates();
        } else if (intent.getAction() != null && intent.getAction().equals(LOCATION_RESTART_SERVICE)) {
            Log.GEO.d(LOG_TAG, "handleIntent() - Interpreting as a restart intent" + deviceLogSuffix);
            sendDeviceLogEntry("Interpreting as a restart intent" + deviceLogSuffix);

            removeAllGeofences(null);
            // Registration happens only in the unregister callback, so it follows the removal of
            // the old PendingIntent. If nothing is registered or no client is available, the
            // callback still runs.
            unregisterForLocationUpdates(() -> registerForLocationUpdates());
        } else if (intent.getAction() != null && intent.getAction().equals(IM_LFP_ACTION)) { // Location state change from location service
            if (intent.getAction().equals(IM_LFP_ACTION)) {
                Log.GEO.v(LOG_TAG, "handleIntent() - LOCATION INTENT " + deviceLogSuffix);
                try {
                    // Non-null fixes are handed synchronously to
                    // locationUpdatedHandler.onLocationChange. Null fixes are only logged.
                    LocationCallback whenWeHaveLocation = theLocation -> {
                        UserLocation userLocation = new UserLocation(theLocation);
                        if(theLocation!=null) {
                            Log.GEO.v(LOG_TAG, "about to call locationUpdateHandler at location lat/lon " +  theLocation.getLatitude() + "," + theLocation.getLongitude() + deviceLogSuffix);
                            // run() executes on the calling thread
                            Runnable runnable = () -> {
                                Log.GEO.v(LOG_TAG, "calling locationUpdatedHandler onLocationChange " + locationUpdatedHandler + deviceLogSuffix);
                                locationUpdatedHandler.onLocationChange(userLocation);
                            };
                            new Thread(runnable).run();
                        } else {
                            Log.GEO.v(LOG_TAG, "theLocation was null" + deviceLogSuffix);
                        }
                    };

                    // A LocationResult extra is preferred. The fix it carries is its most recent
                    // location.
                    if (LocationResult.hasResult(intent)) {
                        LocationResult locationResult = LocationResult.extractResult(intent);
                        Location location = locationResult.getLastLocation();
                        if (location == null) {
                            Log.GEO.d(LOG_TAG, "handleIntent() - Google lied.  We don't actually have a location result.");
                            sendDeviceLogEntry("Location Update - Google lied.  We don't actually have a location result." + deviceLogSuffix);
                        } else {
                            String locStr = location.getLatitude()+","+location.getLongitude() + "; acc:" + location.getAccuracy();
                            sendDeviceLogEntry("Location Update had LocationResult "+locStr + deviceLogSuffix);
                            Log.GEO.d(LOG_TAG, "handleIntent() - Location Update had LocationResult " + locStr + deviceLogSuffix);
                            whenWeHaveLocation.onLocation(location);
                        }
                    } else if (LocationAvailability.hasLocationAvailability(intent)) {
                        LocationAvailability locationAvailability = LocationAvailability.extractLocationAvailability(intent);
                        if (locationAvailability.isLocationAvailable()) {
                            LocationUtil.getApiClient(context, googleApiClient, (client, error) -> {
                                if (client != null) {
                                    googleApiClient = client;

                                    Location location = LocationServices.FusedLocationApi.getLastLocation(client);
                                    if (location == null) {
                                        // is this worth getting a network location update?
                                        Log.GEO.d(LOG_TAG, "handleIntent() - Google lied.  We don't actually have a location available.");
                                    } else {
                                        String locStr = location.getLatitude()+","+location.getLongitude() + "; acc:" + location.getAccuracy();
                                        sendDeviceLogEntry("Location Update had LocationAvailability indicated true so from Fused "+locStr + deviceLogSuffix);
                                        Log.GEO.d(LOG_TAG, "handleIntent() - Location Update had LocationAvailability indicated true so from Fused " + locStr + deviceLogSuffix);
                                        whenWeHaveLocation.onLocation(location);
                                    }
                                }
                            });
                        } else {
                            sendDeviceLogEntry("Location Update intent LocationAvailability indicated no location "+deviceLogSuffix);
                            Log.GEO.d(LOG_TAG, "handleIntent() - No location location result "+deviceLogSuffix);
                        }
                    } else {
                        sendDeviceLogEntry("Location Update had neither LocationAvailability nor LocationResult " + deviceLogSuffix);
                        Log.GEO.d(LOG_TAG, "handleIntent() - Location Update had neither LocationAvailability nor LocationResult "+ deviceLogSuffix);
                    }
                } catch (Exception e) {
                    sendDeviceLogEntry("Location Update had exception "+ deviceLogSuffix);
                    Log.GEO.e(LOG_TAG, "handleIntent() - Location Update had exception "+ deviceLogSuffix, e);
                }
            }
        } else {
            Log.GEO.d(LOG_TAG, "handleIntent() - Bad intent" + deviceLogSuffix);
            sendDeviceLogEntry("Bad intent" + deviceLogSuffix);
        }
    }

    /**
     * Removes every geofence registered through the geofence PendingIntent. geofenceList is
     * cleared and onSuccess runs right after the removal request is issued, without waiting for
     * resultCallback. With no client, neither happens. Passing null only removes.
     */
    private void removeAllGeofences(Runnable onSuccess) {
        String logPrefix = "removeAllGeofences(" + onSuccess + ") - ";
        Log.GEO.d(LOG_TAG, logPrefix + " entered");

        LocationUtil.getApiClient(context, googleApiClient, (client, error) -> {
            if (client == null) {
                Log.GEO.d(LOG_TAG, logPrefix + " client was null");
            } else {
                googleApiClient = client;

                try {
                    // The PendingIntent is rebuilt identically to the one given to addGeofences,
                    // so the removal matches it.
                    LocationServices.GeofencingApi.removeGeofences(googleApiClient, getGeofencePendingIntent(context)).setResultCallback(resultCallback);
                    geofenceList.clear();

                    Log.GEO.d(LOG_TAG, logPrefix + " success!");
                    if(onSuccess!=null){
                        onSuccess.run();
                    }
                } catch (SecurityException securityException) {
                    // TODO: Determine the cause of this exception and deal with it somehow
                    Log.GEO.e(LOG_TAG, logPrefix + " failed");
                    logSecurityException(securityException);
                }
            }
        });
    }

    /**
     * Removing first keeps old and new geofences from piling up. The new list is built and added
     * only inside the removal callback, which is also when googleApiClient has just been set. With
     * no client, no geofences are added.
     */
    private void updateGeofences(UserLocation lastLocation, List<StoreLocation> topLocations) {
        removeAllGeofences(() -> {
            geofenceList.addAll(buildGeofenceList(lastLocation, topLocations));

            try {
                // getGeofencingRequest reads the geofenceList field just filled above.
                LocationServices.GeofencingApi.addGeofences(googleApiClient, getGeofencingRequest(), getGeofencePendingIntent(context)).setResultCallback(resultCallback);
                Log.GEO.d(LOG_TAG, "updateGeofences() - geofence request for " + geofenceList.size() + " geofences created");
            } catch (SecurityException securityException) {
                // TODO: Determine the cause of this exception and deal with it somehow
                logSecurityException(securityException);
            }
        });
    }

    private void setLocations(Context context, List<StoreLocation> locations) {
        // The batch is persisted as a new list, apart from the caller's list. The StoreLocation
        // elements themselves are shared with it.
        ArrayList<StoreLocation> lastLocations = new ArrayList<>(locations);
        persistentState.setLastNetworkRequestedBatch(lastLocations).commit();
    }

    private void sendDeviceLogEntry(String log) {
        // Every entry from this class is sent under the "location-manager" tag.
        M2MServiceUtil.sendDeviceLogEntry(context, "location-manager", log);
    }

    private void logSecurityException(SecurityException securityException) {
        Log.GEO.e(LOG_TAG, "Invalid location permission. You need to use ACCESS_FINE_LOCATION with geofences", securityException);
    }

    private void unregisterForLocationUpdates() {
        unregisterForLocationUpdates(null);
    }

    /**
     * When not registered, there is nothing to remove and `after` runs at once.
     */
    private void unregisterForLocationUpdates(Runnable after) {
        // The already-registered case is the only one that skips getting a client.
        if(!isRegisteredForLocationUpdates()) {
            Log.GEO.v(LOG_TAG, "unregisterForLocationUpdates() - already unregistered for location updates");
            if (after != null) {
                after.run();
            }
        } else {
            Log.GEO.v(LOG_TAG, "unregisterForLocationUpdates() - attempting to unregister for location updates");
            LocationUtil.getApiClient(context, googleApiClient, (client, error) -> {
                // When no client can be obtained, after still runs, so a restart still attempts
                // registration.
                if (client == null) {
                    if(after!=null) {
                        Log.GEO.v(LOG_TAG, "unregisterForLocationUpdates() - after not null, but unable to obtain client");
                        after.run();
                    } else {
                        Log.GEO.v(LOG_TAG, "unregisterForLocationUpdates() - after null, and unable to obtain client");
                    }
                } else {
                    Log.GEO.v(LOG_TAG, "unregisterForLocationUpdates() - unregistering for location updates");
                    googleApiClient = client;
                    PendingIntent pendingIntent = getLocationRequestPendingIntent(context);

                    // Updates are removed first and the PendingIntent is then cancelled. Removal
                    // alone would leave the PendingIntent in place, and
                    // isRegisteredForLocationUpdates would keep answering true.
                    LocationServices.FusedLocationApi.removeLocationUpdates(client, pendingIntent);
                    pendingIntent.cancel();

                    if (after != null) {
                        after.run();
                    }
                }
            });
        }
    }

    /**
     * Checks permission, returns early if already registered, then configures a LocationRequest
     * from GeofenceConfig and has updates delivered to the IM_LFP_ACTION PendingIntent.
     */
    private void registerForLocationUpdates() {
        if (!M2MBeaconMonitor.checkLocationPermission(context)) {
            Log.GEO.d(LOG_TAG, "registerForLocationUpdates() - No Location Permissions, Hence No Intents registered for Location Updates");
            // The start failed, so a later startService() may try again.
            startingUpInThisProcess = false;
            return;
        }

        if (isRegisteredForLocationUpdates()) {
            Log.GEO.v(LOG_TAG, "registerForLocationUpdates() - Already registered, so returning");
            return;
        }

        LocationUtil.getApiClient(context, googleApiClient, (client, error) -> {
            if (client != null) {
                googleApiClient = client;

                Context context = this.context.getApplicationContext();
                GeofenceConfig geofenceConfig = GeofenceConfig.load(context);

                // sleepSeconds is stored and read back to build the interval. For example, 300
                // gives 300000 ms.
                setCurrentInterval(context, geofenceConfig.sleepSeconds);
                Log.GEO.d(LOG_TAG, "registerForLocationUpdates() - geofence_normal_sleep: " + getCurrentInterval(context));
                // The PendingIntent exists from this call on, and that existence is what
                // isRegisteredForLocationUpdates detects.
                PendingIntent pendingIntent = getLocationRequestPendingIntent(context);

                // remove any previously registered
                LocationServices.FusedLocationApi.removeLocationUpdates(client, pendingIntent);

                LocationRequest request = new LocationRequest();
                Log.GEO.v(LOG_TAG, "registerForLocationUpdates() - LocationRequest.setPriority at " +geofenceConfig.locationUpdatePriority);
                request.setPriority(geofenceConfig.locationUpdatePriority);
                long interval = getCurrentInterval(context) * 1000;
                Log.GEO.v(LOG_TAG, "registerForLocationUpdates() - LocationRequest.setInterval at " + interval);
                request.setInterval(interval);

                // fastest interval
                interval = geofenceConfig.locationUpdateFastestInterval > 0 ? geofenceConfig.locationUpdateFastestInterval * 1000 : interval;
                if(geofenceConfig.locationUpdateFastestInterval!=-1) {
                    request.setFastestInterval(interval);
                    Log.GEO.v(LOG_TAG, "registerForLocationUpdates() - LocationRequest.setFastestInterval at " + interval);
                } else {
                    Log.GEO.v(LOG_TAG, "registerForLocationUpdates() - LocationRequest.setFastestInterval entirely disabled");
                }

                // displacement
                if(geofenceConfig.minDistanceForLocationUpdate > 0) {
                    Log.GEO.v(LOG_TAG, "registerForLocationUpdates() - LocationRequest.setSmallestDisplacement at " + geofenceConfig.minDistanceForLocationUpdate);
                    request.setSmallestDisplacement(geofenceConfig.minDistanceForLocationUpdate);
                } else {
                    Log.GEO.v(LOG_TAG, "registerForLocationUpdates() - LocationRequest.setSmallestDisplacement not enabled");
                }

                LocationServices.FusedLocationApi.requestLocationUpdates(client, request, pendingIntent);
            } else {
                // No client means registration failed, so the start guard is cleared and a later
                // startService may try again.
                startingUpInThisProcess = false;
            }
        });
    }

    /**
     * The action, package, class and request code (the receiver class's hashCode) must match
     * isRegisteredForLocationUpdates exactly for that check to find this PendingIntent.
     * FLAG_UPDATE_CURRENT reuses an existing PendingIntent and does not create a second one.
     */
    private PendingIntent getLocationRequestPendingIntent(Context context) {
        PendingIntent pendingIntent;
        Intent i = new Intent(IM_LFP_ACTION);
        i.setPackage(context.getPackageName());
        i.setClass(context, LocationManagerBroadcastReceiver.class);
        pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), LocationManagerBroadcastReceiver.class.hashCode(), i, PendingIntent.FLAG_UPDATE_CURRENT);

        Log.GEO.v(LOG_TAG, "getLocationRequestPendingIntent() - Getting pending intent " + IM_LFP_ACTION+ " for sleep interval " + getCurrentInterval(context));

        return pendingIntent;
    }

    /**
     * Built the same way on every call, with GeofencingBroadcastReceiver's class hashCode as the
     * request code, so the removal and addition requests refer to the same PendingIntent.
     */
    private PendingIntent getGeofencePendingIntent(Context context) {
        Log.GEO.d(LOG_TAG, "getGeofencePendingIntent() - context is " + this);
        Intent intent = new Intent(this.context, GeofencingBroadcastReceiver.class);
        intent.setPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context, GeofencingBroadcastReceiver.class.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    private GeofencingRequest getGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        GeofenceConfig geofenceConfig = GeofenceConfig.load(context);

        // Exactly one initial trigger is set. A positive dwell time, such as 30, selects
        // INITIAL_TRIGGER_DWELL, and 0 or less selects INITIAL_TRIGGER_ENTER.
        builder.setInitialTrigger(
                (geofenceConfig.minDwellTimeForValidEntry <= 0 ? GeofencingRequest.INITIAL_TRIGGER_ENTER : 0) |
                        (geofenceConfig.minDwellTimeForValidEntry > 0  ? GeofencingRequest.INITIAL_TRIGGER_DWELL : 0)
        );
        builder.addGeofences(geofenceList);
        return builder.build();
    }

    /**
     * Builds one geofence per store, keyed by its location id, and tracks the store farthest from
     * the user. When boundaryRegionRadius is positive it adds an exit-only boundary around the
     * user and persists it. The local list shadows the field; updateGeofences appends the result
     * to the field.
     */
    private List<Geofence> buildGeofenceList(UserLocation lastLocation, List<StoreLocation> topLocations) {
        List<Geofence> geofenceList = new ArrayList<>();

        if(context== null) {
            context = State.singleton().getContext().getApplicationContext();
        }
        GeofenceConfig geofenceConfig = GeofenceConfig.load(context);
        StoreLocation furthestLocation = null;

        Log.GEO.v(LOG_TAG, "buildGeofenceList() - geofenceConfig.locationExitsEnabled = " +geofenceConfig.locationExitsEnabled);
        Log.GEO.v(LOG_TAG, "buildGeofenceList() - geofenceConfig.minDwellTimeForValidEntry = " +geofenceConfig.minDwellTimeForValidEntry);

        for (StoreLocation location :topLocations) {
            // A radius of 0 is replaced by topOppRange, which is stored in meters. The
            // StoreLocation itself is changed.
            if (location.getRadius() == 0) {
                location.setRadius(geofenceConfig.topOppRange);
            }

            // The farthest store is tracked here so getBoundaryRadiusFor can size the boundary
            // below.
            furthestLocation = updateFurthestLocation(lastLocation, location, furthestLocation);

            Log.GEO.d(LOG_TAG, "buildGeofenceList() - geofence for " + location.getChainName() + " lat/lon " + location.getLatitude() + "," +
                    location.getLongitude() + " radius " + location.getRadius() + " location id " + location.getLocationId());
            try {
                Geofence.Builder builder = new Geofence.Builder()
                        .setRequestId(Long.toString(location.getLocationId()))
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .setCircularRegion(location.getLatitude(), location.getLongitude(), location.getRadius());

                // Enter or dwell depending on the configured dwell time, exit if enabled
                int enterExitFlags = (geofenceConfig.minDwellTimeForValidEntry <= 0 ? Geofence.GEOFENCE_TRANSITION_ENTER : 0) |
                        (geofenceConfig.locationExitsEnabled ? Geofence.GEOFENCE_TRANSITION_EXIT : 0);
                int transitionFlags = enterExitFlags | (geofenceConfig.minDwellTimeForValidEntry > 0  ? Geofence.GEOFENCE_TRANSITION_DWELL : 0);
                builder.setTransitionTypes(transitionFlags);

                if(geofenceConfig.minDwellTimeForValidEntry > 0) {
                    builder.setLoiteringDelay(geofenceConfig.minDwellTimeForValidEntry * 1000);
                }

                Geofence newGeofence = builder.build();
                geofenceList.add(newGeofence);
            } catch (Exception e) {
                Log.e(LOG_TAG, "buildGeofenceList() - exception", e);
            }
        }

        // The boundary is centred on the user's last location and only reports exits. Its request
        // id and the chain name of the persisted StoreLocation are both BATCH_BOUNDARY.
        if(geofenceConfig.boundaryRegionRadius > 0) {
            int radius = getBoundaryRadiusFor(lastLocation, furthestLocation);

            StoreLocation lastBoundary = new StoreLocation()
                    .setChainName(GeofencingBroadcastReceiver.BATCH_BOUNDARY)
                    .setLatitude(lastLocation.getLatitude())
                    .setLongitude(lastLocation.getLongitude())
                    .setRadius(radius);

            Log.GEO.v(LOG_TAG, "buildGeofenceList() - GEOFENCE_EXIT_BOUNDARY is " + lastBoundary);

            geofenceList.add(
                    new Geofence.Builder()
                            .setRequestId(GeofencingBroadcastReceiver.BATCH_BOUNDARY)
                            .setExpirationDuration(Geofence.NEVER_EXPIRE)
                            .setCircularRegion(lastLocation.getLatitude(), lastLocation.getLongitude(), radius)
                            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT).build());

            // Saved so that getLastBoundaryRegion returns the region just registered.
            persistentState.setLastBoundaryRegion(lastBoundary).commit();
        } else {
            Log.GEO.v(LOG_TAG, "buildGeofenceList() - GEOFENCE_EXIT_BOUNDARY is disabled");
        }

        return geofenceList;
    }

    /**
     * Keeps whichever of the current farthest store and the candidate is farther from the user.
     * Ties keep the current one, and the first call simply takes the candidate.
     */
    private StoreLocation updateFurthestLocation(UserLocation lastLocation, StoreLocation location, StoreLocation furthestLocation) {
        StoreLocation ret = furthestLocation;

        if (furthestLocation == null) {
            ret = location;
        } else if (LocationUtil.distanceToUserLocation(lastLocation, location) > LocationUtil.distanceToUserLocation(lastLocation, ret)) {
            ret = location;
        }

        return ret;
    }

    /**
     * When the farthest store lies beyond the configured radius but strictly inside five times it,
     * the boundary is 75% of that distance, cut to an int. Otherwise the configured radius is
     * used. With a radius of 1000, stores at 2000 give 1500, while 6000 or 800 give 1000.
     */
    private int getBoundaryRadiusFor(UserLocation lastLocation, StoreLocation furthestLocation) {
        GeofenceConfig geofenceConfig = GeofenceConfig.load(context);

        if (furthestLocation != null) {
            double furthestDist = LocationUtil.distanceToUserLocation(lastLocation, furthestLocation);
            if (furthestDist > geofenceConfig.boundaryRegionRadius && furthestDist < geofenceConfig.boundaryRegionRadius*5) {
                return (int) (furthestDist * .75);
            }
        }

        return geofenceConfig.boundaryRegionRadius;
    }

    /**
     * FLAG_NO_CREATE returns the existing PendingIntent or null and never creates one, so this
     * check has no side effect on registration. It reads the context field, so singleton must have
     * run first.
     */
    private boolean isRegisteredForLocationUpdates() {
        PendingIntent pendingIntent;
        Intent i = new Intent(IM_LFP_ACTION);
        i.setPackage(context.getPackageName());
        i.setClass(context, LocationManagerBroadcastReceiver.class);
        pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), LocationManagerBroadcastReceiver.class.hashCode(), i, PendingIntent.FLAG_NO_CREATE);

        Log.GEO.v(LOG_TAG, "isRegisteredForLocationUpdates() - pendingIntent = " + pendingIntent);
        return pendingIntent != null;
    }

    /**
     * A public static nested class, so the system can instantiate it as a manifest-declared
     * receiver. It receives both the service action broadcasts and fused location deliveries, and
     * the asynchronous work handleIntent starts keeps running after onReceive returns.
     */
    public static class LocationManagerBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocationManager.singleton(context).handleIntent(intent);
        }
    }
}
