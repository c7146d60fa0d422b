// Stand-in for the planet-to-planet transit query of the Swiss Ephemeris Java API
// (TCPlanetPlanet), which is not served: the moment the longitude of one body minus that of
// another reaches an angle, for Ephemeris.findTransit, computed with swe_calc of the Swiss
// Ephemeris C library (libswe).
package astro;

public class CalendarData extends PlanetQuery {

    private final int other;

    public CalendarData(Ephemeris engine, int planet, int other, int flags, double offset) {
        super(engine, planet, flags, offset);
        this.other = other;
    }

    @Override
    double[] angle(double jd) {
        double[] first = engine.position(jd, planet, flags);
        double[] second = engine.position(jd, other, flags);
        return new double[]{Ephemeris.normalize(first[0] - second[0] - degree), first[3] - second[3]};
    }
}
