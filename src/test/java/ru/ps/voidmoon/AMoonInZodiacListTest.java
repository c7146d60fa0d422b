/*
 * Opens the Moon-in-sign list with no stored spans for a fixed date and checks each row's level
 * and text: the row in progress against houseSpans, the rest against allEvents for the next 14
 * days. span builds a row's text from UTC start and end joined by an em dash. clean reuses
 * ACalendarViewTest's reset of preferences and static tables.
 */
package ru.ps.voidmoon;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.ListAdapter;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.ps.calc.NakEvent;
import ru.ps.calc.Renderer;

/**
 * The Moon-in-sign list (no stored spans: computed) at London: the span in progress, then every
 * span of the next two weeks, against the calculator.
 */
@RunWith(RobolectricTestRunner.class)
public class AMoonInZodiacListTest {

    static String span(long start, long end) {
        // 0x2014 is the em dash; both times are formatted in UTC, day and month first, to the
        // second.
        return APlanetHoursTest.utc("dd MM HH:mm:ss", start) + " " + VoidMoonApplication.codePointToString(0x2014) + " "
                + APlanetHoursTest.utc("dd MM HH:mm:ss", end);
    }

    @After
    public void clean() {
        new ACalendarViewTest().clean();
    }

    @Test
    public void rowsAreTheCalculatorsSpans() throws Exception {
        // 2026-02-10 12:00 UTC: the window ends inside a sign, before that sign's last aspect.
        long now = 1770724800000L;
        // The date_ preference fixes the list's instant at 2026-02-10 12:00 UTC.
        ActivityController<AMoonInZodiacList> c = APlanetHoursTest.start(AMoonInZodiacList.class, R.id.listview, 2,
                "date_", now);
        ListAdapter rows = ((ListView) c.get().findViewById(R.id.listview)).getAdapter();

        Renderer r = APlanetHoursTest.renderer();
        long[] current = r.houseSpans(now, true);
        int row = 0;
        // When the Moon is void at now (current[1] is 0), the list begins with an extra level-13
        // row, and the span in progress shows level 12 instead of its sign.
        if (current[1] == 0) {
            assertEquals(13, ((Item) rows.getItem(row++)).getLevel());
        }
        Item first = (Item) rows.getItem(row++);
        assertEquals(current[1] == 0 ? 12 : (int) current[0], first.getLevel());
        assertEquals(span(current[2], current[3]), first.getName());
        // 1,209,600,000 ms is 14 days.
        ArrayList<NakEvent> ev = r.allEvents(now, now + 1209600000L, true).get(1);
        // the next span begins where the one in progress ends (of a run of aspects only the last stays)
        assertEquals(current[3], ev.get(0).time);
        for (int i = 0; i < ev.size() - 1; i++) {
            Item item = (Item) rows.getItem(row++);
            // Event codes of 12 and above become level 12, as on the calendar.
            assertEquals(Math.min(ev.get(i).code, 12), item.getLevel());
            assertEquals(span(ev.get(i).time, ev.get(i + 1).time), item.getName());
        }
        // The count must match exactly: an optional level-13 row, the span in progress, then
        // ev.size() − 1 spans.
        assertEquals(row, rows.getCount());
        // The last void span starts at the last aspect before the sign entry past the window's end,
        // as in a longer window (2026-02-25 about 23:00 UTC).
        ArrayList<NakEvent> longer = r.allEvents(now, now + 1814400000L, true).get(1);
        // 1,814,400,000 ms is 21 days; the second-to-last event, where the last void span starts,
        // must be the same in the longer search.
        assertEquals(longer.get(ev.size() - 2).time, ev.get(ev.size() - 2).time);
        assertEquals("25 02 23", APlanetHoursTest.utc("dd MM HH", ev.get(ev.size() - 2).time));
        c.pause().stop().destroy();
    }
}
