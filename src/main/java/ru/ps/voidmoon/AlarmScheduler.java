/*
 * Schedules, cancels and checks one timed task per AlarmType, using JobScheduler on Android O and
 * later and AlarmManager with a PendingIntent below it. AlarmType maps each kind to what both
 * paths need: a job id and job service class for JobScheduler, and a broadcast action, service
 * class and request code for AlarmManager. Below O, scheduleAlarm and cancelAlarm also keep a
 * "CHARGEDNOTIFICATION" flag per request code in the given SharedPreferences, which
 * isAlarmScheduled reads together with the live PendingIntents. The per-type public methods all
 * delegate to these three with a fixed AlarmType.
 */
package ru.ps.voidmoon;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PersistableBundle;

public class AlarmScheduler {
	
	/**
	 * Every getter below covers all seven constants, so their default branches are never reached.
	 */
	public enum AlarmType {
		PHASES, LUNARDAYS, NAK, PLHS, TAT, MIZ, SOLARDAY;

		/**
		 * Returns 1 to 7, distinct per constant; it is the JobScheduler job id, so scheduling a
		 * type again replaces its pending job, and it also travels in the job's extras.
		 */
		public int getId(){
			switch(this){
			case LUNARDAYS:
				return 2;
			case MIZ:
				return 6;
			case NAK:
				return 3;
			case PHASES:
				return 1;
			case PLHS:
				return 4;
			case SOLARDAY:
				return 7;
			case TAT:
				return 5;
			default:
				return 1;
			}
		}

		/**
		 * Action of the broadcast Intent, used when scheduling with preLolipop set and always
		 * tried when cancelling or checking below O.
		 */
		public String getReceiverName(){
			switch(this){
			case LUNARDAYS:
				return "ru.ps.vm.BRLunarDay";
			case MIZ:
				return "ru.ps.vm.BRVoidMoon";
			case NAK:
				return "ru.ps.vm.BRNakshatra";
			case PHASES:
				return "ru.ps.vm.BRMoonPhase";
			case PLHS:
				return "ru.ps.vm.BRPlanetHours";
			case SOLARDAY:
				return "ru.ps.vm.BRSunDay";
			case TAT:
				return "ru.ps.vm.BRTattva";
			default:
				return "ru.ps.vm.BRMoonPhase";
			}
		}

		/**
		 * Component of the service Intent, used when preLolipop is false and also tried when
		 * cancelling or checking below O.
		 */
		public Class<?> getServiceClass(){
			switch(this){
			case LUNARDAYS:
				return SLunarDay.class;
			case MIZ:
				return SVoidMoon.class;
			case NAK:
				return SNakshatra.class;
			case PHASES:
				return SMoonPhase.class;
			case PLHS:
				return SPlanetHours.class;
			case SOLARDAY:
				return SSunDay.class;
			case TAT:
				return STattva.class;
			default:
				return SMoonPhase.class;
			}
		}

		/**
		 * Request codes run from 53597 to 53603, distinct per constant, so each type's
		 * PendingIntent is kept apart; the code is also appended to the preference key, e.g.
		 * PHASES gives "CHARGEDNOTIFICATION53597".
		 */
		public int getRequestCode(){
			switch(this){
			case LUNARDAYS:
				return 53598;
			case MIZ:
				return 53602;
			case NAK:
				return 53599;
			case PHASES:
				return 53597;
			case PLHS:
				return 53600;
			case SOLARDAY:
				return 53603;
			case TAT:
				return 53601;
			default:
				return 53597;
			}
		}

		/**
		 * Fully qualified JobService name for Android O and later, turned into a ComponentName
		 * with the caller's context.
		 */
		public String getJobClassName(){
			switch(this){
			case LUNARDAYS:
				return JLunarDay.class.getName();
			case MIZ:
				return JMoonInZodiac.class.getName();
			case NAK:
				return JNak.class.getName();
			case PHASES:
				return JPhase.class.getName();
			case PLHS:
				return JPlhs.class.getName();
			case SOLARDAY:
				return JSolarDay.class.getName();
			case TAT:
				return JTattva.class.getName();
			default:
				return JPhase.class.getName();
			}
		}
	}

