/*
 * Shows which solar day is current and when its span ends, then reschedules. onCalculated fills
 * sunTimes from the calculator. Slot 0 equal to -1 means no result, slot 1 holds the day number,
 * and slots 2 and 3 bound the displayed span. When data exist, it posts notification 14 and
 * schedules the next run at the span's midpoint or its end. onDestroy cancels the alarm only if
 * started was never set.
 */
package ru.ps.voidmoon;

import android.app.Notification;
import android.app.PendingIntent;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class JSolarDay extends BaseCalculationJob {

	/**
	 * Starts as the application's shared array and is replaced on each fetchSunTimes call.
	 */
	private long[] sunTimes = VoidMoonApplication.timeStamps;

	@Override
	protected void onInterrupted() {
		Log.d("SSunDay", "cancelWrapper()");
		notificationManager.cancel(13);
		notificationManager.cancel(14);
		AlarmScheduler.cancelSunDay(this, preferences);
	}

	@Override
	public void onDestroy() {
		Log.d("SSunDay", "onDestroy()");
		if (!started)
			AlarmScheduler.cancelSunDay(this, preferences);
		super.onDestroy();
	}

	@Override
	public void onCalculated(Location location, boolean wakeup) {
		long ms = System.currentTimeMillis();

		Log.d("SSunDay", "calcWrapper()");

		fetchSunTimes(location);

		Log.d("SSunDay", "calcWrapperEnd()");

		// Without data the method returns before clearing the timeout or scheduling, so started
		// keeps its previous value.
		if (sunTimes == null || sunTimes.length == 0 || sunTimes[0] == -1)
			return;

		handler.removeCallbacks(timeoutTask);

		boolean stopped = isStopped();

		if (!stopped)
			showNotification(wakeup);

		boolean doStart = preferences.getBoolean("showsundaysnots", false);
		long now = System.currentTimeMillis();

		if (doStart && !stopped && sunTimes[0] != -1 && sunTimes[1] != -1
				&& sunTimes[3] > now) {
			long updateTime = sunTimes[3];
			// A span of 1000..5000 with now at 2000 gives the midpoint 3000. With now at 4000 the
			// midpoint has passed, so the end 5000 is used.
			long middleTime = (sunTimes[2] + sunTimes[3]) / 2;
			if (middleTime > now)
				updateTime = middleTime;

			AlarmScheduler.scheduleSunDay(this, wakeup,
					Math.max(now + 5000, updateTime), false, preferences);

			Log.d("SSunDay", VoidMoonApplication.fullDateFormat.format(updateTime));
		} else if (!stopped && doStart)

			AlarmScheduler.scheduleSunDay(this, wakeup, now + 60 * 60 * 1000,
					false, preferences);
		else
			AlarmScheduler.cancelSunDay(this, preferences);

		// Set after any of the three branches, the cancel branch included.
		started = true;
	}

	protected void fetchSunTimes(Location location) {
		sunTimes = getCalculator().timestampSpan(location.getTime(),
				location.getLatitude(), location.getLongitude(), 0,
				timeZone.getID());
	}

	private void showNotification(boolean mustVibro) {

		// The day number is stored 0-based and shown plus one.
		int number = (int) sunTimes[1];
		// A value of 12 in slot 0 selects the true-solar icon variant.
		boolean trueSolar = sunTimes[0] == 12;

		SimpleDateFormat std = getDateTimeFormat();

		String nightStart = std.format(sunTimes[2]);
		String nightEnd = std.format(sunTimes[3]);
		String contentTitle = VoidMoonApplication.getLocalized(this,
				"sundayday")
				+ " "
				+ Integer.toString(number + 1)
				+ ": "
				+ nightStart
				+ " "
				+ VoidMoonApplication.codePointToString(8212)
				+ " "
				+ nightEnd;

		int smallIcon = 0;
		int bigIcon = 0;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			smallIcon = AstroTables.getSunIcon(number, trueSolar);
			bigIcon = -1;

		} else {
			int[] icos = AstroTables.getSunIconPair(number, trueSolar);

			smallIcon = icos[0];
			bigIcon = icos[1];
		}

		PendingIntent pi = PendingIntent.getActivity(this, 0,
				VoidMoonApplication.getReturnIntent(this, languageLocked),
				0);

		String subTitle = VoidMoonApplication
				.getLocalized(this, "sundayday")
				+ " "
				+ Integer.toString(number + 1);
		String subString = nightStart + " "
				+ VoidMoonApplication.codePointToString(8212) + " " + nightEnd;

		boolean isClearNot = preferences.getBoolean(
				"clearnotificationsaftertheyarepressed", false);
		boolean serious = preferences.getBoolean("unclearablemsgsunday", false);

		int flags = 0;

		if (isClearNot)
			flags |= Notification.FLAG_AUTO_CANCEL;
		if (serious)
			flags |= Notification.FLAG_NO_CLEAR;

		boolean vibro = preferences.getBoolean(
				"USELIGHTVIBROSOUND201603131907", true);
		boolean nightMode = preferences.getBoolean("NIGHTMODE", true);
		int dayTime = calendar.get(Calendar.HOUR_OF_DAY);
		boolean sleepHours = dayTime >= 22 || dayTime < 9;
		long now = System.currentTimeMillis();

		int ledIndex = 0;

		// Vibrates only when now lies within 30 minutes on either side of the span start.
		// Refreshes further from the start stay silent.
		if ((vibro && Math.abs(now - sunTimes[2]) < 30 * 60 * 1000)) {
			ledIndex = -1;

			if (nightMode && sleepHours)
				ledIndex = 6;
		}

		Notification not = NotificationHelper.buildNotification(this,
				contentTitle, smallIcon, bigIcon, System.currentTimeMillis(),
				pi, subTitle, subString, flags, ledIndex);

		notificationManager.notify(14, not);

	}

	@Override
	protected void onPrepare() {

	}

}
