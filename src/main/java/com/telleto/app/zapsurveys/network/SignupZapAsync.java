package com.telleto.app.zapsurveys.network;

import android.app.Activity;

import com.telleto.app.zapsurveys.entity.SigninRequest;

/**
 * E-mail sign-up; the reply is the new account's token, like a sign-in.
 */
public class SignupZapAsync extends ZapAsync {

    public SignupZapAsync(Activity activity, INetworkCallEventHandler handler) {
        super(activity, handler, "account/signup", true);
    }

    /**
     * Same body type as sign-in: e-mail and password under the same JSON keys.
     */
    public void setRequest(SigninRequest request) {
        this.request = request;
    }
}
