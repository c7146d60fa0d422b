// Stand-in for the main class of the Swiss Ephemeris Java API (SwissEph), which is not served:
// the work is handed on to Debian's Swiss Ephemeris C library (libswe.so) through JNA. Julian
// days are TT except where a method says UT. Calls into the C library hold the SwissEph.class
// lock, since the C library keeps global state. Without ephemeris files in the path the C
// library falls back to its built-in Moshier ephemeris.
package swisseph;

import com.sun.jna.Library;
import com.sun.jna.Native;

public class SwissEph {

    interface Swe extends Library {
        void swe_set_ephe_path(String path);

        void swe_set_sid_mode(int sidMode, double t0, double ayanT0);

        int swe_calc(double tjd, int ipl, int iflag, double[] xx, byte[] serr);

        int swe_rise_trans(double tjdUt, int ipl, String starname, int epheflag, int rsmi, double[] geopos,
                           double atpress, double attemp, double[] tret, byte[] serr);

        int swe_sol_eclipse_when_glob(double tjdStart, int ifl, int ifltype, double[] tret, int backward, byte[] serr);

        int swe_lun_eclipse_when(double tjdStart, int ifl, int ifltype, double[] tret, int backward, byte[] serr);

        double swe_julday(int year, int month, int day, double hour, int gregflag);

        double swe_deltat(double tjd);

        void swe_jdet_to_utc(double tjdEt, int gregflag, int[] year, int[] month, int[] day, int[] hour, int[] min,
                             double[] sec);
    }

    static final Swe SWE = Native.load("swe", Swe.class);

    /**
     * The Java API's transit-longitude bit; in the C library the same bit is SEFLG_ICRS.
     */
    private static final int TRANSIT_LONGITUDE = 0x20000;
    private static final int SEFLG_SPEED = 0x100;

    public SwissEph() {
        this(null);
    }

    public SwissEph(String path) {
        synchronized (SwissEph.class) {
            SWE.swe_set_ephe_path(path);
        }
    }

    public void swe_set_sid_mode(int mode, double t0, double ayanT0) {
        synchronized (SwissEph.class) {
            SWE.swe_set_sid_mode(mode, t0, ayanT0);
        }
    }

    public int swe_calc(double jd, int ipl, int iflag, double[] xx, StringBuffer serr) {
        byte[] err = new byte[256];
        int rc;
        synchronized (SwissEph.class) {
            // The transit-longitude bit is cleared before the call, so the C library never reads
            // it as SEFLG_ICRS and the bit has no effect here.
            rc = SWE.swe_calc(jd, ipl, iflag & ~TRANSIT_LONGITUDE, xx, err);
        }
        report(err, serr);
        return rc;
    }

    /**
     * tret gets the UT of the event, 0 when there is none.
     */
    public int swe_rise_trans(double tjdUt, int ipl, StringBuffer star, int epheflag, int rsmi, double[] geopos,
                               double press, double temp, DblObj tret, StringBuffer serr) {
        double[] t = new double[1];
        byte[] err = new byte[256];
        int rc;
        synchronized (SwissEph.class) {
            rc = SWE.swe_rise_trans(tjdUt, ipl, star == null ? null : star.toString(), epheflag & ~TRANSIT_LONGITUDE,
                    rsmi, geopos, press, temp, t, err);
        }
        tret.val = t[0];
        report(err, serr);
        return rc;
    }

    /**
     * tret[0] gets the UT of the greatest eclipse.
     */
    public int swe_sol_eclipse_when_glob(double tjdStart, int ifl, int type, double[] tret, int backward, StringBuffer serr) {
        byte[] err = new byte[256];
        int rc;
        synchronized (SwissEph.class) {
            rc = SWE.swe_sol_eclipse_when_glob(tjdStart, ifl & ~TRANSIT_LONGITUDE, type, tret, backward, err);
        }
        report(err, serr);
        return rc;
    }

    /**
     * tret[0] gets the UT of the greatest eclipse.
     */
    public int swe_lun_eclipse_when(double tjdStart, int ifl, int type, double[] tret, int backward, StringBuffer serr) {
        byte[] err = new byte[256];
        int rc;
        synchronized (SwissEph.class) {
            rc = SWE.swe_lun_eclipse_when(tjdStart, ifl & ~TRANSIT_LONGITUDE, type, tret, backward, err);
        }
        report(err, serr);
        return rc;
    }

    /**
     * The first moment after jdStart (before it when backwards) at which the query's angle
     * reaches its value; the angle must grow steadily (a moving Moon). Throws
     * SwissephException when that moment lies beyond jdLimit.
     */
    public double getTransitET(TCPlanet query, double jdStart, boolean backwards, double jdLimit) {
        double[] angle = query.angle(jdStart);
        double todo = backwards ? -angle[0] : 360.0 - angle[0];
        if (todo == 0) {
            todo = -360.0;
        }
        // Newton steps from a guess at the mean speed; each step stays on the same crossing,
        // since the guess is off by far less than half a turn.
        double jd = jdStart + todo / angle[1];
        for (int i = 0; i < 20; i++) {
            angle = query.angle(jd);
            double off = angle[0] > 180.0 ? angle[0] - 360.0 : angle[0];
            jd -= off / angle[1];
            if (Math.abs(off) < 1e-7) {
                break;
            }
        }
        if (backwards ? jd < jdLimit : jd > jdLimit) {
            throw new SwissephException("no transit between " + jdStart + " and " + jdLimit);
        }
        return jd;
    }

    /**
     * {longitude, latitude, distance, their speeds} of a body at jd (TT).
     */
    double[] position(double jd, int planet, int flags) {
        double[] xx = new double[6];
        byte[] err = new byte[256];
        synchronized (SwissEph.class) {
            if (SWE.swe_calc(jd, planet, (flags & ~TRANSIT_LONGITUDE) | SEFLG_SPEED, xx, err) < 0) {
                throw new SwissephException(Native.toString(err));
            }
        }
        return xx;
    }

    static double normalize(double degrees) {
        double d = degrees % 360.0;
        if (d < 0) {
            d += 360.0;
        }
        return d >= 360.0 ? 0 : d;
    }

    private static void report(byte[] err, StringBuffer serr) {
        if (serr != null) {
            serr.setLength(0);
            serr.append(Native.toString(err));
        }
    }
}
