/*
 * Starts the nakshatra screen through APlanetHoursTest.start and compares every row with the sign
 * changes from a Renderer switched to sidereal mode. The window runs from three days (259200000
 * ms) before NOW to fourteen days (1209600000 ms) after, so the nakshatra already in progress at
 * NOW is included.
 */
package ru.ps.voidmoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.ListAdapter;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.ps.calc.NakEvent;
import ru.ps.calc.Renderer;

/**
 * The nakshatra screen (no stored events: computed sidereally) at London, against the calculator.
 */
@RunWith(RobolectricTestRunner.class)
public class ANakshatrasTest {

    @Test
    public void rowsAreTheCalculatorsNakshatras() throws Exception {
        long now = APlanetHoursTest.NOW;
        // Waits for at least two rows before reading the adapter.
        ActivityController<ANakshatras> controller = APlanetHoursTest.start(ANakshatras.class, R.id.listview, 2);
        ListAdapter rows = ((ListView) controller.get().findViewById(R.id.listview)).getAdapter();
        String[] names = controller.get().getResources().getStringArray(R.array.naksFull);

        Renderer r = APlanetHoursTest.renderer();
        // Sidereal mode must be set before signChanges, or the codes would not match the screen's
        // names.
        r.setTropical(false);
        ArrayList<NakEvent> v = r.signChanges(now - 259200000L, now + 1209600000L);
        // The nakshatra in progress (highlighted) and each one entered in the next 14 days.
        int row = 0;
        for (int i = 0; i < v.size() - 1; i++) {
            // The same in-progress rule as the phase list: a change is shown when the next change
            // lies after now, and the last change only bounds its predecessor.
            if (now < v.get(i + 1).time) {
                Record item = (Record) rows.getItem(row++);
                assertTrue(item.getName().startsWith(names[v.get(i).code] + " ("));
                assertEquals(APlanetHoursTest.utc("dd/MM/HH:mm:ss", v.get(i).time), item.getTitle());
                // row has already been incremented, so row == 1 is the first shown entry; only it
                // carries the distinct rank, and every later row has -1.
                assertEquals(row == 1 ? -1788359 : -1, item.getRank());
            }
        }
        assertEquals(row, rows.getCount());
        controller.pause().stop().destroy();
    }
}
