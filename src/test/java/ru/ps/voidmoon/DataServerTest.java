/*
 * Runs the app's network paths against a local DataServer that is reached through the JVM's HTTP
 * proxy properties: a language download, a missing database, and the shop's news, percents and
 * sale. The server starts once for the class and stops after it. Each test points http.proxyHost
 * and http.proxyPort at the server and clears them afterwards, so later tests connect directly.
 * Work that background threads post is driven by waitFor, which alternates sleeping with idling
 * the main looper. Services the app starts are only recorded by Robolectric, so runNextService
 * creates and runs them.
 */
package ru.ps.voidmoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.ps.vm.AlertBox;
import ru.ps.vm.SFG;
import server.DataServer;

/**
 * The app against the stand-in data servers (stubs/server), which the JVM's proxy settings point
 * the app's host names at: a language download, news, a sale and a missing database.
 */
@RunWith(RobolectricTestRunner.class)
public class DataServerTest {

    private static DataServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new DataServer();
        server.start(0, 0, 0);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void pointTheAppAtTheServer() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.proxy.getLocalPort()));
        // Makes the app see itself as installed by the store.
        app.getPackageManager().setInstallerPackageName("ru.ps.vm", "");
    }

    @After
    public void unpoint() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Runs the posted UI work until done holds (at most 20 s). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 400 rounds of 50 ms give the 20 s bound. On timeout the loop returns without failing,
        // and the assertions that follow catch it.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Idling after each sleep runs the callbacks that background threads posted to the
            // main looper in the meantime.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private SFG runNextService() throws Exception {
        // A one-element array lets the lambda store the intent it polls for.
        Intent[] service = new Intent[1];
        waitFor(() -> (service[0] = shadowOf(app).getNextStartedService()) != null);
        // Builds SFG from the recorded intent, whatever component that intent names, and delivers
        // one start command with start id 1.
        return Robolectric.buildService(SFG.class, service[0]).create().startCommand(0, 1).get();
    }

    @Test
    public void aLanguageNotBundledIsDownloadedAndItsStringsShown() throws Exception {
        // no language stored
        VoidMoonApplication.clearLanguageCache(app, true);
        // The language state is reloaded after the cache is cleared and the database is bound
        // before ga__ is stored as the temporary name, so the screen opened next has ga__ pending.
        VoidMoonApplication.loadLanguagePrefs(app);
        APlanetHoursTest.bindDatabase(app);
        VoidMoonApplication.getPrefs(app).edit().putString("LANGUAGESSTORAGED_NAME_TEMP", "ga__").commit();

        ActivityController<ALanguages> languages = Robolectric.buildActivity(ALanguages.class).setup();
        runNextService(); // the server's list, newer than the bundled one
        runNextService(); // Irish, which the bundled database has no column for
        // The screen finishes once the download has been applied. It is then taken through pause,
        // stop and destroy, so the next screen built starts after it is gone.
        waitFor(() -> languages.get().isFinishing());
        languages.pause().stop().destroy();
        assertEquals("ga__", VoidMoonApplication.currentLangName);
        assertEquals("http://calendar-data.example/db/voidmoon_ga__sqlite.xz", VoidMoonApplication.langUrl);
        assertEquals("Void Moon", VoidMoonApplication.getLocalized(app, "app_alias"));


        // English, listed as installed beside Irish: chosen without a download, read from the same database
        ActivityController<ALanguages> again = Robolectric.buildActivity(ALanguages.class).setup();
        ViewGroup root = again.get().findViewById(R.id.llmain);
        // The language list is found as the last child of llmain, not by an id.
        ListView list = (ListView) root.getChildAt(root.getChildCount() - 1);
        runNextService(); // the list
        waitFor(() -> list.getAdapter().getCount() > 0);
        int english = 0;
        while (!"en__".equals(list.getAdapter().getItem(english))) english++;
        shadowOf(list).performItemClick(english);
        waitFor(() -> again.get().isFinishing());
        again.pause().stop().destroy();
        // Reloading from preferences checks what the click stored, not only what the activity set
        // in memory.
        VoidMoonApplication.loadLanguagePrefs(app);
        assertEquals("en__", VoidMoonApplication.currentLangName);
        assertEquals("Void Moon", VoidMoonApplication.getLocalized(app, "app_alias"));
    }

    @Test
    public void aDatabaseTheServerLacksEndsTheDownloadWithItsMessage() throws Exception {
        // Starts an SFG download directly, without the languages screen, for xx__, a language the
        // server has no database for.
        VoidMoonApplication.startSfgService(app, "xx__", "http://calendar-data.example/db/voidmoon_xx__sqlite.xz", 1, true, false);
        SFG sfg = runNextService();
        // Both conditions are awaited, because the toast can land before or after the service
        // stops itself.
        waitFor(() -> shadowOf(sfg).isStoppedBySelf() && ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wrong server response", ShadowToast.getTextOfLatestToast());
    }

    /** The shown dialog whose title is the given text. */
    private static AlertDialog dialog(String title) {
        // Dialogs are told apart by the text of their newstitle view, so every shown dialog must
        // contain that view.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (title.equals(((TextView) d.findViewById(R.id.newstitle)).getText().toString())) return (AlertDialog) d;
        }
        // Null means the dialog is not shown yet, which is what waitFor polls on.
        return null;
    }

    @Test
    public void theShopShowsTheNewsUntilNotToBeRemindedTheNewVersionThePercentsAndTheSale() throws Exception {
        AShop shop = Robolectric.buildActivity(AShop.class).setup().get();
        // the server announces version 2 (stubs/server/updates.json); the manifest has 1
        waitFor(() -> dialog("Descriptions in your language") != null && dialog("News") != null);
        AlertDialog news = dialog("Descriptions in your language");
        assertEquals("A new version of the app is available.", ((TextView) dialog("News").findViewById(R.id.newstext)).getText().toString());
        // the window's times on a 24-hour clock
        SimpleDateFormat clock = new SimpleDateFormat("dd MMM HH:mm", Locale.ENGLISH);
        // Formatting in the app's own day-time zone keeps the expected text independent of the JVM
        // default zone.
        clock.setTimeZone(VoidMoonApplication.dayTimeFormat.getTimeZone());
        String text = ((TextView) news.findViewById(R.id.newstext)).getText().toString();
        // The dialog text is passed as the message, so a failure shows what the dialog actually
        // said.
        assertTrue(text, text.contains(clock.format(1735689600000L)));
        // percents.json reached the app
        waitFor(() -> VoidMoonApplication.percentsLoaded);
        assertEquals(38, VoidMoonApplication.sampleValue);
        assertEquals(29, VoidMoonApplication.secondaryValue);
        ListView list = (ListView) shop.findViewById(R.id.listviewshop);
        String[] row = new String[1];
        // Row 1's view is rebuilt on every poll because the sale text arrives after the percents.
        // The last text read stays in row[0] for the prefix check.
        waitFor(() -> (row[0] = ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.text)).getText().toString())
                .contains("Offline city search at half price"));
        assertTrue(row[0], row[0].startsWith("-50%"));

        ((ToggleButton) news.findViewById(R.id.TBdonotremind)).setChecked(true);
        // Do-not-remind is ticked before the news is confirmed, so that refetching the news must
        // not show it again.
        news.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CountDownLatch handled = new CountDownLatch(1);
        // Fetches the news again with an AlertBox subclass. It counts the latch down once
        // showMessage has run, so the test knows the item was handled even when no dialog appears.
        NewsLoader.getInstance().fetchNews(shop, shop.prefs, new AlertBox(null) {
            @Override
            public void showMessage(Context c, SharedPreferences sp, NewsLoader.NewsItem item, boolean isBrandNew) {
                super.showMessage(c, sp, item, isBrandNew);
                handled.countDown();
            }
        }, true);
        // The dialog count is taken before the wait, so any dialog shown for the refetched news
        // would raise it.
        int shown = ShadowDialog.getShownDialogs().size();
        waitFor(() -> handled.getCount() == 0);
        assertEquals(0, handled.getCount());
        // The count is unchanged: the news was handled but showed no new dialog.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }
}
