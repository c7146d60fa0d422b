/*
 * Drives the moon-phase screen under Robolectric and checks its rows against a Renderer set up the
 * way APlanetHoursTest.renderer sets it up. Each test starts the activity through the local start
 * helper. That helper reuses APlanetHoursTest.start to seed the database, preferences and licence
 * state, then runs the main looper until rows appear. The second test writes the static
 * VoidMoonApplication.lunarEvents and AstroTables.tableRange so that stored phases are used, and
 * resets them in finally, because statics outlive a single test.
 */
package ru.ps.voidmoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ListAdapter;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.ps.calc.PhaseEvent;
import ru.ps.calc.Renderer;

/**
 * The moon-phase screen (no stored events: computed) at London, with the hemisphere forced south.
 */
@RunWith(RobolectricTestRunner.class)
public class AMoonPhaseTest {

    /**
     * Starts the screen and runs the UI thread until the phase list shows its rows, which are
     * handed over on the UI thread; the build that made them then ends.
     */
    static ActivityController<AMoonPhase> start(Object... prefs) throws Exception {
        // minRows is 0 because these rows are posted to the UI thread, which
        // APlanetHoursTest.start does not run while it waits; asking it for rows would only spend
        // its whole wait loop.
        ActivityController<AMoonPhase> controller = APlanetHoursTest.start(AMoonPhase.class, R.id.listview, 0, prefs);
        ListView list = (ListView) controller.get().findViewById(R.id.listview);
        // Up to 600 rounds of 50 ms, about 30 s; each round idles the main looper so posted
        // adapter updates are applied. Two rows means the header plus at least one event.
        for (int i = 0; i < 600 && list.getCount() < 2; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(300);
        return controller;
    }

    @Test
    public void rowsAreTheCalculatorsPhases() throws Exception {
        long now = APlanetHoursTest.NOW, day = 86400000L;
        // The extra pair overrides the default HEMISPHEREBASE of 0 written by
        // APlanetHoursTest.start, because it is put later into the same editor.
        ActivityController<AMoonPhase> controller = start("HEMISPHEREBASE", 2);
        ListAdapter rows = ((ListView) controller.get().findViewById(R.id.listview)).getAdapter();

        Renderer r = APlanetHoursTest.renderer();
        // Row 0 carries the phase fraction of now, encoded as 1e6 * fraction + 10.
        assertEquals((int) (r.fractionAt(now) * 1000000) + 10, ((PhaseItem) rows.getItem(0)).getValue());
        // Then every event from the one in progress on, up to the last but one of the window.
        ArrayList<PhaseEvent> events = r.phaseEvents(now - 10 * day, now + 90 * day);
        // Starts at 1 because row 0 is the phase-fraction row checked above.
        int row = 1;
        for (int i = 0; i < events.size() - 1; i++) {
            // An event is expected only when its successor lies after now, so the last event of
            // the window never gets a row. Example: with events t0 < now < t1 < t2, i=0 (t1 > now)
            // and i=1 (t2 > now) give rows, and t2 has no successor.
            if (now < events.get(i + 1).time) {
                PhaseItem item = (PhaseItem) rows.getItem(row++);
                assertEquals(APlanetHoursTest.utc("dd.MM.yyyy HH:mm", events.get(i).time), item.getName());
                assertEquals(events.get(i).value, item.getValue());
                assertEquals(events.get(i).extra, item.getEclipse());
            }
        }
        // Equality proves the screen shows no rows beyond the expected ones.
        assertEquals(row, rows.getCount());
        // The eclipse kinds as eclipseNames has them: 25 March 2024 lunar (1), 8 April solar (2).
        int lunar = 0, solar = 0;
        for (int i = 1; i < rows.getCount(); i++) {
            PhaseItem item = (PhaseItem) rows.getItem(i);
            if (item.getName().startsWith("25.03.2024")) lunar = item.getEclipse();
            if (item.getName().startsWith("08.04.2024")) solar = item.getEclipse();
        }
        assertEquals(1, lunar);
        assertEquals(2, solar);

        // The forced south hemisphere survives the list build and goes to the calendar.
        controller.get().findViewById(R.id.btncal).performClick();
        Intent calendar = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The default is true, so the assertion passes only if the extra was put explicitly as
        // false.
        assertFalse(calendar.getBooleanExtra("HEMISPHERE", true));
        controller.pause().stop().destroy();
    }

    @Test
    public void allStoredPhasesReplaceTheShownRowsOnTheUiThread() throws Exception {
        long now = APlanetHoursTest.NOW, day = 86400000L;
        // Stored phases valid around now: the phase list is taken from them.
        ArrayList<DatePhase> table = new ArrayList<>();
        for (PhaseEvent e : APlanetHoursTest.renderer().phaseEvents(now - 60 * day, now + 120 * day)) {
            table.add(new DatePhase(e.time, e.value, e.extra, 0));
        }
        VoidMoonApplication.lunarEvents = table;
        // The stored range, 60 days back to 120 days ahead, encloses now; the screen is expected
        // to take its list from the table in this window.
        AstroTables.tableRange[0] = now - 60 * day;
        AstroTables.tableRange[1] = now + 120 * day;
        try {
            ActivityController<AMoonPhase> controller = start();
            ListView list = (ListView) controller.get().findViewById(R.id.listview);
            // The count of the first list shown, kept so the later switch can be detected.
            int upcoming = list.getCount();
            // The phase list shown, then every stored phase asked for.
            controller.get().findViewById(R.id.mdorphase).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            controller.get().findViewById(R.id.btnclose).performClick();
            // Laid out again before the worker hands the new rows over, the list keeps the rows it
            // was told of.
            Thread.sleep(500);
            // The layout pass and idle happen after the switch has been asked for; an unchanged
            // count shows that the adapter was not changed off the UI thread.
            list.requestLayout();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(upcoming, list.getCount());
            // Polls up to 30 s until the count differs from the first list, meaning the new rows
            // were handed over.
            for (int i = 0; i < 600 && list.getCount() == upcoming; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The header row, then every stored phase.
            assertEquals(1 + table.size(), list.getCount());
            // Row 1 is the first stored phase; row 0 is the header.
            assertEquals(table.get(0).getValue(), ((PhaseItem) list.getAdapter().getItem(1)).getValue());
            controller.pause().stop().destroy();
        } finally {
            // Zeros and an empty list leave no stored table for later tests in the same process.
            AstroTables.tableRange[0] = 0L;
            AstroTables.tableRange[1] = 0L;
            VoidMoonApplication.lunarEvents = new ArrayList<>();
        }
    }

    @Test
    public void completesWhereTheMoonDoesNotRise() throws Exception {
        // Tromsø, 2026-12-21 19:00 UTC: the Moon stays above the horizon all day.
        ActivityController<AMoonPhase> controller = start(
                "latitude_", 696500000L, "longitude_", 189600000L, "date_", 1797879600000L);
        // GONE on the progress container shows the computation finished even though no moonrise is
        // found that day.
        assertEquals(View.GONE, controller.get().findViewById(R.id.pbCont).getVisibility());
        controller.pause().stop().destroy();
    }
}
