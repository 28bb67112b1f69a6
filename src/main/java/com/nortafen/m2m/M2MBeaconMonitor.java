package com.nortafen.m2m;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.nortafen.m2m.internal.M2MServiceUtil;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.actions.ActionHandler;
import com.nortafen.m2m.internal.actions.ActionHandlerContext;
import com.nortafen.m2m.internal.actions.ActionHandlerFactoryException;
import com.nortafen.m2m.internal.actions.DisplayInterstitialActionHandler;
import com.nortafen.m2m.internal.data.M2MError;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.geofence.LocationManager;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.network.ClientReadyNetTask;
import com.nortafen.m2m.internal.util.ExecutorUtil;
import com.nortafen.m2m.internal.util.UiUtil;
import com.nortafen.m2m.internal.webview.M2MWebViewActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * The interface to control the M2M SDK through a
 * M2M Service.
 */
public final class M2MBeaconMonitor {

    /**
     * Log tag for this class; publisher-facing messages use "acme.M2M" instead.
     */
    private static String TAG = "acme." + M2MBeaconMonitor.class.getSimpleName();

    private static String DEPR_PUBINIT = "The method M2MBeaconMonitor.init() has been deprecated.  Please obtain an application uuid for this application in your Acme dashboard and use M2MBeaconMonitor.initApplication() instead.";

    private static String EMPTY_CONTEXT = "The Context cannot be NULL.";

    private static String INVALID_APP_UUID = ": Application UUID is invalid.";

    private static boolean started = false;

    /**
     * Private no-arg constructor preventing instance construction
     *
     */
    private M2MBeaconMonitor() { }

    /**
     * Deprecated initialisation of the M2M SDK.<br>
     *<br>
     * This method always throws.  Please obtain an application uuid for this<br>
     * application in your dashboard and use M2MBeaconMonitor.initApplication()<br>
     * instead<br>
     *<br>
     * @param context android context for application<br>
     * @param publisherId ignored<br>
     * @param adStatusListener ignored<br>
     */
    public static void init(Context context, String publisherId, M2MListenerInterface adStatusListener) {
        throw new RuntimeException(DEPR_PUBINIT);
    }

    public static void init(Context context, String publisherId){
        throw new RuntimeException(DEPR_PUBINIT);
    }

    /**
     * Initialize the M2M SDK from application wide setup table<br>
     *<br>
     * This should be called here M2MBeaconMonitor.init() would normally be called<br>
     *<br>
     * @param context android context for application<br>
     * @param applicationUuid application uuid obtained for the application<br>
     * @param adStatusListener listener registered before initialisation<br>
     */
    public static void initApplication( Context context,
                                        String applicationUuid,
                                        M2MListenerInterface adStatusListener)
    {
        // The listener is registered before validation, so it stays registered even when
        // initialisation then throws.
        State.singleton().getListenerManager().register( adStatusListener );

        initApplication( context, applicationUuid );
    }

    /**
     * Initialize the M2M SDK from application wide setup table<br>
     *<br>
     * This should be called here M2MBeaconMonitor.init() would normally be called<br>
     *<br>
     * @param context android context for application<br>
     * @param applicationUuid application uuid obtained for the application<br>
     */
    public static void initApplication( Context context, String applicationUuid )
    {
        if ( context == null )
        {
            throw ( new RuntimeException( EMPTY_CONTEXT ) );
        }

        if ( !isApplicationUuidValid( applicationUuid ) )
        {
            throw ( new RuntimeException( applicationUuid + INVALID_APP_UUID ) );
        }

        // Resources used by the M2M SDK screens
        M2MWebViewActivity.slideUpId = R.anim.slide_up;
        M2MWebViewActivity.slideDownId = R.anim.slide_down;
        UiUtil.soundResId = R.raw.two;

        Log.PUB_INFO.i("acme.M2M", "Setting ApplicationUuid " + applicationUuid );

        // The context must be stored before the config and service calls below, because
        // getContext() reads it back from State.
        State.singleton().setContext(context);

        M2MSvcConfig cfg = M2MSvcConfig.instance(context);

        // The uuid is committed before the service is initialised, so startM2MService later reads
        // this value from the config.
        cfg.setApplicationUuid( applicationUuid );
        cfg.commit(context);

        M2MServiceUtil.addActivityLifecycleCallback();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String m2mApiHost = prefs.getString("m2m-api-host", null);

        // The condition compares two fixed strings, so it is always false and the QA branch never
        // runs; initialise(context, false) is the path always taken, whatever "m2m-api-host"
        // holds.
        if ("QA".equalsIgnoreCase( "PROD" ) && m2mApiHost == null) {
            M2MServiceUtil.setupForQa(context);
        } else {
            M2MServiceUtil.initialise(context, false );
        }
    }

