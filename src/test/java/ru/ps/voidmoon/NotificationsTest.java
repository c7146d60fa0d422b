package ru.ps.voidmoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.tukaani.xz.XZInputStream;

/**
 * The seven notification kinds: armed at boot from their switches, each job computes, posts its
 * notification and re-arms itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "ru.ps.voidmoon") // the app's System.currentTimeMillis() reads the test clock
public class NotificationsTest {

    /** 2024-03-25 07:00 UTC, the full moon, in Moscow. */
    static final long GIVEN = 1711350000000L;

    Application app;
    SharedPreferences prefs;
    JobScheduler jobs;

    /** The bundled English database installed the way DbUpdater leaves it, and a manual place. */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        app.getDatabasePath("voidmoon").getParentFile().mkdirs();
        try (InputStream in = new XZInputStream(app.getResources().openRawResource(R.raw.voidmoon_en___sqlite_xz));
             OutputStream out = new FileOutputStream(app.getDatabasePath("voidmoon"))) {
            in.transferTo(out);
        }
        prefs = VoidMoonApplication.getPrefs(app);
        prefs.edit().putString("LANGUAGESSTORAGED_NAME", "en__").putBoolean("NOTislocman", false)
                .putLong("latitude_man", 557558000L).putLong("longitude_man", 376173000L).commit();
        SystemClock.setCurrentTimeMillis(GIVEN);
        jobs = app.getSystemService(JobScheduler.class);
    }

    /** Runs a scheduled job as JobScheduler would and waits until it reports itself finished. */
    static JobService run(JobInfo job) throws Exception {
        JobService service = Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(JobService.class)).create().get();
        service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
        for (int i = 0; i < 600 && !shadowOf(service).getIsJobFinished(); i++) Thread.sleep(100);
        assertTrue(job.getService().getClassName(), shadowOf(service).getIsJobFinished());
        return service;
    }

    @Test
    public void bootArmsTheKindsSwitchedOn() {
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
        BRAutoStart.armNotifications(app, prefs);
        List<JobInfo> armed = jobs.getAllPendingJobs();
        assertEquals(7, armed.size());
        jobs.cancelAll();
        for (JobInfo job : armed) run(job);
        assertEquals(7, jobs.getAllPendingJobs().size());
        for (JobInfo job : jobs.getAllPendingJobs()) assertTrue(job.getMinLatencyMillis() > 0);

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        String[] expected = {"1", "Libra", "2", "Tattva", "3", "Planetary hours", "7", "Phase : 49.", "9", "Lunar day", "11", ": ", "14", "Solar day"};
        for (int i = 0; i < expected.length; i += 2) {
            Notification n = shadowOf(nm).getNotification(Integer.parseInt(expected[i]));
            assertNotNull("notification " + expected[i], n);
            String text = n.tickerText + " | " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
            System.out.println(expected[i] + ": " + text);
            assertTrue(text, text.contains(expected[i + 1]) && text.contains("\u2014"));
        }
    }
}
