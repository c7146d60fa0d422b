/*
 * Starts the tattva screen with the apasbefprit preference false and compares row 1 with the
 * current house interval from a Renderer. It also checks that every row's colour comes from
 * colorsPrimary by index, and that the help button starts an activity carrying the current tattva
 * index.
 */
package ru.ps.voidmoon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.ps.calc.HouseInterval;
import ru.ps.calc.Renderer;

/**
 * The tattva screen at London with Prithvi before Apas, against the calculator.
 */
@RunWith(RobolectricTestRunner.class)
public class ATattvaTest {

    @Test
    public void currentRowIsTheCalculatorsTattva() throws Exception {
        long now = APlanetHoursTest.NOW;
        ActivityController<ATattva> controller = APlanetHoursTest.start(ATattva.class, R.id.listviewtattva, 3,
                "apasbefprit", false);
        ListAdapter rows = ((ListView) controller.get().findViewById(R.id.listviewtattva)).getAdapter();

        Renderer r = APlanetHoursTest.renderer();
        r.sunRises(now, APlanetHoursTest.LAT, APlanetHoursTest.LON, 0.0);
        HouseInterval current = r.houseIntervals(now, APlanetHoursTest.LAT, APlanetHoursTest.LON, 0.0, true).get(0);
        // The screen index is the calculator index moved back by one modulo 5: index 0 maps to 4
        // and index 3 maps to 2.
        int tattva = (current.getIndex() + 4) % 5;
        // Row 1 holds the current interval; row 0 is not compared.
        TattvaItem row = (TattvaItem) rows.getItem(1);
        assertEquals(current.getStart(), row.getTimestamp());
        assertEquals(tattva, row.getIndex());
        // The colours follow the saved order (here Prithvi before Apas).
        for (int i = 1; i < rows.getCount(); i++) {
            TattvaItem item = (TattvaItem) rows.getItem(i);
            // Rows are read from index 1, the same rows as the current-tattva check.
            assertEquals(VoidMoonApplication.colorsPrimary[item.getIndex()], item.getColor());
        }
        // The description opens on the current tattva.
        controller.get().findViewById(R.id.btnhlp).performClick();
        // -1 is the default, so a missing extra fails the comparison.
        assertEquals(tattva, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getIntExtra("tat", -1));
        controller.pause().stop().destroy();
    }
}
