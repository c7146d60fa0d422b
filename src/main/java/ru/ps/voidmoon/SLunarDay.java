/*
 * Computes the current lunar day for a location, shows it as notification 9 when the next change
 * is within twelve hours, and schedules an alarm for the next recalculation. prefs, handler,
 * timeoutTask, calendar, notificationManager and ready come from BaseLocationService. A wake lock
 * with id 1 is held from onCreate to onDestroy.
 */
package ru.ps.voidmoon;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import ru.ps.calc.CalcResult;

public class SLunarDay extends BaseLocationService implements LocationReceiver {
	/**
	 * Reread from "USEINDIA" on each calculate, with the current value as the default.
	 */
	private boolean useIndia = false;

	@Override
	public void onCreate() {
		// The lock is taken before the superclass setup runs.
		WakeLockManager.acquire(this, 1);
		super.onCreate();
	}
	@Override
	public void onDestroy() {
		Log.d("SLunarDay", "onDestroy()");
		// ready becomes true only when calculate schedules an alarm; otherwise the lunar-day alarm
		// is cancelled here.
		if (!ready) AlarmScheduler.cancelLunarDay(this, prefs);

		WakeLockManager.release(1);
		super.onDestroy();
	}
	@Override
	protected void onStopped() {
		Log.d("SLunarDay", "cancelWrapper()");
		// Removes notifications 10 and 9 and the alarm together.
		notificationManager.cancel(10);
		notificationManager.cancel(9);
		AlarmScheduler.cancelLunarDay(this, prefs);
	}

	@Override
	public void calculate(Location loc, boolean wakeup) {
		long now = System.currentTimeMillis();
		System.currentTimeMillis();
		long next;

		boolean stopped = false;

		try {
			Log.d("SLunarDay", "calcWrapper()");
			useIndia = prefs.getBoolean("USEINDIA", useIndia);
			CalcResult times = computeDayTimes(loc);
			Log.d("SLunarDay", "calcWrapperEnd()");

			next = times.getNextChange();

			handler.removeCallbacks(timeoutTask);

			stopped = isStopped();
			if ((!stopped) && (next <= now + 43200000L)) showLunarDayNotification(times);
		} catch (Exception e) {
			next = now + 3600000L;
			Log.e("SLunarDay", "go()", e);
		}

		if (next > now + 43200000L) next = now + 3600000L;
		// An alarm is set only when the preference is on, the service is not stopped, and next
		// lies in the future.
		if ((prefs.getBoolean("showlunardaysnots", false)) && (!stopped) && (now < next)) {
			ready = true;
			AlarmScheduler.scheduleLunarDay(this, wakeup, next, false, prefs);
		}
	}

	/**
	 * calcEvent gives the current day's start and end, and sortedEvents gives the following event.
	 * That event's start becomes the next change and its end is stored as the kind, which
	 * showLunarDayNotification compares with 1.
	 */
	protected CalcResult computeDayTimes(Location location) {
		long now = System.currentTimeMillis();
		CalcResult day = getCalculator().calcEvent(useIndia, now, location.getLatitude(), location.getLongitude(), 0.0D);
		CalcResult next = getCalculator().sortedEvents(now, day.getStart(), day.getEnd(), true, location.getLatitude(), location.getLongitude(), 0.0D);

		day.setNextChange(next.getStart());
		day.setKind(next.getEnd());

		return day;
	}

	private void showLunarDayNotification(CalcResult r) {
		int num = r.getIndex();
		long sunrise = r.getStart();
		long sunset = r.getEnd();
		long ld = r.getKind();

		boolean nonIgnorable = ld == 1L;

		SimpleDateFormat dateFormat = getDateTimeFormat();

		String ticker = new StringBuilder()
				.append(localize("LunarDay")).append(" : ").append(num + 1).append(" ")
				.append(dateFormat.format(Long.valueOf(sunrise))).append(" ")
				.append(VoidMoonApplication.codePointToString(8212)).append(" ").append(dateFormat
						.format(Long.valueOf(sunset))).toString();

		int smallIcon = 0;
		int largeIcon = -1;

		// Before Lollipop only a day icon is used, and largeIcon stays -1.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			smallIcon = AstroTables.getDayIcon(num);
		} else {
			int icons[] = AstroTables.getDayIconAndColor(num);
			smallIcon = icons[0];
			largeIcon = icons[1];
		}

		Intent notificationIntent = VoidMoonApplication.getReturnIntent(this, autoLoadStates);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		String dateText = new StringBuilder().append(dateFormat.format(Long.valueOf(sunrise))).append(" ").append(VoidMoonApplication.codePointToString(8212)).append(" ").append(dateFormat.format(Long.valueOf(sunset))).toString();

		String title = new StringBuilder()
				.append(localize("LunarDay")).append(" ").append(num + 1).toString();

		boolean clearAfterPressed = prefs.getBoolean("clearnotificationsaftertheyarepressed", false);
		boolean unclearable = prefs.getBoolean("unclearablemsglunarday", false);

		int flags = 0;

		if (clearAfterPressed) {
			flags |= Notification.FLAG_AUTO_CANCEL;
		}

		if (unclearable) {
			flags |= Notification.FLAG_NO_CLEAR;
		}

		boolean wantsSound = prefs.getBoolean("USELIGHTVIBROSOUND201603131907", true);
		boolean nightMode = prefs.getBoolean("NIGHTMODE", true);

		// Night runs from 22:00 to 08:59, by the hour in the inherited calendar.
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		boolean night = (hour >= 22) || (hour < 9);

		// For example, a kind of 1 with sound on, night mode on and hour 23 gives 6; the same at
		// hour 12 keeps -1; any other kind, or sound off, gives 0.
		int defaults = -1;

		if ((nonIgnorable) && (wantsSound)) {
			if (nightMode && night)
				defaults = 6;
		} else {
			defaults = 0;
		}

		Notification notification = NotificationHelper.buildNotification(this, ticker, smallIcon, largeIcon,
				System.currentTimeMillis(), pendingIntent, title, dateText, flags, defaults);

		// Id 9 is the one onStopped cancels.
		notificationManager.notify(9, notification);
	}

	@Override
	protected void onCalculate() {
	}
}
