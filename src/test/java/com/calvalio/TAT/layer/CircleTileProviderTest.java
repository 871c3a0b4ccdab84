/*
 * Checks that CircleTileProvider draws placemarks as filled circles at their web Mercator pixel,
 * letting a circle spill into the neighbouring tile. It also checks that NO_TILE is returned for
 * empty tiles and at zoom 15. carsAt builds one layer of red-filled cars at latitude 45.5, and
 * updateLayers is called before any getTile. The whole check repeats at densities 1 and 2 because
 * the tile size scales with density.
 */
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
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CircleTileProviderTest {
    /**
     * Each car gets only a position and an annotation whose fill is red; all cars go into a single
     * layer.
     */
    private static List<MapLayer> carsAt(double... longitudes) {
        MapLayerPlacemark[] cars = new MapLayerPlacemark[longitudes.length];
        for (int i = 0; i < cars.length; i++) {
            cars[i] = new MapLayerPlacemark();
            cars[i].setPosition(new LatLng(45.5, longitudes[i]));
            cars[i].setAnnotationInfo(new MapLayerAnnotationInfo(null, null, 0, "Car", Color.RED, Color.WHITE, 0.5, Color.BLUE, 0, 0, null));
        }
        return Arrays.asList(new MapLayer(7, "Cars", "car2go", cars, 60, 15, 10, 0, Color.RED, null, null));
    }

    private static Bitmap decode(Tile tile) {
        return BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
    }

    @Test
    public void circlesAreDrawnWhereThePlacemarksFallAndOverTileEdgesBelowZoom15() {
        double sin = Math.sin(Math.toRadians(45.5));
        for (float density : new float[]{1, 2}) {
            // the web Mercator pixel of (45.5, -73.6) at zoom 14, in tile x, y
            int size = (int) (256 * density);
            // At zoom 14 the world is 16 384 tiles wide, so at density 2 it spans 512 * 16 384
            // pixels; longitude maps linearly onto px.
            double world = size * (1 << 14), px = (180 - 73.6) / 360 * world;
            double py = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
            // x and y are the tile holding the car, and cx and cy its rounded pixel inside that
            // tile.
            int x = (int) px / size, y = (int) py / size, cx = (int) Math.round(px) - x * size, cy = (int) Math.round(py) - y * size;
            CircleTileProvider provider = new CircleTileProvider(density);
            // a second car one pixel into tile x + 2
            assertTrue(provider.updateLayers(carsAt(-73.6, ((x + 2) * size + 1) / world * 360 - 180)));

            Bitmap bitmap = decode(provider.getTile(x, y, 14));
            assertEquals(Color.RED, bitmap.getPixel(cx, cy));
            // Half a tile to the right of the first car is transparent, which shows the circles
            // have a bounded radius.
            assertEquals(0, Color.alpha(bitmap.getPixel((cx + size / 2) % size, cy)));
            assertEquals(Color.RED, decode(provider.getTile(x + 1, y, 14)).getPixel(size - 1, cy));
            // Nothing falls near tile x - 1, so the provider returns the NO_TILE constant itself
            // rather than an empty bitmap.
            assertSame(TileProvider.NO_TILE, provider.getTile(x - 1, y, 14));
            // The same point's tile at zoom 15 gets no circles at all.
            assertSame(TileProvider.NO_TILE, provider.getTile((int) (2 * px / size), (int) (2 * py / size), 15));
        }
    }
}
