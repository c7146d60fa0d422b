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
			String channelID, int icon, int color, long time,
			PendingIntent _intent, String title, String text, int exflags, int importance) {
		String channelId = "";
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			channelId = createChannel(context,
					context.getClass().getName(),
					context.getClass().getSimpleName());
		}
		android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(context, channelId);
		android.support.v4.app.NotificationCompat.Builder localObject = builder;
		localObject
		.setContentIntent(_intent)
		.setTicker(channelID)
		.setWhen(time)
		.setContentTitle(title)
		.setContentText(text)
		.setDefaults(importance);
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
			localObject.setSmallIcon(icon);
		else {
			localObject.setSmallIcon(icon);
			localObject.setColor(color);
		}
		Notification noti = localObject.build();
		noti.flags |= exflags;
		return noti;
	}

	public static String createChannel(Context context, String str_NC, String NC) {
		NotificationManager mNotificationManager = 
				(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		final String id = VoidMoonApplication.class.getSimpleName();
		final String appName = VoidMoonApplication.class.getSimpleName();
		NotificationChannelGroup group = new NotificationChannelGroup(
				id, appName);
		android.app.NotificationChannel localObject = new android.app.NotificationChannel(
				str_NC, NC, android.app.NotificationManager.IMPORTANCE_HIGH);
		localObject.setShowBadge(false);
		localObject.setGroup(id);
		mNotificationManager.createNotificationChannelGroup(group);
		mNotificationManager.createNotificationChannel(localObject);
		return str_NC;
	}

}
