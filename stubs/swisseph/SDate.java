// Stand-in for the calendar date of the Swiss Ephemeris Java API (SDate), which is not served;
// SweDate.getUTCfromJDET fills it from swe_jdet_to_utc of the Swiss Ephemeris C library (libswe).
package swisseph;

public class SDate {

    public int year;
    public int month;
    public int day;
    public int hour;
    public int minute;
    public double second;
}
