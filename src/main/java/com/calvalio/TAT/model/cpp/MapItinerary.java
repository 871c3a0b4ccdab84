/*
 * Serializable route geometry for the map: an encoded shape string plus the stops and schedule
 * items along it, held in mutable lists that Lombok exposes.
 */
package com.calvalio.TAT.model.cpp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class MapItinerary implements Serializable {
    private static final long serialVersionUID = -4491157081256193879L;
    private String shape;
    private List<Stop> stops = new ArrayList<>();
    private List<ScheduleItem> scheduleItems = new ArrayList<>();

    /**
     * A null array leaves the matching list empty instead of null. Otherwise the elements are
     * appended in array order.
     */
    public MapItinerary(String shape, Stop[] stops, ScheduleItem[] scheduleItems) {
        this.shape = shape;
        if (stops != null) {
            Collections.addAll(this.stops, stops);
        }
        if (scheduleItems != null) {
            Collections.addAll(this.scheduleItems, scheduleItems);
        }
    }
}
