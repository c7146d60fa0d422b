// Stand-in for the planet transit query of the Swiss Ephemeris Java API (TCPlanet), which is not
// served: the moment a body's longitude reaches a degree, for Ephemeris.findTransit, computed
// with swe_calc of the Swiss Ephemeris C library (libswe).
package astro;

public class PlanetQuery {

    final Ephemeris engine;
    final int planet;
    final int flags;
    final double degree;

    public PlanetQuery(Ephemeris engine, int planet, int flags, double degree) {
        this.engine = engine;
        this.planet = planet;
        this.flags = flags;
        this.degree = degree;
    }

    /**
     * {angle past the wanted value in [0, 360), its speed in degrees a day} at jd (TT).
     */
    double[] angle(double jd) {
        double[] xx = engine.position(jd, planet, flags);
        return new double[]{Ephemeris.normalize(xx[0] - degree), xx[3]};
    }
}
