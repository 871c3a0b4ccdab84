/*
 * Turns reservation data from several car-sharing services, given as JSON objects or an XML node,
 * into map placemarks for reserved vehicles. Each static factory fills three parts: an id; an
 * annotation info with title, color, icon, RESERVE and PIN layouts and an "expires in" subtitle;
 * and a model info with the booking id and reservation end time. Equality and hashing use only the
 * id, so two placemarks built for the same id count as the same vehicle. The parent layer is
 * transient and is not written out when the placemark is serialized.
 */
package com.calvalio.TAT.model.cpp;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.calvalio.TAT.R;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import lombok.Data;

import org.json.JSONObject;
import org.w3c.dom.Node;

@Data
public class MapLayerPlacemark implements Serializable {
    private static final long serialVersionUID = 561755019577128972L;

    private String id;
    private String name;
    private LatLng position;
    private MapLayerAnnotationInfo annotationInfo;
    private MapLayerModelInfo modelInfo;
    /**
     * Transient, so it is not serialized and is null on a deserialized copy until it is set again.
     */
    private transient MapLayer parent;

    /**
     * The equals method below calls this, so equality stays symmetric if a subclass overrides it
     * to refuse plain placemarks.
     */
    public boolean canEqual(Object o) {
        return o instanceof MapLayerPlacemark;
    }

