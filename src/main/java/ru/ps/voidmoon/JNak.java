/*
 * Shows the current nakshatra's name with its start and end as notification 11, and re-arms the
 * nakshatra alarm for the next change. onRun takes the shared nodeEvents list, loading it first
 * when it is null or empty, and reads the naksFull name array. performWork then decides whether
 * the list or the calculator supplies the data, calls computeNextChange to set the indexes or
 * currentNak and boundaries, and calls showNotification, which reads them. The started flag lets
 * onStopJob cancel the alarm when none was set during this run.
 */
package ru.ps.voidmoon;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.os.Build;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import ru.ps.calc.CalcResult;

public class JNak extends BaseJobService {

	private int currentNak;
	private long nextChange = 0;
	private int currentIndex = 0;
	/**
	 * Each entry holds a time and an index; a span runs from one entry's time to the next entry's
	 * time.
	 */
	private ArrayList<SavedPoint> nakEntries = new ArrayList<SavedPoint>();
	private boolean outOfRange = false;
	private int nextIndex = 0;
	private String[] nakNames;
	/**
	 * The default window runs from now to 10 days later; on the calculator path it is replaced by
	 * the result of nearestHouseBoundary.
	 */
	private long[] boundaries;

	public JNak() {
		boundaries = new long[]{System.currentTimeMillis(), System.currentTimeMillis()+ 10*24*3600*1000l};
	}

	@Override
	protected void onRun() {
        nakEntries = VoidMoonApplication.nodeEvents;

        if (nakEntries == null || nakEntries.size() == 0) {
            // The load runs only when the shared list is null or empty; if it is still empty
            // afterwards, performWork switches to the calculator.
            VoidMoonApplication.loadNodeEvents(this);
            nakEntries = VoidMoonApplication.nodeEvents;
        }

		// nakNames is indexed by the entry's getNakshatra(). An index past the end falls back to 0 below.
		nakNames = getResources().getStringArray(R.array.naksFull);

	}

	@Override
	public boolean onStopJob(JobParameters jobParameters) {
		if (!started) AlarmScheduler.cancelNakshatra(this, prefs);
        super.onDestroy();
        return super.onStopJob(jobParameters);
    }

	@Override
	public void performWork(boolean wakeup, boolean ready) {
		final long time = System.currentTimeMillis();
		
		outOfRange = time < AstroTables.tableRange[0] || time > AstroTables.tableRange[1] || nakEntries == null || nakEntries.size() == 0; 
		
		Log.d("SNakshatra", "calcWrapper()");
		nextChange = computeNextChange(time);

		Log.d("SNakshatra", "calcWrapperEnd()");

		boolean interrupted = isStopped();
		if (!interrupted) showNotification();
		final boolean nknNot = prefs.getBoolean("shownaksnots", true);
		if (nknNot && (!interrupted) && nextChange > time) {
			// The alarm is kept at least 5 s ahead of the current time.
			long when = Math.max(System.currentTimeMillis() + 5000l, nextChange);
			AlarmScheduler.scheduleNakshatra(this, wakeup, when, false, prefs);
			started=true;
		}else {
			if (interrupted || (!nknNot)) {
				AlarmScheduler.cancelNakshatra(this, prefs);
			}else{
				// Reached when the next change is not in the future; the job then retries an hour
				// later.
				AlarmScheduler.scheduleNakshatra(this, wakeup, time + 3600000l, false, prefs);
			}
		}
	}

	private void showNotification() {
		final SimpleDateFormat format = getDateTimeFormat();
		int ndx = outOfRange ? currentNak : nakEntries.get(currentIndex).getNakshatra();
		final long startDate = outOfRange ? boundaries[0] : nakEntries.get(currentIndex).getTime();
		// The end is the next entry's time; when the current entry is the last one, nextIndex
		// equals currentIndex, so the start and end coincide.
		final long finishDate = outOfRange  ? boundaries[1] : nakEntries.get(nextIndex).getTime();
		
		
		final int ib;
		int iL = -1;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) 
			ib = AstroTables.getNakIcon(ndx);
		else {
			final int[] ird = AstroTables.getNakIconPair(ndx);
			ib = ird[0];
			iL = ird[1];
		}
		ndx = ndx >= nakNames.length ? 0 : ndx;
		String nakName = nakNames[ndx];
		final String startDateStr = format.format(startDate);
		final String endDateStr = format.format(finishDate);
		
		final String title = nakName+": "+startDateStr+" "+VoidMoonApplication.codePointToString(8212)+" "+endDateStr;
		
		final PendingIntent pi = PendingIntent.getActivity(this, 0, VoidMoonApplication.getReturnIntent(this, languageLocked), 0);
		String ticker = startDateStr+" "+VoidMoonApplication.codePointToString(8212)+" "+endDateStr;
		
		
		int flags = 0;
        final boolean afterPress= prefs.getBoolean("clearnotificationsaftertheyarepressed", false);
        final boolean unclearable= prefs.getBoolean("unclearablemsgnak", false);

        if (afterPress) flags|=Notification.FLAG_AUTO_CANCEL;
        if (unclearable) flags|=Notification.FLAG_NO_CLEAR;
		boolean playSound = prefs.getBoolean("USELIGHTVIBROSOUND201603131907", true);
		final boolean nightMode = prefs.getBoolean("NIGHTMODE", true);
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        boolean sleepHours = (hours >= 22 || hours < 9);
        // With sound on, priority is 6 during night-mode sleep hours (22:00 to 08:59) and -1
        // otherwise; with sound off it is 0.
        int priority = (playSound ?  (nightMode && sleepHours ? 6 : -1) : 0);
		final Notification not = NotificationHelper.buildNotification(this, title, ib, iL, System.currentTimeMillis(), pi, nakName, ticker, flags, priority);

		// The fixed id 11 makes each run replace the previous nakshatra notification.
		notifier.notify(11, not);
	}

	private long computeNextChange(long millis) {
		// Reset on every run, so an index from an earlier run never carries over.
		currentIndex = 0;
		if (outOfRange) {
			// Calls setTropical(false) only around the nearestHouseBoundary call, then
			// setTropical(true). Keep the three calls together.
			getCalculator().setTropical(false);
			CalcResult res = getCalculator().nearestHouseBoundary(millis);
			getCalculator().setTropical(true);
			// currentNak and the window come from the calculator result, which showNotification
			// uses in place of list entries.
			currentNak=res.getIndex();
			this.boundaries = new long[]{res.getStart(), res.getEnd()};
			return boundaries[1];
		}else {
			// The loop bound stops before the last entry. For times [10, 20, 30] and millis 25,
			// the count reaches 2, the current index becomes 1 and the next 2, so the result is
			// 30. For millis 5 the count stays 0, the index is clamped to 0, and the result is 20.
			for (int i = 0; i < nakEntries.size() - 1 && nakEntries.get(i).getTime() <= millis; i++) {
				currentIndex++;
			}
			currentIndex = currentIndex - 1 >= 0 ? currentIndex -1 : 0;
			nextIndex = (nakEntries.size() - 1 < currentIndex+1 ?  nakEntries.size() - 1 : currentIndex+1);
			return nakEntries.get(nextIndex).getTime();
		}
		
	}

    @Override
    protected String localize(String resName) {
        return VoidMoonApplication.getLocalized(this, resName);
    }
}