    /**
     * Starts the M2M service once location permission has been granted.<br>
     *<br>
     * @param adStatusListener listener to register<br>
     *<br>
     * @return false if the location permission is missing, true otherwise<br>
     */
    public static boolean startM2MService(M2MListenerInterface adStatusListener) {

        boolean rc = true;

        State.singleton().getListenerManager().register(adStatusListener);

        Log.d("M2MBEACONMONITOR", "START M2M SERVICE");

        // Once a start succeeds, later calls only register the listener and return true;
        // stopService() clears the flag so the next call runs the full start again.
        if (!started) {
            // A missing permission returns false without touching the configuration, so the caller
            // can request permission and try again.
            if (!checkLocationPermission()) {
                rc = false;
            } else {
                Log.d("M2MBEACONMONITOR", "PASSED PERMISSION");
                M2MServiceUtil.validateConfig(getContext());

                Context context = getContext();

                if (context == null) {
                    throw (new RuntimeException(EMPTY_CONTEXT));
                }

                String applicationUuid = M2MSvcConfig.instance(context).getApplicationUuid();

                if (applicationUuid == null || !isApplicationUuidValid(applicationUuid)) {
                    throw (new RuntimeException(applicationUuid + INVALID_APP_UUID));
                }

                M2MSvcConfig cfg = M2MSvcConfig.instance(context);

                Log.PUB_INFO.i("acme.M2M", "Start Service with Application Uuid " + applicationUuid);

                boolean doInit = false;

                // Coming back from a stopped state needs a fresh publisher init; the flag is read
                // before setStopped(false) overwrites it.
                if (cfg.isStopped()) {
                    Log.PUB_INFO.i("acme.M2M", "Reset Stopped Flag. Publisher Init soon.");
                    doInit = true;
                }

                cfg.setStopped(false);
                cfg.setDidEverStart(true);

                // The stopped and did-ever-start flags are committed before the service starts, so
                // the service reads the updated configuration.
                cfg.commit(getContext());

                M2MServiceUtil.startM2MService(context);

                // Force Publisher Init if we are coming off of stopped
                if (doInit) {
                    M2MServiceUtil.doInit(context);
                }

                // Set only after every step above has returned; an exception thrown earlier leaves
                // the monitor unstarted, so the next call retries.
                started = true;
            }
        }

        return (rc);
    }

    /**
     * Supplier: Publisher<br>
     * Consumers: SDK<br>
     * Sets an identifier within the application user session that uniquely<br>
     * identifies the app's end user.<br>
     *<br>
     * If the value changes, the configuration is saved and a new<br>
     * publisher init is triggered.<br>
     * <br>
     * @param publisherUserId any identifier which uniquely identifies an end user in this application
     */
    public static void setPublisherUserId(String publisherUserId) {

        M2MSvcConfig m2mConfig = M2MSvcConfig.instance(getContext());

        // TextUtils.equals treats two nulls as equal, so setting null again when nothing is stored
        // triggers no commit or init.
        if (!TextUtils.equals(m2mConfig.getPublisherUserId(), publisherUserId)) {

            m2mConfig.setPublisherUserId(publisherUserId);
            m2mConfig.commit(getContext());

            M2MServiceUtil.doInit(getContext());
        }
    }

