/*
 * getTile asks the subclass for a bitmap, compresses it to PNG bytes and wraps them in a Tile
 * sized in pixels.
 */
package com.calvalio.TAT.layer;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;

/**
 * A tile provider that draws each 256 dp tile into a bitmap at the screen density and hands it to
 * the map as PNG. A tile where renderBitmap draws nothing is NO_TILE.
 */
public abstract class BitmapTileProvider implements TileProvider
{
	private int tileSize;

	public BitmapTileProvider(float density)
	{
		// Pixels per tile side: density 2.0 gives 512 and 1.5 gives 384, and the cast drops any
		// fraction.
		this.tileSize = (int)(256.0F * density);
	}

	@Override
	public Tile getTile(int x, int y, int zoom)
	{
		Bitmap bitmap = renderBitmap(this.tileSize, zoom, new TileProjection(this.tileSize, x, y, zoom));
		if (bitmap == null) return NO_TILE;

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		// The bitmap is recycled once its bytes are copied out, so renderBitmap must return a
		// bitmap it doesn't reuse.
		bitmap.recycle();
		return new Tile(this.tileSize, this.tileSize, out.toByteArray());
	}

	/**
	 * Draws tile x, y at the zoom into a tileSize square bitmap, placing points with the
	 * projection; null when the tile has nothing to draw.
	 */
	public abstract Bitmap renderBitmap(int tileSize, int zoom, TileProjection projection);
}
