/*
 * Base data for a row of the nearby list, with Lombok accessors and equality by index alone. It
 * keeps the row's directions and a current index into them; getCurrentDirection reads that index
 * and changeDirection moves it. Subclasses such as NearbyUber reuse them to page through their own
 * entries.
 */
package com.calvalio.TAT.model.cpp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * One row of the nearby list as the core hands it over: its place in the list, its colours and
 * the directions it pages through (a line's directions, Uber's products; none for the tutorial).
 * Rows are matched by index when the core sends an update.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(of = "index")
public class NearbyService implements Serializable {
    private static final long serialVersionUID = -6022811947106286407L;

    private int index;
    private int color;
    private int textColor;
    private int shadowColor;
    private float textShadowOffset;
    private int actionRowColor;
    private int topGlossColor;
    private int bottomGlossColor;
    private boolean useWhiteTextColor;
    private boolean favorite;
    private double cellHeight;
    private List<RouteDirection> directions = new ArrayList<>();
    private int currentDirectionIndex;

    /**
     * The selected direction, or null for a row without directions.
     */
    public RouteDirection getCurrentDirection() {
        // Only the upper bound is tested; an index at or past the end, including 0 with no
        // directions, gives null.
        return currentDirectionIndex < directions.size() ? directions.get(currentDirectionIndex) : null;
    }

    /**
     * Selects a direction; an index out of range is ignored.
     */
    public void changeDirection(int index) {
        // E.g. with 3 directions, 2 is taken, while 3 or -1 leave the current one unchanged.
        if (index >= 0 && index < directions.size()) {
            currentDirectionIndex = index;
        }
    }

    /**
     * A row that pages through directions.
     */
    public interface DirectionedService {
        List<RouteDirection> getDirections();

        void setDirections(List<RouteDirection> directions);

        int getCurrentDirectionIndex();

        void setCurrentDirectionIndex(int currentDirectionIndex);
    }
}
