/*
 * Abstract JobService that gathers settings and a location, then runs a subclass calculation once
 * on a background thread. onStartJob loads preferences, checks permissions, registers location
 * listeners, sets the language, calls onPrepare and starts a timer that waits for a fix or falls
 * back to a stored location before calling startCalculation. CalculationTask updates the time
 * zone, calls onCalculated and finishes the job; a handler timeout interrupts it after four
 * minutes and calls onInterrupted. lastLocation and locationReady are written by onLocationChanged
 * and read on the timer thread.
 */
package ru.ps.voidmoon;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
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

public abstract class BaseCalculationJob extends JobService implements LocationReceiver {

	protected boolean started = false;
    private Renderer calculator = null;
    protected NotificationManager notificationManager;
    protected SharedPreferences preferences;
    private CalculationTask calcTask;
    protected Calendar calendar;
    private ExecutorService executor;
    private Location manualLocation;
    private Random random = new Random();
    protected SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    protected SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd MMM HH:mm", Locale.getDefault());
    protected SimpleDateFormat secondsFormat = new SimpleDateFormat("dd MMM HH:mm:ss", Locale.getDefault());
    protected SimpleDateFormat hourFormat = new SimpleDateFormat("HH:##", Locale.getDefault());
    protected SimpleDateFormat dayHourFormat = new SimpleDateFormat("dd MMM HH:##", Locale.getDefault());
    protected SimpleDateFormat dayHourMinuteFormat = new SimpleDateFormat("dd MMM HH:##:##", Locale.getDefault());

    protected TimeZone timeZone;
    private boolean autoLocation = true;
    private boolean autoDate = true;
    private boolean hasInitialPosition = false;
	private boolean autoTimeZone = true;
	private int timeZoneIndex = 15;
	private boolean forceStart = false;
	private boolean useCurrentLanguage = true;
	private int languageIndex = 0;
	protected boolean languageLocked = false;
	private boolean wakeupEnabled = true;
	private boolean locationAllowed = true;
	private boolean locationReady = false;
	private ArrayList<String> timeZoneIds = new ArrayList<String>();
	private boolean initGps = false;
	private Timer timer;
	private TimerTask timerTask;
    protected int sunDegreeBase = 0;
    protected int diskPositionBase = 0;
	protected int refractionBase = 1;
    /**
     * Below M there are no runtime permissions, so the start value is already true there;
     * checkPermissions sets it again on every start.
     */
    private boolean hasPermissions = (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M);
    private JobParameters jobParameters;
    /**
     * Stays true until a calculation completes, so onStopJob asks for a retry only when the job is
     * stopped before its result was produced.
     */
    private boolean reschedule = true;
    
	@Override
    public boolean onStartJob(JobParameters params) {
		jobParameters = params;
        params.getExtras().getInt(VoidMoonApplication.jobSchedulerType);
        
		loadSettings();
		setupAndStart();
		return true;
    }
    
    /**
     * Preferences must be read before loadManualLocation, and checkPermissions must run before
     * initLocationManagers and requestLocationUpdates, which both read hasPermissions.
     */
    private void loadSettings(){

		// Location counts as allowed only with location services on and airplane mode off;
		// otherwise the fallback location is used.
		locationAllowed = VoidMoonApplication.isLocationEnabled(this, false) && !VoidMoonApplication.isAirplaneModeOn(this, false);

		preferences = VoidMoonApplication.getPrefs(this);
        forceStart = preferences.getBoolean("forcestart", forceStart);
		useCurrentLanguage = preferences.getBoolean("usecurlang_reboot", useCurrentLanguage);
		languageIndex = preferences.getInt("usecurlang_reboot_value", languageIndex);
		wakeupEnabled = preferences.getBoolean("WAKEUP20161123", wakeupEnabled);
		initGps = preferences.getBoolean("INITIALIZEGPS20160306", initGps);
        sunDegreeBase = preferences.getInt("SUNDEGBASE", 0);
        diskPositionBase = preferences.getInt("DISKPOSBASE", 0);
		refractionBase = preferences.getInt("REFRACTIONBASE", 1);

		loadManualLocation();

		timeZoneIds = VoidMoonApplication.listOf(getResources().getStringArray(R.array.tz_ar));
		
		calendar = Calendar.getInstance();

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		checkPermissions();
		initLocationManagers();
		requestLocationUpdates();

	}
    
