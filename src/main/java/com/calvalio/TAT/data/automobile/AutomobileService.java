/*
 * Binds the shared reservation flow of CarActionablePlacemarkService to the Auto-mobile API under
 * BASE_URL. Selecting a placemark starts sign-in against Account. Reserving posts the vehicle id
 * to Reservations and hands the returned vehicle to keepReservation, and cancelling posts to the
 * booking's Cancel path. The reserved cars are read from Reservations. Every signed-in call goes
 * through signedInSource with the password stored under PASSWORD_KEY, which signOut deletes.
 */
package com.calvalio.TAT.data.automobile;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.calvalio.TAT.layer.CarActionablePlacemarkService;
import com.calvalio.TAT.model.cpp.MapLayer;
import com.calvalio.TAT.model.cpp.MapLayerPlacemark;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Auto-mobile: sign in, reserve a car by its id, cancel, and the reserved cars.
 */
public class AutomobileService extends CarActionablePlacemarkService {
    private static final String BASE_URL = "https://automobile.example/api/";
    private static final String PASSWORD_KEY = "automobile_password";
    private static AutomobileService instance;

    /**
     * Created on the first call and then kept; later calls get the same instance whatever context
     * they pass.
     */
    public static AutomobileService getInstance(Context context) {
        if (instance == null) {
            instance = new AutomobileService(context);
        }
        return instance;
    }

    private AutomobileService(Context context) {
        super(context, "automobile");
    }

    @Override
    public void signOut(MapLayer layer) {
        super.signOut(layer);
        getPreferences().edit().remove(PASSWORD_KEY).apply();
    }

    @Override
    public void onPlacemarkSelected(MapLayer layer, LatLng position, MapLayerPlacemark placemark) {
        signIn(layer, placemark, BASE_URL + "Account", PASSWORD_KEY);
    }

    @Override
    protected CarActionStatus reserveVehicle(MapLayer layer, MapLayerPlacemark placemark) {
        try {
            // Any failure, whether in sign-in, the request or reading the answer, is caught and
            // reported as ERROR.
            return keepReservation(placemark, MapLayerPlacemark.CreateAutomobileVehicle(getContext(), signedInSource(PASSWORD_KEY).request(BASE_URL + "Reservations", "vehicleId=" + placemark.getId()).toJsonObject(), layer.getColor(), 0));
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
            JSONArray vehicles = signedInSource(PASSWORD_KEY).request(BASE_URL + "Reservations").toJsonArray();
            for (int i = 0; i < vehicles.length(); i++) {
                // An entry that fails stops the loop, and the cars read before it are still
                // returned.
                placemarks.add(MapLayerPlacemark.CreateAutomobileVehicle(getContext(), vehicles.getJSONObject(i), layerColour, 0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return placemarks;
    }
}
