/*
 * Checks the calendar screen against the calculator at London in UTC: the month's day spans built
 * from allEvents, the step to the next month from 31 January, a day tap's hand-off to AShowDate,
 * and, in phase mode, the month's markers and the tapped day's phase and lunar day. open seeds the
 * stored position, date and zone in preferences before the activity starts. loaded pumps the main
 * looper until the progress bar is hidden, and cell finds a day's grid view by its number. Both
 * tests replace the static event tables before opening the screen, and clean resets them and the
 * preferences afterwards.
 */
package ru.ps.voidmoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.ps.calc.CalcResult;
import ru.ps.calc.NakEvent;
import ru.ps.calc.PhaseEvent;
import ru.ps.calc.Renderer;

/**
 * The calendar at London in time zone UTC: the month's spans and phases against the calculator,
 * the step to the next month from the 31st, and a day tap.
 */
@RunWith(RobolectricTestRunner.class)
public class ACalendarViewTest {

    /**
     * 86,400,000 ms is 24 × 60 × 60 × 1000.
     */
    static final long DAY = 86400000L;
    /** 2024-01-31 12:00 UTC */
    static final long JAN31 = 1706702400000L;

    /** London as the stored position, the given manual date, zone UTC (or the given tz_ar index); the licence check passes. */
    static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent, long date, int... zone) {
        Application app = RuntimeEnvironment.getApplication();
        app.getPackageManager().setInstallerPackageName("ru.ps.vm", "");
        // Coordinates are stored as longs scaled by 1e7 and truncated toward zero, so 51.5074
        // becomes 515,074,000 and -0.1278 becomes -1,278,000.
        VoidMoonApplication.getPrefs(app).edit()
                .putLong("latitude_", (long) (APlanetHoursTest.LAT * 1e7)).putLong("longitude_", (long) (APlanetHoursTest.LON * 1e7))
                .putBoolean("haspositionini", true).putBoolean("NOTisdateman", false).putLong("date_", date)
                .putBoolean("NOTistzman", false).putInt("timezone", zone.length > 0 ? zone[0] : 12).commit();
        // setup takes the activity through create, start, post-create, resume and visible, so the
        // returned screen is live and has begun loading.
        return Robolectric.buildActivity(type, intent.setClass(app, type)).setup();
    }

    /** The app keeps its preferences and event tables in statics that outlive a test: clear them. */
    @After
    public void clean() {
        VoidMoonApplication.getPrefs(RuntimeEnvironment.getApplication()).edit().clear().commit();
        VoidMoonApplication.dayEvents = new ArrayList<>();
        VoidMoonApplication.lunarEvents = new ArrayList<>();
    }

    /** Runs the UI thread until the loader thread has hidden the progress bar. */
    static void loaded(Activity a) throws InterruptedException {
        // Up to 600 rounds of 50 ms, about 30 s, before failing; each round runs whatever has been
        // posted to the main thread, which is where the progress bar gets hidden.
        for (int i = 0; i < 600; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            if (a.findViewById(R.id.pbCont).getVisibility() == View.GONE) return;
        }
        fail("month not loaded");
    }

    static View cell(ACalendarView a, int day) {
        CalendarAdapter adapter = (CalendarAdapter) ((VGridView) a.findViewById(R.id.gridview)).getAdapter();
        // Returns a fresh view for the first grid position whose number equals day; the day must
        // be on the grid, since the loop has no other exit.
        for (int p = 0; ; p++) {
            if (adapter.dayNumbers[p] == day) return adapter.getView(p, null, (VGridView) a.findViewById(R.id.gridview));
        }
    }

    @Test
    public void spansOfTheMonthThenNextMonthFromThe31st() throws Exception {
        // January padded by three days, one span per pair of consecutive events.
        long jan1 = 1704067200000L;
        // The window runs from 29 December to 3 February, so spans crossing January's edges are
        // included; get(1) is the list the screen's spans must match.
        ArrayList<NakEvent> ev = APlanetHoursTest.renderer().allEvents(jan1 - 3 * DAY, jan1 + 33 * DAY, true).get(1);
        VoidMoonApplication.dayEvents = new ArrayList<>();
        // This stored table covers only 1 January, so spans that match the calculator's full list
        // show the screen computed the month itself.
        VoidMoonApplication.dayEvents.add(new DateSpan(jan1, jan1 + DAY, 0));
        ActivityController<ACalendarView> c = open(ACalendarView.class, new Intent(), JAN31);
        ACalendarView a = c.get();
        loaded(a);
        CalendarAdapter adapter = (CalendarAdapter) ((VGridView) a.findViewById(R.id.gridview)).getAdapter();
        ArrayList<DateSpan> spans = adapter.getEvents();
        // n events bound n − 1 spans, span i running from event i to event i + 1.
        assertEquals(ev.size() - 1, spans.size());
        for (int i = 0; i < spans.size(); i++) {
            assertEquals(ev.get(i).time, spans.get(i).getStart());
            assertEquals(ev.get(i + 1).time, spans.get(i).getEnd());
            // Every event code of 12 or above becomes span type 12.
            assertEquals(Math.min(ev.get(i).code, 12), spans.get(i).getType());
        }

        // The screen keeps the shown month as an instant; step from 31 January.
        a.calendarTime = JAN31;
        // February has no 31st, so the step must not carry the day over into March; both the title
        // and calendarTime must read 2024-02.
        a.findViewById(R.id.next_t).performClick();
        loaded(a);
        assertEquals("2024-02", ((VView) a.findViewById(R.id.title_t)).getText());
        assertEquals("2024-02", APlanetHoursTest.utc("yyyy-MM", a.calendarTime));

        // A tap on 15 February hands AShowDate every span touching that day.
        a.onItemClick(null, cell(a, 15), 0, 0);
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AShowDate.class.getName(), shown.getComponent().getClassName());
        ArrayList<DateSpan> day = shown.getParcelableArrayListExtra("valuesforprint");
        long feb15 = 1707955200000L;
        int n = 0;
        for (DateSpan s : adapter.getEvents()) {
            // A span touches the day when it starts before the next midnight and ends at or after
            // this one; a span ending exactly at 15 February 00:00 still counts.
            if (s.getStart() < feb15 + DAY && s.getEnd() >= feb15) {
                assertEquals(s.getStart(), day.get(n).getStart());
                assertEquals(s.getType(), day.get(n++).getType());
            }
        }
        assertTrue(n > 0);
        // The counts match as well, so AShowDate receives exactly those spans, in the adapter's
        // order.
        assertEquals(n, day.size());
        c.pause().stop().destroy();
    }

    @Test
    public void phaseModeMarkersAndLunarDay() throws Exception {
        long mar1 = 1709251200000L, now = APlanetHoursTest.NOW;
        Renderer r = APlanetHoursTest.renderer();
        ArrayList<DatePhase> table = new ArrayList<>();
        // The table covers 60 days before and 90 after 1 March, enough to include the entry
        // already in force on 1 March and every entry through March.
        for (PhaseEvent e : r.phaseEvents(mar1 - 60 * DAY, mar1 + 90 * DAY)) {
            table.add(new DatePhase(e.time, e.value, e.extra, 0));
        }
        VoidMoonApplication.lunarEvents = table;
        ActivityController<ACalendarView> c = open(ACalendarView.class, new Intent().putExtra("showphases", true), now);
        ACalendarView a = c.get();
        loaded(a);
        // The month's markers: the one in force on 1 March, then each up to the end of March.
        CalendarAdapter adapter = (CalendarAdapter) ((VGridView) a.findViewById(R.id.gridview)).getAdapter();
        ArrayList<DatePhase> expected = new ArrayList<>();
        for (int i = 0; i < table.size() - 1; i++) {
            // Entry i is expected when the next entry starts on or after 1 March and entry i
            // itself starts before 1 April (mar1 + 31 days), that is, when it is in force at some
            // moment of March.
            if (table.get(i + 1).getTime() >= mar1 && table.get(i).getTime() < mar1 + 31 * DAY) expected.add(table.get(i));
        }
        assertEquals(expected, adapter.getMarkers());

        // A tap on 20 March: the phase of noon and the lunar day from the calculator's cycle.
        a.onItemClick(null, cell(a, 20), 0, 0);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ArrayList<DatePhase> shown = started.getParcelableArrayListExtra("showphasesstatecontent");
        // The next screen computes its sun times for the tapped day's noon.
        assertEquals(now, started.getLongExtra("currentshowdate", 0));
        DatePhase tapped = shown.get(shown.size() - 1);
        // The stored value is the phase fraction in millionths plus 10: a fraction of 0.25 gives
        // 250010.
        assertEquals((int) (r.fractionAt(now) * 1e6) + 10, tapped.getValue());
        CalcResult m = r.calcEvent(false, now, APlanetHoursTest.LAT, APlanetHoursTest.LON, 0);
        // lunarDay counts the cycle boundaries at or before now: with times 0 to 4 at or before
        // now and time 5 after it, it ends at 5.
        int lunarDay = 0;
        while (now >= m.times.get(lunarDay)) lunarDay++;
        assertEquals(lunarDay, tapped.getLunarDay());
        c.pause().stop().destroy();
    }
}
