// Stand-in for the planet-to-planet transit query of the Swiss Ephemeris Java API
// (TCPlanetPlanet), which is not served: the moment the longitude of one body minus that of
// another reaches an angle, for SwissEph.getTransitET, computed with swe_calc of the Swiss
// Ephemeris C library (libswe).
package swisseph;

public class TCPlanetPlanet extends TCPlanet {

    private final int other;

    public TCPlanetPlanet(SwissEph engine, int planet, int other, int flags, double offset) {
        super(engine, planet, flags, offset);
        this.other = other;
    }

    @Override
    double[] angle(double jd) {
        double[] first = engine.position(jd, planet, flags);
        double[] second = engine.position(jd, other, flags);
        return new double[]{SwissEph.normalize(first[0] - second[0] - degree), first[3] - second[3]};
    }
}