    // Placemarks are identified by their id only
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof MapLayerPlacemark)) {
            return false;
        }
        MapLayerPlacemark other = (MapLayerPlacemark) o;
        if (!other.canEqual(this)) {
            return false;
        }
        String id = getId();
        String otherId = other.getId();
        return id == null ? otherId == null : id.equals(otherId);
    }

    /**
     * Hashes only the id, matching equals. A null id hashes to 59.
     */
    @Override
    public int hashCode() {
        String id = getId();
        return 59 + (id == null ? 0 : id.hashCode());
    }

    /**
     * Returns null when the reservation has no "vehicle" object. The id comes from the vehicle's
     * "vin" and the booking id from the reservation itself.
     */
    public static MapLayerPlacemark CreateCar2GoVehicle(Context androidContext, JSONObject reservation, int serviceColor) {
        JSONObject vehicleInfo = reservation.optJSONObject("vehicle");
        if (vehicleInfo != null) {
            MapLayerPlacemark placemark = new MapLayerPlacemark();
            placemark.setId(vehicleInfo.optString("vin"));

            MapLayerModelInfo model = new MapLayerModelInfo();
            model.setBookingId(reservation.optString("bookingId"));
            placemark.setModelInfo(model);

            MapLayerAnnotationInfo annotationInfo = new MapLayerAnnotationInfo();
            annotationInfo.getSupportedLayouts().add(MapLayerAnnotationInfo.LayoutType.RESERVE);
            annotationInfo.getSupportedLayouts().add(MapLayerAnnotationInfo.LayoutType.PIN);
            // optDouble yields NaN when "fuel" is missing, and casting NaN to int gives 0, so the
            // title then shows 0%. For example, a fuel of 5500 becomes 55.0 and then "55%".
            annotationInfo.setTitle("car2go: " + (int) (vehicleInfo.optDouble("fuel") / 100.0) + "%");
            annotationInfo.setColor(serviceColor);
            annotationInfo.setIconColor(-1);
            annotationInfo.setIcon("pin-icon-car2go-reserved");
            placemark.setAnnotationInfo(annotationInfo);

            // Without a "reservationTime" object, reservedUntil stays unset and no subtitle is
            // shown.
            JSONObject reservationTime = reservation.optJSONObject("reservationTime");
            if (reservationTime != null) {
                long reservedUntil = reservationTime.optLong("timeInMillis");
                model.setReservedUntil(reservedUntil);
                long timeRemaining = reservedUntil - System.currentTimeMillis();
                if (timeRemaining > 0) {
                    // Division rounds the remaining time down to whole minutes, so 1,799,999 ms
                    // shows 29. A reservation that has already expired gets no subtitle at all.
                    long minutes = (int) timeRemaining / (60 * 1000L);
                    annotationInfo.setSubtitle(androidContext.getString(R.string.expires_in_min, minutes));
                }
            }

            // Without a "position" object the position stays null, and getLatitude, getLongitude
            // and asPlacemark would then throw.
            JSONObject position = vehicleInfo.optJSONObject("position");
            if (position != null) {
                placemark.setPosition(new LatLng(position.optDouble("latitude"), position.optDouble("longitude")));
            }
            return placemark;
        }
        return null;
    }

    /**
     * A reservedUntil of 0 means the caller has no end time. It is then taken from the vehicle's
     * "Date" field or, failing that, set to thirty minutes from now.
     */
    public static MapLayerPlacemark CreateAutomobileVehicle(Context androidContext, JSONObject vehicle, int serviceColor, long reservedUntil) {
        MapLayerPlacemark placemark = new MapLayerPlacemark();
        placemark.setId(vehicle.optString("Id"));

        MapLayerModelInfo model = new MapLayerModelInfo();
        model.setBookingId(vehicle.optString("bookingId"));
        placemark.setModelInfo(model);

        MapLayerAnnotationInfo annotationInfo = new MapLayerAnnotationInfo();
        annotationInfo.getSupportedLayouts().add(MapLayerAnnotationInfo.LayoutType.RESERVE);
        annotationInfo.getSupportedLayouts().add(MapLayerAnnotationInfo.LayoutType.PIN);
        annotationInfo.setTitle("Auto-mobile: " + vehicle.optString("Name"));
        annotationInfo.setColor(serviceColor);
        annotationInfo.setIconColor(-1);

        // The icon is chosen from the model name, ignoring case. An absent "ModelName" reads as an
        // empty string and gets the generic car icon.
        if (vehicle.optString("ModelName").equalsIgnoreCase("leaf")) {
            annotationInfo.setIcon("pin-icon-leaf-reserved");
        } else {
            annotationInfo.setIcon("pin-icon-car-reserved");
        }

        placemark.setAnnotationInfo(annotationInfo);

        if (reservedUntil == 0) {
            String date = vehicle.optString("Date");
            if (date != null) {
                // The timestamp sits between a fixed prefix and suffix of the date string
                try {
                    // The substring drops the first 6 and last 2 characters, e.g.
                    // "/Date(1700000000000)/" yields 1700000000000; thirty minutes (1800000 ms)
                    // are then added. A string shorter than 8 characters or a non-numeric middle
                    // falls to the catch.
                    reservedUntil = Long.parseLong(date.substring(6, date.length() - 2)) + 1000 * 60 * 30;
                } catch (Exception e) {
                    reservedUntil = System.currentTimeMillis() + 1000 * 60 * 30;
                }
            }
        }

        // From here on, the subtitle and position follow the same pattern as the other factories.
        // The position uses the capitalised "Position", "Lat" and "Lon" keys.
        model.setReservedUntil(reservedUntil);
        long timeRemaining = reservedUntil - System.currentTimeMillis();
        if (timeRemaining > 0) {
            long minutes = (int) timeRemaining / (60 * 1000L);
            annotationInfo.setSubtitle(androidContext.getString(R.string.expires_in_min, minutes));
        }

        JSONObject position = vehicle.optJSONObject("Position");
        if (position != null) {
            placemark.setPosition(new LatLng(position.optDouble("Lat"), position.optDouble("Lon")));
        }
        return placemark;
    }

    /**
     * Builds a placemark from values the caller has already extracted, so no JSON is read. The
     * position is always set.
     */
    public static MapLayerPlacemark CreateCommunautoVehicle(Context androidContext, int serviceColor, double latitude, double longitude, String bookingId, long reservedUntil) {
        MapLayerPlacemark placemark = new MapLayerPlacemark();
        // Every placemark from this factory shares this fixed id, so any two of them are equal and
        // a set keeps only one.
        placemark.setId("RESERVED_COMMUNAUTO");
        placemark.setPosition(new LatLng(latitude, longitude));

        MapLayerModelInfo model = new MapLayerModelInfo();
        model.setBookingId(bookingId);
        placemark.setModelInfo(model);

        MapLayerAnnotationInfo annotationInfo = new MapLayerAnnotationInfo();
        annotationInfo.getSupportedLayouts().add(MapLayerAnnotationInfo.LayoutType.RESERVE);
        annotationInfo.getSupportedLayouts().add(MapLayerAnnotationInfo.LayoutType.PIN);
        annotationInfo.setTitle("Communauto");
        annotationInfo.setColor(serviceColor);
        annotationInfo.setIconColor(-1);
        annotationInfo.setIcon("pin-icon-communauto-reserved");
        placemark.setAnnotationInfo(annotationInfo);

        // When no end time is given, the reservation is assumed to last thirty minutes from now.
        if (reservedUntil == 0) {
            reservedUntil = System.currentTimeMillis() + 1000 * 60 * 30;
        }

        model.setReservedUntil(reservedUntil);
        long timeRemaining = reservedUntil - System.currentTimeMillis();
        if (timeRemaining > 0) {
            long minutes = (int) timeRemaining / (60 * 1000L);
            annotationInfo.setSubtitle(androidContext.getString(R.string.expires_in_min, minutes));
        }
        return placemark;
    }

    /**
     * Returns null when the reservation has no "item" object.
     */
    public static MapLayerPlacemark CreatePogoVehicle(Context androidContext, JSONObject reservation, int serviceColor) {
        JSONObject itemInfo = reservation.optJSONObject("item");
        if (itemInfo != null) {
            MapLayerPlacemark placemark = new MapLayerPlacemark();
            // Unlike the other JSON factories, the placemark id is the reservation's id and the
            // booking id is the item's id.
            placemark.setId(reservation.optString("id"));

            MapLayerModelInfo model = new MapLayerModelInfo();
            model.setBookingId(itemInfo.optString("id"));
            placemark.setModelInfo(model);

            MapLayerAnnotationInfo annotationInfo = new MapLayerAnnotationInfo();
            annotationInfo.getSupportedLayouts().add(MapLayerAnnotationInfo.LayoutType.RESERVE);
            annotationInfo.getSupportedLayouts().add(MapLayerAnnotationInfo.LayoutType.PIN);
            annotationInfo.setTitle(androidContext.getString(R.string.reserved_vehicle) + ": " + itemInfo.optString("licencePlate"));
            annotationInfo.setColor(serviceColor);
            annotationInfo.setIconColor(-1);
            annotationInfo.setIcon("pin-icon-car-reserved");
            placemark.setAnnotationInfo(annotationInfo);

            // The server time is read as a UTC timestamp without fractional seconds or a zone
            // suffix.
            SimpleDateFormat serverTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            serverTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // This thirty-minute default is kept when parsing fails. A missing "untilUtc" reads as
            // an empty string, which throws ParseException.
            long reservedUntil = System.currentTimeMillis() + 1800000;

            try {
                reservedUntil = serverTimeFormat.parse(reservation.optString("untilUtc")).getTime();
            } catch (ParseException ignored) {
            }

            model.setReservedUntil(reservedUntil);
            long timeRemaining = reservedUntil - System.currentTimeMillis();
            if (timeRemaining > 0) {
                long minutes = (int) timeRemaining / (60 * 1000L);
                annotationInfo.setSubtitle(androidContext.getString(R.string.expires_in_min, minutes));
            }
            JSONObject latestTripEndPosition = itemInfo.optJSONObject("latestTripEndPosition");
            if (latestTripEndPosition != null) {
                placemark.setPosition(new LatLng(latestTripEndPosition.optDouble("latitude"), latestTripEndPosition.optDouble("longitude")));
            }
            return placemark;
        }
        return null;
    }

    /**
     * Returns null for a null node. XPathExpressionException from any query is passed on to the
     * caller.
     */
    public static MapLayerPlacemark CreateEvoVehicle(Context androidContext, XPathFactory xPathFactory, Node vehicle, int serviceColor) throws XPathExpressionException {
        if (vehicle != null) {
            MapLayerPlacemark placemark = new MapLayerPlacemark();
            // The leading // makes each query search the whole document that contains vehicle.
            // evaluate returns the string value of the first matching node, or an empty string
            // when nothing matches.
            placemark.setId(xPathFactory.newXPath().evaluate("//Vehicule/Id", vehicle));

            MapLayerModelInfo model = new MapLayerModelInfo();
            // The vehicle id doubles as the booking id.
            model.setBookingId(placemark.getId());
            placemark.setModelInfo(model);

            MapLayerAnnotationInfo annotationInfo = new MapLayerAnnotationInfo();
            annotationInfo.getSupportedLayouts().add(MapLayerAnnotationInfo.LayoutType.RESERVE);
            annotationInfo.getSupportedLayouts().add(MapLayerAnnotationInfo.LayoutType.PIN);
            annotationInfo.setTitle(androidContext.getString(R.string.reserved_vehicle) + ": " + xPathFactory.newXPath().evaluate("//Vehicule/LicensePlate", vehicle));
            annotationInfo.setColor(serviceColor);
            annotationInfo.setIconColor(-14697248);
            annotationInfo.setIcon("pin-icon-car-reserved");
            placemark.setAnnotationInfo(annotationInfo);

            // No time zone is set, so the "//Date" text is read in the device's default zone.
            SimpleDateFormat serverTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            long reservedUntil = System.currentTimeMillis() + 1800000;

            try {
                reservedUntil = serverTimeFormat.parse(xPathFactory.newXPath().evaluate("//Date", vehicle)).getTime();
            } catch (ParseException ignored) {
            }

            model.setReservedUntil(reservedUntil);
            long timeRemaining = reservedUntil - System.currentTimeMillis();
            if (timeRemaining > 0) {
                long minutes = (int) timeRemaining / (60 * 1000L);
                annotationInfo.setSubtitle(androidContext.getString(R.string.expires_in_min, minutes));
            }

            // An empty or non-numeric result throws an unchecked NumberFormatException out of the
            // method, so a vehicle node without coordinates fails instead of producing a
            // placemark.
            double latitude = Double.parseDouble(xPathFactory.newXPath().evaluate("//Vehicule/Position/Lat", vehicle));
            double longitude = Double.parseDouble(xPathFactory.newXPath().evaluate("//Vehicule/Position/Lon", vehicle));
            placemark.setPosition(new LatLng(latitude, longitude));
            return placemark;
        }
        return null;
    }

    /**
     * Returns null for a null reservation or one without a "vehicle" object.
     */
    public static MapLayerPlacemark CreateEveryrideVehicle(Context androidContext, JSONObject reservation, int serviceColor) {
        if (reservation == null)
            return null;

        JSONObject vehicleInfo = reservation.optJSONObject("vehicle");
        if (vehicleInfo != null) {
            MapLayerPlacemark placemark = new MapLayerPlacemark();
            // providerID is read first as an int, with -1 as the default. If that yields -1 (key
            // missing or not numeric), it is re-read as a string defaulting to "400". For example,
            // a missing key gives "400" and "abc" gives "abc".
            String carModelId = String.valueOf(reservation.optJSONObject("vehicle").optInt("providerID", -1));
            if ("-1".equals(carModelId)) {
                carModelId = vehicleInfo.optString("providerID", "400");
            }

            // Provider "400" vehicles are identified by plate. All others use "virtualRentalID".
            if (carModelId.equals("400")) {
                placemark.setId(vehicleInfo.optString("plates"));
            } else {
                placemark.setId(vehicleInfo.optString("virtualRentalID"));
            }

            MapLayerModelInfo model = new MapLayerModelInfo();
            model.setBookingId(reservation.optString("bookingID"));
            model.setModelId(carModelId);
            placemark.setModelInfo(model);

            MapLayerAnnotationInfo annotationInfo = new MapLayerAnnotationInfo();
            annotationInfo.getSupportedLayouts().add(MapLayerAnnotationInfo.LayoutType.RESERVE);
            annotationInfo.getSupportedLayouts().add(MapLayerAnnotationInfo.LayoutType.PIN);
            annotationInfo.setTitle(androidContext.getString(R.string.reserved_vehicle) + ": " + vehicleInfo.optString("plates"));
            annotationInfo.setColor(serviceColor);
            annotationInfo.setIconColor(-1);
            annotationInfo.setIcon("pin-icon-car-reserved");
            placemark.setAnnotationInfo(annotationInfo);

            // End dates arrive as local Europe/Rome wall-clock text with a space separator.
            SimpleDateFormat serverTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            serverTimeFormat.setTimeZone(TimeZone.getTimeZone("Europe/Rome"));
            long reservedUntil = System.currentTimeMillis() + 1800000;

            try {
                reservedUntil = serverTimeFormat.parse(reservation.optString("dateEnd")).getTime();
            } catch (ParseException ignored) {
            }

            model.setReservedUntil(reservedUntil);
            long timeRemaining = reservedUntil - System.currentTimeMillis();
            if (timeRemaining > 0) {
                long minutes = (int) timeRemaining / (60 * 1000L);
                annotationInfo.setSubtitle(androidContext.getString(R.string.expires_in_min, minutes));
            }

            // A missing coordinate falls back to "0.0". A non-numeric string throws
            // NumberFormatException.
            double latitude = Double.valueOf(vehicleInfo.optString("geoLat", "0.0"));
            double longitude = Double.valueOf(vehicleInfo.optString("geoLng", "0.0"));
            // A coordinate of exactly zero is treated as absent, and the position is then left
            // null.
            if (latitude != 0.0 && longitude != 0.0) {
                placemark.setPosition(new LatLng(latitude, longitude));
            }

            return placemark;
        }
        return null;
    }

    public MapLayerPlacemark() {
    }

    /**
     * Sets every field at once, passing the annotation fields to the MapLayerAnnotationInfo
     * constructor and the model fields to the MapLayerModelInfo constructor. The position is
     * always non-null here.
     */
    public MapLayerPlacemark(String id, String name, double latitude, double longitude, String icon, String subtitle, double level, String title, int color, int iconColor, double overlayAlpha, int overlayBorderColor, int centerOffsetX, int centerOffsetY, String layouts, String bookingId, String modelId, String modelName, long reservedUntil, MapLayerAction[] actions) {
        this.id = id;
        this.name = name;
        this.position = new LatLng(latitude, longitude);
        this.annotationInfo = new MapLayerAnnotationInfo(icon, subtitle, level, title, color, iconColor, overlayAlpha, overlayBorderColor, centerOffsetX, centerOffsetY, layouts);
        this.modelInfo = new MapLayerModelInfo(bookingId, modelId, modelName, reservedUntil, actions);
    }

    /**
     * Keeps only the name and coordinates. It throws NullPointerException if the position was
     * never set.
     */
    public Placemark asPlacemark() {
        return new Placemark(this.name, this.position.latitude, this.position.longitude);
    }

    /**
     * Like getLongitude, this requires a non-null position.
     */
    public double getLatitude() {
        return this.position.latitude;
    }

    public double getLongitude() {
        return this.position.longitude;
    }
}
