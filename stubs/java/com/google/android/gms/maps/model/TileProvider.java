package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' maps TileProvider: gives the image of one map tile.
 */
public interface TileProvider {

    Tile getTile(int x, int y, int zoom);
}
