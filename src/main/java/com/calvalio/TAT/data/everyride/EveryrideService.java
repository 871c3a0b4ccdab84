/*
 * Books cars of one provider through a shared account API. The provider id given to the
 * constructor goes into every request, so each subclass serves one provider. Selecting a placemark
 * signs in with the password kept under passwordPrefKey. Reservations, cancels and the
 * reserved-car list go through signedInSource with that same key, and signOut clears the key after
 * the inherited sign-out.
 */
package com.calvalio.TAT.data.everyride;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.calvalio.TAT.layer.CarActionablePlacemarkService;
import com.calvalio.TAT.model.cpp.MapLayer;
import com.calvalio.TAT.model.cpp.MapLayerPlacemark;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The car-sharing providers on the Everyride platform (Enjoy, Twist): one account API where each
 * call names the provider. Sign in, reserve a car by its id, cancel, and the reserved cars.
 */
public class EveryrideService extends CarActionablePlacemarkService {
    private static final String BASE_URL = "https://everyride.example/api/";

    private final String passwordPrefKey;
    private final String providerId;

    protected EveryrideService(Context context, String serviceId, String passwordPrefKey, String providerId) {
        super(context, serviceId);
        this.passwordPrefKey = passwordPrefKey;
        this.providerId = providerId;
    }

    @Override
    public void signOut(MapLayer layer) {
        super.signOut(layer);
        // The password lives under a key only this class knows, so it is removed here after the
        // inherited sign-out.
        getPreferences().edit().remove(passwordPrefKey).apply();
    }

    @Override
    public void onPlacemarkSelected(MapLayer layer, LatLng position, MapLayerPlacemark placemark) {
        signIn(layer, placemark, BASE_URL + "user?providerID=" + providerId, passwordPrefKey);
    }

    @Override
    protected CarActionStatus reserveVehicle(MapLayer layer, MapLayerPlacemark placemark) {
        try {
            // The booking response becomes a placemark in the layer's colour and is handed to
            // keepReservation, whose status is returned. Any failure in the request, the parsing
            // or the building falls to the catch and gives ERROR.
            return keepReservation(placemark, MapLayerPlacemark.CreateEveryrideVehicle(getContext(), signedInSource(passwordPrefKey).request(BASE_URL + "bookings", "providerID=" + providerId + "&vehicleID=" + placemark.getId()).toJsonObject(), layer.getColor()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return CarActionStatus.ERROR;
    }

    @Override
    protected CarActionStatus cancelReservation(MapLayerPlacemark placemark) {
        return cancelAt(BASE_URL + "bookings/" + placemark.getModelInfo().getBookingId() + "/cancel?providerID=" + providerId, passwordPrefKey);
    }

    @Override
    protected List<MapLayerPlacemark> loadReservedPlacemarks(int layerColour) {
        List<MapLayerPlacemark> placemarks = new ArrayList<>();
        try {
            JSONArray bookings = signedInSource(passwordPrefKey).request(BASE_URL + "bookings?providerID=" + providerId).toJsonArray();
            for (int i = 0; i < bookings.length(); i++) {
                // optJSONObject gives null for an entry that isn't an object. Any entry that
                // CreateEveryrideVehicle turns into no placemark is skipped rather than ending the
                // list.
                MapLayerPlacemark placemark = MapLayerPlacemark.CreateEveryrideVehicle(getContext(), bookings.optJSONObject(i), layerColour);
                if (placemark != null) {
                    placemarks.add(placemark);
                }
            }
        } catch (Exception e) {
            // A failed request leaves the list empty, never null.
            e.printStackTrace();
        }
        return placemarks;
    }
}
