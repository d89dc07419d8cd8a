// Stand-in for the Google Maps SDK (not served here): an image for the map, keeping what it was made from.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final int resourceId;
    private final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    // stand-in only: the drawable resource id, or 0 when made from a bitmap
    public int getResourceId() {
        return resourceId;
    }

    // stand-in only: the bitmap, or null when made from a resource
    public Bitmap getBitmap() {
        return bitmap;
    }
}
