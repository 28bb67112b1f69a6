package com.nortafen.m2m.internal.webview;

import android.content.Intent;

import com.nortafen.m2m.internal.data.M2MError;

/**
 * A Generic WebViewClient event listener.<br/>
 * Has null implementations for every event method so that clients can implement
 * only the methods they care about.
 * 
 */
public class GenericM2MWebViewClientListener implements M2MWebViewClientListener {

	/**
	 * Every callback is empty, so subclasses override only what they need, as resetIfNeeded() and
	 * unload() in M2MWebView do.
	 */
	@Override
	public void onError(final M2MError e, final M2MWebView webView) {
	};

	@Override
	public void onPageLoadFinished(final M2MWebView webView) {
	}

	@Override
	public void loadFinished(M2MWebView webView) {
	}

	@Override
	public void preloadCompleted(M2MWebView webView) {

	}

	@Override
	public void show(M2MWebView webView) {

	}

	@Override
	public void beginUnload(M2MWebView webView) {

	}

	@Override
	public void removeM2MWebViewActivity(M2MWebView webView) {

	}

	@Override
	public void fireIntent(M2MWebView webView,Intent i){

	};

	@Override
	public void willSendRequestWithUrl(M2MWebView webView, String url) {

	}

	@Override
	public void showPendingAd(M2MWebView webView) {

	}

	@Override
	public void rangeBeacons(M2MWebView webView) {

	}
}
