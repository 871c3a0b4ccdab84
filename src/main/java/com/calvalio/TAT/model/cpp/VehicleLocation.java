/*
 * Holds one reported vehicle position with its report time, identifiers, and flags marking whether
 * it is schedule-based, anticipated or closest, and can turn the position into an Android
 * Location.
 */
package com.calvalio.TAT.model.cpp;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
public class VehicleLocation {
    private LatLng position;
    private long reportDate;
    private String vehiculeID;
    private String directionTag;
    private boolean basedOnSchedule;
    private boolean anticipated;
    private boolean closest;
    private float index;
    private String additionalInfo;

    public VehicleLocation(double latitude, double longitude, long reportDate, String vehiculeID, String directionTag, boolean isBasedOnSchedule, boolean isAnticipated, boolean isClosest, float index, String additionalInfo)

    {
        this.position = new LatLng(latitude, longitude);
        // An input of 90 is stored as 90000, which puts getReportDate on the same scale as
        // System.currentTimeMillis.
        this.reportDate = reportDate * 1000; // seconds to milliseconds
        this.vehiculeID = vehiculeID;
        this.directionTag = directionTag;
        this.basedOnSchedule = isBasedOnSchedule;
        this.anticipated = isAnticipated;
        this.closest = isClosest;
        this.index = index;
        this.additionalInfo = additionalInfo;
    }

    public Location toLocation()
    {
        // Builds a fresh Location under the provider name "Transit" that carries only latitude and
        // longitude; time, accuracy and the other fields keep their defaults.
        Location x = new Location("Transit");
        x.setLatitude(position.latitude);
        x.setLongitude(position.longitude);
        return x;
    }
}
