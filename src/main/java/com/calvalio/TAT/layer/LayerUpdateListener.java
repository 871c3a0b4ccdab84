/*
 * Called with no arguments after MapLayerController applies a new layer array.
 */
package com.calvalio.TAT.layer;

public abstract interface LayerUpdateListener
{
	public abstract void onUpdate();
}
