// Stand-in for the Google Maps SDK (not served here): makes camera changes; bounds are fitted into the fixed 1080x1920 px view.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate(c -> new CameraPosition(c.target, c.zoom + 1f, c.tilt, c.bearing));
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate(c -> new CameraPosition(c.target, c.zoom - 1f, c.tilt, c.bearing));
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(c -> new CameraPosition(latLng, c.zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(c -> new CameraPosition(latLng, zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(c -> {
            double west = bounds.southwest.longitude;
            double east = bounds.northeast.longitude;
            if (east < west) {
                east += 360.0;
            }
            double top = Projection.mercatorY(bounds.northeast.latitude);
            double bottom = Projection.mercatorY(bounds.southwest.latitude);
            double spanX = (east - west) / 360.0;
            double spanY = bottom - top;
            // The stub's fixed view size is used, not the map's laid-out size as in the real SDK.
            double width = Math.max(1, Projection.VIEW_WIDTH - 2 * padding);
            double height = Math.max(1, Projection.VIEW_HEIGHT - 2 * padding);
            double zoom = GoogleMap.MAX_ZOOM;
            if (spanX > 0) {
                zoom = Math.min(zoom, Math.log(width / (Projection.TILE_SIZE * spanX)) / Math.log(2));
            }
            if (spanY > 0) {
                zoom = Math.min(zoom, Math.log(height / (Projection.TILE_SIZE * spanY)) / Math.log(2));
            }
            LatLng center = new LatLng(Projection.latitudeOf((top + bottom) / 2.0), west + (east - west) / 2.0);
            return new CameraPosition(center, (float) zoom, 0f, 0f);
        });
    }
}
