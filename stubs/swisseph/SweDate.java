// Stand-in for the date class of the Swiss Ephemeris Java API (SweDate), which is not served:
// Julian days, delta-T and dates are handed on to swe_julday, swe_deltat and swe_jdet_to_utc of
// the Swiss Ephemeris C library (libswe).
package swisseph;

public class SweDate {

    private double julDay;

    /**
     * Leaves the Julian day at 0, while the Java API's no-argument constructor takes the current
     * date and time.
     */
    public SweDate() {
    }

    public SweDate(double julDay) {
        this.julDay = julDay;
    }

    /**
     * Gregorian date, month 1-12, hour of the day in UT.
     */
    public void setDate(int year, int month, int day, double hour) {
        synchronized (SwissEph.class) {
            julDay = SwissEph.SWE.swe_julday(year, month, day, hour, 1);
        }
    }

    public double getJulDay() {
        return julDay;
    }

    public double getDeltaT() {
        return getDeltaT(julDay);
    }

    /**
     * TT minus UT in days for a Julian day in UT.
     */
    public static double getDeltaT(double julDay) {
        synchronized (SwissEph.class) {
            return SwissEph.SWE.swe_deltat(julDay);
        }
    }

    /**
     * The UTC date of a Julian day in TT.
     */
    public SDate getUTCfromJDET(double jdEt, boolean gregorian) {
        int[] year = new int[1], month = new int[1], day = new int[1], hour = new int[1], minute = new int[1];
        double[] second = new double[1];
        synchronized (SwissEph.class) {
            SwissEph.SWE.swe_jdet_to_utc(jdEt, gregorian ? 1 : 0, year, month, day, hour, minute, second);
        }
        SDate date = new SDate();
        date.year = year[0];
        date.month = month[0];
        date.day = day[0];
        date.hour = hour[0];
        date.minute = minute[0];
        date.second = second[0];
        return date;
    }
}
