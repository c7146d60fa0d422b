/*
 * Seeds preferences for automatic GPS position with London stored and periodic recalculation on,
 * grants the location permissions and enables both providers on the shadow LocationManager. It
 * then starts the planetary-hour screen and simulates a Moscow fix. Polling the main looper until
 * the summary row shows the Moscow sunrise shows that the fix reached the recalculation. The test
 * then checks that the fix was saved in preferences and returned by getCurrentLocation.
 */
package ru.ps.voidmoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Automatic position with GPS chosen and the permissions granted: London is the stored fix; a GPS
 * fix at Moscow from the LocationManager is saved, and the next periodic recalculation of the
 * planetary-hour screen uses it.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseLocationTest {

    @After
    public void clean() {
        // Shares the calendar test's cleanup for state that outlives a test.
        new ACalendarViewTest().clean();
    }

    @Test
    public void gpsFixIsSavedAndUsed() throws Exception {
        double lat = 55.7558, lon = 37.6173;
        Application app = RuntimeEnvironment.getApplication();
        // GET_ACCOUNTS is granted along with both location permissions.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.GET_ACCOUNTS);
        app.getPackageManager().setInstallerPackageName("ru.ps.vm", "");
        SharedPreferences prefs = VoidMoonApplication.getPrefs(app);
        // Coordinates are stored as degrees times 1e7, as in APlanetHoursTest.start; unlike that
        // helper, USEOFTENCALC is true so the screen recalculates on its own.
        prefs.edit().putBoolean("INITIALIZEGPS20160306", true).putBoolean("NOTislocman", true).putBoolean("haspositionini", true)
                .putLong("latitude_", (long) (APlanetHoursTest.LAT * 1e7)).putLong("longitude_", (long) (APlanetHoursTest.LON * 1e7))
                .putBoolean("NOTisdateman", false).putLong("date_", APlanetHoursTest.NOW)
                .putBoolean("NOTistzman", false).putInt("timezone", 12).putBoolean("USEOFTENCALC", true).commit();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        ActivityController<APlanetHours> c = Robolectric.buildActivity(APlanetHours.class).setup();
        // Idling runs the work posted during setup before the fix is delivered.
        shadowOf(Looper.getMainLooper()).idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // The fix carries the wall-clock time, while the location used is later expected to carry
        // NOW.
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        // The summary row shows the Moscow sunrise of that day once a recalculation has run.
        long[] rises = APlanetHoursTest.renderer().sunRises(APlanetHoursTest.NOW, lat, lon, 0.0);
        // The same UTC day bounds around NOW, so the expected text is the Moscow sunrise of that
        // day.
        String rise = APlanetHoursTest.utc("HH:mm:ss", rises[VoidMoonApplication.findIndexInRange(rises,
                new long[]{1710892800000L, 1710979200000L})]);
        ListView list = c.get().findViewById(R.id.listviewplanethour);
        // Polls up to 400 rounds of 50 ms, about 20 s, until the summary row shows the Moscow
        // sunrise.
        for (int i = 0; i < 400 && !(list.getAdapter().getCount() > 0
                && ((PlanetHourItem) list.getAdapter().getItem(0)).getName().contains(rise)); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(((PlanetHourItem) list.getAdapter().getItem(0)).getName().contains(rise));
        // The fix is saved in the same scaled form: 55.7558 becomes 557558000.
        assertEquals((long) (lat * 1e7), prefs.getLong("latitude_", 0));
        assertEquals((long) (lon * 1e7), prefs.getLong("longitude_", 0));
        assertTrue(prefs.getBoolean("isgps", false));
        Location used = c.get().getCurrentLocation();
        assertEquals(lat, used.getLatitude(), 1e-9);
        // The time of the location used is the fixed NOW from date_, not the fix's own time.
        assertEquals(APlanetHoursTest.NOW, used.getTime());
        c.pause().stop().destroy();
    }
}
