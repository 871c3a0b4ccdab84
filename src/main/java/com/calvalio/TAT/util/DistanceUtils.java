/*
 * Formats metre distances as short imperial or metric labels, and measures metres between map
 * coordinates through Android's Location.distanceBetween.
 */
package com.calvalio.TAT.util;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public class DistanceUtils {
	
	public static String formatDistance(double d, boolean isImperial) {
		if (isImperial) { // imperial
			double feet = d * 3.2808399;
			if (feet > 528) {
				// 528 ft is a tenth of a mile, so rounding feet/528 and then dividing by 10 keeps
				// one decimal; 2640 ft shows as 0.5 mi.
				return Math.round(feet/528.0)/10.0 + " mi";
			}
			// return feet
			return Math.round(feet) + " ft";
		}
		
		if (d > 500) {
			return Math.round(d/100.0)/10.0 + " km";
		}
		// return meters
		return Math.round(d) + " m";
	}
	
	public static float distanceBetween(LatLng from, LatLng to) {
		final float results[] = new float[1];
		Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);
		return results[0];
	}

	public static float distanceBetween(LatLng from, Location to) {
		final float results[] = new float[1];
		Location.distanceBetween(from.latitude, from.longitude, to.getLatitude(), to.getLongitude(), results);
		return results[0];
	}
}
