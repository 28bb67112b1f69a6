package com.telleto.app.zapsurveys.network;

import android.app.Activity;

import com.telleto.app.zapsurveys.entity.CashoutRequest;

/**
 * Cashes out the balance by cashoutType to the request's e-mail; the reply is {} when accepted,
 * {"success": false} when the balance is too low.
 */
public class CashoutAsync extends ZapAsync {

    public CashoutAsync(Activity activity, INetworkCallEventHandler handler, String cashoutType) {
        // cashoutType is appended unchanged as the last path segment, so type x posts to
        // cashout/x.
        super(activity, handler, "cashout/" + cashoutType, true);
    }

    public void setRequest(CashoutRequest request) {
        this.request = request;
    }
}
