package com.lanvevan.tracker.dto;

import android.graphics.Bitmap;

/**
 * A device's marker picture and the point of it that sits on the device's position.
 */
public class DeviceNameBitmapDto {
    private final Bitmap bitmap;
    private final float infoWindowAnchorX;
    private final float infoWindowAnchorY;

    public DeviceNameBitmapDto(Bitmap bitmap, float infoWindowAnchorX, float infoWindowAnchorY) {
        this.bitmap = bitmap;
        this.infoWindowAnchorX = infoWindowAnchorX;
        this.infoWindowAnchorY = infoWindowAnchorY;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public float getInfoWindowAnchorX() {
        return infoWindowAnchorX;
    }

    public float getInfoWindowAnchorY() {
        return infoWindowAnchorY;
    }
}
