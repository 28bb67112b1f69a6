/*
 * Sends a ChangePasswordRequest as the JSON body of a POST to account/password through ZapAsync,
 * which adds the saved token and passes on the reply.
 */
package com.telleto.app.zapsurveys.network;

import android.app.Activity;

import com.telleto.app.zapsurveys.entity.ChangePasswordRequest;

/**
 * Changes the signed-in user's password.
 */
public class ChangePasswordZapAsync extends ZapAsync {

    public ChangePasswordZapAsync(Activity activity, INetworkCallEventHandler handler) {
        super(activity, handler, "account/password", true);
    }

    public void setRequest(ChangePasswordRequest request) {
        this.request = request;
    }
}
