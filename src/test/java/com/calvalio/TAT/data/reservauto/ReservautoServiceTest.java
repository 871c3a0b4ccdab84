/*
 * Drives a full car booking against a local HTTP server. ReservautoService.bookPlacemark opens a
 * LoginDialog, and the credentials typed there go out as a Basic Authorization header. The service
 * then reads the account and the car's availability and shows a return-time picker fragment tagged
 * return_time. Confirming a time posts a reservation. The test checks the exact request sequence,
 * and that the same placemark object ends up reserved with the returned booking id and a reserved
 * icon. The singleton must be cleared first and async tasks run inline, so each step is complete
 * before the next click.
 */
package com.calvalio.TAT.data.reservauto;

import static org.junit.Assert.assertEquals;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.calvalio.TAT.LocalServer;
import com.calvalio.TAT.R;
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
import java.util.Calendar;
import java.util.stream.Collectors;

/** Communauto: the car is free from 9:00 tomorrow for four hours; the server takes rider:pw. */
@RunWith(RobolectricTestRunner.class)
public class ReservautoServiceTest {
    @Test
    public void theReturnTimeChosenInThePickerIsBookedAndTheCarShowsReserved() throws Exception {
        // AsyncTasks run on the calling thread, so each network step finishes before the next
        // dialog lookup; otherwise the login or picker dialog would not exist yet.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Builds tomorrow at 09:00:00.000 local time. The milliseconds are zeroed separately
        // because set(year, month, day, hour, minute, second) leaves them as they were, and from
        // must match the start in the POST body exactly.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_MONTH, 1);
        at.set(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH), 9, 0, 0);
        at.set(Calendar.MILLISECOND, 0);
        long from = at.getTimeInMillis();
        // Answers 200 only when the Authorization header equals the expected value, otherwise 401.
        // Availability paths get a window from from to four hours later; every other path gets a
        // reservation id.
        try (LocalServer server = new LocalServer(call -> new Object[] {"Basic cmlkZXI6cHc=".equals(call.header("Authorization")) ? 200 : 401,
                call.path.contains("Availability") ? "{\"from\":" + from + ",\"until\":" + (from + 4 * 3600_000L) + "}" : "{\"reservationId\":\"R-7\"}"})) {
            // Clears the cached singleton so getInstance builds a service bound to this activity,
            // not one left over from another test.
            ReflectionHelpers.setStaticField(ReservautoService.class, "instance", null);
            FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            // Only the id, the position and the icon name are used later; the icon gains a
            // -reserved suffix once booked.
            MapLayerPlacemark car = new MapLayerPlacemark("1204", null, 45.5, -73.57, "pin-icon-communauto", null, 0, null, 0, 0, 0, 0, 0, 0, null, null, null, null, -1, null);
            ReservautoService.getInstance(activity).bookPlacemark(new MapLayer("communauto", "Communauto"), car);
            LoginDialog login = (LoginDialog) ShadowDialog.getLatestDialog();
            ((TextView) login.findViewById(R.id.login_username)).setText("rider");
            ((TextView) login.findViewById(R.id.login_password)).setText("pw");
            // Submitting the login starts the account request; idling the main looper lets its
            // result reach the UI and open the picker.
            login.getButton(LoginDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();

            // the picker opens at 9:00; its time dialog is turned to 11:40, which it takes as 11:30
            AlertDialog picker = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("return_time")).getDialog();
            // Opens the time dialog from the picker's time field, so the latest dialog is the
            // TimePickerDialog.
            picker.findViewById(R.id.picker_time).performClick();
            TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
            time.updateTime(11, 40);
            time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();

            // 11:30 is 150 minutes after 9:00, so end = from + 150 * 60 000 ms = from + 9 000 000
            // ms.
            long end = from + 150 * 60_000L;
            // Each call is rendered as method, path and body, trimmed so bodiless GETs lose the
            // trailing space. The order is fixed: account, then availability, then the reservation
            // post.
            assertEquals(Arrays.asList("GET /api/Account?providerType=1", "GET /api/Vehicles/1204/Availability?providerType=1",
                    "POST /api/Reservations providerType=1&vehicleId=1204&start=" + from + "&end=" + end),
                    server.calls.stream().map(call -> (call.method + " " + call.path + " " + call.body).trim()).collect(Collectors.toList()));
            // The reservation is written back onto the placemark object that was passed to
            // bookPlacemark.
            assertEquals(end, car.getModelInfo().getReservedUntil());
            assertEquals("R-7", car.getModelInfo().getBookingId());
            assertEquals("pin-icon-communauto-reserved", car.getAnnotationInfo().getIcon());
        }
    }
}
