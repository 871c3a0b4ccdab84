package com.calvalio.TAT.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.calvalio.TAT.model.cpp.MapLayer;
import com.calvalio.TAT.model.cpp.MapLayerAnnotationInfo;
import com.calvalio.TAT.model.cpp.MapLayerPlacemark;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The circles drawn under shared vehicles below zoom 15, as PNG tiles from BitmapTileProvider.getTile.
 */
@RunWith(RobolectricTestRunner.class)
public class CircleTileProviderTest {

    private static final LatLng CAR = new LatLng(45.5, -73.6);

    private static MapLayer layerWith(LatLng position) {
        MapLayerPlacemark placemark = new MapLayerPlacemark();
        placemark.setId("car");
        placemark.setPosition(position);
        placemark.setAnnotationInfo(new MapLayerAnnotationInfo(null, null, 0, "Car", Color.RED, Color.WHITE, 0.5, Color.BLUE, 0, 0, null));
        return new MapLayer(7, "Cars", "car2go", new MapLayerPlacemark[]{placemark}, 60, 15, 10, 0, Color.RED, null, null);
    }

    /** The world pixel of a place at the zoom, 256 dp tiles at the density (web Mercator). */
    private static double[] worldPixel(LatLng p, int zoom, float density) {
        double size = 256 * density * Math.pow(2, zoom);
        double sin = Math.sin(Math.toRadians(p.latitude));
        return new double[]{(p.longitude + 180) / 360 * size, (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size};
    }

    private static Bitmap decode(Tile tile) {
        return BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
    }

    @Test
    public void aCircleIsDrawnWhereThePlacemarkFallsInItsTile() {
        for (float density : new float[]{1f, 2f}) {
            CircleTileProvider provider = new CircleTileProvider(density);
            assertTrue(provider.updateLayers(Arrays.asList(layerWith(CAR))));
            int tileSize = (int) (256 * density);
            double[] px = worldPixel(CAR, 14, density);
            int x = (int) (px[0] / tileSize), y = (int) (px[1] / tileSize);

            Tile tile = provider.getTile(x, y, 14);
            assertEquals(tileSize, tile.width);
            assertEquals(tileSize, tile.height);
            Bitmap bitmap = decode(tile);
            assertEquals(tileSize, bitmap.getWidth());
            int cx = (int) Math.round(px[0] - x * tileSize), cy = (int) Math.round(px[1] - y * tileSize);
            // the inner circle has the placemark's colour, the tile away from it stays clear
            assertEquals(Color.RED, bitmap.getPixel(cx, cy));
            assertEquals(0, Color.alpha(bitmap.getPixel((cx + tileSize / 2) % tileSize, (cy + tileSize / 2) % tileSize)));

            // nothing to draw: a tile elsewhere, and the same tile from zoom 15 on
            assertSame(TileProvider.NO_TILE, provider.getTile(x + 2, y, 14));
            px = worldPixel(CAR, 15, density);
            assertSame(TileProvider.NO_TILE, provider.getTile((int) (px[0] / tileSize), (int) (px[1] / tileSize), 15));
        }
    }

    @Test
    public void aCircleOverATileEdgeIsDrawnInTheNextTileToo() {
        CircleTileProvider provider = new CircleTileProvider(1f);
        // one pixel east of the west edge of a zoom 14 tile, looked at from the tile west of it
        double[] px = worldPixel(CAR, 14, 1f);
        int x = (int) (px[0] / 256), y = (int) (px[1] / 256);
        double lng = (x * 256 + 1) / (256 * Math.pow(2, 14)) * 360 - 180;
        provider.updateLayers(Arrays.asList(layerWith(new LatLng(CAR.latitude, lng))));
        Bitmap west = decode(provider.getTile(x - 1, y, 14));
        assertEquals(Color.RED, west.getPixel(255, (int) Math.round(px[1] - y * 256)));

        // the same layers again need no new tiles; a changed set does
        MapLayer same = layerWith(CAR);
        provider.updateLayers(Arrays.asList(same));
        assertEquals(false, provider.updateLayers(Arrays.asList(layerWith(CAR))));
        assertTrue(provider.updateLayers(Arrays.asList(same, new MapLayer("evo", "Evo"))));
    }
}
