/*
 * Applies a sniff-and-tell configuration sent by the action. It reads the next range time, sleep
 * time and survey id from the JSON and stamps the current time. It saves them, then starts special
 * beacon ranging with the saved sleep and range values.
 */
package com.nortafen.m2m.internal.actions;

import android.content.Context;

import com.nortafen.m2m.internal.BeaconServiceControl;
import com.nortafen.m2m.internal.data.SniffAndTellConfig;
import com.nortafen.m2m.internal.geofence.LocationManager;
import com.nortafen.m2m.internal.log.Log;

import java.util.Date;

import org.json.JSONObject;

public class SATConfigActionHandler extends ActionHandler {
    private static String TAG = "inmarket."+SATConfigActionHandler.class.getSimpleName();
    /**
     * Android context kept from the last handle call; used for the ranging call.
     */
    private Context configContext = null;

    public SATConfigActionHandler(JSONObject config) {
    super(config);
}
 
    @Override
    protected void handle(ActionHandlerContext context) {
        configContext = context.androidContext();
        
        SniffAndTellConfig satconf = new SniffAndTellConfig(context.androidContext());
        // Cast to int only for the log line below; the saved value is read separately as a long.
        int sleep_for_this = (int) config.optLong("sleep_before_range_time", 0);
        // debug purposes
        int timeBetweenScans = LocationManager.singleton(context.androidContext()).getCurrentInterval(context.androidContext());
        
        // Logs the package, the scan interval from the location manager and the sleep value.
        Log.PUB_INFO.i("inmarket.M2M","static startSleeping() SPECIAL entered for "+context.androidContext().getPackageName()+ " for "+timeBetweenScans+ " with "+sleep_for_this);
        
        // Absent keys default to 0 for both times; an absent survey id is saved as null.
        satconf.setRange_for_next_notify_wild(config.optLong("next_range_time", 0));        
        satconf.setSleep_for_next_notify_wild(config.optLong("sleep_before_range_time", 0));
        satconf.setSurvey_id(config.optString("survey_id", null));
        // Milliseconds since the epoch, unlike the seconds used for interstitial timestamps.
        satconf.setSurveyTimesatamp(new Date().getTime());
        satconf.save();
        
        // The saved longs are narrowed to int; a value above Integer.MAX_VALUE, such as
        // 2147483648, wraps to -2147483648.
        BeaconServiceControl.doSpecialRanging(configContext, (int)satconf.getSleep_for_next_notify_wild(), (int)satconf.getRange_for_next_notify_wild());
    }
}
