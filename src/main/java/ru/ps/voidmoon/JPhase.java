/*
 * Posts the Moon phase notification and reschedules itself. performWork calls computeNextStep,
 * which stores the phase fraction in phaseFraction and returns the time of the next 5-degree step.
 * showNotification then builds the notification from that field. The next run is scheduled at the
 * earlier of that step or one hour ahead. The started flag, set after scheduling, tells onStopJob
 * whether a pending alarm still has to be cancelled.
 */
package ru.ps.voidmoon;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.os.Build;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class JPhase extends BaseJobService {

	private double phaseFraction = 0;

	/**
	 * Fixed when the instance is built, so the notification shows the job's creation time rather
	 * than the moment the phase was computed.
	 */
	private long createdAt = System.currentTimeMillis();

	@Override
	public boolean onStopJob(JobParameters params) {
		// A run that never scheduled its next alarm cancels it here, so none stays pending.
		if (!started)
			AlarmScheduler.cancelMoonPhase(this, prefs);
		Log.d("SMoonPhase", "VoidMoon: onDestroy()");
		return super.onStopJob(params);
	}

	@Override
	protected void onRun() {

	}

	@Override
	public void performWork(boolean wakeup, boolean ready) {
		long ms = System.currentTimeMillis();

		Log.d("SMoonPhase", "calcWrapper()");

		// Must run before showNotification, which reads the phaseFraction this call stores.
		long nextTime = computeNextStep();

		Log.d("SMoonPhase", "calcWrapperEnd()");

		long updateDelay = System.currentTimeMillis() + 60 * 60 * 1000;

		long updateTime = Math.min(updateDelay, nextTime);
		// True when the phase step falls within the next hour. A step 20 minutes away makes
		// updateTime equal nextTime, and that turns vibration on.
		boolean stepComesFirst = nextTime == updateTime;

		boolean stopped = isStopped();

		if (!stopped)
			showNotification(stepComesFirst);

		if (prefs.getBoolean("showphasesnots", false) && !stopped) {
			// The 5-second floor keeps the alarm in the future even if the step time has already
			// passed.
			AlarmScheduler.scheduleMoonPhase(this, wakeup, Math.max(System.currentTimeMillis() + 5000, updateTime),
					false, prefs);
			started = true;
		} else
			AlarmScheduler.cancelMoonPhase(this, prefs);
	}

	private void showNotification(boolean mustVibro) {

		SimpleDateFormat stf = getTimeFormat();
		SimpleDateFormat std = getDateTimeFormat();

		// Two decimals by truncation: 0.123456 becomes 1234.56, then 1234, then 12.34%.
		String contentText = localize("Phase") + " : "
				+ (int) (100 * 100 * phaseFraction) / 100.0 + "" + "%"
				+ " @" + stf.format(createdAt);

		// A value of 0 defers to the HEMISPHERE preference, 1 forces true and 2 forces false. Any
		// other value leaves the default true.
		int phThreshold = prefs.getInt("HEMISPHEREBASE", 0);
		boolean hemis = true;

		if (phThreshold == 0) {
			hemis = prefs.getBoolean("HEMISPHERE", true);
		} else if (phThreshold == 1) {
			hemis = true;
		} else if (phThreshold == 2) {
			hemis = false;
		}

		int smallIcon = 0;
		int bigIcon = 0;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

			smallIcon = AstroTables.getPhaseIcon(phaseFraction, hemis);
			bigIcon = -1;

		} else {
			int[] icos = AstroTables.getPhaseIconPair(phaseFraction, hemis);

			smallIcon = icos[0];
			bigIcon = icos[1];
		}

		PendingIntent pi = PendingIntent.getActivity(this, 0,
				VoidMoonApplication.getReturnIntent(this, languageLocked),
				0);

		String subTitle = localize("Phase");
		String subString = "" + (int) (100 * 100 * phaseFraction) / 100.0
				+ "" + "%" + " @" + std.format(createdAt);

		boolean isClearNot = prefs.getBoolean(
				"clearnotificationsaftertheyarepressed", false);
		boolean serious = prefs.getBoolean("unclearablemsgphases", false);

		int flags = 0;

		if (isClearNot)
			flags |= Notification.FLAG_AUTO_CANCEL;
		if (serious)
			flags |= Notification.FLAG_NO_CLEAR;

		boolean vibro = prefs.getBoolean("USELIGHTVIBROSOUND201603131907",
				true);
		boolean nightMode = prefs.getBoolean("NIGHTMODE", true);
		int dayTime = calendar.get(Calendar.HOUR_OF_DAY);
		int ledIndex = 0;
		boolean goVibro = mustVibro && vibro;
		// Already includes goVibro, so it can be true only when vibration is on. The window runs
		// from 22:00 through 08:59.
		boolean sleepHours = goVibro && (dayTime >= 22 || dayTime < 9);

		// ledIndex stays 0 without vibration and becomes -1 with it. It becomes 6 instead when
		// night mode is on during those hours.
		if (goVibro) {
			ledIndex = -1;

			if (nightMode && sleepHours) {
				ledIndex = 6;
			}
		}

		Notification not = NotificationHelper.buildNotification(this,
				contentText, smallIcon, bigIcon, System.currentTimeMillis(),
				pi, subTitle, subString, flags, ledIndex);

		notifier.notify(7, not);
	}

	protected long computeNextStep() {

		long now = System.currentTimeMillis();
		phaseFraction = getCalculator().fractionAt(now);

		// Fraction 0.1 gives 36 degrees, so the next step is 40. An exact multiple such as 35 also
		// moves on to 40.
		double angle = roundUpToStep(360 * phaseFraction);

		return getCalculator().currentLongitudeMillis(angle, false);

	}

	// Next multiple of 5 degrees above the given angle
	private double roundUpToStep(double longitude) {

		// Truncating and adding one yields the next multiple strictly above the angle.
		// normalizeDegrees receives 360 when the angle is 355 or more.
		long steps = (long) (longitude / 5) + 1;
		return VoidMoonApplication.normalizeDegrees(steps * 5, true);
	}

	@Override
	protected String localize(String string) {
		return VoidMoonApplication.getLocalized(this, string);
	}
}
