/*
 * Keeps one route in a static field shared by all callers: setRoute replaces it and
 * getSelectedRoute returns the latest, null until set.
 */
package com.calvalio.TAT.ui;

import com.calvalio.TAT.model.cpp.NearbyRoute;

/**
 * The route an alarm dialog was opened for, read back when its alarm is created.
 */
public class RouteSelection {
	private static NearbyRoute selectedRoute;

	public static void setRoute(NearbyRoute route) {
		selectedRoute = route;
	}

	public static NearbyRoute getSelectedRoute() {
		return selectedRoute;
	}
}
