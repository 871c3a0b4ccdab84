/*
 * Represents a transit stop as a fixed _ref, an id and a Placemark, plus flags for closest stop
 * and trip announcement; its name, Location and LatLng all come from the placemark.
 */
package com.calvalio.TAT.model.cpp;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

import lombok.Data;

@Data
public class Stop implements Serializable {
    private static final long serialVersionUID = 708546234860246228L;

    private final long _ref;
    private int id;
    private Placemark placemark;
    private boolean closest;
    /**
     * Stays -1 unless set through the generated setter, since no constructor assigns it.
     */
    private long nextDeparture = -1;
    private boolean tripAnnouncement;

    /**
     * Leaves placemark null, so getName, getLocation and getPosition fail until setPlacemark is
     * called.
     */
    public Stop() {
        this._ref = 0;
    }

    public Stop(long _ref, int id, String name, double latitude, double longitude, boolean closest, boolean tripAnnouncement) {
        this._ref = _ref;
        this.id = id;
        this.placemark = new Placemark(name, latitude, longitude);
        this.closest = closest;
        this.tripAnnouncement = tripAnnouncement;
    }

    public Stop(Placemark placemark) {
        // Builds a new Placemark from this one's id, name and coordinates, with _ref 0 and both
        // flags false.
        this(0, placemark.getId(), placemark.getName(), placemark.getLatitude(), placemark.getLongitude(), false, false);
    }

    public String getName()
    {
        return placemark.getName();
    }

    public Location getLocation()
    {
        return placemark.getLocation();
    }

    public LatLng getPosition()
    {
        return placemark.getLatLng();
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            if (this._ref != 0) {
                // the native object is not released here
            }
        } finally {
            super.finalize();
        }
    }
}
