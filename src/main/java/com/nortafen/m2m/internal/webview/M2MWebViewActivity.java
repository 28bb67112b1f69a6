/*
 * Hosts the shared M2MWebView in a transparent, portrait-only activity and moves it through setup,
 * preload, show and unload. launch starts the activity on the main thread from the activity
 * recorded in State. onCreate re-parents the shared view into a fresh layout. onStart registers
 * the client listener and advances the view according to its state, and onStop unregisters it.
 * Client callbacks chain preload into prepareToShow, forward beacon ranging results to the page's
 * JavaScript, and end in andFin, which unloads, notifies listeners, destroys the shared view and
 * finishes.
 */
package com.nortafen.m2m.internal.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.nortafen.m2m.R;
import com.nortafen.m2m.internal.AndroidBug5497WorkAround;
import com.nortafen.m2m.internal.BeaconServiceControl;
import com.nortafen.m2m.internal.M2MServiceUtil;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.IBeacon;
import com.nortafen.m2m.internal.data.M2MError;
import com.nortafen.m2m.internal.data.M2mConstants;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.network.Json;
import com.nortafen.m2m.internal.util.ExecutorUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Primary activity for the HTML UI to take place in
 *
 */
@SuppressLint("NewApi")
public class M2MWebViewActivity extends Activity {

	/**
	 * Both ids start at -1 to mean "not set yet". onCreate fills them from R.anim only while
	 * slideUpId is still -1, so values assigned before the first creation are kept.
	 */
	public static int slideUpId = -1;
	public static int slideDownId = -1;

	/**
	 * Built from the simple class name, so it reads "M2MWebViewActivityrange".
	 */
	public static final String RANGE = M2MWebViewActivity.class.getSimpleName() + "range";
	private static final String TAG = "inmarket." + M2MWebViewActivity.class.getSimpleName();

	/**
	 * Static, so it is shared by every instance. It is false from onStart until onStop, and the
	 * delayed unload scheduled in onDestroy checks it so that it does not unload a view another
	 * instance is now showing.
	 */
	private static boolean hidden = true;
	private M2MWebView webView;
	
	/**
	 * Static slot holding the ranging listener of whichever instance last asked for beacons. It is
	 * filled in rangeBeacons and cleared in onDestroy only while it still points at that
	 * instance's own listener, so a newer instance's registration survives.
	 */
	public static RangingListener rangingListener;
	
	public RangingListener _rangingListener = new RangingListener() {
		
		/**
		 * This method will be called every time the beacon service has finished a beacon scan
		 * 
		 * It builds a result object holding the found beacons and the location, and passes it
		 * to the javascript rangingResults() callback.
		 * If the range start/end times are set in the state they are added as well.
		 * If no beacons are detected then the location, start time and end time are still 
		 * sent with an empty array for the index of 'beacons'
		 * 
		 */
		@Override
		public void onRanged(final Location loc, List<IBeacon> beacons) {
			
			JSONObject results = new JSONObject();
			
			try {
				JSONArray beaconsJson = new JSONArray();
				
				for(IBeacon beacon : beacons) {
					JSONObject beaconJson = new JSONObject();
					beaconJson.put("uuid", beacon.getProximityUuid());
					beaconJson.put("major", beacon.getMajor());
					beaconJson.put("minor", beacon.getMinor());
					beaconJson.put("mac", beacon.getMacAddress());
					beaconJson.put("signal", beacon.getRssi());
					beaconJson.put("tx", beacon.getTxPower());
					beaconJson.put("count", beacon.getCount());

					beaconsJson.put(beaconJson);
				}

				results.put("beacons", beaconsJson);
				results.put("location", Json.locationNew(loc));

				// Only positive times are added, so a time of 0 counts as unset and its key is
				// left out. Values are milliseconds divided by 1000 and sent as strings.
				if(State.singleton().getRangeStartTime() > 0) {
					// in seconds
					results.put("range_start_time", String.valueOf((State.singleton().getRangeStartTime() / 1000)));
				}
				
				if(State.singleton().getRangeEndTime() > 0) {
					results.put("range_end_time", String.valueOf((State.singleton().getRangeEndTime() / 1000)));
				}
				
				Log.PUB_INFO.i("inmarket.M2M", "RangingListener - Found " + beacons + "in the naked ranging window");
				// The JSON is spliced in as a JavaScript object literal, for example
				// rangingResults({"beacons":[],"location":{...}}). If a JSONException occurs, this
				// call is skipped and the page receives nothing for that scan.
				M2MWebViewActivity.this.webView.javascriptWrapper("rangingResults(" + results.toString() + ")");
			}
			catch (JSONException e) {
				Log.w(TAG, "JSONException", e);
			}
		}
	};
	
	public interface RangingListener {
		public void onRanged(Location location, List<IBeacon> beacons);
	}

