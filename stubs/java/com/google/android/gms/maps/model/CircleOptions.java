// Stand-in for the Google Maps SDK (not served here): what a new circle looks like.
package com.google.android.gms.maps.model;

/**
 * No getters such as getCenter or getRadius, nor zIndex, unlike the SDK's CircleOptions.
 */
public final class CircleOptions {
    LatLng center;
    double radius;
    int fillColor = 0x00000000;
    int strokeColor = 0xff000000;
    float strokeWidth = 10f;
    boolean visible = true;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions fillColor(int color) {
        fillColor = color;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }

    public CircleOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }
}
