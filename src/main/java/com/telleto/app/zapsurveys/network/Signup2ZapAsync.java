package com.telleto.app.zapsurveys.network;

import android.app.Activity;

import com.telleto.app.zapsurveys.entity.Signup2Request;

/**
 * Sign-up step 2: the referrer id of the user who referred this one.
 */
public class Signup2ZapAsync extends ZapAsync {

    public Signup2ZapAsync(Activity activity, INetworkCallEventHandler handler) {
        super(activity, handler, "user/referrer", true);
    }

    public void setRequest(Signup2Request request) {
        // Gson writes referrerId as the only key of the posted body.
        this.request = request;
    }
}
