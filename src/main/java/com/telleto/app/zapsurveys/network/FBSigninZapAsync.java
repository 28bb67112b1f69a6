package com.telleto.app.zapsurveys.network;

import android.app.Activity;

import com.telleto.app.zapsurveys.entity.FBSigninRequest;

/**
 * Facebook sign-in with the Facebook access token; the reply is a SigninResponse.
 */
public class FBSigninZapAsync extends ZapAsync {

    public FBSigninZapAsync(Activity activity, INetworkCallEventHandler handler) {
        // Still goes through ZapAsync, so a bearer header is added whenever a token is at hand.
        super(activity, handler, "account/facebook", true);
    }

    public void setRequest(FBSigninRequest request) {
        this.request = request;
    }
}
