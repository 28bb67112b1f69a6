// Stand-in for the Moat ad-analytics SDK's WebAdTracker (an ad-measurement service): does nothing
// but let the code run.
package com.moat.analytics.mobile.ine;

/** Tracks an ad shown in a WebView; the stand-in tracks nothing. */
public interface WebAdTracker {
    void startTracking();

    void stopTracking();
}
