// Stand-in for the Google Maps SDK (not served here): a stroke style over a stretch of a polyline.
package com.google.android.gms.maps.model;

public final class StyleSpan {
    private final StrokeStyle style;

    public StyleSpan(StrokeStyle style) {
        this.style = style;
    }

    public StrokeStyle getStyle() {
        return style;
    }
}
