/*
 * Posts notifications through the platform notification service on one shared channel, which it
 * registers before every post on Android 8.0 and later.
 */
package com.altero.pugpig.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class PPAppUtils {
	private static final String CHANNEL_ID = "pugpig_messages";

	/**
	 * Posts a notification under the given id; a later one with the same id replaces it.
	 */
	public static void showNotification(int id, String title, String subtitle, String message) {
		Context context = Application.context();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from API 26, and on those versions a notification must name a
		// registered channel or it is not shown.
		if (Build.VERSION.SDK_INT >= 26)
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Messages", NotificationManager.IMPORTANCE_DEFAULT));

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.stat_notify_error)
				.setContentTitle(title)
				.setContentText(message)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
		// A null or empty subtitle leaves the sub text unset.
		if (subtitle != null && !subtitle.isEmpty())
			builder.setSubText(subtitle);
		manager.notify(id, builder.build());
	}
}
