/*
 * Paints the placemarks of the current layers as circle dots onto map tile bitmaps below zoom 15.
 * Each placemark inside slightly enlarged tile bounds is projected to tile pixels and drawn as a
 * border circle under a smaller fill circle. updateLayers swaps in the layer list and reports
 * whether its membership changed, so the owner knows when cached tiles are stale.
 */
package com.calvalio.TAT.layer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.calvalio.TAT.model.cpp.MapLayer;
import com.calvalio.TAT.model.cpp.MapLayerPlacemark;

import java.util.ArrayList;
import java.util.List;

public class CircleTileProvider extends BitmapTileProvider
{
	/**
	 * updateLayers replaces this with the caller's list itself, not a copy, so renderBitmap reads
	 * whatever that list holds at render time.
	 */
	private List<MapLayer> layers = new ArrayList();

	public CircleTileProvider(float density)
	{
		super(density);
	}

	/**
	 * Returns true when the sizes differ or a new layer is not found by equals in the old list;
	 * the new list is stored either way. Example: old [A, B] with new [B, A] gives false, while
	 * new [A, C] gives true.
	 */
	public boolean updateLayers(List<MapLayer> newLayers)
	{
		boolean ret = false;
		if (this.layers.size() != newLayers.size()) ret = true;
		else
		{
			for (MapLayer layer : newLayers)
			{
				if (!this.layers.contains(layer))
				{
					ret = true;
					break;
				}
			}
		}
		this.layers = newLayers;
		return ret;
	}

	@Override
	public Bitmap renderBitmap(int tileSize, int zoom, TileProjection projection)
	{
		Bitmap bitmap = null;
		Canvas canvas = null;
		// At zoom 15 and above, or with no layers, no bitmap is made and null is returned.
		if ((zoom < 15.0F) && (this.layers.size() > 0))
		{
			Paint paint = new Paint(5);

			// Grow the tile bounds slightly so circles crossing the tile edge are drawn too
			LatLngBounds tilebounds = projection.getBounds();
			LatLng newSW = new LatLng(tilebounds.southwest.latitude - 0.001D, tilebounds.southwest.longitude - 0.001D);
			tilebounds = tilebounds.including(newSW);
			LatLng newNE = new LatLng(tilebounds.northeast.latitude + 0.001D, tilebounds.northeast.longitude + 0.001D);
			tilebounds = tilebounds.including(newNE);

			TilePoint coord = new TilePoint(0.0F, 0.0F);TilePoint coord50M = new TilePoint(0.0F, 0.0F);
			// Both radii start at -1 and are set once per tile from the first placemark. The pixel
			// gap to a point a fixed latitude step north of it is the outer radius, and 80% of
			// that is the inner one. Example: a 10 px gap gives radii 10 and 8.
			float outterRadius = -1.0F;
			float innerRadius = -1.0F;
			for (MapLayer layer : this.layers)
				for (MapLayerPlacemark placemark : layer.getPlacemarks())
				{
					LatLng placeLatLng = placemark.getPosition();
					if (innerRadius < 0.0F)
					{
						projection.toWorldPoint(placeLatLng, coord);
						projection.toWorldPoint(new LatLng(placeLatLng.latitude + 2.7000028057955206E-4D, placeLatLng.longitude), coord50M);
						outterRadius = Math.abs(coord50M.y - coord.y);innerRadius = outterRadius * 0.8F;
					}
					if (tilebounds.contains(placeLatLng))
					{
						// The bitmap is created only for the first placemark inside the bounds, so
						// a tile with none returns null.
						if (canvas == null)
						{
							bitmap = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888);
							canvas = new Canvas(bitmap);
						}
						projection.toWorldPoint(placeLatLng, coord);
						paint.setAlpha((int)(placemark.getAnnotationInfo().getOverlayAlpha() * 255.0D));
						paint.setColor(placemark.getAnnotationInfo().getOverlayBorderColor());
						canvas.drawCircle(coord.x, coord.y, outterRadius, paint);
						paint.setColor(placemark.getAnnotationInfo().getColor());
						canvas.drawCircle(coord.x, coord.y, innerRadius, paint);
					}
				}
		}
		return bitmap;
	}
}
