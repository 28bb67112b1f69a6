package com.nortafen.m2m.internal.webview;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.nortafen.m2m.internal.data.M2MError;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.util.ConnectivityMonitor;
import com.moat.analytics.mobile.ine.MoatFactory;
import com.moat.analytics.mobile.ine.WebAdTracker;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A single shared instance, built by instance() and released by destroyInstance(). The state and
 * the preload flag are static, so they belong to whichever instance exists.
 */
public class M2MWebView extends WebView {
	private static String TAG = "inmarket." + M2MWebView.class.getSimpleName();

	/**
	 * The lifecycle states the web view can be in.
	 * <p/>
	 * The WebView starts in the UNDEFINED state.
	 * <p/>
	 */
	public enum State {
		INITIALIZING, SETUPCOMPLETE, PRELOADING, PRELOADCOMPLETE, READYTOSHOW, SHOWING, CLEAN, FAILURE, UNDEFINED
	}

	private static boolean didPreload = false;
	private static M2MWebView webView;
	private static State state = State.UNDEFINED;

	public String payload = null;

	private Context wContext;
	private boolean retryLoadingInterstitialUrl = false;
	private M2MWebViewClientListener cListener = null;
	private M2MWebViewClient webViewClient;
	private WebAdTracker webAdTracker;

