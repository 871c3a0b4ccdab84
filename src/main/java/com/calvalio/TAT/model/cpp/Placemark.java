/*
 * Models a place or a list row in place and trip search, with its coordinates, address parts,
 * favourite kind and the core's ids. The copy constructor copies every field. getSubtitle builds a
 * row's second line from the address and a distance. equalsPlacemark compares places while
 * ignoring ids and addresses, and compareTo orders a result list.
 */
package com.calvalio.TAT.model.cpp;

import android.location.Location;

import com.calvalio.TAT.util.DistanceUtils;
import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A place the user can pick: a location, a stop, a search row or a title row. Sorted with
 * favourites first, then by location type, so each group of a search result list stays together.
 */
@Data
@NoArgsConstructor
public class Placemark implements Serializable, Comparable<Placemark> {
    private static final long serialVersionUID = 3196485617052711458L;

    public enum LocationType {
        REAL,
        TITLE,
        SEARCH_PLACEHOLDER,
        ALL_ROUTE,
        CLIPBOARD,
        RECENT,
        SEARCH,
        GOOGLE_RESULT,
        ROUTE
    }

    /**
     * The ordinal is what the core stores.
     */
    public enum FavoriteType {
        NORMAL,
        HOME,
        WORK
    }

    /**
     * -1 marks a place with no core id; feedId and routeId share the same default.
     */
    private int id = -1;
    private String name;
    private double latitude;
    private double longitude;
    private String address;
    private String locality;
    private String subLocality;
    private String country;
    private String countryCode;
    private int feedId = -1;
    private int routeId = -1;
    private LocationType locationType = LocationType.REAL;
    private FavoriteType favoriteType = FavoriteType.NORMAL;
    private boolean matchStopCode;
    private String stopCode;
    private String image;
    private String routesRepresentation;
    private String googleReference;

    public Placemark(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public Placemark(String name, double latitude, double longitude) {
        this(latitude, longitude);
        this.name = name;
    }

    /**
     * Leaves the coordinates at 0, which getSubtitle reads as no place, so such rows show no
     * distance.
     */
    public Placemark(LocationType locationType, String name) {
        this.locationType = locationType;
        this.name = name;
    }

    /**
     * Field-by-field copy: a field added to the class must be added here too, or copies lose it.
     */
    public Placemark(Placemark other) {
        this.id = other.id;
        this.name = other.name;
        this.latitude = other.latitude;
        this.longitude = other.longitude;
        this.address = other.address;
        this.locality = other.locality;
        this.subLocality = other.subLocality;
        this.country = other.country;
        this.countryCode = other.countryCode;
        this.feedId = other.feedId;
        this.routeId = other.routeId;
        this.locationType = other.locationType;
        this.favoriteType = other.favoriteType;
        this.matchStopCode = other.matchStopCode;
        this.stopCode = other.stopCode;
        this.image = other.image;
        this.routesRepresentation = other.routesRepresentation;
        this.googleReference = other.googleReference;
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    public Location getLocation() {
        // The provider string only labels the Location.
        Location location = new Location("placemark");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /**
     * The address, or the locality, after the distance from the given point when there is one;
     * miles and feet for a place in the US, as ReverseGeocodeTask decides the units.
     */
    public CharSequence getSubtitle(LatLng from) {
        // An empty address falls back to locality, which may itself be null.
        String where = address != null && address.length() > 0 ? address : locality;
        // Rows with no place of their own yet (all lines, the clipboard, a place not looked up)
        // show no distance.
        if (from == null || locationType == LocationType.ALL_ROUTE || locationType == LocationType.CLIPBOARD
                || (latitude == 0 && longitude == 0)) {
            return where;
        }
        // The distance runs from the given point to this place; the units flag is true only for
        // the country code us, in any case.
        String distance = DistanceUtils.formatDistance(DistanceUtils.distanceBetween(from, getLatLng()), "us".equalsIgnoreCase(countryCode));
        // With both parts the distance comes first, joined by a middle dot; with no address text,
        // only the distance is returned.
        return where == null || where.length() == 0 ? distance : distance + " · " + where;
    }

    /**
     * Same place: same type, name and coordinates.
     */
    public boolean equalsPlacemark(Placemark other) {
        // Coordinates compare exactly with ==; id, address and favourite kind are ignored.
        return other != null && locationType == other.locationType && latitude == other.latitude
                && longitude == other.longitude && (name == null ? other.name == null : name.equals(other.name));
    }

    @Override
    public int compareTo(Placemark other) {
        // Any HOME or WORK favourite sorts before every NORMAL place, whatever its type.
        boolean favorite = favoriteType != FavoriteType.NORMAL;
        if (favorite != (other.favoriteType != FavoriteType.NORMAL)) {
            return favorite ? -1 : 1;
        }
        // Within the same favourite state, the order follows LocationType's declaration order,
        // e.g. TITLE (ordinal 1) before RECENT (5), so reordering the enum reorders lists.
        return locationType.ordinal() - other.locationType.ordinal();
    }
}