    /**
     * Supplier: Publisher<br>
     * Consumers: SDK<br>
     * Sets the drawable identifier from the client application Android project<br>
     * to be used for notifications.<br>
     * <br>
     * @param appIconId android app's Drawable icon ID used for notification bar display<br>
     */
    public static void setNotificationDrawableId(int appIconId) {

        M2MSvcConfig m2mConfig = M2MSvcConfig.instance(getContext());

        m2mConfig.setNotificationDrawableId( appIconId );
        m2mConfig.commit(getContext());
    }

    /**
     * Supplier: Publisher<br>
     * Consumers: SDK<br>
     * Sets the Notification Channel Id created by the client application,<br>
     * to be used for the SDK's notifications.<br>
     * <br>
     * @param channelId id of the android notification channel<br>
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void setNotificationChannelId(String channelId) {

        M2MSvcConfig m2mConfig = M2MSvcConfig.instance(getContext());

        m2mConfig.setNotificationChannelId( channelId );
        m2mConfig.commit(getContext());
    }

    /**
     * Supplier: Publisher<br>
     * Consumers: SDK<br>
     * Requests the available check-in locations for a manual check-in.<br>
     *<br>
     */
    public static void getAvailableOpps() {
        M2MServiceUtil.getAvailableCheckinLocations();
    }

    /**
     * Supplier: Publisher<br>
     * Consumers: SDK<br>
     * Used to invoke manual check-in by the app developper.<br>
     *<br>
     * @param placeId location id from the available check-in locations<br>
     *<br>
     */
    public static void checkInToOpp(String placeId) {
        M2MServiceUtil.manualCheckin(placeId);
    }

    /**
     * Supplier: Publisher<br>
     * Consumers: SDK<br>
     * Supplies the SDK with the PUSH Token.<br>
     *<br>
     * @param context android context<br>
     * @param pushToken push token of this device<br>
     *<br>
     */
    public static void setPushToken(Context context, String pushToken) {

        State.singleton().setPushToken( context, pushToken );
    }

    /**
     * Supplier: Publisher<br>
     * Consumers: SDK<br>
     * Tells the SDK whether to wait for readyForEngagement() before<br>
     * showing engagements.  A change of the value is saved and triggers<br>
     * a new publisher init.<br>
     * <br>
     * @param waitForReady true to wait for readyForEngagement()<br>
     */
    public static void setWaitForReady( boolean waitForReady )
    {
        M2MSvcConfig m2mConfig = M2MSvcConfig.instance(getContext());

        // Readiness is updated on every call, even when the saved value is unchanged, so a
        // repeated call still resets the in-memory state.
        State.singleton().setReadyForEngagement(!waitForReady);

        // Only a real change is committed and triggers a publisher init, so repeated calls with
        // the same value cause no network work.
        if (waitForReady != m2mConfig.isWaitForReady()) {
            m2mConfig.setWaitForReady(waitForReady);
            m2mConfig.commit(getContext());

            M2MServiceUtil.doInit(getContext());
        }
    }

    /**
     * Supplier: Publisher<br>
     * Consumers: SDK<br>
     * @return true if an interstitial engagement is pending<br>
     */
    public static boolean isEngagementReady() {
        return (State.singleton().getDecisionData().getInterstitialActionHandler().length() > 0);
    }

