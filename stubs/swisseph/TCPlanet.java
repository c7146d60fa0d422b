// Stand-in for the planet transit query of the Swiss Ephemeris Java API (TCPlanet), which is not
// served: the moment a body's longitude reaches a degree, for SwissEph.getTransitET, computed
// with swe_calc of the Swiss Ephemeris C library (libswe).
package swisseph;

public class TCPlanet {

    final SwissEph engine;
    final int planet;
    final int flags;
    final double degree;

    public TCPlanet(SwissEph engine, int planet, int flags, double degree) {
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
        // Always reads the first position value and its speed, whatever transit type the flags
        // name, unlike the library's TCPlanet, which can follow latitude, distance or speed.
        return new double[]{SwissEph.normalize(xx[0] - degree), xx[3]};
    }
}
