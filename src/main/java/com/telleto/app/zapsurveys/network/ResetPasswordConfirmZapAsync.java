/*
 * Posts a ResetPasswordConfirmRequest as JSON to account/reset/confirm through ZapAsync. Set the
 * request before executing, or an empty JSON object is sent.
 */
package com.telleto.app.zapsurveys.network;

import android.app.Activity;

import com.telleto.app.zapsurveys.entity.ResetPasswordConfirmRequest;

/**
 * Sets a new password with the e-mailed reset code.
 */
public class ResetPasswordConfirmZapAsync extends ZapAsync {

    public ResetPasswordConfirmZapAsync(Activity activity, INetworkCallEventHandler handler) {
        super(activity, handler, "account/reset/confirm", true);
    }

    public void setRequest(ResetPasswordConfirmRequest request) {
        this.request = request;
    }
}
