package com.google.android.gms.maps.model;

/**
 * Stand-in for the map camera's position: where it looks and its zoom.
 */
public class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
