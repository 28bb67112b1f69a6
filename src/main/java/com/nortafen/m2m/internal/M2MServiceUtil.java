/*
 * Coordinates the SDK service lifecycle. It signs and checks intents with an HMAC over a random
 * UUID, and it brings the service to the foreground. It runs init in two steps: it resolves a
 * device ID off the main thread, then queues a publisher init network task. After init or failure
 * it refreshes push restore, beacon scanning, analytics and the location service. The shared State
 * singleton holds the context, decision data and listeners. isInitActive is set by doInit and
 * cleared by postInit or postInitFailure, and _initialise will not start an init while it is set.
 * Check-in and available-location requests first wait for a location update, then report through
 * the listener manager.
 */
package com.nortafen.m2m.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.nortafen.m2m.M2MBeaconMonitor;
import com.nortafen.m2m.M2MClientErrorCodes;
import com.nortafen.m2m.internal.actions.ActionHandler;
import com.nortafen.m2m.internal.actions.ActionHandlerContext;
import com.nortafen.m2m.internal.actions.ActionHandlerFactoryException;
import com.nortafen.m2m.internal.actions.DisplayInterstitialActionHandler;
import com.nortafen.m2m.internal.actions.LocalPushActionHandler;
import com.nortafen.m2m.internal.beaconservice.BeaconService;
import com.nortafen.m2m.internal.data.DecisionData;
import com.nortafen.m2m.internal.data.M2MError;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.geofence.LocationManager;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.network.AdvertiserDecisionNetTask;
import com.nortafen.m2m.internal.network.CheckInNetTask;
import com.nortafen.m2m.internal.network.DeviceLogEntryNetTask;
import com.nortafen.m2m.internal.network.GetCheckInLocationNetTask;
import com.nortafen.m2m.internal.network.OkNetworkTask;
import com.nortafen.m2m.internal.network.PublisherInitNetTask;
import com.nortafen.m2m.internal.util.ExecutorUtil;
import com.nortafen.m2m.internal.util.IoUtil;
import com.nortafen.m2m.internal.util.M2MUtil;
import com.nortafen.m2m.internal.util.UiUtil;
import com.nortafen.m2m.internal.webview.GenericM2MWebViewClientListener;
import com.nortafen.m2m.internal.webview.M2MWebView;
import com.nortafen.m2m.internal.webview.M2MWebViewClient;
import com.moat.analytics.mobile.ine.MoatAnalytics;
import com.moat.analytics.mobile.ine.MoatOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility methods use by M2MService
 */
public final class M2MServiceUtil {
	/** Class Name TAG */
	public static final String TAG = "inmarket." + M2MServiceUtil.class.getSimpleName();
	/** State if we should be in Init */
	public static boolean isInitActive = false;
	/** Class Name TAG for HPM */
	public static final String TAG_HPM = TAG + "-HPM";

	/**
	 * Registered with the Application at most once. A non-null value means registration already
	 * happened, so later calls to addActivityLifecycleCallback do nothing.
	 */
	private static ActivityLifecycleCallbacks activityLifecycleCallbacks = null;
	/**
	 * Private Constructor
	 */
	private M2MServiceUtil() {
	}

	/**
	 * validateIntentSignature.
	 *
	 * @param context the context
	 * @param intent  the intent
	 * @return the boolean
	 */
	public static boolean validateIntentSignature(
			final Context context,
			final Intent intent) {
		// Recomputes the HMAC over the uuid extra using the notification secret and compares it
		// with the hmac extra. An absent uuid extra is hashed as the text "null", as
		// addIntentSignature would also do. An absent hmac extra gives false, because the computed
		// digest is never null.
		final M2MSvcConfig config = M2MSvcConfig.instance(context);
		final String o_uuid = intent.getStringExtra("m2m.sign.uuid");
		final String hmac = intent.getStringExtra("m2m.sign.hmac");
		final String c_hmac = hash_hmac("HmacSHA1", o_uuid, config.getNotificationSecret());
		return c_hmac.equals(hmac);
	}

	/**
	 * addIntentSignature.
	 *
	 * @param context the context
	 * @param intent  the intent
	 */
	public static void addIntentSignature(
			final Context context,
			final Intent intent) {
		final M2MSvcConfig config = M2MSvcConfig.instance(context);
		// A fresh random UUID per intent gives each signature a distinct message.
		// validateIntentSignature reads both extras back under the same keys.
		final String o_uuid = UUID.randomUUID().toString();
		final String hmac = hash_hmac("HmacSHA1", o_uuid, config.getNotificationSecret());
		intent.putExtra("m2m.sign.uuid", o_uuid);
		intent.putExtra("m2m.sign.hmac", hmac);

	}

