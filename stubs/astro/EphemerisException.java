// Stand-in for the exception of the Swiss Ephemeris Java API (SwissephException), which is not
// served; the calculations behind it are handed on to the Swiss Ephemeris C library (libswe).
package astro;

public class EphemerisException extends RuntimeException {

    public EphemerisException(String message) {
        super(message);
    }
}
