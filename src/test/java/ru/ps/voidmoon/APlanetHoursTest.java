/*
 * Shared fixtures for the screen tests, plus this class's own check of the planetary-hour screen.
 * NOW, LAT and LON fix a London moment at noon UTC. renderer and utc build the expected values.
 * start installs the database, rebinds the DatabaseManager singleton, writes preferences, builds
 * the activity and waits on its adapter. Other test classes call these statics, so changing a
 * default here changes what they expect.
 */
package ru.ps.voidmoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.ListView;
import android.widget.ListAdapter;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.tukaani.xz.XZInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.ps.calc.HouseArc;
import ru.ps.calc.Renderer;

/**
 * The planetary-hour screen at London on 2024-03-20 12:00 UTC, against the calculator.
 */
@RunWith(RobolectricTestRunner.class)
public class APlanetHoursTest {

    /**
     * Epoch milliseconds; it lies exactly 43200000 ms (12 h) after 1710892800000, the lower day
     * bound used by several tests.
     */
    static final long NOW = 1710936000000L;
    static final double LAT = 51.5074, LON = -0.1278;

    /** The calculator as the screens configure it by default (refraction on). */
    static Renderer renderer() {
        Renderer r = new Renderer(true);
        r.setApparentMode(1);
        return r;
    }

    static String utc(String pattern, long time) {
        // Uses the default locale but a fixed UTC zone, so the expected strings line up with the
        // screens, whose preferences select UTC.
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(time);
    }

    /**
     * Binds the database manager to this test's application: the app's statics outlive a test's
     * application (there is one application per process in the app).
     */
    static void bindDatabase(Application app) throws Exception {
        // Reflection clears the private static instance so that init builds a manager for this
        // test's application instead of keeping the previous test's.
        Field manager = DatabaseManager.class.getDeclaredField("instance");
        manager.setAccessible(true);
        manager.set(null, null);
        DatabaseManager.init(app);
    }

    /** Installs the bundled English database the way DbUpdater leaves it. */
    static void installEnglish(Application app) throws Exception {
        // The database directory may not exist yet in a fresh application; without it
        // FileOutputStream would fail.
        app.getDatabasePath("voidmoon").getParentFile().mkdirs();
        // Decompresses the xz raw resource straight into the database file; try-with-resources
        // closes both streams before bindDatabase opens the file.
        try (InputStream in = new XZInputStream(app.getResources().openRawResource(R.raw.voidmoon_en___sqlite_xz));
             OutputStream out = new FileOutputStream(app.getDatabasePath("voidmoon"))) {
            in.transferTo(out);
        }
        bindDatabase(app);
    }

    /**
     * Installs the bundled English database the way DbUpdater leaves it, puts London, the fixed date
     * and time zone UTC (tz_ar index 12) into the preferences, lets the licence check pass (installer
     * of ru.ps.vm = the app's empty AstroTables.installerBytes), starts the screen and waits, without
     * running the UI thread, until the list with the given id has minRows rows; then runs the posted
     * UI work.
     */
    static <T extends BaseLocation> ActivityController<T> start(Class<T> type, int listId, int minRows,
            Object... prefs) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        installEnglish(app);
        app.getPackageManager().setInstallerPackageName("ru.ps.vm", "");
        // Coordinates are stored as degrees times 1e7 in a long, for example 51.5074 becomes
        // 515074000.
        android.content.SharedPreferences.Editor e = VoidMoonApplication.getPrefs(app).edit()
                .putLong("latitude_", (long) (LAT * 1e7)).putLong("longitude_", (long) (LON * 1e7))
                .putBoolean("haspositionini", true).putBoolean("NOTisdateman", false).putLong("date_", NOW)
                .putBoolean("NOTistzman", false).putInt("timezone", 12).putBoolean("USEOFTENCALC", false)
                // the rest at their defaults (the preferences outlive a test)
                .putBoolean("NOTislocman", true).putInt("SUNDEGBASE", 0).putInt("DISKPOSBASE", 0)
                .putInt("REFRACTIONBASE", 1).putInt("HEMISPHEREBASE", 0).putBoolean("USEINDIA", false);
        // The varargs hold key/value pairs. A Boolean or Long value is put as such and anything
        // else is cast to Integer, so any other type throws ClassCastException and an odd length
        // overruns the array. The pairs are put after the defaults, so they win.
        for (int i = 0; i < prefs.length; i += 2) {
            if (prefs[i + 1] instanceof Boolean) e.putBoolean((String) prefs[i], (Boolean) prefs[i + 1]);
            else if (prefs[i + 1] instanceof Long) e.putLong((String) prefs[i], (Long) prefs[i + 1]);
            else e.putInt((String) prefs[i], (Integer) prefs[i + 1]);
        }
        // commit writes synchronously, so the activity built next reads these values.
        e.commit();
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        ListAdapter adapter = ((ListView) controller.get().findViewById(listId)).getAdapter();
        // Up to 1200 rounds of 50 ms, about 60 s, without idling the looper, so only rows added
        // off the UI thread count; with minRows 0 the loop exits at once.
        for (int i = 0; i < 1200 && adapter.getCount() < minRows; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
        // The looper is idled only once, after the wait, to apply posted UI work.
        shadowOf(Looper.getMainLooper()).idle();
        // Fails here if the wait timed out before minRows rows appeared.
        assertTrue(adapter.getCount() >= minRows);
        return controller;
    }

    @Test
    public void rowsAreTheCalculatorsHours() throws Exception {
        ActivityController<APlanetHours> controller = start(APlanetHours.class, R.id.listviewplanethour, 3);
        ListAdapter rows = ((ListView) controller.get().findViewById(R.id.listviewplanethour)).getAdapter();

        Renderer r = renderer();
        long[] rises = r.sunRises(NOW, LAT, LON, 0.0);
        r.sunSets(NOW, LAT, LON, 0.0);
        HouseArc now = r.houseArcs(NOW, LAT, LON, 0.0, "UTC", false, true).get(0);
        // The summary row shows the sunrise that falls inside the day of NOW.
        int rise = VoidMoonApplication.findIndexInRange(rises, new long[]{1710892800000L, 1710979200000L});
        assertTrue(((PlanetHourItem) rows.getItem(0)).getName().contains(utc("HH:mm:ss", rises[rise])));
        // Row 1 is the current hour; the upcoming list keeps only hours starting after NOW.
        PlanetHourItem current = (PlanetHourItem) rows.getItem(1);
        // Element 0 of houseArcs is taken as the hour in progress at NOW.
        assertEquals(now.getStart(), current.getTime());
        assertEquals(now.getPlanet(), current.getPlanet());
        // Rows from index 2 on must start strictly after NOW; an hour starting exactly at NOW
        // would fail.
        for (int i = 2; i < rows.getCount(); i++) {
            assertTrue(((PlanetHourItem) rows.getItem(i)).getTime() > NOW);
        }
        controller.pause().stop().destroy();
    }
}
