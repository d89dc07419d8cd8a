// Stand-in for the Google Maps SDK (not served here): a layer of tiles over the base map.
package com.google.android.gms.maps.model;

public final class TileOverlay {
    private final MapHost host;
    private final TileProvider tileProvider;
    private boolean visible;

    public TileOverlay(MapHost host, TileOverlayOptions options) {
        if (options.tileProvider == null) {
            throw new IllegalArgumentException("tileProvider must not be null.");
        }
        this.host = host;
        tileProvider = options.tileProvider;
        visible = options.visible;
    }

    // stand-in only: the provider the overlay was made with
    public TileProvider getTileProvider() {
        return tileProvider;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        host.removed(this);
    }
}
