/*
 * Holds one direction of a route for display. It is built either from a schedule, with a branch,
 * stop, headsign and upcoming departures, or from an ETA in seconds with a surge value and image.
 * Equality and hashing use only globalDirectionIndex, which getProductId also returns.
 */
package com.calvalio.TAT.model.cpp;

import com.calvalio.TAT.util.CharSequenceUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@EqualsAndHashCode(of = "globalDirectionIndex")
public class RouteDirection implements Serializable {
    private static final long serialVersionUID = -2581455114750110105L;

    private String branchCode;
    private String headsign;
    private Stop stop;
    private String minutes;
    private List<String> nextDepartures = new ArrayList<>();
    private boolean[] realtime;
    private String globalDirectionIndex;
    private boolean uberDirection;
    private float surge;
    private String image;

    public RouteDirection(String globalDirectionIndex, String headsign, float etaSeconds, float surge, String image) {
        this.globalDirectionIndex = globalDirectionIndex;
        this.headsign = headsign;
        // An ETA of -1 shows as "-". Any other value becomes rounded minutes: 150 s is 2.5
        // minutes, which rounds to 3.
        if (etaSeconds == -1) this.minutes = "-";
        else this.minutes = "" + Math.round((etaSeconds / 60));
        this.surge = surge;
        this.image = image;
        // A single true entry makes isRealtime(0) report true for ETA-built directions.
        this.realtime = new boolean[]{true};
        this.uberDirection = true;
    }

    public RouteDirection(String branch, String headsign, Stop stop, String minutes, String[] nextDepartures, boolean[] realtime) {
        this.branchCode = branch;
        this.headsign = headsign;
        this.stop = stop;
        this.minutes = minutes;
        for (String departure : nextDepartures) {
            // Null slots are skipped rather than stored, so the list can be shorter than the array
            // passed in.
            if (departure == null) continue;
            this.nextDepartures.add(departure);
        }
        this.realtime = realtime;
    }

    public boolean isLast() {
        int occupiedDepartures = 0;
        if (nextDepartures != null)
            for (String departure : nextDepartures)
                occupiedDepartures += !CharSequenceUtils.isEmpty(departure) ? 1 : 0;
        // Fewer than two non-empty departures counts as last. For example, one time plus one empty
        // string counts 1 and returns true.
        return occupiedDepartures < 2;
    }

    public boolean isRealtime(int index) {
        // An index past the end of the array yields false instead of throwing.
        return index < realtime.length && realtime[index];
    }

    public String getProductId() {
        return globalDirectionIndex;
    }
}
