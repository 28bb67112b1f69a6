package com.telleto.app.zapsurveys.network;

import android.app.Activity;

/**
 * Reports the first survey finished; the reply is the updated user.
 */
public class FinishedFirstSurveyAsync extends ZapAsync {

    public FinishedFirstSurveyAsync(Activity activity, INetworkCallEventHandler handler) {
        // POST with no request set, so the body is {}.
        super(activity, handler, "user/first-survey", true);
    }
}
