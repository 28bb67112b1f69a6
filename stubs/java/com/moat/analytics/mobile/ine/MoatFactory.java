// Stand-in for the Moat ad-analytics SDK's MoatFactory (an ad-measurement service): does nothing
// but let the code run.
package com.moat.analytics.mobile.ine;

import android.webkit.WebView;

/** Makes ad trackers. */
public class MoatFactory {
    public static MoatFactory create() {
        return new MoatFactory();
    }

    public WebAdTracker createWebAdTracker(WebView webView) {
        return new WebAdTracker() {
            @Override
            public void startTracking() {
            }

            @Override
            public void stopTracking() {
            }
        };
    }
}
