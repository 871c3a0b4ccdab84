/*
 * Wraps a Google Play services location client for one context and listener. It restores a last
 * position from shared preferences, connects on start, checks device location settings once, then
 * registers two fused location requests whose fixes are saved back to preferences and passed to
 * the listener. start and stop switch registration on and off, and onConnected is reached either
 * from the client or directly from start. The same client also registers circular geofences whose
 * payloads are kept as JSON in preferences.
 */
package com.calvalio.TAT.util;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.calvalio.TAT.GeofenceTransitionsIntentService;
import com.calvalio.TAT.R;
import com.calvalio.TAT.TransitActivity;
import com.calvalio.TAT.model.cpp.Placemark;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener {
    /**
     * True means updates are stopped; stop sets it and requestLocationUpdates
     * refuses to register while it is set.
     */
    private boolean mUpdatesStopped;
    /**
     * Set by the first requestLocationUpdates that passes its guards and never cleared, so the
     * settings check runs at most once per instance; later calls register the requests directly.
     */
    private boolean mUpdatesStarted;
    /**
     * Restored in the constructor only; new fixes never refresh it, and getLocation clears it
     * after handing it out.
     */
    private Location mLastLocation = null;
    private LocationListener mListener;

    Context mContext;
    GoogleApiClient mApiClient;
    final LocationRequest mHighAccuracyRequest;
    final LocationRequest mLowPowerRequest;
    final SharedPreferences mPrefs;

    public LocationHelper(Context context, LocationListener listener) {
        mContext = context;
        mListener = listener;
        // Both requests share a 3 s interval and a 1 s fastest interval; only this one adds a 5 m
        // smallest displacement, and the two differ in priority.
        mHighAccuracyRequest = new LocationRequest().setFastestInterval(1000L).setInterval(3000L).setSmallestDisplacement(5.0F).setPriority(100);
        mLowPowerRequest = new LocationRequest().setFastestInterval(1000L).setInterval(3000L).setPriority(102);
        mPrefs = mContext.getSharedPreferences("Transit", 0);
        String location = mPrefs.getString("lastKnownLocation", "");
        if (CharSequenceUtils.isEmpty(location))
            location = mPrefs.getString("lastSelectedLocation", "");
        if (!CharSequenceUtils.isEmpty(location)) {
            // onLocationChanged writes two Double strings joined by one comma, so "52.52,13.405"
            // splits into two parts; any other part count leaves mLastLocation null.
            String p[] = location.split(",");
            if (p.length == 2) {
                double lat = Double.parseDouble(p[0]);
                double lon = Double.parseDouble(p[1]);
                mLastLocation = new Location("Transit");
                mLastLocation.setLatitude(lat);
                mLastLocation.setLongitude(lon);
            }
        }
        mApiClient = new GoogleApiClient.Builder(mContext)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    /**
     * A restored position is replayed to the listener at once, before any connection exists.
     */
    public void start() {
        mUpdatesStopped = false;
        if (mLastLocation != null && mListener != null)
            mListener.onLocationChanged(mLastLocation);
        if (mApiClient != null) {
            // When already connected the client won't call onConnected again, so it is called
            // directly; when only connecting, that direct call finds isConnected false and does
            // nothing, and the client's own callback registers later.
            if (mApiClient.isConnected() || mApiClient.isConnecting())
                onConnected(null);
            else
                mApiClient.connect();
        }
    }

    /**
     * The flag makes a later onConnected skip registration; mUpdatesStarted stays true, so the
     * next start registers without another settings check.
     */
    public void stop() {
        mUpdatesStopped = true;
        if (mApiClient != null && mApiClient.isConnected())
            LocationServices.FusedLocationApi.removeLocationUpdates(mApiClient, this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // getLastLocation can give null, which is dropped rather than saved or forwarded.
        if (location != null) {
            SharedPreferences prefs = mContext.getSharedPreferences("Transit", 0);
            prefs.edit().putString("lastKnownLocation",location.getLatitude() + "," + location.getLongitude()).apply();
            if (mListener != null)
                mListener.onLocationChanged(location);
        }
    }

    /**
     * Connected: the fused provider's last fix, possibly null. Not connected: the restored
     * position, cleared afterwards, so a second such call returns null.
     */
    public Location getLocation() {
        Location location;
        if (mApiClient != null && mApiClient.isConnected()) {
            location = LocationServices.FusedLocationApi.getLastLocation(mApiClient);
        } else {
            location = mLastLocation;
            mLastLocation = null;
        }
        return location;
    }

    /**
     * Does nothing unless connected. key names both the entry in the stored "geofences" JSON
     * object and the geofence request id, so an existing entry with the same key is replaced.
     */
    public void addGeofence(Placemark placemark, String key, JSONObject value, long expiry, int mode) {
        if (mApiClient != null && mApiClient.isConnected()) {
            SharedPreferences prefs = mApiClient.getContext().getSharedPreferences("Transit", 0);
            JSONObject geofences;
            try {
                geofences = new JSONObject(prefs.getString("geofences", "{}"));
            } catch (JSONException ignored) {
                geofences = new JSONObject();
            }
            try {
                geofences.put(key, value);
            } catch (JSONException e) {
                return;
            }
            prefs.edit().putString("geofences", geofences.toString()).apply();

            Geofence geofence = buildGeofence(placemark, key, expiry, mode);
            GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
            builder.setInitialTrigger(1).addGeofence(geofence);
            LocationServices.GeofencingApi.addGeofences(mApiClient, builder.build(), getGeofencePendingIntent());
        }
    }

    /**
     * On KitKat and later any location mode other than off counts as enabled; before KitKat, or if
     * that setting is missing, any non-empty allowed-providers list does.
     */
    public boolean isLocationEnabled() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            try {
                int locationMode = Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.LOCATION_MODE);
                return locationMode != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException ignored) {
                String locationProviders = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                return !CharSequenceUtils.isEmpty(locationProviders);
            }
        } else {
            String locationProviders = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !CharSequenceUtils.isEmpty(locationProviders);
        }
    }

    @Override
    public void onConnected(Bundle b) {
        if (mApiClient != null) {
            requestLocationUpdates();
            if (mApiClient.isConnected())
                onLocationChanged(LocationServices.FusedLocationApi.getLastLocation(mApiClient));
        }
    }

    @Override
    public void onConnectionSuspended(int i) {}

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Only an activity can host the error dialog; 9000 is the request code returned to its
        // result callback, and a null dialog is skipped.
        if (mContext instanceof android.support.v7.app.AppCompatActivity) {
            android.support.v7.app.AppCompatActivity activity = (android.support.v7.app.AppCompatActivity) mContext;
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), activity, 9000);
            if (dialog != null)
                dialog.show();
        }
    }

    private void requestLocationUpdates() {
        // With showAlert true the permission check may itself ask the user and return false, so
        // nothing registers until a later call.
        if (mApiClient != null && mApiClient.isConnected() && !mUpdatesStopped && hasLocationPermission(mContext, true)) {
            // Dropping this listener's registration first keeps repeated calls, such as start
            // while connected, from stacking requests.
            LocationServices.FusedLocationApi.removeLocationUpdates(mApiClient, LocationHelper.this);
            if (!mUpdatesStarted) {
                mUpdatesStarted = true;
                LocationSettingsRequest.Builder r = new LocationSettingsRequest.Builder()
                        .addLocationRequest(mLowPowerRequest)
                        .addLocationRequest(mHighAccuracyRequest);

                LocationServices.SettingsApi.checkLocationSettings(mApiClient, r.build())
                        .setResultCallback(new ResultCallback<LocationSettingsResult>() {
                            @Override
                            public void onResult(LocationSettingsResult result) {
                                Status status = result.getStatus();
                                switch (status.getStatusCode()) {
                                    case LocationSettingsStatusCodes.SUCCESS:
                                        LocationServices.FusedLocationApi.requestLocationUpdates(mApiClient, mLowPowerRequest, LocationHelper.this);
                                        LocationServices.FusedLocationApi.requestLocationUpdates(mApiClient, mHighAccuracyRequest, LocationHelper.this);
                                        break;
                                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                        // The preference is cleared before the prompt, so it
                                        // appears at most once per install; 88 is the result
                                        // request code. Nothing is registered here, but a later
                                        // start while connected reaches the direct registration
                                        // below.
                                        if (mPrefs.getBoolean("first_asked_to_enable_gps", true) &&
                                                mContext instanceof android.support.v7.app.AppCompatActivity) {

                                            mPrefs.edit().putBoolean("first_asked_to_enable_gps", false).apply();
                                            try {
                                                status.startResolutionForResult((android.support.v7.app.AppCompatActivity)mContext, 88);
                                            } catch (IntentSender.SendIntentException ignored) {}
                                        }
                                        break;
                                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                        if (!isLocationEnabled() && mContext instanceof TransitActivity) {
                                            ((TransitActivity) mContext).showLocationServiceWarning(R.string.location_service_disabled);
                                        }
                                        break;
                                }
                            }
                        });
            } else {
                LocationServices.FusedLocationApi.requestLocationUpdates(mApiClient, mLowPowerRequest, LocationHelper.this);
                LocationServices.FusedLocationApi.requestLocationUpdates(mApiClient, mHighAccuracyRequest, LocationHelper.this);
            }
        }
    }

    /**
     * A 200 m circle around the placemark; expiry is a duration in milliseconds and
     * transitionTypes is addGeofence's mode.
     */
    private Geofence buildGeofence(Placemark placemark, String key, long expiry, int transitionTypes) {
        Geofence.Builder builder = new Geofence.Builder();
        builder.setRequestId(key)
                .setExpirationDuration(expiry)
                .setTransitionTypes(transitionTypes)
                .setCircularRegion(placemark.getLatitude(), placemark.getLongitude(), 200f);
        return builder.build();
    }

    private PendingIntent getGeofencePendingIntent() {
        Intent intent = new Intent(mContext, GeofenceTransitionsIntentService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on each call, so
        // all geofences share one delivery target.
        return PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Fine or coarse permission suffices. Otherwise, from an activity with showAlert set, both are
     * requested under code 89, and false is still returned since the grant arrives later through
     * the activity's callback.
     */
    public static boolean hasLocationPermission(Context context, boolean showAlert) {
        if (TransitActivity.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
                TransitActivity.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return true;
        } else if (context instanceof android.support.v7.app.AppCompatActivity && showAlert){
            String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            android.support.v4.app.ActivityCompat.requestPermissions((android.support.v7.app.AppCompatActivity)context, permissions, 89);
        }
        return false;
    }
}
