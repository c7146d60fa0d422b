/*
 * Abstract activity base that keeps a current position and time zone for subclasses, which receive
 * a location through onPositionReady. onCreate loads the zone id list, checks whether location
 * services can be used, reads stored coordinates and flags from prefs, puts one time zone on every
 * shared date format, asks for permissions and, when autoStart is set, registers a network and
 * optionally a GPS listener. After onSizeChanged, a single-thread scheduler runs a ping task
 * repeatedly. Each run re-requests updates and waits in 100 ms steps while no fix has come and
 * automatic location is on, then hands getCurrentLocation to onPositionReady. onLocationChanged
 * stores each fix and ends that wait; onPause stops the scheduler and onDestroy removes the
 * listeners.
 */
package ru.ps.voidmoon;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Subclasses supply onPositionReady; everything else, from permissions to the polling schedule, is
 * driven from the lifecycle methods here.
 */
public abstract class BaseLocation extends BaseActivity implements LocationReceiver {

    // формат "день, время и дата"
    protected static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.getDefault());
    // формат "только время"
    protected static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * These formats are static, so they are shared by every instance; applyTimeZone resets their
     * zone, and the zone applied last by any instance is the one all of them use.
     */
    protected static SimpleDateFormat dayMonthTimeFormat = new SimpleDateFormat("dd MMM HH:mm", Locale.getDefault());
    protected static SimpleDateFormat timeDateFormatLong = new SimpleDateFormat("HH:mm dd.MMM.yyyy", Locale.getDefault());
    protected static SimpleDateFormat fullTimeFormat = new SimpleDateFormat("HH:mm:ss dd.MMM.yyyy", Locale.getDefault());
    protected static SimpleDateFormat dayFormat = new SimpleDateFormat("dd", Locale.getDefault());
    protected static SimpleDateFormat monthYearFormat = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
    protected static SimpleDateFormat shortTimeDateFormat = new SimpleDateFormat("HH:mm dd.MMM.yy", Locale.getDefault());
    protected static SimpleDateFormat multilineTimeDateFormat = new SimpleDateFormat("HH:mm\ndd.MMM.yy", Locale.getDefault());
    protected static SimpleDateFormat secondsTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    protected static SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    // формат "yyyy-MM"
    protected static SimpleDateFormat isoMonthFormat = new SimpleDateFormat("yyyy-MM", Locale.getDefault());
    // формат "E yyyy.MM.dd 'at' hh:mm:ss a zzz"
    protected static SimpleDateFormat verboseDateFormat = new SimpleDateFormat("E yyyy.MM.dd 'at' hh:mm:ss a zzz", Locale.getDefault());
    protected static SimpleDateFormat dashDayMonthFormat = new SimpleDateFormat("dd-MMM HH:mm", Locale.getDefault());
    protected static SimpleDateFormat dayNumMonthTimeFormat = new SimpleDateFormat("dd MM HH:mm", Locale.getDefault());
    protected static SimpleDateFormat dotDayMonthTimeFormat = new SimpleDateFormat("dd.MM HH:mm", Locale.getDefault());
    protected static SimpleDateFormat dayMonthSecondsFormat = new SimpleDateFormat("dd MM HH:mm:ss", Locale.getDefault());
    protected static SimpleDateFormat slashDateTimeFormat = new SimpleDateFormat("dd/MM/HH:mm:ss", Locale.getDefault());
    public static SimpleDateFormat publicDateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
    public static SimpleDateFormat publicDayMonthFormat = new SimpleDateFormat("dd.MM HH:mm", Locale.getDefault());

    /**
     * Recreated by applyTimeZone and reused by getDayRange, which moves its time, so after
     * getDayRange it holds the start of the following day.
     */
    protected Calendar calendar;
    protected TimeZone timeZone;
    protected Toast toast;

    /**
     * Created by initLocationListeners; the GPS listener exists only when gpsInitEnabled was
     * loaded as true, and both stay null when autoStart is false.
     */
    private LocationListener gpsListener;
    private LocationListener networkListener;
    private LocationManager locationManager;

    /**
     * Starts from the coordinates stored in prefs, is replaced by the network provider's last
     * known location when one exists, and then by every fix passed to onLocationChanged.
     */
    protected Location lastLocation;
    /**
     * Built from prefs; in degrees mode its coordinates are recomputed from the degree, minute and
     * second fields below.
     */
    protected Location manualLocation;

    /**
     * positionAvailable stays true from the constructor until checkPositionAvailable runs, and any
     * fix sets it back to true.
     */
    private boolean positionAvailable, gpsInitEnabled;

    public boolean
            autoLocation,
            autoDate,
            hasInitialPosition,
            autoTimeZone,
            positionInDegrees;

    /**
     * A hemisphere of 0 keeps the coordinate positive; any other value makes it negative. The
     * seconds fields are stored in prefs as hundredths.
     */
    protected int
            latitudeHemisphere,
            latitudeDeg,
            latitudeMin;
    protected double latitudeSec;

    protected int
            longitudeHemisphere,
            longitudeDeg,
            longitudeMin;
    protected double longitudeSec;

    /**
     * Index into timeZoneIds, read only when autoTimeZone is false; a value outside the list makes
     * the lookup throw.
     */
    protected int timeZoneIndex;
    private ArrayList<String> timeZoneIds;

    /**
     * pingCount is reset by startPingTask and grows only on runs that ended with a fix.
     */
    public long calendarTime, pingCount;

    /**
     * Gates both listener setup in onCreate and the start of the ping task in onSizeChanged.
     */
    public boolean autoStart;

    /**
     * These three are set only between startPingTask and stopPingTask and are null otherwise.
     */
    private Runnable pingTask;

    private ScheduledExecutorService scheduler;

    private ScheduledFuture<?> pingFuture;

    /**
     * Read before any LocationManager call that needs a runtime permission; the ping wait loop
     * refreshes it.
     */
    private boolean permissionGranted;

    /**
     * Keep a provider from being registered twice; removeLocationUpdates clears them.
     */
    private boolean gpsRequested, networkRequested;

    /**
     * Defaults used until loadLocationSettings replaces them with stored values.
     */
    public BaseLocation() {

        positionAvailable = true;
        gpsInitEnabled = false;

        autoLocation = autoDate = autoTimeZone = true;
        hasInitialPosition = false;
        positionInDegrees = true;

        latitudeHemisphere = latitudeDeg = latitudeMin = longitudeHemisphere = longitudeDeg = longitudeMin = 0;
        latitudeSec = longitudeSec = 0;

        // Used when prefs hold no "timezone" value.
        timeZoneIndex = 15; // индекс временной зоны

        timeZoneIds = new ArrayList<>();

        calendarTime = System.currentTimeMillis();
        pingCount = 0;
        autoStart = true;
        gpsRequested = networkRequested = false;

        // Below Android M, permissions are granted at install, so no runtime check is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionGranted = false;
        } else {
            permissionGranted = true;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Must be filled before applyTimeZone, which indexes this list when autoTimeZone is false.
        this.timeZoneIds = VoidMoonApplication.listOf(this.getResources().getStringArray(R.array.tz_ar));

        // checkPositionAvailable tolerates a null prefs but loadLocationSettings does not, so
        // prefs must be set by the time the next lines run.
        super.onCreate(savedInstanceState);

        // Order matters: loadLocationSettings loads autoTimeZone and timeZoneIndex, which
        // applyTimeZone then uses. checkPositionAvailable creates the toast that showToast reuses.
        checkPositionAvailable();
        loadLocationSettings();
        applyTimeZone();

        // Must come before initLocationListeners, which reads permissionGranted. On a first run
        // with permissions missing nothing is registered here, and the ping wait loop re-reads
        // hasAllPermissions and retries.
        requestLocationPermissions();

        if (this.autoStart) {
            initLocationListeners();
            requestLocationUpdates();
        }

    }

    @SuppressLint("NewApi")
    private void requestLocationPermissions() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (!hasAllPermissions()) {

                this.permissionGranted = false;
                // The request is asynchronous; its result comes back through
                // onRequestPermissionsResult under the same request code.
                requestPermissions(VoidMoonApplication.permissions, 22554);

            } else {
                this.permissionGranted = true;
            }

        } else {
            this.permissionGranted = true;
        }

    }

    private boolean hasAllPermissions() {
        // All three must be granted, accounts included, or the whole check fails.
        return hasFineLocation() && hasCoarseLocation() && hasAccountsPermission();
    }

    @SuppressLint("NewApi")
    private boolean hasPermission(String permission) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Same as checkSelfPermission(permission) == PERMISSION_GRANTED.
            return !(checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED);
        } else {
            return true;
        }

    }

    private boolean hasCoarseLocation() {
        return hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private boolean hasAccountsPermission() {
        return hasPermission(Manifest.permission.GET_ACCOUNTS);
    }

    private boolean hasFineLocation() {
        return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {

            case 22554: {

                // The decision rests on grantResults[0] alone; an empty array, as when the request
                // is interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = true;
                } else {
                    Toast.makeText(this, ":(", Toast.LENGTH_LONG).show();
                    permissionGranted = false;
                }

                break;
            }

        }

    }

    @SuppressLint("ShowToast")
    private void checkPositionAvailable() {

        boolean locationEnabled = VoidMoonApplication.isLocationEnabled(this, false);
        boolean airplaneOn = VoidMoonApplication.isAirplaneModeOn(this, false);

        this.positionAvailable = locationEnabled && !airplaneOn;

        // The HIDENOPOS preference suppresses the warning; with prefs still null the warning is
        // shown.
        boolean hide = this.prefs != null && this.prefs.getBoolean("HIDENOPOS", false);

        if (!hide && !this.positionAvailable) {

            // Each failing cause, location switched off or airplane mode, adds its own line under
            // the heading.
            String toastmes = VoidMoonApplication.getLocalized(this, "cannotdetectpos") + ".\n" + VoidMoonApplication.getLocalized(this, "cannotdetectposisreason") + ":";
            if (!locationEnabled) {
                toastmes += "\n" + VoidMoonApplication.getLocalized(this, "cannotdetectposswitchedoff");
            }

            if (airplaneOn) {
                toastmes += "\n" + VoidMoonApplication.getLocalized(this, "cannotdetectposisairplain");
            }

            Toast.makeText(this, toastmes, Toast.LENGTH_LONG).show();

        }

        // Created only once per instance; later calls keep the toast built the first time.
        if (this.toast == null) {
            this.toast = Toast.makeText(this, VoidMoonApplication.getLocalized(this, "Position") + ": " + VoidMoonApplication.getLocalized(this, "notini"), Toast.LENGTH_SHORT);
        }

    }

    protected void applyTimeZone() {

        this.calendar = Calendar.getInstance();

        TimeZone.getDefault();

        // With autoTimeZone on, the device default zone is used; otherwise the id at timeZoneIndex
        // is looked up, and TimeZone.getTimeZone gives GMT for an id it does not know.
        TimeZone zone = autoTimeZone ? TimeZone.getDefault() : TimeZone.getTimeZone(this.timeZoneIds.get(this.timeZoneIndex));

        timeFormat.setTimeZone(zone);
        dateTimeFormat.setTimeZone(zone);
        dashDayMonthFormat.setTimeZone(zone);
        dayNumMonthTimeFormat.setTimeZone(zone);
        dotDayMonthTimeFormat.setTimeZone(zone);
        dayMonthSecondsFormat.setTimeZone(zone);
        slashDateTimeFormat.setTimeZone(zone);
        publicDateTimeFormat.setTimeZone(zone);
        publicDayMonthFormat.setTimeZone(zone);
        timeDateFormatLong.setTimeZone(zone);
        fullTimeFormat.setTimeZone(zone);
        shortTimeDateFormat.setTimeZone(zone);
        multilineTimeDateFormat.setTimeZone(zone);
        secondsTimeFormat.setTimeZone(zone);
        dayMonthTimeFormat.setTimeZone(zone);
        dayFormat.setTimeZone(zone);
        monthYearFormat.setTimeZone(zone);
        this.calendar.setTimeZone(zone);
        this.timeZone = zone;
        isoDateFormat.setTimeZone(zone);
        isoMonthFormat.setTimeZone(zone);
        verboseDateFormat.setTimeZone(zone);

        // The application-wide format is switched to the same zone, so it changes for every
        // screen.
        VoidMoonApplication.fullDateFormat.setTimeZone(zone);

        // Calendar.getInstance holds the current time, so calendarTime is reset to now each time
        // the zone is applied.
        this.calendarTime = this.calendar.getTimeInMillis();

    }

    /**
     * Returns a copy, never null, so callers can change it without touching the stored locations.
     * lastLocation and manualLocation must already be set by loadLocationSettings.
     */
    protected Location getCurrentLocation() {

        Location result = new Location(this.lastLocation.getProvider());
        result.setLatitude(this.lastLocation.getLatitude());
        result.setLongitude(this.lastLocation.getLongitude());
        result.setTime(this.lastLocation.getTime());

        // Equivalent to !positionAvailable || !autoLocation. The live fix survives only when
        // position is available, automatic location is on and, per the next check, a fix has
        // arrived; otherwise the manual point is copied.
        if ((this.positionAvailable && !this.autoLocation) || !this.positionAvailable) {
            result = null;
        }

        if (!this.hasInitialPosition) {
            result = null;
        }

        if (result == null) {
            result = new Location(this.manualLocation.getProvider());
            result.setLatitude(this.manualLocation.getLatitude());
            result.setLongitude(this.manualLocation.getLongitude());
            result.setTime(this.manualLocation.getTime());
        }

        // Whichever point was chosen, its time is replaced: now when autoDate is on, else the
        // stored manual date.
        result.setTime(this.autoDate ? System.currentTimeMillis() : this.manualLocation.getTime());
        return result;

    }

    protected void loadLocationSettings() {

        this.lastLocation = new Location("InnerValues");
        // Coordinates are stored as longs scaled by 10,000,000, so a stored 557558000 becomes
        // 55.7558.
        this.lastLocation.setLatitude(this.prefs.getLong("latitude_", 0) / 10000000.);
        this.lastLocation.setLongitude(this.prefs.getLong("longitude_", 0) / 10000000.);
        this.lastLocation.setTime(System.currentTimeMillis());

        this.manualLocation = new Location("InnerValues");
        this.manualLocation.setLatitude(this.prefs.getLong("latitude_man", 0) / 10000000.);
        this.manualLocation.setLongitude(this.prefs.getLong("longitude_man", 0) / 10000000.);
        this.manualLocation.setTime(this.prefs.getLong("date_", System.currentTimeMillis()));

        this.gpsInitEnabled = this.prefs.getBoolean("INITIALIZEGPS20160306", this.gpsInitEnabled);
        this.hasInitialPosition = this.prefs.getBoolean("haspositionini", this.hasInitialPosition);
        // These stored flags hold the automatic state directly, so true keeps the automatic mode;
        // the current field values serve as defaults when a key is absent.
        this.autoLocation = this.prefs.getBoolean("NOTislocman", this.autoLocation);
        this.autoDate = this.prefs.getBoolean("NOTisdateman", this.autoDate);
        this.autoTimeZone = this.prefs.getBoolean("NOTistzman", this.autoTimeZone);
        this.timeZoneIndex = this.prefs.getInt("timezone", this.timeZoneIndex);
        this.positionInDegrees = this.prefs.getBoolean("posindegrees", this.positionInDegrees);

        this.latitudeHemisphere = this.prefs.getInt("latitudehemisphere", 0);
        this.latitudeDeg = this.prefs.getInt("latitudedeg", 0);
        this.latitudeMin = this.prefs.getInt("latitudemin", 0);
        // Seconds are kept in hundredths, so a stored 3050 becomes 30.5 seconds.
        this.latitudeSec = this.prefs.getLong("latitudesec", 0) / 100.;

        this.longitudeHemisphere = this.prefs.getInt("longitudehemisphere", 0);
        this.longitudeDeg = this.prefs.getInt("longitudedeg", 0);
        this.longitudeMin = this.prefs.getInt("longitudemin", 0);
        this.longitudeSec = this.prefs.getLong("longitudesec", 0) / 100.;

        // Example: hemisphere 1, 37 degrees, 30 minutes, 36.00 seconds gives -(37 + 0.5 + 0.01) =
        // -37.51.
        if (this.positionInDegrees) {

            double latitude = (this.latitudeHemisphere == 0 ? 1 : -1)
                    * ((double) this.latitudeDeg + (double) this.latitudeMin / 60. + this.latitudeSec / 3600.),
                    longitude = (this.longitudeHemisphere == 0 ? 1 : -1)
                            * ((double) this.longitudeDeg + (double) this.longitudeMin / 60. + this.longitudeSec / 3600.);

            this.manualLocation.setLatitude(latitude);
            this.manualLocation.setLongitude(longitude);

        }

    }

    protected TimeZone getTimeZone() {
        // Uses the same lookup as applyTimeZone without touching the formats, so it follows the
        // flags as they are now even if applyTimeZone has not been run again.
        return this.autoTimeZone ? TimeZone.getDefault() : TimeZone.getTimeZone(this.timeZoneIds.get(this.timeZoneIndex));
    }

    @Override
    protected void onSizeChanged(int w, int h) {
        Log.d("ABaseLoc", "onLoaded()");
        // The ping task starts here rather than in onResume; after onPause stops it, it runs again
        // only through this callback or restartPingTask.
        if (this.autoStart) {
            startPingTask();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {

        super.onPause();
        // Stops polling while the activity is not in front; the location listeners stay registered
        // until onDestroy.
        stopPingTask();

    }

    protected void stopPingTask() {

        if (this.pingFuture != null) {
            // cancel(true) interrupts a run in progress; the wait loop checks the interrupt flag
            // and returns. shutdownNow then ends the worker thread, and all fields are cleared so
            // a later start builds new ones.
            this.pingFuture.cancel(true);
        }

        this.pingFuture = null;

        if (this.scheduler != null) {
            this.scheduler.shutdownNow();
        }

        this.scheduler = null;
        this.pingTask = null;

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // With autoStart false both listeners are null, so removeLocationUpdates skips them and
        // never touches the null locationManager.
        removeLocationUpdates();

    }

    private void initLocationListeners() {

        if (this.gpsInitEnabled) {
            this.gpsListener = new LocationSaver(this, this);
        }

        this.networkListener = new LocationSaver(this, this);
        this.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Only the network provider's last known fix is tried; without permission, or when it
        // returns null, the stored location is kept.
        Location location = this.permissionGranted ? this.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) : null;

        this.lastLocation = location != null ? location : this.lastLocation;

    }

    private void requestLocationUpdates() {

        if (this.permissionGranted) {

            // The registration is posted to the UI thread because this method is also called from
            // the scheduler thread, which has no Looper to deliver listener callbacks; the flag is
            // set only once the request has actually been made.
            if (this.gpsInitEnabled && !this.gpsRequested) {

                if (this.locationManager != null && this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (locationManager != null && gpsListener != null) {

                                // At most one update every 5000 ms, and only after a move of at
                                // least 1 metre.
                                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 1, gpsListener);

                                gpsRequested = true;

                            }

                        }
                    });

                }

            }

            if (!this.networkRequested) {

                if (this.locationManager != null && this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (locationManager != null && networkListener != null) {

                                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 1, networkListener);

                                networkRequested = true;

                            }

                        }
                    });

                }

            }

        }

    }

    private void removeLocationUpdates() {

        if (this.gpsListener != null) {

            // Removal is attempted only with permission, but the flags are cleared either way so a
            // later request can register again.
            if (this.permissionGranted) {
                this.locationManager.removeUpdates(this.gpsListener);
            }

            this.gpsRequested = false;

        }

        if (this.networkListener != null) {

            if (this.permissionGranted) {
                this.locationManager.removeUpdates(this.networkListener);
            }

            this.networkRequested = false;

        }

    }

    @Override
    public void onLocationChanged(Location loc) {

        // Any fix marks the position as known, which ends the ping task's wait loop and lets
        // getCurrentLocation use this fix.
        this.hasInitialPosition = true;
        this.positionAvailable = true;
        this.lastLocation = loc;

    }

    private void startPingTask() {

        this.pingCount = 0;

        this.pingTask = new Runnable() {

            @Override
            public void run() {

                Log.d("ABaseLoc", "ping");

                requestLocationUpdates();

                Location screenLocation = getCurrentLocation();
                boolean fixArrived;

                int i = 0;

                // Runs until a fix arrives, automatic location is turned off, or the thread is
                // interrupted; with autoLocation off it does not wait at all.
                while (!hasInitialPosition && autoLocation) {

                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }

                    // Re-read on every pass so that a permission granted while waiting lets the
                    // next requestLocationUpdates register the listeners.
                    permissionGranted = hasAllPermissions();

                    requestLocationUpdates();

                    // Every 100 ms step increments i, so the toast first shows at i = 30, about 3
                    // s in, and then every further 30 steps.
                    if (i > 28 && i % 30 == 0) {

                        boolean hide = prefs.getBoolean("HIDENOPOS", false);

                        showToast(screenLocation, hide);

                    }

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // keep the interrupt so the loop stops on the next check
                        Thread.currentThread().interrupt();
                    }

                    i++;

                }

                screenLocation = getCurrentLocation();
                fixArrived = hasInitialPosition;

                if (screenLocation != null) {

                    // North is stored as true and taken as the default when the key is absent; the
                    // new value comes from lastLocation's latitude, with 0 counting as north, and
                    // is written only when it differs.
                    boolean oldHemisphere = prefs.contains("HEMISPHERE") ? prefs.getBoolean("HEMISPHERE", true) : true;
                    boolean newHemisphere = lastLocation.getLatitude() >= 0;

                    if (newHemisphere != oldHemisphere) {

                        SharedPreferences.Editor editor = prefs.edit();

                        editor.putBoolean("HEMISPHERE", newHemisphere);
                        // commit writes synchronously, which here happens on the scheduler thread,
                        // not the UI thread.
                        editor.commit();

                    }

                }

                // Called on the scheduler thread, so subclasses must post any view work to the UI
                // thread; the argument may be the live fix or the manual point.
                onPositionReady(screenLocation);

                if (fixArrived) {
                    pingCount++;
                }

            }

        };

        this.scheduler = Executors.newScheduledThreadPool(1);

        boolean frequentChanges = this.prefs.getBoolean("USEOFTENCALC", true);
        // The first run starts at once; with fixed delay, the next run begins 3 s, or 13 s when
        // USEOFTENCALC is false, after the previous one ends, including any time spent waiting for
        // a fix.
        this.pingFuture = this.scheduler.scheduleWithFixedDelay(this.pingTask, 0, frequentChanges ? 3000 : 13000, TimeUnit.MILLISECONDS);

    }

    /**
     * screenLocation is not used; the prebuilt toast is shown on the UI thread because callers run
     * on the scheduler thread.
     */
    protected void showToast(Location screenLocation, boolean hide) {

        if (hide) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toast.show();
            }
        });

    }

    protected long[] getDayRange(long date) {

        // Midnight is found in the calendar's zone as set by applyTimeZone. For a time of 15:40,
        // start is that day's 00:00 and end is the next day's 00:00; adding a calendar day keeps
        // month ends right, and on a daylight-saving change day the span is 23 or 25 hours.
        this.calendar.setTimeInMillis(date);

        this.calendar.set(Calendar.HOUR_OF_DAY, 0);
        this.calendar.set(Calendar.MINUTE, 0);
        this.calendar.set(Calendar.SECOND, 0);
        this.calendar.set(Calendar.MILLISECOND, 0);

        long start = this.calendar.getTimeInMillis();
        this.calendar.add(Calendar.DAY_OF_MONTH, 1);

        return new long[]{start, this.calendar.getTimeInMillis()};

    }

    protected void restartPingTask() {
        // Stopping first avoids a second scheduler; the restart re-reads USEOFTENCALC and resets
        // pingCount to 0.
        stopPingTask();
        startPingTask();
    }

    protected abstract void onPositionReady(Location result);

}
