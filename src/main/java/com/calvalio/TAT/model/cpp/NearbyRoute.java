/*
 * Describes a transit line in the nearby list, extending the shared row data with the line's
 * names, images, type and alert settings. Equality and hash use globalRouteID only and ignore
 * NearbyService's fields. Two rows of the same line at different indexes are therefore equal.
 */
package com.calvalio.TAT.model.cpp;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A transit line near the user, with its directions and next departures. _ref is the core's handle
 * of the line and _recipeRef that of its timetable; a line is known by its global route id.
 */
@Data
@NoArgsConstructor
@ToString(callSuper = true)
@EqualsAndHashCode(of = "globalRouteID", callSuper = false)
public class NearbyRoute extends NearbyService implements NearbyService.DirectionedService {
    private static final long serialVersionUID = 4113226151349327315L;

    /**
     * The ordinal goes to and comes from the core.
     */
    public enum AlertSubscriptionType {
        ALL_TIME,
        COMMUTE_HOURS,
        NEVER
    }

    public enum Type {
        BUS,
        SUBWAY,
        TRAIN
    }

    private long _ref;
    private long _recipeRef;
    private int globalRouteID;
    private int feedID;
    private String feedCode;
    private String name;
    /**
     * Starts as an empty string, not null, unlike the other names.
     */
    private String shortName = "";
    private String longName;
    private String shortBlindName;
    private String brand;
    private String mode;
    /**
     * BUS until set otherwise.
     */
    private Type type = Type.BUS;
    private String timeZone;
    private String imageLeft;
    private String imageRight;
    private String vehicleImage;
    private boolean smallText;
    private boolean hideInAllRoute;
    private boolean supportAlerts;
    private boolean warningAlerts;
    private boolean downtimeAlerts;
    private int alertsCount;
}
