package com.telleto.app.zapsurveys.network;

import android.app.Activity;

import com.telleto.app.zapsurveys.entity.SigninRequest;

/**
 * E-mail sign-in; the reply is a token, or a body with error and error_description.
 */
public class SigninZapAsync extends ZapAsync {

    public SigninZapAsync(Activity activity, INetworkCallEventHandler handler) {
        super(activity, handler, "account/signin", true);
    }

    /**
     * Posted as JSON with the e-mail and password under the field names as keys.
     */
    public void setRequest(SigninRequest request) {
        this.request = request;
    }
}
