/*
 * Declares native methods backed by the swisseph library, which is loaded once at class
 * initialization; irisechain returns its rises in a JNIBridgeRiseChainResult.
 */
package ru.ps.moonday;

public class JNIMoonDay {

    static
    {
        // Must succeed before any native method here runs; if the library cannot be found, class
        // initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("swisseph");
    }

    public native void isweSetEphePath(String path);

    public native int iswe(int body, int flags, int julianDay, double time);
    public native JNIBridgeRiseChainResult irisechain(int body, int flags, long moondayEveningStart, long moondayEveningEnd, double latitude, double longitude);

    public native int iSquare(int x);
}
