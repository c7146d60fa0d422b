/*
 * Robolectric tests of signing in and syncing edited descriptions between AAboutDescr, the SGoogle
 * service it starts, DriveSync and a sync server. The Google Sign-In classes here take their
 * account from a system property, and the Drive classes store files under a temporary folder, so
 * driveText shows exactly what reached Drive. Local copies of entries are kept in preferences
 * under PREFIX_DATA_ keys; tests clear them to stand for a fresh install or seed them to hold a
 * newer local entry. The static helpers share the screen and service fields, so open must come
 * before close and only one screen is open at a time. The last test also routes HTTP through a
 * local DataServer via system proxy properties and restores them.
 */
package ru.ps.voidmoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.SignInActivity;
import com.google.android.gms.drive.Drive;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import server.DataServer;

/**
 * Sign-in and sync of edited descriptions through AAboutDescr, SGoogle and DriveSync, with the
 * Google Sign-In and Drive stand-ins (the Drive folder in a temporary folder).
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * A new folder for each test, deleted after it, so Drive files never carry from one test into
     * the next.
     */
    @Rule
    public TemporaryFolder drive = new TemporaryFolder();

    /**
     * Static so the static helpers can reach them; they hold the screen and service of the last
     * open call.
     */
    static ActivityController<AAboutDescr> screen;
    static ServiceController<SGoogle> service;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one starts with English installed, signed out and an
        // empty Drive folder.
        install(drive.getRoot());
    }

    /** Installs the bundled English database and points the Drive stand-in at the given folder. */
    static void install(File driveRoot) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Without an installer name, the screens close themselves on create (see StartTest).
        app.getPackageManager().setInstallerPackageName("ru.ps.vm", "");
        APlanetHoursTest.installEnglish(app);
        // Stores English as the chosen language before loadLanguagePrefs reads it; in the other
        // order, the stored choice would not be seen.
        VoidMoonApplication.getPrefs(app).edit().putString("LANGUAGESSTORAGED_NAME", "en__").commit();
        VoidMoonApplication.loadLanguagePrefs(app);
        System.setProperty(Drive.ROOT_PROPERTY, driveRoot.getPath());
        // Clearing the account property means sign-in finds no account unless a test sets one
        // before building SignInActivity.
        System.clearProperty(GoogleSignInApi.ACCOUNT_PROPERTY);
    }

    /** Opens AAboutDescr on the moon in the given sign and starts SGoogle, which it asks for. */
    static AAboutDescr open(int sign) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The miz extra selects the moon's sign; setup runs onCreate, which asks for SGoogle, as
        // the next line checks.
        screen = Robolectric.buildActivity(AAboutDescr.class, new Intent(app, AAboutDescr.class).putExtra("miz", sign)).setup();
        assertEquals(SGoogle.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The service is built without an intent and only created, then the looper is idled so
        // work posted by the screen and service runs.
        service = Robolectric.buildService(SGoogle.class).create();
        idle();
        return screen.get();
    }

    static void close() {
        screen.pause().stop().destroy();
        service.destroy();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) throws Exception {
        // Polls for up to 600 × 20 ms, about 12 s, idling the main looper each round; the final
        // assertion fails the test if the condition never held.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    static void answer(int button) {
        // Presses a button, such as AlertDialog.BUTTON_POSITIVE, on the dialog shown last.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    static String text(Activity a) {
        // The description text sits in the text view inside the sc0 block.
        return ((TextView) a.findViewById(R.id.sc0).findViewById(R.id.text)).getText().toString();
    }

    /** Edits the shown text in the editor and saves it. */
    static void save(AAboutDescr a, String text) {
        ((EditText) a.findViewById(R.id.edittext)).setText(text);
        // Saving opens a confirmation dialog; the positive answer is what stores the edit.
        click(a, R.id.btnimprovetranslationsave);
        answer(AlertDialog.BUTTON_POSITIVE);
    }

    static boolean signedIn(Activity a) {
        // The TBsign toggle is checked while the screen counts the user as signed in.
        return ((VViewTB) a.findViewById(R.id.TBsign)).isChecked();
    }

    /** Names and contents of the files in the Drive stand-in's folder. */
    String driveText() {
        StringBuilder all = new StringBuilder();
        try {
            // Walks the folder recursively and appends each file's name, a space and its UTF-8
            // contents with no separator, so a match like "descr.miz_5.en__.json {" finds a file's
            // name followed by its JSON. With no files the result is "".
            for (File f : Files.walk(drive.getRoot().toPath()).map(p -> p.toFile()).filter(File::isFile).toArray(File[]::new)) {
                all.append(f.getName()).append(' ').append(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        return all.toString();
    }

    @Test
    public void withAnAccountAnEditReachesDriveAndComesBackIntoAFreshInstall() throws Exception {
        // The account must be set before SignInActivity is set up, or sign-in finds none.
        System.setProperty(GoogleSignInApi.ACCOUNT_PROPERTY, "user@example.com");
        Robolectric.buildActivity(SignInActivity.class).setup();
        AAboutDescr a = open(5);
        assertTrue(signedIn(a));
        String original = text(a);

        click(a, R.id.btnimprovetranslation);
        save(a, "My own words");
        // The Drive file is named after the sign and language and holds the entry as JSON
        // containing the edit.
        waitFor(() -> driveText().contains("descr.miz_5.en__.json {") && driveText().contains("My own words"));
        // The header shows again once the editor has closed after saving.
        waitFor(() -> a.findViewById(R.id.header).isShown());

        // the app's data cleared: the description comes from the database again until a sync
        close();
        // Clearing preferences drops the local copy of the edit, as a fresh install would.
        VoidMoonApplication.getPrefs(RuntimeEnvironment.getApplication()).edit().clear().commit();
        AAboutDescr b = open(5);
        assertEquals(original, text(b));
        click(b, R.id.btnimprovetranslationsyncgoogledrive);
        answer(AlertDialog.BUTTON_POSITIVE);
        // A positive answer to the sync dialog pulls the entry back from Drive, replacing the
        // database text.
        waitFor(() -> "My own words".equals(text(b)));

        // the token is not confirmed (no sync server), so the sign-out falls due after an hour
        Thread.sleep(5500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(59));
        assertTrue(signedIn(b));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertFalse(signedIn(b));
        close();
    }

    @Test
    public void withNoAccountSyncAsksForSignInAndChangesNothing() throws Exception {
        AAboutDescr a = open(2);
        String shown = text(a);
        // No account property is set, because install cleared it.
        assertFalse(signedIn(a));

        click(a, R.id.btnimprovetranslationsyncgoogledrive);
        // With no account, a positive answer to sync must leave both the shown text and Drive
        // unchanged.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(shown, text(a));
        assertEquals("", driveText());

        // editing asks to sign in first; the sign-in screen has no account to answer with
        click(a, R.id.btnimprovetranslation);
        // The neutral answer of the edit prompt starts the sign-in screen for a result.
        answer(AlertDialog.BUTTON_NEUTRAL);
        ShadowActivity.IntentForResult signIn = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(SignInActivity.class.getName(), signIn.intent.getComponent().getClassName());
        assertEquals(872290, signIn.requestCode);
        // With no account to choose, the sign-in screen ends with RESULT_CANCELED; the next line
        // hands that result back to the description screen.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(Robolectric.buildActivity(SignInActivity.class, signIn.intent).setup().get()).getResultCode());
        shadowOf(a).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertFalse(signedIn(a));
        assertEquals("", driveText());
        // A cancelled sign-in stores no local entry at all.
        assertFalse(VoidMoonApplication.getPrefs(a).getAll().keySet().stream().anyMatch(k -> k.startsWith("PREFIX_DATA_")));
        close();
    }

    /** An entry as the app keeps it, locally and on Drive. */
    static String record(String name, String data, long time) {
        // Builds an entry's JSON by plain concatenation, so name and data must not hold quotes or
        // backslashes. The time is in epoch milliseconds and is what decides which copy is newer.
        return "{\"version\":1,\"name\":\"" + name + "\",\"data\":\"" + data + "\",\"ver\":0,\"type\":0,\"index\":0,\"lang\":0,\"where\":0,\"comm\":0,\"time\":" + time + ",\"owner\":\"user@example.com\"}";
    }

    @Test
    public void syncUploadsEachLocalEntryNewerThanItsDriveFile() throws Exception {
        long now = System.currentTimeMillis();
        for (String n : new String[]{"8", "9"}) {
            // Drive files sit under the account, then appDataFolder, then a folder per entry.
            File dir = new File(drive.getRoot(), "user@example.com/appDataFolder/" + n);
            dir.mkdirs();
            // Each Drive copy is one hour older than the local copy: now minus 3 600 000 ms
            // against now. Sync must therefore upload the local text for both signs, including
            // sign 9, whose screen is never opened.
            Files.write(new File(dir, "descr.miz_" + n + ".en__.json").toPath(), record("miz_" + n, "Drive " + n, now - 3600_000).getBytes("UTF-8"));
            VoidMoonApplication.getPrefs(RuntimeEnvironment.getApplication()).edit()
                    .putString("PREFIX_DATA_descr.miz_" + n + ".en__.json", record("miz_" + n, "Local " + n, now)).commit();
        }
        System.setProperty(GoogleSignInApi.ACCOUNT_PROPERTY, "user@example.com");
        Robolectric.buildActivity(SignInActivity.class).setup();
        AAboutDescr a = open(8);
        click(a, R.id.btnimprovetranslationsyncgoogledrive);
        answer(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> driveText().contains("descr.miz_8.en__.json {\"version\":1,\"name\":\"miz_8\",\"data\":\"Local 8\"")
                && driveText().contains("descr.miz_9.en__.json {\"version\":1,\"name\":\"miz_9\",\"data\":\"Local 9\""));
        close();
    }

    /** Another app installed beside this one, holding the given permissions: a context that sends as it. */
    static Context otherApp(String packageName, String... permissions) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.requestedPermissions = permissions;
        // Registers a package that requests the given permissions; createPackageContext then gives
        // a context whose broadcasts are sent as that package.
        shadowOf(app.getPackageManager()).installPackage(info);
        return app.createPackageContext(packageName, 0);
    }

    /** One entry of the other app's answer. */
    static Intent sink(String name, String data, long time) {
        // The other app answers with one broadcast per entry, giving the entry's name, data and
        // epoch-millisecond time.
        return new Intent("ru.ps.vm.broadcast.sink").putExtra("SYNCINTENT_NAME", name).putExtra("SYNCINTENT_DATA", data).putExtra("SYNCINTENT_TIME", time);
    }

    @Test
    public void fromTheOtherAppOnlyItsNewerEntriesAreTakenAndOnlyFromAnAppOfTheSameSigner() throws Exception {
        System.setProperty(GoogleSignInApi.ACCOUNT_PROPERTY, "user@example.com");
        Robolectric.buildActivity(SignInActivity.class).setup();
        AAboutDescr a = open(4);
        click(a, R.id.btnimprovetranslation);
        save(a, "Edited here");
        waitFor(() -> driveText().contains("Edited here"));
        waitFor(() -> a.findViewById(R.id.header).isShown());

        // the app asks the other app for its entries: its older entry leaves the edit and its new
        // one is taken, while an app of another signer is not heard
        click(a, R.id.btnimprovetranslationsyncgoogledrive);
        // The neutral answer of the sync dialog starts the exchange with the other app, which then
        // answers through sink broadcasts.
        answer(AlertDialog.BUTTON_NEUTRAL);
        long now = System.currentTimeMillis();
        // This package requests no SYNC_DATA permission, so its entry must not be taken.
        otherApp("ru.ps.stranger").sendBroadcast(sink("miz_6", "Foreign words", now));
        Context sibling = otherApp("ru.ps.sibling", "ru.ps.vm.permission.SYNC_DATA");
        // This entry is an hour older than the edit just saved, so the local edit must stay.
        sibling.sendBroadcast(sink("miz_4", "Older words", now - 3600_000));
        sibling.sendBroadcast(sink("miz_9", "Sibling words", now));
        // The final flag ends the exchange, so the receiver is unregistered before the time limit.
        sibling.sendBroadcast(new Intent("ru.ps.vm.broadcast.sink").putExtra("SYNCINTENT_FINAL", true));
        idle();
        Map<String, ?> prefs = VoidMoonApplication.getPrefs(a).getAll();
        assertTrue(String.valueOf(prefs.get("PREFIX_DATA_descr.miz_4.en__.json")).contains("Edited here"));
        assertTrue(String.valueOf(prefs.get("PREFIX_DATA_descr.miz_9.en__.json")).contains("Sibling words"));
        assertFalse(prefs.toString().contains("Foreign words"));

        // the final answer ended the exchange: the ten-second limit finds nothing left to end
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // No receiver is left registered for sink broadcasts.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(sink("miz_4", "", 0)).isEmpty());
        close();
    }

    /** What the server answers at the URL, or "" when it does not answer. */
    static String get(String url) {
        // Returns "" on any I/O failure, such as a refused connection, so a check inside waitFor
        // simply keeps polling.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        } catch (java.io.IOException e) {
            return "";
        }
    }

    @Test
    public void withTheSyncServerAnEditReachesItAndItsTokenLifetimeSetsTheSignOut() throws Exception {
        // before the server is reached, the one fetch of the entry fails; once that fetch has
        // ended, a new look at the same entry fetches it again
        VoidMoonApplication.getPrefs(RuntimeEnvironment.getApplication()).edit().clear().commit();
        open(11);
        close();
        Thread.sleep(5500);
        DataServer server = new DataServer();
        server.start(0, 0, 0);
        // The default TLS factory is kept so the finally block can restore it for later tests.
        SSLSocketFactory tls = HttpsURLConnection.getDefaultSSLSocketFactory();
        // HTTPS connections now accept the local server's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.tls.getSocketFactory());
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            // Every HTTP and HTTPS request goes through the server's proxy port, so hosts such as
            // sync.example reach the local server.
            System.setProperty(scheme + ".proxyPort", String.valueOf(server.proxy.getLocalPort()));
        }
        try {
            // a fresh install shows the entry that the server stores for its first description
            get("http://sync.example/pg/data.json?table=descr&name=miz_11&hl=en__&data=Stored+words");
            VoidMoonApplication.getPrefs(RuntimeEnvironment.getApplication()).edit().clear().commit();
            AAboutDescr fresh = open(11);
            waitFor(() -> "Stored words".equals(text(fresh)));
            close();

            System.setProperty(GoogleSignInApi.ACCOUNT_PROPERTY, "user@example.com");
            Robolectric.buildActivity(SignInActivity.class).setup();
            long start = System.currentTimeMillis();
            // a sign no other test edits, as the app keeps edits and server answers in statics
            AAboutDescr a = open(7);
            // the server confirms the token: the sign-out is set from its answer, before a failed
            // check's 5 s pause could end
            waitFor(() -> shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() - SystemClock.uptimeMillis() > 3500_000);
            // This must happen within 5000 ms of the sign-in, sooner than a failed check's pause
            // would allow.
            assertTrue(System.currentTimeMillis() - start < 5000);

            // Text unique to this run, so the check on the server's answer cannot match older
            // data.
            String words = "Words of " + start;
            click(a, R.id.btnimprovetranslation);
            save(a, words);
            // The server's get.json answer for the entry must contain the saved words.
            waitFor(() -> get("http://calendar-data.example/pg/get.json?table=descr&name=miz_7&hl=en__").contains(words));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(59));
            // At 59 minutes the user is still signed in; after 2 more minutes, past the hour, they
            // are signed out.
            assertTrue(signedIn(a));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
            assertFalse(signedIn(a));
            close();
        } finally {
            // Clears the proxy settings and restores TLS so other tests are not routed to a
            // stopped server.
            for (String scheme : new String[]{"http", "https"}) {
                System.clearProperty(scheme + ".proxyHost");
                System.clearProperty(scheme + ".proxyPort");
            }
            HttpsURLConnection.setDefaultSSLSocketFactory(tls);
            server.stop();
        }
    }
}
