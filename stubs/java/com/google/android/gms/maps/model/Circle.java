// Stand-in for the Google Maps SDK (not served here): a circle of a radius in metres drawn on the map.
package com.google.android.gms.maps.model;

/**
 * Unlike the SDK's Circle, centre, radius and colours are fixed at creation; only visibility can
 * change, and remove() just tells the host.
 */
public final class Circle {
    private final MapHost host;
    private final LatLng center;
    private final double radius;
    private final int fillColor;
    private final int strokeColor;
    private final float strokeWidth;
    private boolean visible;

    public Circle(MapHost host, CircleOptions options) {
        if (options.center == null) {
            throw new IllegalArgumentException("center must not be null.");
        }
        this.host = host;
        center = options.center;
        radius = options.radius;
        fillColor = options.fillColor;
        strokeColor = options.strokeColor;
        strokeWidth = options.strokeWidth;
        visible = options.visible;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        host.removed(this);
    }
}