	/**
	 * Returns the lowercase hex digest, two characters per MAC byte (40 characters for HmacSHA1).
	 * If any step throws, it returns an empty string, for example on an unknown algorithm or a
	 * null key.
	 */
	private static String hash_hmac(
			final String algorithm,
			final String message,
			final String key) {
		String digest = "";
		try {
			final Mac mac = Mac.getInstance(algorithm);
			final SecretKeySpec secret_key = new SecretKeySpec(key.getBytes(), algorithm);
			mac.init(secret_key);
			byte[] raw_hmac;
			// A null message is hashed as the four bytes of "null", so signing and checking still
			// agree when the UUID is absent.
			if (null == message) {
				raw_hmac = mac.doFinal("null".getBytes());
			} else {
				raw_hmac = mac.doFinal(message.getBytes());
			}

			final StringBuilder sb = new StringBuilder(2 * raw_hmac.length);
			for (final byte raw : raw_hmac) {
				// Masking with 0xFF maps the signed byte to 0..255, so byte -1 becomes 255 and
				// prints "ff". A byte of 10 prints "a" and is padded below to "0a", which keeps
				// every byte at exactly two hex digits.
				final String hex = Integer.toHexString(raw & 0xFF);
				if (hex.length() == 1) {
					// could use a for loop, but we're only dealing with a single byte
					sb.append('0');
				}
				sb.append(hex);
			}
			digest = sb.toString();
		} catch (final Exception ex) {
			android.util.Log.v(TAG, "Exception [" + ex.getMessage() + "]", ex);
		}
		return digest;
	}

	/**
	 * onForeground.
	 *
	 * @param inContext the context
	 */
	public static void onForeground(
			final Context inContext) {
		// The context and lifecycle callbacks are set before the permission check, so they are in
		// place even when the method returns early for lack of location permission.
		State.singleton().setContext(inContext);
		addActivityLifecycleCallback();
		if (!M2MBeaconMonitor.checkLocationPermission()) {
			return;
		}
		if ("PROD".equalsIgnoreCase("QA")) {
			final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(State.singleton().getContext());
			final String m2mApiHost = sp.getString("m2m-api-host", "api.service.example");
			UiUtil.toast(inContext, "m2mUrl:https://" + m2mApiHost);
		}
		// The interstitial or deferred actions run before the foreground flag is set and init is
		// attempted. Init is called with false, so it only runs if the init interval has expired.
		maybeShowInterstitial(inContext);
		UiUtil.dismissNotification(inContext, LocalPushActionHandler.NOTIFICATION_ID);
		Log.v(TAG, "entering onForeground()");
		State.singleton().setForeground(inContext, true);
		_initialise(inContext, false);

	}

	private static void maybeShowInterstitial(
			final Context context) {
		// Does nothing while the web view is showing or preloading, so an engagement already on
		// screen or being prepared is not started a second time.
		final M2MWebView.State state = M2MWebView.getState();
		Log.v(TAG, "maybeShowInterstitial() - M2MWebView.state == " + state + ".");
		if ((state != M2MWebView.State.SHOWING) && (state != M2MWebView.State.PRELOADING)) {
			final JSONObject interstitial = State.singleton().getDecisionData().getInterstitialActionHandler();

			Log.v(TAG, "maybeShowInterstitial() - interstitial object from decision data: " + interstitial);

			// The interstitial runs only when State reports readiness and the stored handler JSON
			// has type display_interstitial, compared ignoring case. In every other case,
			// including not ready, the deferred action handlers run instead.
			if (State.singleton().isReadyForEngagement() && (interstitial.opt("type") != null) && interstitial.optString("type")
					.equalsIgnoreCase("display_interstitial")) {
				try {
					// The factory builds the handler from the JSON, and the cast relies on the
					// type check above having selected a display interstitial.
					final DisplayInterstitialActionHandler displayInterstitialActionHandler = (DisplayInterstitialActionHandler) ActionHandler.Type
							.factoryObject(interstitial);
					Log.v(TAG, "maybeShowInterstitial() - Attempting to launch interstitial page");
					final ActionHandlerContext ahContext = new ActionHandlerContext();
					ahContext.androidContext(context);
					ExecutorUtil.executeTask(displayInterstitialActionHandler.setContext(ahContext));

				} catch (final ActionHandlerFactoryException ahfe) {
					Log.w(TAG, "maybeShowInterstitial() - ActionHandlerFactoryException", ahfe);
				}
			} else {
				Log.v(TAG, "maybeShowInterstitial() - No interstitial page, instead executing the deferred actions");
				// executeDeferredActionHandlersSynchronous blocks until the handlers finish, so it
				// is wrapped in an executor task to keep the caller from waiting.
				ExecutorUtil.executeTask(new Runnable() {
					@Override
					public void run() {
						try {
							ExecutorUtil.executeDeferredActionHandlersSynchronous(context);
						} catch (final InterruptedException i) {
							Log.e(TAG,
									"maybeShowInterstitial() - InterruptedException waiting for \"deferred\" ActionHandler objects to execute.",
									i);
						}
					}
				});
			}
		} else {
			Log.v(TAG, "maybeShowInterstitial() - M2MWebView.state == " + state + ", so not going to try anything redundant");
		}
	}