	/**
	 * Callable from any thread because the work is posted to the main looper. The intent is
	 * limited to this package, tagged with the interstitial action and signed. It is started from
	 * State's current activity rather than from the given context, and if no activity is recorded
	 * it is only logged and dropped.
	 */
	public static void launch(final Context context) {
		Handler h = new Handler(Looper.getMainLooper());
		h.post(new Runnable() {
			public void run() {
				Intent intent = new Intent(context, M2MWebViewActivity.class);
				intent.setPackage(context.getPackageName());
				intent.setAction(M2mConstants.ACTION_DISPLAY_INTERSTITIAL);
				M2MServiceUtil.addIntentSignature(context, intent);

				if (State.singleton().getCurrentActivity() != null) {
					Log.PUB_INFO.i("inmarket.M2M", "launch() - Launch M2M Activity");
					State.singleton().getCurrentActivity().startActivity(intent);
				}
				else {
					Log.PUB_INFO.i("inmarket.M2M", "launch().handler - No activity to launch m2m activity with");
				}
			}
		});
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A ColorDrawable of 0 is fully transparent. Together with the transparent layout and web
		// view, this lets the activity underneath stay visible.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));

		// Pin to portrait mode
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		if (slideUpId == -1) {
			slideUpId = R.anim.slide_up;
			slideDownId = R.anim.slide_down;
		}

		Log.d(TAG, "onCreate() - M2MWebViewActivity:Setting up the webView");
		// The instance is shared and may still sit in an earlier activity's layout. A view can
		// have only one parent, so without the removal below addView would throw
		// IllegalStateException.
		this.webView = M2MWebView.instance(this);
		Log.d(TAG, "onCreate() - m2mWebView.state = " + M2MWebView.getState());
		this.webView.setVisibility(View.VISIBLE);

		if (this.webView.getParent() != null) {
			ViewGroup webViewParent = (ViewGroup) this.webView.getParent ();
			webViewParent.removeView (this.webView);
		}
		
		LinearLayout pageLayout = new LinearLayout(this);
 		pageLayout.setOrientation(LinearLayout.VERTICAL);
 		LinearLayout.LayoutParams mainLayoutParams = new LinearLayout.LayoutParams(
 				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
 		pageLayout.setLayoutParams(mainLayoutParams);
 		pageLayout.setBackgroundColor(Color.TRANSPARENT);
 		pageLayout.addView(this.webView);

		// requestWindowFeature must run before setContentView, otherwise Android throws an
		// AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(pageLayout);
		this.webView.requestLayout();

		// 	Setup/prep/prepare all listeners
		this.webView.prepare(webViewClientListener);		

		this.webView.setBackgroundColor(Color.TRANSPARENT);

		M2MSvcConfig config = M2MSvcConfig.instance(this);
		// setWebContentsDebuggingEnabled exists only from API 19, and whether debugging is on
		// comes from M2MSvcConfig.
		if (Build.VERSION.SDK_INT >= 19) {
			M2MWebView.setWebContentsDebuggingEnabled(config.isWebviewDebugging());
		}
	}

	@Override
	public void onDestroy() {
		// Only a view still in the SHOWING state gets a delayed unload. When the delay ends, it
		// unloads only if hidden is still true, meaning no instance has started since.
		if (M2MWebView.getState() == M2MWebView.State.SHOWING) {
			//this is 2 minutes
			Handler h = new Handler(Looper.getMainLooper());
			h.postDelayed(new Runnable() {
				public void run() {
					try { if (M2MWebViewActivity.this.hidden) { M2MWebViewActivity.this.webView.unload(); } }
					catch (Throwable t) { Log.v(TAG, "onDestroy() - Exception" + t.getMessage(), t); }
				}
			}, 60 * 1000 * 2);
		}
		// Ranging results that arrive later have no page of this activity to go to.
		if (rangingListener == _rangingListener) {
			rangingListener = null;
		}
		super.onDestroy();
	}

	/**
	 * The back button should remove any interstitial popups currently
	 * present in the webview.
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// The default back handling closes the activity. andFin then also unloads the page, runs
		// deferred handlers, reports the dismissal and destroys the shared view.
		super.onBackPressed();

		Log.v(TAG, "onBackPressed() - dismissing activity");
		andFin();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Each time the activity becomes visible, the last local push handler is reset to an empty
		// JSON object.
		State.singleton().getDecisionData().setLastLocalPushHandler(new JSONObject());

		AndroidBug5497WorkAround.assistActivity(this);

		hidden = false;
		// The listener is added on every start and removed in onStop, so client callbacks reach
		// only a started activity.
		this.webView.getWebViewClient().addListener(webViewClientListener);
		Log.v(TAG, "onStart() - M2M Webview State " + M2MWebView.getState().name());
		Log.PUB_INFO.i("inmarket.M2M", "onStart() - Webview State " + M2MWebView.getState().name());
		
		// PRELOADCOMPLETE shows at once. SETUPCOMPLETE starts preload, and its completion arrives
		// in preloadCompleted, which then shows. In any other state nothing happens here, and the
		// listener callbacks (loadFinished, preloadCompleted) drive progress.
		if (M2MWebView.getState() == M2MWebView.State.PRELOADCOMPLETE) {
			Log.PUB_INFO.i("inmarket.M2M", "Showing Engagement");
			State.singleton().getListenerManager().engagementShowing();
			this.webView.prepareToShow();
		} else if (M2MWebView.getState() == M2MWebView.State.SETUPCOMPLETE) {
			this.webView.preload(); 
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		hidden = true;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		Log.v(TAG, "onStop() - M2M Activity, webview State " + M2MWebView.getState().name());
		this.webView.getWebViewClient().removeListener(webViewClientListener);
	}

	/**
	 * Callbacks form a chain: loadFinished calls preload, preloadCompleted calls prepareToShow and
	 * reports engagementShowing, show calls the page's show(), and removeM2MWebViewActivity ends
	 * in andFin.
	 */
	private M2MWebViewClientListener webViewClientListener = new M2MWebViewClientListener() {
		
		public void onPageLoadFinished(M2MWebView view) {
			Log.v(TAG, "Call onPageLoadFinished");
		}
		
		public void loadFinished(M2MWebView view) {
			// Call preload now that page should be loaded
			Log.v(TAG, "client - Call preload from M2MWebViewActivity");
			Log.PUB_INFO.i("inmarket.M2M", "WebView Will Preload");
			view.preload();			
		}
		
		public void preloadCompleted(M2MWebView view) {
			// Prepare to show and display engagement
			Log.v(TAG, "preloadCompleted() - Call preloadComplete from " + getClass().getSimpleName());
			view.prepareToShow();
			Log.PUB_INFO.i("inmarket.M2M", "Showing Engagement");
			State.singleton().getListenerManager().engagementShowing();
		}
		
		public void show(M2MWebView view) {
			// Call on show javascript callback
			view.javascriptWrapper("show()");
		}
		
		public void beginUnload(M2MWebView view) {
			view.unload();
		}
		
		public void removeM2MWebViewActivity(M2MWebView view) {
			andFin();	
		}
		
		public void fireIntent(M2MWebView webView, Intent intent) {
			Log.v(TAG, "fireIntent() - M2M Activity firing intent " + intent.toString());

			try {
				startActivity(intent);
				
				// Dismissal happens only after startActivity returned normally. If it throws, the
				// exception is logged and the activity stays open.
				if (intent.getBooleanExtra("dismiss_on_success", false)) {
					Log.v(TAG, "fireIntent() - Boolean extra, unload");
					andFin();
				}
			} catch ( Exception e ) {
				Log.e(TAG, "fireIntent() - Exception: " + e.getMessage(), e);
			}
		}
		
		public void willSendRequestWithUrl(M2MWebView view, String url) { 
			Log.v(TAG, "willSendRequestWithUrl() - M2M Activity will send request");
			// quote() escapes the url as a javascript string literal
			view.javascriptWrapper("willSendRequestWithURL(" + JSONObject.quote(url) + ")");	
		}

		public void showPendingAd(M2MWebView view) {
			Log.v(TAG, "showPendingAd() - Show pending ad");
			view.prepareToShow();
			Log.PUB_INFO.i("inmarket.M2M", "Showing Engagement");
			State.singleton().getListenerManager().engagementShowing();
		}

		@Override
		public void rangeBeacons(M2MWebView view) {
			// This instance's listener is registered before ranging starts, so results from this
			// scan come back to this page.
			rangingListener = _rangingListener;
			BeaconServiceControl.doNakedRanging(M2MWebViewActivity.this);
		}

		@Override
		public void onError(M2MError error, M2MWebView view) {
			Log.PUB_INFO.i("inmarket.M2M", "onError() - Error:" + error.toJson().toString());
		}
	};

	public void andFin() {
		Log.v(TAG, "andFin() - M2M activity done, webview state " + M2MWebView.getState().name());

		// Unload comes first. Deferred action handlers then run on a background task, so they may
		// still be running after finish. Listeners are told of the dismissal, and only then is the
		// shared view destroyed.
		this.webViewClientListener.beginUnload(webView);

		Runnable runnable = new Runnable() {

			public void run() {
				try {
					ExecutorUtil.executeDeferredActionHandlersSynchronous(M2MWebViewActivity.this);
				}
				catch (InterruptedException e) {
					// An interrupt is only logged; the dismissal below goes ahead regardless.
					Log.e(TAG, "InterruptedException waiting for \"dismissed\" ActionHandler objects to execute.", e);
				}
			}
		};
		
		ExecutorUtil.executeTask(runnable);
		
		Log.v(TAG, "andFin() - Removing Engagement");
		Log.PUB_INFO.i("inmarket.M2M", "Removing Engagement");
		State.singleton().getListenerManager().engagementDismissed();

		// This comes after beginUnload and the notifications, which still use webView.
		M2MWebView.destroyInstance();
		finish();
	}
	
	/**
	 * Uses the physical horizontal xdpi over DENSITY_DEFAULT (160) instead of the logical density,
	 * rounded to the nearest pixel. For example, 10 dp on a screen with 320 xdpi gives round(10 *
	 * 2.0) = 20 px.
	 */
	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));       
		return px;
	}
}
