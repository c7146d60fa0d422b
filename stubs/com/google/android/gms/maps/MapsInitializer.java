// Stand-in for Google Maps' MapsInitializer: there is no maps service to load, so it succeeds.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public static synchronized int initialize(Context context) {
        return 0;
    }
}
