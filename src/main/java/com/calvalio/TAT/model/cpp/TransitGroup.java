/*
 * Groups nearby routes under a major and a minor name, copying the given array into its own list
 * while skipping null entries; a null array leaves the list empty.
 */
package com.calvalio.TAT.model.cpp;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
public class TransitGroup {
    private String majorName;
    private String minorName;
    private List<NearbyRoute> routes = new ArrayList<>();

    public TransitGroup(String majorName, String minorName, NearbyRoute[] routes) {
        this.majorName = majorName;
        this.minorName = minorName;
        if (routes != null) {
            for (NearbyRoute route : routes) {
                if (route != null)
                    this.routes.add(route);
            }
        }
    }
}
