/*
 * Computes sixty days of phase events with a Renderer and passes them as parcelable extras to
 * AShowDatePhases, opened through ACalendarViewTest.open, with a manual position saved in
 * preferences. It then checks the header's sunrise/sunset text and each row's glyph and date
 * against the same Renderer. The @After hook reuses ACalendarViewTest.clean to reset state that
 * outlives a test.
 */
package ru.ps.voidmoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.ps.calc.PhaseEvent;
import ru.ps.calc.Renderer;

/**
 * The day's phase list at a manual position (Cape Town): the tapped day's sunrise and sunset in the header
 * and one row per phase event, against the calculator.
 */
@RunWith(RobolectricTestRunner.class)
public class AShowDatePhasesTest {

    @After
    public void clean() {
        // A fresh instance is enough because clean acts on shared state rather than on fields of
        // the instance.
        new ACalendarViewTest().clean();
    }

    @Test
    public void sunTimesAtTheManualPositionAndPhaseRows() throws Exception {
        long now = APlanetHoursTest.NOW, day = ACalendarViewTest.DAY;
        double lat = -33.9249, lon = 18.4241;
        Renderer r = APlanetHoursTest.renderer();
        ArrayList<DatePhase> phases = new ArrayList<>();
        for (PhaseEvent e : r.phaseEvents(now, now + 60 * day)) {
            phases.add(new DatePhase(e.time, e.value, e.extra, 0));
        }
        Application app = RuntimeEnvironment.getApplication();
        // NOTislocman false selects the manual position, read from latitude_man and longitude_man
        // as degrees times 1e7.
        VoidMoonApplication.getPrefs(app).edit().putBoolean("NOTislocman", false).putBoolean("posindegrees", false)
                .putLong("latitude_man", (long) (lat * 1e7)).putLong("longitude_man", (long) (lon * 1e7)).commit();
        // currentshowdate is five days after now; it selects the tapped day whose sun times the
        // header shows.
        ActivityController<AShowDatePhases> c = ACalendarViewTest.open(AShowDatePhases.class, new Intent()
                .putParcelableArrayListExtra("showphasesstatecontent", phases).putExtra("showphasesstate", true)
                .putExtra("currentshowdate", now + 5 * day), now);

        // Sunrise, then sunset, each the one inside the tapped day, five days after now (UTC).
        long[] day0 = {1710892800000L + 5 * day, 1710892800000L + 6 * day};
        long[] rises = r.sunRises(now + 5 * day, lat, lon, 0), sets = r.sunSets(now + 5 * day, lat, lon, 0);
        // The header shows rise and set on two lines joined by a newline.
        String times = APlanetHoursTest.utc("HH:mm:ss", rises[VoidMoonApplication.findIndexInRange(rises, day0)]) + "\n"
                + APlanetHoursTest.utc("HH:mm:ss", sets[VoidMoonApplication.findIndexInRange(sets, day0)]);
        ViewGroup header = c.get().findViewById(R.id.llheader);
        boolean found = false;
        for (int i = 0; i < header.getChildCount(); i++) {
            // |= keeps found true once any VView child shows the expected text.
            found |= header.getChildAt(i) instanceof VView && times.equals(((VView) header.getChildAt(i)).getText());
        }
        assertTrue(times, found);

        ListView list = c.get().findViewById(R.id.dates_list);
        assertEquals(phases.size(), list.getAdapter().getCount());
        for (int i = 0; i < phases.size(); i++) {
            DatePhase p = phases.get(i);
            View row = list.getAdapter().getView(i, null, list);
            // Eclipses show their label; other rows show the phase value divided by 4, so a value
            // of 2 is formatted from 0.5.
            String glyph = p.getExtra() != 0 ? CalendarData.eclipseLabel(p.getExtra()) : CalendarData.formatPhase(p.getValue() / 4d, true);
            assertEquals(glyph, ((VView) row.findViewById(R.id.zod_t)).getText());
            // startsWith is used because the date text may continue after the formatted time.
            assertTrue(((VView) row.findViewById(R.id.thedate)).getText().startsWith(APlanetHoursTest.utc("dd-MMM HH:mm", p.getTime())));
        }
        c.pause().stop().destroy();
    }
}
