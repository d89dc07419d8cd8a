// Stand-in for the Baidu map SDK (not served here): an image for the map, keeping the resource it was made from.
package com.baidu.mapapi.map;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    // stand-in only: the drawable resource id
    public int getResourceId() {
        return resourceId;
    }
}
