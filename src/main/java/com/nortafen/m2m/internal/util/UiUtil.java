/*
 * Posts status bar notifications that open the app's launch activity with the message in their
 * extras, cancels them by id, and splits a message into a short title and the rest.
 * sendNotification reads the icon and channel id from M2MSvcConfig and the sound from soundResId;
 * getMessage expects the title getTitle produced, since it drops exactly that many leading
 * characters.
 */
package com.nortafen.m2m.internal.util;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.nortafen.m2m.internal.M2MServiceUtil;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.log.Log;

/**
 * Static class for user  notification methods.
 */
public class UiUtil {
	/**
	 * Longest title getTitle returns; a message up to this length becomes the whole title.
	 */
	private static final int MAX_TITLE_CHARS = 30;

	/**
	 * Raw resource id for the sound of non-silent notifications; left at its default of 0, the
	 * sound URI names resource 0.
	 */
	public static int soundResId;

	private UiUtil() {
	}

	public static void toast(final Context context, final String msg) {
	}

	/**
	 * Sends notification to status bar.
	 * 
	 * @param context
	 *            application context
	 * @param notificationId
	 *            notification id, used to cancel notification.
	 * @param title
	 *            Title of the notification
	 * @param body
	 *            Body of the notification
	 * @param silent
	 *            if true app will not play sound
	 * @throws ClassNotFoundException
	 *             Thrown if Intent can not be created for required activity
	 */
	@SuppressLint("InlinedApi")
	public static void sendNotification(final Context context,
			final int notificationId, final String title, final String body,
			final boolean silent) throws ClassNotFoundException {

		final Context appContext = context.getApplicationContext();
		int appIconId = M2MSvcConfig.instance(appContext)
				.getNotificationDrawableId();
		M2MSvcConfig config = M2MSvcConfig.instance(context);
		String packageName = appContext.getPackageName();
		Intent launchIntent = appContext.getPackageManager()
				.getLaunchIntentForPackage(packageName);
		// The package's launcher activity is the target, so tapping the notification opens the
		// app's entry screen; Class.forName throws the declared ClassNotFoundException if that
		// class can't be loaded.
		String className = launchIntent.getComponent().getClassName();
		Intent intent = new Intent(appContext, Class.forName(className));
		intent.setPackage(packageName);
		intent.putExtra("id", notificationId);
		intent.putExtra("m2m_entry", true);
		intent.putExtra("message", body);
		intent.putExtra("title", title);
		M2MServiceUtil.addIntentSignature(context, intent);
		// Updating the current intent gives a reused id this notification's extras.
		final PendingIntent contentIntent = PendingIntent.getActivity(
				appContext, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		String channelId = config.getNotificationChannelId();
		if( channelId == null && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O )
		{
			Log.PUB_INFO.w("WARN", "M2MBeaconMonitor.setNotificationChannelId() must be called when targeting Android O and greater, in order to receive notifications on Android O devices");
		}

		NotificationCompat.Builder mBuilder;
		// The channel constructor is used only when both the device and the app's target SDK are O
		// or higher; without a configured channel a placeholder id is used, after the warning
		// above.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O )
		{
			if( channelId == null )
				channelId = "m2m_channel_id_notset";

			mBuilder = new NotificationCompat.Builder(appContext, channelId);
		}
		else
			mBuilder = new NotificationCompat.Builder(appContext);

		mBuilder.setContentTitle(title).setContentIntent(contentIntent)
				.setSmallIcon(appIconId).setContentText(body);
		NotificationCompat.BigTextStyle getBigText = new NotificationCompat.BigTextStyle();
		getBigText.bigText(body);
		mBuilder.setStyle(getBigText);
		// Silent notifications keep only default lights; others add the soundResId sound and
		// default vibration.
		if (silent) {
			mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
		} else {
			mBuilder.setSound(Uri.parse("android.resource://" + packageName
					+ "/" + soundResId));
			mBuilder.setDefaults(Notification.DEFAULT_LIGHTS
					| Notification.DEFAULT_VIBRATE);
		}

		mBuilder.setAutoCancel(true);

		final Notification n = mBuilder.build();
		NotificationManager mNotificationManager = (NotificationManager) appContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting under an id already shown replaces that notification; dismissNotification
		// cancels by the same id.
		mNotificationManager.notify(notificationId, n);
	}

	/**
	 * Dismisses notification.
	 */
	public static void dismissNotification(Context context, int notificationId) {
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(notificationId);
	}

	/**
	 * Gets deal's title.
	 */
	public static String getTitle(String message) {
		String resultTitle = "";

		if (message != null) {
			if (message.length() <= MAX_TITLE_CHARS)
				resultTitle = message;
			else {
				// Example: the 41-character message "Save big today, limited offer for members"
				// splits at the comma; the first piece has 14 characters, so the title is "Save
				// big today," with its comma.
				String[] result = message.split("[,!.]");
				if (result[0].length() <= MAX_TITLE_CHARS) {
					if (message.length() > result[0].length())
						resultTitle = message.substring(0,
								result[0].length() + 1);
				} else {

					// When the first piece is too long, the title is the first 30 characters cut
					// back to their last space, or all 30 if there is no space.
					String substring = message.substring(0, MAX_TITLE_CHARS);

					final int lastSpaceIndex = substring.lastIndexOf(" ");
					if (lastSpaceIndex == -1)
						resultTitle = substring;
					else {
						resultTitle = substring.substring(0,
								lastSpaceIndex);
					}
				}
			}
		}

		return resultTitle;
	}

	/**
	 * Gets deal's body
	 */
	public static String getMessage(String message, String title) {
		String resultBody = "";

		if (message != null && title.length() <= message.length()) {
			// With the title above, this returns " limited offer for members", leading space
			// included; a title longer than the message gives an empty body.
			resultBody = message.substring(title.length(), message.length());
		}

		return resultBody;
	}

}
