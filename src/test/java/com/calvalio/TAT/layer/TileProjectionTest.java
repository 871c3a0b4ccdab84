/*
 * Checks TileProjection's tile bounds and its LatLng-to-tile-pixel mapping against known web
 * Mercator values.
 */
package com.calvalio.TAT.layer;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Test;

public class TileProjectionTest {

    @Test
    public void tileBoundsAndPointsFollowMercatorTiles() {
        // zoom 1 has 2x2 tiles; tile (1, 0) is the north-east quarter of the world
        LatLngBounds bounds = new TileProjection(256f, 1, 0, 1).getBounds();
        assertEquals(0.0, bounds.southwest.latitude, 1e-4);
        assertEquals(0.0, bounds.southwest.longitude, 1e-4);
        // 85.0511 is the Mercator latitude limit, the top edge of row 0.
        assertEquals(85.0511, bounds.northeast.latitude, 1e-3);
        assertEquals(180.0, bounds.northeast.longitude, 1e-4);

        // the world's centre is the top-left corner of tile (1, 1)
        TilePoint p = new TilePoint(-1f, -1f);
        new TileProjection(256f, 1, 1, 1).toWorldPoint(new LatLng(0, 0), p);
        assertEquals(0f, p.x, 1e-3f);
        assertEquals(0f, p.y, 1e-3f);
    }
}
