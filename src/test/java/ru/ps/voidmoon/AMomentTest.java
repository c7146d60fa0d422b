/*
 * Drives the moment screen for a fixed London instant and compares what it leaves in preferences
 * with the same calculator calls made directly. It then checks a picked city with a typed date,
 * the zone dialog, and that a sender-started calculation runs once and is dropped when the screen
 * is left. start passes position, manual date and zone index as intent extras, with the caller's
 * extras merged last. The finishing loops poll the main looper every 50 ms until the screen
 * finishes or about 60 s pass.
 */
package ru.ps.voidmoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.ps.calc.Renderer;

/**
 * The moment screen for London on 2024-03-20 12:00 UTC (tz_ar index 12), against the calculator.
 */
@RunWith(RobolectricTestRunner.class)
public class AMomentTest {

    static final long NOW = 1710936000000L;
    static final double LAT = 51.5074, LON = -0.1278;

    private static ActivityController<AMoment> start() {
        return start(new Intent());
    }

    private static ActivityController<AMoment> start(Intent extras) {
        Application app = RuntimeEnvironment.getApplication();
        app.getPackageManager().setInstallerPackageName("ru.ps.vm", "");
        Intent in = new Intent(app, AMoment.class).putExtra("latitude_", LAT).putExtra("longitude_", LON)
                .putExtra("haspositionini", true).putExtra("NOTisdateman", false).putExtra("MANUALMS", NOW)
                .putExtra("NOTistzman", false).putExtra("MANUALTIMEZONE", 12).putExtras(extras);
        return Robolectric.buildActivity(AMoment.class, in).setup();
    }

