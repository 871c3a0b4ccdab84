package com.calvalio.TAT.util;

import android.text.format.DateUtils;

import com.calvalio.TAT.model.RoutingItinerary;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class TimeUtils {

    /**
     * 30 minutes in milliseconds.
     */
    private static final long HALF_HOUR_MILLIS = TimeUnit.MINUTES.toMillis(30);

    /**
     * Truncates the given time in milliseconds to the current minute, ie. 5:30:17 truncates to
     * 5:30:00.
     *
     * @param timeMillis the time in milliseconds
     *
     * @return given time truncated to the current minute
     */
    public static long truncateToMinute(long timeMillis) {
        // Integer division drops the seconds, e.g. 5:30:17 becomes 5:30:00.
        return timeMillis / DateUtils.MINUTE_IN_MILLIS * DateUtils.MINUTE_IN_MILLIS;
    }

    /**
     * Returns the current time in the itinerary's timezone in milliseconds.
     *
     * @param itinerary the itinerary of the app
     *
     * @return the current time of the itinerary's timezone in milliseconds
     */
    public static long getNowInItineraryZone(RoutingItinerary itinerary) {
        if (itinerary == null) {
            return 0;
        } else {
            long nowMillis = truncateToMinute(System.currentTimeMillis());
            // Uses the first leg's time zone, so the itinerary must have at least one leg.
            TimeZone tz = itinerary.getLegs().get(0).getTimeZone();
            if (tz != null) {
                TimeZone deviceTimezone = TimeZone.getDefault();
                // Shifts device-local now into the itinerary zone, e.g. device UTC-5 and zone
                // UTC-8 gives a delta of +3 h, so now moves back 3 h.
                int deltaOffset = deviceTimezone.getOffset(nowMillis) - tz.getOffset(nowMillis);
                nowMillis = nowMillis - deltaOffset;
            }

            return nowMillis;
        }
    }

    /**
     * Returns the end time of the given itinerary plus a buffer time.
     *
     * @param itinerary the itinerary of the app
     *
     * @return the end time of the given itinerary plus a buffer time
     */
    public static long getItineraryEndWithBuffer(RoutingItinerary itinerary) {
        if (itinerary == null) {
            return 0;
        } else {
            long itineraryStart = truncateToMinute(itinerary.getStartTime());
            long itineraryEnd = truncateToMinute(itinerary.getEndTime());
            long itineraryLength = itineraryEnd - itineraryStart;
            // The buffer is the trip length capped at 30 minutes, e.g. a 20-minute trip ending
            // 9:00 gives 9:20.
            long buffer = Math.min(itineraryLength, HALF_HOUR_MILLIS);

            return itineraryEnd + buffer;
        }
    }

}
