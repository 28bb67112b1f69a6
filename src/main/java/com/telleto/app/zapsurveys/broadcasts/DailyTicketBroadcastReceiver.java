package com.telleto.app.zapsurveys.broadcasts;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.telleto.app.zapsurveys.MainActivity;
import com.telleto.app.zapsurveys.R;

/**
 * Fires on the daily ticket alarm and posts a reminder notification that opens MainActivity.
 */
public class DailyTicketBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Get the Ringtone to be played
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // setup notification intent
        Intent notificationIntent = new Intent(context, MainActivity.class);
        // CLEAR_TOP reuses an existing MainActivity in the task instead of stacking another copy
        // on top of it.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        // The stack builder object will contain an artificial back stack for
        // the started Activity.
        // This ensures that navigating backward from the Activity leads out of
        // your application to the Home screen.

        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(MainActivity.class);

        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(notificationIntent);
        // The same request code is used for the notification id, and FLAG_UPDATE_CURRENT refreshes
        // the extras of an existing pending intent rather than creating a second one.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(
                context.getResources().getInteger(R.integer.DAILY_TICKET_REMINDER_REQUEST_CODE),
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        Notification notification = mBuilder.setContentTitle(context.getResources().getString(R.string.DAILY_TICKET_NOTIFICATION_TITLE))
                .setContentText(context.getResources().getString(R.string.DAILY_TICKET_NOTIFICATION_TEXT))
                .setAutoCancel(true)
                .setSound(alarmSound)
                .setSmallIcon(R.mipmap.icon)
                .setColor(context.getResources().getColor(android.R.color.darker_gray))
                .setContentIntent(pendingIntent).build();

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService can return null, in which case no notification is posted and nothing is
        // reported.
        if (notificationManager != null) {
            // Reusing the request code as the id means each new reminder replaces the previous one
            // instead of piling up.
            notificationManager.notify(
                    context.getResources().getInteger(R.integer.DAILY_TICKET_REMINDER_REQUEST_CODE),
                    notification);
        }
    }

}
