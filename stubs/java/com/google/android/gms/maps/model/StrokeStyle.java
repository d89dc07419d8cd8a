// Stand-in for the Google Maps SDK (not served here): a stroke colour with an optional stamped texture.
package com.google.android.gms.maps.model;

public final class StrokeStyle {
    private final int color;
    private final TextureStyle stamp;

    private StrokeStyle(int color, TextureStyle stamp) {
        this.color = color;
        this.stamp = stamp;
    }

    public static Builder colorBuilder(int color) {
        return new Builder(color);
    }

    // stand-in only: the stroke colour
    public int getColor() {
        return color;
    }

    public TextureStyle getStamp() {
        return stamp;
    }

    public static final class Builder {
        private final int color;
        private TextureStyle stamp;

        Builder(int color) {
            this.color = color;
        }

        public Builder stamp(TextureStyle stamp) {
            this.stamp = stamp;
            return this;
        }

        public StrokeStyle build() {
            return new StrokeStyle(color, stamp);
        }
    }
}
