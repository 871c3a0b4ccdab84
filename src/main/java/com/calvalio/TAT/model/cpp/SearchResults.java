/*
 * Bundles the route and placemark arrays of one search and exposes them through getters, equals,
 * hashCode and toString.
 */
package com.calvalio.TAT.model.cpp;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
public class SearchResults {
    private NearbyRoute[] routes;
    private Placemark[] placemarks;

    public SearchResults(NearbyRoute[] routes, Placemark[] placemarks) {
        this.routes = routes;
        this.placemarks = placemarks;
    }
}
