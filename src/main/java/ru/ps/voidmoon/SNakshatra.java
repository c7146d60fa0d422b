/*
 * Shows the current nakshatra and its time span as a notification and schedules a run at the next
 * boundary. onStartWork loads the shared boundary list and the localized names. doWork picks one
 * of two sources: that precomputed list, or a direct calculator lookup when now is outside
 * AstroTables.tableRange or the list is empty. findBoundary sets startIndex and endIndex, or
 * currentNak and range, and showNotification reads whichever set matches useBounds, so
 * findBoundary must come first. Wake lock slot 2 is held from onCreate to onDestroy.
 */
package ru.ps.voidmoon;

import android.app.Notification;
import android.app.PendingIntent;
import android.os.Build;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import ru.ps.calc.CalcResult;

/**
 * Nakshatra notification service.
 */
public class SNakshatra extends SBaseService {
	private String[] nakNames;
	private long nextBoundary=0;
	private int currentNak;
	private int startIndex=0;
	private int endIndex=0;
	private ArrayList<SavedPoint> boundaries=new ArrayList<SavedPoint>();
	private boolean useBounds=false;
	/**
	 * Starts as now to now plus 864000000 ms (ten days). It is replaced whenever the calculator
	 * lookup runs.
	 */
	private long[] range=new long[]{System.currentTimeMillis(),System.currentTimeMillis() + 864000000L};

	@Override
	public void onCreate() {
	    WakeLockManager.acquire(this, 2);
		super.onCreate();
	}

    @Override
    public void onDestroy() {

    	Log.d("SNakshatra","onDestroy()");
    	// Cancels the pending alarm only when doWork did not schedule one.
    	if (!running) AlarmScheduler.cancelNakshatra(this, prefs);
    	WakeLockManager.release(2);
        super.onDestroy();

    }

    @Override
    protected void onStartWork() {

    	// Uses the application's shared list. If that list is missing or empty, it loads the list
    	// and reads the field again.
    	boundaries=VoidMoonApplication.nodeEvents;
    	if (boundaries==null || boundaries.size()==0) {
			VoidMoonApplication.loadNodeEvents(this);
			boundaries=VoidMoonApplication.nodeEvents;
    	}
    	nakNames=getResources().getStringArray(R.array.naksFull);
    }

	@Override
	public void doWork(boolean wakeup, boolean initialized) {
		long now=System.currentTimeMillis();
		// The calculator lookup is used whenever the precomputed table does not cover now or has
		// no entries.
		useBounds=!(now>=AstroTables.tableRange[0] && now<=AstroTables.tableRange[1])
				|| (boundaries==null || boundaries.size()==0);

		Log.d("SNakshatra","calcWrapper()");
    	nextBoundary=findBoundary(now);
		Log.d("SNakshatra","calcWrapperEnd()");

		boolean stopped=isStopped();
		if (!stopped) showNotification();

		boolean shows=prefs.getBoolean("shownaksnots", true);
		// No alarm is set when the boundary is not in the future. running then stays false, so
		// onDestroy cancels any pending alarm.
		if (shows && !stopped && nextBoundary>now) {
			AlarmScheduler.scheduleNakshatra(this, wakeup, nextBoundary, false, prefs);
			running=true;
		}

	}

	private void showNotification() {

    	SimpleDateFormat sdf=getDateFormat();

		// In list mode the span runs from the boundary at startIndex to the one at endIndex, and
		// the nakshatra comes from the start entry.
		int ni=useBounds ? currentNak : boundaries.get(startIndex).getNakshatra();
		long st=useBounds ? range[0] : boundaries.get(startIndex).getTime();
		long et=useBounds ? range[1] : boundaries.get(endIndex).getTime();

   		int color;
	   	int nakIcon;

	   	if (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
	   		nakIcon = AstroTables.getNakIcon(ni);
			color = -1;
	   	}
	   	else {
	   		int[] icons=AstroTables.getNakIconPair(ni);
	   		nakIcon = icons[0];
	   		color = icons[1];
	   	}
	   	// This fallback runs after the icon lookup, so only the name lookups below use the clamped
	   	// index.
	   	if (ni >= nakNames.length) ni=0;
	    String mes=nakNames[ni]+": "+sdf.format(st)+" "+VoidMoonApplication.codePointToString(8212)+" "+sdf.format(et);
    	PendingIntent contentIntent = PendingIntent.getActivity(this, 0, VoidMoonApplication.getReturnIntent(this, autoLoadStates), 0);

        String contentTitle=nakNames[ni];
        String contentText=sdf.format(st)+" "+VoidMoonApplication.codePointToString(8212)+" "+sdf.format(et);

        // Add ability to remove message
        int unclearable=prefs.getBoolean("clearnotificationsaftertheyarepressed", false) ? Notification.FLAG_AUTO_CANCEL : 0;
        boolean unclearablenak=prefs.getBoolean("unclearablemsgnak",false);
        if (unclearablenak) unclearable|=Notification.FLAG_NO_CLEAR;

        boolean userVibroSound=prefs.getBoolean("USELIGHTVIBROSOUND201603131907",true);

        boolean nightMode=prefs.getBoolean("NIGHTMODE", true);
        // Night is 22:00 through 08:59, the same window the other notification services use.
        boolean isNightNow=calendar.get(Calendar.HOUR_OF_DAY)<22 && (calendar.get(Calendar.HOUR_OF_DAY)>=9)?false:true;

    	boolean nightAndShouldNotInform=nightMode && isNightNow;
    	int defaults=0;
    	if (userVibroSound) defaults=nightAndShouldNotInform ? Notification.DEFAULT_LIGHTS|Notification.DEFAULT_VIBRATE : Notification.DEFAULT_ALL;

    	Notification notification=NotificationHelper.buildNotification(this,mes,nakIcon,color,System.currentTimeMillis(),contentIntent,contentTitle,contentText,unclearable,defaults);
        // The fixed id 11 replaces the previous nakshatra notification.
        notificationManager.notify(11, notification);
	}

	/**
	 * Returns the time of the next boundary. It also leaves either the index pair or currentNak
	 * and range set for showNotification.
	 */
	private long findBoundary(long now) {

		startIndex=0;
		long next=0;
		if (useBounds) {
			// Tropical mode is off for this single lookup and turned back on right after.
			getCalculator().setTropical(false);
			CalcResult nakRes=getCalculator().nearestHouseBoundary(now);
			getCalculator().setTropical(true);

			// The returned result supplies the nakshatra index and its start and end, and the end
			// becomes the next alarm time.
			currentNak=nakRes.getIndex();
			range=new long[]{nakRes.getStart(),nakRes.getEnd()};
			return range[1];
		}

		// Counts leading entries at or before now, capped at size-1. With times 10,20,30,40 and
		// now=25, the count reaches 2, so startIndex becomes 1 and endIndex 2, giving the span 20
		// to 30.
		for (int i=0;i<boundaries.size()-1;i++) {
			if (boundaries.get(i).getTime()>now) break;
			startIndex++;
		}

		// If now is before the first entry, startIndex stays 0. If the list has one entry,
		// endIndex is also 0, so the start and end times are the same.
		startIndex=startIndex-1>=0?startIndex-1:0;
		endIndex=(boundaries.size()-1 < startIndex+1?boundaries.size()-1:(startIndex+1));
		next=boundaries.get(endIndex).getTime();

   		return next;
	}

}
