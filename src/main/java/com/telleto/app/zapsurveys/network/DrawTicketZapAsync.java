package com.telleto.app.zapsurveys.network;

import android.app.Activity;

/**
 * Draws today's ticket; the reply is the updated user.
 */
public class DrawTicketZapAsync extends ZapAsync {

    public DrawTicketZapAsync(Activity activity, INetworkCallEventHandler handler) {
        // Posted with an empty {} body; the bearer header identifies the user.
        super(activity, handler, "user/ticket", true);
    }
}
