package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' maps TileProvider: gives the image of one map tile.
 */
public interface TileProvider {

    /** The answer for a tile with nothing to draw. */
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
