// Stand-in for Google Maps' MarkerOptions: the position, texts and icon of a marker to add.
package com.google.android.gms.maps.model;

/**
 * Holds only position, texts and icon, with no getters; Google Maps' MarkerOptions has many more
 * settings and getters.
 */
public final class MarkerOptions {
    LatLng position;
    String title, snippet;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng latLng) {
        position = latLng;
        return this;
    }

    public MarkerOptions title(String text) {
        title = text;
        return this;
    }

    public MarkerOptions snippet(String text) {
        snippet = text;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor descriptor) {
        icon = descriptor;
        return this;
    }
}
