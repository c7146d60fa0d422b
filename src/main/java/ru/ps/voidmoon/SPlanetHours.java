/*
 * Finds the planetary hour that contains a location's time and shows the planet, day or night, the
 * hour number and its span as a notification. calculate scans sunrises and sunsets, then takes the
 * first arc from houseArcs. It cancels the timeout, notifies, and schedules the next run at the
 * hour's end, or an hour ahead when there is nothing to show. onCalculate refreshes the localized
 * planet names in a static array that showNotification reads. The ready flag decides whether
 * onDestroy cancels the pending alarm. Wake lock slot 3 is held from onCreate to onDestroy.
 */
package ru.ps.voidmoon;

import android.app.Notification;
import android.app.PendingIntent;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import ru.ps.calc.HouseArc;

/**
 * Planet Hours notification service.
 */
public class SPlanetHours extends BaseLocationService {

	/**
	 * Static and shared by all instances; loadPlanetNames overwrites these entries with localized
	 * names before each calculation. The eighth entry is empty.
	 */
	private static String[] planetNames = new String[]{"Sun","Venus","Mercury","Moon","Saturn","Jupiter","Mars",""};

	/**
	 * Stays null when the calculator returns no arcs. showNotification then returns without
	 * posting, and calculate falls back to the one-hour retry.
	 */
	private HouseArc currentHour;

	@Override
	public void onCreate() {
		super.onCreate();
	    WakeLockManager.acquire(this, 3);
	}

	@Override
	protected void onCalculate() {
		loadPlanetNames();
	}

	private void updateCalculators(Location loc) {

		// calculate runs both scans on the shared calculator before findCurrentHour queries it,
		// using the location's time and coordinates.
		getCalculator().scanSunRises(loc.getTime(),loc.getLatitude(),loc.getLongitude(),0.0);
		getCalculator().scanSunSets(loc.getTime(),loc.getLatitude(),loc.getLongitude(),0.0);
	}
	@Override
	protected void onStopped() {

		Log.d("SPlanetHours","cancelWrapper()");
		// Clears ids 6 and 3 (showNotification posts id 3) and then cancels the pending alarm.
		notificationManager.cancel(6);
		notificationManager.cancel(3);
    	AlarmScheduler.cancelPlanetHours(this, prefs);
	}

	private void showNotification(boolean useAlarms) {

		boolean soon=prefs.getBoolean("WAKEUPPLHS20161123",true);

    	if (currentHour==null) return;

    	SimpleDateFormat sdf=getTimeFormat();

    	// The modulo keeps the index inside the eight-entry array: planet 9 maps to 1. Index 7
    	// yields the empty name.
    	int planetIndex=currentHour.getPlanet() % planetNames.length;
    	// The hour number is shown 1-based, so hour 0 reads as No. 1.
    	String msg=localize("planethours")+": "+localize(currentHour.isDay()?"day":"night")+" \u2116 "+Integer.toString(currentHour.getHourNumber()+1)+" "
   				+planetNames[planetIndex]+" "+localize("from")+" "+sdf.format(currentHour.getStart()) +" "
   				+ VoidMoonApplication.codePointToString(8212)+" "+localize("till")+" "+sdf.format(currentHour.getEnd());

	   	int planetIcon,color;

	   	if (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
	   		planetIcon = AstroTables.getPlanetIcon(planetIndex,currentHour.isDay());
	   		color = -1;
	   	}
	   	else {
	   		int[] icons=AstroTables.getPlanetIconPair(planetIndex,currentHour.isDay());
	   		planetIcon = icons[0];
	   		color = icons[1];
	   	}

    	PendingIntent contentIntent = PendingIntent.getActivity(this, 0, VoidMoonApplication.getReturnIntent(this, autoLoadStates), 0);

        String contentTitle=localize("planethours");

        String contentText=""
   				+planetNames[planetIndex]+": "
   				+localize(currentHour.isDay()?"day":"night")+" "+localize("num")+" "+Integer.toString(currentHour.getHourNumber()+1)+" "
   				+sdf.format(currentHour.getStart()) +" "+ VoidMoonApplication.codePointToString(8212)+" "
   				+sdf.format(currentHour.getEnd());

        // Add ability to remove message
        int unclearable=prefs.getBoolean("clearnotificationsaftertheyarepressed", false) ? Notification.FLAG_AUTO_CANCEL : 0;
        boolean unclearablehours=prefs.getBoolean("unclearablemsgplhs",false);
        if (unclearablehours) unclearable|=Notification.FLAG_NO_CLEAR;

        boolean userVibroSound=prefs.getBoolean("USELIGHTVIBROSOUNDPLHS201603131907",true);

        boolean nightMode=prefs.getBoolean("NIGHTMODE", true);
    	boolean isNightNow=!((calendar.get(Calendar.HOUR_OF_DAY)<22) && (calendar.get(Calendar.HOUR_OF_DAY)>=9));
        // Sound needs both this planet's own setting and the general planet-hours sound setting.
        userVibroSound=isPlanetSoundOn(planetIndex,currentHour.isDay()) && userVibroSound;
    	// At night with night mode on, only lights and vibration
    	int defaults=0;
    	if (userVibroSound) defaults=(nightMode && isNightNow) ? Notification.DEFAULT_LIGHTS|Notification.DEFAULT_VIBRATE : Notification.DEFAULT_ALL;

    	Notification notification=NotificationHelper.buildNotification(this,msg,planetIcon,color,System.currentTimeMillis(),contentIntent,contentTitle,contentText,unclearable,defaults);
        notificationManager.notify(3, notification);

	}

