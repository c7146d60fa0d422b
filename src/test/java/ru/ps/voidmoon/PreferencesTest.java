/*
 * Drives the settings screen through its dialogs and checks what is saved. The twilight and a city
 * taken from the city list reach APlanetHours, Back in a sound dialog restores its toggles, and a
 * coordinate that does not parse leaves the shown position unchanged. openSettings marks the app
 * as installed by the store before building the activity. The main looper is idled after dialog
 * steps so posted updates land before the next click.
 */
package ru.ps.voidmoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.ToggleButton;

import java.util.function.Function;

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

    /** Opens the settings screen as installed by the store. */
    private static APreferences openSettings() {
        RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName("ru.ps.vm", "");
        APreferences settings = Robolectric.buildActivity(APreferences.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    @Test
    public void twilightAndCityPickedInTheSettingsReachTheScreens() {
        CityListTest.installLocationsApp(RuntimeEnvironment.getApplication());
        APreferences settings = openSettings();

        // astronomical twilight (~18°)
        settings.findViewById(R.id.btnsundeg).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) dialog.findViewById(R.id.setsundeg)).setSelection(3, false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Reykjavik from the city list (its zone is past the first 28 entries of tz_ar)
        settings.findViewById(R.id.btnCList).performClick();
        // The city list is opened for a result with request code 2. The test builds that activity
        // from the recorded intent and hands its result back with receiveResult.
        ShadowActivity.IntentForResult list = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(2, list.requestCode);
        ACityList cities = Robolectric.buildActivity(ACityList.class, list.intent).setup().get();
        // pickCity needs the locations app, which is installed at the start of this test.
        shadowOf(settings).receiveResult(list.intent, Activity.RESULT_OK, CityListTest.pickCity(cities, "Reykjavik"));

        settings.findViewById(R.id.btnSave).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // After these changes the saved result carries FORCERESTART set to 1.
        assertEquals(1, shadowOf(settings).getResultIntent().getIntExtra("FORCERESTART", 0));

        // create() alone, with no resume, is enough for the screen to load the saved twilight and
        // place.
        APlanetHours screen = Robolectric.buildActivity(APlanetHours.class).create().get();
        assertEquals(3, screen.sunDegreeBase);
        assertEquals("Atlantic/Reykjavik", screen.getTimeZone().getID());
        // Checked to within 1e-5 degrees, so the stored coordinates may differ from the picked
        // ones by rounding.
        assertEquals(64.1466, screen.getCurrentLocation().getLatitude(), 1e-5);
        assertEquals(-21.9426, screen.getCurrentLocation().getLongitude(), 1e-5);
    }

    /** Opens a sound dialog, confirms it, changes its first toggle on reopening and presses Back. */
    private static void backOutOfAnEdit(APreferences settings, int button, Function<AlertDialog, ToggleButton> first) {
        // The first open and confirm creates a saved state to return to.
        settings.findViewById(button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        settings.findViewById(button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The click turns the first toggle off. It was on before, as the reopened dialog shows.
        first.apply(dialog).performClick();
        assertFalse(first.apply(dialog).isChecked());
        // Back is sent as a down and up pair, the way a key press arrives.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        // reopened, the dialog shows the sounds as they were before the edit, and they still change
        settings.findViewById(button).performClick();
        AlertDialog reopened = ShadowAlertDialog.getLatestAlertDialog();
        // The first toggle is on again after Back, so the edit was undone.
        assertTrue(first.apply(reopened).isChecked());
        first.apply(reopened).performClick();
        // Back also dismissed the dialog that was edited.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backInTheSoundDialogsUndoesTheEditOnce() {
        APreferences settings = openSettings();
        // The planet-hours dialog finds its first toggle by a computed id. The tattva dialog's
        // first toggle is the second cell in the first row of its table.
        backOutOfAnEdit(settings, R.id.btnSetupPLHSNots, d -> (ToggleButton) d.findViewById(AstroTables.planetToggleId(0)));
        backOutOfAnEdit(settings, R.id.btnSetupTATNots, d -> (ToggleButton) ((TableRow) ((TableLayout) d.findViewById(R.id.tl)).getChildAt(0)).getChildAt(1));
    }

    /** Types the given latitude into the open coordinate dialog (decimal or degrees) and confirms. */
    private static String enterLatitude(APreferences settings, int field, String text) {
        settings.findViewById(R.id.btnopenpos).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(field)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The button text is the position as displayed, which the callers compare before and after
        // each entry.
        return ((Button) settings.findViewById(R.id.btnopenpos)).getText().toString();
    }

    @Test
    public void aCoordinateThatDoesNotParseLeavesThePosition() {
        APreferences settings = openSettings();

        // degrees, minutes and seconds: a fractional degree
        String position = enterLatitude(settings, R.id.Lat_deg_et, "55");
        // A fractional value in the degrees field does not parse, so the button keeps the text it
        // had after 55.
        assertEquals(position, enterLatitude(settings, R.id.Lat_deg_et, "55.5"));

        // decimal degrees: a comma for the point, and an empty field
        settings.findViewById(R.id.TBisPosInDeg).performClick();
        position = enterLatitude(settings, R.id.latval, "55.75");
        assertTrue(position.contains("55.75"));
        // A comma and an empty field are both rejected, and each leaves the 55.75 position in
        // place.
        assertEquals(position, enterLatitude(settings, R.id.latval, "55,5"));
        assertEquals(position, enterLatitude(settings, R.id.latval, ""));
    }
}
