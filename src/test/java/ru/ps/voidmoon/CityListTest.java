/*
 * Checks that the online city list searches through the locations app, shows exactly one match and
 * returns it as a CityItem parcel. installLocationsApp and pickCity are shared: PreferencesTest
 * and StartApp call them too, so the install has to happen before any activity that looks the
 * locations app up is built.
 */
package ru.ps.voidmoon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.ps.data.model.CityItem;
import ru.ps.locations.LocationSearchReceiver;

/**
 * The city search through the locations app (its replacement in stubs/ru/ps/locations).
 */
@RunWith(RobolectricTestRunner.class)
public class CityListTest {

    /** Installs the locations app as Android would: its package and its search receiver. */
    static void installLocationsApp(Application app) {
        // Only the package name is filled in. installPackage makes the package visible to lookups
        // through the shadow package manager, and the registered receiver answers the searches.
        PackageInfo info = new PackageInfo();
        info.packageName = VoidMoonApplication.packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        LocationSearchReceiver.register(app);
    }

    /** Searches the open city list for text and picks the first match; returns the result. */
    static Intent pickCity(ACityList list, String text) {
        // The first idle lets work posted during setup finish before the field is typed into. The
        // second idle, after the click, delivers the search results so the adapter is filled.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) list.findViewById(R.id.searchstr)).setText(text);
        list.findViewById(R.id.btnsrc).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView found = (ListView) list.findViewById(R.id.outList);
        // Exactly one match is required, so a query that matches several cities fails here instead
        // of picking one of them.
        assertEquals(1, found.getAdapter().getCount());
        shadowOf(found).performItemClick(0);
        return shadowOf(list).getResultIntent();
    }

    @Test
    public void theOnlineListFindsACityAndReturnsItAsFulldata() {
        Application app = RuntimeEnvironment.getApplication();
        // Marks the app as installed by the store before the screen is built.
        app.getPackageManager().setInstallerPackageName("ru.ps.vm", "");
        installLocationsApp(app);
        ACityList list = Robolectric.buildActivity(ACityListOnline.class).setup().get();
        // The leading space is part of the typed text, and the search must still yield exactly one
        // row.
        Intent result = pickCity(list, " tokyo");
        // The insert button stays hidden in the online list.
        assertEquals(View.GONE, list.findViewById(R.id.btnins).getVisibility());
        CityItem city = (CityItem) result.getParcelableExtra("fulldata");
        assertEquals("Tokyo", city.getName());
        // A delta of 0 demands the exact coordinates, with no rounding allowed.
        assertEquals(35.6762, city.getLatitude(), 0);
        assertEquals(139.6503, city.getLongitude(), 0);
        assertEquals("Asia/Tokyo", city.getTimeZoneId());
    }
}
