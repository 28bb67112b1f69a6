// Stand-in for the Moat ad-analytics SDK's MoatAnalytics (an ad-measurement service): does
// nothing but let the code run.
package com.moat.analytics.mobile.ine;

import android.app.Application;

/** Starts the analytics; the stand-in measures nothing. */
public class MoatAnalytics {
    private static final MoatAnalytics INSTANCE = new MoatAnalytics();

    public static MoatAnalytics getInstance() {
        return INSTANCE;
    }

    public void start(MoatOptions options, Application application) {
    }
}
