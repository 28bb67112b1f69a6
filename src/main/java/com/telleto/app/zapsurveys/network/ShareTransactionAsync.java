package com.telleto.app.zapsurveys.network;

import android.app.Activity;

/**
 * Reports a share (shareType facebook or twitter); the reply is the updated user.
 */
public class ShareTransactionAsync extends ZapAsync {

    public ShareTransactionAsync(Activity activity, INetworkCallEventHandler handler, String shareType) {
        // shareType is the last path segment: facebook posts to user/share/facebook.
        super(activity, handler, "user/share/" + shareType, true);
    }
}