	/**
	 * Prefers the advertising ID, lowercased and recorded as kind ANDROID_ADID. When none is
	 * available it falls back to the Settings ANDROID_ID and records kind ANDROID_ID. It calls the
	 * blocking advertising ID client, which is why newInitTask runs it in doInBackground.
	 */
	private static String determineUuid(
			final Context context) {
		String deviceUUID = getAdvertisingId(context);
		if (deviceUUID != null) {
			deviceUUID = deviceUUID.toLowerCase();
			State.singleton().setDeviceUuid("ANDROID_ADID", deviceUUID);
		} else {
			deviceUUID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			State.singleton().setDeviceUuid("ANDROID_ID", deviceUUID);
		}
		return deviceUUID;
	}

	/**
	 * Returns null in three cases: Play Services is unavailable, the client throws one of the
	 * three caught exceptions, or it returns no info. The limit-ad-tracking flag is stored only
	 * when info is returned.
	 */
	private static String getAdvertisingId(
			final Context context) {
		String advertisingId = null;
		final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		final int result = googleAPI.isGooglePlayServicesAvailable(context);
		if (result == ConnectionResult.SUCCESS) {
			try {
				final AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
				if (null != adInfo) {
					State.singleton().setLimitAdTracking(adInfo.isLimitAdTrackingEnabled());
					advertisingId = adInfo.getId();
				}
			} catch (final IOException e) {
			} catch (final GooglePlayServicesRepairableException e) {
			} catch (final GooglePlayServicesNotAvailableException e) {
			}
		}
		return advertisingId;
	}

	/**
	 * updateServiceState.
	 *
	 * @param context the context
	 */
	public static void updateServiceState(
			final Context context) {

		Log.v(TAG, "updateServiceState() - entered");

		// Refreshes the running services from current config. It returns early without location
		// permission, or before a first init has stored both the instance ID and the application
		// UUID.
		State.singleton().setContext(context);

		if (!M2MBeaconMonitor.checkLocationPermission()) {
			Log.v(TAG, "updateServiceState() - no location perm, so returning");
			return;
		}

		final M2MSvcConfig config = M2MSvcConfig.instance(context);

		// Both IDs come from config written during init. Until they exist there is nothing to
		// restore, so no service is started.
		if ((config.getInstanceId() == null) || (config.getApplicationUuid() == null)) {
			Log.v(TAG, "updateServiceState() - M2M never started, so returning");
			return;
		}

		addActivityLifecycleCallback();

		// Order of work: restore the push notification and web view preload, then set beacon
		// scanning, then start analytics if enabled, then start the location service.
		restorePushNotification();

		updateBeaconScanningState(context);
		final boolean moatEnabled = config.isMoatEnabled();
		Log.v(TAG, "updateServiceState() - moatEnabled? " + moatEnabled);
		if (moatEnabled) {
			final MoatOptions options = new MoatOptions();
			// Analytics logging is switched on for the sample app package name, compared ignoring
			// case.
			options.loggingEnabled = (context.getPackageName().equalsIgnoreCase("com.nortafen.sampleapp") || "PROD"
					.equalsIgnoreCase("QA"));
			MoatAnalytics.getInstance().start(options, (Application) context.getApplicationContext());
		}

		Log.v(TAG, "updateServiceState() - START LOCATION FIX SERVICE FROM UPDATE");
		LocationManager.startService(context.getApplicationContext());
	}

	/**
	 * updateBeaconScanningState.
	 *
	 * @param context
	 *        the context
	 */
	public static void updateBeaconScanningState(
			final Context context) {

		final M2MUtil util = new M2MUtil(context);
		final M2MSvcConfig config = M2MSvcConfig.instance();
		final State state = State.singleton();

		// Scanning is wanted when the app is in the foreground with foreground monitoring on, or
		// in the background with background monitoring on. It then also needs beacon opt-in and
		// verifyBluetooth returning Boolean.TRUE. For example, foreground with foreground
		// monitoring and opt-in on, but Bluetooth not TRUE, gives false, so the service is
		// stopped.
		boolean startBeaconScanning = (
				state.isForeground(context) && config.monitorInForeground()) || (state.isBackground(context) && config.monitorInBackground());

		// requires beacon opt in
		startBeaconScanning = config.getBeaconOptin() && startBeaconScanning;
		// requires bluetooth
		startBeaconScanning = util.verifyBluetooth() == Boolean.TRUE && startBeaconScanning;

		// The beacon service receives the application context before start or stop is called on
		// it.
		BeaconService.setContext(context.getApplicationContext());

		// Start or stop is requested on every refresh, whatever the current state; the log notes
		// the service may already be in that state.
		if (startBeaconScanning) {
			Log.v(TAG, "updateBeaconScanningState() - starting beacon scanning due to init flags (may already be on)");
			startIBeaconService(context.getApplicationContext());
		} else {
			Log.v(TAG, "updateBeaconScanningState() - stopping beacon scanning due to init flags (may already be off)");
			stopIBeaconService(context.getApplicationContext());
		}
	}

