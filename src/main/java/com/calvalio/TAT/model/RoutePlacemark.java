/*
 * Wraps a nearby line as a placemark so it can sit in the same search result list as places,
 * taking its name from the line and its sort group from the ROUTE type.
 */
package com.calvalio.TAT.model;

import com.calvalio.TAT.model.cpp.NearbyRoute;
import com.calvalio.TAT.model.cpp.Placemark;

import lombok.Getter;

/**
 * A search result that is a line rather than a place.
 */
@Getter
public class RoutePlacemark extends Placemark {
    private static final long serialVersionUID = -2268417151380066440L;

    private final NearbyRoute route;

    public RoutePlacemark(NearbyRoute route) {
        this.route = route;
        setName(route.getName());
        // Lines head the results with the "all matching" row, under no title; a tap opens the line's map.
        setLocationType(LocationType.ROUTE);
    }
}
