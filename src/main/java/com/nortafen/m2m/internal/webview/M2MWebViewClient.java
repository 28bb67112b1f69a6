package com.nortafen.m2m.internal.webview;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.M2MError;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.log.Log;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

public class M2MWebViewClient extends WebViewClient {

    private static final String TAG = "inmarket." + M2MWebViewClient.class.getSimpleName();
    /**
     * If no page finishes within this many milliseconds of the last page start, the timer sets the
     * state to UNDEFINED.
     */
    private static final long TIMEOUT_INTERVAL = 20000; //20 seconds
    /**
     * useListeners looks up listener methods by name on this interface.
     */
    private static final Class listenerClass = M2MWebViewClientListener.class;

    private M2MWebView webView;

    /**
     * Set only by an error-free onPageFinished and cleared by onPageStarted;
     * shouldOverrideUrlLoading intercepts nothing while it is false.
     */
    private boolean finished = false;
    /**
     * Cleared on each page start; while set, onPageFinished does nothing, so the page never counts
     * as finished and the timer is left running.
     */
    private boolean hasError = false;
    private CountDownTimer timeOutCountDown;

    /**
     * Changed and iterated only inside runnables posted to mainHandler, so a change never lands in
     * the middle of a notification loop.
     */
    private List<M2MWebViewClientListener> listeners = new ArrayList<>();

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public M2MWebViewClient(M2MWebView parent) {
        webView = parent;
    }

    /**
     * Returns this so calls can be chained. The add is queued, so a notification posted before it
     * will not reach the new listener.
     */
    public M2MWebViewClient addListener(M2MWebViewClientListener listener) {
        addOrRemoveListener(listener, true);
        return this;
    }

    public void removeListener(M2MWebViewClientListener listener) {
        addOrRemoveListener(listener, false);
    }

    private void addOrRemoveListener(M2MWebViewClientListener listener, boolean add) {
        synchronized (listeners) {
            // Queue the listener addition/removal on the main thread, as that's the context in
            // which further iteration over the list is performed.
            mainHandler.post(() -> {
                if (add) {
                    // Adding the same listener twice keeps one entry, so it is notified once.
                    if (!listeners.contains(listener)) listeners.add(listener);
                } else {
                    listeners.remove(listener);
                }
            });
        }
    }