	/**
	 * Synchronized with a null check, so the callbacks register with the Application only once
	 * however many entry points call this. State must already hold a context, because the
	 * Application is taken from it.
	 */
	public synchronized static void addActivityLifecycleCallback() {
		if (activityLifecycleCallbacks == null) {
			final Application application = (Application) State.singleton().getContext().getApplicationContext();

			activityLifecycleCallbacks = new ActivityLifecycleCallbacks();

			application.registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
		}
	}

	/**
	 * restorePushNotification
	 */
	public static void restorePushNotification() {
		try {
			String prefix = "restorePushNotification() - ";

			// Re-posts the last local push silently when its stored handler JSON has a type. Then,
			// if engagement is ready or the web view state is still UNDEFINED, it creates the web
			// view on the main thread and preloads it once the first load finishes.
			final DecisionData decisionData = State.singleton().getDecisionData();
			final boolean lastLocalPush = (decisionData.getLastLocalPushHandler().opt("type") != null);
			Log.v(TAG, prefix + "lastLocalPushHandler.type != null? " + lastLocalPush);
			if (lastLocalPush) {
				final LocalPushActionHandler lastLocalHandler = (LocalPushActionHandler) ActionHandler.Type
						.factoryObject(decisionData.getLastLocalPushHandler());
				lastLocalHandler.setContext(new ActionHandlerContext(State.singleton().getContext()));
				lastLocalHandler.setSilent(true);
				ExecutorUtil.executeTask(lastLocalHandler);
			}

			final boolean engagementReady = M2MBeaconMonitor.isEngagementReady();
			Log.v(TAG, prefix + "engagementReady? " + engagementReady);

			final boolean webviewStateUndefined = (M2MWebView.getState() == M2MWebView.State.UNDEFINED);
			Log.v(TAG, prefix + "webviewStateUndefined? " + webviewStateUndefined);

			// trigger the webview preload when the engagement is ready or the webview has no state yet
			if ((engagementReady) || webviewStateUndefined) {
				Log.v(TAG, prefix + "obtaining an M2MWebView instance to trigger preloading");

				final Context context = State.singleton().getContext();

				// Android web views must be created and used on the main thread, so this work is
				// posted to the main looper.
				new Handler(Looper.getMainLooper()).post(() -> {
					M2MWebView webView = M2MWebView.instance(context);
					M2MWebViewClient client = webView.getWebViewClient();
					// The listener removes itself after its first loadFinished, so it triggers
					// preload once rather than on every later page load.
					client.addListener(new GenericM2MWebViewClientListener() {
						@Override
						public void loadFinished(
								final M2MWebView webView) {
							webView.preload();
							client.removeListener(this);
						}
					});

				});
			}
		} catch (final ActionHandlerFactoryException ahfe) {
			// If the factory cannot build the stored handler, the exception leaves the try block.
			// The preload step is then skipped as well as the re-post.
			Log.w(TAG, "ActionHandlerFactoryException", ahfe);
		}

	}

	/**
	 * handlePushMessage. Return true if the logic to retrieve the impression was
	 * executed
	 *
	 * @param intent the intent
	 */
	public static boolean handlePushMessage(
			final Intent intent) {
		// A message with a full impression runs its actions directly, and one with only
		// impression_id fetches the decision by ID. impression wins when both keys are present. An
		// absent or unparsable message, or any other failure, is logged and returns false.
		boolean result = false;
		final String message = intent.getStringExtra("message");
		try {
			final JSONObject messageJson = new JSONObject(message);

			if (messageJson.has("impression")) {

				final JSONObject impression = messageJson.getJSONObject("impression");
				Log.i(TAG_HPM, String.format("handlePushMessage() - entering with full impression: %s", impression.toString()));
				OkNetworkTask.handleActionsInJson(impression);
				result = true;
			} else if (messageJson.has("impression_id")) {
				final String impression_id = messageJson.getString("impression_id");
				Log.i(TAG_HPM, String.format("handlePushMessage() - entering with impression_id: %s", impression_id));
				final AdvertiserDecisionNetTask request = new AdvertiserDecisionNetTask();
				// Each flag is derived from State: true when a publisher link or publisher notify
				// title is set, and the advertiser flag mirrors isAdNotify.
				request.publisherLink = State.singleton().getPublisherLink() != null;
				request.publisherPush = State.singleton().getPublisherNotifyTitle() != null;
				request.advertiserPush = State.singleton().isAdNotify();
				request.impressionId = impression_id;
				ExecutorUtil.executeTask(request, 0);
				result = true;
			}
		} catch (final Throwable t) {
			Log.v(TAG_HPM, "exception " + t.getLocalizedMessage());
		}
		return result;
	}

	/**
	 * startIBeaconService.
	 *
	 * @param context
	 *        the context
	 */
	private static void startIBeaconService(
			final Context context) {
		BeaconServiceControl.start(context);
	}

	/**
	 * stopIBeaconService.
	 *
	 * @param context
	 *        the context
	 */
	public static void stopIBeaconService(
			final Context context) {
		BeaconServiceControl.stop(context);
	}

