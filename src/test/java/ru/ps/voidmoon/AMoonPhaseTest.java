package ru.ps.voidmoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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

    @Test
    public void rowsAreTheCalculatorsPhases() throws Exception {
        long now = APlanetHoursTest.NOW, day = 86400000L;
        ActivityController<AMoonPhase> controller = APlanetHoursTest.start(AMoonPhase.class, R.id.listview, 2,
                "HEMISPHEREBASE", 2);
        ListAdapter rows = ((ListView) controller.get().findViewById(R.id.listview)).getAdapter();

        Renderer r = APlanetHoursTest.renderer();
        // Row 0 carries the phase fraction of now, encoded as 1e6 * fraction + 10.
        assertEquals((int) (r.fractionAt(now) * 1000000) + 10, ((Reminder) rows.getItem(0)).getFirst());
        // Then every event from the one in progress on, up to the last but one of the window.
        ArrayList<PhaseEvent> events = r.phaseEvents(now - 10 * day, now + 90 * day);
        int row = 1;
        for (int i = 0; i < events.size() - 1; i++) {
            if (now < events.get(i + 1).time) {
                Reminder item = (Reminder) rows.getItem(row++);
                assertEquals(APlanetHoursTest.utc("dd.MM.yyyy HH:mm", events.get(i).time), item.getName());
                assertEquals(events.get(i).value, item.getFirst());
                assertEquals(events.get(i).extra, item.getSecond());
            }
        }
        assertEquals(row, rows.getCount());
        // The eclipse kinds as eclipseNames has them: 25 March 2024 lunar (1), 8 April solar (2).
        int lunar = 0, solar = 0;
        for (int i = 1; i < rows.getCount(); i++) {
            Reminder item = (Reminder) rows.getItem(i);
            if (item.getName().startsWith("25.03.2024")) lunar = item.getSecond();
            if (item.getName().startsWith("08.04.2024")) solar = item.getSecond();
        }
        assertEquals(1, lunar);
        assertEquals(2, solar);

        // The forced south hemisphere survives the list build and goes to the calendar.
        controller.get().findViewById(R.id.btncal).performClick();
        Intent calendar = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertFalse(calendar.getBooleanExtra("HEMISPHERE", true));
        controller.pause().stop().destroy();
    }

    @Test
    public void completesWhereTheMoonDoesNotRise() throws Exception {
        // Tromsø, 2026-12-21 19:00 UTC: the Moon stays above the horizon all day.
        ActivityController<AMoonPhase> controller = APlanetHoursTest.start(AMoonPhase.class, R.id.listview, 2,
                "latitude_", 696500000L, "longitude_", 189600000L, "date_", 1797879600000L);
        assertEquals(View.GONE, controller.get().findViewById(R.id.pbCont).getVisibility());
        controller.pause().stop().destroy();
    }
}