	/**
	 * Every connectivity broadcast, a lost connection included, re-runs prepare() with the last
	 * non-null listener. prepare() adds no listener when that is null.
	 */
	private ConnectivityMonitor connectivityMonitor = new ConnectivityMonitor() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			prepare(cListener);
		}
	};

	private M2MWebView(final Context context) {
		super(context);
		wContext = context;
		// Page scripts reach M2MJsInterface through the global name M2MWebView.
		addJavascriptInterface(new M2MJsInterface(this),"M2MWebView");
		// Registered on the application, not on an activity that may end first; destroyInstance()
		// unregisters it.
		context.getApplicationContext().registerReceiver(connectivityMonitor, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * Set a new WebView state.
	 *
	 * @param newState the state to move to
	 */
	public static void setState(final State newState) {
		// Setting the current state again does nothing. Clearing didPreload on SETUPCOMPLETE lets
		// preload() run again.
		if (state != newState) {
			Log.v(TAG, "setState from " + state + " to " + newState);
			state = newState;

			if (state == State.SETUPCOMPLETE) {
				//	Setup complete, so clear this.didPreload.
				didPreload = false;
			}
		}
	}

	/**
	 * @return WebView's state
	 */
	public static State getState() {
		return state;
	}

	/**
	 * <p>
	 * Initializes the web view if it has not been ever initialized. Subsequent
	 * calls return cached instance. The instance is stored in static field so
	 * that it won't be cleaned while view is not needed.
	 *
	 * @param context
	 *            activity context
	 * @return initialized web view
	 */

	public static synchronized M2MWebView instance(final Context context) {
		// Synchronized, so concurrent first calls create one view. The first caller's context is
		// kept for the view's lifetime, and later contexts are ignored.
		if (webView == null) {
			final M2MWebView m2mWebView = new M2MWebView(context);

			// prepare() loads the ad URL only in UNDEFINED or CLEAN, so a new view can load even
			// if a destroyed one left another state.
			setState(State.UNDEFINED);
			/**
			 * A webAdTracker instance is needed to track the Moat metrics
			 */

			webView = m2mWebView;

			m2mWebView.setVisibility(View.GONE);
			m2mWebView.setBackgroundColor(0x00000000);
			m2mWebView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			// Pages may open windows; onCreateWindow below supplies them.
			m2mWebView.getSettings()
					.setJavaScriptCanOpenWindowsAutomatically(true);
			m2mWebView.getSettings().setJavaScriptEnabled(true);
			m2mWebView.getSettings().setDomStorageEnabled(true);
			m2mWebView.setWebChromeClient(new WebChromeClient() {

				private String TAG = "inmarket.M2MWebChromeClient";

				@Override
				public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
					Log.d(TAG, "instance().webclient - console: " + consoleMessage.message()
							+ " -- From line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId());
					// Returning true marks the message as handled.
					return true;
				}

				@Override
				public void onProgressChanged(final WebView view, final int newProgress) {
					Log.d(TAG, "instance().webclient - url " + view.getUrl() + ", current progress: " +newProgress + "%");
				}

				@Override
				public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
					Log.d(TAG, "instance().webclient - spawning new webview");
					WebView webView = new WebView(context);
					// The new window is a child WebView inside this one. Handing it to the
					// transport and sending the message completes the creation, and returning true
					// tells WebView a window was made.
					view.addView(webView);

					WebViewTransport transport = (WebViewTransport) resultMsg.obj;
					transport.setWebView(webView);
					resultMsg.sendToTarget();
					return true;
				}

			});
			final M2MWebViewClient webViewClient = new M2MWebViewClient(
					m2mWebView);
			m2mWebView.setWebViewClient(webViewClient);

			//	Auto-get the payload.
			m2mWebView.payload = com.nortafen.m2m.internal.State.singleton().getDecisionData().getCompleteActionPayLoad();

			final WindowManager wm = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			final Display display = wm.getDefaultDisplay();
			final Point size = new Point();
			display.getSize(size);
			final int dimX = size.x;
			final int dimY = size.y;

			Log.v(TAG, String.format(
					"instance() - using dimensions: %d, %d", dimX, dimY));

			// Sizes the view to the display by hand, because while GONE it gets no size from a
			// parent layout.
			m2mWebView.layout(0, 0, dimX, dimY);
			// The tracker exists only when Moat is enabled, and startTracking() and stopTracking()
			// check the setting again.
			if (M2MSvcConfig.instance(context).isMoatEnabled()) {
				MoatFactory factory = MoatFactory.create();
				m2mWebView.webAdTracker = factory.createWebAdTracker(m2mWebView);
			}

			Log.v(TAG,"instance() - returning a new M2MWebView " + m2mWebView + " for impression ");
		}

		return webView;

	}

	/**
	 * Stops tracking, unregisters the receiver from the application context it was registered on
	 * and destroys the view. It then builds and prepares a new instance at once, so an instance
	 * exists again afterwards. The nested instance() call re-enters the same class lock.
	 */
	public static synchronized void destroyInstance() {
		if (webView != null) {
			if (webView.webAdTracker != null) {
				webView.webAdTracker.stopTracking();
			}
			webView.getContext().getApplicationContext().unregisterReceiver(webView.connectivityMonitor);
			webView.destroy();
			webView = null;

			instance(com.nortafen.m2m.internal.State.singleton().getContext()).prepare(null);
		}
	}

	public static synchronized void startTracking() {
		if (webView != null
				&& webView.webAdTracker != null
				&& M2MSvcConfig.instance(webView.getContext()).isMoatEnabled()) {
			webView.webAdTracker.startTracking();
		}
	}

	public static synchronized void stopTracking() {
		if (webView != null
				&& webView.webAdTracker != null
				&& M2MSvcConfig.instance(webView.getContext()).isMoatEnabled()) {
			webView.webAdTracker.stopTracking();
		}
	}

	public void setWebViewClient(final M2MWebViewClient client) {
		webViewClient = client;
		super.setWebViewClient(client);
	}

	@Override
	public M2MWebViewClient getWebViewClient() {
		return webViewClient;
	}

	/**
	 * @return the Decision Server payload
	 */
	public String getPayload() {
		return payload;
	}

	/**
	 * Puts JS function into javascript pseudoprotocol and loads it.
	 *
	 * @param function
	 *            Name of the called JS function with arguments (if any).
	 */

	public void javascriptWrapper(final String function) {
		Log.d(TAG, "javascriptWrapper(" + function + ")");
		// The argument is inserted unchanged as JavaScript source and runs in the current page.
		loadUrl("javascript:" + function);
	}

	/**
	 * Tries to load the ad url into the webView. If the
	 * webView is already {@link M2MWebView.State#SETUPCOMPLETE}, then the webView client
	 * is told to use its load finished listener.
	 * <p/>
	 * TODO: The retryLoadingInterstitialUrl and synchronized references are
	 * messy, so we need to fix all that someday.
	 *
	 * @param wListener listener to add to the webView client, may be null
	 */
	public void prepare(M2MWebViewClientListener wListener) {

		didPreload = false;

		if (wListener != null) {
			webViewClient.addListener(wListener);
			cListener = wListener;
		}

		// When not connected the state is unchanged, and the connectivity receiver calls prepare()
		// again on the next broadcast.
		synchronized (this) {
			if (ConnectivityMonitor.isConnected(getContext())) {
				if ((state == State.UNDEFINED || state == State.CLEAN)
						&& wContext != null) {
					final M2MSvcConfig mConfig = M2MSvcConfig.instance(wContext);
					if (mConfig != null) {
						Log.v(TAG, String.format(
								"prepare() - loading ad url %s",
								mConfig.getAdUrl()));
						loadUrl(mConfig.getAdUrl());
					} else {
						Log.v(TAG, "prepare() - mConfig is null, so NOT loading ad url");
					}
				} else if (state == State.SETUPCOMPLETE) {
					Log.v(TAG,
							"prepare() - webview state is SETUPCOMPLETE, so calling webViewClient.useLoadFinishedListener()");
					webViewClient.useLoadFinishedListener();
				} else {
					Log.v(TAG, String
							.format("prepare() - not trying to loadAdUrl given state=%s and wContext=%s",
									state, wContext));
				}
			} else {
				Log.v(TAG, "prepare() - we are not connected");
				retryLoadingInterstitialUrl = true;
			}
		}
	}

	/**
	 * Unless a preload was already done or the webView is preloading, preloaded
	 * or showing, we notify the webView to preload the ad.
	 * <p/>
	 * Does {@link #javascriptWrapper}
	 */
	public void preload() {
		// didPreload blocks repeats until prepare() or setState(SETUPCOMPLETE) clears it.
		if( !didPreload && state != State.SHOWING && state != State.PRELOADING && state != State.PRELOADCOMPLETE ) {
			didPreload = true;

			if (payload == null) {
				Log.v(TAG,
						String.format("preload() - this.payload was null, so getting complete action payload"));
				payload = com.nortafen.m2m.internal.State.singleton().getDecisionData().getCompleteActionPayLoad();
			}

			if (payload != null) {
				Log.v(TAG,
						String.format("preload() - setting state to PRELOADING and calling javascriptWrapper preload"));
				setState(State.PRELOADING);
				// The payload becomes the argument's source text, so it must be a JavaScript
				// expression such as JSON text. The state is already PRELOADING when the script
				// runs.
				javascriptWrapper("preload(" + payload + ")");
			} else {
				Log.v(TAG,
						String.format("preload() - this.payload still null, so doing nothing"));
			}
		}
		else {
			Log.v(TAG,
					String.format("preload() - not preloading, given that didPreload=%s and state=%s",
							didPreload, state));
		}
	}

	/**
	 * Unloads the webView if it is {@link M2MWebView.State#PRELOADCOMPLETE}, or
	 * {@link M2MWebView.State#SHOWING} with a non-null onComplete; otherwise runs
	 * onComplete right away.
	 *
	 * @param onComplete run once the reset is done, may be null
	 */
	public void resetIfNeeded(final Runnable onComplete) {

		Log.d(TAG, "resetIfNeeded() - State before Reset:" + state.toString());
		com.nortafen.m2m.internal.State.singleton().isForeground(getContext());

		//	TODO: Base this off input type rather than the Runnable onComplete == null/notNull
		if ( state == State.PRELOADCOMPLETE || (state == State.SHOWING && onComplete != null) ) {
			Log.v(TAG, "unloading, given then state is " + state + " and onComplete is null == " + (onComplete==null));
			// This one-shot listener removes itself and runs onComplete on whichever comes first,
			// removeM2MWebViewActivity or onError.
			getWebViewClient().addListener(new GenericM2MWebViewClientListener() {
				@Override
				public void removeM2MWebViewActivity(final M2MWebView webView) {
					webView.getWebViewClient().removeListener(this);
					if( onComplete != null ) onComplete.run();
				}
				@Override
				public void onError(final M2MError e, final M2MWebView webView) {
					webView.getWebViewClient().removeListener(this);
					if( onComplete != null ) onComplete.run();
				}
			});
			unload();
			// Cleared so that the next preload() fetches a fresh payload.
			payload = null;
		}
		else
		{
			if (onComplete != null) onComplete.run();
		}
	}


	/**
	 * Notifies the webView, via javascriptWrapper, to prepare to show the
	 * currently preloaded ads.
	 * <p/>
	 * Does {@link #javascriptWrapper}
	 */
	public void prepareToShow() {
		javascriptWrapper("prepareToShow()");
	}

	/**
	 * Asks the web view to unload. If the web view doesn't report unloading
	 * within three seconds, the unload listener is removed anyway.
	 * <p/>
	 * Does {@link #javascriptWrapper}
	 */
	public void unload() {

		// Whichever comes first, the removeM2MWebViewActivity callback or the 3000 ms timer,
		// removes the listener; the flag makes the other do nothing.
		final AtomicBoolean unloaded = new AtomicBoolean(false);

		final M2MWebViewClientListener listener = new GenericM2MWebViewClientListener() {

			@Override
			public void removeM2MWebViewActivity(M2MWebView webView) {
				if (!unloaded.get()) {
					unloaded.set(true);
					webViewClient.removeListener(this);
				}
			}

		};

		// Added before the unload script runs, so an early callback is not missed.
		webViewClient.addListener(listener);

		javascriptWrapper("unload()");

		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(() -> {
			if (!unloaded.get()) {
				unloaded.set(true);
				webViewClient.removeListener(listener);
			}
		}, 3000);

	}

}
