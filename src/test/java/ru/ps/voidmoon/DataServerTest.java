package ru.ps.voidmoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.ps.vm.NewsDisplayer;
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
        app.getPackageManager().setInstallerPackageName("ru.ps.vm", "");
    }

    @After
    public void unpoint() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Runs the posted UI work until done holds (at most 20 s). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private SFG runNextService() throws Exception {
        Intent[] service = new Intent[1];
        waitFor(() -> (service[0] = shadowOf(app).getNextStartedService()) != null);
        return Robolectric.buildService(SFG.class, service[0]).create().startCommand(0, 1).get();
    }

    @Test
    public void aLanguageNotBundledIsDownloadedAndItsStringsShown() throws Exception {
        // no language stored
        VoidMoonApplication.clearLanguageCache(app, true);
        VoidMoonApplication.loadLanguagePrefs(app);
        APlanetHoursTest.bindDatabase(app);
        VoidMoonApplication.getPrefs(app).edit().putString("LANGUAGESSTORAGED_NAME_TEMP", "ga__").commit();

        ActivityController<ALanguages> languages = Robolectric.buildActivity(ALanguages.class).setup();
        runNextService(); // the server's list, newer than the bundled one
        runNextService(); // Irish, which the bundled database has no column for
        waitFor(() -> languages.get().isFinishing());
        languages.pause().stop().destroy();
        assertEquals("ga__", VoidMoonApplication.currentLangName);
        assertEquals("http://calendar-data.example/db/voidmoon_ga__sqlite.xz", VoidMoonApplication.langUrl);
        assertEquals("Void Moon", VoidMoonApplication.getLocalized(app, "app_alias"));
    }

    @Test
    public void aDatabaseTheServerLacksEndsTheDownloadWithItsMessage() throws Exception {
        VoidMoonApplication.startSfgService(app, "xx__", "http://calendar-data.example/db/voidmoon_xx__sqlite.xz", 1, true, false);
        SFG sfg = runNextService();
        waitFor(() -> shadowOf(sfg).isStoppedBySelf() && ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wrong server response", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theShopShowsTheNewsUntilNotToBeRemindedAndTheSale() throws Exception {
        AShop shop = Robolectric.buildActivity(AShop.class).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog news = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Descriptions in your language", ((TextView) news.findViewById(R.id.newstitle)).getText().toString());
        ListView list = (ListView) shop.findViewById(R.id.listviewshop);
        String[] row = new String[1];
        waitFor(() -> (row[0] = ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.text)).getText().toString())
                .contains("Offline city search at half price"));
        assertTrue(row[0], row[0].startsWith("-50%"));

        ((ToggleButton) news.findViewById(R.id.TBdonotremind)).setChecked(true);
        news.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CountDownLatch handled = new CountDownLatch(1);
        NewsLoader.getInstance().fetchNews(shop, shop.prefs, new NewsDisplayer(null) {
            @Override
            public void showMessage(Context c, SharedPreferences sp, NewsLoader.NewsItem item, boolean isBrandNew) {
                super.showMessage(c, sp, item, isBrandNew);
                handled.countDown();
            }
        }, true);
        waitFor(() -> handled.getCount() == 0);
        assertEquals(0, handled.getCount());
        assertSame(news, ShadowAlertDialog.getLatestAlertDialog());
    }
}
