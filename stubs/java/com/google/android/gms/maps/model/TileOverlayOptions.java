package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' maps TileOverlayOptions: the provider of a tile overlay.
 */
public final class TileOverlayOptions {

    TileProvider tileProvider;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }
}
