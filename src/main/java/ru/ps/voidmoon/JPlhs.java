/*
 * Posts the current planetary hour notification. onCalculated scans sunrises and sunsets at the
 * location and takes the first arc the calculator returns as currentHour. It posts notification 3
 * built from that arc, then schedules the next run at the hour's end, or one hour ahead when no
 * hour was found. onPrepare fills the static hourNames table with localized names, and the table
 * is indexed by the hour's planet. started records whether an alarm was scheduled, so onDestroy
 * knows whether to cancel it.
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

public class JPlhs extends BaseCalculationJob {
	/**
	 * This array is shared by all instances. loadPlanetNames overwrites entries 0..6 with localized
	 * names, and index 7 stays empty.
	 */
	private static String[] hourNames = { "Sun", "Venus", "Mercury", "Moon",
			"Saturn", "Jupiter", "Mars", "" };

	private HouseArc currentHour;

	@Override
	protected void onInterrupted() {
		Log.d("SPlanetHours", "cancelWrapper()");
		// 3 is the id this class posts; 6 is cleared as well.
		notificationManager.cancel(6);
		notificationManager.cancel(3);
		AlarmScheduler.cancelPlanetHours(this, preferences);
	}

	@Override
	public void onDestroy() {
		Log.d("SPlanetHours", "onDestroy()");
		if (!started)
			AlarmScheduler.cancelPlanetHours(this, preferences);
		super.onDestroy();
	}

	@Override
	public void onCalculated(Location location, boolean wakeup) {
		long ms = System.currentTimeMillis();
		// The sunrise and sunset scans run before findCurrentHour, which then queries the same
		// calculator.
		computeEphemeris(location);
		Log.d("SPlanetHours", "calcWrapper()");
		findCurrentHour(location);
		Log.d("SPlanetHours", "calcWrapperEnd()");
		// Results are in, so the pending timeout must not fire for this run.
		handler.removeCallbacks(timeoutTask);

		boolean stopped = isStopped();

		if (!stopped)
			showNotification(wakeup);

		boolean doStart = preferences.getBoolean("showplhsnots", false);
		long now = System.currentTimeMillis();

		if (currentHour != null && doStart && !stopped) {

			// Wakes at the end of the current hour, but never sooner than 5 seconds from now.
			AlarmScheduler.schedulePlanetHours(this, wakeup,
					Math.max(now + 5000, currentHour.getEnd()), false, preferences);
			started = true;
		} else if (!stopped && doStart) {

			// Without a current hour, the job retries in one hour.
			AlarmScheduler
					.schedulePlanetHours(this, wakeup, now + 60 * 60 * 1000,
							false, preferences);
			started = true;
		} else
			AlarmScheduler.cancelPlanetHours(this, preferences);
	}

	@Override
	protected void onPrepare() {
		loadPlanetNames();
	}

	private void computeEphemeris(Location location) {

		getCalculator().scanSunRises(location.getTime(), location.getLatitude(),
				location.getLongitude(), 0);

		getCalculator().scanSunSets(location.getTime(), location.getLatitude(),
				location.getLongitude(), 0);
	}

	private void showNotification(boolean mustVibro) {

		boolean useSound = preferences.getBoolean("WAKEUPPLHS20161123", true);

		if (currentHour == null)
			return;

		SimpleDateFormat stf = getTimeFormat();

		String type = (currentHour.isDay() ? "day" : "night");

		// Modulo 8 keeps any planet number inside the table. A value landing on 7 shows the empty
		// name.
		int hourIndex = currentHour.getPlanet() % hourNames.length;

		// Hour numbers are shown 1-based. Code point 8212 is the em dash that separates start and
		// end.
		String contentTitle = localize("planethours") + ": " + localize(type)
				+ " №" + " " + Integer.toString(currentHour.getHourNumber() + 1) + " "
				+ hourNames[hourIndex] + " " + localize("from") + " "
				+ stf.format(currentHour.getStart()) + " "
				+ VoidMoonApplication.codePointToString(8212) + " "
				+ localize("till") + " " + stf.format(currentHour.getEnd());

		int smallIcon = 0;
		int bigIcon = 0;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			smallIcon = AstroTables.getPlanetIcon(hourIndex, currentHour.isDay());
			bigIcon = -1;

		} else {
			int[] icos = AstroTables.getPlanetIconPair(hourIndex, currentHour.isDay());

			smallIcon = icos[0];
			bigIcon = icos[1];
		}

		PendingIntent pi = PendingIntent.getActivity(this, 0,
				VoidMoonApplication.getReturnIntent(this, languageLocked),
				0);

		String subTitle = localize("planethours");
		String subString = hourNames[hourIndex] + ": " + localize(type) + " "
				+ localize("num") + " " + Integer.toString(currentHour.getHourNumber() + 1)
				+ " " + stf.format(currentHour.getStart()) + " "
				+ VoidMoonApplication.codePointToString(8212) + " "
				+ stf.format(currentHour.getEnd());

		boolean isClearNot = preferences.getBoolean(
				"clearnotificationsaftertheyarepressed", false);
		boolean serious = preferences.getBoolean("unclearablemsgplhs", false);

		int flags = 0;

		if (isClearNot)
			flags |= Notification.FLAG_AUTO_CANCEL;
		if (serious)
			flags |= Notification.FLAG_NO_CLEAR;

		boolean vibro = preferences.getBoolean(
				"USELIGHTVIBROSOUNDPLHS201603131907", true);
		boolean nightMode = preferences.getBoolean("NIGHTMODE", true);
		int dayTime = calendar.get(Calendar.HOUR_OF_DAY);
		// Covers 22:00 through 08:59.
		boolean sleepHours = dayTime >= 22 || dayTime < 9;

		int ledIndex = 0;

		// Both the per-planet sound switch and the global vibration switch must be on. Night mode
		// during sleep hours then selects ledIndex 6 instead of -1.
		if (isPlanetSoundEnabled(hourIndex, currentHour.isDay())
				&& vibro) {
			ledIndex = -1;

			if (nightMode && sleepHours) {
				ledIndex = 6;
			}
		}

		Notification not = NotificationHelper.buildNotification(this,
				contentTitle, smallIcon, bigIcon, System.currentTimeMillis(),
				pi, subTitle, subString, flags, ledIndex);

		notificationManager.notify(3, not);

	}

	private boolean isPlanetSoundEnabled(int hourIndex, boolean onDay) {
		int index = AstroTables.getPlanetSoundIndex(hourIndex, onDay);
		// A planet with no stored setting counts as enabled, because the default is 1.
		return preferences.getInt("PLANETSOUND" + index, 1) == 1;
	}

	protected void findCurrentHour(Location location) {
		ArrayList<HouseArc> hours = getCalculator().houseArcs(location.getTime(),
				location.getLatitude(), location.getLongitude(), 0,
				timeZone.getID(), false, true);

		currentHour = null;

		// Only the first arc is used. A null or empty list leaves currentHour null, which
		// suppresses the notification and switches scheduling to the hourly retry.
		if (hours != null && hours.size() > 0)
			currentHour = hours.get(0);
	}

	private void loadPlanetNames() {
		hourNames[0] = localize("sun");
		hourNames[1] = localize("ven");
		hourNames[2] = localize("mer");
		hourNames[3] = localize("moo");
		hourNames[4] = localize("sat");
		hourNames[5] = localize("jup");
		hourNames[6] = localize("mar");
		hourNames[7] = "";
	}

}
