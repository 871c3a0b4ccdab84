/*
 * Walks the car-booking flow through the sign-in dialog against a local server. A refused sign-in
 * leaves the service signed out, and a good one books the car, marks it reserved and lets the
 * reserved car be loaded back. AsyncTasks run inline, so each click finishes its network calls
 * before the next line runs. The server's recorded calls prove the order: one user check per
 * sign-in, then the booking, then the booking list.
 */
package com.calvalio.TAT.data.everyride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.calvalio.TAT.LocalServer;
import com.calvalio.TAT.R;
import com.calvalio.TAT.data.e.enjoy.EnjoyDataSource;
import com.calvalio.TAT.model.cpp.MapLayer;
import com.calvalio.TAT.model.cpp.MapLayerPlacemark;
import com.calvalio.TAT.ui.LoginDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.stream.Collectors;

/** Enjoy on the Everyride platform; the server takes rider:pw. */
@RunWith(RobolectricTestRunner.class)
public class EveryrideServiceTest {
    /**
     * Fills both fields, clicks the positive button and idles the main looper, so the dialog's
     * result is handled before this returns.
     */
    private static void submit(LoginDialog dialog, String password) {
        ((TextView) dialog.findViewById(R.id.login_username)).setText("rider");
        ((TextView) dialog.findViewById(R.id.login_password)).setText(password);
        dialog.getButton(LoginDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aRefusedSignInSignsOutAndTheNextOneReservesTheCarAndFindsItAgain() throws Exception {
        // Runs AsyncTasks on the calling thread so their network work completes synchronously.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String booking = "{\"bookingID\":\"B-1\",\"vehicle\":{\"providerID\":210,\"virtualRentalID\":\"EN5\",\"plates\":\"EN 555\"}}";
        // Only the one fixed Basic header gets 200. A POST is answered with the booking object and
        // a GET with a one-element array holding it.
        try (LocalServer server = new LocalServer(call -> new Object[] {"Basic cmlkZXI6cHc=".equals(call.header("Authorization")) ? 200 : 401,
                call.method.equals("POST") ? booking : "[" + booking + "]"})) {
            // Clearing the singleton makes getInstance build a new one bound to this activity.
            ReflectionHelpers.setStaticField(EnjoyDataSource.class, "instance", null);
            EnjoyDataSource service = EnjoyDataSource.getInstance(Robolectric.buildActivity(FragmentActivity.class).setup().get());
            MapLayerPlacemark car = new MapLayerPlacemark("EN5", null, 45.46, 9.19, "pin-icon-car", null, 0, null, 0, 0, 0, 0, 0, 0, null, null, null, null, -1, null);
            // The service is not signed in yet, so booking opens the login dialog that is read
            // back below.
            service.bookPlacemark(new MapLayer("enjoy", "Enjoy"), car);
            LoginDialog dialog = (LoginDialog) ShadowDialog.getLatestDialog();
            submit(dialog, "wrong");
            assertEquals(service.getContext().getString(R.string.invalid_username_password), ((TextView) dialog.findViewById(R.id.login_message)).getText().toString());
            assertFalse(service.isLoggedIn());

            submit(dialog, "pw");
            assertEquals("B-1", car.getModelInfo().getBookingId());
            // A reservation appends -reserved to the placemark's icon name.
            assertEquals("pin-icon-car-reserved", car.getAnnotationInfo().getIcon());
            MapLayerPlacemark reserved = service.loadReservedPlacemarks(0).get(0);
            assertEquals(service.getContext().getString(R.string.reserved_vehicle) + ": EN 555", reserved.getAnnotationInfo().getTitle());
            assertEquals("EN5", reserved.getId());
            // trim drops the trailing space when a call has no body.
            assertEquals(Arrays.asList("GET /api/user?providerID=210", "GET /api/user?providerID=210", "POST /api/bookings providerID=210&vehicleID=EN5",
                    "GET /api/bookings?providerID=210"), server.calls.stream().map(call -> (call.method + " " + call.path + " " + call.body).trim()).collect(Collectors.toList()));
        }
    }
}
