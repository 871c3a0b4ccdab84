package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * Stand-in for Google Play services' maps TileOverlay: a layer of tiles from a provider, made by
 * GoogleMap.addTileOverlay. The stand-in map draws no tiles, so it keeps no tile cache.
 */
public final class TileOverlay {

    private final GoogleMap map;
    private final TileProvider tileProvider;
    private boolean visible = true;

    /** Called by GoogleMap.addTileOverlay. */
    public TileOverlay(GoogleMap map, TileOverlayOptions options) {
        this.map = map;
        tileProvider = options.tileProvider;
    }

    public void remove() {
        map.remove(this);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Nothing is cached: the stand-in map asks for no tiles. */
    public void clearTileCache() {
    }
}
