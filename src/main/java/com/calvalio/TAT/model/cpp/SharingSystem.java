/*
 * A TransitMode that adds three display flags and a trip planner engine id. Lombok generates
 * getters, toString, and equals/hashCode that also compare the TransitMode fields.
 */
package com.calvalio.TAT.model.cpp;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@EqualsAndHashCode(callSuper = true)
@Getter
@ToString
public class SharingSystem extends TransitMode {
    /**
     * These fields are set only in the constructor; Lombok generates no setters for them.
     */
    private boolean mapLayer;
    private boolean mapOverlay;
    private boolean nearbyService;
    private String tripPlannerEngineId;

    public SharingSystem(int id, int typeIndex, String name, String subtitle, String image, boolean enabled, int priority, int minor, boolean mapLayer, boolean mapOverlay, boolean nearbyService, String tripPlannerEngineId) {
        // Passes null for the base-class argument between enabled and priority, which this type
        // has no value for.
        super(id, typeIndex, name, subtitle, image, enabled, null, priority, minor);
        this.mapLayer = mapLayer;
        this.mapOverlay = mapOverlay;
        this.nearbyService = nearbyService;
        this.tripPlannerEngineId = tripPlannerEngineId;
    }
}
