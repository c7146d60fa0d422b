/*
 * Robolectric tests of how the app starts. They cover the lists VoidMoonApplication holds after
 * start-up and the first launch, which runs ALaunch, then ALanguages, then two runs of the SFG
 * service, then ASummary, then AMoment. They also cover the launch broadcast reaching ALaunch and
 * ASummary closing itself when no installer is recorded. Robolectric only records the activities
 * and services that code starts, so the helpers build each one by hand from the recorded intent.
 * Intents are taken from the shadow application's queue oldest first, so each test reads them in
 * the order the app started them.
 */
package ru.ps.voidmoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.ps.vm.SFG;

/**
 * The start of the app: start-up, the first run through ALanguages, and the store-install check.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The Robolectric application, whose shadow records every started activity and service; the
     * helpers and assertions read those records.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts an activity and returns the intent of the activity it started. */
    private Intent start(Class<? extends Activity> type, Intent intent) {
        // setup() runs create, start and resume, so whatever onCreate starts is already queued
        // when the next line pops the oldest started intent, which is null if nothing was started.
        Robolectric.buildActivity(type, intent).setup();
        return shadowOf(app).getNextStartedActivity();
    }

    /** Waits (running the posted UI work) until SFG has been asked to start, then runs it. */
    private void runNextService() throws Exception {
        Intent service = null;
        // The service is asked for from posted UI work, so each round idles the main looper; the
        // wait is at most 400 × 50 ms, about 20 s.
        for (int i = 0; i < 400 && (service = shadowOf(app).getNextStartedService()) == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Builds the service from the intent it was asked with and runs onStartCommand with flags
        // 0 and start id 1, so its work for that intent runs here.
        Robolectric.buildService(SFG.class, service).create().startCommand(0, 1);
    }

    @Test
    public void startUpReadsTheBundledLists() {
        assertEquals("English", VoidMoonApplication.languageMap.get("en__"));
        // The first 15 entries of the info order must be the language codes in the same order.
        assertEquals(Arrays.asList(VoidMoonApplication.languageCodes), VoidMoonApplication.infoData.order.subList(0, 15));
        assertTrue(VoidMoonApplication.infoData.strings.containsKey("en__"));
    }

    @Test
    public void firstRunInstallsEnglishThenOpensTheSummary() throws Exception {
        // Without an installer name, ASummary finishes as soon as it is created (see the last
        // test), so this must come before the launch flow.
        app.getPackageManager().setInstallerPackageName("ru.ps.vm", "");
        // a first run: no language stored
        VoidMoonApplication.clearLanguageCache(app, true);
        // Reads the cleared preferences back into the static language state, so ALaunch sees no
        // stored language and sends the user to ALanguages.
        VoidMoonApplication.loadLanguagePrefs(app);
        APlanetHoursTest.bindDatabase(app);

        Intent next = start(ALaunch.class, null);
        assertEquals(ALanguages.class.getName(), next.getComponent().getClassName());
        ActivityController<ALanguages> languages = Robolectric.buildActivity(ALanguages.class, next).setup();
        // the language list (the server is not reached here, so the bundled one is used), then
        // the device language, English, from the bundled database
        runNextService();
        runNextService();
        // ALanguages finishes itself once the language is installed; this waits up to about 20 s
        // for that, idling the looper each round.
        for (int i = 0; i < 400 && !languages.get().isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("en__", VoidMoonApplication.currentLangName);
        assertEquals("Void Moon", VoidMoonApplication.getLocalized(app, "app_alias"));
        languages.pause().stop().destroy();
        // The summary is the next intent in the queue after the language screen is torn down.
        assertEquals(ASummary.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // the next start goes straight to the summary, which opens AMoment for a sender
        next = start(ALaunch.class, new Intent().putExtra("SENDER", "ru.ps.locations"));
        assertEquals(ASummary.class.getName(), next.getComponent().getClassName());
        ASummary summary = Robolectric.buildActivity(ASummary.class, next).setup().get();
        assertFalse(summary.isFinishing());
        // The summary must show 9 rows.
        assertEquals(9, ((LinearLayout) summary.findViewById(R.id.llsummary)).getChildCount());
        // the summary arms the notification kinds switched on (void of course by default)
        assertTrue(((android.app.job.JobScheduler) app.getSystemService(android.content.Context.JOB_SCHEDULER_SERVICE))
                .getAllPendingJobs().size() > 0);
        // ASummary queued AMoment during setup; the sender is passed on and a latitude_ extra is
        // added.
        next = shadowOf(app).getNextStartedActivity();
        assertEquals(AMoment.class.getName(), next.getComponent().getClassName());
        assertEquals("ru.ps.locations", next.getStringExtra("SENDER"));
        assertTrue(next.hasExtra("latitude_"));
    }

    @Test
    public void launchBroadcastOpensTheLauncherWithItsSender() {
        app.sendBroadcast(new Intent("ru.ps.vm.broadcast.launch").putExtra("SENDER", "ru.ps.locations"));
        // Delivers the broadcast to its receiver on the main looper before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ALaunch.class.getName(), next.getComponent().getClassName());
        assertEquals("ru.ps.locations", next.getStringExtra("SENDER"));
    }

    @Test
    public void checkClosesTheScreenUnlessTheStoreInstalledTheApp() {
        // With no installer recorded, ASummary finishes during create. Once
        // setInstallerPackageName has been called for ru.ps.vm, it stays open.
        assertTrue(Robolectric.buildActivity(ASummary.class).create().get().isFinishing());
        app.getPackageManager().setInstallerPackageName("ru.ps.vm", "");
        assertFalse(Robolectric.buildActivity(ASummary.class).create().get().isFinishing());
    }
}
