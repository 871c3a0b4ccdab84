/*
 * Uber row of the nearby list, whose directions are the products; selecting a product moves the
 * shared direction index and ignores out-of-range values.
 */
package com.calvalio.TAT.model.cpp;

/**
 * The Uber row of the nearby list: one RouteDirection per Uber product, with its ETA and surge.
 * Matched by its row index, as NearbyService is.
 */
public class NearbyUber extends NearbyService implements NearbyService.DirectionedService {
    private static final long serialVersionUID = -1405357745296093322L;

    public void setSelectedProductIndex(int index) {
        changeDirection(index);
    }
}
