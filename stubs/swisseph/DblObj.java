// Stand-in for the out-parameter holder of the Swiss Ephemeris Java API (DblObj), which is not
// served; SwissEph fills it from the Swiss Ephemeris C library (libswe).
package swisseph;

public class DblObj {

    public double val;
}
