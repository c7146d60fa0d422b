/*
 * Home-screen widget provider that shows the app's current state, using a moon image and localized
 * text, and schedules its own periodic refresh. onEnabled and onUpdate take the device's language
 * and load the saved language prefs before anything is rendered. onUpdate then draws every
 * instance through updateWidget and arms an inexact repeating alarm that sends the standard update
 * broadcast back to this provider. onDisabled cancels that alarm with an equal PendingIntent.
 * updateWidget reads its flags from the app's shared prefs and keeps them in the static prefs
 * field.
 */
package ru.ps.voidmoon;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Arrays;
import java.util.Locale;

public class WVoc extends AppWidgetProvider {
  /**
   * Custom action that onReceive matches and then ignores.
   */
  private static String actionName = "ActionReceiverWidget";
  private static SharedPreferences prefs;
	  
  @Override
  public void onEnabled(Context context) {
	  // The device language is stored first and the saved language prefs are loaded after it, the
	  // same order onUpdate uses.
	  VoidMoonApplication.currentLang = Locale.getDefault().getLanguage();
	  VoidMoonApplication.loadLanguagePrefs(context);

	  super.onEnabled(context);
	  Log.d("myLogs", "onEnabled");
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager,
      int[] appWidgetIds) {

	super.onUpdate(context, appWidgetManager, appWidgetIds);

	// Repeated here because onUpdate can run in a fresh process without onEnabled, for example
	// from the periodic alarm.
	VoidMoonApplication.currentLang = Locale.getDefault().getLanguage();
	VoidMoonApplication.loadLanguagePrefs(context);

    // After each instance is drawn, the alarm is re-armed. The stored minutes are multiplied by
    // 60000, so the default 30 gives 1,800,000 ms, used as both the first delay and the repeat;
    // registering an equal PendingIntent replaces the earlier alarm.
    for (int i = 0; i < appWidgetIds.length; i++) {
      updateWidget(context, appWidgetManager, appWidgetIds[i]);
    }
    // The next refresh comes after the interval saved in the settings (minutes, at least 10).
    long interval = VoidMoonApplication.getPrefs(context).getLong("widgettimeupdate", 30) * 60000L;
    ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(AlarmManager.RTC,
        System.currentTimeMillis() + interval, interval, refreshIntent(context));
  }

  /** The update broadcast for every instance of this widget. */
  private static PendingIntent refreshIntent(Context context) {
    // The extra carries the widget ids known when the intent is built. Extras do not count in
    // PendingIntent matching, so this request-code-0 intent also matches for cancel, and
    // FLAG_UPDATE_CURRENT refreshes the id list.
    Intent i = new Intent(context, WVoc.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(context)
            .getAppWidgetIds(new ComponentName(context, WVoc.class)));
    return PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
  }
  
  @Override
  public void onReceive(Context context, Intent intent) {
    Log.d("myLogs", "onReceive ");
    super.onReceive(context, intent);
    // A deletion broadcast carrying one id is forwarded to onDeleted; the invalid-id default skips
    // broadcasts without that extra.
    if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intent.getAction())){
        final int appWidgetId = intent.getExtras().getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            this.onDeleted(context, new int[]{appWidgetId});
        }
    }else if (intent.getAction().equals(actionName)){
		// own action: nothing to handle here
	}
  }

  public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
    Log.d("myLogs", "updateWidget " + appWidgetId);
    RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
        R.layout.widget);

    // Re-read on every call and stored in the static field shared by all instances.
    prefs = VoidMoonApplication.getPrefs(context);
    boolean stop = prefs.getBoolean("stopped", false);
    boolean showMsg = prefs.getBoolean("showvocnots", false);
    
    // The active image and state text appear only when the app is not stopped and notifications
    // are shown; otherwise the neutral moon and the "off" text appear.
    if(!stop && showMsg){
    	// The state flag defaults to true, so a missing value shows the plain moon with "Now";
    	// false switches to the green moon and "notNow".
    	boolean b = prefs.getBoolean(VoidMoonApplication.currentStateKey, true);
    	int imgRes = R.drawable.moon;
    	String stateStr = "Now";
    	if(!b){
    		imgRes = R.drawable.moon_green;
    		stateStr = "notNow";
    	}
    	remoteViews.setImageViewResource(R.id.ib, imgRes);
    	remoteViews.setTextViewText(R.id.place1, VoidMoonApplication.getLocalized(context,"app_name"));
        remoteViews.setTextViewText(R.id.place, VoidMoonApplication.getLocalized(context,stateStr));    	
    }else{
    	remoteViews.setImageViewResource(R.id.ib, R.drawable.moon_128);
    	remoteViews.setTextViewText(R.id.place1, VoidMoonApplication.getLocalized(context,"app_name"));
        remoteViews.setTextViewText(R.id.place, VoidMoonApplication.getLocalized(context,"off"));
    }
    // A tap on the image opens the activity from getReturnIntent, with request code 0 and no
    // flags.
    Intent i = VoidMoonApplication.getReturnIntent(context, false);
    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i, 0);
    remoteViews.setOnClickPendingIntent(R.id.ib, pendingIntent);
    
    // Replaces the whole view of this one instance.
    appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
  }

  @Override
  public void onDeleted(Context context, int[] appWidgetIds) {
    super.onDeleted(context, appWidgetIds);
    Log.d("myLogs", "onDeleted " + Arrays.toString(appWidgetIds));
  }

  @Override
  public void onDisabled(Context context) {
    super.onDisabled(context);
    ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(refreshIntent(context));
    Log.d("myLogs", "onDisabled");
  }
}
