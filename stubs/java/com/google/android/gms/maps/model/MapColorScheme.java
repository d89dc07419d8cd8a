// Stand-in for the Google Maps SDK (not served here): the map's light, dark or system colour scheme.
package com.google.android.gms.maps.model;

public final class MapColorScheme {
    public static final int LIGHT = 0;
    public static final int DARK = 1;
    public static final int FOLLOW_SYSTEM = 2;

    private MapColorScheme() {
    }
}
