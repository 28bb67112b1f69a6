package com.nortafen.m2m.internal.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nortafen.m2m.internal.data.M2MSvcConfig;

/**
 * Receiver for connectivity changes (subclasses act on them), and the connectivity check.
 */
public class ConnectivityMonitor extends BroadcastReceiver {

    /**
     * Does nothing here; subclasses override it to act on a change.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }

    /**
     * The same check as M2MSvcConfig.isNetworkAvailable: any network reporting CONNECTED.
     */
    public static boolean isConnected(Context context) {
        // Delegates to the config's check, so the two always agree.
        return M2MSvcConfig.instance(context).isNetworkAvailable(context);
    }
}
