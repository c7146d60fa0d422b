/*
 * Computes the Moon's current phase, shows it as a notification with a phase icon, and schedules
 * the next run. doWork calls computeNextStep, which stores moonPhase and returns the time of the
 * next 5-degree step. showNotification then reads moonPhase and createdAt, so it must run after
 * that call. The alarm goes off at the next step or one hour after the work ends, whichever comes
 * first. Wake lock slot 0 is held from onCreate to onDestroy, and onDestroy cancels the alarm
 * unless doWork set running.
 */
package ru.ps.voidmoon;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SMoonPhase extends SBaseService {

	private double moonPhase=0;
	/**
	 * Set once, when the instance is built, so every notification from this instance shows that
	 * time and not the moment the phase was computed.
	 */
	private long createdAt=0;
	public SMoonPhase() {
		createdAt = System.currentTimeMillis();
	}

	@Override
	public void onCreate() {
	    WakeLockManager.acquire(this, 0);
		super.onCreate();
	}

    private void showNotification(boolean sound) {

    	SimpleDateFormat sdf=getTimeFormat();
    	SimpleDateFormat sdf2=getDateFormat();

    	// Truncates the percentage to two decimals: moonPhase 0.123456 gives 1234.56, then (int)
    	// 1234, then 12.34%.
    	String title=localize("Phase")+" : "+(int)(moonPhase*10000)/100.0+"% @"+sdf.format(createdAt);
	   	int moonIcon,color;

	   	// A value of 0 defers to the HEMISPHERE flag and 2 forces south; any other value keeps the
	   	// north default.
	   	int hemisphereSource=prefs.getInt("HEMISPHEREBASE", 0);
	   	boolean isNorth=true;

	   	if (hemisphereSource==0) {
    		isNorth=prefs.getBoolean("HEMISPHERE", true);
    	}
    	else if (hemisphereSource==2) isNorth=false;

    	// Older platforms get a single icon with color -1; newer ones get an icon and color pair
    	// from the same table.
    	if (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
            moonIcon = AstroTables.getPhaseIcon(moonPhase,isNorth);
        	color = -1;
    	}
    	else {
        	int[] icons = AstroTables.getPhaseIconPair(moonPhase,isNorth);
        	moonIcon = icons[0];
        	color = icons[1];
    	}

    	PendingIntent contentIntent = PendingIntent.getActivity(this, 0, VoidMoonApplication.getReturnIntent(this, autoLoadStates), 0);

        String contentTitle=localize("Phase");
        String contentText=""+(int)(moonPhase*10000)/100.0+"% @"+sdf2.format(createdAt);

        // Add ability to remove message
        int unclearable=prefs.getBoolean("clearnotificationsaftertheyarepressed", false) ? Notification.FLAG_AUTO_CANCEL : 0;
        // FLAG_AUTO_CANCEL from the tap preference and FLAG_NO_CLEAR from this preference are
        // ORed, so both can be active at once.
        boolean unclearablephases=prefs.getBoolean("unclearablemsgphases",false);
        if (unclearablephases) unclearable|=Notification.FLAG_NO_CLEAR;

        boolean userVibroSound=prefs.getBoolean("USELIGHTVIBROSOUND201603131907",true) && sound;
        boolean nightMode=prefs.getBoolean("NIGHTMODE", true);
    	int h= calendar.get(Calendar.HOUR_OF_DAY);
    	// Night runs from 22:00 to 08:59: h=8 or h=22 counts as night, while h=9 and h=21 count as
    	// day.
    	boolean isNightNow=!((h<22) && (h>=9));

    	// At night with night mode on, only lights and vibration
    	int defaults=0;
    	// With sound off, defaults stays 0, so the notification gets no sound, lights or
    	// vibration.
    	if (userVibroSound) defaults=(nightMode && isNightNow) ? Notification.DEFAULT_LIGHTS|Notification.DEFAULT_VIBRATE : Notification.DEFAULT_ALL;

    	Notification notification=NotificationHelper.buildNotification(this,title,moonIcon,color,System.currentTimeMillis(),contentIntent,contentTitle,contentText,unclearable,defaults);
        // The fixed id 7 makes each run replace the previous phase notification.
        notificationManager.notify(7, notification);

    }

    @Override
    protected void onStartWork() {
    }

	/**
	 * Scales the phase fraction to degrees and rounds up to the next 5-degree step, then asks the
	 * calculator when that longitude is reached. For example, phase 0.1 gives 36 degrees, then 40.
	 */
	protected long computeNextStep() {
		long now=System.currentTimeMillis();
   		moonPhase=getCalculator().fractionAt(now);
   		double s=roundUpToStep(360*moonPhase);

   		return getCalculator().currentLongitudeMillis(s, false);
	}

	private double roundUpToStep(double a) {
		// Truncation plus one always moves strictly past the input: 35 gives k=7, then 8, which is
		// 40 and not 35.
		long k=(long)(a/5);
		k++;
		return VoidMoonApplication.normalizeDegrees(5.0*k,true);
	}

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Cancels the alarm only when doWork did not schedule one during this instance's life.
    	if (!running) AlarmScheduler.cancelMoonPhase(this, prefs);
    	WakeLockManager.release(0);
    	Log.d("SMoonPhase", "VoidMoon: onDestroy()");

    }

    @Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void doWork(boolean wakeup, boolean initialized) {
		long start=System.currentTimeMillis();

		Log.d("SMoonPhase","calcWrapper()");
        long nextCheckTimer=computeNextStep();
		Log.d("SMoonPhase","calcWrapperEnd()");

		long end=System.currentTimeMillis();

    	// The next run is at most one hour away. Sound plays only when the phase step itself falls
    	// within that hour: a step 30 minutes out plays sound, a step three hours out does not.
    	long earlyNext=Math.min(end + 1000*60*60*1,nextCheckTimer);
    	boolean userVibroSound=nextCheckTimer==earlyNext;
    	boolean stopped=isStopped();
		if (!stopped) showNotification(userVibroSound);

    	boolean showNots=prefs.getBoolean("showphasesnots", false);
		// showphasesnots defaults to false, so no alarm is set unless the user enabled it, and
		// then onDestroy cancels any pending one.
		if (showNots && !stopped) {
			AlarmScheduler.scheduleMoonPhase(this, wakeup, earlyNext, false, prefs);
			running=true;
		}

	}

}
