/*
 * Posts the current tattva notification and schedules the next change. onPrepare reads the
 * ordering and full-mode preferences and localizes both static name tables. onCalculated scans
 * sunrises and takes the first interval the calculator returns as currentTattva.
 * notifyAndGetNextChange then posts notification 2 and returns the next wake time. In full mode
 * each interval is split into five equal parts, so the job wakes at the end of each part rather
 * than only at the interval's end.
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
import ru.ps.calc.HouseInterval;

public class JTattva extends BaseCalculationJob {

	/**
	 * The fourth and fifth entries are in the opposite order from tattvaNamesAlt.
	 * apasBeforePrithvi decides which table names the notification.
	 */
	private static String[] tattvaNames = { "Akasha tattva", "Vayu Tattva",
			"Tejas tattva", "Prithvi tattva", "Apas tattva", "" };

	private static String[] tattvaNamesAlt = { "Akasha tattva", "Vayu Tattva",
			"Tejas tattva", "Apas tattva", "Prithvi tattva", "" };

	private HouseInterval currentTattva;

	private boolean apasBeforePrithvi = true;

	private boolean fullTattva = true;

	/**
	 * Rewritten on every notification from the per-tattva sound setting.
	 */
	private boolean soundEnabled = false;

	@Override
	protected void onInterrupted() {

		Log.d("STattva", "cancelWrapper()");
		notificationManager.cancel(5);
		notificationManager.cancel(2);
		AlarmScheduler.cancelTattva(this, preferences);
	}

	@Override
	public void onDestroy() {
		Log.d("STattva", "onDestroy()");
		if (!started)
			AlarmScheduler.cancelTattva(this, preferences);
		super.onDestroy();
	}

	@Override
	public void onCalculated(
			Location location, boolean wakeup) {

		long ms = System.currentTimeMillis();

		// This preference, not the wakeup argument, is what the scheduling calls receive.
		boolean mustGoFirstTattva = preferences.getBoolean("WAKEUPTAT20161123",
				true);

		computeEphemeris(location);

		Log.d("STattva", "calcWrapper()");

		findCurrentTattva(location);

		Log.d("STattva", "calcWrapperEnd()");

		handler.removeCallbacks(timeoutTask);

		// Fallback used when the job is stopped and no notification is posted.
		long nextTime = System.currentTimeMillis() + 60 * 60 * 1000;

		boolean stopped = isStopped();

		if (!stopped) {

			nextTime = notifyAndGetNextChange(location, mustGoFirstTattva);

		}

		boolean doStart = preferences.getBoolean("showtatnots", false);

		// The 5-second floor keeps the alarm in the future.
		long updateDelay = Math.max(System.currentTimeMillis() + 5000,
				nextTime);

		// Both branches schedule the same time and mark the job as started.
		if (currentTattva != null && doStart && !stopped) {
			AlarmScheduler.scheduleTattva(this, mustGoFirstTattva, updateDelay,
					false, preferences);

			started = true;
		} else if (!stopped && doStart) {
			AlarmScheduler.scheduleTattva(this, mustGoFirstTattva, updateDelay,
					false, preferences);
			started = true;
		} else {
			AlarmScheduler.cancelTattva(this, preferences);
		}

	}

	@Override
	protected void onPrepare() {
		// The field values serve as defaults, so both settings start true when unset.
		apasBeforePrithvi = preferences.getBoolean("apasbefprit",
				apasBeforePrithvi);

		fullTattva = preferences.getBoolean("FULLTATTVA", fullTattva);

		loadTattvaNames();
		loadTattvaNamesApasFirst();
	}

	private void loadTattvaNames() {
		tattvaNames[0] = localize("akasha");
		tattvaNames[1] = localize("vayu");
		tattvaNames[2] = localize("tejas");
		tattvaNames[3] = localize("prithivi");
		tattvaNames[4] = localize("apas");
		tattvaNames[5] = "";
	}

	private void loadTattvaNamesApasFirst() {
		tattvaNamesAlt[0] = localize("akasha");
		tattvaNamesAlt[1] = localize("vayu");
		tattvaNamesAlt[2] = localize("tejas");
		tattvaNamesAlt[3] = localize("apas");
		tattvaNamesAlt[4] = localize("prithivi");
		tattvaNamesAlt[5] = "";

	}

	private void computeEphemeris(Location location) {

		getCalculator().scanSunRises(location.getTime(), location.getLatitude(),
				location.getLongitude(), 0);
	}

	protected void findCurrentTattva(Location location) {
		ArrayList<HouseInterval> tattvas = getCalculator().houseIntervals(location.getTime(),
				location.getLatitude(), location.getLongitude(), 0, true);

		currentTattva = null;

		if (tattvas != null && tattvas.size() > 0)
			currentTattva = tattvas.get(0);
	}

	private long notifyAndGetNextChange(Location location, boolean mustGoUp) {

		if (currentTattva == null)
			return System.currentTimeMillis() + 2 * 60 * 60 * 1000;

		int tattvaId = currentTattva.getIndex();

		// Maps any index to 1..5: 7 gives 2, while 0, 5 and 10 give 5. Names are then looked up at
		// tattvaId - 1.
		if (tattvaId % 5 != 0) {
			tattvaId = currentTattva.getIndex() % 5;
		} else {
			tattvaId = 5;
		}

		// Holds the time already elapsed since the interval started.
		long restInTattvaPeriod = location.getTime() - currentTattva.getStart();

		long periodLength = currentTattva.getEnd() - currentTattva.getStart();

		int parts = getTattvaPart(periodLength, restInTattvaPeriod);

		// Bounds of the current fifth of the tattva interval
		long startTime = currentTattva.getStart() + (parts - 1) * (periodLength / 5);
		// Start 0, length 1003 and part 3 give 400..600. Integer division drops the remainder, so
		// part 5 ends at 1000, before the interval's end.
		long endTime = currentTattva.getStart() + (parts) * (periodLength / 5);

		SimpleDateFormat stf = getTimeFormat();
		String contentTitle = localize("tattva") + " : " + "№" + " "
				+ tattvaId + " " + localize("from") + " "
				+ stf.format(currentTattva.getStart()) + " "
				+ VoidMoonApplication.codePointToString(8212) + " "
				+ localize("till") + " " + stf.format(currentTattva.getEnd());

		// Full mode replaces the title with one that also shows the current part's bounds.
		if (fullTattva)
			contentTitle = localize("tattva") + " : " + "№" + " " + tattvaId
					+ " " + stf.format(currentTattva.getStart()) + " "
					+ VoidMoonApplication.codePointToString(8212) + "  "
					+ stf.format(currentTattva.getEnd()) + "(" + stf.format(startTime)
					+ " " + VoidMoonApplication.codePointToString(8212) + " " + stf.format(endTime) + ")";

		int smallIcon;
		int bigIcon;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

			if (fullTattva)
				smallIcon = AstroTables.getTattvaIconFull(tattvaId, parts, apasBeforePrithvi);
			else if (apasBeforePrithvi)
				smallIcon = AstroTables.getTattvaIconApasFirst(tattvaId);
			else
				smallIcon = AstroTables.getTattvaIconNormal(tattvaId);

			bigIcon = -1;

		} else {

			int[] icos;

			if (fullTattva) {
				icos = AstroTables.getTattvaIconPairFull(tattvaId, parts, apasBeforePrithvi);
			} else {
				if (apasBeforePrithvi)
					icos = AstroTables.getTattvaIconPairApasFirst(tattvaId);
				else
					icos = AstroTables.getTattvaIconPairNormal(tattvaId);
			}

			smallIcon = icos[0];
			bigIcon = icos[1];
		}

		PendingIntent pi = PendingIntent.getActivity(this, 0,
				VoidMoonApplication.getReturnIntent(this, this.languageLocked), 0);

		String subTitle = (apasBeforePrithvi ? tattvaNamesAlt[tattvaId - 1]
				: tattvaNames[tattvaId - 1]);

		String subString = stf.format(currentTattva.getStart()) + " "
				+ VoidMoonApplication.codePointToString(8212) + " "
				+ stf.format(currentTattva.getEnd());

		if (fullTattva)
			subString = stf.format(currentTattva.getStart()) + " "
					+ VoidMoonApplication.codePointToString(8212) + " "
					+ stf.format(currentTattva.getEnd()) + "\n" + "("
					+ stf.format(startTime) + " "
					+ VoidMoonApplication.codePointToString(8212) + " " + stf.format(endTime) + ")";

		boolean isClearNot = preferences.getBoolean(
				"clearnotificationsaftertheyarepressed", false);
		boolean important = preferences.getBoolean("unclearablemsgtat", false);

		int flags = 0;

		if (isClearNot)
			flags |= Notification.FLAG_AUTO_CANCEL;
		if (important)
			flags |= Notification.FLAG_NO_CLEAR;

		boolean vibro = preferences.getBoolean(
				"USELIGHTVIBROSOUNDTAT201603131907", true);
		boolean nightMode = preferences.getBoolean("NIGHTMODE", true);
		int dayTime = calendar.get(Calendar.HOUR_OF_DAY);
		boolean sleepHours = dayTime >= 22 || dayTime < 9;

		// Decides the vibration level. ledIndex becomes -1 when this and vibration are on, or 6 in
		// night mode from 22:00 through 08:59.
		soundEnabled = isTattvaSoundEnabled(tattvaId, parts);

		int ledIndex = 0;

		if (soundEnabled && vibro) {
			ledIndex = -1;

			if (nightMode && sleepHours) {
				ledIndex = 6;
			}
		}

		Notification not = NotificationHelper.buildNotification(this,
				contentTitle, smallIcon, bigIcon, System.currentTimeMillis(),
				pi, subTitle, subString, flags, ledIndex);

		notificationManager.notify(2, not);

		// Full mode wakes at the end of the current fifth; otherwise the job wakes at the end of
		// the whole interval.
		if (fullTattva)
			return endTime;

		return currentTattva.getEnd();
	}

	private boolean isTattvaSoundEnabled(int tattvaId, int parts) {
		// In full mode the sound key depends on the part as well as the tattva. A missing TATSOUND
		// setting counts as enabled.
		int index = fullTattva ? AstroTables.getTattvaSoundKey(tattvaId, parts,
				apasBeforePrithvi) : AstroTables.getTattvaSoundKeyApas(tattvaId, apasBeforePrithvi);

		return preferences.getInt("TATSOUND" + index, 1) == 1;
	}

	// Maps the elapsed share of the interval to its fifth (1..5)
	private int getTattvaPart(long periodLength, long restInTattvaPeriod) {

		// Returns before dividing, since zero elapsed time would give an infinite ratio.
		if (restInTattvaPeriod == 0)
			return 1;

		// Length over elapsed time: a ratio of 5 or more means at most one fifth has passed. The
		// thresholds 2.5, 5/3 and 1.25 mark two, three and four fifths.
		double ratio = (double) periodLength / restInTattvaPeriod;

		// Length 1000 with 450 elapsed gives a ratio of 2.22, which falls to part 3. Exactly 200
		// elapsed gives 5 and stays in part 1, so a boundary belongs to the earlier part.
		if (ratio >= 5)
			return 1;

		if (ratio >= 2.5)
			return 2;

		if (ratio >= 5.0 / 3.0)
			return 3;

		if (ratio >= 1.25)
			return 4;

		// Also reached when the elapsed time is negative or exceeds the length, since the ratio is
		// then below 1.25.
		return 5;
	}
}
