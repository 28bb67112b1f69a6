package com.nortafen.m2m.internal.webview;

import android.content.Intent;

import com.nortafen.m2m.internal.data.M2MError;

/**
 *  Interface implemented by objects interested in receiving state-change notifications from the
 *  {@link M2MWebViewClient}.
 */
public interface M2MWebViewClientListener {

    /** Called when preload is complete. */
    void preloadCompleted(M2MWebView webView);

    /**
     * Called once the webapp reports it is prepared to show; tracking has already started.
     */
    void show(M2MWebView webView);

    /**
     * Called when load is complete.
     */
    void loadFinished(M2MWebView webView);

    /**
     * Receives each http or https URL the page tries to open after loading finishes; the WebView
     * does not load it.
     */
    void willSendRequestWithUrl(M2MWebView webView, String url);

    /**
     * Called when the webapp should be torn down: after hide, on openBrowser with dismissal, or
     * when an external app can open the URL.
     */
    void beginUnload(M2MWebView webView);

    void removeM2MWebViewActivity(M2MWebView webView);

    void rangeBeacons(M2MWebView webView);
    void onPageLoadFinished(M2MWebView webView);

    void showPendingAd(M2MWebView webView);

    void onError(M2MError error, M2MWebView webView);

    /**
     * Receives a view intent built from an m2m URI; it may carry the boolean extra
     * dismiss_on_success.
     */
    void fireIntent(M2MWebView webView, Intent intent);

}
