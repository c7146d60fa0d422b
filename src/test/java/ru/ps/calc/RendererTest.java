/*
 * Checks the calculator's event searches against fixed UTC instants: quarter changes, the tithi
 * and lunar-day cycles around a date, the year's eclipses, the Moon's sign entry and void span,
 * the sidereal nakshatra and the sunrise-based day count. Every instant comes from utc, which
 * parses in UTC on any machine. Most comparisons go through assertNear's one-minute tolerance.
 * Each test builds its own Renderer, and siderealNakshatra switches setTropical on one instance
 * and back again between its two checks.
 */
package ru.ps.calc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import org.junit.Test;

/**
 * The calculator through the real Swiss Ephemeris C library, against published times (UT).
 */
public class RendererTest {

    private static final long MINUTE = 60000L;
    private static final double LONDON_LAT = 51.5074;
    private static final double LONDON_LON = -0.1278;

    /**
     * Pins the parser to UTC; with the default zone the same string would become a different
     * instant on machines outside UTC.
     */
    private static long utc(String time) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(time).getTime();
    }

    /**
     * The bound is inclusive: a difference of exactly 60000 ms passes, 60001 fails.
     */
    private static void assertNear(long expected, long actual) {
        assertTrue(actual + " is not within a minute of " + expected, Math.abs(actual - expected) <= MINUTE);
    }

    @Test
    public void newAndFullMoon() throws Exception {
        // From 5 to 26 January the list is read at index 0 (code 0, new moon) and index 2 (code 2,
        // full moon), so entries are expected in time order.
        ArrayList<NakEvent> quarters = new Renderer(true).quarterChanges(utc("2024-01-05 00:00:00"), utc("2024-01-26 00:00:00"));
        assertEquals(0, quarters.get(0).code);
        assertNear(utc("2024-01-11 11:57:00"), quarters.get(0).time);
        assertEquals(2, quarters.get(2).code);
        assertNear(utc("2024-01-25 17:54:00"), quarters.get(2).time);
    }

    @Test
    public void lunarMonthIsFoundBackwardAndForward() throws Exception {
        long now = utc("2024-01-01 00:00:00");
        // 30 tithis (12° of elongation each) from the new moon before to the new moon after.
        CalcResult tithi = new Renderer(true).calcEvent(true, now, LONDON_LAT, LONDON_LON, 0);
        // get(15) is the full moon because 15 tithis of 12° give 180° of elongation; 31 boundaries
        // enclose the 30 tithis.
        assertEquals(31, tithi.times.size());
        assertNear(utc("2023-12-12 23:32:00"), tithi.times.get(0));
        assertNear(utc("2023-12-27 00:33:00"), tithi.times.get(15));
        assertNear(utc("2024-01-11 11:57:00"), tithi.times.get(30));
        assertTrue(tithi.getStart() <= now && now < tithi.getEnd());
        assertEquals(19, tithi.getIndex());
        // Lunar days from moonrise to moonrise: the same month, the current day holds now.
        CalcResult day = new Renderer(true).calcEvent(false, now, LONDON_LAT, LONDON_LON, 0);
        // The lunar-day cycle starts at the same December new moon as the tithi cycle, to within a
        // minute.
        assertNear(utc("2023-12-12 23:32:00"), day.times.get(0));
        assertTrue(day.getStart() <= now && now < day.getEnd());
        // 20 * 60 * MINUTE is 72,000,000 ms; moonrise to moonrise averages about 24 h 50 min, so
        // this only rules out a much shorter span.
        assertTrue(day.getEnd() - day.getStart() > 20 * 60 * MINUTE);
    }

    @Test
    public void eclipsesOf2024() throws Exception {
        ArrayList<NakEvent> eclipses = new Renderer(true).eclipsesBetween(utc("2024-01-01 00:00:00"), utc("2024-12-31 00:00:00"));
        // Code 1 marks a lunar eclipse and code 0 a solar one, and entries come in time order, so
        // index 1 is the April solar eclipse.
        assertEquals(4, eclipses.size());
        // Greatest eclipses: lunar 25 March, total solar 8 April 18:17:20, lunar 18 September,
        // annular 2 October.
        assertEquals(1, eclipses.get(0).code);
        assertEquals(0, eclipses.get(1).code);
        assertNear(utc("2024-04-08 18:17:20"), eclipses.get(1).time);
        assertNear(utc("2024-09-18 02:44:00"), eclipses.get(2).time);
    }

    @Test
    public void moonIngressAndVoidPeriod() throws Exception {
        Renderer renderer = new Renderer(true);
        long now = utc("2024-01-01 00:00:00");
        // The first list from allEvents mixes event kinds; only codes 0 to 11 are sign entries, so
        // the loop stops at the first of those.
        ArrayList<NakEvent> events = renderer.allEvents(now, now + 2 * 24 * 60 * MINUTE, true).get(0);
        NakEvent ingress = null;
        for (NakEvent e : events) {
            if (e.code < 12) {
                ingress = e;
                break;
            }
        }
        // The Moon enters Libra (sign 6) on 3 January, its longitude then 180°.
        assertEquals(6, ingress.code);
        // 180° is 6 × 30°, so at the entry into sign 6 the longitude sits on that sign's lower
        // boundary, to within 0.01°.
        assertEquals(180.0, renderer.rawLongitude(renderer.toJd(ingress.time)), 0.01);
        // Now the Moon is in Virgo and not void; it turns void at its last aspect in Virgo.
        long[] span = renderer.houseSpans(now, false);
        assertEquals(5, span[0]);
        assertEquals(1, span[1]);
        assertTrue(now < span[3] && span[3] < ingress.time);
    }

    @Test
    public void siderealNakshatra() throws Exception {
        Renderer renderer = new Renderer(true);
        long now = utc("2024-01-01 00:00:00");
        renderer.setTropical(false);
        CalcResult nak = renderer.nearestHouseBoundary(now);
        // The Moon is in Magha (10th of 28, 120° to 133°20' sidereal).
        assertEquals(9, nak.getIndex());
        assertTrue(nak.getStart() <= now && now < nak.getEnd());
        // At the end of Magha the tropical longitude is larger by the Lahiri ayanamsa, 24°11'.
        renderer.setTropical(true);
        // 400/3 is 133.333°, Magha's end (10 × 13°20'); adding 24.18° gives about 157.51°
        // tropical, checked to 0.05°.
        assertEquals(400.0 / 3.0 + 24.18, renderer.rawLongitude(renderer.toJd(nak.getEnd())), 0.05);
    }

    @Test
    public void sunriseAndSunDay() throws Exception {
        Renderer renderer = new Renderer(true);
        renderer.setApparentMode(1);
        long[] span = renderer.timestampSpan(utc("2024-06-21 12:00:00"), LONDON_LAT, LONDON_LON, 0, null);
        // 93 days after the first sunrise past the March equinox (20 March 03:06): month 3, day 3.
        assertNear(utc("2024-03-20 03:06:00"), TimestampTable.timestamps[124]);
        assertEquals(3, span[0]);
        assertEquals(3, span[1]);
        // Almanacs give London's sunrise as 04:43 BST for the upper limb; the disc's centre
        // appears about two minutes later.
        assertNear(utc("2024-06-21 03:45:00"), span[2]);
        assertNear(utc("2024-06-22 03:45:00"), span[3]);
    }
}
