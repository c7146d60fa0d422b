/*
 * Builds the table once, when the class is first loaded, by searching for each year's March
 * equinox with the Swiss Ephemeris through a Renderer's engine.
 */
package ru.ps.calc;

import swisseph.SweDate;
import swisseph.TCPlanet;

/**
 * The starts of the sun-day years that Renderer.timestampSpan counts from: the March equinoxes
 * (the Sun at 0° tropical longitude) of 1900 to 2100 in ms, ascending.
 */
public class TimestampTable {

    public static long[] timestamps = marchEquinoxes(1900, 2100);

    private static long[] marchEquinoxes(int firstYear, int lastYear) {
        // 1900 to 2100 gives 201 entries, with index 0 for 1900.
        long[] result = new long[lastYear - firstYear + 1];
        Renderer renderer = new Renderer(true);
        SweDate date = new SweDate();
        // Body 0 is the Sun, flag 2 the tropical Swiss Ephemeris.
        TCPlanet sun = new TCPlanet(renderer.engine, 0, 2, 0.0);
        for (int i = 0; i < result.length; i++) {
            // Each search starts at 1 March 0h of its year, and jd + 40 is passed as the end
            // argument.
            date.setDate(firstYear + i, 3, 1, 0.0);
            double jd = date.getJulDay();
            result[i] = renderer.toMillis(renderer.engine.getTransitET(sun, jd, false, jd + 40));
        }
        return result;
    }
}
