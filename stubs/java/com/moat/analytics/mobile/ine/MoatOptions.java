// Stand-in for the Moat ad-analytics SDK's MoatOptions (an ad-measurement service): does nothing
// but let the code run.
package com.moat.analytics.mobile.ine;

/** Options for starting the analytics. */
public class MoatOptions {
    public boolean loggingEnabled = false;
}
