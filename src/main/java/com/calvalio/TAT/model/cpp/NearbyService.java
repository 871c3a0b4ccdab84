package com.calvalio.TAT.model.cpp;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * One row of the nearby list as the core hands it over: its place in the list and its colours.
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
