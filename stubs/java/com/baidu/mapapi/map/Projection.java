// Stand-in for the Baidu map SDK (not served here): screen <-> map by Web-Mercator arithmetic on the map view's size.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public final class Projection {
    private static final double TILE_SIZE = 256.0;
    private static final double MAX_LATITUDE = 85.05112877980659;

    private final double worldSize;
    private final double centerX;
    private final double centerY;
    private final int width;
    private final int height;

    /**
     * Only target and zoom are used; the Baidu SDK's projection also follows rotation and
     * overlook, which this stub ignores.
     */
    Projection(MapStatus status, int width, int height) {
        this.width = width;
        this.height = height;
        worldSize = TILE_SIZE * Math.pow(2.0, status.zoom);
        centerX = mercatorX(status.target.longitude) * worldSize;
        centerY = mercatorY(status.target.latitude) * worldSize;
    }

    private static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    private static double mercatorY(double latitude) {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
    }

    public Point toScreenLocation(LatLng location) {
        double dx = mercatorX(location.longitude) * worldSize - centerX;
        double dy = mercatorY(location.latitude) * worldSize - centerY;
        return new Point((int) Math.round(width / 2.0 + dx), (int) Math.round(height / 2.0 + dy));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = (centerX + point.x - width / 2.0) / worldSize;
        double y = Math.max(0.0, Math.min(1.0, (centerY + point.y - height / 2.0) / worldSize));
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y))));
        return new LatLng(latitude, x * 360.0 - 180.0);
    }
}
