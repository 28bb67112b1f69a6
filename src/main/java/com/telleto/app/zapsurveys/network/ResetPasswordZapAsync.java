package com.telleto.app.zapsurveys.network;

import android.app.Activity;

import com.telleto.app.zapsurveys.entity.ResetPasswordConfirmRequest;

/**
 * Asks for a password reset code to be sent to the request's e-mail (only the e-mail is set yet).
 */
public class ResetPasswordZapAsync extends ZapAsync {

    public ResetPasswordZapAsync(Activity activity, INetworkCallEventHandler handler) {
        super(activity, handler, "account/reset", true);
    }

    /**
     * Gson skips null fields by default, so only the e-mail set at this step goes out.
     */
    public void setRequest(ResetPasswordConfirmRequest request) {
        this.request = request;
    }
}
