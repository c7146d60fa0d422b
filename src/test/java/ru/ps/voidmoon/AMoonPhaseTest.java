package ru.ps.voidmoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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

        // The forced south hemisphere survives the list build and goes to the calendar.
        controller.get().findViewById(R.id.btncal).performClick();
        Intent calendar = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertFalse(calendar.getBooleanExtra("HEMISPHERE", true));
        controller.pause().stop().destroy();
    }
}
