// Stand-in for the exception of the Swiss Ephemeris Java API (SwissephException), which is not
// served; the calculations behind it are handed on to the Swiss Ephemeris C library (libswe).
package swisseph;

public class SwissephException extends RuntimeException {

    public SwissephException(String message) {
        super(message);
    }
}
