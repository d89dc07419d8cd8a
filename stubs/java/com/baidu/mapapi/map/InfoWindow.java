// Stand-in for the Baidu map SDK (not served here): a view shown above a point of the map.
package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class InfoWindow {
    final View view;
    final LatLng position;
    final int yOffset;

    public InfoWindow(View view, LatLng position, int yOffset) {
        if (view == null || position == null) {
            throw new IllegalArgumentException("an info window needs its view and position");
        }
        this.view = view;
        this.position = position;
        this.yOffset = yOffset;
    }
}
