/*
 * Runs a short-lived service that finds a position, runs one calculation in the background and
 * then stops itself. onCreate reads preferences, the manual position and permissions, and starts
 * network updates, plus GPS updates when initGps is set, through LocationSaver listeners.
 * onStartCommand picks the language, calls onCalculate and starts a 5-second polling timer. The
 * timer hands the first usable position to startCalculation: a live fix, the manual one, or the
 * saved one after more than 20 ticks. startCalculation runs a CalcTask on a single-thread executor
 * and arms a 4-minute timeout; CalcTask applies the time zone, calls the subclass's calculate and
 * stops the service.
 */
package ru.ps.voidmoon;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.ps.calc.Renderer;

/**
 * Subclasses supply three methods. calculate runs on the executor thread. onCalculate is called on
 * each start command. onStopped is called when the timeout cuts a still-running calculation short.
 */
public abstract class BaseLocationService extends Service implements LocationReceiver {

	protected boolean ready = false;
	protected Calendar calendar;
	private Random random = new Random();
	private ExecutorService executor;
	private CalcTask calcTask;
	private Renderer calculator;
	/**
	 * Static, so it is shared by every instance of this class; initLocation assigns it again on
	 * each create.
	 */
	private static LocationManager locationManager;
	/**
	 * Seeded from the network provider's last known fix in initLocation and replaced by
	 * onLocationChanged; the timer thread reads it.
	 */
	private Location lastLocation;
	private LocationListener gpsListener;
	private LocationListener networkListener;
	protected SharedPreferences prefs;
	
	protected SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
	protected SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd MMM HH:mm", Locale.getDefault());
	protected SimpleDateFormat dateTimeSecFormat = new SimpleDateFormat("dd MMM HH:mm:ss", Locale.getDefault());
	
	/**
	 * '#' is not a SimpleDateFormat pattern letter, so it is printed as is: 14:35 formats as
	 * 14:##.
	 */
	protected SimpleDateFormat hourFormat = new SimpleDateFormat("HH:##", Locale.getDefault());
	protected SimpleDateFormat dateHourFormat = new SimpleDateFormat("dd MMM HH:##", Locale.getDefault());
	protected SimpleDateFormat dateHourMinFormat = new SimpleDateFormat("dd MMM HH:##:##", Locale.getDefault());
		
	protected NotificationManager notificationManager;
	
	private boolean autoLocation = true;
	private boolean autoDate = true;
	private boolean hasPositionIni = false;
	
	private boolean tzIsAuto = true;
	/**
	 * Index into the tz_ar names, read only when tzIsAuto is false.
	 */
	private int timezoneIndex = 15;
	private boolean forceStart = false;
	private boolean useCurLangReboot = true;
	private int curLangValue = 0;
	
	private Location manualLocation;
	
	protected TimeZone timeZone;
	protected boolean autoLoadStates = false;
	
	private boolean wakeup = true;
	private boolean hasLocation = true;
	
	private TimerTask updateTask;
	private Timer updateTimer;
	/**
	 * Becomes true on the first location callback, or at start when the manual position is used;
	 * the timer waits on it before calculating.
	 */
	private boolean locationReady = false;
	private ArrayList<String> tzNames = new ArrayList<String>();
	
	private boolean initGps = false;
	
	protected int sunDegBase = 0;
	protected int diskPosBase = 0;
	protected int refractionBase = 1;
	/**
	 * The last non-null start intent; onDestroy passes it to completeWakefulIntent so the wake
	 * lock held for that start is released.
	 */
	private Intent wakefulIntent;
	
