/*
 * Bridge exposed to the page's JavaScript as "M2MWebView": OnPreload only logs its value, and
 * callUri hands a URI to the web view's client as if the page had navigated to it.
 */
package com.nortafen.m2m.internal.webview;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.nortafen.m2m.internal.log.Log;

public class M2MJsInterface {

	private M2MWebView webView = null;

	M2MJsInterface(final M2MWebView webView) {
		this.webView = webView;
	}

	@JavascriptInterface
	public void OnPreload(final String value) {
		Log.d("inmarket.M2MWebView", "return value is"+value);
	}

	@JavascriptInterface
	public void callUri(final String uri) {
		// Bridge calls arrive off the UI thread, so the URI is posted to the main looper first.
		Looper looper= Looper.getMainLooper();
		Handler handler = new Handler(looper);
		handler.post(new Runnable() {
			public void run() {
				webView.getWebViewClient().shouldOverrideUrlLoading(webView, uri);
			}
		});
	}

}
