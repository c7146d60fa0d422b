/*
 * Runs a scheduled job. onStartJob loads preferences into fields, picks the current language and
 * runs onRun on the calling thread. It then hands performWork to a single-thread executor whose
 * task calls jobFinished. The calendar and all six date formats share one time zone, which
 * updateTimeZones picks from the manual-timezone prefs. onStopJob interrupts the executor and
 * returns reschedule, which the worker clears after a normal run. On O and later, a notification
 * channel named after the concrete class is created on every start, and the calculator is built
 * lazily.
 */
package ru.ps.voidmoon;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.ps.calc.Renderer;

/**
 * Job base class. It loads prefs and sets the language, runs onRun on the calling thread, then
 * runs performWork on one background thread and reports completion.
 */
public abstract class BaseJobService extends JobService {

    protected NotificationManager notifier ;

    /**
     * Kept for the worker, which passes it to jobFinished from the background thread.
     */
    private JobParameters params;

    protected Calendar calendar;

    protected SharedPreferences prefs;

    private WorkerTask worker;

    private ExecutorService executor;

    /**
     * Stays null until the first getCalculator call.
     */
    private Renderer calculator;

    protected boolean started = false;

    private boolean ready = true;

    protected SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    protected SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd MMM HH:mm", Locale.getDefault());
    protected SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM HH:mm", Locale.getDefault());

    /**
     * '#' is not a pattern letter, so it is printed literally: 14:05 formats as "14:##".
     */
    protected SimpleDateFormat timeFormatHour = new SimpleDateFormat("HH:##", Locale.getDefault());
    protected SimpleDateFormat dateTimeFormatHour = new SimpleDateFormat("dd MMM HH:##", Locale.getDefault());
    protected SimpleDateFormat dateFormatHour = new SimpleDateFormat("dd.MM HH:##", Locale.getDefault());

    private boolean NOTislocman = true;
    private boolean NOTisdateman = true;
    private boolean hasPosition = false;
    private boolean NOTistzman = true;

    /**
     * Index into tz_ar, used only when NOTistzman is false.
     */
    private int NOTtimezone = 15;

    private boolean forcestart = false;

    private boolean usecurlang_reboot = true;
    private int usecurlang_reboot_value = 0;

    protected boolean languageLocked = false;

    private boolean WAKEUP = true;

    private ArrayList<String> tzList = new ArrayList<String>();

    private Random random = new Random();

    private boolean reschedule = true;

    @Override
    public boolean onStartJob(JobParameters params) {

        // Stored first, so the worker can later finish this exact job.
        this.params = params;

        params.getExtras().getInt(VoidMoonApplication.jobSchedulerType);

        // loadSettings must run first, because it sets prefs and the language switches read just
        // below.
        loadSettings();

        {
            // The language must be set before loadLanguagePrefs. usecurlang_reboot_value indexes
            // AstroTables.languages and reads column 1.
            if (forcestart && languageLocked) {
                VoidMoonApplication.currentLang = "en";
            }
            else if (usecurlang_reboot) {
                VoidMoonApplication.currentLang = Locale.getDefault().getLanguage();
            }
            else {
                VoidMoonApplication.currentLang = AstroTables.languages[usecurlang_reboot_value][1];
            }

            VoidMoonApplication.loadLanguagePrefs(this);

            // onRun runs synchronously before the worker starts.
            onRun();
            // startWorker runs only after onRun returns, so performWork sees whatever onRun set
            // up.
            startWorker();
        }

        // true tells the system the work continues in the background; WorkerTask calls jobFinished
        // later.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        stopWorker();
        // Stays true only if the system stops the job before the worker reaches jobFinished.
        return reschedule;
    }

    private void startWorker() {

        // performWork receives the WAKEUP setting and ready. ready is always true after
        // loadSettings.
        worker = new WorkerTask(WAKEUP, ready);

        executor = Executors.newFixedThreadPool(1);
        executor.execute(worker);
        // Shut down at once: the worker still runs, and the pool's thread ends with it.
        executor.shutdown();
    }

