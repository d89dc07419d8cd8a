// Stand-in for the Baidu map SDK (not served here): a marker on the map; setters change it in place.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {
    private LatLng position;
    private BitmapDescriptor icon;
    private float anchorX = 0.5f;
    private float anchorY = 1f;

    Marker(BaiduMap map, LatLng position, BitmapDescriptor icon) {
        super(map);
        map.checkIcon(icon);
        this.position = position;
        this.icon = icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("marker's position can not be null");
        }
        this.position = position;
    }

    public void setIcon(BitmapDescriptor icon) {
        if (icon == null) {
            throw new IllegalArgumentException("marker's icon can not be null");
        }
        map.checkIcon(icon);
        this.icon = icon;
    }

    /**
     * Only stored here, since this stub draws nothing, while the Baidu SDK moves the drawn icon by
     * this anchor.
     */
    public void setAnchor(float anchorX, float anchorY) {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
    }
}
