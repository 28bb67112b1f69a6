/*
 * Logs under the ALARM tag, passes the receiving context to Utils.checkAndCreateDailyTicketAlarm,
 * then logs again once that call has returned.
 */
package com.telleto.app.zapsurveys.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.telleto.app.zapsurveys.utils.Utils;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // re-create the daily ticket alarm after the device boots
        Log.d("ALARM", "BOOT Completed");
        Utils.checkAndCreateDailyTicketAlarm(context);
        Log.d("ALARM", "Alarm setup completed");
    }
}
