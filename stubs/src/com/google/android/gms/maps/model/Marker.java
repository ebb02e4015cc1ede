package com.google.android.gms.maps.model;

/**
 * Stand-in for a marker on the map: title, snippet and position as given; icons are not drawn.
 */
public class Marker {

    private final String title;
    private final String snippet;
    private final LatLng position;

    public Marker(MarkerOptions options) {
        title = options.title;
        snippet = options.snippet;
        position = options.position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor icon) {
    }
}
