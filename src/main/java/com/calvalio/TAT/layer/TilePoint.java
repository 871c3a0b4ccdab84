/*
 * Mutable point holding tile pixel x and y, which TileProjection fills in place.
 */
package com.calvalio.TAT.layer;

public class TilePoint
{
	float x;
	float y;

	public TilePoint(float x, float y)
	{
		this.x = x;
		this.y = y;
	}
}
