/*
 * For each tile, getTile fetches the tile's places from the core into a field, then the inherited
 * getTile calls renderBitmap. renderBitmap projects each place into tile pixels and draws it in
 * the main colour. A tile with no places yields no tile.
 */
package com.calvalio.TAT.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.maps.model.Tile;
import com.calvalio.TAT.R;
import com.calvalio.TAT.data.TransitLib;
import com.calvalio.TAT.model.cpp.Placemark;

/**
 * Draws the places the core renders into each tile (TransitLib.renderTile) as plain dots.
 */
public class MapTileProvider extends BitmapTileProvider
{
	private Context context;
	private float density;
	/**
	 * What the core gave for the tile being drawn; getTile is synchronized so it belongs to that
	 * tile while renderBitmap runs.
	 */
	private MapLayerRenderer renderer;

	public MapTileProvider(Context context, float density)
	{
		super(density);
		this.context = context;
		this.density = density;
	}

	@Override
	public synchronized Tile getTile(int x, int y, int zoom)
	{
		this.renderer = TransitLib.getInstance(this.context).renderTile(x, y, zoom);
		return super.getTile(x, y, zoom);
	}

	@Override
	public Bitmap renderBitmap(int tileSize, int zoom, TileProjection projection)
	{
		if ((this.renderer == null) || (this.renderer.getPlacemarks().length == 0)) return null;

		Bitmap bitmap = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(ContextCompat.getColor(this.context, R.color.main_color));
		// One point is reused for every place, with the projection writing into it.
		TilePoint coord = new TilePoint(0.0F, 0.0F);
		for (Placemark placemark : this.renderer.getPlacemarks())
		{
			projection.toWorldPoint(placemark.getLatLng(), coord);
			// The radius scales with density, e.g. 6 px at density 2; dots near an edge are
			// clipped by the bitmap.
			canvas.drawCircle(coord.x, coord.y, 3.0F * this.density, paint);
		}
		return bitmap;
	}
}
