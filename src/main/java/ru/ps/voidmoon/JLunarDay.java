/*
 * Computes the current lunar day for a location, posts it as notification 9, and re-arms the
 * lunar-day alarm for the next change. onCalculated runs the flow: it reads the India switch,
 * calls calculateForLocation, cancels the pending timeout, and shows the notification only when
 * the job is not stopped and the next change falls within 12 hours. Failures, and results further
 * away than 12 hours, fall back to a retry one hour later. The started flag records that an alarm
 * was set, and onDestroy cancels the alarm when none was set.
 */
package ru.ps.voidmoon;

import android.app.Notification;
import android.app.PendingIntent;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import ru.ps.calc.CalcResult;

public class JLunarDay extends BaseCalculationJob {

	
	/**
	 * The default is false; it is refreshed from USEINDIA at the start of each calculation, before
	 * calculateForLocation reads it.
	 */
	private boolean useIndia = false;
	
	@Override
	protected void onInterrupted() {
		Log.d("JLunarDay", "cancelWrapper()");
		// Notification 9 is the one showNotification posts, so stopping removes the shown lunar
		// day as well as its alarm.
		notificationManager.cancel(10);
		notificationManager.cancel(9);
		AlarmScheduler.cancelLunarDay(this, preferences);
	}

	@Override
	protected void onPrepare() {
	}

	@Override
	public void onDestroy() {
		Log.d("JLunarDay", "onDestroy()");

        if (!started) {
			AlarmScheduler.cancelLunarDay(this, preferences);
		}
		super.onDestroy();
	}
	
	@Override
	public void onCalculated(Location loc, boolean wakeup) {
		long nextUpdate;
		boolean interrupted = false;
		long cTime = System.currentTimeMillis();
		try {
			long start = System.currentTimeMillis();
			Log.d("JLunarDay", "calcWrapper()");
				
			useIndia = preferences.getBoolean("USEINDIA", useIndia);
				
			CalcResult res = calculateForLocation(loc);
				
			Log.d("JLunarDay", "calcWrapperEnd()" + (System.currentTimeMillis() - start));
			nextUpdate = res.getNextChange();
			// Removes any pending run of timeoutTask, because the calculation has already
			// returned.
			handler.removeCallbacks(timeoutTask);
			interrupted = isStopped();
			// 43200000 ms is 12 hours. For example, with a next change 13 hours away, nothing is
			// shown, and the check below moves the update to one hour from now.
			if (!interrupted && nextUpdate <= cTime + 43200000l) {
				showNotification(res);
			}
		} catch (Exception e) {
			// Any exception, including one from the calculator, sets a retry 3600000 ms (one hour)
			// out; interrupted stays false, so the alarm is re-armed if the switch is on.
			nextUpdate = cTime + 3600000l;
			Log.e("JLunarDay", "go()", e);
		}
		if (nextUpdate > cTime + 43200000l) {
			nextUpdate = cTime + 3600000l;
		}
		final boolean sdnots = preferences.getBoolean("showlunardaysnots", false);
		cTime = System.currentTimeMillis();
		if (sdnots && (!interrupted) && cTime < nextUpdate) {
			started=true;
			// Math.max keeps the alarm at least 5 s ahead. For example, a change due 2 s from now
			// is scheduled 5 s from now.
			AlarmScheduler.scheduleLunarDay(this, wakeup, Math.max(cTime+5000l, nextUpdate), false, preferences);
		}else{
			// The path below is reached when the next change has already passed, or when the job
			// was stopped or the switch is off. Only the first case schedules an hourly retry.
			if (interrupted || (!sdnots)) {
				AlarmScheduler.cancelLunarDay(this, preferences);
			}else{
				AlarmScheduler.scheduleLunarDay(this, wakeup, cTime + 3600000l, false, preferences);
				started=true;
			}
		}
	}
	
	protected CalcResult calculateForLocation(Location loc) {
		final long utc = System.currentTimeMillis();
		final CalcResult res = getCalculator().calcEvent(useIndia, utc, loc.getLatitude(), loc.getLongitude(), 0.0);
		// Feeds the first result's start and end into a second call, whose start and end become
		// res's next start and end; onCalculated reads getNextChange() as the next update.
		final CalcResult res2 = getCalculator().sortedEvents(utc, res.getStart(), res.getEnd(), true, loc.getLatitude(), loc.getLongitude(), 0.0);
		res.setNextChange(res2.getStart());
		res.setKind(res2.getEnd());
		return res;
	}
	
	private void showNotification(CalcResult res) {
		final int ld = res.getIndex();
		long from = res.getStart();
		long to = res.getEnd();
		boolean susp = res.getKind() == 1;
		final SimpleDateFormat format = getDateTimeFormat();

		// The day index is zero-based and is shown one-based, so index 0 appears as day 1.
		final String title = localize("LunarDay") + " : " + (ld + 1) + " " + format.format(from) + " " + VoidMoonApplication.codePointToString(8212) + " " + format.format(to);
		final int ib;
		int iL = -1;
		// Before Lollipop only an icon is used and iL stays -1; from Lollipop on, the table also
		// supplies a colour.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) 
			ib = AstroTables.getDayIcon(ld);
		else {
			final int[] ird = AstroTables.getDayIconAndColor(ld);
			ib = ird[0];
			iL = ird[1];
		}
		final PendingIntent pi = PendingIntent.getActivity(this, 0, VoidMoonApplication.getReturnIntent(this, languageLocked), 0);
		final String tickerText = format.format(from)+" "+VoidMoonApplication.codePointToString(8212)+" "+format.format(to);
		final String tT = localize("LunarDay")+" "+(ld+1);
		int flags = 0;
        final boolean afterPress= preferences.getBoolean("clearnotificationsaftertheyarepressed", false);
        final boolean unclearable= preferences.getBoolean("unclearablemsglunarday", false);

        if (afterPress) flags|=Notification.FLAG_AUTO_CANCEL;
        if (unclearable) flags|=Notification.FLAG_NO_CLEAR;
		boolean playSound = preferences.getBoolean("USELIGHTVIBROSOUND201603131907", true);
		final boolean nightMode = preferences.getBoolean("NIGHTMODE", true);
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        // Sleep hours run from 22:00 to 08:59, so hour 23 counts and hour 9 does not.
        boolean sleepHours = (hours >= 22 || hours < 9);
        // Priority is 0 unless getKind() is 1 and sound is on. In that case it is 6 at night with night
        // mode enabled, else -1.
        int priority = (susp && playSound ? (nightMode && sleepHours ? 6 : -1) : 0);

		final Notification not = NotificationHelper.buildNotification(this, title, ib, iL, System.currentTimeMillis(), pi, tT, tickerText, flags, priority);
		// The same id 9 is reused, so each run replaces the previous lunar-day notification
		// instead of adding a new one.
		notificationManager.notify(9, not);
	}
	
}
