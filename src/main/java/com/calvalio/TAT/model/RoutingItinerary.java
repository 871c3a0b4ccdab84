/*
 * Models one planned trip option as an ordered list of legs, plus its endpoints and, for Uber or
 * car-sharing options, the product and price. The itinerary's times come from its legs: the start
 * from the first leg, the end from the last and the time zone from the first. They are formatted
 * through RoutingLeg's static helpers, and an empty leg list yields times of 0 and no zone.
 */
package com.calvalio.TAT.model;

import android.content.Context;

import com.calvalio.TAT.model.cpp.Placemark;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One way to make a trip: its legs in order, from the start leg to the end leg. An Uber or
 * car-sharing itinerary names its product; the price is text as shown. pixelsPerMinute is the
 * scale the itinerary bars are drawn at, and fetchDate when it was planned.
 */
@Data
@NoArgsConstructor
public class RoutingItinerary implements Serializable {
    private static final long serialVersionUID = -3165338920158457741L;

    public enum ItineraryType {
        TRANSIT,
        UBER,
        CAR_SHARING
    }

    private ItineraryType itineraryType = ItineraryType.TRANSIT;
    private List<RoutingLeg> legs = new ArrayList<>();
    private Placemark start;
    private Placemark end;
    private String productId;
    private String productName;
    private String price;
    private float pixelsPerMinute;
    private long fetchDate;

    public boolean isUberItinerary() {
        return itineraryType == ItineraryType.UBER;
    }

    public boolean isCarSharingItinerary() {
        return itineraryType == ItineraryType.CAR_SHARING;
    }

    /**
     * The first leg's start, 0 without legs.
     */
    public long getStartTime() {
        return legs.isEmpty() ? 0 : legs.get(0).getStartTime();
    }

    /**
     * The last leg's end, 0 without legs.
     */
    public long getEndTime() {
        return legs.isEmpty() ? 0 : legs.get(legs.size() - 1).getEndTime();
    }

    /**
     * Milliseconds from start to end, -1 when either is unknown.
     */
    public long getDuration() {
        long startTime = getStartTime();
        long endTime = getEndTime();
        // startTime > 0 rejects the 0 an empty list gives; e.g. start 1000 and end 4000 give 3000,
        // while end 900 gives -1.
        return startTime > 0 && endTime >= startTime ? endTime - startTime : -1;
    }

    public String getLeaveString(Context context) {
        // exact is false, so a start within the next hour reads relative to now.
        return RoutingLeg.leaveString(context, getStartTime(), getTimeZone(), false);
    }

    public String getArriveString(Context context, boolean withDuration, boolean arriveBy) {
        return RoutingLeg.arriveString(context, getStartTime(), getEndTime(), getTimeZone(), withDuration, arriveBy);
    }

    private TimeZone getTimeZone() {
        // Null leaves the formatter in the device's default zone.
        return legs.isEmpty() ? null : legs.get(0).getTimeZone();
    }
}
