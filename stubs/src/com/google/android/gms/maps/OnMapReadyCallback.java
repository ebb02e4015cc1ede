package com.google.android.gms.maps;

/**
 * Stand-in for the Maps callback that receives the map once it is ready.
 */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap map);
}