    @Test
    public void computesTheSevenValuesAndShowsThemInTheDescription() throws Exception {
        AMoment moment = start().get();
        moment.findViewById(R.id.btnok).performClick();
        // 1200 rounds of 50 ms allow up to 60 s; each round runs what has been posted to the main
        // thread, including the finish.
        for (int i = 0; i < 1200 && !moment.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(moment.isFinishing());
        Intent next = shadowOf(moment).getNextStartedActivity();
        assertEquals(ADescription.class.getName(), next.getComponent().getClassName());

        // The same calls in the same order on a calculator set up as the screen's.
        Renderer r = new Renderer(true);
        // Apparent mode 1 is set before any other call, as the screen's calculator has it; the two
        // scans that follow are called only to match that sequence, and their results are
        // discarded.
        r.setApparentMode(1);
        long[] sun = r.timestampSpan(NOW, LAT, LON, 0.0, "UTC");
        r.scanSunRises(NOW, LAT, LON, 0.0);
        r.scanSunSets(NOW, LAT, LON, 0.0);
        int planet = r.houseArcs(NOW, LAT, LON, 0.0, "UTC", false, true).get(0).getPlanet();
        // The tattva index is rotated by 4 modulo 5: index 0 is stored as 4, and index 1 as 0.
        int tattva = (r.houseIntervals(NOW, LAT, LON, 0.0, true).get(0).getIndex() + 4) % 5;
        // The lunar day is stored counting from 1, so index 0 becomes day 1.
        int lunarDay = r.calcEvent(false, NOW, LAT, LON, 0.0).getIndex() + 1;
        // Truncated to hundredths of a percent: fraction 0.123456 gives 1234, then 12.34, so an
        // exact float comparison holds.
        float phase = (float) ((int) (r.fractionAt(NOW) * 10000.0) / 100.0);
        r.setTropical(false);
        int nak = r.nearestHouseBoundary(NOW).getIndex();
        // Tropical is restored before houseSpans, so the sign comes from tropical longitudes, as
        // the screen stores it.
        r.setTropical(true);
        long[] sign = r.houseSpans(NOW, true);

        SharedPreferences p = VoidMoonApplication.getPrefs(moment);
        // sun[0] and sun[1] are month and day, stored as ints and compared here as longs.
        assertEquals(sun[0], p.getInt("sundaymonthintent_TEMPDATA_", -1));
        assertEquals(sun[1], p.getInt("sundayintent_TEMPDATA_", -1));
        assertEquals(planet, p.getInt("plhs_TEMPDATA_", -1));
        assertEquals(tattva, p.getInt("tat_TEMPDATA_", -1));
        assertEquals(lunarDay, p.getInt("md_TEMPDATA_", -1));
        assertEquals(phase, p.getFloat("phases_TEMPDATA_", -1f), 0f);
        assertEquals(nak, p.getInt("nak_TEMPDATA_", -1));
        // sign[0] is the sign and sign[1] the not-void flag, the layout RendererTest also reads.
        assertEquals(sign[0], p.getInt("miz_TEMPDATA_", -1));
        assertEquals(sign[1], p.getInt("notvoc_TEMPDATA_", -1));

        // The description names the same nakshatra and opens its text with it.
        ADescription description = Robolectric.buildActivity(ADescription.class, next).setup().get();
        String name = moment.getResources().getStringArray(R.array.naksFull)[nak];
        // The label is the full nakshatra name from naksFull followed by its period label in
        // parentheses.
        assertEquals(name + " (" + VoidMoonApplication.getPeriodLabel(nak) + ")",
                ((VView) description.findViewById(R.id.Nak_val)).getText());
        description.findViewById(R.id.Nak_wr).performClick();
        // Tapping the nakshatra row passes the same index on as the nak extra.
        assertEquals(nak, shadowOf(description).getNextStartedActivity().getIntExtra("nak", -1));
    }

    /** Enters day/3/2026 in the date dialog's text fields. */
    private static void enterDate(AMoment moment, String day) {
        // Taps TBusewidget, then fills the day, month and year fields, confirms with the positive
        // button and idles the looper so the date is applied before returning.
        moment.findViewById(R.id.btnopendate).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.TBusewidget).performClick();
        ((EditText) dialog.findViewById(R.id.dateday)).setText(day);
        ((EditText) dialog.findViewById(R.id.datemonth)).setText("3");
        ((EditText) dialog.findViewById(R.id.dateyear)).setText("2026");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPickedCityBringsItsZoneAndTheYearAfterAnEmptyDayIsAD() throws Exception {
        CityListTest.installLocationsApp(RuntimeEnvironment.getApplication());
        AMoment moment = start().get();
        // Nairobi, whose zone is past the first 28 entries of tz_ar.
        moment.findViewById(R.id.btnCListOnline).performClick();
        ShadowActivity.IntentForResult list = shadowOf(moment).getNextStartedActivityForResult();
        ACityList cities = Robolectric.buildActivity(ACityListOnline.class, list.intent).setup().get();
        // The pick comes back as a RESULT_OK result of the list activity, so the zone button must
        // then end with the city's zone.
        shadowOf(moment).receiveResult(list.intent, Activity.RESULT_OK, CityListTest.pickCity(cities, "Nairobi"));
        assertTrue(((Button) moment.findViewById(R.id.btntz)).getText().toString().endsWith("\nAfrica/Nairobi"));

        // An empty day (sent as 0/0/0), then 15/3/2026: 2026-03-15 12:00 UTC, AD.
        enterDate(moment, "");
        enterDate(moment, "15");
        moment.findViewById(R.id.btnok).performClick();
        for (int i = 0; i < 1200 && !moment.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only the stored day, sun[1], is compared, using Nairobi's coordinates and zone as the
        // picked city supplies them.
        long[] sun = new Renderer(true).timestampSpan(1773576000000L, -1.2921, 36.8219, 0.0, "Africa/Nairobi");
        assertEquals(sun[1], VoidMoonApplication.getPrefs(moment).getInt("sundayintent_TEMPDATA_", -1));
    }

    @Test
    public void timeZoneDialogReturnsTheChosenZone() {
        AMoment moment = start().get();
        moment.findViewById(R.id.btntz).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) dialog.findViewById(R.id.settz)).setSelection(13);
        // Index 13 differs from the starting zone 12, so the button text ending with tz_ar[13]
        // shows the choice took effect.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String zone = moment.getResources().getStringArray(R.array.tz_ar)[13];
        assertTrue(((Button) moment.findViewById(R.id.btntz)).getText().toString().endsWith("\n" + zone));
    }

    @Test
    public void aSenderStartsTheCalculationOnceAndNotAfterTheScreenIsLeft() throws Exception {
        Intent sender = new Intent().putExtra("SENDER", "widget");
        // OK tapped before the start queued for one second comes due: one calculation, one description
        AMoment moment = start(sender).get();
        moment.findViewById(R.id.btnok).performClick();
        // idleFor advances the looper clock one second, so the start queued by the sender comes
        // due after OK was already tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long started = System.nanoTime();
        for (int i = 0; i < 1200 && !moment.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(moment.isFinishing());
        // a second calculation would take about as long again
        for (long end = 2 * System.nanoTime() - started + 2000000000L; System.nanoTime() < end; ) {
            // end is started + 2 × elapsed + 2 s, so a duplicate calculation would have as long as
            // the first took, plus two seconds, to start another screen.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(ADescription.class.getName(), shadowOf(moment).getNextStartedActivity().getComponent().getClassName());
        // A second started activity here would mean the calculation ran twice.
        assertNull(shadowOf(moment).getNextStartedActivity());

        // left within the second: the queued start does not run
        ActivityController<AMoment> left = start(sender);
        // The screen is destroyed first, and only then does the looper clock pass the second at
        // which the queued start was due.
        left.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // scrollView1 staying visible is the sign that the queued start never ran.
        assertEquals(View.VISIBLE, left.get().findViewById(R.id.scrollView1).getVisibility());
    }
}
