// Stand-in for Google Maps' Marker: a marker on a GoogleMap, made from its MarkerOptions.
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;
    private final String title, snippet;
    private final BitmapDescriptor icon;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
    }

    /**
     * Only stores the position, while Google Maps moves the shown marker.
     */
    public void setPosition(LatLng latLng) {
        position = latLng;
    }
}