    /**
     * millis is a wall-clock time in ms. On O and later preLolipop, autoLoad and preferences are
     * unused; below O preLolipop picks a broadcast with RTC_WAKEUP over a service start with RTC,
     * and autoLoad adds a boolean "autoloadstatesservice" extra.
     */
    @SuppressLint("NewApi")
	public static void scheduleAlarm(AlarmType alarmType, Context context, boolean preLolipop, long millis, boolean autoLoad, SharedPreferences preferences){
    	
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		int jobSchedulerType = alarmType.getId();

		if (currentapiVersion >= android.os.Build.VERSION_CODES.O) {

			long now = System.currentTimeMillis();

			PersistableBundle extras = new PersistableBundle();
			extras.putInt(VoidMoonApplication.jobSchedulerType, jobSchedulerType);
			// A past time is clamped to 0 so the job runs at once rather than getting a negative
			// latency; e.g. millis = now + 2000 gives 2000, used as both latency and override
			// deadline so the job runs at about millis.
			long diff = millis - now;
			if (diff < 0) diff = 0;

			JobInfo jobInfo = new JobInfo.Builder(jobSchedulerType, new ComponentName(context, alarmType.getJobClassName()))
					.setMinimumLatency(diff)
					.setOverrideDeadline(diff)
					.setExtras(extras)
					.build();

			JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

			jobScheduler.schedule(jobInfo);

		}
		else {

			AlarmManager mgr=(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent i = preLolipop ? new Intent(alarmType.getReceiverName()) : new Intent(context, alarmType.getServiceClass());
			if (autoLoad) i.putExtra("autoloadstatesservice", true);
			int requestCode = alarmType.getRequestCode();
			// FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with this request code and
			// equal intent, so only the newest one for the type stays live.
			PendingIntent pi = null;
			if (preLolipop)
				pi=PendingIntent.getBroadcast(context, requestCode, i, PendingIntent.FLAG_CANCEL_CURRENT);
			else
				pi=PendingIntent.getService(context, requestCode, i, PendingIntent.FLAG_CANCEL_CURRENT);

			boolean useLolipop = preferences.getBoolean("USEEXACTLOLLIPOP", false);

			// Before KitKat plain set is already exact; from Lollipop with the USEEXACTLOLLIPOP
			// preference an alarm clock is used, with pi as both target and show intent; before M
			// setExact; from M on the idle-allowing variants, exact only for the broadcast path.
			if (currentapiVersion < android.os.Build.VERSION_CODES.KITKAT)
				mgr.set(preLolipop ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC, millis, pi);
			else if (currentapiVersion >= android.os.Build.VERSION_CODES.LOLLIPOP && useLolipop)
				mgr.setAlarmClock(new AlarmManager.AlarmClockInfo(millis, pi), pi);
			else if (currentapiVersion < android.os.Build.VERSION_CODES.M)
				mgr.setExact(preLolipop ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC, millis, pi);
			else {
				if (preLolipop)
					mgr.setExactAndAllowWhileIdle(preLolipop ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC, millis, pi);
				else
					mgr.setAndAllowWhileIdle(preLolipop ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC, millis, pi);
			}

			// Written only on the AlarmManager path; commit writes synchronously so
			// isAlarmScheduled sees the flag at once.
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("CHARGEDNOTIFICATION" + requestCode, true);
			editor.commit();

		}

    }
    
    /**
     * On O and later only the job with the type's id is cancelled; below O both the broadcast and
     * the service form are cancelled, since scheduleAlarm may have used either, and the flag is
     * cleared.
     */
    public static void cancelAlarm(AlarmType alarmType, Context context, SharedPreferences preferences){
    	
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		int jobSchedulerType = alarmType.getId();

		if (currentapiVersion >= android.os.Build.VERSION_CODES.O) {

			JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

			jobScheduler.cancel(jobSchedulerType);

		}
		else {

			AlarmManager mgr=(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

			Intent i;

		    i = new Intent(alarmType.getReceiverName());
			int reqCode = alarmType.getRequestCode();

		    // AlarmManager.cancel removes alarms whose intent matches, so each form is fetched
		    // with FLAG_CANCEL_CURRENT and again with no flags, removed from AlarmManager and then
		    // cancelled itself.
		    PendingIntent pi=PendingIntent.getBroadcast(context, reqCode, i, PendingIntent.FLAG_CANCEL_CURRENT);
		    mgr.cancel(pi);
		    pi.cancel();

		    pi=PendingIntent.getBroadcast(context, reqCode, i, 0);
		    mgr.cancel(pi);
		    pi.cancel();
		    

		    i = new Intent(context, alarmType.getServiceClass());
		    pi=PendingIntent.getService(context, reqCode, i, PendingIntent.FLAG_CANCEL_CURRENT);

		    mgr.cancel(pi);
		    pi.cancel();

		    pi=PendingIntent.getService(context, reqCode, i, 0);
		    mgr.cancel(pi);
		    pi.cancel();

			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("CHARGEDNOTIFICATION" + reqCode, false);
			editor.commit();

		}
    	
    }
    
    /**
     * On O and later true exactly when JobScheduler holds a pending job with the type's id; below
     * O any one of the two PendingIntent forms or the preference flag counts as scheduled.
     */
    public static boolean isAlarmScheduled(AlarmType alarmType, Context context, SharedPreferences preferences){
    	
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		int jobSchedulerType = alarmType.getId();

		if (currentapiVersion >= android.os.Build.VERSION_CODES.O) {

			JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

			JobInfo info = jobScheduler.getPendingJob(jobSchedulerType);

			return info != null;

		}
		else {
	
			Intent i;
	
			int reqCode = alarmType.getRequestCode();
	
			i = new Intent(alarmType.getReceiverName());
	
			// FLAG_NO_CREATE returns null instead of creating a PendingIntent, so this only probes
			// for an existing one.
			boolean alarmUpR = (PendingIntent.getBroadcast(context, reqCode, i, PendingIntent.FLAG_NO_CREATE) != null);
			
			i = new Intent(context, alarmType.getServiceClass());
			
			boolean alarmUpL = (PendingIntent.getService(context, reqCode, i, PendingIntent.FLAG_NO_CREATE) != null);
	
			boolean scheduled = preferences.getBoolean("CHARGEDNOTIFICATION" + reqCode, false);
	
			return alarmUpR || alarmUpL || scheduled;
			
		}
    	
    }
    
    /**
     * The short overloads schedule 2000 ms from now without the autoload extra; called at t they
     * pass t + 2000, which becomes a 2000 ms job latency on O and later.
     */
    public static void scheduleMoonPhase(Context context, boolean preLolipop, SharedPreferences preferences) {
    	scheduleMoonPhase(context, preLolipop, System.currentTimeMillis() + 2000, false, preferences);
    }
    
    @SuppressLint("NewApi")
	public static void scheduleMoonPhase(Context context, boolean preLolipop, long millis, boolean autoLoad, SharedPreferences preferences){
    	scheduleAlarm(AlarmType.PHASES, context, preLolipop, millis, autoLoad, preferences);
    }

    /**
     * PHASES: job id 1, request code 53597.
     */
    public static void cancelMoonPhase(Context context, SharedPreferences preferences){
    	cancelAlarm(AlarmType.PHASES, context, preferences);
    }

    public static boolean isMoonPhaseScheduled(Context context, SharedPreferences preferences){
    	return isAlarmScheduled(AlarmType.PHASES, context, preferences);
    }
    
    /**
     * LUNARDAYS: job id 2, request code 53598.
     */
    public static void scheduleLunarDay(Context context, boolean preLolipop, SharedPreferences preferences) {
    	scheduleLunarDay(context, preLolipop, System.currentTimeMillis() + 2000, false, preferences);
    }
    
    @SuppressLint("NewApi")
	public static void scheduleLunarDay(Context context, boolean preLolipop, long millis, boolean autoLoad, SharedPreferences preferences){
    	scheduleAlarm(AlarmType.LUNARDAYS, context, preLolipop, millis, autoLoad, preferences);
    }

    public static void cancelLunarDay(Context context, SharedPreferences preferences){
    	cancelAlarm(AlarmType.LUNARDAYS, context, preferences);
    }

    public static boolean isLunarDayScheduled(Context context, SharedPreferences preferences){
    	return isAlarmScheduled(AlarmType.LUNARDAYS, context, preferences);
    }
    
    /**
     * NAK: job id 3, request code 53599.
     */
    public static void scheduleNakshatra(Context context, boolean preLolipop, SharedPreferences preferences) {
    	scheduleNakshatra(context, preLolipop, System.currentTimeMillis() + 2000, false, preferences);
    }
    
    @SuppressLint("NewApi")
	public static void scheduleNakshatra(Context context, boolean preLolipop, long millis, boolean autoLoad, SharedPreferences preferences){
    	scheduleAlarm(AlarmType.NAK, context, preLolipop, millis, autoLoad, preferences);
    }

    public static void cancelNakshatra(Context context, SharedPreferences preferences){
    	cancelAlarm(AlarmType.NAK, context, preferences);
    }

    public static boolean isNakshatraScheduled(Context context, SharedPreferences preferences){
    	return isAlarmScheduled(AlarmType.NAK, context, preferences);
    }
    
    /**
     * PLHS: job id 4, request code 53600.
     */
    public static void schedulePlanetHours(Context context, boolean preLolipop, SharedPreferences preferences) {
    	schedulePlanetHours(context, preLolipop, System.currentTimeMillis() + 2000, false, preferences);
    }
    
    @SuppressLint("NewApi")
	public static void schedulePlanetHours(Context context, boolean preLolipop, long millis, boolean autoLoad, SharedPreferences preferences){
    	scheduleAlarm(AlarmType.PLHS, context, preLolipop, millis, autoLoad, preferences);
    }

    public static void cancelPlanetHours(Context context, SharedPreferences preferences){
    	cancelAlarm(AlarmType.PLHS, context, preferences);
    }

    public static boolean isPlanetHoursScheduled(Context context, SharedPreferences preferences){
    	return isAlarmScheduled(AlarmType.PLHS, context, preferences);
    }
    
    /**
     * TAT: job id 5, request code 53601.
     */
    public static void scheduleTattva(Context context, boolean preLolipop, SharedPreferences preferences) {
    	scheduleTattva(context, preLolipop, System.currentTimeMillis() + 2000, false, preferences);
    }
    
    @SuppressLint("NewApi")
	public static void scheduleTattva(Context context, boolean preLolipop, long millis, boolean autoLoad, SharedPreferences preferences){
    	scheduleAlarm(AlarmType.TAT, context, preLolipop, millis, autoLoad, preferences);
    }

    public static void cancelTattva(Context context, SharedPreferences preferences){
    	cancelAlarm(AlarmType.TAT, context, preferences);
    }

    public static boolean isTattvaScheduled(Context context, SharedPreferences preferences){
    	return isAlarmScheduled(AlarmType.TAT, context, preferences);
    }
    
    /**
     * MIZ: job id 6, request code 53602.
     */
    public static void scheduleVoidMoon(Context context, boolean preLolipop, SharedPreferences preferences) {
    	scheduleVoidMoon(context, preLolipop, System.currentTimeMillis() + 2000, false, preferences);
    }
    
    @SuppressLint("NewApi")
	public static void scheduleVoidMoon(Context context, boolean preLolipop, long millis, boolean autoLoad, SharedPreferences preferences){
    	scheduleAlarm(AlarmType.MIZ, context, preLolipop, millis, autoLoad, preferences);
    }

    public static void cancelVoidMoon(Context context, SharedPreferences preferences){
    	cancelAlarm(AlarmType.MIZ, context, preferences);
    }

    public static boolean isVoidMoonScheduled(Context context, SharedPreferences preferences){
    	return isAlarmScheduled(AlarmType.MIZ, context, preferences);
    }
    
    /**
     * SOLARDAY: job id 7, request code 53603.
     */
    public static void scheduleSunDay(Context context, boolean preLolipop, SharedPreferences preferences) {
    	scheduleSunDay(context, preLolipop, System.currentTimeMillis() + 2000, false, preferences);
    }
    
    @SuppressLint("NewApi")
	public static void scheduleSunDay(Context context, boolean preLolipop, long millis, boolean autoLoad, SharedPreferences preferences){
    	scheduleAlarm(AlarmType.SOLARDAY, context, preLolipop, millis, autoLoad, preferences);
    }

    public static void cancelSunDay(Context context, SharedPreferences preferences){
    	cancelAlarm(AlarmType.SOLARDAY, context, preferences);
    }

    public static boolean isSunDayScheduled(Context context, SharedPreferences preferences){
    	return isAlarmScheduled(AlarmType.SOLARDAY, context, preferences);
    }

}
