/*
 * Slides a map marker from start to target over 500 ms by blending latitude and longitude with the
 * interpolated fraction. It reposts itself on the handler every 16 ms until the fraction reaches
 * 1. It then sets the marker hidden or visible according to hideAtEnd.
 */
package com.calvalio.TAT.routing;

import android.os.Handler;
import android.os.SystemClock;
import android.view.animation.Interpolator;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

class MarkerSlideAnimation implements Runnable {
	final RouteHeaderFragment owner;
	final long startTime;
	final Interpolator interpolator;
	final LatLng target;
	final LatLng start;
	final Marker marker;
	final Handler handler;
	final boolean hideAtEnd;

	MarkerSlideAnimation(RouteHeaderFragment owner, long startTime,
			Interpolator interpolator, LatLng target, LatLng start,
			Marker marker, Handler handler, boolean hideAtEnd) {
		this.owner = owner;
		this.startTime = startTime;
		this.interpolator = interpolator;
		this.target = target;
		this.start = start;
		this.marker = marker;
		this.handler = handler;
		this.hideAtEnd = hideAtEnd;
	}

	@Override
	public void run() {
		long elapsed = SystemClock.uptimeMillis() - startTime;
		// Example: 250 ms elapsed gives t = 0.5, so with a linear interpolator the marker sits
		// midway between start and target.
		float t = elapsed / 500f;
		float v = interpolator.getInterpolation(t);
		double lng = v * target.longitude + (1 - v) * start.longitude;
		double lat = v * target.latitude + (1 - v) * start.latitude;
		marker.setPosition(new LatLng(lat, lng));
		// The final frame lands on or past the target, and no further post is made.
		if (v < 1.0d) {
			handler.postDelayed(this, 16L);
		} else {
			if (hideAtEnd) {
				marker.setVisible(false);
			} else {
				marker.setVisible(true);
			}
		}
	}
}
