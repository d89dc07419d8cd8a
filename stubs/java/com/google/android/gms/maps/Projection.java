// Stand-in for the Google Maps SDK (not served here): screen <-> map by Web-Mercator arithmetic on a fixed 1080x1920 px view.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Only the camera's target and zoom are used, so tilt and bearing change nothing here, while the
 * SDK's projection follows the whole camera and the real view size.
 */
public final class Projection {
    static final int VIEW_WIDTH = 1080;
    static final int VIEW_HEIGHT = 1920;
    static final double TILE_SIZE = 256.0;
    static final double MAX_LATITUDE = 85.05112877980659;

    private final double worldSize;
    private final double centerX;
    private final double centerY;

    Projection(CameraPosition camera) {
        worldSize = TILE_SIZE * Math.pow(2.0, camera.zoom);
        centerX = mercatorX(camera.target.longitude) * worldSize;
        centerY = mercatorY(camera.target.latitude) * worldSize;
    }

    // x of a longitude as a fraction of the world width, 0 at 180 W
    static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    // y of a latitude as a fraction of the world height, 0 at the top
    static double mercatorY(double latitude) {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
    }

    static double latitudeOf(double mercatorY) {
        double y = Math.max(0.0, Math.min(1.0, mercatorY));
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y))));
    }

    public Point toScreenLocation(LatLng location) {
        double dx = mercatorX(location.longitude) * worldSize - centerX;
        if (dx > worldSize / 2) {
            dx -= worldSize;
        } else if (dx < -worldSize / 2) {
            dx += worldSize;
        }
        double dy = mercatorY(location.latitude) * worldSize - centerY;
        return new Point((int) Math.round(VIEW_WIDTH / 2.0 + dx), (int) Math.round(VIEW_HEIGHT / 2.0 + dy));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = centerX + point.x - VIEW_WIDTH / 2.0;
        double y = centerY + point.y - VIEW_HEIGHT / 2.0;
        return new LatLng(latitudeOf(y / worldSize), x / worldSize * 360.0 - 180.0);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(VIEW_WIDTH, 0));
        LatLng nearLeft = fromScreenLocation(new Point(0, VIEW_HEIGHT));
        LatLng nearRight = fromScreenLocation(new Point(VIEW_WIDTH, VIEW_HEIGHT));
        LatLngBounds bounds;
        if (VIEW_WIDTH >= worldSize) {
            // The whole width of the world is in view.
            bounds = new LatLngBounds(new LatLng(nearLeft.latitude, -180.0), new LatLng(farRight.latitude, 179.999999));
        } else {
            bounds = new LatLngBounds(nearLeft, farRight);
        }
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }
}
