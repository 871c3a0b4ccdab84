/*
 * Holds one scheduled departure or frequency-based trip: cancellation and realtime flags,
 * itinerary, trip, headsign, section, index and an optional alarm. Departure, start and end times
 * arrive in seconds and are stored in milliseconds. A non-zero _ref is passed to FinalizeNotifier
 * when the object is finalized.
 */
package com.calvalio.TAT.model.cpp;

import com.calvalio.TAT.util.FinalizeNotifier;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor(force = true)
@EqualsAndHashCode(exclude = "index")
public class ScheduleItem implements Serializable {
    private static final long serialVersionUID = 4363317654373459671L;

    /**
     * Zero, the value the forced no-arg constructor also leaves, means nothing is reported on
     * finalize.
     */
    private final long _ref;


    private boolean cancelled;
    private boolean past;
    private boolean realTime;
    private boolean pickupCancelled;
    private boolean dropoffCancelled;
    private boolean frequency;
    private int itineraryId;

    private String tripId;
    private String minutesRemaining;

    /**
     * Kept in seconds, unlike the three time fields below, which are converted.
     */
    private int frequencyHeadwaySec;

    private long departure;
    private long startTime;
    private long endTime;

    private String headsign;
    private int section;
    /**
     * Left out of equals and hashCode, so two items that differ only in index compare equal.
     */
    private int index;

    private boolean displayDetailedLine;

    private String additionalInfo;
    private int alarmId;
    private int alarmDelta;
    private boolean alarmIsMaster;

    /**
     * @param departure   sec format
     * @param startTime sec format
     * @param endTime   sec format
     */
    public ScheduleItem(long _ref, boolean cancelled, boolean past, boolean realTime, boolean pickupCancelled, boolean dropoffCancelled,
                 boolean frequency, int itineraryId, String tripId, String minutesRemaining, long departure, long startTime, long endTime,
                 int frequencyHeadwaySec, String headsign, int section, int index, String additionalInfo, int alarmId,
                 int alarmDelta, boolean alarmIsMaster) {
        this._ref = _ref;
        this.cancelled = cancelled;
        this.past = past;
        this.realTime = realTime;
        this.pickupCancelled = pickupCancelled;
        this.dropoffCancelled = dropoffCancelled;
        this.frequency = frequency;
        this.itineraryId = itineraryId;
        this.tripId = tripId;
        this.minutesRemaining = minutesRemaining;
        // Seconds become milliseconds, for example 90 becomes 90000. Because departure is a long,
        // the product is computed in long arithmetic.
        this.departure = 1000 * departure;
        this.startTime = 1000 * startTime;
        this.endTime = 1000 * endTime;
        this.frequencyHeadwaySec = frequencyHeadwaySec;
        this.headsign = headsign;
        this.section = section;
        this.index = index;
        this.additionalInfo = additionalInfo;
        this.alarmId = alarmId;
        this.alarmDelta = alarmDelta;
        this.alarmIsMaster = alarmIsMaster;
    }

    public boolean hasAlarm() {
        // A negative id, including the -1 written by removeAlarm, means there is no alarm.
        return this.alarmId >= 0;
    }

    public void removeAlarm() {
        this.alarmId = -1;
        this.alarmDelta = -1;
        this.alarmIsMaster = false;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            if (_ref != 0) FinalizeNotifier.notifyFinalize(_ref);
        } finally {
            // Runs in finally so the superclass finalizer is still reached if the notification
            // throws.
            super.finalize();
        }
    }
}
