/*
 * Serializable Lombok data holder for one trip-planning request between two placemarks, carrying
 * the request options and, once planned, either the itineraries or an error type with title and
 * message.
 */
package com.calvalio.TAT.model;

import com.calvalio.TAT.model.cpp.Placemark;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Data;

@Data
public class RoutingRequest implements Serializable {
    private static final long serialVersionUID = -1454986007371155691L;

    private Placemark start, end;
    private String feedId;
    private List<RoutingItinerary> itineraries;
    private Date date;
    private boolean walkingOnly;
    private ErrorType error;
    private String errorTitle, errorMessage;
    private boolean arriveBy;

    /**
     * Itineraries start as an empty list rather than null, so results can be added without a null
     * check.
     */
    public RoutingRequest() {
        itineraries = new ArrayList<>(4);
        walkingOnly = false;
   }

    public boolean canEqual(Object o) {
        return o instanceof RoutingRequest;
    }

    /**
     * Only the two endpoints are checked; feed, date and the other options may still be unset.
     */
    public boolean isValid() {
        return start != null && end != null;
    }
}
