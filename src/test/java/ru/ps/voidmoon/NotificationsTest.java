/*
 * Exercises the notification jobs end to end on a fixed clock and place. BRAutoStart arms one
 * JobScheduler job per kind switched on, run executes a job as the scheduler would, and the tests
 * read back the posted notifications, the re-armed jobs, the widget and the alarms. Every test
 * starts from cleared preferences with the English database installed, a manual location, the
 * clock at GIVEN and UTC as the default zone, so the times in the expected texts are reproducible.
 * Jobs and services work on other threads, so the helpers poll their finished or stopped flags for
 * up to a minute.
 */
package ru.ps.voidmoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The seven notification kinds: armed at boot from their switches, each job computes, posts its
 * notification and re-arms itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "ru.ps.voidmoon") // the app's System.currentTimeMillis() reads the test clock
public class NotificationsTest {

    /** 2024-03-25 07:00 UTC, the full moon, in Moscow. */
    static final long GIVEN = 1711350000000L;

    /**
     * These fields are set afresh by setUp before each test.
     */
    Application app;
    SharedPreferences prefs;
    JobScheduler jobs;

    /** The bundled English database installed the way DbUpdater leaves it, and a manual place. */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        APlanetHoursTest.installEnglish(app);
        prefs = VoidMoonApplication.getPrefs(app);
        // clear() first drops whatever a previous test stored. NOTislocman false selects the
        // manual coordinates that follow.
        prefs.edit().clear().putString("LANGUAGESSTORAGED_NAME", "en__").putBoolean("NOTislocman", false)
                .putLong("latitude_man", 557558000L).putLong("longitude_man", 376173000L).commit();
        // Both the clock and the default zone are fixed so the computed times match the expected
        // strings.
        SystemClock.setCurrentTimeMillis(GIVEN);
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        jobs = app.getSystemService(JobScheduler.class);
    }

    /** Runs a scheduled job as JobScheduler would and waits until it reports itself finished. */
    static JobService run(JobInfo job) throws Exception {
        // The service class comes from the JobInfo's component, so each kind runs its own
        // JobService.
        JobService service = Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(JobService.class)).create().get();
        // The JobParameters carry only the job's id and its extras; the other arguments are null,
        // 0 or false.
        service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
        // Waits up to 600 × 100 ms, one minute, for the job to report itself finished. The
        // assertion then names the service class that did not.
        for (int i = 0; i < 600 && !shadowOf(service).getIsJobFinished(); i++) Thread.sleep(100);
        assertTrue(job.getService().getClassName(), shadowOf(service).getIsJobFinished());
        return service;
    }

    @Test
    public void bootArmsTheKindsSwitchedOn() {
        // Only these two switches are set: the void-of-course kind off and the tattva kind on. The
        // other kinds keep their defaults.
        prefs.edit().putBoolean("showvocnots", false).putBoolean("showtatnots", true).commit();
        new BRAutoStart().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        TreeSet<Integer> ids = new TreeSet<>();
        for (JobInfo job : jobs.getAllPendingJobs()) ids.add(job.getId());
        // tattva 5 and the default-on phase 1, lunar day 2 and sun day 7
        assertEquals("[1, 2, 5, 7]", ids.toString());
    }

    @Test
    public void eachKindPostsItsNotificationAndReArms() throws Exception {
        for (String key : new String[]{"showvocnots", "showtatnots", "showplhsnots", "showphasesnots", "showlunardaysnots", "showsundaysnots", "shownaksnots"})
            prefs.edit().putBoolean(key, true).commit();
        // With all seven switches on, armNotifications leaves one pending job per kind.
        BRAutoStart.armNotifications(app, prefs);
        List<JobInfo> armed = jobs.getAllPendingJobs();
        assertEquals(7, armed.size());
        // All jobs are cancelled first, so the seven pending after the runs can only have been
        // scheduled by the jobs themselves.
        jobs.cancelAll();
        for (JobInfo job : armed) run(job);
        assertEquals(7, jobs.getAllPendingJobs().size());
        // A positive minimum latency shows that each re-armed job is set for later, not to run
        // again at once.
        for (JobInfo job : jobs.getAllPendingJobs()) assertTrue(job.getMinLatencyMillis() > 0);

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Moon in Libra (not void), tattva 5, Mars hour, full moon, lunar day 15, Hasta, solar day 6
        String[] expected = {"1", "Libra: 24 Mar 20:37", "2", "\u2116 5 06:55", "3", "Mars: Day No. 4 06:27", "7", "Phase : 49.99%",
                "9", "Lunar day 15", "11", "Hasta", "14", "Solar day 6"};
        // Steps by two through the pairs: id at i, fragment at i + 1.
        for (int i = 0; i < expected.length; i += 2) {
            Notification n = shadowOf(nm).getNotification(Integer.parseInt(expected[i]));
            assertNotNull("notification " + expected[i], n);
            String text = n.tickerText + " | " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
            assertTrue(text, text.contains(expected[i + 1]));
        }
    }

    @Test
    public void onAFreshInstallSunDaysReArmAndTheWidgetFollowsTheStateAtTheSavedInterval() throws Exception {
        new BRAutoStart().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Both pending jobs are read before cancelAll, so the test can run them by hand.
        JobInfo sunDay = jobs.getPendingJob(7), voidMoon = jobs.getPendingJob(6);
        jobs.cancelAll();
        run(sunDay);
        // Running the sun-day job on its own schedules its next run under the same id 7.
        assertNotNull(jobs.getPendingJob(7));

        // Not void of course at GIVEN; the widget placed then, with 45 minutes saved.
        run(voidMoon);
        // widgettimeupdate is counted in minutes: 45 × 60000 gives the 2 700 000 ms offset and
        // interval checked below.
        prefs.edit().putLong("widgettimeupdate", 45).commit();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int id = shadowOf(widgets).createWidget(WVoc.class, R.layout.widget);
        assertEquals("Not now", ((TextView) shadowOf(widgets).getViewFor(id).findViewById(R.id.place)).getText().toString());
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm refresh = alarms.peekNextScheduledAlarm();
        assertEquals(GIVEN + 45 * 60000L, refresh.getTriggerAtMs());
        assertEquals(45 * 60000L, refresh.getIntervalMs());
        // the refresh shows the state as it is then
        prefs.edit().putBoolean(VoidMoonApplication.currentStateKey, true).commit();
        alarms.fireAlarm(refresh);
        // Idling delivers the refresh that the fired alarm posted, before the widget text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Now", ((TextView) shadowOf(widgets).getViewFor(id).findViewById(R.id.place)).getText().toString());
    }

    @Test
    public void widgetShowsTheVoidOfCourseStateAndOpensTheApp() throws Exception {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int id = shadowOf(widgets).createWidget(WVoc.class, R.layout.widget);
        SystemClock.setCurrentTimeMillis(GIVEN + 41 * 3600000L); // 27 Mar 00:00, after the last aspect in Libra
        // Schedules the void-moon job at the new time, then runs it so it stores the state that
        // the widget shows.
        AlarmScheduler.scheduleVoidMoon(app, true, prefs);
        run(jobs.getPendingJob(6));
        View view = shadowOf(widgets).getViewFor(id);
        assertEquals("Now", ((TextView) view.findViewById(R.id.place)).getText().toString());
        assertTrue(prefs.getBoolean(VoidMoonApplication.currentStateKey, false));
        view.findViewById(R.id.ib).performClick();
        // Clicking ib starts an activity, which Robolectric records instead of launching.
        assertNotNull(shadowOf(app).getNextStartedActivity());
    }

    /** Waits until a started service's calculation has run and it has stopped itself. */
    static void stopsItself(Service service) throws Exception {
        // Uses the same one-minute bound as run, here for the service stopping itself.
        for (int i = 0; i < 600 && !shadowOf(service).isStoppedBySelf(); i++) Thread.sleep(100);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aFinishedCalculationOutlivesItsTimeoutAndJobsLeaveNoWorkerThread() throws Exception {
        prefs.edit().putBoolean("showsundaysnots", true).commit();
        // Takes a snapshot of the live threads before the job, so only threads created afterwards
        // are inspected.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        AlarmScheduler.scheduleVoidMoon(app, true, prefs);
        run(jobs.getPendingJob(6));
        // the worker thread of a finished job ends with it
        List<Thread> left = new ArrayList<>();
        // Rescans up to 50 times, 100 ms apart, until no new pool- thread remains. The i == 0 term
        // forces the first scan while left is still empty. pool- is the prefix of names that the
        // default thread factory in Executors gives.
        for (int i = 0; i < 50 && (i == 0 || !left.isEmpty()); i++, Thread.sleep(100)) {
            left.clear();
            for (Thread t : Thread.getAllStackTraces().keySet()) if (!before.contains(t) && t.getName().startsWith("pool-")) left.add(t);
        }
        // Comparing the list's string makes a failure name the leftover threads.
        assertEquals("[]", left.toString());

        AlarmScheduler.scheduleSunDay(app, true, prefs);
        BaseCalculationJob sunDay = (BaseCalculationJob) run(jobs.getPendingJob(7));
        // the four-minute timeout, posted from the timer thread, can land after the calculation removed it
        sunDay.timeoutTask.run();
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(14));
        assertNotNull(jobs.getPendingJob(7));
    }

    @Test
    public void sunDayServiceWithItsNotificationsOffPostsNoneAndDropsItsSchedule() throws Exception {
        prefs.edit().putBoolean("showsundaysnots", false).commit();
        // The service is started directly, not as a job. With its switch off it must stop itself
        // without posting 14, and job 7 must be gone.
        stopsItself(Robolectric.buildService(SSunDay.class).create().startCommand(0, 1).get());
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(14));
        assertNull(jobs.getPendingJob(7));
    }

    @Test
    public void aSecondStartWhileWaitingForAFixLeavesNoTimerBehind() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        prefs.edit().putBoolean("NOTislocman", true).putBoolean("showsundaysnots", true).commit();
        // Two start commands, ids 1 and 2, reach the service before any fix, as when it is started
        // again while still waiting for a location.
        ServiceController<SSunDay> service = Robolectric.buildService(SSunDay.class).create().startCommand(0, 1).startCommand(0, 2);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(55.7558);
        fix.setLongitude(37.6173);
        // The fix is handed straight to the service's listener method.
        service.get().onLocationChanged(fix);
        stopsItself(service.get());
        service.destroy();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Notifications are cleared after the service is destroyed, so a notification 14 seen
        // later can only come from a timer that is still running.
        nm.cancelAll();
        Thread.sleep(6000); // a tick of any timer still polling
        assertNull(shadowOf(nm).getNotification(14));
    }
}
