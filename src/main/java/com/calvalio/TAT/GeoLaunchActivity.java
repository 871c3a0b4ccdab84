/*
 * Turns an incoming URI of the form scheme:lat,lng?q=text into a launch of TransitActivity. A
 * usable coordinate pair goes straight into the query extra. Otherwise the text is geocoded in the
 * background, and onGeocodeResult fills in the destination and starts the activity. launchIntent
 * carries the extras from onCreate to that callback, and the activity finishes itself on both
 * paths.
 */
package com.calvalio.TAT;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.geocoding.model.GeocodeResult;
import com.calvalio.TAT.service.AddressGeocodeTask;
import com.calvalio.TAT.service.GeocodeCallback;

public class GeoLaunchActivity extends Activity implements GeocodeCallback {
	private Intent launchIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		launchIntent = new Intent(this, TransitActivity.class);
		Intent inputIntent = super.getIntent();

		String data = inputIntent.getDataString();
		int colonIndex = data.indexOf(":");
		int queryIndex = data.indexOf("?");

		if (queryIndex == -1)
			queryIndex = data.length();

		// Example: geo:12.5,-3.25?q=Main%20St gives the coordinate part 12.5,-3.25 and the text
		// Main St; without a '?' the rest of the string is the coordinate part and the text is
		// empty.
		String coord = data.substring(colonIndex + 1, queryIndex);
		// skip the three characters of the "?q=" prefix
		String text = queryIndex + 3 <= data.length() ? Uri.decode(data.substring(queryIndex + 3)) : "";

		double latitude = 0.0f;
		double longitude = 0.0f;

		try {
			String[] tokens = coord.split(",");
			latitude = Double.parseDouble(tokens[0]);
			longitude = Double.parseDouble(tokens[1]);
		} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
			// not a coordinate pair, the text gets geocoded instead
		}

		// A zero in either value, whether parsed or left over from a failed parse, sends the text
		// to geocoding instead.
		if ((latitude != 0.0f) && (longitude != 0.0f)) {
			launchIntent.putExtra("query", text + "@" + latitude + "," + longitude);
			super.startActivity(launchIntent);
			super.finish();
		} else {
			launchIntent.putExtra("query", text);
			new AddressGeocodeTask(this, this).execute(text);
		}
	}

	@Override
	public void onGeocodeResult(GeocodeResult result) {
		// On success the destination becomes address@lat,lng and the origin myl; on failure the
		// raw query, with '+' turned into spaces, becomes the destination and a toast is shown.
		if (result != null) {
			String destination = result.getAddress() + "@" + result.getLatitude() + "," + result.getLongitude();
			launchIntent.putExtra("geoLaunch", true);
			launchIntent.putExtra("to", destination);
			launchIntent.putExtra("from", "myl");
		} else {
			String destination = launchIntent.getStringExtra("query").replace("+", " ");
			launchIntent.putExtra("to", destination);
			Toast.makeText(this, R.string.geocoding_fail_message, Toast.LENGTH_LONG).show();
		}
		super.startActivity(launchIntent);
		super.finish();
	}
}
