package com.nortafen.m2m.internal.actions;

import com.nortafen.m2m.M2MClientErrorCodes;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.M2MError;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.webview.M2MWebViewActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the queued interstitial in M2MWebViewActivity. The config is the queued copy: it carries
 * the "impression_id" and the "timestamp" (seconds) at which it was queued.
 */
public class DisplayInterstitialActionHandler extends ActionHandler {
    private static final String TAG = "inmarket." + DisplayInterstitialActionHandler.class.getSimpleName();

    /** A queued engagement older than this (seconds) has expired. */
    static final long EXPIRY_SECONDS = 60 * 60;

    public DisplayInterstitialActionHandler(JSONObject config) {
        super(config);
    }

    @Override
    protected void handle(ActionHandlerContext context) {
        long now = System.currentTimeMillis() / 1000;
        // A missing timestamp counts as now, so it never expires. Example: queued at 1000, now
        // 4700: 3700 > 3600, expired.
        if (now - config.optLong("timestamp", now) > EXPIRY_SECONDS) {
            M2MError error = new M2MError(M2MClientErrorCodes.M2M_ENGAGEMENT_EXPIRED_ERROR_CODE,
                    M2MClientErrorCodes.ENGAGEMENT_EXPIRED_ERROR_MESSAGE);
            Log.PUB_INFO.e("inmarket.M2M", "Error:" + error.toJson().toString());
            try {
                // The expired interstitial is cleared so it is not shown later.
                State.singleton().getDecisionData().setInterstitialActionHandler(null);
            } catch (JSONException je) {
                Log.w(TAG, "JSONException", je);
            }
            // Listeners get the same error JSON that was logged.
            State.singleton().getListenerManager().onError(error.toJson());
            return;
        }
        Log.v(TAG, "handle() - launching the interstitial for impression " + config.optString("impression_id"));
        M2MWebViewActivity.launch(context.androidContext());
    }
}
