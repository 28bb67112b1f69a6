package com.fenlania.internal.helpers;

import android.util.Log;

/*
    Logging helper of the survey SDK
 */
public final class Logger {
    private static final String TAG = "TapResearch";

    private Logger() {
    }

    /**
     * Every message goes to the Android error log under the fixed tag.
     */
    public static void e(String message) {
        Log.e(TAG, message);
    }
}
