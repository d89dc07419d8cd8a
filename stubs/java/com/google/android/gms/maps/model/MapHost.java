// Stand-in for the Google Maps SDK (not served here): how a drawn shape reaches the map that holds it (stand-in plumbing).
package com.google.android.gms.maps.model;

public interface MapHost {
    void removed(Object shape);

    void checkIcon(BitmapDescriptor icon);

    void showInfoWindow(Marker marker);

    void closeInfoWindow(Marker marker, boolean notifyListener);

    boolean isInfoWindowShown(Marker marker);
}
