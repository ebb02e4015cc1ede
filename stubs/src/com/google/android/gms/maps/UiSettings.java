package com.google.android.gms.maps;

/**
 * Stand-in for the map's gesture settings; nothing is drawn, so nothing to apply.
 */
public class UiSettings {

    public void setScrollGesturesEnabled(boolean enabled) {
    }
}
