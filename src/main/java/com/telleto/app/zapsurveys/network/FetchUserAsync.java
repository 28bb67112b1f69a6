/*
 * Reads the signed-in user with a GET that has no body, sent to the user path through ZapAsync.
 */
package com.telleto.app.zapsurveys.network;

import android.app.Activity;

/**
 * Fetches the signed-in user.
 */
public class FetchUserAsync extends ZapAsync {

    public FetchUserAsync(Activity activity, INetworkCallEventHandler handler) {
        super(activity, handler, "user", false);
    }
}
