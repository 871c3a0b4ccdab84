/*
 * Drives the pass purchase and bike unlock from a station's menu, end to end. A LocalServer
 * answers each request by its path with a canned status and JSON body, and the activity is started
 * and awaited until map layer 201 exists. The account singleton is reset, given credentials and
 * fetched before its station menu is opened. The test then finds the ActionRequest fragment tagged
 * plan_list and waits between steps for the list to fill or the positive button to enable. After
 * each step it checks what the dialog shows and the last body the server received.
 */
package com.calvalio.TAT.routing.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.calvalio.TAT.LocalServer;
import com.calvalio.TAT.R;
import com.calvalio.TAT.TransitActivity;
import com.calvalio.TAT.data.pbsc.PbscAccount;
import com.calvalio.TAT.layer.MapLayerController;
import com.calvalio.TAT.model.cpp.MapLayer;
import com.calvalio.TAT.routing.MenuScreensTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The bike-share pass dialog as PbscAccount opens it from a station's sheet, against a local PBSC server. */
@RunWith(RobolectricTestRunner.class)
public class ActionRequestTest {
    /**
     * Assigned by the test body and closed in tearDown after the test, so the server does not
     * outlast it.
     */
    private LocalServer server;

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void aMemberSeesThePassesBuysOneAndGetsAnUnlockCode() throws Exception {
        server = new LocalServer(call -> {
            // Strips the API prefix so the switch matches on the endpoint alone; any path not
            // listed gets 404 with an empty object.
            String path = call.path.replace("/ube/mobile/v1/", "");
            switch (path) {
                // Each case returns a two-element array of HTTP status and response body; the
                // member id 42 returned here is the one the later members/42 paths expect.
                case "authenticate": return new Object[] {200, "{\"id\":42,\"firstName\":\"Ann\",\"lastName\":\"Lee\"}"};
                case "public/plans/en": return new Object[] {200, "[{\"planId\":7,\"planName\":\"Day pass\",\"cost\":5.0,\"agreementId\":3,\"summary\":\"Rides of 30 min\"}]"};
                case "public/plans/7/agreement/en": return new Object[] {200, "{\"fullText\":\"Return the bike within 30 minutes.\"}"};
                // The purchase step is later expected to show a current pass with this plan name
                // and an expiry.
                case "members/42/plan": return new Object[] {200, "{\"plan\":{\"planName\":\"Day pass\",\"endTime\":\"2099-01-01 00:00:00\"}}"};
                case "public/server-time": return new Object[] {200, "{}"};
                case "members/42/ride-codes": return new Object[] {200, "{\"codes\":[{\"code\":\"31337\",\"expiresAt\":\"2099-01-01 00:00:00\"}]}"};
                default: return new Object[] {404, "{}"};
            }
        });
        // Clears the account singleton so getInstance below builds a fresh one for this test's
        // server instead of keeping state from an earlier test.
        ReflectionHelpers.setStaticField(PbscAccount.class, "instance", null);
        TransitActivity activity = MenuScreensTest.start(new Intent());
        MapLayerController layers = ReflectionHelpers.getField(activity, "layer");
        // Layers load asynchronously; waiting avoids reading a null layer, and the first placemark
        // of layer 201 is the station whose menu is opened.
        MenuScreensTest.waitFor(() -> layers.findLayerById(201) != null);
        MapLayer bikes = layers.findLayerById(201);

        PbscAccount account = PbscAccount.getInstance(activity);
        account.setUsername("ann@example.org");
        account.setPassword("pw1");
        // Fetches the member after the credentials are set and before the menu is opened, so the
        // menu is built for a logged-in account.
        PbscAccount.fetchUser(activity);
        account.showMenu(activity, bikes, bikes.getPlacemarks().get(0));
        MenuScreensTest.pick("Buy a pass");
        // The pass list is an ActionRequest dialog fragment found by its plan_list tag; the list
        // and message views both belong to its AlertDialog.
        ActionRequest request = (ActionRequest) activity.getSupportFragmentManager().findFragmentByTag("plan_list");
        AlertDialog dialog = (AlertDialog) request.getDialog();
        ListView plans = dialog.findViewById(R.id.plan_list);
        TextView message = dialog.findViewById(R.id.plan_message);
        // Plans arrive from the server after the dialog opens, so the test waits for the single
        // canned plan row before reading it.
        MenuScreensTest.waitFor(() -> plans.getChildCount() == 1);
        assertEquals("Harbour Bikes", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        // The cost 5.0 from the plans endpoint is shown without decimals, as $5.
        assertEquals("$5", ((TextView) plans.getChildAt(0).findViewById(R.id.plan_price)).getText().toString());
        // Picking the plan loads its agreement; the positive button is only read once it is
        // enabled, after that text has arrived.
        plans.performItemClick(plans.getChildAt(0), 0, 0);
        Button action = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        MenuScreensTest.waitFor(action::isEnabled);
        // The message is the plan name and price, a blank line, then the agreement's fullText.
        assertEquals("Day pass, $5\n\nReturn the bike within 30 minutes.", message.getText().toString());
        assertEquals("I agree", action.getText().toString());
        // Agreeing sends the purchase; the test waits for the button to enable again before
        // reading the current pass.
        action.performClick();
        MenuScreensTest.waitFor(action::isEnabled);
        assertTrue(message.getText().toString().startsWith("Current pass: Day pass\nExpires "));
        // The purchase body carries only the chosen planId and that plan's agreementId, both from
        // the plans response.
        assertEquals("{\"planId\":7,\"agreementId\":3}", server.last().body);
        // A second press on the same button now closes the dialog.
        action.performClick();
        assertFalse(dialog.isShowing());

        // Reopens the menu on the same station; the unlock action shows its dialog under the same
        // plan_list tag.
        account.showMenu(activity, bikes, bikes.getPlacemarks().get(0));
        MenuScreensTest.pick("Unlock a bike");
        TextView code = ((ActionRequest) activity.getSupportFragmentManager().findFragmentByTag("plan_list")).getDialog().findViewById(R.id.plan_message);
        MenuScreensTest.waitFor(() -> code.length() > 0);
        assertTrue(code.getText().toString().startsWith("Unlock code: 31337\nExpires "));
        // The last request, the ride-code one, must name station 101 in its JSON body.
        assertEquals(101, new JSONObject(server.last().body).getInt("stationId"));
    }
}