    private void setupAndStart(){
    
	    // A forced start with a locked language gives "en"; otherwise the device language if
	    // enabled, else column 1 of the languages table at languageIndex.
	    if (forceStart && languageLocked)
	    	VoidMoonApplication.currentLang = "en";
	    else if (useCurrentLanguage)
	    	VoidMoonApplication.currentLang = Locale.getDefault().getLanguage();
	    else
	    	VoidMoonApplication.currentLang = AstroTables.languages[languageIndex][1];

	    VoidMoonApplication.loadLanguagePrefs(this);

		// Runs after the language prefs are loaded and before the timer starts, so it always
		// precedes onCalculated.
		onPrepare();

		startTimer();
		
    }
    
    @Override
    public boolean onStopJob(JobParameters params) {
    	shutdown();
    	
    	return reschedule;
    }
    
    /**
     * Cancels the pending timeout, the timer and location updates, then interrupts a running
     * calculation without calling onInterrupted.
     */
    private void shutdown(){
    	handler.removeCallbacks(timeoutTask);
    	stopTimer();
    	removeLocationUpdates();
    	stopCalculation(false);
        Log.d("JBase", "VoidMoon: onDestroy()");
    }
    
    @SuppressLint("NewApi")
	private void checkPermissions(){
    	
		// From M on both fine and coarse location must be granted; missing either shows a short
		// toast and sends the job to the fallback location.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

    		if (hasFineLocation() && hasCoarseLocation())
    			hasPermissions = true;
    		else{
    			hasPermissions = false;
    			Toast.makeText(this, ":(", Toast.LENGTH_SHORT).show();
    		}

		}
		else
			hasPermissions = true;
    	
    }

    @SuppressLint("NewApi")
	private boolean hasPermission(String permission) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
				return false;
		}
		return true;
	}

	private boolean hasFineLocation(){
    	return hasPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }
	
	private boolean hasCoarseLocation(){
    	return hasPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }
	
	
    /**
     * True when automatic location is off in settings, location is off or in airplane mode, or
     * permissions are missing; then no fix is waited for.
     */
    private boolean usesFallbackLocation(){
        	return !autoLocation || !locationAllowed || !hasPermissions;
    }

    private int tickCount = 0;

    // Polls every 5 s for a location; after 20 ticks without one the saved location is used.
    private void startTimer() {
        // With the fallback the ready flag is set at once, so the first tick, at 0 ms, can start
        // the calculation.
        if (usesFallbackLocation())
            locationReady = true;

    	timer = new Timer();
        timerTask = new TimerTask() {
            public void run() {

                ++tickCount;
                
            	Location loc = lastLocation;
            	
            	if (loc != null){
            		// The stored flag is true when latitude is at least 0 and is written only on
            		// change; with nothing stored true is assumed, so latitude -33.9 writes false.
            		boolean south = true;
            		if (preferences.contains("HEMISPHERE"))
            			south = preferences.getBoolean("HEMISPHERE", true);
            		boolean nSouth = lastLocation.getLatitude() >= 0.0d;
            		if (nSouth != south){
                		SharedPreferences.Editor editor = preferences.edit();
            			editor.putBoolean("HEMISPHERE", nSouth);
            			editor.commit();
            		}
            	}
            	
                if ((locationReady && loc != null) || usesFallbackLocation()) {
                    
                    // Its time is reset to now, replacing the stored date_ value.
                    if (usesFallbackLocation()){
                        loc = manualLocation;
                    }
                    loc.setTime(System.currentTimeMillis());
                    
                    startCalculation(loc);
                    stopTimer();
                } else {
                	// tickCount first exceeds 20 on the 21st tick, which runs 100 s after start
                	// since ticks fall at 0, 5, 10 … s.
                	if (tickCount > 20){
                		Location alsoLoc = LocationSaver.loadLocation(BaseCalculationJob.this, true);
                		startCalculation(alsoLoc);
                        stopTimer();
                	}
                }

            }
        };
        timer.scheduleAtFixedRate(timerTask, (long) 0, (long) 5000);
    }

    /**
     * Runs 240000 ms (4 min) after a calculation starts. It interrupts the calculation if it is
     * still running, stops the service and finishes the job without a retry.
     */
    Runnable timeoutTask = new Runnable(){
    	@Override
    	public void run() {
    		// onInterrupted is called only if the executor has not yet terminated.
    		stopCalculation(true);
            stopSelf();
            jobFinished(jobParameters, false);
    	}
    	
    };
    
    protected void startCalculation(Location lastLocation) {
        calcTask = new CalculationTask(lastLocation, wakeupEnabled);
        // A new single-thread executor is created for each calculation and shut down at once, so
        // its thread ends with the calculation; stopCalculation interrupts it and drops it.
        executor = Executors.newFixedThreadPool(1);
        executor.execute(calcTask);
        executor.shutdown();
        // Posted on handler so it runs on that handler's thread; shutdown removes it.
        handler.postDelayed(timeoutTask, 240000);
    }

    protected void stopTimer(){

    	if (timerTask != null) timerTask.cancel();
        if (timer != null) timer.cancel();

    }

    /**
     * Coordinates are stored as longs scaled by 10,000,000, e.g. 557512345 becomes 55.7512345; the
     * fix time comes from date_, defaulting to now.
     */
    protected void loadManualLocation(){

        manualLocation = new Location("InnerValues");
        manualLocation.setLatitude(preferences.getLong("latitude_man", 0) / 10000000.0);
        manualLocation.setLongitude(preferences.getLong("longitude_man", 0) / 10000000.0);
        manualLocation.setTime(preferences.getLong("date_", System.currentTimeMillis()));
        hasInitialPosition = preferences.getBoolean("haspositionini", hasInitialPosition);
        autoLocation = preferences.getBoolean("NOTislocman", autoLocation);
        autoDate = preferences.getBoolean("NOTisdateman", autoDate);
        autoTimeZone = preferences.getBoolean("NOTistzman", autoTimeZone);
        timeZoneIndex = preferences.getInt("timezone", timeZoneIndex);
        
        boolean posInDegrees = preferences.getBoolean("posindegrees", false);
        // Degree mode replaces them with degrees, minutes and seconds stored in hundredths;
        // hemisphere 0 gives a positive value, any other a negative one. E.g. 55, 45 and 1230 give
        // 55 + 0.75 + 12.3/3600 ≈ 55.7534.
        if (posInDegrees) {
        	
            int latHemisphere = preferences.getInt("latitudehemisphere", 0);
            int latDeg = preferences.getInt("latitudedeg", 0);
            int latMin = preferences.getInt("latitudemin", 0);
            double latSec = preferences.getLong("latitudesec", 0) / 100.0;

            int lonHemisphere = preferences.getInt("longitudehemisphere", 0);
            int lonDeg = preferences.getInt("longitudedeg", 0);
            int lonMin = preferences.getInt("longitudemin", 0);
            double lonSec = preferences.getLong("longitudesec", 0) / 100.0;

            double degreesLongitude = (lonHemisphere == 0 ? 1.0 : -1.0)
                                    * (lonDeg + lonMin / 60.0 + lonSec / 3600.0);
            double degreesLatitude = (latHemisphere != 0 ? -1.0 : 1.0)
                                        * (latDeg + latMin / 60.0 + latSec / 3600.0);

            manualLocation.setLatitude(degreesLatitude);
            manualLocation.setLongitude(degreesLongitude);
        }
    }

    /**
     * Runs on the calculation thread just before onCalculated; a fresh Calendar and all six
     * formats get one zone, the device default or the tz_ar entry at timeZoneIndex (15 unless
     * set).
     */
    private void updateTimeZone() {

        calendar = Calendar.getInstance();
        TimeZone tz = autoTimeZone ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZoneIds.get(timeZoneIndex));
        calendar.setTimeZone(tz);
        timeFormat.setTimeZone(tz);
        dateTimeFormat.setTimeZone(tz);
        secondsFormat.setTimeZone(tz);
        hourFormat.setTimeZone(tz);
        dayHourFormat.setTimeZone(tz);
        dayHourMinuteFormat.setTimeZone(tz);
        timeZone = tz;

    }
    
    protected abstract void onPrepare();
    
    /**
     * shutdownNow interrupts the calculation thread; the executor is dropped either way, so a
     * repeated call does nothing.
     */
    private void stopCalculation(boolean sendMsg) {
        if (executor != null && !executor.isTerminated()) {
        	Log.d("JBase", "Has been interrupted!");
            executor.shutdownNow();
            if (sendMsg) onInterrupted();
        }
        executor = null;
    }

    protected abstract void onInterrupted();

    private LocationListener gpsListener;
    private Location lastLocation;
    private LocationListener networkListener;
    private static LocationManager locationManager;

    private class CalculationTask implements Runnable {
        private boolean wakeup = false;
        private Location location;

        public CalculationTask(Location location, boolean wakeup) {
        	
            this.location = location;
			this.wakeup = wakeup;

        }

        public void run() {
        	
            updateTimeZone();
            onCalculated(location, wakeup);
            
            if (timerTask != null) timerTask.cancel();
            if (timer != null) timer.cancel();

            // reschedule turns false before jobFinished, so a later onStopJob does not ask to
            // retry a completed job.
            reschedule = false;
        	jobFinished(jobParameters, reschedule);
        }
    }

    public abstract void onCalculated(Location location, boolean wakeup);

    protected String localize(String original){
    	return VoidMoonApplication.getLocalized(this, original);
    }
    
    private void initLocationManagers(){
    	
        // The GPS listener exists only when the INITIALIZEGPS preference is set; both
        // LocationSavers get this job as their LocationReceiver.
        if (initGps)
        	gpsListener = new LocationSaver(this, this);
        networkListener = new LocationSaver(this, this);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        
        // Seeds lastLocation with the last network fix, but locationReady stays false, so the
        // timer still waits for a fresh fix unless the fallback applies.
        lastLocation = hasPermissions ? locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) : null;
        
    }
    
    private void requestLocationUpdates(){
    	if (!hasPermissions) return;
    	// Asks for updates at most every 5000 ms and 1 m, only from providers enabled at this
    	// moment.
    	if (initGps && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && gpsListener != null)
    		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 1f, gpsListener);
    	if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && networkListener != null)
    		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 1f, networkListener);
    }
    
    private void removeLocationUpdates(){
    	if (gpsListener != null && hasPermissions)
    		locationManager.removeUpdates(gpsListener);
    	if (networkListener != null && hasPermissions)
    		locationManager.removeUpdates(networkListener);
    }
    
    @Override
    public void onLocationChanged(Location location) {

		// Setting locationReady lets the next timer tick start the calculation with this fix.
		locationReady = true;
		lastLocation = location;

    }
    
    /**
     * Creates the calculator on first use and reapplies the three modes read from preferences on
     * every call.
     */
    protected Renderer getCalculator() {
        if (calculator == null){
            createCalculator();
        }
        calculator.setAyanamsaMode(sunDegreeBase);
        calculator.setCenterMode(diskPositionBase);
        calculator.setApparentMode(refractionBase);
        return calculator;
    }

    protected void createCalculator(){
        calculator = new Renderer(true);
    }

    public SimpleDateFormat getTimeFormat() {
		return timeFormat;
	}

	public SimpleDateFormat getDateTimeFormat() {
		return dateTimeFormat;
	}

	protected boolean isStopped(){
		// False until loadSettings has loaded preferences.
		if (preferences == null) return false;
		return preferences.getBoolean("stopped", false);
	}

	/**
	 * Handler() binds to the looper of the thread that constructs the job, so timeoutTask runs on
	 * that thread.
	 */
	public final Handler handler = new Handler();

}
