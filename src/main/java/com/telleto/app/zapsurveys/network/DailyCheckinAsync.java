package com.telleto.app.zapsurveys.network;

import android.app.Activity;

/**
 * Daily check-in; the reply is the updated user.
 */
public class DailyCheckinAsync extends ZapAsync {

    public DailyCheckinAsync(Activity activity, INetworkCallEventHandler handler) {
        // POST with no request set, so the body sent is {}.
        super(activity, handler, "user/daily-checkin", true);
    }
}
