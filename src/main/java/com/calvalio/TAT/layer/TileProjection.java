/*
 * Maps latitude and longitude onto the pixels of one map tile with the spherical Mercator
 * projection, and back for the tile's bounds. Points are first placed in a zoom-0 world tileSize
 * wide and centered on origin. They are then scaled by 2 to the power zoom and shifted by the
 * tile's offset, so results are relative to the tile's top-left corner.
 */
package com.calvalio.TAT.layer;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class TileProjection
{
	private int tileX;
	private int tileY;
	private int zoom;
	private float tileSize;
	private TilePoint origin;
	private float pixelsPerDegree;
	private float pixelsPerRadian;

	TileProjection(float tileSize, int tileX, int tileY, int zoom)
	{
		this.tileSize = tileSize;
		this.tileX = tileX;
		this.tileY = tileY;
		this.zoom = zoom;

		this.origin = new TilePoint(this.tileSize / 2.0F, this.tileSize / 2.0F);
		this.pixelsPerDegree = (this.tileSize / 360.0F);
		this.pixelsPerRadian = ((float)(this.tileSize / 6.283185307179586D));
	}

	public LatLngBounds getBounds()
	{
		// Example: tileSize 256, zoom 1 and tile (1, 0) scale the northeast corner (512, 0) down
		// to (256, 0), which gives longitude 180 and latitude about 85.05.
		TilePoint southWestPoint = scaleDown(new TilePoint(this.tileX * this.tileSize, (this.tileY + 1) * this.tileSize));
		LatLng southWest = toLatLng(southWestPoint);
		TilePoint northEastPoint = scaleDown(new TilePoint((this.tileX + 1) * this.tileSize, this.tileY * this.tileSize));
		LatLng northEast = toLatLng(northEastPoint);

		return new LatLngBounds(southWest, northEast);
	}

	/**
	 * Writes into coord in place; points outside the tile come out negative or beyond tileSize.
	 */
	public void toWorldPoint(LatLng latLng, TilePoint coord)
	{
		toPixel(latLng, coord);
		scaleUp(coord, coord);
		coord.x -= this.tileX * this.tileSize;
		coord.y -= this.tileY * this.tileSize;
	}

	private TilePoint scaleDown(TilePoint coord)
	{
		// numTiles is the tile count along one axis at this zoom, for example 8 at zoom 3.
		int numTiles = 1 << this.zoom;
		return new TilePoint(coord.x / numTiles, coord.y / numTiles);
	}

	private void scaleUp(TilePoint coord, TilePoint scaledCoord)
	{
		int numTiles = 1 << this.zoom;
		scaledCoord.x = (coord.x * numTiles);
		scaledCoord.y = (numTiles * coord.y);
	}

	private LatLng toLatLng(TilePoint coord)
	{
		double x = (coord.x - this.origin.x) / this.pixelsPerDegree;
		double latRadians = (coord.y - this.origin.y) / -this.pixelsPerRadian;
		double y = Math.toDegrees(2.0D * Math.atan(Math.exp(latRadians)) - 1.5707963267948966D);
		return new LatLng(y, x);
	}

	private void toPixel(LatLng latLng, TilePoint coord)
	{
		coord.x = ((float)(this.origin.x + latLng.longitude * this.pixelsPerDegree));

		// Clamped so the Mercator projection stays finite near the poles
		double siny = clamp(Math.sin(Math.toRadians(latLng.latitude)), -0.9998999834060669D, 0.9998999834060669D);

		coord.y = ((float)(this.origin.y + 0.5D * Math.log((1.0D + siny) / (1.0D - siny)) * -this.pixelsPerRadian));
	}

	private double clamp(double value, double min, double max)
	{
		return Math.min(Math.max(value, min), max);
	}
}
