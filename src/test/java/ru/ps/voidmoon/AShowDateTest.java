/*
 * Builds sign spans from a Renderer's events over two days and passes them to AShowDate through
 * ACalendarViewTest.open. It first opens ACalendarView with zone index 23 so that the app-wide
 * zone is set before the span screen formats its dates. Each row's glyph, sign name and start time
 * are then compared, with times formatted in that zone.
 */
package ru.ps.voidmoon;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.ps.calc.NakEvent;

/**
 * The day's span list: the Moon's sign spans of two days from the calculator, one row each, in the
 * zone that the app uses.
 */
@RunWith(RobolectricTestRunner.class)
public class AShowDateTest {

    @After
    public void clean() {
        new ACalendarViewTest().clean();
    }

    @Test
    public void oneRowPerSpanWithItsSign() throws Exception {
        long now = APlanetHoursTest.NOW;
        // Element 1 of the lists returned by allEvents is the one the spans are built from.
        ArrayList<NakEvent> ev = APlanetHoursTest.renderer().allEvents(now, now + 2 * ACalendarViewTest.DAY, true).get(1);
        ArrayList<DateSpan> spans = new ArrayList<>();
        // Consecutive events bound one span each, so n events give n-1 spans and the last event
        // only closes its predecessor.
        for (int i = 0; i < ev.size() - 1; i++) {
            // Codes above 12 are capped at 12, keeping the type within the range used to index
            // signNames below.
            spans.add(new DateSpan(ev.get(i).time, ev.get(i + 1).time, Math.min(ev.get(i).code, 12)));
        }
        // The calendar that opens this screen sets the zone the app uses: Australia/Sydney (tz_ar 23).
        ActivityController<ACalendarView> calendar = ACalendarViewTest.open(ACalendarView.class, new Intent(), now, 23);
        // Waits until the calendar has loaded, so the zone it sets is in place before AShowDate
        // opens.
        ACalendarViewTest.loaded(calendar.get());
        ActivityController<AShowDate> c = ACalendarViewTest.open(AShowDate.class,
                new Intent().putParcelableArrayListExtra("valuesforprint", spans), now, 23);
        ListView list = c.get().findViewById(R.id.dates_list);
        assertEquals(spans.size(), list.getAdapter().getCount());
        SimpleDateFormat format = new SimpleDateFormat("dd-MMM HH:mm", Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("Australia/Sydney"));
        for (int i = 0; i < spans.size(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(CalendarData.getSignName(spans.get(i).getType()), ((VView) row.findViewById(R.id.zod_t)).getText());
            assertEquals(VoidMoonApplication.signNames[spans.get(i).getType()], ((VView) row.findViewById(R.id.showtxt)).getText());
            // Only the first line of the date text, the span's start, is compared.
            assertEquals(format.format(spans.get(i).getStart()), ((VView) row.findViewById(R.id.thedate)).getText().split("\n")[0]);
        }
        c.pause().stop().destroy();
        // The span screen is destroyed before the calendar that was opened first.
        calendar.pause().stop().destroy();
    }
}
