package com.nortafen.m2m.internal;

import android.content.Context;

import com.nortafen.m2m.internal.beaconservice.BeaconService;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.log.Log;

/**
 * Front for the beacon service used by the rest of the SDK.
 */
public final class BeaconServiceControl {
    private static final String TAG = "inmarket." + BeaconServiceControl.class.getSimpleName();

    private BeaconServiceControl() {
    }

    /**
     * Starts the beacon service only when the config says the SDK should run (not stopped, started
     * once, has an instance id); otherwise makes sure it is stopped.
     */
    public static void start(Context context) {
        if (M2MSvcConfig.instance(context).shouldStart()) {
            BeaconService.start(context);
        } else {
            Log.v(TAG, "start() - config says not to start, so stopping");
            // Stopping here keeps a service started earlier from running on under a config that
            // now says no.
            stop(context);
        }
    }

    public static void stop(Context context) {
        // stop takes no context, so the service is handed one first.
        BeaconService.setContext(context);
        BeaconService.stop();
    }

    public static boolean isStarted() {
        return BeaconService.isStarted();
    }

    public static void doSpecialRanging(Context context, int sleepBefore, int rangingTime) {
        BeaconService.doSpecialRanging(context, sleepBefore, rangingTime);
    }

    public static void doNakedRanging(Context context) {
        BeaconService.doNakedRanging(context);
    }
}
