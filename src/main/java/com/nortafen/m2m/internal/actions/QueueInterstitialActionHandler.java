/*
 * Queues an interstitial for display and readies the shared web view to show it. handle may first
 * reset the sniff-and-tell survey settings. It then saves a copy of its config, retyped as a
 * display-interstitial action. On the main looper it resets the shared M2MWebView, restores the
 * stashed payload, builds a display handler and prepares the web view. The prepare listener calls
 * executeDisplayActionHandler from loadFinished when in the foreground, or from preloadCompleted
 * after a background preload. That method runs the display handler at most once. The context and
 * displayHandler fields are set during handle and read later by that method, so handle must run
 * first.
 */
package com.nortafen.m2m.internal.actions;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.M2MError;
import com.nortafen.m2m.internal.data.SniffAndTellConfig;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.util.ExecutorUtil;
import com.nortafen.m2m.internal.webview.GenericM2MWebViewClientListener;
import com.nortafen.m2m.internal.webview.M2MWebView;

import org.json.JSONException;
import org.json.JSONObject;

public class QueueInterstitialActionHandler extends ActionHandler {
   
    static String TAG = "inmarket."+QueueInterstitialActionHandler.class.getSimpleName();
    /**
     * Shared web view instance, fetched on the main thread inside handle.
     */
    private M2MWebView myWebView = null;
    /**
     * Saved by handle so that executeDisplayActionHandler can check foreground state later.
     */
    private ActionHandlerContext context; 
    /**
     * Built inside the reset callback; stays null if the factory throws there.
     */
    private DisplayInterstitialActionHandler displayHandler;
    /**
     * Set once the display handler is queued; it blocks any second run from this instance.
     */
    private boolean didExecuteActionHandler = false;
    
    public QueueInterstitialActionHandler(JSONObject config) {
    super(config);
}
 
    /**
     * Returns true as soon as any network the system reports is CONNECTED. It returns false when
     * the service, the list or every entry is unavailable or disconnected.
     */
    public boolean isNetworkAvailable(Context _context) {
    	ConnectivityManager conman = (ConnectivityManager)_context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	if(conman != null)
    	{
    		NetworkInfo[] netinfo=conman.getAllNetworkInfo();
    		if(netinfo != null)
    		{
    			for(int i=0; i < netinfo.length; ++i)
    			{
    				if(netinfo[i].getState() == NetworkInfo.State.CONNECTED )
    				{
    					return true;
    				}
    			}
    		}
    	}
    	return false;
    }

