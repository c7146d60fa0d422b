// Stand-in for Google Maps' GoogleMapOptions: holds the options set on it.
package com.google.android.gms.maps;

public final class GoogleMapOptions {
    /**
     * Nothing reads these options here; the real ones configure the map built from them.
     */
    private int mapType = GoogleMap.MAP_TYPE_NORMAL;
    private boolean compass = true, rotateGestures = true, tiltGestures = true;

    public GoogleMapOptions mapType(int type) {
        mapType = type;
        return this;
    }

    public GoogleMapOptions compassEnabled(boolean enabled) {
        compass = enabled;
        return this;
    }

    public GoogleMapOptions rotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
        return this;
    }

    public GoogleMapOptions tiltGesturesEnabled(boolean enabled) {
        tiltGestures = enabled;
        return this;
    }
}
