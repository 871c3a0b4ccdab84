/*
 * Books cars in two steps. A background request asks when the chosen car is free, then a
 * return-time picker limited to that window takes the user's choice, and only after that does the
 * inherited booking run. reserveVehicle sends the start and return times that the last picker
 * stored in fields. Every request carries getProviderType, and the layer id, user name and
 * password keys include it, so providers keep separate accounts.
 */
package com.calvalio.TAT.data.reservauto;

import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.model.LatLng;
import com.calvalio.TAT.layer.CarActionablePlacemarkService;
import com.calvalio.TAT.model.cpp.MapLayer;
import com.calvalio.TAT.model.cpp.MapLayerPlacemark;
import com.calvalio.TAT.ui.CalendarListener;
import com.calvalio.TAT.ui.ReturnTimePickerFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Reservauto reservation system of Communauto and its partners; each subclass is one provider
 * (getProviderType) with an account of its own. A car is reserved from the time the provider says
 * it is free to a return time the user picks within its free time.
 */
public class ReservautoService extends CarActionablePlacemarkService {
    private static final String BASE_URL = "https://reservauto.example/api/";
    /**
     * One shared instance, replaced whenever a different activity asks, so the picker is shown
     * through the fragment manager of the activity that asked last.
     */
    private static ReservautoService instance;

    private final FragmentActivity activity;
    /**
     * Set from the availability's "from" when it arrives, and read by reserveVehicle.
     */
    private long startTime;
    /**
     * The picked return time in epoch milliseconds from Calendar.getTimeInMillis. It stays set
     * after a booking and is stored as the car's reservedUntil.
     */
    private long returnTime;

    public static ReservautoService getInstance(FragmentActivity activity) {
        // Activities are compared by reference, so a new activity, e.g. after a rotation, gets a
        // fresh instance and the stored times start over.
        if (instance == null || instance.activity != activity) {
            instance = new ReservautoService(activity);
        }
        return instance;
    }

    protected ReservautoService(FragmentActivity activity) {
        super(activity, "reservauto");
        this.activity = activity;
    }

    /**
     * Subclasses override this for their provider. 1 is used when none does, and getInstance only
     * ever builds this base type.
     */
    protected int getProviderType() {
        return 1;
    }

    @Override
    public String getLayerId() {
        // Appending the provider type makes the inherited user name key and passwordKey differ per
        // provider; type 1, for example, appends "1" to the inherited id.
        return super.getLayerId() + getProviderType();
    }

    private String passwordKey() {
        return getLayerId() + "_password";
    }

    @Override
    public void signOut(MapLayer layer) {
        super.signOut(layer);
        getPreferences().edit().remove(passwordKey()).apply();
    }

    @Override
    public void onPlacemarkSelected(MapLayer layer, LatLng position, MapLayerPlacemark placemark) {
        signIn(layer, placemark, BASE_URL + "Account?providerType=" + getProviderType(), passwordKey());
    }

    /**
     * Asks the provider when the car is free and the user for a return time, then books.
     */
    @Override
    public void bookPlacemark(final MapLayer layer, final MapLayerPlacemark placemark) {
        // The inherited booking handles a user who isn't signed in, and no availability is asked
        // for then.
        if (!isLoggedIn()) {
            super.bookPlacemark(layer, placemark);
            return;
        }

        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                try {
                    // Runs off the main thread. Any failure returns null, which onPostExecute
                    // reports as ERROR.
                    return signedInSource(passwordKey()).request(BASE_URL + "Vehicles/" + placemark.getId() + "/Availability?providerType=" + getProviderType()).toJsonObject();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(JSONObject availability) {
                if (availability == null) {
                    onBookingResult(layer, placemark, CarActionStatus.ERROR);
                    return;
                }

                // optLong gives 0 for a missing field, so a response without "from" starts both
                // the range and the reservation at 0.
                startTime = availability.optLong("from");
                ReturnTimePickerFragment picker = new ReturnTimePickerFragment();
                picker.setRange(startTime, availability.optLong("until"));
                picker.setListener(new CalendarListener() {
                    @Override
                    public void onCalendarChosen(Calendar calendar) {
                        returnTime = calendar.getTimeInMillis();
                        // ReservautoService.super skips this override, so the picked time leads
                        // into the inherited booking instead of a second availability request.
                        ReservautoService.super.bookPlacemark(layer, placemark);
                    }
                });
                picker.show(activity.getSupportFragmentManager(), "return_time");
            }
        }.execute();
    }

    @Override
    protected CarActionStatus reserveVehicle(MapLayer layer, MapLayerPlacemark placemark) {
        try {
            // The start is the provider's free-from time, not the moment of booking. getString
            // throws when the response has no reservationId, which gives ERROR before anything is
            // stored on the placemark.
            JSONObject reservation = signedInSource(passwordKey()).request(BASE_URL + "Reservations", "providerType=" + getProviderType() + "&vehicleId=" + placemark.getId() + "&start=" + startTime + "&end=" + returnTime).toJsonObject();
            placemark.getModelInfo().setBookingId(reservation.getString("reservationId"));
            // The car's model info keeps the picked return time as the end of its reservation.
            placemark.getModelInfo().setReservedUntil(returnTime);
            return CarActionStatus.SUCCESS;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return CarActionStatus.ERROR;
    }

    @Override
    protected CarActionStatus cancelReservation(MapLayerPlacemark placemark) {
        return cancelAt(BASE_URL + "Reservations/" + placemark.getModelInfo().getBookingId() + "/Cancel?providerType=" + getProviderType(), passwordKey());
    }

    @Override
    protected List<MapLayerPlacemark> loadReservedPlacemarks(int layerColour) {
        List<MapLayerPlacemark> placemarks = new ArrayList<>();
        try {
            JSONArray reservations = signedInSource(passwordKey()).request(BASE_URL + "Reservations?providerType=" + getProviderType()).toJsonArray();
            for (int i = 0; i < reservations.length(); i++) {
                // getJSONObject throws on an entry that isn't an object, so the loop stops there
                // and the cars built so far are returned. A missing coordinate becomes NaN and a
                // missing end becomes 0.
                JSONObject reservation = reservations.getJSONObject(i);
                placemarks.add(MapLayerPlacemark.CreateCommunautoVehicle(getContext(), layerColour, reservation.optDouble("latitude"), reservation.optDouble("longitude"), reservation.optString("reservationId"), reservation.optLong("end")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return placemarks;
    }
}
