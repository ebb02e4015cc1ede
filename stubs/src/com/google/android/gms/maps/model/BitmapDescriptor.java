package com.google.android.gms.maps.model;

/**
 * Stand-in for a marker image; nothing is drawn, so it carries nothing.
 */
public class BitmapDescriptor {
}
