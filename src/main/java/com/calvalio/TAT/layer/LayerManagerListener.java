/*
 * Callback through which a MapLayerController is handed to an implementing object.
 */
package com.calvalio.TAT.layer;

public abstract interface LayerManagerListener
{
	public abstract void setMapLayer(MapLayerController controller);
}
