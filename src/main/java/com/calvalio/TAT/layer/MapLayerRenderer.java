/*
 * Lombok generates a getter for each field and a constructor taking x, y, zoom and placemarks in
 * that order.
 */
package com.calvalio.TAT.layer;

import com.calvalio.TAT.model.cpp.Placemark;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What the core renders into one map tile (TransitLib.renderTile): the tile and the places inside it.
 */
@Getter
@AllArgsConstructor
public class MapLayerRenderer {
    private int x;
    private int y;
    private float zoom;
    private Placemark[] placemarks;
}
