/*
 * Signs a user in to a vehicle-booking account over HTTP, books a vehicle through a request, offer
 * and confirmation exchange, and lists the user's current reservations for a map layer. One shared
 * instance keeps the password and customer id both in fields and in preferences, and isLoggedIn
 * rests only on the customer id. The sign-in check runs on a background task. On the main thread
 * it then either books the chosen placemark through the base class or marks the credentials as
 * invalid. The base class calls reserveVehicle and loadReservedPlacemarks off the main thread, and
 * each turns every failure into ERROR or an empty list.
 */
package com.calvalio.TAT.data.pogo;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.format.DateUtils;

import com.google.android.gms.maps.model.LatLng;
import com.calvalio.TAT.R;
import com.calvalio.TAT.data.ApiResponse;
import com.calvalio.TAT.data.BaseOnlineSource;
import com.calvalio.TAT.data.HttpException;
import com.calvalio.TAT.layer.CarActionablePlacemarkService;
import com.calvalio.TAT.layer.CarActionablePlacemarkService.CarActionStatus;
import com.calvalio.TAT.layer.MapLayerListener;
import com.calvalio.TAT.model.cpp.MapLayer;
import com.calvalio.TAT.model.cpp.MapLayerPlacemark;
import com.calvalio.TAT.model.stats.StatsTracker;
import com.calvalio.TAT.ui.LoginDialog;
import com.calvalio.TAT.ui.LoginListener;
import com.calvalio.TAT.util.AnalyticsTracker;
import com.calvalio.TAT.util.CharSequenceUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.json.JSONArray;
import org.json.JSONObject;

public class PogoPlacemarkService extends CarActionablePlacemarkService {
    /**
     * Created on the first getInstance call and reused afterwards, so the context passed to later
     * calls is ignored.
     */
    private static PogoPlacemarkService instance;

    /**
     * Field initialisers run after the super constructor, so the preferences are ready here and a
     * sign-in stored in an earlier run is restored into memory.
     */
    String password = super.getPreferences().getString("pogo_password", null);
    String customerId = super.getPreferences().getString("pogo_customer_id", null);

    public static PogoPlacemarkService getInstance(Context context) {
        if (instance == null) {
            instance = new PogoPlacemarkService(context);
        }

        return instance;
    }

    private PogoPlacemarkService(Context context) {
        super(context, "pogo");
    }

    @Override
    public boolean isLoggedIn() {
        // True once a customer id is known, whether it came from preferences or from
        // verifyAccount; a password alone does not count.
        return !CharSequenceUtils.isEmpty(customerId);
    }

    @Override
    public void signOut(final MapLayer layer) {
        // The fields are cleared as well as the stored keys, so isLoggedIn turns false at once and
        // later requests no longer carry the old password.
        super.signOut(layer);

        password = null;
        customerId = null;
        super.getPreferences()
                .edit()
                .remove("pogo_password")
                .remove("pogo_customer_id")
                .apply();
    }