	private boolean isPlanetSoundOn(int plNum, boolean daytime) {

		int keyNum=AstroTables.getPlanetSoundIndex(plNum, daytime);
		// Each planet and day/night pair has its own key, and a missing key counts as on.
		return prefs.getInt("PLANETSOUND"+keyNum,1)==1;
	}

	@Override
	public void calculate(Location loc, boolean useAlarms) {
		updateCalculators(loc);
  		Log.d("SPlanetHours","calcWrapper()");
		findCurrentHour(loc);
  		Log.d("SPlanetHours","calcWrapperEnd()");

		// The result has arrived, so the pending timeout callback is removed before any
		// notification work.
		handler.removeCallbacks(timeoutTask);

		boolean stopped=isStopped();
		if (!stopped) showNotification(useAlarms);

		boolean showNots=prefs.getBoolean("showplhsnots", false);
		// On success, the next run is at the hour's end and ready keeps the alarm past onDestroy.
		// Otherwise a retry is set one hour ahead and both notifications are cleared. With
		// notifications off, ready stays false, so onDestroy cancels that retry.
		if (currentHour!=null && showNots && !stopped) {
    		AlarmScheduler.schedulePlanetHours(this, useAlarms, currentHour.getEnd(), false, prefs);
    		ready=true;
		}
		else {
			AlarmScheduler.schedulePlanetHours(this, useAlarms, System.currentTimeMillis()+3600000L, false, prefs);
			notificationManager.cancel(6);
			notificationManager.cancel(3);
			ready=showNots && !stopped;
		}
	}

	/**
	 * Finds the planet hour containing the location's time.
	 */
	protected void findCurrentHour(Location loc) {

		// The calculator gets the time zone ID, and the first arc it returns is taken as the
		// current hour.
		ArrayList<HouseArc> hours = getCalculator().houseArcs(loc.getTime(), loc.getLatitude(), loc.getLongitude(), 0.0, timeZone.getID(), false, true);
		currentHour=null;
		if (hours!=null && hours.size()>0) currentHour=hours.get(0);
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		Log.d("SPlanetHours","onDestroy()");
    	if (!ready) AlarmScheduler.cancelPlanetHours(this, prefs);
    	WakeLockManager.release(3);
	}
	private void loadPlanetNames() {

    	// Writes into the static array, so every instance sees the names from the latest
    	// calculation.
    	planetNames[0] = localize("sun");
    	planetNames[1] = localize("ven");
    	planetNames[2] = localize("mer");
    	planetNames[3] = localize("moo");
    	planetNames[4] = localize("sat");
    	planetNames[5] = localize("jup");
    	planetNames[6] = localize("mar");
    	planetNames[7] = "";

	}

}
