// Stand-in for Google Maps' BitmapDescriptor: a marker image, here only the hue of the default one.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