    /**
     * Supplier: Publisher<br>
     * Consumers: SDK<br>
     * Marks the application as ready and shows the pending<br>
     * interstitial engagement, if there is one.<br>
     *<br>
     */
    public static void readyForEngagement() {

        // Readiness is set to true only when an interstitial is pending; with nothing pending this
        // call changes nothing.
        if ( isEngagementReady())
        {
            State.singleton().setReadyForEngagement(true);

            JSONObject interstitialActionObj = State.singleton().getDecisionData().getInterstitialActionHandler();

            if ( interstitialActionObj.length() > 0 )
            {
                try {
                    // The cast assumes the stored interstitial object always builds a
                    // DisplayInterstitialActionHandler; any other handler type throws
                    // ClassCastException, which neither catch clause handles.
                    DisplayInterstitialActionHandler action = (DisplayInterstitialActionHandler) ActionHandler.Type.factoryObject( interstitialActionObj );

                    Log.v( TAG, "Attempting to launch interstitial page" );

                    ActionHandlerContext ahContext = new ActionHandlerContext();

                    ahContext.androidContext(getContext());

                    action.setContext(ahContext).run();

                    // Let the server know the interstitial was shown.

                    ClientReadyNetTask clientReadyNetTask = new ClientReadyNetTask();

                    clientReadyNetTask.location = LocationManager .singleton( getContext()).lastUserLocation();

                    // A missing "impression_id" skips the client-ready report, but the
                    // interstitial has already been run above.
                    try
                    {
                        clientReadyNetTask.impressionId = action.getConfig().getString("impression_id");

                        ExecutorUtil.executeTask( clientReadyNetTask );

                    } catch (Exception e) {
                        Log.e( TAG, "Exception", e );
                    }
                } catch (ActionHandlerFactoryException ahfe) {
                    Log.w( TAG, "ActionHandlerFactoryException", ahfe );
                }
            }
        }
    }
    /**
     * Supplier: PushNotifications<br>
     * Consumers: SDK<br>
     * When a push notification arrives, pass its intent<br>
     * to this method.<br>
     *<br>
     * @param intent intent from a push notification broadcast<br>
     *<br>
     * @return the result of the SDK's push message handling<br>
     */
    public static boolean handlePushMessage( Intent intent ) {

        return (M2MServiceUtil.handlePushMessage(intent));
    }

    /**
     * Supplier: Publisher Client App<br>
     * Consumers: SDK<br>
     * Used to retrieve M2M configuration object<br>
     *<br>
     * @return M2MConfig wrapping configuration values for API<br>
     */
    public static M2MConfig getConfig() {
        return (M2MSvcConfig.instance(getContext()));
    }

    /**
     * All public setters depend on this, so each throws until initApplication has stored a
     * context.
     */
    private static Context getContext() {

        Context context = State.singleton().getContext();

        if (context == null) {
            throw(new RuntimeException("M2MBeaconMonitor.setContext() must be called first."));
        }
        return (context);
    }

    private static boolean isApplicationUuidValid( String applicationUuid )
    {
        boolean result = false;

        String pattern = "[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}";

        // The trim test rejects blank strings; the regex needs the full 8-4-4-4-12 hex form with
        // hyphens and matches the whole string, in either letter case.
        if ( (applicationUuid != null ) &&
             (applicationUuid.trim().length() > 0) &&
             ( Pattern.matches( pattern, applicationUuid ) ))
        {
            result = true;
        }

        return ( result );
    }

    private static final int LOCATION_PERMISSION_CODE = 107;
    /**
     * Kept statically between requestLocationPermission and onRequestPermissionResult; the most
     * recent request decides whether a grant starts the service.
     */
    private static boolean startServiceOnGrant = true;

    public static void requestLocationPermission(Activity activity) {

        requestLocationPermission(activity, true);
    }

