// Stand-in for the Google Maps SDK (not served here): a line drawn on the map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the SDK's Polyline, the points, spans, colour and width are fixed at creation, and there
 * is no visibility.
 */
public final class Polyline {
    private final MapHost host;
    private final List<LatLng> points;
    private final List<StyleSpan> spans;
    private final int color;
    private final float width;

    public Polyline(MapHost host, PolylineOptions options) {
        this.host = host;
        points = new ArrayList<>(options.points);
        spans = new ArrayList<>(options.spans);
        color = options.color;
        width = options.width;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public List<StyleSpan> getSpans() {
        return new ArrayList<>(spans);
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public void remove() {
        host.removed(this);
    }
}