    private void stopWorker() {

        // After shutdown, isTerminated turns true once the task has ended, so a job that already
        // finished is not interrupted again.
        if (executor != null && !executor.isTerminated()) {
            Log.d("JBase", "Has been interrupted!");
            // shutdownNow interrupts the worker. performWork ends early only if it responds to
            // interruption.
            executor.shutdownNow();
        }

        executor = null;
    }

    private class WorkerTask implements Runnable {

        /**
         * The values are copied when the worker is made, so later changes to the fields do not
         * reach a running task.
         */
        private boolean wakeup = false, ready;

        public WorkerTask(boolean wakeup, boolean ready) {
            this.wakeup = wakeup;
            this.ready = ready;
        }

        @Override
        public void run() {

            performWork(wakeup, ready);

            // After a normal run the job asks not to be rescheduled.
            reschedule = false;

            jobFinished(params, reschedule);
        }
    }

    public abstract void performWork(boolean wakeup, boolean ready);

    protected abstract void onRun();

    private void loadSettings() {

        prefs = VoidMoonApplication.getPrefs(this);

        // Each read falls back to the field's current value, so the field initializers above act
        // as the defaults.
        forcestart = prefs.getBoolean("forcestart", forcestart);
        usecurlang_reboot = prefs.getBoolean("usecurlang_reboot", usecurlang_reboot);
        usecurlang_reboot_value = prefs.getInt("usecurlang_reboot_value", usecurlang_reboot_value);
        WAKEUP = prefs.getBoolean("WAKEUP20161123", WAKEUP);

        ready = true;

        hasPosition = prefs.getBoolean("haspositionini", hasPosition);
        NOTislocman = prefs.getBoolean("NOTislocman", NOTislocman);
        NOTisdateman = prefs.getBoolean("NOTisdateman", NOTisdateman);
        NOTistzman = prefs.getBoolean("NOTistzman", NOTistzman);
        // The default of 15 matches ASummary's default for the same key.
        NOTtimezone = prefs.getInt("timezone", NOTtimezone);

        // This must load before updateTimeZones, which indexes it by NOTtimezone.
        tzList = VoidMoonApplication.listOf(getResources().getStringArray(R.array.tz_ar));

        updateTimeZones();

        notifier = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Channels are required from O onward. The id is the concrete class name, so each subclass
        // posts to its own channel, and repeating the same id on later runs is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            final String name = this.getString(R.string.app_alias);

            // IMPORTANCE_HIGH lets posts on this channel make a sound and show as heads-up
            // notifications.
            NotificationChannel channel = new NotificationChannel(this.getClass().getName(), name, NotificationManager.IMPORTANCE_HIGH);

            notifier.createNotificationChannel(channel);
        }
    }

    /**
     * Builds a new Calendar each call and applies one zone to it and to all six formats. A
     * timezone index outside tz_ar throws IndexOutOfBoundsException.
     */
    protected void updateTimeZones() {

        // A fresh Calendar replaces the old one and starts at the current time, so any time set on
        // the old one is lost.
        calendar = Calendar.getInstance();

        // Example: with NOTistzman false and timezone 15, the zone is the ID at tz_ar[15]; with
        // NOTistzman true, the device zone is used and the index is ignored.
        TimeZone timeZone = NOTistzman ? TimeZone.getDefault() : TimeZone.getTimeZone(tzList.get(NOTtimezone));

        timeFormat.setTimeZone(timeZone);
        dateTimeFormat.setTimeZone(timeZone);
        dateFormat.setTimeZone(timeZone);

        timeFormatHour.setTimeZone(timeZone);
        dateTimeFormatHour.setTimeZone(timeZone);
        dateFormatHour.setTimeZone(timeZone);

        calendar.setTimeZone(timeZone);
    }

    /**
     * Built on first use. Subclasses can override createCalculator to change what is built.
     */
    protected Renderer getCalculator() {

        // createCalculator must assign calculator, or this method returns null.
        if (calculator == null) {

            createCalculator();
        }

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

    public SimpleDateFormat getDateFormat() {
        return dateFormat;
    }

    protected boolean isStopped() {

        // This returns false until loadSettings has set prefs. After that the "stopped" pref is
        // read on every call.
        if (prefs == null)
            return false;

        return prefs.getBoolean("stopped", false);
    }

    protected String localize(String key) {

        return VoidMoonApplication.getLocalized(this, key);
    }
}
