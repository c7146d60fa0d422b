/*
 * Shows the Moon's current sign and whether it is void as notification 1. It also stores that void
 * state under currentStateKey, refreshes every WVoc widget, and schedules the void-moon alarm for
 * the next change. onRun takes the shared dayEvents list. performWork decides whether that list or
 * the calculator's houseSpans supplies the data, calls computeNextChange to fill in the indexes or
 * the sign, voidPhase and boundaries, and only then calls showNotification, which reads them. The
 * started flag tells onStopJob whether an alarm was set during this run.
 */
package ru.ps.voidmoon;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class JMoonInZodiac extends BaseJobService {

	/**
	 * voidPhase and sign are filled in only on the calculator path; in range, isVoidNow and the
	 * icon read the list entries instead.
	 */
	private int voidPhase;
	/**
	 * The default window runs from now to 10 days later (864000000 ms). On the calculator path it
	 * is replaced by the window that houseSpans returns.
	 */
	private long[] boundaries;

	private int sign;

	private long nextChange = 0;

	private boolean stateChanged = false;

	private ArrayList<DateSpan> zodiacEntries = new ArrayList<>();
	
	private boolean outOfRange = false;
	/**
	 * These are positions in zodiacEntries, set by computeNextChange; previousIndex and nextIndex
	 * are clamped to the list's bounds.
	 */
	private int currentIndex = 0;
	private int previousIndex = 0;
	private int nextIndex = 0;
	protected boolean justSeptenerPlanets = true;

	public JMoonInZodiac() {
		boundaries = new long[]{System.currentTimeMillis(), System.currentTimeMillis()+ 10*24*3600*1000l};
	}

	@Override
	protected void onRun() {
		// The shared list may be null or empty here; performWork treats both cases as out of range
		// instead of indexing into it.
		zodiacEntries = VoidMoonApplication.dayEvents;
	}

	@Override
	public boolean onStopJob(JobParameters jobParameters) {
		// WakeLockManager.release(5) releases the same lock id that BRVoidMoon acquires.
		if (!started) AlarmScheduler.cancelVoidMoon(this, prefs);
		WakeLockManager.release(5);
		Log.d("SVoidMoon", "VoidMoon: onDestroy()");
        return super.onStopJob(jobParameters);
    }

	@Override
	public void performWork(boolean wakeup, boolean ready) {
		final long time = System.currentTimeMillis();
		justSeptenerPlanets=prefs.getBoolean("showjustseptenerplanets", justSeptenerPlanets);
		
		// Set before computeNextChange and showNotification, which both branch on it. Clock times
		// outside AstroTables.tableRange, or a null or empty list, switch to the calculator.
		outOfRange = time < AstroTables.tableRange[0] || time > AstroTables.tableRange[1] || zodiacEntries == null || zodiacEntries.size() == 0; 
		
		Log.d("SVoidMoon", "calcWrapper()");
		nextChange = computeNextChange(time);

		Log.d("SVoidMoon", "calcWrapperEnd()");

		boolean interrupted = isStopped();
		if (!interrupted) showNotification();
		// Defaults to true, matching the default that BRAutoStart uses for this switch.
		final boolean vocNot = prefs.getBoolean("showvocnots", true);
		if (vocNot && (!interrupted) && nextChange > time) {
			// The alarm is kept at least 5 s ahead of the current time.
			long when = Math.max(System.currentTimeMillis()+5000l, nextChange);
			AlarmScheduler.scheduleVoidMoon(this, wakeup, when, false, prefs);
			started=true;
		}else {
			if (interrupted || (!vocNot)) {
				AlarmScheduler.cancelVoidMoon(this, prefs);
			} else {
				// Reached when the next change is not in the future, for example when the clock is
				// past the last list entry's start; the job then retries an hour later.
				AlarmScheduler.scheduleVoidMoon(this, wakeup, time + 3600000l, false, prefs);
			}
		}
	}

	/**
	 * Void out of range means voidPhase 0. In range, it means the current entry's getType() is 12 or
	 * more.
	 */
	private boolean isVoidNow() {
		boolean started = false;
		if (outOfRange) {
			started = voidPhase == 0;
		}else {
			started = zodiacEntries.get(currentIndex).getType() >= 12;
		}
		return started;
	}

	private void showNotification() {

		final SimpleDateFormat format = getDateFormat();
		final SimpleDateFormat tFormat = getDateTimeFormat();
		
        final long from = outOfRange ?  boundaries[0] : zodiacEntries.get(currentIndex).getStart();
		final long to = outOfRange ? boundaries[1] : zodiacEntries.get(currentIndex).getEnd();
		boolean isVoid = isVoidNow();
			// The stored state is just the void flag; it is committed below under currentStateKey.
			stateChanged = isVoid;
			
			// A void entry's type is 12 or more rather than a sign, so while void the sign is
			// taken from the previous entry. For example, with entries [sign 3, void] and the
			// current index at 1, sg is 3.
			int sg = outOfRange ? sign : zodiacEntries.get(isVoid ? previousIndex : currentIndex).getType();
			
			final int ib;
			int iL = -1;
		
			format.format(from);
			format.format(to);
			
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) 
				ib = AstroTables.getIcon(sg, isVoid, prefs.getBoolean("USEOLDICONS", false));
			else {
				final int[] ird = AstroTables.getIconPair(sg, isVoid);
				ib = ird[0];
				iL = ird[1];
			}
			
			String tickerText=tFormat.format(from)+" "+VoidMoonApplication.codePointToString(8212)+" "+tFormat.format(to);
			String tT = localize(AstroTables.getPlanetKey(sg))+(isVoid ? ": "+VoidMoonApplication.getLocalized(this, "voidText") : "");
			
			String notificationText = localize(AstroTables.getPlanetKey(sg))+(isVoid ? ": "+VoidMoonApplication.getLocalized(this, "voidText") : "")+": "+tickerText;
			
			final PendingIntent pi = PendingIntent.getActivity(this, 0, VoidMoonApplication.getReturnIntent(this, languageLocked), 0);
			
			int flags = 0;
            final boolean afterPress= prefs.getBoolean("clearnotificationsaftertheyarepressed", false);
            final boolean unclearable= prefs.getBoolean("unclearablemsgvm", false);

            if (afterPress) flags|=Notification.FLAG_AUTO_CANCEL;
            if (unclearable) flags|=Notification.FLAG_NO_CLEAR;
			boolean playSound = prefs.getBoolean("USELIGHTVIBROSOUND201603131907", true);
			final boolean nightMode = prefs.getBoolean("NIGHTMODE", true);
            int hours = calendar.get(Calendar.HOUR_OF_DAY);
            boolean sleepHours = (hours >= 22 || hours < 9);
            // Unlike the lunar-day job, priority here does not depend on an event kind: with sound
            // on it is 6 during night-mode sleep hours and -1 otherwise, and with sound off it is
            // 0.
            int priority = (playSound ?  (nightMode && sleepHours ? 6 : -1) : 0);
			
			final Notification not = NotificationHelper.buildNotification(this, notificationText, ib, iL, System.currentTimeMillis(), pi, tT, tickerText, flags, priority);
			
			
			notifier.notify(1, not);
			
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean(VoidMoonApplication.currentStateKey, stateChanged);
			edit.commit();
			
			// Every WVoc widget instance gets the same views: the sign icon, the app name and a
			// Now or notNow label, with a tap opening the same intent as the notification.
			ComponentName widget = new ComponentName(this, WVoc.class);
			final int[] wIds = AppWidgetManager.getInstance(this).getAppWidgetIds(widget);
			
			AppWidgetManager widgetService = AppWidgetManager.getInstance(this);
			RemoteViews views = new RemoteViews(this.getPackageName(), R.layout.widget);
			views.setImageViewResource(R.id.ib, ib);
			views.setTextViewText(R.id.place1, localize("app_name"));
			views.setTextViewText(R.id.place, localize(isVoid ? "Now" : "notNow"));
			views.setOnClickPendingIntent(R.id.ib, pi);
			for (int i = 0; i < wIds.length; i++) widgetService.updateAppWidget(wIds[i], views);
			
			

	}

	private long computeNextChange(long millis) {
		
		if (outOfRange) {
			long[] res = getCalculator().houseSpans(millis, justSeptenerPlanets);
			sign = (int) res[0];
			voidPhase = (int) res[1];
			// The calculator supplies the sign, the void phase and the window bounds. The window's end
			// is the next change.
			this.boundaries = new long[]{res[2], res[3]};
			return boundaries[1];
		}else {
			currentIndex = 0;
			// Counts the entries that start at or before millis. For starts [10, 20, 30] and
			// millis 25, the count is 2, so the current index is 1, the previous is 0, the next is
			// 2, and the result is 30. For millis 35 the count is 3, so the current index is 2 and
			// the next is clamped to 2, giving 30, which is not in the future.
			for (int i = 0; i < zodiacEntries.size() && zodiacEntries.get(i).getStart() <= millis; i++) {
				currentIndex++;
			}
			currentIndex = currentIndex - 1 < 0 ? 0 : currentIndex -1;
			previousIndex = currentIndex - 1 >= 0 ? currentIndex -1 : 0;
			nextIndex = (zodiacEntries.size() - 1 < currentIndex+1 ?  zodiacEntries.size() - 1 : currentIndex+1);
			return zodiacEntries.get(nextIndex).getStart();
		}
		
	}
}
