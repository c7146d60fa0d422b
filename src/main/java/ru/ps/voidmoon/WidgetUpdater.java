/*
 * Rewrites every placed WVoc widget with one shared RemoteViews showing a fixed image, the app
 * name and the localized "off" text. A tap on the image opens the return intent.
 */
package ru.ps.voidmoon;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

class WidgetUpdater implements Runnable {

	public WidgetUpdater(Context context) {
		this.context = context;
	}

	Context context;

	@Override
	public void run() {

		final String ch = VoidMoonApplication.getLocalized(context, "off");

		ComponentName thisWidget = new ComponentName(context,
				WVoc.class);

		// If no widgets are placed, the id array is empty and nothing is updated.
		int[] appWidgetIds = AppWidgetManager.getInstance(context)
				.getAppWidgetIds(thisWidget);

		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		final RemoteViews remoteViews = new RemoteViews(
				context.getPackageName(), R.layout.widget);
		remoteViews.setImageViewResource(R.id.ib, R.drawable.moon_128);
		remoteViews.setTextViewText(R.id.place1,
				context.getResources().getString(R.string.app_name));
		remoteViews.setTextViewText(R.id.place, ch);
		// Request code 0 means every update reuses the same PendingIntent.
		remoteViews.setOnClickPendingIntent(R.id.ib, PendingIntent.getActivity(context, 0, VoidMoonApplication.getReturnIntent(context, false), 0));
		for (int i = 0; i < appWidgetIds.length; i++) {
			manager.updateAppWidget(appWidgetIds[i], remoteViews);
		}

	}

}
