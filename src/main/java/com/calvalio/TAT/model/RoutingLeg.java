/*
 * Describes one step of a trip as plain serializable data, with helpers that derive its total
 * time, map bounds and user-facing leave and arrive strings. The static leaveString and
 * arriveString are shared with RoutingItinerary, which passes its first and last legs' times. Both
 * format clock times through formatTime in the given zone.
 */
package com.calvalio.TAT.model;

import android.content.Context;
import android.text.format.DateFormat;

import com.calvalio.TAT.R;
import com.calvalio.TAT.model.cpp.NearbyService;
import com.calvalio.TAT.model.cpp.Placemark;
import com.calvalio.TAT.model.cpp.Stop;
import com.calvalio.TAT.util.PolylineDecoder;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One step of a trip. Times are in milliseconds, durations too, distance in metres; the wait is
 * the time spent at the stop before a transit leg leaves. shape is an encoded polyline.
 */
@Data
@NoArgsConstructor
public class RoutingLeg implements Serializable {
    private static final long serialVersionUID = 5405018437521948150L;

    public enum LegType {
        START,
        WALK,
        WAIT,
        TRANSIT,
        DRIVE,
        PARK,
        END
    }

    public enum TransportationMode {
        TRANSIT,
        CAR_SHARING
    }

    private LegType legType;
    private TransportationMode transportationMode = TransportationMode.TRANSIT;
    private NearbyService route;
    private String shortName;
    private String headsign;
    private Placemark fromPlacemark;
    private Placemark toPlacemark;
    private long startTime;
    private long endTime;
    private long duration;
    private long waitDuration;
    private double distance;
    private String shape;
    private int timeBarColor;
    private String iconName;
    private double previousStopLatitude;
    private double previousStopLongitude;
    private List<Stop> intermediateStops = new ArrayList<>();
    private TimeZone timeZone;

    /**
     * The wait before the leg and the leg itself.
     */
    public long getTotalDuration() {
        // E.g. a 300000 ms wait and a 900000 ms ride give 1200000 ms, 20 minutes.
        return waitDuration + duration;
    }

    /**
     * The leg's ends and every point of its shape.
     */
    public LatLngBounds getBounds() {
        LatLngBounds.Builder builder = LatLngBounds.builder();
        if (fromPlacemark != null) {
            builder.include(fromPlacemark.getLatLng());
        }
        if (toPlacemark != null) {
            builder.include(toPlacemark.getLatLng());
        }
        // Every decoded point of the shape goes into the builder, so the bounds cover the drawn
        // path and not only its ends.
        if (shape != null) {
            PolylineDecoder.decodePolyline(shape, builder);
        }
        // LatLngBounds.Builder.build throws when nothing was included, as for a leg with no
        // placemarks and no shape.
        return builder.build();
    }

    /**
     * "Leave at 8:15" with exact set, or else counted from now: "Leave now", "Leave in 5 min".
     */
    public String getLeaveString(Context context, boolean exact) {
        return leaveString(context, startTime, timeZone, exact);
    }

    /**
     * "Arrive at 8:40", followed by the duration when asked, or "Arrive by 8:40" for a trip
     * planned to arrive by a time.
     */
    public String getArriveString(Context context, boolean withDuration, boolean arriveBy) {
        return arriveString(context, startTime, endTime, timeZone, withDuration, arriveBy);
    }

    static String leaveString(Context context, long start, TimeZone zone, boolean exact) {
        // Integer division truncates toward zero: a start 90 seconds ahead gives 1, and one less
        // than a minute ahead or already past gives 0 or less, read as leave now.
        long minutes = (start - System.currentTimeMillis()) / 60000L;
        // From 60 minutes on, the clock time replaces the countdown; e.g. a start 75 minutes ahead
        // reads as leave at its time.
        if (exact || minutes >= 60) {
            return context.getString(R.string.leave_at, formatTime(context, start, zone));
        }
        return minutes <= 0 ? context.getString(R.string.leave_now) : context.getString(R.string.leave_in_min, minutes);
    }

    static String arriveString(Context context, long start, long end, TimeZone zone, boolean withDuration, boolean arriveBy) {
        // arriveBy is tested first, so an arrive-by string never carries a duration.
        String time = formatTime(context, end, zone);
        if (arriveBy) {
            return context.getString(R.string.arrive_by_time, time);
        }
        if (withDuration) {
            // Whole minutes, truncated: end - start of 1550000 ms gives 25.
            return context.getString(R.string.arrive_at_duration, time, (end - start) / 60000L);
        }
        return context.getString(R.string.arrive_at, time);
    }

    private static String formatTime(Context context, long time, TimeZone zone) {
        // Follows the device's 12 or 24 hour setting; without a zone the formatter keeps the
        // device default.
        java.text.DateFormat format = DateFormat.getTimeFormat(context);
        if (zone != null) {
            format.setTimeZone(zone);
        }
        return format.format(time);
    }
}
