/*
 * Restores notification alarms after the device boots. onReceive acts only on the boot-completed
 * action, and only when the saved autoload flag is on and the stopped flag is off. In that case it
 * stores the application context, initialises DatabaseManager with it, and then calls
 * armNotifications. armNotifications reads one switch for each of seven notification types, plus
 * three wakeup flags. It writes default values back when the phase or lunar-day switch is missing.
 * It then schedules or cancels each type's alarm through AlarmScheduler.
 */
package ru.ps.voidmoon;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.WakefulBroadcastReceiver;

public class BRAutoStart extends WakefulBroadcastReceiver {
	/**
	 * onReceive compares the intent's action with this value, so any other broadcast changes
	 * nothing.
	 */
	private final String bootAction = "android.intent.action.BOOT_COMPLETED";
	private SharedPreferences preferences;
	/**
	 * These are the fallbacks used when the keys are absent. Autoload defaults to on and stopped
	 * defaults to off, so a device with no saved values re-arms its alarms at boot.
	 */
	boolean autoLoadEnabled = true;
	boolean stopped = false;
	boolean justSeptenerPlanets = true;

	@Override
	public void onReceive(Context context, Intent intent) {
	        // The fields are refreshed from storage on every broadcast, so values from an earlier
	        // broadcast never carry over.
	        preferences = VoidMoonApplication.getPrefs(context);
		autoLoadEnabled=preferences.getBoolean("autoloadstate", autoLoadEnabled);
		stopped=preferences.getBoolean("stopped", stopped);
		if (intent.getAction().equals(bootAction)) {
			if (autoLoadEnabled&&(!stopped)) {
				justSeptenerPlanets=preferences.getBoolean("showjustseptenerplanets", justSeptenerPlanets);
                // The shared application context is set first, and DatabaseManager.init then
                // receives that same context before any alarm is armed.
                VoidMoonApplication.appContext= context.getApplicationContext();
                DatabaseManager.init(VoidMoonApplication.appContext);
                armNotifications(context, preferences);
			}
			}
	}

	/**
	 * Schedules or cancels each notification type from its saved switch, as at boot; the main
	 * screen calls it too, so changed switches take effect at once.
	 */
	public static void armNotifications(Context context, SharedPreferences preferences) {
                // Void-of-course, phase, lunar-day and sun-day alarms default to on here; tattva,
                // planet-hour and nakshatra alarms default to off.
                boolean vocNot=preferences.getBoolean("showvocnots", true);
				final boolean tatNot=preferences.getBoolean("showtatnots", false);
				final boolean plHNot=preferences.getBoolean("showplhsnots", false);
						
						final boolean mpNot = preferences.getBoolean("showphasesnots", true);
						final boolean ldNot = preferences.getBoolean("showlunardaysnots", true);
						final boolean sdNot = preferences.getBoolean("showsundaysnots", true);
						final boolean nknNot = preferences.getBoolean("shownaksnots", false);

						// This wakeup flag is shared by the void-moon, phase, nakshatra, lunar-day
						// and sun-day alarms; tattva and planet hours each read their own flag.
						final boolean change_20161123 = preferences.getBoolean("WAKEUP20161123", true);
						final boolean tchange_20161123 = preferences.getBoolean("WAKEUPTAT20161123", true);
						final boolean plchange_20161123 = preferences.getBoolean("WAKEUPPLHS20161123", true);


                        // Writes the defaults back only when either key is absent. Later readers
                        // with other defaults then see these values: JLunarDay's false default for
                        // lunar days, JNak's true default for naks, which becomes false here, and
                        // the false defaults of WVoc (void of course) and JSolarDay (sun days).
                        if (!preferences.contains("showphasesnots")||!preferences.contains("showlunardaysnots")) {
							// Only five switches are written; the tattva and planet-hour switches
							// are left unset.
							final SharedPreferences.Editor edit = preferences.edit();
							edit.putBoolean("showphasesnots", mpNot);
							edit.putBoolean("showlunardaysnots", ldNot);
							edit.putBoolean("shownaksnots", nknNot);
							edit.putBoolean("showvocnots", vocNot);
							edit.putBoolean("showsundaysnots", sdNot);
							// commit writes synchronously, so the defaults are stored before any
							// alarm below is scheduled.
							edit.commit();
						}

						// Every switch leads to either schedule or cancel, so turning a switch off
						// also clears an alarm that was set earlier.
						if (vocNot) {
                            AlarmScheduler.scheduleVoidMoon(context, change_20161123, preferences);
						}else{
                            AlarmScheduler.cancelVoidMoon(context, preferences);
						}
				
				  if (tatNot) {
                      AlarmScheduler.scheduleTattva(context, tchange_20161123, preferences);
				  }else{
                      AlarmScheduler.cancelTattva(context, preferences);
				  }
				  
				  if (plHNot) {
                      AlarmScheduler.schedulePlanetHours(context, plchange_20161123, preferences);
				  }else{
                      AlarmScheduler.cancelPlanetHours(context, preferences);
				  }
				  
				  if (mpNot) {
                      AlarmScheduler.scheduleMoonPhase(context, change_20161123, preferences);
				  }else{
                      AlarmScheduler.cancelMoonPhase(context, preferences);
				  }
				  
				  if (nknNot) {
                      AlarmScheduler.scheduleNakshatra(context, change_20161123, preferences);
				  }else{
                      AlarmScheduler.cancelNakshatra(context, preferences);
				  }
				  
				  if (ldNot) {
                      AlarmScheduler.scheduleLunarDay(context, change_20161123, preferences);
				  }else{
                      AlarmScheduler.cancelLunarDay(context, preferences);
				  }
				  
				  if (sdNot) {
                      AlarmScheduler.scheduleSunDay(context, change_20161123, preferences);
				  }else{
                      AlarmScheduler.cancelSunDay(context, preferences);
				  }
			}
}
