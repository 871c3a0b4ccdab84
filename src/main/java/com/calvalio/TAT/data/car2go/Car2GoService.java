/*
 * Binds the shared reservation flow of CarActionablePlacemarkService to the car2go API under
 * BASE_URL. Selecting a placemark starts sign-in against account. Reserving posts the car's VIN to
 * bookings and hands the returned car to keepReservation, and cancelling posts to the booking's
 * cancel path. The reserved cars are read from bookings, with any entry that yields no placemark
 * skipped. Signed-in calls use the password stored under PASSWORD_KEY, which signOut deletes, and
 * openInCar2Go passes a reserved car over to the car2go app.
 */
package com.calvalio.TAT.data.car2go;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;
import com.calvalio.TAT.layer.CarActionablePlacemarkService;
import com.calvalio.TAT.model.cpp.MapLayer;
import com.calvalio.TAT.model.cpp.MapLayerPlacemark;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * car2go: sign in, reserve a car by its VIN, cancel, and the reserved car with its fuel level. A
 * reserved car is driven with the car2go app.
 */
public class Car2GoService extends CarActionablePlacemarkService {
    private static final String BASE_URL = "https://car2go.example/api/v2/";
    private static final String PASSWORD_KEY = "car2go_password";
    /**
     * Used both to find the installed app and to build its store link.
     */
    private static final String CAR2GO_PACKAGE = "com.car2go";
    private static Car2GoService instance;

    /**
     * Created on the first call and then kept; later calls get the same instance whatever context
     * they pass.
     */
    public static Car2GoService getInstance(Context context) {
        if (instance == null) {
            instance = new Car2GoService(context);
        }
        return instance;
    }

    private Car2GoService(Context context) {
        super(context, "car2go");
    }

    @Override
    public void signOut(MapLayer layer) {
        super.signOut(layer);
        getPreferences().edit().remove(PASSWORD_KEY).apply();
    }

    @Override
    public void onPlacemarkSelected(MapLayer layer, LatLng position, MapLayerPlacemark placemark) {
        signIn(layer, placemark, BASE_URL + "account", PASSWORD_KEY);
    }

    @Override
    protected CarActionStatus reserveVehicle(MapLayer layer, MapLayerPlacemark placemark) {
        try {
            // The placemark's id is sent as the VIN; any failure is caught below and reported as
            // ERROR.
            return keepReservation(placemark, MapLayerPlacemark.CreateCar2GoVehicle(getContext(), signedInSource(PASSWORD_KEY).request(BASE_URL + "bookings", "vin=" + placemark.getId()).toJsonObject(), layer.getColor()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return CarActionStatus.ERROR;
    }

    @Override
    protected CarActionStatus cancelReservation(MapLayerPlacemark placemark) {
        return cancelAt(BASE_URL + "bookings/" + placemark.getModelInfo().getBookingId() + "/cancel", PASSWORD_KEY);
    }

    @Override
    protected List<MapLayerPlacemark> loadReservedPlacemarks(int layerColour) {
        List<MapLayerPlacemark> placemarks = new ArrayList<>();
        try {
            JSONArray bookings = signedInSource(PASSWORD_KEY).request(BASE_URL + "bookings").toJsonArray();
            for (int i = 0; i < bookings.length(); i++) {
                MapLayerPlacemark placemark = MapLayerPlacemark.CreateCar2GoVehicle(getContext(), bookings.getJSONObject(i), layerColour);
                // A booking that CreateCar2GoVehicle turns into null is left out of the list.
                if (placemark != null) {
                    placemarks.add(placemark);
                }
            }
        } catch (Exception e) {
            // An exception stops the loop, and the cars read before it are still returned.
            e.printStackTrace();
        }
        return placemarks;
    }

    /**
     * Opens the car2go app, or its store page when it is not installed.
     */
    public void openInCar2Go(MapLayerPlacemark placemark) {
        // null when the package is not installed or has no launcher activity.
        Intent intent = getContext().getPackageManager().getLaunchIntentForPackage(CAR2GO_PACKAGE);
        if (intent == null) {
            // A market: URI is opened by the store app on the car2go package's page.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + CAR2GO_PACKAGE));
        }
        getContext().startActivity(intent);
    }
}