    @Override
    public void onPlacemarkSelected(final MapLayer layer, LatLng latLng, final MapLayerPlacemark placemark) {
        // Each dialog submit starts its own verification task. The username goes through
        // setUsername and the password straight into the shared field before the server has
        // accepted them.
        showSignInDialog(new LoginListener() {
            @Override
            public void onSubmit(final DialogInterface dialog, String username, String passwordParam) {
                setUsername(username);
                password = passwordParam;

                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        return verifyAccount();
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        onVerified(result);
                    }

                    protected Boolean verifyAccount() {
                        // The profile request is signed with the credentials just entered; its
                        // customers list supplies the id that every later booking sends.
                        BaseOnlineSource dataSource = new BaseOnlineSource(getContext(), true);
                        dataSource.setCredentials(getUsername(), password);

                        try {
                            JSONObject json = dataSource.request("http://blc-cs-prod01.dyndns.org:8780/rest/8/v1/Profile", false).toJsonObject();

                            if (json != null) {
                                // customerId is replaced only when a JSON body arrives; if the
                                // request throws, any earlier value stays.
                                customerId = parseCustomerId(json);

                                // Credentials are stored and success is tracked only when a
                                // customer id was actually found.
                                if (isLoggedIn()) {
                                    getPreferences().edit()
                                            .putString("pogo_password", password)
                                            .putString("pogo_customer_id", customerId)
                                            .apply();

                                    AnalyticsTracker.getInstance(getContext()).trackActionWithLabel(R.string.stats_sharing, R.string.stats_sharing_sign_in, layer.getName());
                                    StatsTracker.getInstance(getContext()).trackEvent(layer, null, "sign-in-successful");
                                    return true;
                                }
                            }

                        } catch (Exception e) {
                            // Any exception during the check ends as false, so the dialog reports
                            // invalid credentials.
                            e.printStackTrace();
                            AnalyticsTracker.getInstance(getContext()).trackActionWithLabel(R.string.stats_sharing, R.string.stats_sharing_sign_in_error, layer.getName());
                        }

                        return false;
                    }

                    // Runs on the main thread. Success closes the dialog and, when the sign-in
                    // came from a tapped placemark, goes straight on to book it. Listeners hear
                    // SUCCESS or ERROR in both cases.
                    protected void onVerified(Boolean result) {
                        if (result) {
                            dialog.dismiss();

                            if (placemark != null) {
                                bookPlacemark(layer, placemark);
                            }
                        } else {
                            if (dialog instanceof LoginDialog) {
                                ((LoginDialog)dialog).showInvalidCredentials();
                            }
                        }

                        for (MapLayerListener listener: getListeners()) {
                            listener.onActionStatusChanged(layer, null, result ? CarActionStatus.SUCCESS : CarActionStatus.ERROR);
                        }
                    }
                }.execute();
            }
        }, layer);
    }

    @Override
    protected CarActionStatus reserveVehicle(MapLayer layer, MapLayerPlacemark placemark) {
        // Called off the main thread through bookPlacemark. It posts a reservation request, reads
        // the request id from the Location header, fetches that request's offers and confirms the
        // first one.
        BaseOnlineSource dataSource = new BaseOnlineSource(getContext(), true);
        dataSource.setCredentials(getUsername(), password);

        try {
            ApiResponse response = dataSource.request("http://blc-cs-prod01.dyndns.org:8780/rest/8/v1/ReservationRequests", ReservationUrls.buildBookingQuery(customerId, placemark.getId()));
            String bookingUrl = response.getHeader("Location");

            // The request id is the last path segment: a Location ending in
            // /ReservationRequests/42 gives "42". A missing header, or one that splits into a
            // single part, is treated as a failure.
            if (!CharSequenceUtils.isEmpty(bookingUrl) && bookingUrl.split("/").length > 1) {
                String[] parts = bookingUrl.split("/");
                String requestId = parts[parts.length - 1];

                CarActionStatus result = bookFromRequest(dataSource, requestId);
                // On success the placemark is marked reserved for 15 minutes from now, and its own
                // id is kept as the booking id. onBookingResult then shows the minutes left from
                // this end time.
                if (result == CarActionStatus.SUCCESS) {
                    placemark.getAnnotationInfo().setTitle(super.getContext().getString(R.string.reserved_vehicle));
                    placemark.getModelInfo().setReservedUntil(System.currentTimeMillis() + 15 * DateUtils.MINUTE_IN_MILLIS);
                    placemark.getModelInfo().setBookingId(placemark.getId());
                }

                return result;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return CarActionStatus.ERROR;
    }

    @Override
    protected CarActionStatus cancelReservation(MapLayerPlacemark placemark) {
        // Cancelling always fails here. canCancelReservation returns false, so the shared menu
        // never offers a cancel entry for this service.
        return CarActionStatus.ERROR;
    }

    @Override
    protected List<MapLayerPlacemark> loadReservedPlacemarks(int layerColour) {
        // Lists the account's reservations and keeps only those whose end time is still ahead. An
        // exception part way through keeps the placemarks already added, so the list may be
        // partial but is never null.
        BaseOnlineSource dataSource = new BaseOnlineSource(getContext(), true);
        dataSource.setCredentials(getUsername(), password);

        List<MapLayerPlacemark> placemarks = new ArrayList<>();

        try {
            JSONObject json = dataSource.request("http://blc-cs-prod01.dyndns.org:8780/rest/8/v1/Reservations").toJsonObject();

            if (json != null) {
                JSONArray reservations = json.optJSONArray("listData");

                if (reservations != null) {
                    for (int i = 0; i < reservations.length(); i++) {
                        JSONObject placemarkJson = reservations.optJSONObject(i);

                        if (placemarkJson != null) {
                            MapLayerPlacemark placemark = MapLayerPlacemark.CreatePogoVehicle(getContext(), placemarkJson, layerColour);
                            if (placemark != null && placemark.getModelInfo().getReservedUntil() > System.currentTimeMillis()) {
                                placemarks.add(placemark);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return placemarks;
    }

    @Override
    protected boolean canCancelReservation() {
        return false;
    }

    /**
     * Uses only the first customer of the profile. optInt yields 0 when the id is missing, so the
     * result is then "0", which isLoggedIn accepts as signed in.
     */
    private String parseCustomerId(JSONObject json) {
        if (json != null) {
            JSONArray customers = json.optJSONArray("customers");

            if (customers != null && customers.length() > 0) {
                JSONObject customer = customers.optJSONObject(0);

                if (customer != null) {
                    return customer.optInt("id") + "";
                }
            }
        }

        return null;
    }

    /**
     * Only the first offer is taken. A missing list, an empty list or a non-object entry gives
     * ERROR without any confirmation call.
     */
    private CarActionStatus bookFromRequest(BaseOnlineSource dataSource, String requestId) throws HttpException, IOException, OAuthCommunicationException, OAuthExpectationFailedException, OAuthMessageSignerException {
        JSONObject json = dataSource.request(ReservationUrls.buildOffersUrl(requestId)).toJsonObject();

        if (json != null) {
            JSONArray offers = json.optJSONArray("listData");

            if (offers != null) {
                JSONObject offer = offers.optJSONObject(0);

                if (offer != null) {
                    return confirmOffer(dataSource, offer.optInt("id"));
                }
            }
        }

        return CarActionStatus.ERROR;
    }

    /**
     * Confirms by posting the offer id to the reservations collection. Only status 200 or 201
     * counts as success, so for example 204 gives ERROR.
     */
    private CarActionStatus confirmOffer(BaseOnlineSource dataSource, int offerId) throws HttpException, IOException, OAuthCommunicationException, OAuthExpectationFailedException, OAuthMessageSignerException {
        ApiResponse response = dataSource.request("http://blc-cs-prod01.dyndns.org:8780/rest/8/v1/Reservations", "offerId=" + offerId);
        return response.getStatusCode() == 200 || response.getStatusCode() == 201 ? CarActionStatus.SUCCESS : CarActionStatus.ERROR;
    }
}