    /**
     * Parameter types come from the runtime classes of the arguments, so each argument must be
     * non-null and its class must match the interface's declared type; for example ("fireIntent",
     * webView, intent) finds fireIntent(M2MWebView, Intent). If no method matches, the stack trace
     * is printed and no listener is called.
     */
    private synchronized void useListeners(String method, Object... args) {
        Class argClass[] = new Class[args.length];
        for (int i = 0; i < args.length; i++) {
            argClass[i] = args[i].getClass();
            Log.M.d(TAG, "useListeners() - Class for method " + method + ": " + argClass[i].getSimpleName());
        }

        try {
            // The lookup runs on the calling thread; only the calls themselves are posted to the
            // main thread.
            final Method m = listenerClass.getMethod(method, argClass);
            final Object[] safeArgs = args;
            mainHandler.post(() -> {
                synchronized (listeners) {
                    for (M2MWebViewClientListener l : listeners) {
                        Object target = l;
                        try {
                            // An exception from one listener is logged and the loop goes on to the
                            // remaining listeners.
                            m.invoke(target, safeArgs);
                        } catch (Exception e) {
                            android.util.Log.e(TAG, "useListeners() - Attempt to invoke " + target.getClass().getSimpleName() + "::" + method + " caused exception: " + e.getMessage(), e);
                        }
                    }
                }
            });
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returning true stops the WebView from loading the URL; returning false lets it load as
     * usual.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        boolean didHandle = false;

        synchronized (this) {
            // While the first page is still loading, navigations such as redirects load in the
            // WebView and are not routed to listeners.
            if (!this.finished) {
                Log.M.d(TAG, "shouldOverrideUrlLoading() - not finished, so returning " + url);
                return didHandle;
            }
        }


        android.util.Log.v(TAG, "shouldOverrideUrlLoading() - url: " + url);

        // Once the page has finished, web links are handed to willSendRequestWithUrl and never
        // load in this WebView.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            useListeners("willSendRequestWithUrl", webView, url);
            didHandle = true;
        } else if (url.startsWith(M2mURI.URI_PREFIX)) {
            Intent intent = null;
            boolean dismiss = false;
            M2mURI m2mUri = M2mURI.parse(url);
            android.util.Log.d(TAG, "shouldOverrideUrlLoading() - host " + m2mUri.getType());
            if (m2mUri.getType() == M2mURI.Type.INTERSTITIAL) {
                // The first path segment picks the action; every name below is matched ignoring
                // case except "range".
                String path = m2mUri.getPath().get(0);
                if (path != null) {
                    android.util.Log.d(TAG, "shouldOverrideUrlLoading() - path " + m2mUri.getPath().get(0));
                    if (path.equalsIgnoreCase("didFinishPreload")) {
                        M2MWebView.setState(M2MWebView.State.PRELOADCOMPLETE);
                        useListeners("preloadCompleted", webView);
                    } else if (path.equalsIgnoreCase("didFinishPrepareToShow")) {
                        M2MWebView.startTracking();
                        useListeners("show", webView);
                    } else if (path.equalsIgnoreCase("didFinishLoad")) {
                        useListeners("loadFinished", webView);
                    } else if (path.equalsIgnoreCase("didFinishShow")) {
                        M2MWebView.setState(M2MWebView.State.SHOWING);

                        // The payload is cleared once the webapp reports it is showing.
                        webView.payload = null;

                        // Webapp is showing; ready for engagements now unless the config says to wait for ready
                        State.singleton().setReadyForEngagement(!M2MSvcConfig.instance(webView.getContext()).isWaitForReady());
                        // If one setter throws, the exception is logged and the setters after it
                        // are skipped.
                        try {
                            State.singleton().getDecisionData().setInterstitialActionHandler(null);
                            State.singleton().getDecisionData().setLastLocalPushHandler(null);
                            State.singleton().getDecisionData().setCompleteActionPayLoad(null);
                        } catch (JSONException je) {
                            Log.w(TAG, "JSONException", je);
                        }

                    } else if (path.equalsIgnoreCase("didFinishUnload")) {
                        M2MWebView.setState(M2MWebView.State.CLEAN);
                        M2MWebView.stopTracking();
                        useListeners("removeM2MWebViewActivity", webView);
                    } else if (path.equalsIgnoreCase("didFinishHide")) {
                        M2MWebView.stopTracking();
                        useListeners("beginUnload", webView);
                        // This VIEW intent goes straight to fireIntent without the
                        // dismiss_on_success extra, because the shared intent variable stays null
                        // on this path.
                        if (m2mUri.hasQueryParms() && m2mUri.getQueryValue("url") != null) {

                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(m2mUri.getQueryValue("url")));
                            useListeners("fireIntent", webView, i);
                        }

                    } else if (path.equalsIgnoreCase("openBrowser")) {
                        String externalUrl = m2mUri.getQueryValue("url");
                        String dismissWebapp = m2mUri.getQueryValue("dismissWebApp");
                        // dismissWebApp=true (any case) starts the unload before the browser
                        // intent is sent.
                        if (dismissWebapp != null && dismissWebapp.equalsIgnoreCase("true")) {
                            useListeners("beginUnload", webView);
                        }

                        if (externalUrl != null) {
                            Uri uri = Uri.parse(externalUrl);
                            intent = new Intent(Intent.ACTION_VIEW, uri);

                        }
                    } else if (path.equalsIgnoreCase("click")) {
                        String clickTarget = m2mUri.getQueryValue("target");
                        String clickUrl = m2mUri.getQueryValue("url");
                        Uri uri;

                        // A click URI without a target or a url opens nothing and falls to the
                        // default case.
                        switch (clickUrl == null ? "no url" : String.valueOf(clickTarget)) {
                            case "browser_close":
                                dismiss = true;
                                uri = Uri.parse(clickUrl);
                                intent = new Intent(Intent.ACTION_VIEW, uri);
                                break;
                            case "browser":
                                uri = Uri.parse(clickUrl);
                                intent = new Intent(Intent.ACTION_VIEW, uri);
                                break;
                            case "deeplink":
                                dismiss = true;
                                uri = Uri.parse(clickUrl);
                                intent = new Intent(Intent.ACTION_VIEW, uri);
                                break;
                            default:
                                android.util.Log.d(TAG, "unhandled click_action " + clickTarget);
                        }
                    } else if (path.equals("range")) {
                        useListeners("rangeBeacons", webView);
                    } else {
                        android.util.Log.d(TAG, "shouldOverrideUrlLoading() - unhandled path: " + path);
                    }
                }
            } else if (m2mUri.getType() == M2mURI.Type.BEACONS) {
                useListeners("rangeBeacons", webView);
            }

            // Only openBrowser and click build this intent; the extra is true for browser_close
            // and deeplink and false for browser and openBrowser.
            if (intent != null) {
                android.util.Log.v(TAG, "shouldOverrideUrlLoading() - Putting boolean extra");
                intent.putExtra("dismiss_on_success", dismiss);
                useListeners("fireIntent", webView, intent);
            }
            didHandle = true;
        } else if (!url.startsWith("about")) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            // A link that an app on the device handles unloads the webapp and opens in that app.
            if (M2mURI.willIntentResolve(view.getContext(), intent)) {
                useListeners("beginUnload", webView);
                useListeners("fireIntent", webView, intent);
                didHandle = true;
            }
        }
        return didHandle;
    }

    /**
     * Lets other package code send loadFinished without waiting for a page-finished callback.
     */
    void useLoadFinishedListener(){
        useListeners("loadFinished", webView);
    }

    @Override
    public synchronized void onPageFinished(WebView view, String url) {
        if (!this.hasError) {
            this.finished = true;
            // The timestamp is used only in the debug message.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
            String currentDateandTime = sdf.format(new Date());

            String msg = "finished loading " + url + " at " + currentDateandTime;

            Log.M.d(TAG, "onPageFinished() - " + msg);
            M2MWebView.setState(M2MWebView.State.SETUPCOMPLETE);
            cancelTimer();
            useListeners("loadFinished", webView);

            super.onPageFinished(view, url);
        }
    }

    /**
     * timeOutCountDown is null until the first page start.
     */
    private void cancelTimer() {
        if (timeOutCountDown != null) {
            timeOutCountDown.cancel();
        }

    }

    @Override
    public synchronized void onPageStarted(WebView view, String url, Bitmap favicon) {

        this.finished = false;
        this.hasError = false;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
        String currentDateandTime = sdf.format(new Date());

        String msg = "started loading " + url + " at " + currentDateandTime;

        Log.M.d(TAG, "onPageStarted() - " + msg);
        M2MWebView.setState(M2MWebView.State.INITIALIZING);
        startTimer();

        super.onPageStarted(view, url, favicon);
    }

    /**
     * The previous timer is cancelled before it is replaced, so only the latest page start can
     * time out.
     */
    private void startTimer() {
        cancelTimer();
        // Ticks every 4000 ms to log the time left, so a full 20000 ms run logs about five ticks
        // before onFinish.
        timeOutCountDown = new CountDownTimer(TIMEOUT_INTERVAL, 4000) {

            public void onTick(long millisUntilFinished) {
                android.util.Log.i(TAG, "time spent " + millisUntilFinished);
            }

            public void onFinish() {
                M2MWebView.setState(M2MWebView.State.UNDEFINED);
            }
        }.start();

    }

    @Override

    public void onReceivedError(WebView view, int errorCode, String
            description, String failingUrl) {
        // The super call comes first; the version check below decides whether this overload
        // reports anything.
        super.onReceivedError(view, errorCode, description, failingUrl);
        // From API 23 the newer override below reports errors; its super call lands here too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return;
        }

        // Makes the next onPageFinished a no-op for this load.
        this.hasError = true;

        android.util.Log.e(TAG, "onReceivedError(for pre-M) - Received Error for url  " + failingUrl + " error : code "
                + errorCode + "error message: " + description);
        // Arguments are passed in the order onError(M2MError, M2MWebView) declares, as the
        // reflective lookup needs.
        useListeners("onError", new M2MError(errorCode, description), webView);
    }


    @TargetApi(23)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError
            error) {
        super.onReceivedError(view, request, error);
        // A failed image or other subresource does not fail the page.
        if (!request.isForMainFrame()) {
            return;
        }

        // Only a main-frame failure marks the load as failed and blocks onPageFinished.
        this.hasError = true;

        android.util.Log.e(TAG, "onReceivedError(for M) - Received Error for url  " + request.getUrl().toString() + " error : code "
                + error.getErrorCode() + "error message: " + error.getDescription());
        // The error code and the description text go to listeners through onError.
        useListeners("onError", new M2MError(error.getErrorCode(), error.getDescription().toString()), webView);
    }
}
