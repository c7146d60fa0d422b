/*
 * Builds a notification through the support-library compat builder, first creating a
 * high-importance channel on Android O and later. The channel's id and name come from the caller's
 * context class, so each context class gets its own channel. All of these channels are placed in
 * one group named after VoidMoonApplication.
 */
package ru.ps.voidmoon;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class NotificationHelper {

	public static Notification buildNotification(Context context,
			String ticker, int icon, int color, long time,
			PendingIntent intent, String title, String text, int extraFlags, int defaults) {
		String channelId = "";
		// createChannel uses API 26 classes, so it must stay behind this version check; on older
		// releases the empty channel id is passed instead.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			channelId = createChannel(context,
					context.getClass().getName(),
					context.getClass().getSimpleName());
		}
		android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(context, channelId);
		builder
		.setContentIntent(intent)
		.setTicker(ticker)
		.setWhen(time)
		.setContentTitle(title)
		.setContentText(text)
		.setDefaults(defaults);
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
			builder.setSmallIcon(icon);
		else {
			builder.setSmallIcon(icon);
			builder.setColor(color);
		}
		Notification noti = builder.build();
		// Extra flags are OR-ed onto the built notification, after the builder has set its own.
		noti.flags |= extraFlags;
		return noti;
	}

	public static String createChannel(Context context, String channelId, String channelName) {
		NotificationManager mNotificationManager = 
				(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		final String id = VoidMoonApplication.class.getSimpleName();
		final String appName = VoidMoonApplication.class.getSimpleName();
		NotificationChannelGroup group = new NotificationChannelGroup(
				id, appName);
		android.app.NotificationChannel channel = new android.app.NotificationChannel(
				channelId, channelName, android.app.NotificationManager.IMPORTANCE_HIGH);
		channel.setShowBadge(false);
		channel.setGroup(id);
		// The group is created before the channel that refers to it.
		mNotificationManager.createNotificationChannelGroup(group);
		mNotificationManager.createNotificationChannel(channel);
		return channelId;
	}

}