    @Override
    protected void handle(ActionHandlerContext context) {
    	final Context  myContext; 
    	this.context = context;
    	myContext = this.context.androidContext();
        
        try {
            // A missing "sniffandtell" key counts as false, and the survey settings are left
            // untouched.
            if (config.optBoolean("sniffandtell", false)) {
                
                // clear the sat indicator
                State.singleton().clearWildRangeNum();

                SniffAndTellConfig satconf = new SniffAndTellConfig(myContext);
                satconf.setSurvey_id(null);
                satconf.setSurveyTimesatamp(0L);

                // The survey ranging period defaults to 1 when the key is absent.
                Long rangingPeriod = config.optLong("range_time_before_survey", 1L);
                satconf.setRange_for_survey(rangingPeriod);

                satconf.save();
            }

            // Clone the JSON object and set its type to DISPLAY_INTERSTITIAL; if there is an exception, then it is not
            // valid for the queue interstitial handler to do anything
            JSONObject copyConfig = new JSONObject(config.toString());
            // Retyping the copy makes the factory build a DisplayInterstitialActionHandler from
            // it, which the cast below relies on.
            copyConfig.put("type", ActionHandler.Type.DISPLAY_INTERSTITIAL.jsonName);
            // Seconds since the epoch; for example, 1700000000123 ms is stored as 1700000000.
            copyConfig.put("timestamp", System.currentTimeMillis() / 1000);
            try {
                // A failure here is logged only, and the web view is still prepared.
                State.singleton().getDecisionData().setInterstitialActionHandler(copyConfig);
            }
            catch (JSONException jsone) {
                Log.w(TAG, "JSONException", jsone);
            }

            Handler handler = new Handler(Looper.getMainLooper());
            
            // Create and prepare the M2MWebView
            final String completePayload = State.singleton().getDecisionData().getCompleteActionPayLoad();
            // The payload was read before this post, so the reset below can't lose it; the reset
            // callback writes it back.
            handler.post(() -> {
                myWebView = M2MWebView.instance(myContext);
                myWebView.resetIfNeeded(() -> {
                    Log.v(TAG,"handle() - myWebView.resetIfNeeded runnable entered");
                    try {
                        // Restore the payload stashed before the reset
                        State.singleton().getDecisionData().setCompleteActionPayLoad(completePayload);
                    }
                    catch(JSONException jse) {
                        Log.e(TAG, "Exception - " + jse.getMessage(), jse);
                    }

                    // Fetched again after the reset, so the calls below use the shared instance as
                    // it is now.
                    myWebView = M2MWebView.instance(myContext);

                    // create a display payload action handler to later execute (if needed)

                    try {
                        // The config copy has the display-interstitial type, so the cast matches;
                        // the new handler gets a fresh context built from the same Android
                        // context.
                        displayHandler = (DisplayInterstitialActionHandler) ActionHandler.Type.factoryObject(copyConfig);
                        displayHandler.setContext(new ActionHandlerContext(context.androidContext()));
                    } catch (ActionHandlerFactoryException e) {
                    }

                    Log.v(TAG,"Queue interstital Webview State "+M2MWebView.getState().name());
                    Log.PUB_INFO.i("inmarket.M2M","Webview State "+M2MWebView.getState().name());
                    String preparePrefix = "handle() - myWebView.prepare runnable - ";
                    myWebView.prepare(
                            new GenericM2MWebViewClientListener() {
                                @Override
                                public void loadFinished(M2MWebView webView) {
                                    super.loadFinished(webView);
                                    Log.v(TAG, preparePrefix + "Call loadFinished from Queue Interstitial");
                                    Log.PUB_INFO.i("inmarket.M2M","loadFinished:Queue "+M2MWebView.getState().name());
                                    State.singleton().getListenerManager().engagementReceived();
                                    // In the foreground the listener detaches and display is tried
                                    // now. In the background the web view preloads instead, and
                                    // preloadCompleted tries display later.
                                    if (State.singleton().isForeground(myContext)) {
                                        webView.getWebViewClient().removeListener(this);
                                        executeDisplayActionHandler();
                                    } else {
                                        webView.preload();
                                    }
                                }

                                @Override
                                public void removeM2MWebViewActivity(M2MWebView webView) {
                                    super.removeM2MWebViewActivity(webView);
                                    // Each terminal callback detaches this listener, so later web
                                    // view events do not reach it.
                                    webView.getWebViewClient().removeListener(this);
                                    Log.v(TAG, preparePrefix + "removeM2MWebViewActivity called");
                                    State.singleton().getListenerManager().engagementDismissed();
                                }

                                @Override
                                public void onError(M2MError error, M2MWebView webView) {
                                    super.onError(error, webView);
                                    webView.getWebViewClient().removeListener(this);
                                    Log.v(TAG, preparePrefix + "onError called");
                                    Log.PUB_INFO.e("inmarket.M2M","Error:"+error.toJson().toString());
                                    State.singleton().getListenerManager().onError(error.toJson());
                                }

                                @Override
                                public void preloadCompleted(M2MWebView webView) {
                                    super.preloadCompleted(webView);
                                    webView.getWebViewClient().removeListener(this);
                                    Log.v(TAG, preparePrefix + "preloadCompleted called");
                                    // preloadCompleted tries display without checking the
                                    // foreground first, because executeDisplayActionHandler checks
                                    // it.
                                    executeDisplayActionHandler();
                                }
                            }
                    );
                });
            });
        } catch (Exception ex) {
            Log.e(TAG, "Exception", ex);
        }
    }

    /**
     * Runs the display handler once, when ready for engagement and in the foreground.
     * Called from the web view preparation listener.
     */

    final synchronized void executeDisplayActionHandler() {
        // Computed only for the log line; the condition below checks the foreground again.
        boolean inForeGround = State.singleton().isForeground(context.androidContext());
        Log.v(TAG, "executeDisplayActionHandler() - ExecutionHandler in foreground? " + String.valueOf(inForeGround));

        // All four must hold: not yet run, engagement ready, app in the foreground, and a handler
        // built. synchronized makes the check and the flag update atomic for listener callbacks.
        if (!didExecuteActionHandler && State.singleton().isReadyForEngagement()
                && State.singleton().isForeground(context.androidContext()) && displayHandler != null) {
            ExecutorUtil.executeTask(displayHandler);
            didExecuteActionHandler = true;
        } else {
            // A refused run is not retried here; another callback must call again.
            Log.e(TAG, "executeDisplayActionHandler() - Display Interstitial not executed");
        }
    }
}
