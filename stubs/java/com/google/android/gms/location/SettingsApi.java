package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google Play services' SettingsApi (not served in a version that fits): answers from
 * whether the device's LocationManager has the providers the requests need, and has them enabled.
 */
public class SettingsApi {
    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        LocationManager manager = LocationServices.locationManager(client);
        Status status = new Status(LocationSettingsStatusCodes.SUCCESS, null);
        for (LocationRequest locationRequest : request.requests) {
            String provider = locationRequest.provider(manager);
            if (provider.equals(LocationManager.PASSIVE_PROVIDER)) {
                // The device has not got the provider: no setting can change that.
                status = new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE, null);
                break;
            }
            if (!manager.isProviderEnabled(provider)) {
                // The user can switch it on in the device's location settings.
                PendingIntent settings = PendingIntent.getActivity(client.getContext(), 0,
                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
                status = new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, settings);
            }
        }
        // The answer is worked out at once on the calling thread, where the real API asks Google
        // Play services for it.
        return new PendingResult<>(new LocationSettingsResult(status));
    }
}
