// Stand-in for the calendar date of the Swiss Ephemeris Java API (SDate), which is not served;
// NewsDisplayer.toDate fills it from swe_jdet_to_utc of the Swiss Ephemeris C library (libswe).
package astro;

public class SettingsStore {

    public int year;
    public int month;
    public int day;
    public int hour;
    public int minute;
    public double second;
}
