/*
 * Lazily creates one instance bound to the application context; its constructor registers a
 * high-importance channel named after the app, and the three alert methods all post through show.
 * Titles and messages are keys resolved by LocalizationManager. Each alert kind has a fixed
 * notification id, so showing it again replaces the earlier one instead of adding a second.
 */
package com.valvivo.geolocation.app.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.valvivo.geolocation.app.lib.LocalizationManager;
import com.valvivo.geolocation.app.lib.SysLog;

import net.garrerel.tevolve.app.R;

/**
 * Posts the geolocation alerts as Android notifications on one channel; tapping one opens the
 * settings screen that fixes it.
 */
public class NotificationManager {
	private static final String TAG = "NotificationManager";
	private static final String CHANNEL_ID = "geolocation_alerts";
	private static final int SYNC_ALERT_ID = 1;
	private static final int LOCATION_ALERT_ID = 2;
	private static final int LOCATION_PERMISSION_ALERT_ID = 3;
	private static NotificationManager notificationManager;
	private Context context;
	private LocalizationManager localizationManager;
	private NotificationManagerCompat notificationManagerCompat;

	private NotificationManager(Context context) {
		this.context = context;
		localizationManager = LocalizationManager.getInstance(context);
		notificationManagerCompat = NotificationManagerCompat.from(context);
		// On Android 8 and later a notification on a channel that was never created is not shown,
		// so the channel exists before any show; repeating the call with the same id does not add
		// a second channel.
		notificationManagerCompat.createNotificationChannel(
				new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_HIGH)
						.setName(localizationManager.getAppName()).build());
	}

	public static NotificationManager getInstance(Context context) {
		// The application context keeps the singleton from holding on to whichever activity or
		// service asked first.
		if (notificationManager == null)
			notificationManager = new NotificationManager(context.getApplicationContext());
		return notificationManager;
	}

	public void showSyncAlert() {
		show(SYNC_ALERT_ID, "SYNC_WARNING", "SYNC_MSG", new Intent(Settings.ACTION_SYNC_SETTINGS));
	}

	public void showLocationAlert() {
		show(LOCATION_ALERT_ID, "GEOLOCATION_WARNING", "LOCATION_MSG",
				new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}

	public void showLocationPermissionAlert() {
		// The package URI opens this app's own details screen, where location permission can be
		// granted.
		show(LOCATION_PERMISSION_ALERT_ID, "WARNING", "LOCATION_PERMISSION_MSG",
				new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
						Uri.fromParts("package", context.getPackageName(), null)));
	}

	private void show(int id, String title, String message, Intent settingsIntent) {
		SysLog.show(TAG, "SHOWING ALERT " + title);
		// Needed because the settings activity is started from the notification, outside any
		// existing task.
		settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The alert id doubles as request code so the three PendingIntents stay distinct;
		// FLAG_UPDATE_CURRENT refreshes an existing one, and newer Android releases require an
		// explicit mutability flag.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, id, settingsIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		String text = localizationManager.getString(message);
		// BigTextStyle lets a long message expand past one line, and auto-cancel removes the alert
		// once tapped.
		notificationManagerCompat.notify(id, new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(localizationManager.getString(title))
				.setContentText(text)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.build());
	}
}
