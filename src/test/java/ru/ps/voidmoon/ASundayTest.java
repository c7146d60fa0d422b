/*
 * Starts the sun-day screen through APlanetHoursTest.start, idles the main looper until one row
 * per day is present, and compares each row's long[] with Renderer.timestampSpan for the same day
 * at London in UTC.
 */
package ru.ps.voidmoon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.ps.calc.Renderer;

/**
 * The sun-day screen at London: one row per day over three weeks, each the calculator's sun day.
 */
@RunWith(RobolectricTestRunner.class)
public class ASundayTest {

    @Test
    public void rowsAreTheCalculatorsSunDays() throws Exception {
        long now = APlanetHoursTest.NOW, day = 86400000L;
        // Whole days in threeWeeksMillis plus one, both ends counted; for exactly 21 days this
        // gives 22 rows.
        int days = (int) (VoidMoonApplication.threeWeeksMillis / day) + 1;
        // minRows is 0 because the rows are posted to the UI thread, which the helper does not run
        // while waiting.
        ActivityController<ASunday> controller = APlanetHoursTest.start(ASunday.class, R.id.listviewsunday, 0);
        ListAdapter rows = ((ListView) controller.get().findViewById(R.id.listviewsunday)).getAdapter();
        // the rows are added on the UI thread
        for (int i = 0; i < 600 && rows.getCount() < days; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        Renderer r = APlanetHoursTest.renderer();
        assertEquals(days, rows.getCount());
        for (int i = 0; i < days; i++) {
            // Row i is expected to equal the span for now plus i whole days.
            assertArrayEquals(r.timestampSpan(now + i * day, APlanetHoursTest.LAT, APlanetHoursTest.LON, 0, "UTC"),
                    (long[]) rows.getItem(i));
        }
        controller.pause().stop().destroy();
    }
}
