/*
 * Follows a three-step booking against a local REST server. Sign-in reads the profile for a
 * customer id, and a reservation request returns its location. The offers for that request are
 * then read and the offer is accepted, and finally the reservation is read back. The handler and
 * the listener share history, so the last assertion checks server calls and status events in one
 * order. AsyncTasks run inline, so each click finishes all its calls before the next line runs.
 */
package com.calvalio.TAT.data.pogo;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.calvalio.TAT.LocalServer;
import com.calvalio.TAT.R;
import com.calvalio.TAT.layer.CarActionablePlacemarkService.CarActionStatus;
import com.calvalio.TAT.layer.MapLayerListener;
import com.calvalio.TAT.model.cpp.MapLayer;
import com.calvalio.TAT.model.cpp.MapLayerPlacemark;
import com.calvalio.TAT.ui.LoginDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The server takes rider:pw and answers every read with the same JSON. */
@RunWith(RobolectricTestRunner.class)
public class PogoPlacemarkServiceTest implements MapLayerListener {
    private final MapLayer layer = new MapLayer("pogo", "Pogo");
    private final MapLayerPlacemark car = new MapLayerPlacemark("P7", null, 46.81, -71.21, "pin-icon-car", null, 0, null, 0, 0, 0, 0, 0, 0, null, null, null, null, -1, null);
    private final List<String> history = new CopyOnWriteArrayList<>();
    private PogoPlacemarkService service;
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new LocalServer(call -> {
            // Stripping the API prefix keeps history and the routing below short.
            String path = call.path.replace("/rest/8/v1/", "");
            history.add((call.method + " " + path + " " + call.body).trim());
            // A call without the fixed Basic header gets 401. A reservation request gets 201 and a
            // Location naming request 555, and every other path gets the same customer and
            // reservation list.
            return !"Basic cmlkZXI6cHc=".equals(call.header("Authorization")) ? new Object[] {401, ""}
                    : path.equals("ReservationRequests") ? new Object[] {201, "", "Location", "/rest/8/v1/ReservationRequests/555"}
                    : new Object[] {200, "{\"customers\":[{\"id\":31}],\"listData\":[{\"id\":9001,\"untilUtc\":\"2099-01-01T00:00:00\",\"item\":{\"id\":\"P7\",\"licencePlate\":\"POGO 7\"}}]}"};
        });
        // Resetting the singleton gives this activity a fresh service.
        ReflectionHelpers.setStaticField(PogoPlacemarkService.class, "instance", null);
        service = PogoPlacemarkService.getInstance(Robolectric.buildActivity(FragmentActivity.class).setup().get());
        service.addListener(this);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Override
    public void onLayerEvent(MapLayer layer, Object eventData) {
    }

    @Override
    public void onActionStatusChanged(MapLayer layer, MapLayerPlacemark placemark, CarActionStatus status) {
        history.add((placemark == null ? "sign-in " : placemark.getId() + " ") + status);
    }

    private LoginDialog submit(String password) {
        LoginDialog dialog = (LoginDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.login_username)).setText("rider");
        ((TextView) dialog.findViewById(R.id.login_password)).setText(password);
        dialog.getButton(LoginDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    @Test
    public void signInFindsTheCustomerAndBooksThroughAnOfferThenReadsTheReservation() {
        // Booking while signed out opens the login dialog that submit fills.
        service.bookPlacemark(layer, car);
        LoginDialog dialog = submit("wrong");
        assertEquals(service.getContext().getString(R.string.invalid_username_password), ((TextView) dialog.findViewById(R.id.login_message)).getText().toString());
        submit("pw");
        // The customer id comes from the first entry of customers in the profile reply.
        assertEquals("31", service.getPreferences().getString("pogo_customer_id", null));
        // The booking id is the item id, P7, not the reservation id 9001.
        assertEquals("P7", car.getModelInfo().getBookingId());
        assertEquals("pin-icon-car-reserved", car.getAnnotationInfo().getIcon());

        MapLayerPlacemark reserved = service.loadReservedPlacemarks(0).get(0);
        assertEquals(service.getContext().getString(R.string.reserved_vehicle) + ": POGO 7", reserved.getAnnotationInfo().getTitle());
        // Request id 555 is taken from the Location header and offer id 9001 from listData. The
        // status events follow the calls because tasks run inline.
        assertEquals(Arrays.asList("GET Profile", "sign-in ERROR", "GET Profile", "POST ReservationRequests cityId=11&reservationType=14&customerId=31&itemId=P7",
                "GET ReservationOffers?requestId=555", "POST Reservations offerId=9001", "sign-in SUCCESS", "P7 SUCCESS", "GET Reservations"), history);
    }
}
