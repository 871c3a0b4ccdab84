package com.calvalio.TAT.routing;

import android.os.Handler;
import android.os.SystemClock;
import android.view.animation.Interpolator;

import com.google.android.gms.maps.model.LatLng;

/**
 * Slides a marker linearly from start to target over 500 ms, reposting itself about every 16 ms,
 * roughly one frame.
 */
class MarkerSlideAnimation implements Runnable {
	final RouteHeaderFragment owner;
	final long startTime;
	final Interpolator interpolator;
	final LatLng target;
	final LatLng start;
	final com.google.android.gms.maps.model.e marker;
	final Handler handler;
	final boolean hideAtEnd;

	MarkerSlideAnimation(RouteHeaderFragment owner, long startTime,
			Interpolator interpolator, LatLng target, LatLng start,
			com.google.android.gms.maps.model.e marker, Handler handler, boolean hideAtEnd) {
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
		// t is not clamped. A frame past 500 ms gives v > 1, so the marker overshoots slightly on
		// its last step.
		float t = elapsed / 500f;
		float v = interpolator.getInterpolation(t);
		double lng = v * target.b + (1 - v) * start.b;
		double lat = v * target.a + (1 - v) * start.a;
		marker.a(new LatLng(lat, lng));
		if (v < 1.0d) {
			handler.postDelayed(this, 16L);
		} else {
			// Visibility is set only once the slide ends, so a hidden marker stays visible while
			// it moves.
			if (hideAtEnd) {
				marker.a(false);
			} else {
				marker.a(true);
			}
		}
	}
}
