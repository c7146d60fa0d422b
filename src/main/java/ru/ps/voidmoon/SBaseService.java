/*
 * Base for background services that run one job per start on a single-thread executor and then
 * stop themselves. onCreate takes wake lock slot 0, reads settings from preferences and applies
 * the chosen time zone to the shared date formats and calendar. Each onStartCommand picks the
 * display language, calls onStartWork on the calling thread and then queues doWork on a new
 * executor. When doWork returns, the worker calls stopSelf; onDestroy then stops the executor,
 * completes the wakeful intent and releases the wake lock.
 */
package ru.ps.voidmoon;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class SBaseService extends Service
{
	protected boolean running = false;
	private ru.ps.calc.Renderer calculator;
	protected Calendar calendar;
	/**
	 * True both at declaration and after onCreate, and passed to doWork unchanged.
	 */
	private boolean initialized = true;
	
	protected SharedPreferences prefs;
	
	protected SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
	protected SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM HH:mm", Locale.getDefault());
	protected SimpleDateFormat dotDateFormat = new SimpleDateFormat("dd.MM HH:mm", Locale.getDefault());
	
	/**
	 * '#' is not a pattern letter, so these formats print the hour followed by the literal text
	 * ":##", for example "14:##".
	 */
	protected SimpleDateFormat hourFormat = new SimpleDateFormat("HH:##", Locale.getDefault());
	protected SimpleDateFormat dateHourFormat = new SimpleDateFormat("dd MMM HH:##", Locale.getDefault());
	protected SimpleDateFormat dotDateHourFormat = new SimpleDateFormat("dd.MM HH:##", Locale.getDefault());
	
	protected NotificationManager notificationManager;
	
	private ExecutorService executor;
	
	private boolean useAutoLocation = true;
	private boolean autoDate = true;
	private boolean hasPosition = false;
	private boolean autoTimezone = true;
	private int timezoneIndex = 15;
	private boolean forceStart = false;
	private boolean useCurrentLang = true;
	private int langIndex = 0;
	
	protected boolean autoLoadStates = false;
	
	private boolean wakeupFlag = true;
	
	private ArrayList<String> timezoneNames = new ArrayList<String>();
	
	private Random random = new Random();
	private Intent wakefulIntent;
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		// Slot 0 stays held from creation until onDestroy releases it.
		WakeLockManager.acquire(this, 0);
		
		prefs = VoidMoonApplication.getPrefs(this);
		
		// Each default is the field's current value, so a missing key leaves the field as it is.
		forceStart = prefs.getBoolean("forcestart", forceStart);
		useCurrentLang = prefs.getBoolean("usecurlang_reboot", useCurrentLang);
		langIndex = prefs.getInt("usecurlang_reboot_value", langIndex);
		
		wakeupFlag = prefs.getBoolean("WAKEUP20161123", wakeupFlag);
		
		initialized = true;
		
		hasPosition = prefs.getBoolean("haspositionini", hasPosition);

		useAutoLocation = prefs.getBoolean("NOTislocman", useAutoLocation);
		autoDate = prefs.getBoolean("NOTisdateman", autoDate);
		autoTimezone = prefs.getBoolean("NOTistzman", autoTimezone);
		timezoneIndex = prefs.getInt("timezone", timezoneIndex);
		// timezoneNames must be loaded before updateTimeZones runs, because that method indexes it
		// when the time zone is not automatic.
		timezoneNames = VoidMoonApplication.listOf(getResources().getStringArray(R.array.tz_ar));
		
		updateTimeZones();

		notificationManager = ((android.app.NotificationManager)getSystemService(NOTIFICATION_SERVICE)); 
	}
	
	@Override 
    public int onStartCommand(final Intent intent, int flags, int startId)
    {
		// A null intent keeps the previous wakefulIntent and autoLoadStates.
		if (intent != null) {
			wakefulIntent = intent;
			try {
				autoLoadStates = intent.getBooleanExtra("autoloadstatesservice", autoLoadStates);
			} catch (NullPointerException e) {
				autoLoadStates = true; 
			}
		}
		Log.d("autoloadserv", "" + autoLoadStates + ": " + this.getClass().getSimpleName());

		// a forced start from autoload runs in English
		if (forceStart && autoLoadStates)
			VoidMoonApplication.currentLang = "en";
		else
			if(useCurrentLang)
				VoidMoonApplication.currentLang = Locale.getDefault().getLanguage();
			else
				VoidMoonApplication.currentLang = AstroTables.languages[langIndex][1];
		
		VoidMoonApplication.loadLanguagePrefs(this);
		
		// onStartWork runs on the calling thread before the worker is queued, so it happens before
		// doWork begins.
		onStartWork();
		
		startWorker();
		
		return super.onStartCommand(intent, flags, startId);
    }
	
	protected abstract void onStartWork();
	
	private ServiceWorker worker;
	
	private void startWorker() {
		// The worker captures wakeupFlag and initialized as they are at this moment.
		worker = new ServiceWorker(wakeupFlag, initialized);
		// The executor of an earlier start ends once its work is done.
		if (executor != null) executor.shutdown();
		// A fresh pool is created for each start, so a second start while the first job is still
		// running lets both jobs run at once on separate threads.
		executor = Executors.newFixedThreadPool(1);
		executor.execute(worker);
	}
	
	protected void updateTimeZones() {
		calendar = Calendar.getInstance();
		TimeZone.getDefault();
		// Uses the device default zone when autoTimezone is set; otherwise it uses the tz_ar name
		// at timezoneIndex, and an index outside the list throws IndexOutOfBoundsException.
		TimeZone zone = autoTimezone ? TimeZone.getDefault() : TimeZone.getTimeZone(timezoneNames.get(timezoneIndex));
		timeFormat.setTimeZone(zone);
		dateFormat.setTimeZone(zone);
		dotDateFormat.setTimeZone(zone);
		
		hourFormat.setTimeZone(zone);
		dateHourFormat.setTimeZone(zone);
		dotDateHourFormat.setTimeZone(zone);
		
		// A new Calendar is created on each call, so callers still holding the previous instance
		// keep its old zone.
		calendar.setTimeZone(zone);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The executor is stopped before the wakeful intent is completed and wake lock slot 0 is
		// released.
		stopWorker();
		if (wakefulIntent != null) WakefulBroadcastReceiver.completeWakefulIntent(wakefulIntent);
		WakeLockManager.release(0);
		Log.d("SBase", "VoidMoon: onDestroy()");
	}
	
	/**
	 * wakeup is the WAKEUP20161123 setting, which the subclasses pass on to AlarmScheduler; they
	 * read the start's autoload flag from autoLoadStates.
	 */
	public abstract void doWork(boolean wakeup, boolean initialized);
	
	/**
	 * Runs doWork off the main thread and then stops the service; stopSelf without a start id
	 * stops it even when a later start has been delivered.
	 */
	private class ServiceWorker implements Runnable {

		private boolean wakeup = false;
		private boolean initialized;
		
		public ServiceWorker(boolean wakeup, boolean initialized) {
			this.wakeup = wakeup;
			this.initialized = initialized;
		}

		@Override
		public void run() {
			
			doWork(wakeup, initialized);
			stopSelf();
		}
		
	}
	
	protected String localize(final String key) {
		return VoidMoonApplication.getLocalized(this, key);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	private void stopWorker() {
		// shutdownNow interrupts the worker thread if doWork is still running, and the reference
		// is cleared in every case.
		if (executor != null && !executor.isTerminated())
          if (!executor.isShutdown()) {
        	  Log.d("SBase", "Has been interrupted!");
              executor.shutdownNow();
          }
      executor = null;
	}

	/**
	 * Created on first use. Subclasses can override createCalculator to supply their own.
	 */
	protected ru.ps.calc.Renderer getCalculator()
	{
		if(calculator == null)
			createCalculator();
		
		return calculator;
	}
	
	/**
	 * Override to supply another Renderer; getCalculator returns whatever this method assigns to
	 * calculator.
	 */
	protected void createCalculator()
	{
		calculator = new ru.ps.calc.Renderer(true);
	}

	public SimpleDateFormat getTimeFormat() {
		return timeFormat;
	}
	
	public SimpleDateFormat getDateFormat() {
		return dateFormat;
	}
	
	public SimpleDateFormat getDotDateFormat() {
		return dotDateFormat;
	}

	protected boolean isStopped() {
		// Returns false before onCreate has loaded prefs; otherwise it returns the stored stopped
		// flag, which defaults to false.
		if(prefs == null) return false;
		return prefs.getBoolean("stopped", false);
	}
}
