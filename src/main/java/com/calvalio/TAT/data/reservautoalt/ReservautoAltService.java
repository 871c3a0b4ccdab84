/*
 * Serves one provider under fixed keys through a single instance. It signs in when a placemark is
 * selected, books by vehicle id alone with no times sent, cancels by the stored booking id, and
 * lists reservations. A fresh reservation and the listed ones both become placemarks through
 * reservedCar, so the same response fields build each.
 */
package com.calvalio.TAT.data.reservautoalt;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.calvalio.TAT.layer.CarActionablePlacemarkService;
import com.calvalio.TAT.model.cpp.MapLayer;
import com.calvalio.TAT.model.cpp.MapLayerPlacemark;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * CarShare Halifax on the other Reservauto interface: a car is reserved from now for the time the
 * provider gives (thirty minutes when it gives none). Sign in, reserve, cancel, the reserved cars.
 */
public class ReservautoAltService extends CarActionablePlacemarkService {
    private static final String BASE_URL = "https://carsharehfx.example/api/";
    private static final String PASSWORD_KEY = "carsharehfx_password";
    /**
     * Built from the first context passed; later calls return this instance whatever context they
     * give.
     */
    private static ReservautoAltService instance;

    public static ReservautoAltService getInstance(Context context) {
        if (instance == null) {
            instance = new ReservautoAltService(context);
        }
        return instance;
    }

    private ReservautoAltService(Context context) {
        super(context, "carsharehfx");
    }

    @Override
    public void signOut(MapLayer layer) {
        super.signOut(layer);
        // The password key belongs to this class alone, so it is cleared here after the inherited
        // sign-out.
        getPreferences().edit().remove(PASSWORD_KEY).apply();
    }

    @Override
    public void onPlacemarkSelected(MapLayer layer, LatLng position, MapLayerPlacemark placemark) {
        signIn(layer, placemark, BASE_URL + "Account", PASSWORD_KEY);
    }

    @Override
    protected CarActionStatus reserveVehicle(MapLayer layer, MapLayerPlacemark placemark) {
        try {
            // Only the vehicle id is sent. The response, made into a placemark in the layer's
            // colour, goes to keepReservation, whose status is returned; any failure gives ERROR.
            return keepReservation(placemark, reservedCar(signedInSource(PASSWORD_KEY).request(BASE_URL + "Reservations", "vehicleId=" + placemark.getId()).toJsonObject(), layer.getColor()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return CarActionStatus.ERROR;
    }

    @Override
    protected CarActionStatus cancelReservation(MapLayerPlacemark placemark) {
        return cancelAt(BASE_URL + "Reservations/" + placemark.getModelInfo().getBookingId() + "/Cancel", PASSWORD_KEY);
    }

    @Override
    protected List<MapLayerPlacemark> loadReservedPlacemarks(int layerColour) {
        List<MapLayerPlacemark> placemarks = new ArrayList<>();
        try {
            JSONArray reservations = signedInSource(PASSWORD_KEY).request(BASE_URL + "Reservations").toJsonArray();
            for (int i = 0; i < reservations.length(); i++) {
                // getJSONObject throws on an entry that isn't an object, ending the loop with the
                // cars built so far.
                placemarks.add(reservedCar(reservations.getJSONObject(i), layerColour));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return placemarks;
    }

    private MapLayerPlacemark reservedCar(JSONObject reservation, int layerColour) {
        // optDouble gives NaN for a missing coordinate, optString an empty reservation id, and
        // optLong 0 for a missing end.
        return MapLayerPlacemark.CreateCommunautoVehicle(getContext(), layerColour, reservation.optDouble("latitude"), reservation.optDouble("longitude"), reservation.optString("reservationId"), reservation.optLong("end"));
    }
}
