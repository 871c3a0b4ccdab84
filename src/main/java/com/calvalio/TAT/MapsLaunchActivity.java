/*
 * Turns a URI carrying saddr, daddr, q and sll query parameters into from and to extras for
 * TransitActivity. Lat,lng pairs and myl are used as they are. Any other value is queued in
 * missingParams and geocoded one at a time: onGeocodeResult consumes the head of the queue and
 * calls geocodeNextMissing, which starts the activity once the queue is empty.
 */
package com.calvalio.TAT;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.geocoding.model.GeocodeResult;
import com.calvalio.TAT.service.AddressGeocodeTask;
import com.calvalio.TAT.service.GeocodeCallback;

import java.util.ArrayList;
import java.util.List;

public class MapsLaunchActivity extends Activity implements GeocodeCallback {
	private List<String> missingParams;
	private Intent launchIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		missingParams = new ArrayList<>();
		Intent intent = super.getIntent();
		launchIntent = new Intent(this, TransitActivity.class);
		
		String from = intent.getData().getQueryParameter("saddr");
		String to = intent.getData().getQueryParameter("daddr");

		// With no saddr the origin is myl; with a saddr but no daddr the destination is myl, so q
		// is never read. Example: only q=Park&sll=1,2 gives from myl and to Park@1,2.
		if (from == null) {
			from = "myl";
		} else if (to == null) {
			to = "myl";
		}

		if (to == null) {
			to = intent.getData().getQueryParameter("q");

			if (to != null) {
				if (intent.getData().getQueryParameter("sll") != null)
					to += "@" + intent.getData().getQueryParameter("sll");
			}
		}

		launchIntent.putExtra("from", from);
		launchIntent.putExtra("to", to);

		if (!from.equals("myl") && !isValidLatLng(from)) {
			missingParams.add("from");
		} else if (isValidLatLng(from)) {
			launchIntent.putExtra("from", from + "@" + from);
		}

		if (to != null && !to.equals("myl") && !isValidLatLng(to)) {
			missingParams.add("to");
		} else if (isValidLatLng(to)) {
			launchIntent.putExtra("to", to + "@" + to);
		}

		geocodeNextMissing();
	}

	private void geocodeNextMissing() {
		if ((missingParams == null) || (missingParams.size() == 0)) {
			super.startActivity(launchIntent);
			super.finish();
		} else {
			new AddressGeocodeTask(this, this).execute(launchIntent.getStringExtra(missingParams.get(0)));
		}
	}

	@Override
	public void onGeocodeResult(GeocodeResult result) {
		// The head entry is removed even when the lookup fails, which leaves that value without
		// coordinates but still lets the loop end.
		String missingParamName = missingParams.remove(0);
		if (result != null) {
			String newParamValue = launchIntent.getStringExtra(missingParamName)
					+ "@"
					+ result.getLatitude()
					+ ","
					+ result.getLongitude();
			launchIntent.putExtra(missingParamName, newParamValue);
		}

		geocodeNextMissing();
	}

	public static boolean isValidLatLng(String latlng) {
		try {
			if (latlng != null) {
				String[] tokens = latlng.split(",");
				// Only exactly two numeric parts pass: 1.5,-2 is valid, while 1,2,3, Main St and
				// null are not.
				if (tokens.length == 2) {
					Double.parseDouble(tokens[0]);
					Double.parseDouble(tokens[1]);
					return true;
				}
			}
		} catch (NumberFormatException e) {
			// not a number pair
		}

		return false;
	}
}
