/*
 * Two callbacks a sharing service fires. eventData is typed Object, so each listener must check
 * what kind of data it received.
 */
package com.calvalio.TAT.layer;

import com.calvalio.TAT.model.cpp.MapLayer;
import com.calvalio.TAT.model.cpp.MapLayerPlacemark;

/**
 * Told by a sharing service about its layer: new data for the layer (reserved placemarks, the
 * sign-in state) and the outcome of a sign-in, booking or cancel.
 */
public abstract interface MapLayerListener
{
	public abstract void onLayerEvent(MapLayer layer, Object eventData);

	public abstract void onActionStatusChanged(MapLayer layer, MapLayerPlacemark placemark, CarActionablePlacemarkService.CarActionStatus status);
}
