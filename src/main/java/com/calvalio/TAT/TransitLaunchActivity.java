/*
 * Handles a deep-link URI according to its host: it sends debug info, turns off a named sharing
 * system, or turns query parameters into extras for TransitActivity. A value that is a coordinate
 * is stored as "text@text", "myl" passes through unchanged, and any other text is queued in
 * invalidParams for geocoding. continueLaunch and onGeocodeResult then loop: each result appends
 * coordinates to the first queued extra and removes it from the queue. When the queue is empty,
 * TransitActivity starts and this activity finishes.
 */
package com.calvalio.TAT;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.geocoding.model.GeocodeResult;
import com.calvalio.TAT.data.TransitLib;
import com.calvalio.TAT.model.cpp.SharingSystem;
import com.calvalio.TAT.service.AddressGeocodeTask;
import com.calvalio.TAT.service.GeocodeCallback;

import java.util.ArrayList;
import java.util.List;

public class TransitLaunchActivity extends Activity implements GeocodeCallback
{
    /**
     * Names of the extras whose text still needs geocoding, in queue order; the head is the one
     * being geocoded now.
     */
    private List<String> invalidParams;
    /**
     * Built in onCreate and changed by onGeocodeResult until it is started.
     */
    private Intent launchIntent;

    @Override
    protected void onCreate(Bundle b)
    {
        super.onCreate(b);

        invalidParams = new ArrayList<String>();
        Intent intent = super.getIntent();
        String host = intent.getData().getHost();

        launchIntent = new Intent(this, TransitActivity.class);

        // debug_info only shows a toast; the launch still goes on to TransitActivity with no
        // extras.
        if ("debug_info".equals(host)) {
            TransitLib transitLib = TransitLib.getInstance(super.getApplicationContext());
            String message = transitLib.sendDebugInfo() ? "DebugInfo sent" : "Failed to send DebugInfo";

            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        } else if ("routes".equals(host)) {
            String query = intent.getData().getQueryParameter("q");

            launchIntent.putExtra("query", query);
            // A query other than "myl" must be a valid coordinate to skip geocoding, so
            // "45.5,-73.6" passes and a free-text address is queued for geocoding.
            if (query != null &&
                    !query.equals("myl") &&
                    !MapsLaunchActivity.isValidLatLng(query))
                invalidParams.add("query");
            else if (MapsLaunchActivity.isValidLatLng(query))
                launchIntent.putExtra("query", query + "@" + query);
        } else if ("directions".equals(host)) {
            String from = intent.getData().getQueryParameter("from");
            String to = intent.getData().getQueryParameter("to");
            String myl = null;

            // When either end is missing, a myl parameter fills one side with the current
            // location: "saddr" sets from, and any other value sets to, even if to was already
            // given.
            if (from == null || to == null) {
                myl = intent.getData().getQueryParameter("myl");
                if (myl != null) {
                    if (myl.equals("saddr"))
                        from = "myl";
                    else
                        to = "myl";
                }
            }

            launchIntent.putExtra("from", from);
            launchIntent.putExtra("to", to);
            // Same rule as for routes, with from checked before to, so from is queued first and
            // geocoded first.
            if (from != null &&
                    !from.equals("myl") &&
                    !MapsLaunchActivity.isValidLatLng(from))
                invalidParams.add("from");
            else if (MapsLaunchActivity.isValidLatLng(from))
                launchIntent.putExtra("from", from + "@" + from);
            if (to != null &&
                    !to.equals("myl") &&
                    !MapsLaunchActivity.isValidLatLng(to))
                invalidParams.add("to");
            else if (MapsLaunchActivity.isValidLatLng(to))
                launchIntent.putExtra("to", to + "@" + to);
        } else if ("disable_sharing_system".equals(host)) {
            // Turns off every sharing system whose name matches the name parameter, ignoring case;
            // without a name, none is turned off.
            TransitLib lib = TransitLib.getInstance(this);
            SharingSystem[] sharingSystems = lib.getSharingSystems();
            String name = intent.getData().getQueryParameter("name");

            for (SharingSystem sharingSystem : sharingSystems) {
                if (sharingSystem != null && name != null &&
                        name.equalsIgnoreCase(sharingSystem.getName()))
                    lib.toggleSharingSystem(sharingSystem.getId(), false);
            }
        }
        // Runs for every host, so each deep link ends by opening TransitActivity.
        continueLaunch();
    }

    /**
     * Starts TransitActivity once no flagged parameter is left; otherwise geocodes the text of the
     * first one and comes back here through onGeocodeResult.
     */
    private void continueLaunch() {
        if (invalidParams == null || invalidParams.size() == 0) {
            super.startActivity(launchIntent);
            super.finish();
        } else {
            // Only one task runs at a time, because the next one starts from onGeocodeResult.
            new AddressGeocodeTask(this, this)
                    .execute(launchIntent.getStringExtra(invalidParams.get(0)));
        }
    }

    @Override
    public void onGeocodeResult(GeocodeResult geocodeResult) {
        // A null result leaves the value as plain text rather than blocking the launch.
        String param = invalidParams.remove(0);
        if (geocodeResult != null) {
            String value = launchIntent.getStringExtra(param) + "@" + geocodeResult.getLatitude() + "," + geocodeResult.getLongitude();

            launchIntent.putExtra(param, value);
        }
        continueLaunch();
    }
}
