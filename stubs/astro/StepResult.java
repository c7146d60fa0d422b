// Stand-in for the out-parameter holder of the Swiss Ephemeris Java API (DblObj), which is not
// served; Ephemeris fills it from the Swiss Ephemeris C library (libswe).
package astro;

public class StepResult {

    public double value;
}