    public static void requestLocationPermission(Activity activity, boolean startServiceOnGrant) {

        M2MBeaconMonitor.startServiceOnGrant = startServiceOnGrant;

        // Before API 23 location permission is granted at install time, so the service is started
        // right away when the caller asked for that.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            // Pre-Marshmallow
            if (startServiceOnGrant) {
                startService();
            }

        } else {

            if (ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

                // Fine and coarse location are requested together; the result must be passed back
                // to onRequestPermissionResult with the same request code.
                ActivityCompat.requestPermissions(activity,
                       new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                       LOCATION_PERMISSION_CODE);
            } else if (startServiceOnGrant) {
                // Permission has already been granted
                startService();
            }
        }
    }

    /**
     * Callback to pass the result of the permission request made by
     * M2MBeaconMonitor.requestLocationPermission to the SDK.
     * <br><br>
     * On a granted permission the service is started if requested;
     * otherwise an error is reported to the listeners.
     *
     */
    public static boolean onRequestPermissionResult(int requestCode, String permissions[], int[] grantResults) {
        boolean rc = false;

        // Other request codes return false without side effects, so the host activity can pass
        // every permission result through here.
        switch (requestCode) {
            case LOCATION_PERMISSION_CODE: {

                // Only the first result, ACCESS_FINE_LOCATION, is checked. An empty array, as
                // after a cancelled dialog, counts as a denial and is reported to the listeners.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (startServiceOnGrant) {
                        startM2MService(null);
                    }

                    rc = true;

                } else {
                    M2MError error = new M2MError(M2MClientErrorCodes.M2M_NO_LOCATION_PERMISSION_ERROR_CODE, M2MClientErrorCodes.NO_LOCATION_PERMISSION_ERROR_MESSAGE);
                    Log.PUB_INFO.e("acme.M2M", "Error:" + error.toJson().toString());
                    State.singleton().getListenerManager().onError(error.toJson());
                }

                break;
            }
        }

        return (rc);
    }

    /**
     * Supplier: Publisher<br>
     * Consumers: SDK<br>
     * Used to get the SDK version<br>
     *<br>
     * @return Version string<br>
     */
    public static String getVersion() {
        // A fixed timestamp, so the version string is the same on every call and in every time
        // zone.
        Date date = new Date(1518733502323L);

        DateFormat df = new SimpleDateFormat("yyyy-MM-dd\'T\'HH:mmZ");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String nowAsISO = df.format(date);

        StringBuilder sbVer = new StringBuilder();
        // The number "309" divided by 100 gives 3.09; with the fixed 278 the result reads like
        // "v3.09.278(...)".
        float relSno = (float) (Integer.valueOf("309") / 100.);
        sbVer.append("v").append(relSno).append(".").append(278);
        sbVer.append("(").append(nowAsISO).append(")");

        return (sbVer.toString());
    }

    /**
     * Supplier: Activity Calling<br>
     * Consumers: SDK<br>
     * Checks for the boolean flag m2m_entry on the intent,<br>
     * marking activities launched by M2M.<br>
     * <br>
     * @param intent from the launch activity<br>
     *<br>
     * @return true if the intent carries the m2m_entry flag<br>
     */
    public static boolean isM2MIntent(Intent intent) {
        // Throws NullPointerException on a null intent; an intent without the extra returns false.
        return (intent.getBooleanExtra("m2m_entry", false));
    }

    public static boolean startService() {
        return (startM2MService(null));
    }

    public static boolean checkLocationPermission() {

        return (checkLocationPermission(getContext()));
    }

    public static boolean checkLocationPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                return (false);
            }
        } else {
            Log.v(TAG, "Not marshmallow SDK");
        }

        return (true);
    }

    public static void stopService(Context context) {

        // Takes its own context, so it works even when initApplication was never called and State
        // has no context.
        M2MSvcConfig cfg = M2MSvcConfig.instance(context);

        // Only Publisher Init if this actually constitutes a state change
        if (!cfg.isStopped()) {
            cfg.setStopped(true);
            cfg.commit(context);

            // Now init if needed.
            M2MServiceUtil.doInit(context);
        }

        // Cleared even when already stopped, so a later startM2MService call runs the full start
        // sequence again.
        started = false;
    }

    public static void setTagKeywords(HashMap<String, String> keywords )
    {
        State.singleton().setM2mKeywords( keywords );
    }

    public static HashMap<String, String> getTagKeywords() {
        return ( State.singleton().getM2mKeywords() );
    }

    /**
     * Supplier: The Application<br>
     * The client-side code which implements M2MListenerInterface<br>
     * should use this method to register.
     *
     * @param listener  The custom implementation of M2MListenerInterface to-be-registered.
     */
    public static void registerListener(M2MListenerInterface listener) {
        State.singleton().getListenerManager().register(listener);
    }

    /**
     * Supplier: The Application<br>
     * The client-side code which implements M2MListenerInterface<br>
     * should use this method to unregister.
     *
     * @param listener  The custom implementation of M2MListenerInterface to-be-unregistered.
     */
    public static void unregisterListener(M2MListenerInterface listener) {
        State.singleton().getListenerManager().unregister(listener);
    }
}