	/**
	 * isIBeaconServiceStarted.
	 *
	 * @return true if iBeacon Service is started
	 */
	private static boolean isIBeaconServiceStarted() {
		return BeaconServiceControl.isStarted();
	}

	/**
	 * Initialise the M2MService
	 *
	 * @param context
	 *        the context
	 */
	public static void initialise(
			final Context context,
			final boolean forceInitFlag) {
		// Runs _initialise on an executor task, so callers such as UI listeners do not wait on its
		// lock. Exceptions are logged rather than passed to the caller.
		ExecutorUtil.executeTask(new Runnable() {

			@Override
			public void run() {
				try {
					_initialise(context, forceInitFlag);
				} catch (final Exception ex) {
					Log.e(TAG, ex.getMessage(), ex);
				}
			}
		});
	}

	/**
	 * Initialise the M2MService
	 *
	 * @param context
	 * @param forceInitFlag
	 */
	private static synchronized void _initialise(
			final Context context,
			final boolean forceInitFlag) {
		// Init runs when forced or the interval has expired, and never while another init is in
		// flight; otherwise the existing state is just refreshed. Synchronized, so two callers
		// cannot both find no init active and both start one.
		final boolean expiredInitFlag = State.isInitIntervalExpired(context);
		String log = "_initialise(context,forceInitFlag:" + forceInitFlag + ") - ";
		boolean doit = (forceInitFlag || expiredInitFlag);
		addActivityLifecycleCallback();
		Log.v(TAG, log + "!isInitActive? " + Boolean.toString(!isInitActive) + ", expiredInit? " + expiredInitFlag);
		// For example, with forceInitFlag false, an expired interval and no init active, doInit
		// runs. A forced call while an init is active only refreshes state.
		if (doit && !isInitActive) {
			Log.d(TAG, log + "WILL INIT");
			Log.d(M2MServiceUtil.class.getCanonicalName(), "DO init, forceInitFlag " + forceInitFlag);
			doInit(context);
		} else {
			Log.v(TAG, log + "WILL NOT INIT");
			// The refresh path passes the application context, so services never keep an activity
			// context.
			updateServiceState(context.getApplicationContext());
		}
	}

