package com.geocoding.model;

import android.location.Address;

/**
 * Stand-in for the geocoder library's result model (not available): one place found by
 * android.location.Geocoder, with its coordinates and the parts of its address.
 */
public class GeocodeResult {
    private final Address address;

    public GeocodeResult(Address address) {
        this.address = address;
    }

    /**
     * The address lines joined by ", ", e.g. "12 Main St, Springfield".
     */
    public String getAddress() {
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (i > 0)
                lines.append(", ");
            lines.append(address.getAddressLine(i));
        }
        return lines.toString();
    }

    public double getLatitude() {
        return address.getLatitude();
    }

    public double getLongitude() {
        return address.getLongitude();
    }

    public String getStreetNumber() {
        return address.getSubThoroughfare();
    }

    public String getStreetName() {
        return address.getThoroughfare();
    }

    public String getLocality() {
        return address.getLocality();
    }

    public String getSubLocality() {
        return address.getSubLocality();
    }

    public String getCountry() {
        return address.getCountryName();
    }

    public String getCountryCode() {
        return address.getCountryCode();
    }
}
