package ru.ps.voidmoon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Settings: the twilight picked in its dialog and a city picked from the city list are saved and
 * reach a screen that computes with them.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    public void twilightAndCityPickedInTheSettingsReachTheScreens() {
        Application app = RuntimeEnvironment.getApplication();
        app.getPackageManager().setInstallerPackageName("ru.ps.vm", "");
        CityListTest.installLocationsApp(app);
        APreferences settings = Robolectric.buildActivity(APreferences.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // astronomical twilight (~18°)
        settings.findViewById(R.id.btnsundeg).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) dialog.findViewById(R.id.setsundeg)).setSelection(3, false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Reykjavik from the city list (its zone is past the first 28 entries of tz_ar)
        settings.findViewById(R.id.btnCList).performClick();
        ShadowActivity.IntentForResult list = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(2, list.requestCode);
        ACityList cities = Robolectric.buildActivity(ACityList.class, list.intent).setup().get();
        shadowOf(settings).receiveResult(list.intent, Activity.RESULT_OK, CityListTest.pickCity(cities, "Reykjavik"));

        settings.findViewById(R.id.btnSave).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals(1, shadowOf(settings).getResultIntent().getIntExtra("FORCERESTART", 0));

        APlanetHours screen = Robolectric.buildActivity(APlanetHours.class).create().get();
        assertEquals(3, screen.sunDegreeBase);
        assertEquals("Atlantic/Reykjavik", screen.checkAboutScreen().getID());
        assertEquals(64.1466, screen.sendScreenView().getLatitude(), 1e-5);
        assertEquals(-21.9426, screen.sendScreenView().getLongitude(), 1e-5);
    }
}
