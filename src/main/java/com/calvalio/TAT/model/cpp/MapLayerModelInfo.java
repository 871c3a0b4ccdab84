/*
 * Carries the booking and model data behind a map layer placemark, together with its possible
 * actions, built through the array constructor. isReserved reads the reservation state from
 * reservedUntil alone.
 */
package com.calvalio.TAT.model.cpp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The vehicle or station behind a map layer placemark: its booking, model and the actions the
 * user can take. reservedUntil is in milliseconds; any value above 0 means reserved, -1 none.
 */
@Data
@NoArgsConstructor
public class MapLayerModelInfo implements Serializable {
    private static final long serialVersionUID = 6404581796911931424L;

    private String bookingId;
    private String modelId;
    private String modelName;
    private long reservedUntil;
    private List<MapLayerAction> actions = new ArrayList<>();

    public MapLayerModelInfo(String bookingId, String modelId, String modelName, long reservedUntil, MapLayerAction[] actions) {
        this.bookingId = bookingId;
        this.modelId = modelId;
        this.modelName = modelName;
        this.reservedUntil = reservedUntil;
        // A null array leaves the list empty rather than null; the array's order is kept.
        if (actions != null) {
            Collections.addAll(this.actions, actions);
        }
    }

    public boolean isReserved() {
        // Both 0 and -1 count as not reserved.
        return reservedUntil > 0;
    }
}
