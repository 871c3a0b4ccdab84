package com.calvalio.TAT.model.cpp;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The Uber row of the nearby list: one RouteDirection per Uber product, with its ETA and surge.
 * Matched by its row index, as NearbyService is.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class NearbyUber extends NearbyService implements NearbyService.DirectionedService {
    private static final long serialVersionUID = -1405357745296093322L;

    private List<RouteDirection> directions = new ArrayList<>();
    private int currentDirectionIndex;

    public RouteDirection getCurrentDirection() {
        return currentDirectionIndex < directions.size() ? directions.get(currentDirectionIndex) : null;
    }

    /**
     * Selects a product; an index out of range is ignored.
     */
    public void setSelectedProductIndex(int index) {
        if (index >= 0 && index < directions.size()) {
            currentDirectionIndex = index;
        }
    }
}
