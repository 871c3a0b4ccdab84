/*
 * Tests sign-in and booking against a local SOAP server whose one reply holds a login result, a
 * booking result and the current booking. The handler and the listener both append to history, so
 * SOAP bodies and status events land in one ordered list that the test compares at the end.
 * bookingAccepted lets the test refuse one booking and accept the next without a new server.
 */
package com.calvalio.TAT.data.evo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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

/** The SOAP server answers every operation with all the results. */
@RunWith(RobolectricTestRunner.class)
public class EvoPlacemarkServiceTest implements MapLayerListener {
    /**
     * The exact login body the server accepts. The password appears XML-escaped, so the test also
     * checks that special characters are escaped before sending.
     */
    private static final String LOGIN = "<ValidateLogin><Login>rider@evo</Login><Password>p&amp;ss&lt;1&gt;</Password></ValidateLogin>";
    private static final String USER = "<UserToken>tok-9</UserToken><UserId>77</UserId>";
    /**
     * A booking request carries the token and user id returned in the login content, plus the
     * vehicle id.
     */
    private static final String BOOKING = "<CreateBooking>" + USER + "<VehiculeId>V42</VehiculeId></CreateBooking>";
    private final MapLayer layer = new MapLayer("evo", "Evo");
    private final MapLayerPlacemark car = new MapLayerPlacemark("V42", null, 49.28, -123.12, "pin-icon-car", null, 0, "Evo", 0, 0, 0, 0, 0, 0, "PIN", null, null, null, -1, null);
    /**
     * Written both by the server handler and by the listener.
     */
    private final List<String> history = new CopyOnWriteArrayList<>();
    /**
     * Read by the server handler each time it builds a reply, so a change made by the test applies
     * to the next request.
     */
    private volatile boolean bookingAccepted = true;
    private EvoPlacemarkService service;
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new LocalServer(call -> {
            // Keeps only the content of soap:Body by cutting everything up to the opening tag and
            // from the closing tag onwards.
            history.add(call.body.replaceAll(".*<soap:Body>|</soap:Body>.*", ""));
            // Success is true only when the body contains LOGIN, so any other password is refused.
            return new Object[] {200, "<r><ValidateLoginResult><Success>" + call.body.contains(LOGIN) + "</Success><Content>" + USER + "</Content></ValidateLoginResult>"
                    + "<CreateBookingResult><Success>" + bookingAccepted + "</Success></CreateBookingResult><CurrentBooking><Vehicule><Id>V42</Id>"
                    + "<LicensePlate>EVO 042</LicensePlate><Position><Lat>49.28</Lat><Lon>-123.12</Lon></Position></Vehicule></CurrentBooking></r>"};
        });
        ReflectionHelpers.setStaticField(EvoPlacemarkService.class, "instance", null);
        service = EvoPlacemarkService.getInstance(Robolectric.buildActivity(FragmentActivity.class).setup().get());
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
        // A null placemark marks a sign-in status rather than a car's.
        history.add((placemark == null ? "sign-in " : placemark.getId() + " ") + status);
    }

    private LoginDialog submit(String password) {
        LoginDialog dialog = (LoginDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.login_username)).setText("rider@evo");
        ((TextView) dialog.findViewById(R.id.login_password)).setText(password);
        dialog.getButton(LoginDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    @Test
    public void aRefusedSignInOrBookingGivesErrorAndTheBookedCarIsReadBack() {
        service.bookPlacemark(layer, car);
        LoginDialog dialog = submit("wrong");
        assertEquals(service.getContext().getString(R.string.invalid_username_password), ((TextView) dialog.findViewById(R.id.login_message)).getText().toString());
        assertFalse(service.isLoggedIn());

        // Only calls made from here on are compared.
        history.clear();
        bookingAccepted = false;
        // The right password signs in, but the refused booking leaves the car unreserved and is
        // reported as V42 ERROR.
        submit("p&ss<1>");
        assertFalse(car.getModelInfo().isReserved());
        bookingAccepted = true;
        // Already signed in, so no dialog opens: the service logs in again and books, and the car
        // turns reserved.
        service.bookPlacemark(layer, car);
        ShadowLooper.idleMainLooper();
        // The password is kept unescaped in preferences.
        assertEquals("p&ss<1>", service.getPreferences().getString("evo_password", null));
        assertEquals("pin-icon-car-reserved", car.getAnnotationInfo().getIcon());

        // Loading reserved cars logs in and asks for the current booking, and the title uses that
        // booking's license plate.
        MapLayerPlacemark reserved = service.loadReservedPlacemarks(0).get(0);
        assertEquals(service.getContext().getString(R.string.reserved_vehicle) + ": EVO 042", reserved.getAnnotationInfo().getTitle());
        assertEquals(Arrays.asList(LOGIN, LOGIN, BOOKING, "sign-in SUCCESS", "V42 ERROR", LOGIN, BOOKING, "V42 SUCCESS", LOGIN, "<CurrentBooking>" + USER + "</CurrentBooking>"), history);
    }
}