	/**
	 * Works in two steps. doInBackground resolves the device ID off the main thread. onPostExecute
	 * then builds a PublisherInitNetTask from config values read at that moment, attaches the
	 * given listeners and queues it.
	 */
	private static AsyncTask<Void, Void, Void> newInitTask(
			final Context context,
			final OkNetworkTask.SuccessListener successListener,
			final OkNetworkTask.ErrorListener errorListener) {
		return new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(
					final Void... params) {
				Log.v(TAG, "doInit() - determining uuid");
				determineUuid(context);
				return null;
			}

			@Override
			protected void onPostExecute(
					final Void aVoid) {
				Log.v(TAG, "doInit() - got uuid, so executing publisher init");
				final M2MSvcConfig config = M2MSvcConfig.instance(context);
				final PublisherInitNetTask params = new PublisherInitNetTask(context);
				params.setSuccessListener(successListener);
				params.setErrorListener(errorListener);
				params.applicationUuid = config.getApplicationUuid();
				params.publisherUserId = config.getPublisherUserId();
				params.enablePushMessage = config.isOptedInForPush();
				params.demoModeOn = config.isDemoModeOn();
				params.geofencingEnabled = config.isOptedInForGeofencing();
				params.stopped = config.isStopped();
				ExecutorUtil.executeTask(params);
			}
		};
	}

	public static void doInit(
			final Context context) {
		// Overload for callers that need no success or error listener.
		doInit(context, null, null);
	}

	public static void doInit(
			final Context context,
			final OkNetworkTask.SuccessListener successListener,
			final OkNetworkTask.ErrorListener errorListener) {
		Log.v(TAG, "doInit() - entering");
		// The flag is set before the task starts, so a concurrent _initialise sees an init in
		// flight. Only postInit or postInitFailure clear it, so one of them must run when the init
		// ends, or _initialise will never start another.
		isInitActive = true;
		newInitTask(context, successListener, errorListener).execute();
	}

	public static void postInit(
			final Context context) {
		Log.PUB_INFO.i("inmarket.M2M",
				"M2MSDK " + M2MBeaconMonitor.getVersion() + " initialised with ApplicationUuid " + M2MSvcConfig.instance(context).getApplicationUuid());
		Log.v(TAG, "postInit() - entering");
		// Clears the in-flight flag before refreshing services, then tells listeners the service
		// has started.
		isInitActive = false;
		updateServiceState(context.getApplicationContext());
		State.singleton().getListenerManager().onStartM2MService();
	}

	/**
	 * Called after failed init, i.e. it handle other remaining work
	 *
	 * @param context
	 */
	public static void postInitFailure(
			final Context context) {
		Log.v(TAG, "postInitFailure() - entering");
		// Same cleanup as postInit, but listeners are not told that the service started.
		isInitActive = false;
		updateServiceState(context.getApplicationContext());
	}

	/**
	 * Start the M2M service, reporting missing Google Play Services or Bluetooth LE
	 *
	 * @param context the {@link Context} this M2M instance is running in
	 */
	public static void startM2MService(
			final Context context) {

		// Missing Play Services or Bluetooth LE is reported to listeners as an error but does not
		// abort the start. updateServiceState still runs and applies its own checks.
		State.singleton().setContext(context.getApplicationContext());
		addActivityLifecycleCallback();
		final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		final int result = googleAPI.isGooglePlayServicesAvailable(context);

		if (result != ConnectionResult.SUCCESS) {
			Log.w(TAG, "inMarket Mobile-to-Mortar unable to start any geofencing services because Google Play Services is not available.  Reason: \"" + googleAPI
					.getErrorString(result) + "\"");
			final M2MError err = new M2MError(M2MClientErrorCodes.M2M_ERROR_GOOGLE_PLAY_SERVICES_ERROR_CODE, M2MClientErrorCodes.ERR_GOOGLE_PLAY_SERVICES_UNAVAILABLE_MESSAGE);
			Log.PUB_INFO.i("inmarket.M2M", "Error:" + err.toJson().toString());
			State.singleton().getListenerManager().onError(err.toJson());
		}

		final M2MUtil util = new M2MUtil(context);
		// Anything other than Boolean.TRUE, such as FALSE or null, counts as Bluetooth LE being
		// unavailable.
		if (util.verifyBluetooth() != Boolean.TRUE) {
			final String msg =
					"inMarket Mobile-to-Mortar unable to start any iBeacon monitoring services because BluetoothLE is unavailable";
			Log.e(TAG, msg);
			final M2MError err = new M2MError(M2MClientErrorCodes.M2M_ERROR_BLE_UNAVAILABLE_ERROR_CODE, M2MClientErrorCodes.ERR_BLEUNAVAILABLE_MESSAGE);
			Log.PUB_INFO.i("inmarket.M2M", "Error:" + err.toJson().toString());
			State.singleton().getListenerManager().onError(err.toJson());
		}
		updateServiceState(context);
	}

	/**
	 * Send Device Log Entry
	 *
	 * @param context the {@link Context} this M2M instance is running in
	 * @param type    Log type String
	 * @param data    JSON String
	 */
	public static void sendDeviceLogEntry(
			final Context context,
			final String type,
			final String data) {
		// Flags default to 0.
		sendDeviceLogEntry(context, type, data, 0);
	}

	/**
	 * Send Device Log Entry
	 *
	 * @param context the {@link Context} this M2M instance is running in
	 * @param type    Log entry log type
	 * @param data    JSON String
	 * @param flags   log entry flags
	 */
	public static void sendDeviceLogEntry(
			final Context context,
			final String type,
			final String data,
			final int flags) {
		final M2MSvcConfig config = M2MSvcConfig.instance(context.getApplicationContext());

		Log.v(TAG, "sendDeviceLogEntry(context, type:\"" + type + "\", data:\"" + data + "\", flags:" + flags + ")");
		// An entry is sent only when debug logging is enabled and its type is in the configured
		// list. Other types are only logged verbosely, and nothing at all happens when debug
		// logging is off.
		if (config.isEnableDebugLog()) {
			if (config.getDeviceLogTypes().contains(type)) {
				final DeviceLogEntryNetTask req = new DeviceLogEntryNetTask();
				req.data = data;
				req.type = type;
				req.flags = flags;

				// The request runs on its own new thread rather than the executor, and anything it
				// throws is logged on that thread.
				new Thread() {
					@Override
					public void run() {
						try {
							req.run();
						} catch (final Throwable t) {
							Log.e(TAG, "sendDeviceLogEntry() - M2M Task Uncaught exception", t);
						}
					}
				}.start();
			} else {
				Log.v(TAG, "sendDeviceLogEntry() - Not sending sendDeviceLogEntry for " + type);
			}
		}
	}

	public static void getAvailableCheckinLocations() {
		final Context context = State.singleton().getContext();
		// The active-task check comes first, so a pending request is reported even when no context
		// is set. Otherwise the method waits for a location update within the config refresh
		// timeout, sends it, and hands the response data to onAvailableOpps.
		if (ExecutorUtil.isNetworkTaskActive(GetCheckInLocationNetTask.class)) {
			M2MError error = new M2MError(M2MClientErrorCodes.M2M_PENDING_CHECKIN_OPPS_ERROR_CODE, M2MClientErrorCodes.PENDING_CHECKIN_OPPS_ERROR_MESSAGE);
			Log.PUB_INFO.e("inmarket.M2M", "Error:" + error.toJson().toString());
			State.singleton().getListenerManager().onError(error.toJson());
		} else if (context != null) {
			final M2MSvcConfig config = M2MSvcConfig.instance(context.getApplicationContext());
			GetCheckInLocationNetTask getCheckInLocationNetTask = new GetCheckInLocationNetTask();
			LocationManager.singleton(context).getLocationUpdate(context.getApplicationContext(),
					config.getRefreshLocationTimeout(), location -> {
						getCheckInLocationNetTask.location = location;
						getCheckInLocationNetTask.setSuccessListener(
								new OkNetworkTask.SuccessListener() {
									@Override
									public void onSuccess() {

										JSONObject dataJson = new JSONObject();
										// A response with no data key reports the same -100 error
										// as one whose data is not an object, and onAvailableOpps
										// is not called.
										if (getCheckInLocationNetTask.responseJson.has("data")) {
											try {
												if (getCheckInLocationNetTask.responseJson.get("data") instanceof JSONObject) {
													JSONObject dataObject = (JSONObject) getCheckInLocationNetTask.responseJson.get("data");
													// Actions are stripped before the data is handed to
													// listeners. A non-object "data" value is reported
													// as improper JSON.
													dataObject.remove("actions");
													dataJson.put("data", dataObject);
												} else {
													throw new JSONException("data is not an object");
												}
											} catch (JSONException e) {
												M2MError error = new M2MError(-100,
														"M2M Server has responded with improper JSON");
												State.singleton().getListenerManager().onError(error.toJson());
												e.printStackTrace();
												return;
											}
											State.singleton().getListenerManager().onAvailableOpps(dataJson);
										} else {
											M2MError error = new M2MError(-100,
													"M2M Server has responded with improper JSON");
											Log.PUB_INFO.e("inmarket.M2M", "Error:" + error.toJson().toString());
											State.singleton().getListenerManager().onError(error.toJson());
										}
									}
								});
								getCheckInLocationNetTask.setErrorListener(
									new OkNetworkTask.ErrorListener() {
										@Override
										public void onError(
												final M2MError m2mError) {
											Log.PUB_INFO.e("inmarket.M2M", "Error:" + m2mError.toJson().toString());
											State.singleton().getListenerManager().onError(m2mError.toJson());
										}
									}
								);

								ExecutorUtil.executeTask(getCheckInLocationNetTask);
							});

		} else {
			M2MError error = new M2MError(M2MClientErrorCodes.M2M_NOT_INITIALIZED_ERROR_CODE, M2MClientErrorCodes.M2M_NOT_INITIALIZED_ERROR_MESSAGE);
			Log.PUB_INFO.e("inmarket.M2M", "Error:" + error.toJson().toString());
			State.singleton().getListenerManager().onError(error.toJson());
		}
	}

	public static void manualCheckin(final String placeId) {
		final Context context = State.singleton().getContext();
		// Config is only used in the final branch, where the context is known to be non-null.
		final M2MSvcConfig config = context == null ? null : M2MSvcConfig.instance(context.getApplicationContext());
		// Only one check-in may be active; a second call reports error -222. Without a context
		// the SDK is not initialised, which is reported as error -98.
		if (ExecutorUtil.isNetworkTaskActive(CheckInNetTask.class)) {
			M2MError error = new M2MError(M2MClientErrorCodes.M2M_PENDING_CHECKIN_ERROR_CODE, M2MClientErrorCodes.PENDING_CHECKIN_ERROR_MESSAGE);
			Log.PUB_INFO.e("inmarket.M2M", "Error:" + error.toJson().toString());
			State.singleton().getListenerManager().onError(error.toJson());
		} else if (context == null) {
			M2MError error = new M2MError(M2MClientErrorCodes.M2M_NOT_INITIALIZED_ERROR_CODE, M2MClientErrorCodes.M2M_NOT_INITIALIZED_ERROR_MESSAGE);
			Log.PUB_INFO.e("inmarket.M2M", "Error:" + error.toJson().toString());
			State.singleton().getListenerManager().onError(error.toJson());
		} else {
			// The location and place ID are attached once the location update arrives, and only
			// then is the task queued.
			CheckInNetTask checkInNetTask = new CheckInNetTask();
			LocationManager.singleton(context)
					.getLocationUpdate(context.getApplicationContext(), config.getRefreshLocationTimeout(), location -> {
						checkInNetTask.location = location;
						checkInNetTask.placeId = placeId;
						checkInNetTask.setSuccessListener(() -> {
							// A negative status result is turned into a listener error carrying
							// the server message, even though the request itself completed.
							if (checkInNetTask.status.result < 0) {
								M2MError m2mError = new M2MError(checkInNetTask.status.result, checkInNetTask.status.message);
								Log.PUB_INFO.e("inmarket.M2M", "Error:" + m2mError.toJson().toString());
								State.singleton().getListenerManager().onError(m2mError.toJson());
							} else {
								JSONObject data = checkInNetTask.responseJson.optJSONObject("data");
								if (data != null && data.has("actions")) {
									JSONArray actions = data.optJSONArray("actions");
									if (actions != null) {
										boolean isAdAvailable = false;
										int size = actions.length();
										// Stops at the first queue_interstitial action that has an
										// ads array, and engagementNotAvailable fires unless that
										// array is non-empty. For example,
										// [{type:local_push},{type:queue_interstitial,ads:[]}]
										// stops at index 1 with no ads, so it fires. It also fires
										// when no action matches, but not when data or actions are
										// absent.
										for (int i = 0; i < size; i++) {
											JSONObject qInterstitial = actions.optJSONObject(i);
											if (qInterstitial != null) {
												String type = qInterstitial.optString("type");
												if (type != null && type.equalsIgnoreCase("queue_interstitial")) {
													JSONArray ads = qInterstitial.optJSONArray("ads");
													if (ads != null) {
														if (ads.length() > 0) {
															isAdAvailable = true;
														}
														break;
													}
												}
											}
										}
										if (!isAdAvailable) {
											State.singleton().getListenerManager().engagementNotAvailable();
										}
									}
								}
							}
						});
						// Network errors go to listeners unchanged, under a check-in specific log
						// line.
						checkInNetTask.setErrorListener(m2mError -> {
							JSONObject json = m2mError.toJson();
							Log.PUB_INFO.e("inmarket.M2M", "onError For Checkin:" + m2mError.toJson().toString());
							State.singleton().getListenerManager().onError(json);
						});
						ExecutorUtil.executeTask(checkInNetTask);
					});
		}
	}

	public static void notifyAMIBeacon(final JSONObject payload) {

		// Listeners receive onDetection on the main thread, whatever thread the caller is on.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Log.d("inmarket.M2M", "Notifying delegate of beacon!");
				State.singleton().getListenerManager().onDetection(payload);
			}
		});
	}
	/**
	 * Holds the dialog returned by show(), so the item click listener can dismiss it.
	 */
	private static AlertDialog qaApiHostDialog = null;
	/**
	 * With an Activity context, shows a dialog for picking the API host stored under m2m-api-host.
	 * Any other context just runs a normal, unforced init.
	 */
	public static void setupForQa(Context pContext) {
		final Context context = pContext;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(pContext);

		if (pContext instanceof Activity) {

			AlertDialog.Builder myDialog = new AlertDialog.Builder(context);

			ArrayList<String> m2mUrls = new ArrayList<String>();

			m2mUrls = IoUtil.loadUrlArray(context);

			// The built-in list of nine hosts is used only when no saved list is loaded.
			if (m2mUrls.size() == 0) {
				String[] m2mUrl = new String[]{"qa.service.example", "dev.service.example", "api.service.example", "dev1.service.example", "dev2.service.example", "dev3.service.example", "dev4.service.example", "dev5.service.example", "dev6.service.example"};
				m2mUrls = new ArrayList<String>(Arrays.asList(m2mUrl));
			}
			// A final alias lets the listeners below change the same list that the adapter shows.
			final ArrayList<String> finalM2mUrls = m2mUrls;
			TextView textView = new TextView(context);
			final String m2mUrl = sp.getString("m2m-api-host", "api.service.example");
			textView.setText("m2m-url:https://" + m2mUrl);
			EditText editText = new EditText(context);
			ListView listview = new ListView(context);

			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);

			layout.addView(textView);

			layout.addView(editText);

			layout.addView(listview);

			myDialog.setView(layout);

			final ArrayAdapter<String> modeAdapter =
					new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
							android.R.id.text1, m2mUrls);
			listview.setAdapter(modeAdapter);

			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					// commit writes the chosen host synchronously, so it is stored before the
					// forced init below reads it.
					String value = finalM2mUrls.get(position);

					SharedPreferences.Editor editor = sp.edit();
					editor.putString("m2m-api-host", value);
					editor.commit();
					qaApiHostDialog.dismiss();
					UiUtil.toast(context, "m2mUrl:https://" + value);
					// A forced init makes the new host take effect at once instead of waiting for
					// the init interval.
					initialise(context, true);
				}
			});

			listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
											   int position, long id) {
					// Only entries at index 8 and above can be removed, so the first eight stay.
					// For example, long-pressing index 9 removes it and saves the shorter list,
					// while index 3 returns false.
					if (position > 7) {
						finalM2mUrls.remove(position);
						modeAdapter.notifyDataSetChanged();
						IoUtil.saveUrlArray(context, finalM2mUrls);
						return true;
					} else {
						return false;
					}
				}
			});

			editText.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {
					finalM2mUrls.add(s.toString());
					IoUtil.saveUrlArray(context, finalM2mUrls);
					initialise(context, false);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
											  int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
										  int before, int count) {
				}
			});

			myDialog.setNegativeButton("cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			qaApiHostDialog = myDialog.show();
		} else {
			initialise(context, false);
			Log.d(TAG, "Not an Activity Context ");
		}
	}

	/**
	 * Only warns and changes nothing. An app targeting API 26 (O) or later with no notification
	 * channel ID gets a log message.
	 */
	public static void validateConfig(Context context) {
		M2MSvcConfig config = M2MSvcConfig.instance(context);

		if (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O) {
			if (config.getNotificationChannelId() == null) {

				Log.PUB_INFO.w(TAG, "M2MBeaconMonitor.setNotificationChannelId() must be called when targeting Android O and greater, in order to receive notifications on Android O devices");
			}
		}
	}
}
