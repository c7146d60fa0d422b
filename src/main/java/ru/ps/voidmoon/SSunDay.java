/*
 * Shows which sun-day period is current, its 1-based number and its start and end, and schedules a
 * run inside or at the end of that period. calculate refreshes sunTimes from the calculator. It
 * stops early when there is no valid span, then notifies and picks the next alarm time, or cancels
 * everything when notifications are off. showNotification reads the array layout described below:
 * type, day number, start, end. Wake lock slot 6 is held from onCreate to onDestroy.
 */
package ru.ps.voidmoon;

import android.app.Notification;
import android.app.PendingIntent;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Sun Day notification service
 *
 */
public class SSunDay extends BaseLocationService {

	// array consists of
	// sun day type,
	// daynum,
	// lower bound,
	// upper bound

	private long[] sunTimes=VoidMoonApplication.timeStamps;

	@Override
	public void onCreate() {
		super.onCreate();
	    WakeLockManager.acquire(this, 6);
	}

	@Override
	protected void onCalculate() {
	}

	@Override
	protected void onStopped() {

		Log.d("SSunDay","cancelWrapper()");
		notificationManager.cancel(13);
		notificationManager.cancel(14);
    	AlarmScheduler.cancelSunDay(this, prefs);
	}

	private void showNotification(boolean useAlarms) {

    	int dayNumber= (int) sunTimes[1];
    	// Only a type value of 12 counts as daytime for the icon choice.
    	boolean daytime=sunTimes[0]==12L?true:false;

    	SimpleDateFormat sdf=getDateTimeFormat();
    	String start=sdf.format(sunTimes[2]);
    	String end=sdf.format(sunTimes[3]);

    	// The day number is shown 1-based.
    	String msg=VoidMoonApplication.getLocalized(this,"sundayday")+" "+Integer.toString(dayNumber+1)
    			+": "+start+" "+VoidMoonApplication.codePointToString(8212)+" "+end;

	   	int color;
	   	int sunIcon;

	   	if (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
	   		sunIcon = AstroTables.getSunIcon(dayNumber,daytime);
	   		color = -1;
	   	}
	   	else {
	   		int[] icons=AstroTables.getSunIconPair(dayNumber,daytime);
	   		sunIcon = icons[0];
	   		color = icons[1];
	   	}

    	PendingIntent contentIntent = PendingIntent.getActivity(this, 0, VoidMoonApplication.getReturnIntent(this, autoLoadStates), 0);

        String contentTitle=VoidMoonApplication.getLocalized(this,"sundayday") +" "+Integer.toString(dayNumber+1);
        String contentText=start+" "+VoidMoonApplication.codePointToString(8212)+" "+end;

        // Add ability to remove message
        int unclearable=prefs.getBoolean("clearnotificationsaftertheyarepressed", false) ? Notification.FLAG_AUTO_CANCEL : 0;
        boolean v=prefs.getBoolean("unclearablemsgsunday",false);
        if (v) unclearable|=Notification.FLAG_NO_CLEAR;

        boolean userVibroSound=prefs.getBoolean("USELIGHTVIBROSOUND201603131907",true);

        boolean nightMode=prefs.getBoolean("NIGHTMODE", true);
    	boolean isNightNow=!((calendar.get(Calendar.HOUR_OF_DAY)<22) && (calendar.get(Calendar.HOUR_OF_DAY)>=9));
        long now=System.currentTimeMillis();
        // Sound plays only within 30 minutes of the period start, before or after it. With a start
        // at 10:00, a run at 10:20 plays sound and a run at 10:40 is silent.
        userVibroSound=userVibroSound && Math.abs(now-sunTimes[2])<30*60*1000;
    	// At night with night mode on, only lights and vibration
    	int defaults=0;
    	if (userVibroSound) defaults=(nightMode && isNightNow) ? Notification.DEFAULT_LIGHTS|Notification.DEFAULT_VIBRATE : Notification.DEFAULT_ALL;

    	Notification notification=NotificationHelper.buildNotification(this,msg,sunIcon,color,System.currentTimeMillis(),contentIntent,contentTitle,contentText,unclearable,defaults);
        // The fixed id 14 replaces the previous sun-day notification.
        notificationManager.notify(14, notification);

	}

	@Override
	public void calculate(Location loc, boolean useAlarms) {
 		Log.d("SSunDay","calcWrapper()");
		fetchSunTimes(loc);
 		Log.d("SSunDay","calcWrapperEnd()");

 		// An empty span or type -1 returns before the timeout is removed or ready is set, so the
 		// timeout still fires and onDestroy may cancel the alarm.
 		if (sunTimes==null || sunTimes.length==0 || sunTimes[0]==-1) return;

		// hand off the timeout
		handler.removeCallbacks(timeoutTask);

		boolean stopped=isStopped();

		// Only notify if the user has requested it
		boolean showNots=prefs.getBoolean("showsundaysnots", false);
		if (!stopped && showNots) showNotification(useAlarms);

 		long now=System.currentTimeMillis();

		// Schedules only while the period's end is still ahead.
		if (showNots && !stopped && sunTimes[0]!=-1 && sunTimes[1]!=-1 && sunTimes[3]>now) {
			long exactTimeUntil=sunTimes[3];
			long approxTimeUntil=(sunTimes[2]+sunTimes[3])/2;
			// Wakes at the midpoint if it is still ahead, otherwise at the end. For a 10:00 to
			// 12:00 period, a run at 10:30 targets 11:00 and a run at 11:30 targets 12:00.
			long next=(approxTimeUntil>now) ? approxTimeUntil : exactTimeUntil;
	    	AlarmScheduler.scheduleSunDay(this, useAlarms, next, false, prefs);
	    	Log.d("SSunDay",VoidMoonApplication.fullDateFormat.format(next));
		}
		else if (showNots) {
			// When stopped, or once the interval has ended, a retry is set one hour ahead.
			AlarmScheduler.scheduleSunDay(this, useAlarms, now+3600000L, false, prefs);
		}
		// Without notifications, the notification and the schedule are cancelled.
		else onStopped();
		// Ready is set on every branch, so onDestroy leaves the schedule as set here.
		ready=true;
	}

	protected void fetchSunTimes(Location loc) {

		// Replaces sunTimes with a fresh four-value span for the location's time, coordinates and
		// time zone.
		sunTimes=getCalculator().timestampSpan(loc.getTime(),loc.getLatitude(),loc.getLongitude(),0.0,timeZone.getID());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
    	// Cancels the alarm only when calculate did not reach the point where ready is set.
    	if (!ready) AlarmScheduler.cancelSunDay(this, prefs);
    	WakeLockManager.release(6);
    	Log.d("SSunDay", "onDestroy()");
	}

}
