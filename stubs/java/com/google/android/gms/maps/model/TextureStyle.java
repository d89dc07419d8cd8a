// Stand-in for the Google Maps SDK (not served here): an image stamped along a stroke.
package com.google.android.gms.maps.model;

public final class TextureStyle {
    private final BitmapDescriptor image;

    private TextureStyle(BitmapDescriptor image) {
        this.image = image;
    }

    public static Builder newBuilder(BitmapDescriptor image) {
        return new Builder(image);
    }

    public BitmapDescriptor getStamp() {
        return image;
    }

    public static final class Builder {
        private final BitmapDescriptor image;

        Builder(BitmapDescriptor image) {
            this.image = image;
        }

        public TextureStyle build() {
            return new TextureStyle(image);
        }
    }
}
