/*
 * Checks that MapTileProvider, built at density 2 so its tiles are 512 pixels wide, draws a place
 * from the core's data as a dot in main_color at its Mercator pixel. It also checks that a tile
 * with no place gives NO_TILE. The expected pixel is computed here with the same web Mercator
 * formula.
 */
package com.calvalio.TAT.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.ContextCompat;

import com.calvalio.TAT.R;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The map tiles of the places the core renders (its data set has the stop "Central Station" at
 * 45.5, -73.57).
 */
@RunWith(RobolectricTestRunner.class)
public class MapTileProviderTest {

    @Test
    public void theCoresPlacesAreDrawnAsDotsInTheirTile() {
        Context context = RuntimeEnvironment.getApplication();
        MapTileProvider provider = new MapTileProvider(context, 2f);
        int zoom = 16;
        // The world's width in pixels at zoom 16 with 512-pixel tiles: 512 * 65 536.
        double size = 512 * Math.pow(2, zoom);
        double sin = Math.sin(Math.toRadians(45.5));
        double px = (-73.57 + 180) / 360 * size, py = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
        // Tile column and row of the place; the rounded remainder gives its pixel within the tile.
        int x = (int) (px / 512), y = (int) (py / 512);

        Tile tile = provider.getTile(x, y, zoom);
        assertEquals(512, tile.width);
        Bitmap bitmap = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
        assertEquals(ContextCompat.getColor(context, R.color.main_color),
                bitmap.getPixel((int) Math.round(px - x * 512), (int) Math.round(py - y * 512)));

        // the tile west of it holds no place
        assertSame(TileProvider.NO_TILE, provider.getTile(x - 1, y, zoom));
    }
}
