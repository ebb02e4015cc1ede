package com.google.android.gms.maps.model;

/**
 * Stand-in for the Maps marker image factory.
 */
public class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resId) {
        return new BitmapDescriptor();
    }
}