	@SuppressLint("NewApi")
	private void checkPermissions() {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    	if ( hasFineLocation() && hasCoarseLocation() ) {
	    		permissionsGranted = true;
	    	} else {
	    		permissionsGranted = false;
	    		Toast.makeText(this, ":(", Toast.LENGTH_SHORT).show();	
	    	}
	    } else {
	    	permissionsGranted = true;
	    }
	}
	
	@SuppressLint("NewApi")
	private boolean hasPermission(String permission) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		    return (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED );
		}
		return true;
	}

	private boolean hasFineLocation() {
		return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	private boolean hasCoarseLocation() {
		return hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
	}
	
	/**
	 * Starts false from M on and is settled by checkPermissions in onCreate.
	 */
	private boolean permissionsGranted = ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) ? false : true;
	
	public BaseLocationService() {
	}
	
	/**
	 * Built on the thread that creates the service, so timeoutTask runs on that thread's looper.
	 */
	public final Handler handler = new Handler(); 
	
	@Override
	public void onCreate() {
		super.onCreate();
		// With location off or airplane mode on, usesFallbackLocation() is true and the timer uses
		// manualLocation on its first tick.
		hasLocation = VoidMoonApplication.isLocationEnabled(this, false) && !VoidMoonApplication.isAirplaneModeOn(this, false);
		prefs = VoidMoonApplication.getPrefs(this);
		forceStart = prefs.getBoolean("forcestart", forceStart);
		useCurLangReboot = prefs.getBoolean("usecurlang_reboot", useCurLangReboot);
		curLangValue = prefs.getInt("usecurlang_reboot_value", curLangValue);
		wakeup = prefs.getBoolean("WAKEUP20161123", wakeup);
		initGps = prefs.getBoolean("INITIALIZEGPS20160306", initGps);
		
		// Calculation modes that getCalculator passes to the Renderer on every call.
		sunDegBase = prefs.getInt("SUNDEGBASE", 0);
		diskPosBase = prefs.getInt("DISKPOSBASE", 0);
		refractionBase = prefs.getInt("REFRACTIONBASE", 1);
		loadManualPosition();
		tzNames = VoidMoonApplication.listOf(getResources().getStringArray(
				R.array.tz_ar));
		calendar = Calendar.getInstance();
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Order matters. checkPermissions sets permissionsGranted, which initLocation and
		// requestUpdates read, and requestUpdates needs the listeners and LocationManager set up
		// by initLocation.
		checkPermissions();
		initLocation();
		requestUpdates();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent leaves the earlier autoLoadStates value and wakefulIntent in place.
		if ( intent != null ) {
			wakefulIntent = intent;
			try {
				autoLoadStates = intent.getBooleanExtra("autoloadstatesservice", autoLoadStates);
			} catch (NullPointerException e) {
				autoLoadStates = true;
			}
		}
		// A forced automatic start uses English. Otherwise the device language is used, or, when
		// that option is off, the second column of the languages row at curLangValue.
		if ( forceStart && autoLoadStates ) {
			VoidMoonApplication.currentLang = "en";
		} else {
			if ( useCurLangReboot ) {
				VoidMoonApplication.currentLang = java.util.Locale.getDefault().getLanguage();
			} else {
				VoidMoonApplication.currentLang = AstroTables.languages[curLangValue][1];
			}
		}
		VoidMoonApplication.loadLanguagePrefs(this);
		// onCalculate runs before any position is known; the position-based work comes later, in
		// calculate.
		onCalculate();
		startUpdates();
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean usesFallbackLocation() {
		return !autoLocation || !hasLocation || !permissionsGranted;
	}

	private void startUpdates() {
		
		if ( usesFallbackLocation() ) {
			locationReady = true;
		}
		
		// A timer left from an earlier start, still polling, is cancelled first.
		stopUpdates();
		updateTimer = new Timer();
		updateTask = new TimerTask() {
			
			@Override
			public void run() {
				// The first tick runs at once and later ones every 5,000 ms, so with the count
				// starting at 0 the 21st tick, about 100 s in, uses the saved location.
				tickCount++;
				Location location = lastLocation;
				if (location != null) {
					// Remember which hemisphere the last known location is in
					boolean prevHS = true;
					if (prefs.contains("HEMISPHERE")) {
						prevHS = prefs.getBoolean("HEMISPHERE", true);
					}

					// Latitude 0 counts as northern; the preference is written only when the
					// hemisphere changes.
					boolean newHS = lastLocation.getLatitude() >= 0.0;
					if (newHS != prevHS) {
						SharedPreferences.Editor ed = prefs.edit();
						ed.putBoolean("HEMISPHERE", newHS);
						ed.commit();
					}
				}
				// With the manual position, startUpdates already set locationReady, and
				// manualLocation replaces any live fix.
				if (( locationReady && location != null ) || usesFallbackLocation()) { 
					if ( usesFallbackLocation() ) {
						location = manualLocation;
					}
					// The fix's own timestamp is replaced with the current time, so calculate
					// works on now rather than on the moment of the fix.
					location.setTime(System.currentTimeMillis());
					startCalculation(location);
					// Cancels this timer from inside its own task; the current run finishes and no
					// further ticks follow.
					stopUpdates();
				} else if ( tickCount > 20 ) {
					Location loaded = LocationSaver.loadLocation(BaseLocationService.this, true);
					startCalculation(loaded);
					stopUpdates();
				}
			}
		};
		updateTimer.scheduleAtFixedRate(updateTask, 0, 5000);
	}
	
	private int tickCount = 0;

	protected void startCalculation(Location location) {
		calcTask = new CalcTask(location, wakeup);
		// Each calculation gets a fresh single-thread executor. stopCalculation() shuts it down
		// and clears the field; the executor of an earlier start ends once its calculation is done.
		if ( executor != null ) executor.shutdown();
		executor = Executors.newFixedThreadPool(1);
		executor.execute(calcTask);
		// 4 * 60 * 1000 = 240,000 ms. onDestroy removes this callback, so it fires only if the
		// service is still alive four minutes after the calculation starts.
		handler.postDelayed(timeoutTask, 4 * 60 * 1000);
	}
	
	Runnable timeoutTask = new Runnable() {
		
		@Override
		public void run() {
			// Passing true makes stopCalculation call onStopped if the calculation was still
			// running.
			stopCalculation(true);
			stopSelf();
		}
	};
	
	protected void stopUpdates() {
		if (updateTask != null) {
			updateTask.cancel();
		}
		if (updateTimer != null) {
			updateTimer.cancel();
		}
	}

	protected void loadManualPosition() {
		manualLocation = new Location("InnerValues");
		// Coordinates are stored as degrees times 1e7, so 557558000 becomes 55.7558; missing keys
		// give 0.
		manualLocation.setLatitude(prefs.getLong("latitude_man", 0) / 1e7);
		manualLocation.setLongitude(prefs.getLong("longitude_man", 0) / 1e7);
		// The timer later overwrites this time with the current time before calculating.
		manualLocation.setTime(prefs.getLong("date_", System.currentTimeMillis()));
			
		hasPositionIni = prefs.getBoolean("haspositionini", hasPositionIni);
		
		// Each of these flags is true for automatic mode, and a missing key keeps the field's
		// default.
		autoLocation = prefs.getBoolean("NOTislocman", autoLocation);
		autoDate = prefs.getBoolean("NOTisdateman", autoDate);
		tzIsAuto = prefs.getBoolean("NOTistzman", tzIsAuto);
		timezoneIndex = prefs.getInt("timezone", timezoneIndex);

		// A degrees-minutes-seconds entry overrides the decimal values. Seconds are stored in
		// hundredths, and hemisphere 0 means positive. Example: 55, 45 and 2093 with hemisphere 1
		// give -(55 + 0.75 + 0.0058) = -55.7558.
		if ( prefs.getBoolean("posindegrees", false) ) {
			int latH = prefs.getInt("latitudehemisphere", 0);
			int latD = prefs.getInt("latitudedeg", 0);
			int latM = prefs.getInt("latitudemin", 0);
			double latS = prefs.getLong("latitudesec", 0) / 100.0;
			int lonH = prefs.getInt("longitudehemisphere", 0);
			int lonD = prefs.getInt("longitudedeg", 0);
			int lonM = prefs.getInt("longitudemin", 0);
			double lonS = prefs.getLong("longitudesec", 0) / 100.0;
			double lonK = lonH == 0 ? 1.0 : -1;
			double latK = latH == 0 ? 1.0 : -1;
			double latitude = latK * ( latD + latM / 60.0 + latS / 3600.0 );
			double longitude = lonK * ( lonD + lonM / 60.0 + lonS / 3600.0 );
			
			manualLocation.setLatitude(latitude);
			manualLocation.setLongitude(longitude);
		}
		
	}

	private void applyTimeZone() {
		// Runs on the executor thread at the start of each CalcTask, so the calendar, all six
		// formatters and timeZone agree before calculate reads them.
		calendar = Calendar.getInstance();
		TimeZone tz = TimeZone.getDefault();
		if (tzIsAuto) {
			tz = TimeZone.getDefault();
		} else {
			tz = TimeZone.getTimeZone(tzNames.get(timezoneIndex));
		}
		calendar.setTimeZone(tz);
		timeFormat.setTimeZone(tz);
		dateTimeFormat.setTimeZone(tz);
		dateTimeSecFormat.setTimeZone(tz);
		hourFormat.setTimeZone(tz);
		dateHourFormat.setTimeZone(tz);
		dateHourMinFormat.setTimeZone(tz);
		timeZone = tz;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removing the timeout first keeps it from firing after destruction.
		// stopCalculation(false) interrupts a running calculation without calling onStopped.
		handler.removeCallbacks(timeoutTask);
		stopUpdates();
		removeUpdates();
		stopCalculation(false);
		if ( updateTask != null ) {
			updateTask.cancel();
		} 
		if ( updateTimer != null ) {
			updateTimer.cancel();
		}
		if ( wakefulIntent != null ) WakefulBroadcastReceiver.completeWakefulIntent(wakefulIntent);
		Log.d("SBaseLoc", "VoidMoon: onDestroy()");
	}
	
	private void stopCalculation(boolean notify) {
		if ( executor != null ) {
			// Only an executor still accepting work is interrupted, and only then is onStopped
			// sent; the field ends up null either way.
			if ( !(executor.isTerminated() || executor.isShutdown()) ) {
				Log.d("SBaseLoc", "Has been interrupted!");
				executor.shutdownNow();
				if ( notify ) {
					onStopped();
				}
			}
		}
		executor = null;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	private class CalcTask implements Runnable {

		private Location location;
		private boolean wakeup;
		
		public CalcTask(Location location, boolean wakeup) {
			super();
			this.location = location;
			this.wakeup = wakeup;
		}

		@Override
		public void run() {
			applyTimeZone();
			calculate(location, wakeup);
			if (updateTask != null) {
				updateTask.cancel();
			}
			if (updateTimer != null) {
				updateTimer.cancel();
			}
			// stopSelf leads to onDestroy on the main thread, which cancels the timeout and
			// completes the wakeful intent.
			stopSelf();
		}

	}

	public abstract void calculate(Location location, boolean wakeup);

	@Override
	public void onLocationChanged(Location location) {
		// Any callback makes the fix usable on the next tick; locationReady never returns to
		// false.
		locationReady = true;
		lastLocation = location;
	}

	protected String localize(String s) {
		return VoidMoonApplication.getLocalized(this, s);
	}

	private void initLocation() {
		if ( initGps ) {
			// Each LocationSaver also receives this service as its LocationReceiver.
			gpsListener = new LocationSaver(this, this);
		}
		networkListener = new LocationSaver(this, this);
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Without permission lastLocation starts null, and the manual position is used anyway in
		// that case.
		lastLocation = 
			permissionsGranted ? locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) : null;
	}
	
	private void requestUpdates() {
		if ( permissionsGranted ) {
			if ( initGps ) {
				if( locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) && gpsListener != null ) {
					// Asks for updates at most every 5,000 ms and after at least 1 m of movement.
					locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 5 * 1000, 1, gpsListener );
				}
			}
			if ( locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) && networkListener != null ) {
				locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 5 * 1000, 1, networkListener );
			}
		}
	}
	
	private void removeUpdates() {
		// Listeners are removed only when permission was held, matching requestUpdates.
		if ( gpsListener != null && permissionsGranted ) {
			locationManager.removeUpdates(gpsListener);
		}
		if ( networkListener != null && permissionsGranted ) {
			locationManager.removeUpdates(networkListener);
		}
	}

	protected Renderer getCalculator() {
		// The Renderer is created once, but the three modes are applied again on every call, so
		// changes to the protected base fields take effect.
		if ( calculator == null ) {
			createCalculator();
		}
		calculator.setAyanamsaMode( sunDegBase );
		calculator.setCenterMode( diskPosBase );
		calculator.setApparentMode(refractionBase);
		return calculator;
	}
		
	protected void createCalculator() {
		calculator = new Renderer(true);
	}
	
	public SimpleDateFormat getTimeFormat() {
		return timeFormat;
	}

	public SimpleDateFormat getDateTimeFormat() {
		return dateTimeFormat;
	}
	
	protected boolean isStopped() {
		// Reports false before onCreate has loaded prefs.
		if ( prefs == null ) {
			return false;
		}
		return prefs.getBoolean("stopped", false);
	}
	
	protected abstract void onCalculate();
	protected abstract void onStopped();
	
}
